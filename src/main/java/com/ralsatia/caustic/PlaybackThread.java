/*
 * Streams native-rendered 44.1 kHz stereo 16-bit PCM to an AudioTrack. While active, the loop has
 * native code fill the buffer and then writes it; otherwise it sleeps 10 ms. Clearing running
 * stops and releases the track, then sets finished, which AudioEngine polls.
 */
package com.ralsatia.caustic;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

final class PlaybackThread extends Thread {
	private int minBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
	private AudioTrack track = new AudioTrack(
			AudioManager.STREAM_MUSIC,
			44100,
			AudioFormat.CHANNEL_OUT_STEREO,
			AudioFormat.ENCODING_PCM_16BIT,
			minBufferSize,
			AudioTrack.MODE_STREAM);
	private int bufferSize = minBufferSize;
	private byte[] buffer = new byte[bufferSize];
	public volatile boolean running = true;
	public volatile boolean active = false;
	/**
	 * Starts true and turns false only once run() has started the track.
	 */
	public volatile boolean finished = true;
	
	// size is in stereo 16-bit frames
	public void setBufferSize(int size) {
		// For example, 256 frames become 1024 bytes, capped at the track's minimum buffer, and
		// native processing is told the byte count divided by 4.
		bufferSize = Math.min(size * 4, minBufferSize);
		
		buffer = new byte[bufferSize];
		
		CausticNative.SetProcessBufferSize(bufferSize / 4);
	}
	
	public void run() {
		if (track == null) {
			return;
		}
		
		track.play();
		finished = false;
		
		while(running) {
			if (active) {
				CausticNative.ProcessAudioTrack(buffer);
				// In stream mode this write blocks until the data is queued, which paces the loop.
				track.write(buffer, 0, bufferSize);
			} else {
				try {
					sleep(10);
				} catch (Exception e) {}
			}
		}

		track.stop();
		track.release();
		track = null;
		System.gc();
		try {
			sleep(100);
		} catch (Exception e) {}
		finished = true;
	}
}
