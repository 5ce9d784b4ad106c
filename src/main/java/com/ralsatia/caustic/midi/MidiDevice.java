/*
 * Claims a USB interface and picks its input and output endpoints. One thread reads incoming MIDI
 * bytes into native code. When an output endpoint exists, a second thread sends bytes produced by
 * native code to the device. start launches the threads, and stop only sets their stop flags, so
 * each thread exits at its next loop check.
 */
package com.ralsatia.caustic.midi;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public class MidiDevice
{
	private final MidiInputThread inputThread;
	private MidiOutputThread outputThread;
	final UsbDeviceConnection connection;
	UsbEndpoint outputEndpoint;
	UsbEndpoint inputEndpoint;

	public MidiDevice(UsbDeviceConnection connection, UsbInterface ui) {
		this.connection = connection;
		// Passing true forces the interface away from any kernel driver bound to it.
		connection.claimInterface(ui, true);
		inputThread = new MidiInputThread(this);
		outputThread = null;
		outputEndpoint = null;
		// If several endpoints share a direction, the last one scanned wins.
		for (int i = 0; i < ui.getEndpointCount(); i++) {
			UsbEndpoint endpoint = ui.getEndpoint(i);
			if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
				inputEndpoint = endpoint;
			if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
				outputEndpoint = endpoint;
		}
		// The output endpoint is optional, but the input endpoint is required.
		if (inputEndpoint == null)
			throw new IllegalArgumentException("Input endpoint was not found.");
		if (outputEndpoint != null) {
			outputThread = new MidiOutputThread();
			outputThread.connection = connection;
			outputThread.endpoint = outputEndpoint;
			outputThread.midiDevice = this;
		}
	}

	static native void nativeOnMIDIMessage(byte[] data, int length);
	static native int nativeGetMIDIMessages(byte[] data, int length);

	public final void start() {
		inputThread.start();
		if(outputThread != null)
			outputThread.start();
	}

	public final void stop() {
		synchronized (inputThread) {
			inputThread.stopRequested = true;
		}
		if(outputThread != null) {
			synchronized (outputThread) {
				outputThread.stopRequested = true;
			}
		}
	}
}
