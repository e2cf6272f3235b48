/*
 * Round-trips the 15-character time code from enCode through deCode and checks that deCode rejects
 * a malformed code.
 */
package org.linphone.ehome.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeCodeTest {
	@Test
	public void deCodeReadsBackWhatEnCodeWrites() {
		enCode code = new enCode();
		String line = code.catchTime();
		assertEquals(15, line.length());
		deCode back = new deCode();
		assertTrue(back.catchTime(line));
		// Leading zeros are stripped on both sides before the two times are compared.
		assertEquals(code.getInitTime().replaceAll("^0+", ""), back.getNowTime().replaceAll("^0+", ""));
		assertEquals("2010304", new enCode().startEncode("111"));
	}

	@Test
	public void deCodeRefusesAPairThatIsNoMultipleOfItsPosition() {
		// Check digit 0 leaves "1070", read reversed as "0701": 07/1 passes, 01/2 does not.
		assertFalse(new deCode().catchTime("10700"));
	}
}
