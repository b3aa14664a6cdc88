/*
 * Tests AudioSeries' port life cycle, handshake and framed command access against CardReader.
 * Access answers OK at once and hands the real code to the listener, which setUp routes into a
 * queue that access() polls. ProcCMD and giveupAction are statics, so setUp and tearDown put them
 * back to keep one test from changing the time-out or give-up of the next. Tests that need answers
 * call CardReader.plugIn(); without it, commands are still heard but nothing replies.
 */
package com.lorrerex.audio.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorrerex.audio.app.SComboReader_DUKPT;

import cardreader.CardReader;

@RunWith(RobolectricTestRunner.class)
public class AudioSeriesTest {
	private final AudioSeries series = new AudioSeries();
	private final BlockingQueue<Integer> codes = new ArrayBlockingQueue<>(8);
	private final AudioSeries.ReaderResponse response = new AudioSeries.ReaderResponse();

	@Before
	public void setUp() {
		CardReader.reset();
		SComboReader_DUKPT.ProcCMD = 0;
		series.setOnCallbackListener((code, resp) -> codes.add(code));
	}

	@After
	public void tearDown() {
		series.AudioSeriesPortClose();
		AudioSeries.giveupAction = false;
		SComboReader_DUKPT.ProcCMD = 0;
	}

	private void openAndStart(int changeRL) {
		series.ASChangeRL = changeRL;
		assertEquals(AudioSeries.OK, series.AudioSeriesPortOpen(new AudioSeries.AudioSeriesPort()));
		assertEquals(AudioSeries.OK, series.AudioSeriesPortStart());
	}

	private AudioSeries.ReaderCommand frame(int... payload) {
		AudioSeries.ReaderCommand cmd = new AudioSeries.ReaderCommand();
		cmd.CmdBuf[0] = 0x1B;
		// frame(0x31) gives 1B 00 01 31 2B with CmdLength 5: length high and low byte, payload,
		// then the check byte.
		cmd.CmdBuf[1] = payload.length >> 8;
		cmd.CmdBuf[2] = payload.length & 0xFF;
		System.arraycopy(payload, 0, cmd.CmdBuf, 3, payload.length);
		// CRC returns a signed byte (-0x70 for 81 11), so the mask keeps the check byte in 0..255
		// like the bytes that CardReader decodes.
		cmd.CmdBuf[3 + payload.length] = series.CRC(cmd.CmdBuf, 0, 2 + payload.length) & 0xFF;
		cmd.CmdLength = 4 + payload.length;
		return cmd;
	}

	/** Starts the access, which answers OK at once, and returns the code that the listener gets. */
	private int access(AudioSeries.ReaderCommand cmd, int timeoutSeconds) throws Exception {
		assertEquals(AudioSeries.OK, series.AudioSeriesPortAccess(cmd, response));
		Integer code = codes.poll(timeoutSeconds, TimeUnit.SECONDS);
		assertTrue("no reply from the listener", code != null);
		return code;
	}

	@Test
	public void portOpensStartsClosesAndOpensAgain() {
		// Start and Close before any Open give PARAMEERROR, and so does a second Open on an open
		// port. Close makes the port openable again.
		assertEquals(AudioSeries.PARAMEERROR, series.AudioSeriesPortStart());
		assertEquals(AudioSeries.PARAMEERROR, series.AudioSeriesPortClose());
		assertEquals(AudioSeries.OK, series.AudioSeriesPortOpen(new AudioSeries.AudioSeriesPort()));
		assertEquals(AudioSeries.OK, series.AudioSeriesPortClose());
		openAndStart(0);
		assertEquals(AudioSeries.PARAMEERROR, series.AudioSeriesPortOpen(new AudioSeries.AudioSeriesPort()));
		assertEquals(AudioSeries.OK, series.AudioSeriesPortClose());
		openAndStart(0);
	}

	@Test
	public void handshakeWithTheReaderOnTheShiftedChannelLayout() throws Exception {
		assertEquals(AudioSeries.PARAMEERROR, series.AudioSeriesPortInit());
		CardReader.plugIn();
		openAndStart(1);
		assertEquals(AudioSeries.OK, series.AudioSeriesPortInit());
		// The handshake byte AA goes out alone and unframed, and CardReader says it straight back;
		// timeout 0 checks that it was already heard.
		assertTrue(CardReader.hasHeard(new int[] {0xAA}, 0));
	}

