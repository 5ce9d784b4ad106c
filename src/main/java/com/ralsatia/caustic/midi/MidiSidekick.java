/*
 * Ties USB discovery to the MIDI device lifecycle. start runs a poller thread that finds
 * MIDI-capable devices and asks for permission, and it also registers a receiver for detach
 * broadcasts. Once permission is granted, openDevice builds and starts a MidiDevice and tells
 * native code a device is connected. onDeviceDetached undoes this, and stop calls it after
 * unregistering both receivers.
 */
package com.ralsatia.caustic.midi;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

public class MidiSidekick implements UsbDetachListener
{
	public UsbDevice device;
	
	private UsbMidiBroadcastReceiver detachReceiver;
	private UsbDeviceConnection connection;
	private Activity activity;
	private MidiDevice midiDevice;
	private UsbDevicePoller devicePoller;

	public MidiSidekick(Activity activity) {
		this.activity = activity;
	}

	private static native void nativeSetMIDIDeviceConnected(boolean connected);

	public final Activity getActivity() {
		return this.activity;
	}

	@Override
	public final void onDeviceDetached(UsbDevice device) {
		if(midiDevice != null) {
			midiDevice.stop();
			nativeSetMIDIDeviceConnected(false);
		}
		if(connection != null) {
			UsbInterface ui = UsbDeviceUtils.findMidiInterface(device);
			if (ui != null)
				connection.releaseInterface(ui);
			connection.close();
		}
		midiDevice = null;
	}

	public final boolean isPollerAlive() {
		return (devicePoller != null) && devicePoller.isAlive();
	}

	public final void start() {
		this.devicePoller = new UsbDevicePoller(this);
		this.devicePoller.start();
		this.detachReceiver = new UsbMidiBroadcastReceiver(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		this.activity.registerReceiver(this.detachReceiver, intentFilter);
	}
	
	public final void stop() {
		// running is volatile, so the poller sees this at its next loop check, within about its
		// one-second sleep.
		this.devicePoller.running = false;
		this.devicePoller.unregister();
		this.activity.unregisterReceiver(this.detachReceiver);
		onDeviceDetached(this.device);
	}

	public final void openDevice() {
		UsbInterface ui = UsbDeviceUtils.findMidiInterface(device);
		if(ui != null) {
			UsbManager usbManager = (UsbManager) this.activity.getSystemService(Context.USB_SERVICE);
			try {
				// openDevice gives null when the device cannot be opened, and any exception is
				// swallowed here.
				connection = usbManager.openDevice(device);
			} catch (Exception ignored) {}
			if(connection != null) {
				try {
					midiDevice = new MidiDevice(connection, ui);
					midiDevice.start();
					nativeSetMIDIDeviceConnected(true);
				} catch (IllegalArgumentException e) {
					connection.releaseInterface(ui);
					connection.close();
					connection = null;
				}
			}
		}
	}
}
