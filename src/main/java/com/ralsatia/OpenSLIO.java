package com.ralsatia;

// Java binding of the native engine's OpenSL ES audio loop
public final class OpenSLIO {
	public static native void StartLoop();
	public static native void PauseLoop(int pause);
	public static native void StopLoop();
	public static native void SetNumBuffers(int buffers);
}
