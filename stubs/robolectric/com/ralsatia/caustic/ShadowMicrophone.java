/*
 * Stand-in for the device's microphone (test scope): Robolectric's AudioRecord shadow gives a minimum buffer that
 * AudioRecord itself rejects for stereo. This one gives a frame-aligned minimum, starts, and reads the bytes that a
 * test queues, as silence where none come within a few milliseconds.
 */
package com.ralsatia.caustic;

import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

@Implements(AudioRecord.class)
public class ShadowMicrophone {
	private static final Object lock = new Object();
	private static byte[] queued = new byte[0];

	public static void queue(byte[] bytes) {
		synchronized (lock) {
			int length = queued.length;
			queued = Arrays.copyOf(queued, length + bytes.length);
			System.arraycopy(bytes, 0, queued, length, bytes.length);
			lock.notifyAll();
		}
	}

	@Implementation
	protected static int native_get_min_buff_size(int sampleRateInHz, int channelCount, int audioFormat) {
		return 2048 * channelCount;
	}

	@Implementation
	protected int native_start(int syncEvent, int sessionId) {
		return AudioRecord.SUCCESS;
	}

	@Implementation
	protected int native_read_in_byte_array(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
		synchronized (lock) {
			try {
				if (queued.length == 0) {
					lock.wait(5);
				}
			} catch (InterruptedException e) {}
			int length = Math.min(sizeInBytes, queued.length);
			System.arraycopy(queued, 0, audioData, offsetInBytes, length);
			Arrays.fill(audioData, offsetInBytes + length, offsetInBytes + sizeInBytes, (byte) 0);
			queued = Arrays.copyOfRange(queued, length, queued.length);
		}
		return sizeInBytes;
	}
}
