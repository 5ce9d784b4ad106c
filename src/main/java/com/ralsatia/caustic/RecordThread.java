/*
 * Captures 44.1 kHz 16-bit microphone input, in stereo when the stereo buffer query succeeds and
 * in mono otherwise. Each block goes to the matching native mono or stereo routine. The loop reads
 * only while both active and inputEnabled are set, otherwise it marks idle and sleeps 10 ms.
 * Clearing running ends the loop, and stopped turns true after the recorder is released, which
 * AudioEngine polls.
 */
package com.ralsatia.caustic;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

final class RecordThread extends Thread {
	private AudioRecord recorder;
	public boolean idle;
	public boolean inputEnabled;
	public volatile boolean active;
	public volatile boolean running;
	public volatile boolean stopped;
	byte[] buffer;
	private int bufferSize;
	private int channelCount;

    RecordThread() {
        // Prefer stereo input, fall back to mono
        int minBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        if(minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            minBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
            channelCount = 1;
        } else {
            recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, 44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
            channelCount = 2;
        }

        // This is 512 bytes per channel, which is always 256 frames: stereo 1024 bytes / 4 = 256,
        // mono 512 bytes / 2 = 256.
        this.bufferSize = channelCount * 512;
        buffer = new byte[this.bufferSize];
        inputEnabled = false;
        running = true;
        active = false;
        idle = false;
        // Stays true until recording starts, so a thread whose recorder failed to initialize
        // counts as stopped.
        stopped = true;
    }

	public void run() {
		// A recorder that failed to initialize is released, and the thread exits with stopped
		// still true.
		if(recorder == null || recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
			if(recorder != null)
				recorder.release();
			return;
		}
		
		recorder.startRecording();
		stopped = false;

		while(running) {
			if (active && inputEnabled) {
				// This read blocks until audio is available, which paces the loop.
				recorder.read(buffer, 0, bufferSize);
				
				if (channelCount == 2) {
					CausticNative.ProcessAudioRecordStereo(buffer);
				} else {
					CausticNative.ProcessAudioRecordMono(buffer);
				}
			} else {
				idle = true;
				
				try {
					sleep(10);
				} catch (Exception e) {}
			}
		}
		
		recorder.stop();
		recorder.release();
		recorder = null;
		stopped = true;
	}
}
