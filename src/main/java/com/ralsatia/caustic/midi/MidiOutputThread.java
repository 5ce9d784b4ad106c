/*
 * Loops asking native code for up to 64 bytes of pending MIDI data and writes each non-empty batch
 * to the output endpoint until stopRequested is set.
 */
package com.ralsatia.caustic.midi;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

final class MidiOutputThread extends Thread
{
	private byte[] buffer;
	public boolean stopRequested;
	UsbDeviceConnection connection;
	UsbEndpoint endpoint;
	MidiDevice midiDevice;
	
	MidiOutputThread() {
		this.buffer = new byte[64];
		this.stopRequested = false;
	}

	@Override
	public final void run() {
		while(true) {
			synchronized (this) {
				if(this.stopRequested) {
					break;
				}
			}
			if(midiDevice.inputEndpoint != null) {
				// Only the first length bytes are sent, and zero means there is nothing to send
				// this pass.
				int length = MidiDevice.nativeGetMIDIMessages(this.buffer, this.buffer.length);
				if(length > 0) {
					connection.bulkTransfer(endpoint, this.buffer, length, 0);
				}
			}
		}
	}
}
