/*
 * Drives the app's audio input and output, rendering output either through the native OpenSL loop
 * or through a PlaybackThread feeding an AudioTrack, and optionally running a RecordThread that
 * feeds microphone input to native code. The constructor probes for a usable microphone and may
 * start the capture thread. start() must be called to begin output, after which pause(), resume()
 * and stop() flip the threads' active and running flags. setBufferSize() and setApi() stop output
 * if engineRunning is set, apply the change, then start and resume it again.
 */
package com.ralsatia.caustic;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import com.ralsatia.OpenSLIO;

public final class AudioEngine {
	/**
	 * Only setApi changes this, so output starts on AudioTrack unless setApi(1) is called first.
	 */
	private boolean useOpenSL = false;
    public boolean microphoneAvailable;
    /**
     * True for a few device models, where the capture thread exists only while the microphone is
     * enabled through setMicrophoneEnabled.
     */
    private boolean legacyDevice;
    private boolean microphoneEnabled;
    private int bufferSize;
    private RecordThread recordThread = null;
	private PlaybackThread playbackThread = null;
	private boolean engineRunning = false;
	
	public AudioEngine(Activity activity) {
		CausticNative.CanUseOpenSL(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD);
		
		// Both the declared system feature and a real AudioRecord probe must succeed, and the
		// result is also passed to native code.
		microphoneAvailable = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE) && isMicrophoneAvailable();
		CausticNative.HasMicrophone(microphoneAvailable);
		
        legacyDevice = false;
        microphoneEnabled = false;
        // On these models recording only runs while the microphone is explicitly enabled
        if(Build.MODEL.contains("A700") || Build.MODEL.contains("A210") || Build.MODEL.contains("A510") || Build.MODEL.contains("TF101")) {
        	legacyDevice = true;
        	
        	CausticNative.SetPrefs(7, 1);
        }
        
