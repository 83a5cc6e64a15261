/*
 * Drives xPadCommand, Host2GemTag and the USB and TCP transports against ReaderStandIn, checking
 * both the answers and the frames the reader received. Before each test connect() attaches the
 * reader and connects the API to its endpoints. Tests then call sent() to compare the command code
 * and payload of each frame recorded since the previous call. Clearing reader.frames first leaves
 * out frames a test does not check.
 */
package com.g2k.api.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.g2k.api.android.exceptions.BadCRCException;
import com.g2k.api.android.exceptions.CmdStatusException;
import com.g2k.api.android.exceptions.G2KException;
import com.g2k.api.android.utils.HexConversions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ReaderDevice;
import standin.ReaderStandIn;

/**
 * The reader API connected to the reader stand-in as the example connects it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderApiTest {

	/**
	 * The card UID put in the field before each test; the activation answers carry it back.
	 */
	static final byte[] UID = {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3};

	final ReaderStandIn reader = new ReaderStandIn();
	final xPadCommand xpad = xPadCommand.get_xPadCommand();
	UsbDeviceConnection connection;
	UsbInterface intf;

	/**
	 * Attaches the reader with USB permission granted and connects the API with endpoint 1 (OUT)
	 * first and endpoint 0 (IN) second, as ReaderDevice lays them out.
	 */
	@Before
	public void connect() throws Exception {
		reader.uid = UID;
		UsbDevice device = ReaderDevice.attach(reader, true);
		UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		connection = manager.openDevice(device);
		intf = device.getInterface(0);
		xpad.connect(connection, intf.getEndpoint(1), intf.getEndpoint(0));
	}

	/** Command and payload of each frame the reader got since the last call, in hex. */
	String sent() {
		List<String> commands = new ArrayList<>();
		// A frame is A5, sequence, command, 2-byte length, payload and 2-byte CRC, so byte 2 is
		// the command and the payload runs from byte 5 to two bytes before the end.
		for (byte[] frame : reader.frames)
			commands.add(HexConversions.bytesToHex(Arrays.copyOfRange(frame, 2, 3))
					+ HexConversions.bytesToHex(Arrays.copyOfRange(frame, 5, frame.length - 2)));
		reader.frames.clear();
		return String.join(" ", commands);
	}

	/**
	 * Gives the card's answer to an APDU: the APDU followed by status word 90 00; copyOf pads with
	 * zero, so only 0x90 needs setting.
	 */
	static byte[] withStatusWord(byte[] apdu) {
		byte[] answer = Arrays.copyOf(apdu, apdu.length + 2);
		answer[apdu.length] = (byte) 0x90;
		return answer;
	}

	@Test
	public void readerInfoAndSetUp() throws Exception {
		reader.firmware = "GT 2.17";
		reader.ricVersion = "RIC 9";
		// The version answers are padded with zero bytes, which trim removes.
		assertEquals("GT 2.17", new String(xpad.getFWVersion()).trim());
		assertEquals("RIC 9", new String(xpad.getRicVersion()).trim());
		assertEquals("00000001", new String(xpad.getSerialNumber()));
		// Drops the version and serial frames so that only the set-up commands are compared.
		reader.frames.clear();
		xpad.pcdReset();
		xpad.pcdRfReset(25);
		xpad.pcdConfig();
		xpad.setDefaultAttributes();
		assertNull(xpad.setAttributes((byte) 1, (byte) 2));
		xpad.setDefaultBaudRate(115200);
		xpad.setOnLineBaudRate(9600);
		xpad.setCPUTimeout(100);
		xpad.pcdSetTmo(1000);
		xpad.cardType((short) 1);
		assertNull(xpad.ISPMode());
		assertArrayEquals("hello".getBytes(), xpad.pingReader("hello".getBytes()));
		// Numbers go low byte first: 25 is 19000000, 115200 is 00C20100, 1000 is E8030000; ping
		// sends the data then its length, 05 for "hello".
		assertEquals("21 2019000000 10 45 460102 8100C20100 8280250000 8864000000 27E8030000 EA0100 66"
				+ " 8668656C6C6F05", sent());
	}

	@Test
	public void readerMemory() throws Exception {
		xpad.rdPcdWriteE2((byte) 0x10, new byte[] {1, 2, 3});
		assertArrayEquals(new byte[] {1, 2, 3}, xpad.rdPcdReadE2((short) 0x10, (byte) 3));
		assertNull(xpad.rdWriteRC((byte) 0x11, (byte) 0x5A));
		assertArrayEquals(new byte[] {0x5A}, xpad.rdReadRC((byte) 0x11));
		// The E2 write (24) sends address, count and data; the read (23) sends a 2-byte address,
		// then the count.
		assertEquals("241003010203 23100003 01115A 0211", sent());
	}

	@Test
	public void readerFrontPanel() throws Exception {
		xpad.lcdDisplayLine((byte) 1, "Insert card     ".getBytes());
		assertEquals("Insert card     ", reader.lcd.get(1));
		reader.frames.clear();
		xpad.Beep();
		assertNull(xpad.setIODevState((byte) 2, (byte) 1));
		// Beep sends code E5 with a fixed payload; setIODevState sends its two arguments in order.
		assertEquals("E53201 E60201", sent());
	}

	@Test
	public void pinPad() throws Exception {
		xpad.requestPINStart(true, "Enter PIN       ".getBytes());
		// requestPINStart cleared any PIN, so the first poll finds none.
		assertFalse(xpad.pollForPIN());
		reader.pin = "1234".getBytes();
		assertTrue(xpad.pollForPIN());
		assertArrayEquals("1234".getBytes(), xpad.getPINData());
		reader.frames.clear();
		// Once the PIN has been read, polling gives false without sending a frame.
		assertFalse(xpad.pollForPIN());
		assertEquals("", sent());
		xpad.requestPINEnd();
		assertEquals("E4", sent());
	}

	@Test
	public void activatesAnIso14443ACard() throws Exception {
		CardInfosA card = xpad.piccActivateIdle((byte) 0);
		assertArrayEquals(UID, card.getCardUID());
		assertArrayEquals(reader.atq, card.getCardATQ());
		assertEquals(reader.sak, card.getSAK());
		// Activation also leaves the UID and SAK in Host2GemTag's static fields.
		assertArrayEquals(UID, Host2GemTag.Uid);
		assertEquals(reader.sak, Host2GemTag.Sak);
		// With a card present, the loop returns after its first try.
		assertArrayEquals(UID, xpad.piccActivateIdleLoop((byte) 0, (byte) 2).getCardUID());
		xpad.piccActivateWakeUp((byte) 0, (byte) 4, UID);
		assertArrayEquals(new byte[] {reader.sak}, Host2GemTag.sak);
		assertArrayEquals(reader.atq, xpad.rdMfPiccRequest(Host2RD.PICC_REQIDLE));
		assertArrayEquals(UID, xpad.rdMfPiccAnticoll((byte) 0, null));
		assertArrayEquals(UID, xpad.rdPiccCascAnticoll((byte) 0x93, (byte) 0, null));
		assertArrayEquals(new byte[] {reader.sak}, xpad.piccSelect(UID));
		assertArrayEquals(new byte[] {reader.sak}, xpad.piccCascSelect(UID, (byte) 1));
		// cardUID_activateCard gives the UID zero-padded to 10 bytes.
		assertArrayEquals(Arrays.copyOf(UID, 10), xpad.cardUID_activateCard());
		// The reader sends six bytes before the UID here, which cardUID_activateCard_A skips.
		assertArrayEquals(UID, xpad.cardUID_activateCard_A());
		assertNull(xpad.rdMifPiccHalt());
		// Drops the two activate-idle frames of the first two calls.
		reader.frames.subList(0, 2).clear();
		// PICC_REQIDLE goes out as 26, the cascade anticollision sends level 93 then 00, and
		// commands 93, 92 and the halt 1D carry no payload.
		assertEquals("440004" + HexConversions.bytesToHex(UID) + " 4026 1200 419300 13" + HexConversions.bytesToHex(UID)
				+ " 42" + HexConversions.bytesToHex(UID) + "01 93 92 1D", sent());
	}

	@Test
	public void activationErrors() throws Exception {
		try {
			// A count of 61 is refused with a G2KException.
			xpad.piccActivateIdleLoop((byte) 0, (byte) 61);
			fail();
		} catch (G2KException e) {
			assertEquals("wrong parameter", e.getMessage());
		}
		reader.frames.clear();
		// A count of 0 still sends one activate idle.
		assertArrayEquals(UID, xpad.piccActivateIdleLoop((byte) 0, (byte) 0).getCardUID());
		assertEquals("4300", sent());

		// With no card the reader answers status NO_CARD, which piccActivateIdle throws as a
		// CmdStatusException.
		reader.uid = null;
		try {
			xpad.piccActivateIdle((byte) 0);
			fail();
		} catch (CmdStatusException e) {
			assertEquals(ReaderStandIn.NO_CARD, e.getCode());
		}
		try {
			// The loop reports the failure as a G2KException whose cause is the reader's
			// CmdStatusException.
			xpad.piccActivateIdleLoop((byte) 0, (byte) 1);
			fail();
		} catch (G2KException e) {
			assertTrue(e.getCause() instanceof CmdStatusException);
		}
		// Six activate-idle frames went out for the two failing calls together.
		assertEquals("4300 4300 4300 4300 4300 4300", sent());
	}

	@Test
	public void mifareClassic() throws Exception {
		byte[] key = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
		xpad.HostCodeKey(key);
		xpad.pcdLoadKeyE2(Host2RD.USE_KEY_A, (byte) 1, key);
		xpad.piccAuth(Host2RD.USE_KEY_A, (byte) 1, (byte) 4);
		xpad.piccAuthE2(Host2RD.USE_KEY_A, UID, (byte) 1, (byte) 4);
		// rdMfPiccAuthKey gets the key as coded by rdHostCodeKey on a bare Host2RD.
		xpad.rdMfPiccAuthKey(Host2RD.USE_KEY_A, UID, new Host2RD() {}.rdHostCodeKey(key), (byte) 4);
		byte[] block = "sixteen bytes ok".getBytes();
		xpad.rdMfPiccWrite((byte) 4, block);
		assertArrayEquals(block, xpad.rdMfPiccRead((byte) 4));
		xpad.directPiccWrite((byte) 5, block);
		assertArrayEquals(block, xpad.directPiccRead((byte) 5));
		xpad.rdPiccWrite4((byte) 6, new byte[] {1, 2, 3, 4});
		// rdPiccWrite4 fills the first 4 bytes of block 6, so only those of the 16 read back are
		// compared.
		assertArrayEquals(new byte[] {1, 2, 3, 4}, Arrays.copyOf(xpad.rdMfPiccRead((byte) 6), 4));
		xpad.piccCommonWrite((byte) 0xA0, (byte) 7, (byte) 3, new byte[] {9, 8, 7});
		// The read takes the block before the command, the write the command before the block.
		assertArrayEquals(new byte[] {9, 8, 7}, xpad.piccCommonRead((byte) 7, (byte) 0x30, (byte) 3));
		reader.frames.clear();
		// mode, block, value, transfer block
		xpad.piccValue((byte) 0xC1, (byte) 4, new byte[] {1, 0, 0, 0}, (byte) 5);
		xpad.piccValueDebit((byte) 0xC0, (byte) 4, new byte[] {1, 0, 0, 0});
		// piccValueDebit sends the same fields as piccValue without the transfer block.
		assertEquals("1BC1040100000005 1CC00401000000", sent());
	}

	@Test
	public void iso14443_4() throws Exception {
		assertArrayEquals(reader.ats, xpad.requestATS((byte) 0x50));
		byte[] apdu = {0x00, (byte) 0xB0, 0x00, 0x00, 0x10};
		byte[] blockNumber = new byte[1];
		reader.frames.clear();
		// sendAPDU first sets the timeout (27, 1000 ms), then sends the I-block with PCB 02
		// through command 03.
		assertArrayEquals(withStatusWord(apdu), xpad.sendAPDU(apdu, (short) 64, (byte) 0, (byte) 0, (byte) 0, (byte) 0, blockNumber, 1000));
		// The block number toggles after the exchange, so the next I-block has PCB 03.
		assertEquals(1, blockNumber[0]);
		// code 1E, the length, then the block once
		assertEquals("27E8030000 031E06000200B0000010", sent());

		// With WTX 5 the card first asks for more time; sendAPDU answers S(WTX) F2 with the same
		// 05 and then gets the waiting answer.
		reader.wtx = 5;
		assertArrayEquals(withStatusWord(apdu), xpad.sendAPDU(apdu, (short) 64, (byte) 0, (byte) 0, (byte) 0, (byte) 0, blockNumber, 1000));
		assertEquals("27E8030000 031E06000300B0000010 031E0200F205", sent());

		// With a CID the S(DESELECT) PCB is C2 with bit 08 set, CA, followed by CID 01; the card
		// echoes the block.
		assertArrayEquals(new byte[] {(byte) 0xCA, 1}, xpad.testDeselect((byte) 1, (byte) 1));
		assertArrayEquals(new byte[] {(byte) 0xC2}, xpad.exchangeByteStream((byte) 0x1E, new byte[] {(byte) 0xC2}));
		assertArrayEquals(new byte[] {(byte) 0xC2}, xpad.piccExchangeBlock(new byte[] {(byte) 0xC2}, true, 1000));
		assertNull(xpad.deselect((byte) 0));
		assertNull(xpad.ppsRequest((byte) 0, (byte) 1, (byte) 1));
		reader.frames.clear();
		// PPSS D1 is D0 with CID 1.
		xpad.testISO4PPSRequest((byte) 1, (byte) 1, (byte) 1);
		// long frame flag (CRC appended), timeout, PPSS PPS0 PPS1, their length
		assertEquals("4801E8030000D111050300", sent());
	}

	@Test
	public void chainsLongApdusBothWays() throws Exception {
		byte[] apdu = new byte[300];
		for (int i = 0; i < apdu.length; i++)
			apdu[i] = (byte) i;
		// With FSC 64 each I-block holds 64 − 1 PCB − 2 CRC = 61 INF bytes, so 300 bytes take 4 ×
		// 61 + 56. The 302-byte answer is more than one 256-byte block holds, so it comes chained
		// and sendAPDU asks for the rest with R(ACK) A3.
		assertArrayEquals(withStatusWord(apdu), xpad.sendAPDU(apdu, (short) 64, (byte) 0, (byte) 0, (byte) 0, (byte) 0, new byte[1], 1000));
		// PCB/INF size: 61-byte chained I-blocks, each acknowledged, then the last; the answer
		// comes in two, the second asked for by R(ACK)
		StringBuilder pcbs = new StringBuilder();
		for (byte[] frame : reader.frames)
			if (frame[2] == 0x03)
				pcbs.append(HexConversions.bytesToHex(new byte[] {frame[8]})).append("/" + (frame[6] - 1) + " ");
		assertEquals("12/61 13/61 12/61 13/61 02/56 A3/0 ", pcbs.toString());
	}

	@Test
	public void jewelTags() throws Exception {
		assertArrayEquals(UID, xpad.jewel_RID());
		// jewel_WriteE erases and writes 0F; jewel_WriteNE then ORs in 30 without erase, giving
		// 3F.
		xpad.jewel_WriteE(UID, (byte) 8, (byte) 0x0F);
		xpad.jewel_WriteNE(UID, (byte) 8, (byte) 0x30);
		assertArrayEquals(new byte[] {0x3F}, xpad.jewel_Read(UID, (byte) 8));
		// jewel_RALL gives all the tag's bytes, so index 8 is the address written.
		assertEquals(0x3F, xpad.jewel_RALL(UID)[8]);
	}

	@Test
	public void directCommands() throws Exception {
		// A second Host2GemTag on the same connection sends raw commands.
		Host2GemTag host = new Host2GemTag();
		host.connect(connection, intf.getEndpoint(1), intf.getEndpoint(0));
		assertArrayEquals("00000001".getBytes(), host.execCommand((byte) 0x22, null));
		// Ping data ends with its length byte, 3 here, which the answer leaves off.
		assertArrayEquals("abc".getBytes(), host.sendDirectCommand((byte) 0x86, "abc\3".getBytes()));
		host.sendDirectCommand((byte) 0x01, (byte) 0x11, (byte) 0x22);
		assertArrayEquals(new byte[] {0x22}, host.sendDirectCommand((byte) 0x02, (byte) 0x11));
		host.sendDirectCommand((byte) 0x27, 0x12345678);
		host.sendDirectCommand((byte) 0xEA, (short) 0x1234);
		host.sendDirectCommand((byte) 0x46, 1, 2);
		// int and short arguments go low byte first: 0x12345678 is 78563412.
		assertEquals("22 8661626303 011122 0211 2778563412 EA3412 460100000002000000", sent());
	}

	@Test
	public void usbTransport() throws Exception {
		// packets shorter than the endpoint's 64 bytes are joined without gaps
		reader.packet = 10;
		// With 10-byte packets the 47-byte version frame comes in five packets.
		assertEquals("FW 1.00", new String(xpad.getFWVersion()).trim());
		// clearing the buffers leaves the connection usable
		xpad.host2gemtag.getProtocol().getReaderInterface().clearInternalBuffers();
		assertArrayEquals("00000001".getBytes(), xpad.getSerialNumber());
	}

	@Test
	public void tcpTransport() throws Exception {
		TCPReaderInterface tcp = new TCPReaderInterface();
		// The port is the one ReaderStandIn.listen bound on the loopback address.
		tcp.setPort("127.0.0.1:" + reader.listen());
		tcp.openInterface();
		CommandObject cmd = new CommandObject();
		cmd.setCommand((byte) 0x86);
		// "hi" plus its length byte, as ping data.
		cmd.addParam("hi\2".getBytes());
		BlockFramingProtocol protocol = new BlockFramingProtocol(tcp);
		protocol.sendCommand(cmd, 1000, 1000);
		assertArrayEquals("hi".getBytes(), cmd.getDataBuff());

		// an answer in several segments is read whole; a reset keeps the link
		reader.packet = 4;
		// The 15-byte serial frame now comes in four segments 20 ms apart.
		protocol.resetProtocol();
		cmd.setCommand((byte) 0x22);
		protocol.sendCommand(cmd, 500, 500);
		assertArrayEquals("00000001".getBytes(), cmd.getDataBuff());
		tcp.closeInterface();
	}

	@Test(expected = BadCRCException.class)
	public void aReplyWithABadCrcIsRefused() throws Exception {
		// badCrc flips the lowest CRC bit of every answer.
		reader.badCrc = true;
		xpad.getSerialNumber();
	}
}
