/*
 * Checks what the Host2RD base class does for a caller that implements only execCommand: RF-scan
 * settings go through execCommand, keys are coded locally and other commands throw.
 */
package com.g2k.api.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.g2k.api.android.exceptions.MethodNotSupportedException;
import com.g2k.api.android.utils.HexConversions;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class Host2RDTest {

	/** A library caller's reader: it implements execCommand alone. */
	final List<String> sent = new ArrayList<>();
	/**
	 * Records each command as its hex code followed by its data, and answers {1} to every command.
	 */
	final Host2RD reader = new Host2RD() {
		@Override
		public byte[] execCommand(byte cmd_code, byte[] cmd_data) {
			sent.add(HexConversions.bytesToHex(new byte[] {cmd_code})
					+ (cmd_data == null ? "" : HexConversions.bytesToHex(cmd_data)));
			return new byte[] {1};
		}
	};

	@Test
	public void rfScanGoesThroughExecCommand() throws Exception {
		reader.setRFScan(true);
		reader.setRFScan(false);
		assertTrue(reader.getRFScan());
		reader.setRFScanTime((short) 1000);
		// getRFScan sends E8 and reads the {1} answer as true; 1000 goes out as four bytes, low
		// byte first.
		assertEquals("[E0, E1, E8, E2E8030000]", sent.toString());
	}

	@Test
	public void codesKeysByNibble() {
		// Each key nibble n becomes one byte with ~n above n, high nibble first: A5 gives 5A A5,
		// 00 gives F0 F0, 12 gives E1 D2.
		assertEquals("5AA5F0F0E1D2F0F0F0F0F0F0",
				HexConversions.bytesToHex(reader.rdHostCodeKey(new byte[] {(byte) 0xA5, 0x00, 0x12, 0, 0, 0})));
	}

	@Test(expected = MethodNotSupportedException.class)
	public void otherCommandsAreNotSupported() throws Exception {
		reader.rdMfPiccRead((byte) 4);
	}
}