		bufferSize = 256;
		// microphoneEnabled is still false here, so on legacy devices no capture thread starts
		// until setMicrophoneEnabled(true).
		if (microphoneAvailable && (!legacyDevice || microphoneEnabled) && recordThread == null) {
			recordThread = new RecordThread();
			recordThread.start();
		}
	}
	
	private void startEngine() {
		if (useOpenSL) {
			Log.d("Caustic", "Starting OpenSLES sound engine");
	    	
        	CausticNative.SetLatency(192);
        	
        	OpenSLIO.StartLoop();
		} else {
			Log.d("Caustic", "Starting AudioTrack sound engine");
	    	
            int minBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            
            // Native latency is given in stereo 16-bit frames of 4 bytes each, so a 7104-byte
            // minimum buffer gives 1776 frames.
            CausticNative.SetLatency(minBufferSize / 4);

			playbackThread = new PlaybackThread();
			// The value is in frames; PlaybackThread turns it into bytes and caps it at the
			// track's minimum buffer.
			playbackThread.setBufferSize(this.bufferSize);
			playbackThread.start();
		}
		
		engineRunning = true;
	}

	private void resumeEngine() {
		if (useOpenSL) {
			// Undoes the PauseLoop(1) issued by pause().
			OpenSLIO.PauseLoop(0);
		} else {
			if (playbackThread != null) {
				// A newly started playback thread idles until this flag is set.
				playbackThread.active = true;
				playbackThread.setPriority(Thread.MAX_PRIORITY);
			}
		}
	}

	private void stopEngine() {
		if (useOpenSL) {
			Log.d("Caustic", "Stopping OpenSLES sound engine");
			
			OpenSLIO.PauseLoop(1);
			OpenSLIO.StopLoop();
		} else {
			Log.d("Caustic", "Stopping AudioTrack sound engine");
			
			if (playbackThread != null) {
				// Clearing running ends the thread's loop, and finished turns true only after the
				// track is released.
				playbackThread.running = false;
				// Wait up to two seconds for the playback thread to finish
				long start = System.nanoTime();
				// Busy-waits at most 2,000,000,000 ns (2 s), and drops the reference even if the
				// thread has not finished.
				while (!playbackThread.finished) {
					if (System.nanoTime() - start > 2000000000) {
						break;
					}
				}
				playbackThread = null;
			}
		}
		
		engineRunning = false;
		Log.d("Caustic", "AudioEngine stopped");
	}

	private static boolean isMicrophoneAvailable() {
        int minBufferSize = 0;
        try {
        	// Any of ERROR_BAD_VALUE, an uninitialized recorder or an IllegalArgumentException
        	// makes the probe return false, and a created recorder is released either way.
        	minBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        	if (minBufferSize != AudioRecord.ERROR_BAD_VALUE) {
        		AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
        		if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
        			audioRecord.release();
					return true;
				}
        		audioRecord.release();
        	}
        } catch (IllegalArgumentException e) {}
        
        return false;
	}
	
	public void start() {
		startEngine();
		
		Log.d("Caustic", "AudioEngine started");
	}
	
	/**
	 * In OpenSL mode, index 0, 1 or 2 selects 1, 2 or 3 buffers of 192 frames and any other index
	 * selects 4. In AudioTrack mode, 0 to 3 select 64, 256, 1024 or 4096 frames and any other
	 * index selects 256.
	 */
	public void setBufferSize(int index) {
		boolean wasRunning = engineRunning;
		if (wasRunning) {
			stopEngine();
		}
		
		if (useOpenSL) {
			bufferSize = 192;
			int buffers = 4;
			switch(index) {
			case 0: buffers = 1; break;
			case 1: buffers = 2; break;
			case 2: buffers = 3; break;
			}
			
			OpenSLIO.SetNumBuffers(buffers);
		} else {
			bufferSize = 256;
			switch(index) {
			case 0: bufferSize = 64; break;
			case 1: bufferSize = 256; break;
			case 2: bufferSize = 1024; break;
			case 3: bufferSize = 4096; break;
			}
		}
		
		if (wasRunning) {
			startEngine();
			// startEngine leaves the new playback thread inactive, so resumeEngine is needed to
			// make it render again.
			resumeEngine();
		}
    }
	
	public void setMicrophoneEnabled(boolean enabled) {
		microphoneEnabled = enabled;
		
		if (legacyDevice) {
			// Only legacy devices react here: disabling stops the capture thread and waits up to 2
			// s for it, while enabling creates a new thread already marked active.
			if (!microphoneEnabled && recordThread != null) {
				recordThread.running = false;
				long start = System.nanoTime();
				while (!recordThread.stopped) {
					if (System.nanoTime() - start > 2000000000) {
						break;
					}
				}
				recordThread = null;
			} else if (microphoneEnabled && recordThread == null) {
				recordThread = new RecordThread();
				recordThread.setPriority(Thread.NORM_PRIORITY + 4);
				recordThread.start();
				// The thread checks this flag every 10 ms, so setting it just after start() still
				// takes effect.
				recordThread.active = true;
			}
		}
	}

	public void pause() {
		if(microphoneAvailable && recordThread != null) {
			recordThread.active = false;
			recordThread.setPriority(Thread.NORM_PRIORITY);
		}
		
		if (useOpenSL) {
			OpenSLIO.PauseLoop(1);
		} else {
			if (playbackThread != null) {
				playbackThread.active = false;
				playbackThread.setPriority(Thread.NORM_PRIORITY);
			}
		}
	}

	public void setApi(int api) {
		// Only 1 selects OpenSL and any other value selects AudioTrack; if the API is unchanged
		// nothing is restarted.
		boolean openSLRequested = api == 1;
		Log.d("Caustic", "Set API to " + (openSLRequested ? "OpenSLES" : "AudioTrack"));
		if (openSLRequested != useOpenSL) {
			boolean wasRunning = engineRunning;
			if (wasRunning) {
				stopEngine();
			}
			
			useOpenSL = openSLRequested;
			if (wasRunning) {
				startEngine();
				resumeEngine();
			}
		}
	}
	
	public void setInputMonitoring(boolean enabled) {
		if (recordThread != null) {
			// The capture thread reads only while both this flag and active are set.
			recordThread.inputEnabled = enabled;
		}
	}

	public void resume() {
		if(microphoneAvailable && recordThread != null) {
			recordThread.active = true;
			recordThread.setPriority(Thread.NORM_PRIORITY + 4);
		}
		
		resumeEngine();
	}

	public void stop() {
		// Capture is shut down first, with a wait of up to 2 s, before output is stopped.
		if(microphoneAvailable && recordThread != null) {
			recordThread.running = false;
			long start = System.nanoTime();
			while (!recordThread.stopped) {
				if (System.nanoTime() - start > 2000000000) {
					break;
				}
			}
			recordThread = null;
		}
		
		stopEngine();
	}
}
