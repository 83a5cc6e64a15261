/*
 * Stand-in for the USB HID contactless card reader, a device that is not rebuilt here. It takes the
 * frames that BlockFramingProtocol writes and answers them from its state, as the callers in
 * Host2GemTag and xPadCommand read them: A5, the same sequence, status, length (LE), data, CRC.
 * The USB shadows and a loopback TCP port carry the frames to it.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ReaderStandIn {

	/** The reader that the USB shadows hand their frames to; ReaderDevice.attach sets it. */
	public static ReaderStandIn attached;

	/** Status of a command that needs a card while none is in the field. */
	public static final byte NO_CARD = (byte) 0xFF;

	/** Commands that reach the card, sorted. */
	static final int[] CARD_COMMANDS = {0x03, 0x12, 0x13, 0x14, 0x15, 0x18, 0x19, 0x1A, 0x1B, 0x1C,
			0x1D, 0x1E, 0x1F, 0x28, 0x40, 0x41, 0x42, 0x43, 0x44, 0x48, 0x70, 0x71, 0x72, 0x73, 0x77,
			0x92, 0x93, 0xA0, 0xA1, 0xE7};

	/** The largest block the card sends (FSD): PCB, CID, INF and the 2 CRC bytes. */
	static final int FSD = 256;

	public String firmware = "FW 1.00";
	public String ricVersion = "RIC 1.0";
	public String serial = "00000001";

	/** The card in the field; null when there is none. */
	public volatile byte[] uid;
	public byte[] atq = {0x04, 0x00};
	public byte sak = 0x20;
	public byte[] ats = {0x05, 0x78, (byte) 0x80, 0x70, 0x02};
	/** WTXM the card asks for once before each answer to an APDU; 0 asks for none. */
	public byte wtx;
	/** The card's 16-byte blocks and a jewel tag's bytes. */
	public byte[] blocks = new byte[64 * 16];
	public byte[] jewel = new byte[120];

	public byte[] eeprom = new byte[512];
	public byte[] rc = new byte[256];
	public final Map<Integer, String> lcd = new TreeMap<>();
	/** The PIN keyed on the pad; it counts once requestPINStart has cleared it. */
	public byte[] pin;
	boolean pinRequested;

	/** When set, the CRC of every answer is spoilt. */
	public boolean badCrc;
	/**
	 * Bytes the reader sends at a time, on TCP a while apart; 0: USB packets of the endpoint's max
	 * size, and the whole answer at once on TCP.
	 */
	public int packet;
	/** Every frame received with a good CRC, in order. */
	public final List<byte[]> frames = Collections.synchronizedList(new ArrayList<byte[]>());

	ByteArrayOutputStream apdu = new ByteArrayOutputStream();
	byte[] pending = new byte[0];
	int pendingBits;
	byte cid;

	/**
	 * Answers one frame, or gives null (no answer) for a bad SOF, length or CRC.
	 */
	public synchronized byte[] answer(byte[] frame) {
		int len = frame.length < 7 ? 0 : (frame[3] & 0xFF) | (frame[4] & 0xFF) << 8;
		if (frame.length < 7 || frame[0] != (byte) 0xA5 || frame.length < len + 7
				|| crc(frame, len + 5) != ((frame[len + 5] & 0xFF) | (frame[len + 6] & 0xFF) << 8))
			return null;
		frames.add(Arrays.copyOf(frame, len + 7));

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte status = command(frame[2] & 0xFF, Arrays.copyOfRange(frame, 5, len + 5), data);
		byte[] reply = new byte[data.size() + 7];
		reply[0] = (byte) 0xA5;
		reply[1] = frame[1];
		reply[2] = status;
		reply[3] = (byte) data.size();
		reply[4] = (byte) (data.size() >> 8);
		System.arraycopy(data.toByteArray(), 0, reply, 5, data.size());
		int crc = crc(reply, data.size() + 5) ^ (badCrc ? 1 : 0);
		reply[data.size() + 5] = (byte) crc;
		reply[data.size() + 6] = (byte) (crc >> 8);
		return reply;
	}

	/** CRC-16, reflected polynomial 0x8408, start 0xFFFF. */
	static int crc(byte[] data, int len) {
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++) {
			crc ^= data[i] & 0xFF;
			for (int j = 0; j < 8; j++)
				crc = (crc & 1) != 0 ? (crc >> 1) ^ 0x8408 : crc >> 1;
		}
		return crc;
	}

	byte command(int cmd, byte[] p, ByteArrayOutputStream out) {
		if (uid == null && Arrays.binarySearch(CARD_COMMANDS, cmd) >= 0)
			return NO_CARD;
		switch (cmd) {
		case 0x63:	// two bytes that the caller skips, then the text
			text(out, firmware, 40);
			break;
		case 0x64:
			text(out, ricVersion, 20);
			break;
		case 0x22:
			out.write(serial.getBytes(), 0, serial.length());
			break;
		case 0x86:	// ping: the data, then its length byte
			out.write(p, 0, p.length - 1);
			break;
		case 0xE1:	// line number, 16 characters
			lcd.put(p[0] & 0xFF, new String(p, 1, 16));
			break;
		case 0xE2:
			pin = null;
			pinRequested = true;
			break;
		case 0xE3:
			if (pinRequested && pin != null) {
				out.write(pin, 0, pin.length);
				pinRequested = false;
			}
			break;
		case 0xE4:
			pinRequested = false;
			break;
		case 0x23:	// address (LE), count
			out.write(eeprom, (p[0] & 0xFF) | (p[1] & 0xFF) << 8, p[2] & 0xFF);
			break;
		case 0x24:	// address, count, data
			System.arraycopy(p, 2, eeprom, p[0] & 0xFF, p[1] & 0xFF);
			break;
		case 0x01:	// register, value
			rc[p[0] & 0xFF] = p[1];
			break;
		case 0x02:
			out.write(rc[p[0] & 0xFF]);
			break;
		case 0x43:	// activate idle: ATQ, SAK, UID length, UID
			out.write(atq, 0, 2);
			out.write(sak);
			out.write(uid.length);
			out.write(uid, 0, uid.length);
			break;
		case 0x44:	// activate wake-up: ATQ, SAK
			out.write(atq, 0, 2);
			out.write(sak);
			break;
		case 0x40:
			out.write(atq, 0, 2);
			break;
		case 0x12:
		case 0x41:
		case 0x77:
		case 0x93:
			out.write(uid, 0, uid.length);
			break;
		case 0x92:	// six bytes that the caller skips (ATQ, SAK, UID length, two zeros), then the UID
			out.write(atq, 0, 2);
			out.write(sak);
			out.write(uid.length);
			out.write(new byte[2], 0, 2);
			out.write(uid, 0, uid.length);
			break;
		case 0x13:
		case 0x42:
			out.write(sak);
			break;
		case 0xE7:
			out.write(ats, 0, ats.length);
			break;
		case 0x19:	// block address
			out.write(blocks, (p[0] & 0xFF) * 16, 16);
			break;
		case 0x1A:	// block address, data (16 bytes, or 4 for write4)
		case 0x1E:
			System.arraycopy(p, 1, blocks, (p[0] & 0xFF) * 16, p.length - 1);
			break;
		case 0x1F:	// command, block address, count, data
			System.arraycopy(p, 3, blocks, (p[1] & 0xFF) * 16, p[2] & 0xFF);
			break;
		case 0x28:	// command, block address, count
			out.write(blocks, (p[1] & 0xFF) * 16, p[2] & 0xFF);
			break;
		case 0x70:
			out.write(jewel, 0, jewel.length);
			break;
		case 0x71:	// UID, address
			out.write(jewel[p[p.length - 1] & 0xFF]);
			break;
		case 0x72:	// UID, address, byte: erase and write
			jewel[p[p.length - 2] & 0xFF] = p[p.length - 1];
			break;
		case 0x73:	// without erase, the bits are added
			jewel[p[p.length - 2] & 0xFF] |= p[p.length - 1];
			break;
		case 0x03:	// code, length (LE), block
			if (p[0] == 0x1E)
				block(Arrays.copyOfRange(p, 3, 3 + ((p[1] & 0xFF) | (p[2] & 0xFF) << 8)), out);
			break;
		case 0x48:	// long frame flag, timeout (4 bytes), block, its length (2 bytes)
			block(Arrays.copyOfRange(p, 5, p.length - 2), out);
			break;
		}
		return 0;
	}

	static void text(ByteArrayOutputStream out, String text, int size) {
		byte[] bytes = new byte[size];
		System.arraycopy(text.getBytes(), 0, bytes, 2, Math.min(text.length(), size - 2));
		out.write(bytes, 0, size);
	}

	/** The card's side of ISO 14443-4: its answer to one block goes to out. */
	void block(byte[] b, ByteArrayOutputStream out) {
		int pcb = b[0] & 0xFF;
		if ((pcb & 0x08) != 0)
			cid = b[1];
		if ((pcb & 0xF0) == 0xD0) {				// PPS request: PPSS back
			out.write(b[0]);
		} else if ((pcb & 0xF7) == 0xC2) {		// S(DESELECT): itself
			out.write(b, 0, b.length);
		} else if ((pcb & 0xF7) == 0xF2) {		// S(WTX) response: the answer that waited
			next(pendingBits, out);
		} else if ((pcb & 0xE6) == 0xA2) {		// R-block: the next block of a chained answer
			next(pcb & 0x09, out);
		} else if ((pcb & 0xE2) == 0x02) {		// I-block: PCB, CID and NAD if flagged, INF
			int head = 1 + ((pcb & 0x08) >> 3) + ((pcb & 0x04) >> 2);
			apdu.write(b, head, b.length - head);
			if ((pcb & 0x10) != 0) {			// chained: R(ACK) with its block number
				out.write(0xA2 | (pcb & 0x09));
				writeCid(pcb, out);
				return;
			}
			apdu.write(0x90);
			apdu.write(0x00);
			pending = apdu.toByteArray();
			apdu.reset();
			pendingBits = pcb & 0x09;
			if (wtx != 0) {
				out.write(0xF2 | (pcb & 0x08));
				writeCid(pcb, out);
				out.write(wtx);
				return;
			}
			next(pendingBits, out);
		}
	}

	/** Sends as much of the pending answer as one block holds, chained if more is left. */
	void next(int bits, ByteArrayOutputStream out) {
		int n = Math.min(pending.length, FSD - 3 - ((bits & 0x08) >> 3));
		out.write(0x02 | bits | (n < pending.length ? 0x10 : 0));
		writeCid(bits, out);
		out.write(pending, 0, n);
		pending = Arrays.copyOfRange(pending, n, pending.length);
	}

	void writeCid(int pcb, ByteArrayOutputStream out) {
		if ((pcb & 0x08) != 0)
			out.write(cid);
	}

	/**
	 * Serves the reader on a loopback port, one connection at a time, and gives the port.
	 */
	public int listen() throws IOException {
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread serving = new Thread(() -> {
			while (true) {
				try (Socket socket = server.accept()) {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					while (true) {
						byte[] frame = new byte[5];
						in.readFully(frame);
						int len = (frame[3] & 0xFF) | (frame[4] & 0xFF) << 8;
						frame = Arrays.copyOf(frame, len + 7);
						in.readFully(frame, 5, len + 2);
						byte[] reply = answer(frame);
						int n = packet > 0 ? packet : Integer.MAX_VALUE;
						for (int i = 0; reply != null && i < reply.length; i += n) {
							if (i > 0)
								Thread.sleep(20);	// the next packet comes a while later
							socket.getOutputStream().write(reply, i, Math.min(n, reply.length - i));
						}
					}
				} catch (IOException | InterruptedException e) {
					// the caller closed the connection: wait for the next one
				}
			}
		});
		serving.setDaemon(true);
		serving.start();
		return server.getLocalPort();
	}
}
