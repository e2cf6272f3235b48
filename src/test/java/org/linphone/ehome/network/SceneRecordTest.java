/*
 * Fills the 165-entry array that setSceneInfo takes: a floor, then four scenes of 41 entries each
 * (a name and twenty output/value pairs). It then checks the 0x25 packet that tcpSetSceneInfo_data
 * builds from it. That packet has a 7-byte header, 90 bytes per scene (10 name bytes and twenty
 * 4-byte pairs) and 2 closing bytes.
 */
package org.linphone.ehome.network;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class SceneRecordTest {
	@Test
	public void eachSceneIsANameAndTwentyOutputValuePairs() {
		String[] info = new String[165];
		info[0] = "1";
		for (int scene = 0; scene < 4; scene++) {
			info[1 + 41 * scene] = "S" + scene;
			for (int k = 0; k < 20; k++) {
				// Only the first pair of scene n is set, to output 7 + n with value 5; "-1" marks
				// every other pair as empty.
				info[2 + 41 * scene + 2 * k] = k == 0 ? String.valueOf(7 + scene) : "-1";
				info[3 + 41 * scene + 2 * k] = k == 0 ? "5" : "0";
			}
		}
		info[42] = "樓上";
		TCPLink link = new TCPLink();
		link.setSceneInfo(info);
		byte[] buf = new byte[4096];
		int length = link.tcpSetSceneInfo_data(buf, (byte) 1);
		assertEquals(7 + 4 * 90 + 2, length);
		assertEquals(0x25, buf[5]);
		assertEquals(1, buf[6]);
		assertEquals("S0", new String(buf, 7, 2));
		// The two-byte name "S0" is zero-padded to its 10 bytes.
		assertEquals(0, buf[9]);
		// first pair: output 7, value 5, each as two bytes; the rest empty (0xFFFF)
		assertEquals("[7, 0, 5, 0, -1, -1, 0, 0]", Arrays.toString(Arrays.copyOfRange(buf, 17, 25)));
		// the second scene's name in UTF-8 (two characters, six bytes) at 7 + 90
		assertEquals("樓上", new String(buf, 97, 6, java.nio.charset.StandardCharsets.UTF_8));
		// Byte 107 is 97 + 10, the first output id of the second scene: 7 + 1 = 8.
		assertEquals(8, buf[107]);
		assertEquals(0, link.error.length());
	}
}
