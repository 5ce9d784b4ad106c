/*
 * Handles the app's USB permission result broadcast by setting flags on the poller.
 * permissionGranted is set only when permission was granted and a device is present, and
 * permissionReceived is set either way. requestingPermission is then cleared so the poller scans
 * again.
 */
package com.ralsatia.caustic.midi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

final class PermissionReceiver extends BroadcastReceiver
{
	final UsbDevicePoller poller;
	
	PermissionReceiver(UsbDevicePoller poller) {
		this.poller = poller;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		if("com.ralsatia.caustic.USB_PERMISSION".equals(intent.getAction())) {
			synchronized(this) {
				UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && (usbDevice != null))
					poller.permissionGranted = true;
				poller.permissionReceived = true;
			}
			poller.requestingPermission = false;
		}
	}
}
