package com.ralsatia.caustic.midi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

final class UsbMidiBroadcastReceiver extends BroadcastReceiver
{
	private final UsbDetachListener listener;

	UsbMidiBroadcastReceiver(UsbDetachListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
			listener.onDeviceDetached((UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
		}
	}
}
