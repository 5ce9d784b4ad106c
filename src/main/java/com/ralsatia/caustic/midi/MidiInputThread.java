/*
 * Loops reading bulk transfers of up to 64 bytes from the device's input endpoint and passes each
 * non-empty read to native code until stopRequested is set.
 */
package com.ralsatia.caustic.midi;

final class MidiInputThread extends Thread
{
	final MidiDevice device;
	private byte[] buffer;
	public boolean stopRequested;
	
	public MidiInputThread(MidiDevice device) {
		this.buffer = new byte[64];
		this.stopRequested = false;
		this.device = device;
	}

	@Override
	public final void run() {
		while(true) {
			synchronized (this) {
				if(this.stopRequested) {
					break;
				}
			}
			if(device.inputEndpoint != null) {
				// A timeout of 0 can block without limit, so a stop takes effect only after this
				// transfer returns.
				int length = device.connection.bulkTransfer(device.inputEndpoint, this.buffer, this.buffer.length, 0);
				if(length > 0) {
					MidiDevice.nativeOnMIDIMessage(this.buffer, length);
				}
			}
		}
	}
}
