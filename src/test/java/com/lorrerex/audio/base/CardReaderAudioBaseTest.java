/*
 * Tests CardReaderAudioBase end to end against CardReader. Bytes queued with AddCommandQueue leave
 * as one frame on Start, CardReader echoes them, and the decoded reply is read back byte by byte.
 * The listener turns each MSG_RECEIVE_DONE into a semaphore permit, so a test can wait for a reply
 * and can also prove that no second one came. tearDown stops the base and puts polarity back to
 * normal for the next test.
 */
package com.lorrerex.audio.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cardreader.CardReader;

@RunWith(RobolectricTestRunner.class)
public class CardReaderAudioBaseTest {
	private final CardReaderAudioBase base = new CardReaderAudioBase();
	private final Semaphore received = new Semaphore(0);

	@Before
	public void setUp() {
		CardReader.plugIn();
		base.setOnMessageListener((msg, wparam, lparam, obj) -> {
			if (msg == base.MSG_RECEIVE_DONE) {
				received.release();
			}
		});
		base.Init();
	}

	@After
	public void tearDown() {
		base.Stop();
		base.setInvSQUARE(false);
	}

	@Test
	public void queuedBytesLeaveAsOneFrameAndTheReplyIsDecoded() throws Exception {
		base.AddCommandQueue(0x1B);
		base.AddCommandQueue(new int[] {0x00, 0x01});
		// The count 2 queues only 31 and 2B; 99 is never sent, as the heard frame shows.
		base.AddCommandQueue(new int[] {0x31, 0x2B, 0x99}, 2);
		assertTrue(base.Start());

		assertTrue(CardReader.hasHeard(new int[] {0x1B, 0x00, 0x01, 0x31, 0x2B}, 5000));
		assertTrue(received.tryAcquire(5, TimeUnit.SECONDS));
		assertEquals(base.getDecodeQueue().getDataSize(), base.GetReceiveSize());
		// CardReader's echo of payload 31: 1C, then 0x11 for package 1 of 1, count 2 for SW plus
		// one byte, SW 0, 31, then the XOR. The 2B in the command is likewise 1B^00^01^31.
		int[] reply = {0x1C, 0x11, 0x02, 0x00, 0x31, 0x1C ^ 0x11 ^ 0x02 ^ 0x31};
		assertEquals(reply.length, base.GetReceiveSize());
		for (int value : reply) {
			assertTrue(base.HaveReceiveData());
			assertEquals(value, base.PoolReceiveData());
		}
		assertFalse(base.HaveReceiveData());
		// The silent reads after the reply announce nothing more.
		assertFalse(received.tryAcquire(4, TimeUnit.SECONDS));
	}

	@Test
	public void invertedPolarityStillReachesTheReader() throws Exception {
		base.setInvSQUARE(true);
		base.AddCommandQueue(0xAA);
		assertTrue(base.Start());
		assertTrue(CardReader.hasHeard(new int[] {0xAA}, 5000));
		assertTrue(received.tryAcquire(5, TimeUnit.SECONDS));
		assertEquals(0xAA, base.PoolReceiveData());
		base.ClearReceiveData();
		assertFalse(base.HaveReceiveData());
	}
}
