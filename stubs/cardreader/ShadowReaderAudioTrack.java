/*
 * Part of the card reader's stand-in: Robolectric's AudioTrack shadow leaves write(short[], int,
 * int) unshadowed, so this one hands the samples that the SDK plays to CardReader and blocks for
 * their playing time, as a streaming AudioTrack does. Registered in robolectric.properties.
 */
package cardreader;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowReaderAudioTrack extends ShadowAudioTrack {
	private static final int RATE = 44100;

	@Implementation
	protected int native_write_short(short[] data, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
		CardReader.hear(data, offsetInShorts, sizeInShorts);
		try {
			Thread.sleep(sizeInShorts / 2 * 1000L / RATE);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return sizeInShorts;
	}
}
