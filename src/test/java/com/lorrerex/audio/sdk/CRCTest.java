/*
 * Checks that CRC XORs start through end inclusive and returns a signed byte: 0x81^0x11 = 0x90
 * gives -0x70.
 */
package com.lorrerex.audio.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CRCTest {

	@Test
	public void xorsTheInclusiveRangeAsASignedByte() {
		AudioSeries series = new AudioSeries();
		int[] frame = {0x1B, 0x00, 0x02, 0x25, 0x27, 0x00};
		assertEquals(0x1B, series.CRC(frame, 0, 4));
		assertEquals(0x25 ^ 0x27, series.CRC(frame, 3, 4));
		assertEquals(-0x70, series.CRC(new int[] {0x81, 0x11}, 0, 1));
	}
}
