/*
 * Tests CQUEUE as a ring buffer of ints. Single Add and Pool keep their order, and a block Add may
 * wrap across the array's end. A full queue holds one less than its size, and a block that does
 * not fit whole is refused with nothing changed.
 */
package com.lorrerex.audio.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CQUEUETest {

	@Test
	public void keepsOrderAcrossTheWrapAndHoldsOneLessThanItsSize() throws Exception {
		CQUEUE q = new CQUEUE(16);
		for (int i = 0; i < 15; i++) {
			assertTrue(q.Add(i));
		}
		// With 15 of the 16 slots taken, the queue counts as full, so the next Add fails and
		// leaves the count at 15.
		assertFalse(q.Add(99));
		assertEquals(15, q.getDataSize());
		assertEquals(0, q.getFreeSize());
		for (int i = 0; i < 12; i++) {
			assertEquals(i, q.Pool());
		}
		// w_idx 15 and r_idx 12: the block runs over the end and on from slot 0.
		assertTrue(q.Add(new int[] {20, 21, 22, 23, 24}, 5));
		assertEquals(8, q.getDataSize());
		assertEquals(7, q.getFreeSize());
		assertEquals(12, q.Pool());
		int[] out = new int[10];
		assertEquals(7, q.get_input(out, 10));
		assertArrayEquals(new int[] {13, 14, 20, 21, 22, 23, 24}, java.util.Arrays.copyOf(out, 7));
		assertFalse(q.HasData());
	}

	@Test
	public void refusesABlockThatDoesNotFitWhole() throws Exception {
		CQUEUE q = new CQUEUE(16);
		assertTrue(q.Add(new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, 10));
		// Ten slots used leaves five free, so a block of six is refused whole rather than partly
		// written, and the count stays 10.
		assertFalse(q.Add(new int[] {11, 12, 13, 14, 15, 16}, 6));
		assertEquals(10, q.getDataSize());
		assertTrue(q.Add(new int[] {11, 12, 13, 14, 15}, 5));
		assertEquals(1, q.Pool());
	}

	@Test(expected = Exception.class)
	public void poolOnEmptyThrows() throws Exception {
		CQUEUE q = new CQUEUE(16);
		q.Add(5);
		q.Clear();
		q.Pool();
	}
}
