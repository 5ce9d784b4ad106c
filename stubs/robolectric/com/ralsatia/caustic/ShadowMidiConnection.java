/*
 * Stand-in for a USB MIDI device's endpoints (test scope): Robolectric's UsbDeviceConnection shadow never delivers
 * IN bulk data. Each opened connection is listed; an IN bulk transfer returns the bytes that a test queues, waiting
 * briefly for them; OUT transfers are kept for the test to read. A closed connection transfers nothing.
 */
package com.ralsatia.caustic;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(UsbDeviceConnection.class)
public class ShadowMidiConnection extends ShadowUsbDeviceConnection {
	public static final List<ShadowMidiConnection> opened = new CopyOnWriteArrayList<ShadowMidiConnection>();
	public final LinkedBlockingQueue<byte[]> incoming = new LinkedBlockingQueue<byte[]>();
	public final LinkedBlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<byte[]>();
	public volatile boolean closed;

	public ShadowMidiConnection() {
		opened.add(this);
	}

	@Implementation
	protected void close() {
		closed = true;
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		if (closed) {
			return -1;
		}
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			outgoing.add(Arrays.copyOf(buffer, length));
			return length;
		}
		try {
			byte[] data = incoming.poll(10, TimeUnit.MILLISECONDS);
			if (data != null) {
				System.arraycopy(data, 0, buffer, 0, Math.min(data.length, length));
				return Math.min(data.length, length);
			}
		} catch (InterruptedException e) {}
		return -1;
	}
}
