/*
 * Checks that CardInfosB splits a 12-byte ATQB into its fields, using two answers that differ only
 * in their last three bytes.
 */
package com.g2k.api.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CardInfosBTest {

	@Test
	public void readsTheFieldsOfAnAtqb() {
		// start byte, PUPI, application data, bit rate, max frame 7 / protocol type 1,
		// FWI 8 / ADC 1 / FO 1
		CardInfosB card = new CardInfosB(new byte[] {0x50, 1, 2, 3, 4, 5, 6, 7, 8, (byte) 0x80, 0x71, (byte) 0x85});
		assertEquals(0x50, card.getStartByte());
		assertArrayEquals(new byte[] {1, 2, 3, 4}, card.getPUPI());
		assertArrayEquals(new byte[] {5, 6, 7, 8}, card.getAppInfo());
		// 0x71 gives 128 from its upper nibble 7 and protocol type 1 from its lower nibble; 0x85
		// gives FWI 8 from its upper nibble, ADC 1 from bits 3-2 and FO 1 from bits 1-0.
		assertEquals(128, card.getMaxFrame());
		assertEquals(1, card.getProtocolType());
		assertEquals(8, card.getFWI());
		assertEquals(1, card.getADC());
		assertEquals(1, card.getFO());
		assertFalse(card.Both106());
		assertTrue(card.BothEqual());

		// Bit rate 0x00 counts as Both106 but not BothEqual, the reverse of 0x80; upper nibble 9
		// gives 256, and 0x0C gives ADC 3 and FO 0.
		card = new CardInfosB(new byte[] {0x50, 1, 2, 3, 4, 5, 6, 7, 8, 0x00, (byte) 0x91, 0x0C});
		assertEquals(256, card.getMaxFrame());
		assertEquals(3, card.getADC());
		assertEquals(0, card.getFO());
		assertTrue(card.Both106());
		assertFalse(card.BothEqual());
	}
}
