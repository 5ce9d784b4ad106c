/*
 * Runs on the UI thread for the poller's pending device and first requests permission. When the
 * poller posts it again after the answer arrives, it marks the device handled and opens the device
 * if permission was granted.
 */
package com.ralsatia.caustic.midi;

final class PermissionRunnable implements Runnable
{
	final UsbDevicePoller poller;

	PermissionRunnable(UsbDevicePoller poller) {
		this.poller = poller;
	}

	@Override
	public final void run() {
		this.poller.sidekick.device = this.poller.pendingDevice;
		if(poller.permissionReceived) {
			poller.ignoredDevices.add(poller.pendingDevice);
			if(poller.permissionGranted) {
				poller.sidekick.openDevice();
			}
			poller.permissionReceived = poller.permissionGranted = false;
			return;
		}
		poller.requestingPermission = true;
		poller.usbManager.requestPermission(poller.pendingDevice, poller.permissionIntent);
	}
}
