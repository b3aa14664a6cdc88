/*
 * The SDK's example: an app's part, with the card reader's stand-in plugged in. It opens and starts
 * the port, shakes hands, sends one frame with the given payload and prints the reply.
 *   mvn -q test -Dtest=ReaderExample -Dpayload="31 32 33"
 */
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorrerex.audio.sdk.AudioSeries;

import cardreader.CardReader;

@RunWith(RobolectricTestRunner.class)
public class ReaderExample {

	@Test
	public void run() throws Exception {
		// Must come before the port opens: it points Robolectric's microphone at CardReader and
		// clears what it heard.
		CardReader.plugIn();
		AudioSeries series = new AudioSeries();
		System.out.println("open: " + series.AudioSeriesPortOpen(new AudioSeries.AudioSeriesPort()));
		System.out.println("start: " + series.AudioSeriesPortStart());
		System.out.println("init: " + series.AudioSeriesPortInit());

		// AudioSeriesPortAccess returns before the reply, which arrives later on the listener, so
		// this latch keeps run() alive until then.
		CountDownLatch replied = new CountDownLatch(1);
		series.setOnCallbackListener((code, resp) -> {
			StringBuilder data = new StringBuilder();
			for (int i = 0; i < resp.ResLength; i++) {
				data.append(String.format(" %02X", resp.ResBuf[i]));
			}
			System.out.println("reply: code " + code + ", data" + data);
			replied.countDown();
		});

		// The payload is hex pairs split on whitespace; the default gives three bytes, and a pair
		// that is not hex makes parseInt throw.
		String[] payload = System.getProperty("payload", "31 32 33").trim().split("\\s+");
		AudioSeries.ReaderCommand cmd = new AudioSeries.ReaderCommand();
		// Frame: 1B, length high byte, length low byte, payload, check byte. The default makes 1B
		// 00 03 31 32 33 plus the check, with CmdLength 7.
		cmd.CmdBuf[0] = 0x1B;
		cmd.CmdBuf[1] = payload.length >> 8;
		cmd.CmdBuf[2] = payload.length & 0xFF;
		for (int i = 0; i < payload.length; i++) {
			cmd.CmdBuf[3 + i] = Integer.parseInt(payload[i], 16);
		}
		cmd.CmdBuf[3 + payload.length] = series.CRC(cmd.CmdBuf, 0, 2 + payload.length);
		cmd.CmdLength = 4 + payload.length;
		System.out.println("access: " + series.AudioSeriesPortAccess(cmd, new AudioSeries.ReaderResponse()));
		// The await result is not checked, so the port closes after 30 s even when no reply came.
		replied.await(30, TimeUnit.SECONDS);
		System.out.println("close: " + series.AudioSeriesPortClose());
	}
}
