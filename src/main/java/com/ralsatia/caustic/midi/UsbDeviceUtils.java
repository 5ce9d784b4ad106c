/*
 * Chooses the interface to treat as MIDI. It first looks for any audio-class interface with
 * subclass 3. Otherwise, for vendor 1410 or a vendor ID supplied by native code, it takes the
 * first interface that has an input bulk or interrupt endpoint. If neither search finds one, it
 * returns null.
 */
package com.ralsatia.caustic.midi;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public class UsbDeviceUtils
{
	public static UsbInterface findMidiInterface(UsbDevice device) {
		int interfaceCount = device.getInterfaceCount();
		UsbInterface ui;
		// audio class, MIDI streaming subclass
		for(int i = 0; i < interfaceCount; i++) {
			ui = device.getInterface(i);
			// The first match in interface order is returned.
			if((ui.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO) && (ui.getInterfaceSubclass() == 3))
				return ui;
		}
		// for known vendors, fall back to any interface with a bulk or interrupt input endpoint
		int vendorId = device.getVendorId();
		if((vendorId == 1410) || (vendorId == nativeGetCustomVendorId())) {
			for(int i = 0; i < interfaceCount; i++) {
				ui = device.getInterface(i);
				int endpointCount = ui.getEndpointCount();
				for(int j = 0; j < endpointCount; j++) {
					UsbEndpoint endpoint = ui.getEndpoint(j);
					if((endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) || (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT)) {
						// Output-only interfaces are skipped, since MidiDevice rejects an
						// interface that lacks an input endpoint.
						if(endpoint.getDirection() == UsbConstants.USB_DIR_IN)
							return ui;
					}
				}
			}
		}
		return null;
	}

	private static native int nativeGetCustomVendorId();
}
