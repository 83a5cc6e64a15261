/*
 * Runs the API as an app uses it, on the reader with the card that -Dcard gives, and prints each
 * result instead of asserting it. It opens the USB device, connects xPadCommand, reads the
 * firmware, activates the card, writes and reads block 4, sends a SELECT APDU and pings. Then it
 * asks for the serial number over TCP through BlockFramingProtocol.
 */
package com.g2k.api.android;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.g2k.api.android.utils.HexConversions;

import java.math.BigInteger;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ReaderDevice;
import standin.ReaderStandIn;

/**
 * The reader API as an app calls it, on the reader stand-in with the card that -Dcard names (hex):
 * mvn -q test -Dtest=ReaderExample -Dcard=04A1B2C3
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {

	@Test
	public void run() throws Exception {
		ReaderStandIn standIn = new ReaderStandIn();
		// The default UID is the one the tests use.
		standIn.uid = hex(System.getProperty("card", "04A1B2C3"));
		UsbDevice device = ReaderDevice.attach(standIn, true);

		// as an app: open the reader and connect the API to its endpoints
		UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		UsbDeviceConnection connection = manager.openDevice(device);
		UsbInterface intf = device.getInterface(0);
		// Claims the interface before the API is connected to its endpoints, as an app does.
		connection.claimInterface(intf, true);
		xPadCommand reader = xPadCommand.get_xPadCommand();
		reader.connect(connection, intf.getEndpoint(1), intf.getEndpoint(0));

		System.out.println("firmware: " + new String(reader.getFWVersion()).trim());
		CardInfosA card = reader.piccActivateIdle((byte) 0);
		System.out.println("card UID: " + HexConversions.bytesToHex(card.getCardUID()));
		// The text is 16 bytes, one block.
		byte[] block = "written by app  ".getBytes();
		reader.rdMfPiccWrite((byte) 4, block);
		System.out.println("block 4: " + new String(reader.rdMfPiccRead((byte) 4)));
		byte[] apdu = {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00};
		System.out.println("APDU answer: " + HexConversions.bytesToHex(
				reader.sendAPDU(apdu, (short) 64, (byte) 0, (byte) 0, (byte) 0, (byte) 0, new byte[1], 1000)));
		System.out.println("ping: " + new String(reader.pingReader("hello".getBytes())));

		// the same reader over TCP
		TCPReaderInterface tcp = new TCPReaderInterface();
		tcp.setPort("127.0.0.1:" + standIn.listen());
		tcp.openInterface();
		CommandObject serial = new CommandObject();
		serial.setCommand((byte) 0x22);
		// Over TCP the framing protocol is used directly with a CommandObject; command 22 answers
		// the serial number.
		new BlockFramingProtocol(tcp).sendCommand(serial, 1000, 1000);
		System.out.println("serial over TCP: " + new String(serial.getDataBuff()));
		tcp.closeInterface();
	}

	/**
	 * The leading 1 keeps leading zero bytes: "04A1B2C3" becomes 0x104A1B2C3, whose bytes 01 04 A1
	 * B2 C3 lose their first to give the UID.
	 */
	static byte[] hex(String text) {
		byte[] bytes = new BigInteger("1" + text, 16).toByteArray();
		return Arrays.copyOfRange(bytes, 1, bytes.length);
	}
}
