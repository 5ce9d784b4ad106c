/*
 * Background thread that lists attached USB devices once a second and marks those without a MIDI
 * interface as ignored. It hands the first unhandled MIDI device to PermissionRunnable on the UI
 * thread. While a permission request is outstanding it skips scanning. PermissionReceiver clears
 * that state when the answer arrives, and the next scan posts the same device again so the
 * runnable can act on the answer.
 */
package com.ralsatia.caustic.midi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

final class UsbDevicePoller extends Thread
{
	private final BroadcastReceiver permissionReceiver;
	/**
	 * Devices never offered again: those without a MIDI interface, and those whose permission
	 * answer has been handled.
	 */
	Collection<UsbDevice> ignoredDevices;
	public boolean permissionGranted;
	PendingIntent permissionIntent;
	UsbDevice pendingDevice;
	public boolean permissionReceived;
	public boolean requestingPermission;
	public volatile boolean running;
	MidiSidekick sidekick;
	UsbManager usbManager;

	UsbDevicePoller(MidiSidekick sidekick) {
		this.permissionReceiver = new PermissionReceiver(this);
		this.sidekick = sidekick;
		this.running = true;
		this.permissionReceived = false;
		this.permissionGranted = false;
		this.requestingPermission = false;
		this.ignoredDevices = new HashSet<>();
		this.usbManager = (UsbManager) sidekick.getActivity().getSystemService(Context.USB_SERVICE);
	}

	public final void unregister() {
		sidekick.getActivity().unregisterReceiver(permissionReceiver);
	}

	@Override
	public final void run() {
		// Created here, before the loop, so permissionIntent exists before any PermissionRunnable
		// is posted.
		this.permissionIntent = PendingIntent.getBroadcast(sidekick.getActivity(), 0, new Intent("com.ralsatia.caustic.USB_PERMISSION"), 0);
		IntentFilter intentFilter = new IntentFilter("com.ralsatia.caustic.USB_PERMISSION");
		sidekick.getActivity().registerReceiver(this.permissionReceiver, intentFilter);
		while(running) {
			HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
			if(!deviceList.isEmpty() && !requestingPermission) {
				Iterator<UsbDevice> iterator = deviceList.values().iterator();
				while(iterator.hasNext()) {
					UsbDevice usbDevice = iterator.next();
					if(!ignoredDevices.contains(usbDevice)) {
						UsbInterface midiInterface = UsbDeviceUtils.findMidiInterface(usbDevice);
						if(midiInterface == null) {
							ignoredDevices.add(usbDevice);
						} else {
							pendingDevice = usbDevice;
							sidekick.getActivity().runOnUiThread(new PermissionRunnable(this));
							// Only one device is handled per pass, and any others wait for later
							// scans.
							break;
						}
					}
				}
			}
			try {
				sleep(1000);
			} catch (InterruptedException ignored) {}
		}
	}
}
