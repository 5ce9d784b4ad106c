/*
 * Declares the native engine's entry points. The static block loads the library once, when the
 * class is first used, so every method below needs that library to be present.
 */
package com.ralsatia.caustic;

// Java binding of the native engine (sound engine, synths and GL user interface)
public final class CausticNative {
	static {
		// On Android, "caustic" maps to libcaustic.so, and a missing library throws
		// UnsatisfiedLinkError here.
		System.loadLibrary("caustic");
	}

	static native void CanUseOpenSL(boolean canUse);
	static native void HasMicrophone(boolean hasMicrophone);
	static native int SetPrefs(int key, int value);
	static native void SetLatency(int frames);
	static native void SetProcessBufferSize(int frames);
	static native void ProcessAudioTrack(byte[] buffer);
	static native void ProcessAudioRecordStereo(byte[] buffer);
	static native void ProcessAudioRecordMono(byte[] buffer);
	static native void SurfaceCreated();
	static native void SurfaceChanged(int width, int height);
	static native void DrawFrame();
}
