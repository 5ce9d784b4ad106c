/*
 * Callback invoked with a USB device that has been detached.
 */
package com.ralsatia.caustic.midi;

import android.hardware.usb.UsbDevice;

public interface UsbDetachListener
{
	void onDeviceDetached(UsbDevice device);
}
