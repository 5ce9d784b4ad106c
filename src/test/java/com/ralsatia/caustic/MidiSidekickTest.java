/*
 * Robolectric tests of MidiSidekick's USB MIDI handling. attach registers a device with one
 * interface of the given class, subclass and endpoints, then launches the activity. askedFor waits
 * until the sidekick has picked that device, which the tests treat as asking for permission, and
 * answer sends the permission result the system would. Connections are observed through
 * ShadowMidiConnection, whose static opened list each attach clears. Closing is confirmed by the
 * connection's flag and by both MIDI thread classes ending.
 */
package com.ralsatia.caustic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.ralsatia.caustic.midi.MidiSidekick;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MidiSidekickTest {
	/**
	 * Address 0x81 has the direction bit 0x80 set, so it is IN, while 0x02 is OUT; both are bulk
	 * endpoints with 64-byte packets.
	 */
	private static final UsbEndpoint BULK_IN = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
	private static final UsbEndpoint BULK_OUT = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
	/**
	 * A USB-MIDI event packet: 0x09 is cable 0 with code index 9 (note on), followed by note-on
	 * status for channel 1, note 60 and velocity 100.
	 */
	private static final byte[] NOTE_ON = {0x09, (byte) 0x90, 60, 100};
	private ActivityController<? extends Activity> controller;
	private MidiSidekick sidekick;

	private UsbDevice attach(int vendorId, int interfaceClass, int interfaceSubclass, UsbEndpoint... endpoints) throws Exception {
		UsbInterface ui = new UsbInterface(0, 0, "midi", interfaceClass, interfaceSubclass, 0);
		ui.setEndpoints(endpoints);
		UsbConfiguration configuration = new UsbConfiguration(1, "config", 0x80, 50);
		configuration.setInterfaces(new UsbInterface[] {ui});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 1, 0, 0, 0, "maker", "keys", "1.00",
				new UsbConfiguration[] {configuration}, "1", false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, false);
		// opened is static and survives across tests, so clearing it before launch leaves only
		// this test's connections in it.
		ShadowMidiConnection.opened.clear();
		controller = CausticStart.launch();
		sidekick = ((CausticActivity) controller.get()).midiSidekick;
		return device;
	}

	private boolean askedFor(UsbDevice device) throws Exception {
		// Polls for up to 1.5 seconds whether the sidekick's device field equals this device.
		return CausticStart.await(1500, () -> device.equals(sidekick.device));
	}

	// the system's answer to the permission request
	private void answer(UsbDevice device, boolean granted) {
		// Mimics the system's reply: the device and the granted flag travel as extras on the app's
		// permission action.
		controller.get().sendBroadcast(new Intent("com.ralsatia.caustic.USB_PERMISSION")
				.putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
	}

	// a class-compliant device, attached and granted
	private ShadowMidiConnection open() throws Exception {
		// Audio class with subclass 3, the USB MIDI streaming subclass, with one bulk endpoint in
		// each direction.
		UsbDevice device = attach(0x0499, UsbConstants.USB_CLASS_AUDIO, 3, BULK_IN, BULK_OUT);
		assertTrue(askedFor(device));
		answer(device, true);
		// Opening happens on another thread after the broadcast, so the test waits up to 2 seconds
		// for a connection to appear.
		assertTrue(CausticStart.await(2000, () -> !ShadowMidiConnection.opened.isEmpty()));
		return ShadowMidiConnection.opened.get(0);
	}

	private static void assertClosedWithItsThreads(ShadowMidiConnection connection) throws Exception {
		assertTrue(connection.closed);
		for (String thread : new String[] {"MidiInputThread", "MidiOutputThread"}) {
			Class<?> threadClass = Class.forName("com.ralsatia.caustic.midi." + thread);
			// Each MIDI thread class must have no live thread within a second of closing.
			assertTrue(CausticStart.await(1000, () -> !CausticStart.alive(threadClass)));
		}
	}

	@After
	public void finish() {
		if (!controller.get().isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void grantedDevicePassesMidiInAndOutUntilDetached() throws Exception {
		ShadowMidiConnection connection = open();
		connection.incoming.add(NOTE_ON);
		// A note-on queued on the IN endpoint must come back out of the OUT endpoint unchanged
		// within 2 seconds.
		assertArrayEquals(NOTE_ON, connection.outgoing.poll(2, TimeUnit.SECONDS));

		controller.get().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, sidekick.device));
		CausticStart.run(10);
		assertClosedWithItsThreads(connection);
		// Once the device is detached, the closed connection transfers nothing, so no packet
		// reaches OUT within 200 ms.
		connection.incoming.add(NOTE_ON);
		assertNull(connection.outgoing.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	public void closingTheAppClosesAnOpenDevice() throws Exception {
		ShadowMidiConnection connection = open();
		controller.pause().stop().destroy();
		assertClosedWithItsThreads(connection);
	}

	@Test
	public void refusedDeviceIsNeverOpened() throws Exception {
		UsbDevice device = attach(0x0499, UsbConstants.USB_CLASS_AUDIO, 3, BULK_IN, BULK_OUT);
		assertTrue(askedFor(device));
		answer(device, false);
		// Waits as long as askedFor can, so a connection opened late despite the refusal would
		// still show up in opened.
		CausticStart.run(1500);
		assertTrue(ShadowMidiConnection.opened.isEmpty());
	}

	@Test
	public void deviceWithoutMidiInterfaceIsNeverAskedFor() throws Exception {
		// A HID device with only an interrupt endpoint, which is expected never to be picked,
		// leaving device null.
		UsbDevice device = attach(0x046d, UsbConstants.USB_CLASS_HID, 0, new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10));
		assertFalse(askedFor(device));
		assertNull(sidekick.device);
	}

	@Test
	public void knownVendorsInterfaceWithBulkInIsFound() throws Exception {
		// Vendor 1410 with a vendor-specific class and only a bulk IN endpoint is still expected
		// to be picked.
		UsbDevice device = attach(1410, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, BULK_IN);
		assertTrue(askedFor(device));
	}
}