	@Test
	public void handshakeWithNoReaderTimesOut() {
		openAndStart(0);
		long start = System.currentTimeMillis();
		assertEquals(AudioSeries.TIMEOUT, series.AudioSeriesPortInit());
		// With no reader plugged in, no AA comes back, and Init returns TIMEOUT after no less than
		// 6 seconds.
		assertTrue(System.currentTimeMillis() - start >= 6000);
	}

	@Test
	public void commandGetsTheReadersReplyThroughTheListener() throws Exception {
		CardReader.plugIn();
		openAndStart(0);
		assertEquals(AudioSeries.OK, access(frame(0x31, 0x32, 0x33), 20));
		assertArrayEquals(new int[] {0x31, 0x32, 0x33}, Arrays.copyOf(response.ResBuf, response.ResLength));
	}

	@Test
	public void replyInSeveralPackagesArrivesWholeAndASpoiltOneIsAskedAgain() throws Exception {
		CardReader.plugIn();
		CardReader.spoilNextPackage();
		openAndStart(0);
		// 70 bytes make three packages in CardReader, of 32, 32 and 6 bytes; the first goes out
		// spoilt, so its check byte fails.
		int[] payload = new int[70];
		for (int i = 0; i < payload.length; i++) {
			payload[i] = i + 1;
		}
		assertEquals(AudioSeries.OK, access(frame(payload), 30));
		assertArrayEquals(payload, Arrays.copyOf(response.ResBuf, response.ResLength));
		// 25 26 01 asks for the same package again (frame check 1A). 25 26 00, with check 1B,
		// accepts a package and asks for the next one.
		assertTrue(CardReader.hasHeard(new int[] {0x1B, 0x00, 0x03, 0x25, 0x26, 0x01, 0x1A}, 0));
		assertTrue(CardReader.hasHeard(new int[] {0x1B, 0x00, 0x03, 0x25, 0x26, 0x00, 0x1B}, 0));
	}

	@Test
	public void wrongCheckByteGetsCrcErrorFromTheReader() throws Exception {
		CardReader.plugIn();
		openAndStart(0);
		AudioSeries.ReaderCommand cmd = frame(0x31);
		// Flipping the check byte's low bit leaves a nonzero XOR, so CardReader answers SW 3 with
		// no data. That reaches the listener as CRCERROR, with ResLength 0.
		cmd.CmdBuf[4] ^= 0x01;
		assertEquals(AudioSeries.CRCERROR, access(cmd, 20));
		assertEquals(0, response.ResLength);
	}

	@Test
	public void accessNeedsAnOpenPortAndAListener() throws Exception {
		assertEquals(AudioSeries.PARAMEERROR, series.AudioSeriesPortAccess(frame(0x31), response));
		openAndStart(0);
		// A null listener is refused when access is called, even on a started port.
		series.setOnCallbackListener(null);
		assertEquals(AudioSeries.PARAMEERROR, series.AudioSeriesPortAccess(frame(0x31), response));
	}

	@Test
	public void closingThePortWhileAnAccessWaitsStillEndsItWithACode() throws Exception {
		openAndStart(0);
		assertEquals(AudioSeries.OK, series.AudioSeriesPortAccess(frame(0x31), response));
		assertEquals(AudioSeries.OK, series.AudioSeriesPortClose());
		// With the port already closed, setting giveupAction still ends the pending access, and
		// the listener gets PARAMEERROR within 10 s.
		AudioSeries.giveupAction = true;
		assertEquals(Integer.valueOf(AudioSeries.PARAMEERROR), codes.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void command17WithNoReplySendsGiveUpAndTimesOut() throws Exception {
		// With ProcCMD 0x17 and no reader answering, the access ends in TIMEOUT after no less than
		// 15 s. The give-up frame 1B 00 02 25 27, with check 1B, is heard within 3 s after that.
		SComboReader_DUKPT.ProcCMD = 0x17;
		openAndStart(0);
		long start = System.currentTimeMillis();
		assertEquals(AudioSeries.TIMEOUT, access(frame(0x17), 30));
		assertTrue(System.currentTimeMillis() - start >= 15000);
		assertTrue(CardReader.hasHeard(new int[] {0x1B, 0x00, 0x02, 0x25, 0x27, 0x1B}, 3000));
	}

	@Test
	public void giveupActionEndsTheWaitsAtOnce() throws Exception {
		openAndStart(0);
		AudioSeries.giveupAction = true;
		long start = System.currentTimeMillis();
		assertEquals(AudioSeries.PARAMEERROR, access(frame(0x31), 20));
		// giveupAction set before the access ends it with PARAMEERROR in under 3 s instead of
		// waiting out the time-out.
		assertTrue(System.currentTimeMillis() - start < 3000);
	}
}
