/*
 * Checks how a received 0x60 file list for the bulletin folder is handled. A stored file whose
 * name and length match an entry is kept. A file whose length differs, or one not listed, is
 * deleted. The 0x61 reply built next asks only for the entry whose length differed.
 */
package org.linphone.ehome.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageListTest {
	/**
	 * Appends one list entry: the name cut or zero-padded to 20 bytes, then a four-byte big-endian
	 * length whose top two bytes are always zero, so 300 gives 0, 0, 1, 44.
	 */
	private static void entry(ByteArrayOutputStream b, String name, int length) {
		b.writeBytes(Arrays.copyOf(name.getBytes(), 20));
		b.writeBytes(new byte[] { 0, 0, (byte) (length >> 8), (byte) length });
	}

	@Test
	public void aListedFileOfTheSameLengthIsKeptAndTheOthersAreAskedForOrDropped() throws Exception {
		File bulletin = new File(Environment.getExternalStorageDirectory(), "ehome/bulletin");
		bulletin.mkdirs();
		Files.write(new File(bulletin, "a.txt").toPath(), "abc".getBytes());
		Files.write(new File(bulletin, "b.txt").toPath(), "short".getBytes());
		Files.write(new File(bulletin, "c.txt").toPath(), "gone".getBytes());

		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Header: two 0xAA sync bytes, a length placeholder, type 1, command 0x60, then folder 3
		// and an entry count of 2.
		b.writeBytes(new byte[] { (byte) 0xAA, (byte) 0xAA, 0, 0, 1, 0x60, 3, 2 });
		entry(b, "a.txt", 3);
		entry(b, "b.txt", 300);
		byte[] packet = b.toByteArray();
		// The length field counts everything after the first four bytes: 8 + 2 × 24 = 56 bytes, so
		// 52. Only the low byte is set, which holds while the packet stays under 260 bytes.
		packet[3] = (byte) (packet.length - 4);
		LinphoneActivity.sendonetimeMsg = true;
		TCPLink link = new TCPLink();
		// Two zero bytes take the place of the trailing CRC.
		link.tcp_cmd_parse(Arrays.copyOf(packet, packet.length + 2), 1000);

		assertTrue(new File(bulletin, "a.txt").exists());
		assertFalse(new File(bulletin, "b.txt").exists());
		assertFalse(new File(bulletin, "c.txt").exists());
		byte[] reply = new byte[64];
		link.tcpGetmsgfilestate_data(reply, (byte) 1, (byte) 3);
		assertEquals(0x61, reply[5]);
		// Folder 3 and count 2, then one flag per listed entry: 0 for a.txt (kept) and 1 for b.txt
		// (asked for).
		assertArrayEquals(new byte[] { 3, 2, 0, 1 }, Arrays.copyOfRange(reply, 6, 10));
	}
}
