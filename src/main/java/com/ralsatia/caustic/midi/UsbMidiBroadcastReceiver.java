/*
 * Passes a detached USB device to its UsbDetachListener and ignores every other broadcast action.
 */
package com.ralsatia.caustic.midi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

final class UsbMidiBroadcastReceiver extends BroadcastReceiver
{
	private final UsbDetachListener listener;

	UsbMidiBroadcastReceiver(UsbDetachListener listener) {
		this.listener = listener;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
			// getParcelableExtra returns null if the sender left the device extra out, and that
			// null reaches the listener.
			listener.onDeviceDetached(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
		}
	}
}
