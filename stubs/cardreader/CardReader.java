/*
 * Stand-in for the card reader in the phone's audio jack, a device that can't run here. It hears
 * what the SDK plays (through ShadowReaderAudioTrack) and, once plugged in, speaks its answers on
 * Robolectric's microphone (ShadowAudioRecord's source). It echoes each command's payload as the
 * reply data; it holds no card data and runs no card command.
 */
package cardreader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.shadows.ShadowAudioRecord;

public final class CardReader {
	private static final int RATE = 44100;
	private static final int HALF_BIT = 5;
	private static final int SYNC = 8;
	private static final int END = 8;
	private static final int MAX_DATA = 32;

	private static final List<int[]> heard = new ArrayList<>();
	private static short[] frame = new short[4096];
	private static int frameLength = 0;
	private static int silence = 0;
	private static short[] pending = new short[0];
	private static List<int[]> packages = List.of();
	private static int sent = 0;
	private static boolean spoil = false;

	private CardReader() {
	}

	/** Plugs the reader into the microphone, with nothing heard or held yet. */
	public static synchronized void plugIn() {
		reset();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
				// isBlocking is ignored, so every read waits up to its playing time for samples.
				// Android's AudioRecord returns at once on a non-blocking read.
				return speak(data, offset, size);
			}
		});
	}

	/** Forgets what was heard, held and said; the microphone stays as it is. */
	public static synchronized void reset() {
		heard.clear();
		frameLength = 0;
		silence = 0;
		pending = new short[0];
		packages = List.of();
		sent = 0;
		spoil = false;
	}

	/** Waits up to timeoutMillis for the frame to have been heard. */
	public static synchronized boolean hasHeard(int[] bytes, long timeoutMillis) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			for (int[] heardFrame : heard) {
				if (Arrays.equals(heardFrame, bytes)) {
					return true;
				}
			}
			long left = deadline - System.currentTimeMillis();
			if (left <= 0) {
				return false;
			}
			CardReader.class.wait(left);
		}
	}

	/** The next package leaves with a wrong check byte, once. */
	public static synchronized void spoilNextPackage() {
		spoil = true;
	}

	/** Takes interleaved stereo samples from the SDK's output and listens to the right channel. */
	static synchronized void hear(short[] data, int offset, int size) {
		for (int i = offset | 1; i < offset + size; i += 2) {
			if (data[i] == 0) {
				if (++silence >= HALF_BIT && frameLength > 0) {
					int[] bytes = decode(frame, frameLength);
					frameLength = 0;
					if (bytes != null) {
						heard.add(bytes);
						answer(bytes);
						CardReader.class.notifyAll();
					}
				}
				continue;
			}
			silence = 0;
			if (frameLength == frame.length) {
				frame = Arrays.copyOf(frame, frame.length * 2);
			}
			frame[frameLength++] = data[i];
		}
	}

	/** Sync, then per byte SOB, 8 bits MSB first and EOB; the first half-bit is taken as 0. */
	private static int[] decode(short[] samples, int length) {
		int[] half = new int[length / HALF_BIT];
		for (int k = 0; k < half.length; k++) {
			half[k] = (samples[k * HALF_BIT + HALF_BIT / 2] > 0) == (samples[0] > 0) ? 0 : 1;
		}
		if (half.length < 2 * SYNC) {
			return null;
		}
		for (int k = 0; k < 2 * SYNC; k += 2) {
			if (half[k] != 0 || half[k + 1] != 1) {
				return null;
			}
		}
		int[] bytes = new int[half.length / 20];
		int count = 0;
		for (int pos = 2 * SYNC; pos + 20 <= half.length && half[pos] == 1 && half[pos + 1] == 0; pos += 20) {
			int value = 0;
			for (int bit = 0; bit < 8; bit++) {
				int a = half[pos + 2 + 2 * bit], b = half[pos + 3 + 2 * bit];
				if (a == b) {
					return null;
				}
				value = (value << 1) | a;
			}
			if (half[pos + 18] != 0 || half[pos + 19] != 1) {
				return null;
			}
			bytes[count++] = value;
		}
		return count == 0 ? null : Arrays.copyOf(bytes, count);
	}

	private static void answer(int[] cmd) {
		if (cmd.length == 1 && cmd[0] == 0xAA) {
			say(cmd);
			return;
		}
		if (cmd[0] != 0x1B) {
			return;
		}
		int check = 0;
		for (int b : cmd) {
			check ^= b;
		}
		int length = cmd.length < 3 ? -1 : (cmd[1] << 8) | cmd[2];
		if (check != 0 || cmd.length != length + 4) {
			hold(List.of(pack(1, 1, 3, new int[0])));
			return;
		}
		int[] payload = Arrays.copyOfRange(cmd, 3, 3 + length);
		if (length == 3 && payload[0] == 0x25 && payload[1] == 0x26) {
			if (payload[2] == 0 && sent < packages.size()) {
				sent++;
			}
			sendPackage();
		} else if (length == 2 && payload[0] == 0x25 && payload[1] == 0x27) {
			hold(List.of());
		} else {
			int n = Math.max(1, (length + MAX_DATA - 1) / MAX_DATA);
			List<int[]> reply = new ArrayList<>();
			for (int k = 1; k <= n; k++) {
				reply.add(pack(k, n, 0, Arrays.copyOfRange(payload, (k - 1) * MAX_DATA, Math.min(length, k * MAX_DATA))));
			}
			hold(reply);
		}
	}

	/** Holds a new reply and says its first package, if it has one. */
	private static void hold(List<int[]> reply) {
		packages = reply;
		sent = 0;
		sendPackage();
	}

	/** Package k of n: 1C, (n << 4) | k, 1 + data count, SW, data, then the XOR of all before it. */
	private static int[] pack(int k, int n, int sw, int[] data) {
		int[] p = new int[data.length + 5];
		p[0] = 0x1C;
		p[1] = (n << 4) | k;
		p[2] = 1 + data.length;
		p[3] = sw;
		System.arraycopy(data, 0, p, 4, data.length);
		for (int i = 0; i < p.length - 1; i++) {
			p[p.length - 1] ^= p[i];
		}
		return p;
	}

	/** Says the package numbered sent (from 0), if the held reply has it. */
	private static void sendPackage() {
		if (sent >= packages.size()) {
			return;
		}
		int[] p = packages.get(sent).clone();
		if (spoil) {
			p[p.length - 1] ^= 0xFF;
			spoil = false;
		}
		say(p);
	}

	/** Queues a frame for the microphone, in the layout and timing that the SDK writes; hear() wakes the microphone. */
	private static void say(int[] bytes) {
		int[] half = new int[2 * SYNC + 20 * bytes.length + END];
		int h = 0;
		for (int k = 0; k < SYNC; k++) {
			half[h++] = 0;
			half[h++] = 1;
		}
		for (int b : bytes) {
			half[h++] = 1;
			half[h++] = 0;
			for (int bit = 7; bit >= 0; bit--) {
				half[h++] = (b >> bit) & 1;
				half[h++] = 1 - ((b >> bit) & 1);
			}
			half[h++] = 0;
			half[h++] = 1;
		}
		while (h < half.length) {
			half[h++] = 1;
		}
		int start = pending.length;
		pending = Arrays.copyOf(pending, start + half.length * HALF_BIT);
		for (int i = 0; i < half.length * HALF_BIT; i++) {
			pending[start + i] = (short) (half[i / HALF_BIT] == 0 ? 32767 : -32767);
		}
	}

	/** The microphone: pending samples as soon as there are any, else silence after its playing time. */
	private static synchronized int speak(short[] data, int offset, int size) {
		long deadline = System.currentTimeMillis() + size * 1000L / RATE;
		try {
			for (long left = deadline - System.currentTimeMillis(); pending.length == 0 && left > 0;
					left = deadline - System.currentTimeMillis()) {
				CardReader.class.wait(left);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (pending.length == 0) {
			Arrays.fill(data, offset, offset + size, (short) 0);
			return size;
		}
		int n = Math.min(size, pending.length);
		System.arraycopy(pending, 0, data, offset, n);
		pending = Arrays.copyOfRange(pending, n, pending.length);
		return n;
	}
}
