/*
 * Drives a USB card reader and its keypad and display through one shared object: most methods pick
 * a command code, pass it with their arguments to host2gemtag.sendDirectCommand, and hand back a
 * copy of the reply or null. connect must run before any command, since every call goes through
 * the same transport. PIN entry is a small state machine: requestPINStart moves into the waiting
 * mode, and pollForPIN then calls getPIN until a PIN or a cancel ends the wait. sendAPDU splits a
 * command into I-blocks with chaining and sends them as raw frames through exchangeByteStream.
 * processResponse reads each card reply, answers waiting-time requests, and gathers the data into
 * one stream.
 */
package com.g2k.api.android;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.g2k.api.android.exceptions.G2KException;
import com.g2k.api.android.exceptions.InterfaceException;
import com.g2k.api.android.exceptions.UnknowCmdException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * One instance holds the transport and the PIN-entry state, so every caller that uses
 * get_xPadCommand shares both.
 */
public class xPadCommand {

	/**
	 * Created on the first call to get_xPadCommand and returned by every later call.
	 */
	static private xPadCommand xPadCommandInstance = null;
	/**
	 * pollForPIN only does work in MODE_WAITING_FOR_PIN; in any other mode it returns false
	 * without contacting the reader.
	 */
	private static final int MODE_IDLE=     0; 
	private static final int MODE_WAITING_FOR_PIN= 1;

		
	/**
	 * The only path to the device; it is created in the constructor but is unusable for commands
	 * until connect has been called.
	 */
	Host2GemTag	host2gemtag = null;
	/**
	 * Starts at 0, which is MODE_IDLE, because int fields default to zero.
	 */
	int         currentMode;
	/**
	 * Holds the last PIN that pollForPIN received; it is reset to null when entry is cancelled.
	 */
	byte[]   	pinData = null;
	/**
	 * getPIN sets this to true when the reader answers with an empty, non-null reply;
	 * requestPINStart and getPIN clear it first.
	 */
	boolean    	PIN_cancel;
	
	private xPadCommand()
	{
		host2gemtag = new Host2GemTag();
	}
	
	static public xPadCommand get_xPadCommand()
	{
			if (xPadCommandInstance == null)
				xPadCommandInstance = new xPadCommand();
					
		return xPadCommandInstance;
	}

	public void connect(UsbDeviceConnection connection,UsbEndpoint wrEp,UsbEndpoint rdEp) throws InterfaceException{
		host2gemtag.connect(connection, wrEp, rdEp);
	}

	public void disconnect() throws InterfaceException{
		try{
			host2gemtag.disconnect();
		}
		catch(InterfaceException e){
			throw e;
		}
	}

	/**
	 * Returns the pinData array itself and not a copy, so a caller that changes it also changes
	 * the stored PIN.
	 */
	public byte[] getPINData()
	{
		return pinData;
	}
	
	/**
	 * Returns true once the wait is over, either because a PIN arrived or because entry was
	 * cancelled; callers tell the two apart by whether getPINData is null. A null reply that is
	 * not a cancel leaves the mode unchanged and returns false, so the caller polls again.
	 */
	public boolean pollForPIN() throws G2KException,InterfaceException
	{
		boolean pinReady = false;
				
		switch (currentMode)
		{
		case MODE_WAITING_FOR_PIN:
			pinData = getPIN();
			
			if (pinData != null)
			{
				currentMode = MODE_IDLE;
				pinReady = true;
			}else if(PIN_cancel == true){
				requestPINEnd();
				currentMode = MODE_IDLE;
				pinData = null;
				pinReady = true;
			}
				
			break;	
		default:
			break;
		}
		return pinReady;
	}
	
	/**
	 * Builds a 17-byte payload made of a mask flag followed by exactly 16 prompt bytes, so
	 * promptAsciiData needs at least 16 bytes or the copy throws. Only a null reply puts the
	 * object into the waiting mode; any other reply leaves the mode as it was.
	 */
	public void requestPINStart(boolean isMasked, byte[] promptAsciiData) throws G2KException, InterfaceException
	{
		byte cmdCode = (byte)0xE2;
		int cmdLength = 17,k;
		byte[] Res, aCmd = new byte[cmdLength];
		PIN_cancel = false;
		
		if (isMasked)
			aCmd [0] = 0x01;
		else
			aCmd [0] = 0x00;
		
		for (k=0;k<16;k++)
			aCmd [k+1] = promptAsciiData[k];
		
		try{
			Res = host2gemtag.sendDirectCommand(cmdCode, aCmd);
			if(Res == null)
				currentMode = MODE_WAITING_FOR_PIN;
			
		}
		catch(InterfaceException i){ throw i;}
		catch(G2KException e){ throw e;}
				
	}
	
	/**
	 * Sends the end command with no payload and discards the reply; a G2KException passes through
	 * uncaught.
	 */
	public void requestPINEnd() throws G2KException, InterfaceException
	{
		byte cmdCode = (byte)0xE4;
		byte[] Res, aCmd = null;
				
		try{
			Res = host2gemtag.sendDirectCommand(cmdCode, aCmd);
	
		}
		catch(InterfaceException i){ throw i;}
				
	}
	
	/**
	 * Drops the first two reply bytes: reply bytes 2..39 go to positions 0..37, and the last two
	 * of the 40 stay zero. The reply must hold at least 40 bytes, or the loop throws.
	 */
	public byte[] getFWVersion() throws G2KException, InterfaceException {
		
		byte cmdCode = 0x63;
		int resLength = 40;
		byte[] Res, aCmd = null, FW = new byte[resLength];
		
		Res = host2gemtag.sendDirectCommand(cmdCode, aCmd);
		for (int i = 2; i < resLength; i++) {
			FW[i - 2] = Res[i];
		}
		return FW;
	}
	
	public void pcdReset() throws G2KException, InterfaceException {	
		byte cmdCode = 0x21;
		byte[] Res, aCmd = null;

		Res = host2gemtag.sendDirectCommand(cmdCode, aCmd);
	}
	
	/**
	 * Sends a DESELECT S-block framed in software by sendSBlock and returns the card's raw reply,
	 * unlike deselect, which uses reader command 0xA1.
	 */
	public byte[] reset14443_4Card(byte sendCID, byte CID) throws G2KException, InterfaceException {
			return sendSBlock(sendCID, CID, Host2GemTag.S_BLOCK_DESELECT, (byte)0, 150);

	}
	
	public void pcdRfReset(int delayTimeMS) throws G2KException, InterfaceException {	
		byte cmdCode = 0x20;
		byte[] Res;

		Res = host2gemtag.sendDirectCommand(cmdCode, delayTimeMS);
	}

	public void pcdConfig() throws G2KException, InterfaceException {
		byte cmdCode = 0x10;
		byte[] Res, aCmd = null;

		Res = host2gemtag.sendDirectCommand(cmdCode, aCmd);
	}
	
	public byte[] setIODevState(byte devIndex, byte iostate) throws G2KException, InterfaceException {
		byte[] result = null;
		byte cmdCode = (byte) 0xE6;
		byte[] Res;

		Res = host2gemtag.sendDirectCommand(cmdCode, devIndex, iostate);
		if (Res != null)
			result = Arrays.copyOf(Res, Res.length);
		else
			result = null;
		return result;
	}

	public CardInfosA piccActivateIdle(byte br) throws G2KException, InterfaceException {

		return host2gemtag.rdPiccActivateIdle(br);
	}

	/**
	 * A timeout below 1, including a negative byte, makes a single attempt that lets its exception
	 * through. Values 1..60 allow timeout * 5 attempts back to back with no pause; for example,
	 * timeout 2 allows up to 10 attempts.
	 */
	public CardInfosA piccActivateIdleLoop(byte br, byte timeout) throws G2KException, InterfaceException {
		CardInfosA ret = new CardInfosA();
		G2KException lastException = null;

		if (timeout < 1) {
			return host2gemtag.rdPiccActivateIdle(br);
		}

		// Values above 60 are rejected before any attempt is made.
		if (timeout > 60)
			
			throw new G2KException("wrong parameter");

		// retry the activation up to timeout * 5 times, keeping the last failure
		for (int i = 0; i < timeout * 5; i++)
		{
			try {
				ret = host2gemtag.rdPiccActivateIdle(br);
				return ret;
			}

			catch (Exception e) {

				// Every failure, including InterfaceException and runtime exceptions, is wrapped
				// as a G2KException, and only the most recent one is kept for the final throw.
				lastException = new G2KException(e);

			}
		}

		throw lastException;
	}

	public void piccActivateWakeUp(byte br, byte uid_len, byte[] select_uid) throws G2KException, InterfaceException {
		host2gemtag.rdPiccActivateWakeup(br, uid_len, select_uid);
	}

	/**
	 * Like most wrappers below, this returns a copy of the reply, or null when the transport
	 * returns null.
	 */
	public byte[] rdMfPiccRequest(byte req_code) throws G2KException, InterfaceException {
		byte[] Res;
		byte cmdCode = 0x40;
		byte[] result = null;

		Res = host2gemtag.sendDirectCommand(cmdCode, req_code);
		if (Res != null)
			result = Arrays.copyOf(Res, Res.length);
		else
			result = null;
		return result;
	}

	/**
	 * A null snr selects the overload that sends only the bit count.
	 */
	public byte[] rdMfPiccAnticoll(byte bcnt, byte[] snr) throws G2KException, InterfaceException {
		byte[] Res = null;
		byte cmdCode = 0x12;
		byte[] result = null;
		
		if(snr == null)
			Res = host2gemtag.sendDirectCommand(cmdCode, bcnt);
		else
			Res = host2gemtag.sendDirectCommand(cmdCode, bcnt, snr);
		if (Res != null)
			result = Arrays.copyOf(Res, Res.length);
		else
			result = null;
		return result;
	}
	
	public byte[] rdPiccCascAnticoll(byte select_code, byte bcnt, byte[] snr) throws G2KException, InterfaceException {
		byte[] Res = null;
		byte cmdCode = 0x41;
		byte[] result = null;
		
		if(snr == null)
			Res = host2gemtag.sendDirectCommand(cmdCode, select_code, bcnt);
		else
			Res = host2gemtag.sendDirectCommand(cmdCode, select_code, bcnt, snr);
		if (Res != null)
			result = Arrays.copyOf(Res, Res.length);
		else
			result = null;
		return result;
	}
	
	public byte[] piccAuth(byte auth_mode, byte key_sector, byte block) throws G2KException, InterfaceException {
		byte[] Res = null;
		byte cmdCode = 0x14;
		byte[] result = null;
		
		
		Res = host2gemtag.sendDirectCommand(cmdCode, auth_mode, key_sector, block);
		if (Res != null)
			result = Arrays.copyOf(Res, Res.length);
		else
			result = null;
		return result;
	}
	
	public byte[] piccAuthE2(byte auth_mode, byte[] ser_number, byte sector, byte block) throws G2KException, InterfaceException {
		byte[] Res = null;
		byte cmdCode = 0x15;
		byte[] result = null;
		
		Res = host2gemtag.sendDirectCommand(cmdCode, auth_mode, ser_number, sector, block);
		if (Res != null)
			result = Arrays.copyOf(Res, Res.length);
		else
			result = null;
		return result;
	}
	
	public byte[] pcdLoadKeyE2(byte key_type, byte sector, byte[] key) throws G2KException, InterfaceException {
		byte[] Res = null;
		byte cmdCode = 0x17;
		byte[] result = null;
		
		Res = host2gemtag.sendDirectCommand(cmdCode, key_type, sector, key);
		if (Res != null)
			result = Arrays.copyOf(Res, Res.length);
		else
			result = null;
		return result;
	}
	
	/**
	 * The length is narrowed to a short and sent next to the CRC flag and timeout, so dataToSend
	 * must not be null.
	 */
	public byte[] piccExchangeBlock (byte[] dataToSend, boolean appendCRC, int timeout) throws G2KException, InterfaceException {
		byte[] Res = null;
		byte cmdCode = 0x48;
		byte[] result = null;
		
		Res = host2gemtag.sendDirectCommand(cmdCode, appendCRC, timeout, dataToSend, (short)dataToSend.length);
		if (Res != null)
			result = Arrays.copyOf(Res, Res.length);
		else
			result = null;
		return result;
	}
	
	public byte[] rdMfPiccAuthKey(byte AuthMode, byte[] uid, byte[] ucKey , byte ucBlkAddr) throws G2KException, InterfaceException {
		byte[] Res = null;
		byte cmdCode = 0x18;
		byte[] result = null;
		
		Res = host2gemtag.sendDirectCommand(cmdCode, AuthMode, uid, ucKey, ucBlkAddr);
		if (Res != null)
			result = Arrays.copyOf(Res, Res.length);
		else
			result = null;
		
		return result;
	}
	
	public void setDefaultAttributes() throws G2KException, InterfaceException {
		byte cmdCode = 0x45;
		byte[] Res, aCmd = null;
		
		Res = host2gemtag.sendDirectCommand(cmdCode, aCmd);
	}
	
	public byte[] jewel_RID() throws G2KException, InterfaceException {
		byte[] result = null;
		byte cmdCode = 0x77;
		byte[] Res;
		
		Res = host2gemtag.sendDirectCommand(cmdCode, null);
		if (Res != null)
			result = Arrays.copyOf(Res, Res.length);
		return result;
	}
	
	public byte[] jewel_RALL(byte[] UID) throws G2KException, InterfaceException {
		byte[] result = null;
		byte cmdCode = 0x70;
		byte[] Res;
		
		Res = host2gemtag.sendDirectCommand(cmdCode, UID);
		if (Res != null)
			result = Arrays.copyOf(Res, Res.length);
		else
			result = null;
		return result;
	}
	
	public byte[] jewel_Read(byte[] UID, byte addr) throws G2KException, InterfaceException {
		byte[] result = null;
		byte cmdCode = 0x71;
		byte[] Res;
		
		Res = host2gemtag.sendDirectCommand(cmdCode, UID, addr);
		if (Res != null)
			result = Arrays.copyOf(Res, Res.length);
		else
			result = null;
		return result;
	}
	
	public byte[] jewel_WriteE(byte[] UID, byte addr, byte dataToWrite) throws G2KException, InterfaceException {
		byte[] result = null;
		byte cmdCode = 0x72;
		byte[] Res;
		
		Res = host2gemtag.sendDirectCommand(cmdCode, UID, addr, dataToWrite);
		if (Res != null)
			result = Arrays.copyOf(Res, Res.length);
		else
			result = null;
		return result;
	}
	
	public byte[] jewel_WriteNE(byte[] UID, byte addr, byte dataToWrite) throws G2KException, InterfaceException {
		byte[] result = null;
		byte cmdCode = 0x73;
		byte[] Res;
		
		Res = host2gemtag.sendDirectCommand(cmdCode, UID, addr, dataToWrite);
		if (Res != null)
			result = Arrays.copyOf(Res, Res.length);
		else
			result = null;
		return result;
	}
	
	
	/**
	 * Every raw frame goes out under instruction 0x03, and the caller's cmdCode travels as its
	 * first argument. Because len is sent separately, callers can pass a larger buffer and send
	 * only its leading bytes, which the block senders below rely on.
	 */
	public byte[] exchangeByteStream(byte cmdCode, byte[] data, int len) throws G2KException, InterfaceException {
		byte[] result = null;
		byte ins = 0x03;
		byte[] Res;
		
		Res = host2gemtag.sendDirectCommand(ins, cmdCode, data, (short)len);
		if (Res != null)
			result = Arrays.copyOf(Res, Res.length);
		else
			result = null;
		return result;
	}
	
	/**
	 * Sends the whole array; a null array throws before anything is sent.
	 */
	public byte[] exchangeByteStream(byte cmdCode, byte[] data) throws G2KException, InterfaceException {
		return exchangeByteStream(cmdCode, data, data.length);
	}
	
	/**
	 * Builds an S-block of one to three bytes. sendCID shifted left by 3 is OR'd into the first
	 * byte, so a sendCID of 1 sets bit 0x08, and the CID byte follows whenever that shifted value
	 * is nonzero. WTX replies also carry the WTX byte, and any command other than DESELECT or WTX
	 * throws UnknowCmdException.
	 */
	private byte[] sendSBlock(byte sendCID, byte CID, byte cmd, byte WTX, long timeOut_ms) throws G2KException, InterfaceException {
		
		byte[] DataToSend = new byte[5];
		byte nBytesToSend, PCB;
		
		switch (cmd) {
		case Host2GemTag.S_BLOCK_DESELECT:	//DESELECT
		case Host2GemTag.S_BLOCK_WTX:	//WTX Request
							PCB = (byte)(sendCID << 3);
							DataToSend[0] = (byte) (0xC2 | PCB | cmd);	//S-BLOCK
														
							nBytesToSend = 1;
							if (PCB != 0) {
								DataToSend[nBytesToSend++] = CID;
							}
							
							if (cmd == Host2GemTag.S_BLOCK_WTX) {
								DataToSend[nBytesToSend++] = WTX;
							}
							
							// PCD_TRANSCEIVE is passed to the reader through exchangeByteStream, and
							// only the first nBytesToSend bytes of the 5-byte buffer count.
							return exchangeByteStream(BlockFramingProtocol.PCD_TRANSCEIVE,DataToSend,nBytesToSend);

							
		default:			throw new UnknowCmdException();

		}

	}

	/**
	 * Builds an R-block whose first byte is PCB | cmd << 4 | 0xA0. The CID byte follows only when
	 * the caller's PCB has bit 0x08 set; any command other than ACK or NACK throws
	 * UnknowCmdException.
	 */
	private byte[] sendRBlock(byte PCB, byte CID, byte cmd, long timeOut_ms) throws G2KException, InterfaceException {

		byte[] DataToSend = new byte[4];
		short nBytesToSend = 1;

		switch (cmd) {
		case Host2GemTag.R_BLOCK_ACK:		// ACK
		case Host2GemTag.R_BLOCK_NACK:		// NACK
						DataToSend[0] = (byte) (PCB | (cmd << 4));
						DataToSend[0] |= 0xA0;

						if ((PCB & 0x08) != 0) 	// CID following
							DataToSend[nBytesToSend++] = CID;
						
						return exchangeByteStream(BlockFramingProtocol.PCD_TRANSCEIVE,DataToSend,nBytesToSend);
		

		default: 		throw new UnknowCmdException(); 
		}

	}

	/**
	 * Lays out the PCB, then the CID if bit 0x08 is set, then the NAD if bit 0x04 is set, then the
	 * data. Only those bytes are counted as sent, so the spare room at the end of the buffer stays
	 * unsent. For example, 4 data bytes with both bits set give a 9-byte buffer and 7 bytes to
	 * send.
	 */
	private byte[] sendIBlock(byte PCB, byte CID, byte NAD, byte[] DataToSend,
			long timeOut_ms) throws G2KException, InterfaceException {

		byte[] tmpDataToSend = new byte[DataToSend.length + 3 + 2];	//3bytes for the prologue + 2bytes for the CRC
		
		short nBytesToSend = 1;
		tmpDataToSend[0] = PCB;

		if ((PCB & 0x08) != 0) {
			tmpDataToSend[nBytesToSend++] = CID;
		}
		
		if ((PCB & 0x04) != 0) {
			tmpDataToSend[nBytesToSend++] = NAD;
		}
		
		System.arraycopy(DataToSend, 0, tmpDataToSend, nBytesToSend, DataToSend.length);
		
		nBytesToSend += DataToSend.length;

		return exchangeByteStream(BlockFramingProtocol.PCD_TRANSCEIVE,tmpDataToSend,nBytesToSend);
	
	}

	/**
	 * Sends DataToSend as one or more I-blocks and returns all response data joined together.
	 * block_number[0] carries the block-number bit in and out: its low bit is used for this call,
	 * and the toggled value is written back for the next call. For example, FSC 32 with both CID
	 * and NAD gives 27 data bytes per block, so a 60-byte APDU goes out as 27 + 27 + 6 bytes.
	 */
	public byte[] sendAPDU(byte[] DataToSend, short FSC, byte CID, byte NAD,
			byte sendCID, byte sendNAD, byte[] block_number, int timeout_ms) throws G2KException, InterfaceException {
		
		byte 	nBlockNumber = (byte) (block_number[0] & 0x01), PCB = 0, s;
		byte[] 	recbuf = new byte[1024], dataSnd;
		short 	sndLen = (short) DataToSend.length, le, rsp, len,
				DataDepth = (short) (FSC - 3);	//3bytes for the prologue, 2bytes CRC are already excluded
		int 	byteCount = 0, receivedCount[] = new int[1];
		boolean end;
		ByteArrayOutputStream result = new ByteArrayOutputStream();

		try {	
			// A failure to set the reader timeout is only printed, and sending goes on anyway.
			pcdSetTmo(timeout_ms);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Error in xPadCommand.java in sendApdu function" + e.getMessage());
		}
		
		// Each header byte sent shrinks the room left for data by one.
		if (sendCID != 0) {
			DataDepth -= 1;
			PCB = 8;
		}
		
		if (sendNAD != 0) {
			DataDepth -= 1;
			PCB |= 4;
		}
		
		while (sndLen > 0) {		
			// The PCB is rebuilt from the I-block base value on every chunk, so the CID and NAD
			// bits are set again here.
			PCB = 2;	 //I-block PCB
			
			if (sendCID != 0) {
				PCB += 8;	//set the bit 4 of the PCB
			}
			
			if (sendNAD != 0) {
				PCB |= 4;	//set the bit 3 of the PCB
			}
			
			// A chunk larger than DataDepth sets the chaining bit 0x10 and sends DataDepth bytes;
			// the last chunk clears that bit.
			if (sndLen > DataDepth) {
				PCB |= 16;  //set the bit 5
				le = DataDepth;
			} else {
				PCB &= 0xEF;  //reset the bit 5 of the PCB, remove chaining
				le = sndLen;
			}
			
			PCB |= nBlockNumber;  // set the block number
		
			dataSnd = new byte[le];
			// The offset is the number of bytes already sent; for the 60-byte example the second
			// chunk starts at 60 - 33 = 27.
			System.arraycopy(DataToSend, (DataToSend.length - sndLen), dataSnd, 0, dataSnd.length);
			
			// wating for the response
			end = false;
			try {
				recbuf = sendIBlock(PCB, CID, NAD, dataSnd, timeout_ms);
				len = (short)recbuf.length; 
			} catch (Exception e)
			{
				
				
				// When the I-block exchange fails, the code waits one second and sends a NACK with
				// bit 0x04 cleared. The reply to that NACK is then handled as if it were the
				// card's answer to the chunk.
				try {
					Thread.sleep(1000);
				} catch (Exception ex) {
					throw new G2KException(ex);
				}

				recbuf = sendRBlock((byte) (PCB & ~4), CID, Host2GemTag.R_BLOCK_NACK, timeout_ms);	// without the NAD bit
				len = (short)recbuf.length; 

			}
			
			receivedCount[0] = byteCount;
			
			while (!end) {

				// processResponse only ever returns 2, 3 or 4, or throws, so this inner loop
				// always ends after one pass.
				rsp = processResponse(recbuf, CID, sendCID, result, timeout_ms,receivedCount);

				switch (rsp) {
				// Status 2 means a final I-block came back; its data is already in result, so the
				// toggled block number is stored and the call returns.
				case 2:
					end = true;
					
					nBlockNumber ^= 1;  //toggle block number
					block_number[0] = nBlockNumber;
					
					return result.toByteArray();
				// Statuses 3 and 4 both mark the chunk as delivered and move to the next one. When
				// no bytes remain, the outer loop ends and the ACK loop below collects the rest of
				// the reply.
				case 3:
					end = true;
					nBlockNumber ^= 1;  //toggle block number
					sndLen -= le;
					break;
					
				case 4:
					end = true;
					nBlockNumber ^= 1;  //toggle block number
					sndLen -= le;
					break;
					
				}
				
			}
			
		}
		

		// Sends R(ACK) blocks and appends each I-block reply until one arrives without the
		// chaining bit 0x10. A reply that is not an I-block aborts with MI_COMM_ABORT.
		do {
			
			// The ACK carries the block-number bit opposite to the one in the last block received:
			// an odd header gives 0xA2, an even one gives 0xA3.
			if ((recbuf[0] & 1) != 0)
				s = (byte) 0xA2;
			else
				s = (byte) 0xA3;
			
			// Setting bit 0x08 makes sendRBlock append the CID byte.
			if (sendCID != 0) {
				s |= 8;
			}

			recbuf = sendRBlock(s, CID, Host2GemTag.R_BLOCK_ACK, timeout_ms);
			len = (short)recbuf.length;


			// Accepts only headers whose bits 0x80, 0x40, 0x20 and 0x04 are clear, such as 0x02,
			// 0x03, 0x0A or 0x12. The data starts after the PCB and any flagged header bytes.
			if ((recbuf[0] & 0xE7) < 4) {
				le = (short) (len - 1);
				rsp = 1;
				
				if ((recbuf[0] & 8) != 0) {
					le--;
					rsp++;
				}
				if ((recbuf[0] & 0x40) != 0) {
					le--;
					rsp++;
				}
				
				byteCount += le;
				result.write(recbuf, rsp, le);	
			} else
				
				throw new G2KException("MI_COMM_ABORT");

		}
		while ((recbuf[0] & 0x10) != 0);
		
		nBlockNumber ^= 1;   //toggle block number
		block_number[0] = nBlockNumber;

		return result.toByteArray();

	}
	
	/**
	 * Classifies one card reply and returns a status for sendAPDU. An R-block matching 0xA2, once
	 * bits 0x08 and 0x01 are ignored, gives 4. A WTX request is echoed back and its reply handled
	 * recursively. An I-block has its header removed, its data appended, and receivedCount[0]
	 * increased, giving 2 without chaining and 3 with it. For example, the reply 02 90 00 appends
	 * 90 00 and returns 2.
	 */
	private short processResponse(byte[] recbuf, byte CID, byte sendCID,
			ByteArrayOutputStream result, long timeout_ms,int receivedCount[]) throws G2KException, InterfaceException {
		
		byte WTX,rsp;
		short le,len,status;
		byte[] recbuf2;
		
		len = (short) recbuf.length;

		// Both 0xA3 and 0xAA pass this masked test; 0xB2 does not and falls through to the abort
		// branch.
		if ((recbuf[0] & 0xF6) == 0xA2) {
			status = 4 ;

		} else if ((recbuf[0] & 0xF7) == 0xF2) {
			// The WTX value is the low six bits of the byte after the header, which is one
			// position later when a CID byte is present.
			if (sendCID == 0) 
				WTX = (byte) (recbuf[1] & 0x3F);
			else
				WTX = (byte) (recbuf[2] & 0x3F);
		
			recbuf2 = sendSBlock(sendCID, CID, Host2GemTag.S_BLOCK_WTX, WTX, timeout_ms);
			return processResponse(recbuf2, CID, sendCID, result, timeout_ms,receivedCount);
			
		} else if ((recbuf[0] & 0xE7) < 4) {
			le = (short) (len - 1);
			rsp = 1;
			
			if ((recbuf[0] & 8) != 0) {
				le--;
				rsp++;
			}
			
			if ((recbuf[0] & 4) != 0) {
				le--;
				rsp++;
			}
	
			result.write(recbuf, rsp, le);
			
			receivedCount[0] += le;
			
			if ((recbuf[0] & 0x10) == 0)
				status = 2; 
			else
				status = 3;
		}
		else {
			// Any other header is printed with the reply length and then rejected with
			// MI_COMM_ABORT.
			System.out.println("debug card resp is "+len+ " bytes starting with "+Integer.toHexString(recbuf[0]));
			throw new G2KException("MI_COMM_ABORT");
		}

		return status;
	}

	/**
	 * Returns exactly 10 bytes, cut short or padded with zeros from the reply.
	 */
	public byte[] setAttributes(byte DSI, byte DRI) throws G2KException, InterfaceException {
		byte cmdCode = 0x46;
		byte[] Res, atsFinal = null;
		
		Res = host2gemtag.sendDirectCommand(cmdCode, DSI, DRI);
		
		if(Res != null)
			atsFinal =  Arrays.copyOf(Res, 10);
		return atsFinal;
	}
	
	public void  setDefaultBaudRate(int DefaultBaudRate) throws G2KException, InterfaceException {

		byte cmdCode = (byte)0x81;
		byte[] Res;
		
		Res = host2gemtag.sendDirectCommand(cmdCode, DefaultBaudRate );
	}
	
	public void  setOnLineBaudRate(int OnLineBaudRate) throws G2KException, InterfaceException {

		byte cmdCode = (byte)0x82;
		byte[] Res;
		
		Res = host2gemtag.sendDirectCommand(cmdCode, OnLineBaudRate );
	}
	
	public void setCPUTimeout (int time) throws G2KException, InterfaceException {
		byte cmdCode = (byte) 0x88;
		byte[] Res;

		Res = host2gemtag.sendDirectCommand(cmdCode, time);

	}

	/**
	 * Works like getFWVersion with a 20-byte result: reply bytes 2..19 fill positions 0..17, and
	 * the reply must hold at least 20 bytes.
	 */
	public byte[] getRicVersion() throws G2KException, InterfaceException{
		byte cmdCode = 0x64; 
		int resLength = 20;
		byte[] Res, aCmd = null, FW = new byte[resLength];
		
		Res = host2gemtag.sendDirectCommand(cmdCode, aCmd);
		for (int i = 2; i < resLength; i++) {
			FW[i - 2] = Res[i];
		}
		return FW;
	}
	
	public void cardType(short activType) throws InterfaceException, G2KException{
		byte cmdCode = (byte) 0xEA;
		byte[] Res;

		Res = host2gemtag.sendDirectCommand(cmdCode, activType);
	}

	public byte[] requestATS(byte activType) throws G2KException, InterfaceException {
		byte cmdCode = (byte) 0xE7;
		byte[] Res;
		byte[] result = null;

		Res = host2gemtag.sendDirectCommand(cmdCode, activType);
		if (Res != null)
			result = Arrays.copyOf(Res, Res.length);
		else
			result = null;
		return result;
	}
	
	public byte[] getSerialNumber() throws G2KException, InterfaceException {
		byte cmdCode = 0x22;
		byte[] Res, aCmd = null;
		byte[] result = null;

		Res = host2gemtag.sendDirectCommand(cmdCode, aCmd);
		if (Res != null)
			result = Arrays.copyOf(Res, Res.length);
		else
			result = null;
		return result;
	}

	public byte[] HostCodeKey(byte[] UncodedKey) throws G2KException, InterfaceException {
		byte cmdCode = 0x16;
		byte[] Res;
		byte[] result = null;

		Res = host2gemtag.sendDirectCommand(cmdCode, UncodedKey);
		if (Res != null)
			result = Arrays.copyOf(Res, Res.length);
		else
			result = null;
		return result;
	}
	
	public byte[] piccValue(byte modeID, byte modeParameter, byte[] value, byte adrTransaction) throws G2KException, InterfaceException {
		byte cmdCode = (byte) 0x1B;
		byte[] Res;
		byte[] result = null;

		Res = host2gemtag.sendDirectCommand(cmdCode, modeID, modeParameter, value, adrTransaction);
		if (Res != null)
			result = Arrays.copyOf(Res, Res.length);
		else
			result = null;
		return result;
	}
	
	public byte[] piccValueDebit(byte modeID, byte modeParameter, byte[] value) throws G2KException, InterfaceException {
		byte cmdCode = (byte) 0x1C;
		byte[] Res;
		byte[] result = null;

		Res = host2gemtag.sendDirectCommand(cmdCode, modeID, modeParameter, value);
		if (Res != null)
			result = Arrays.copyOf(Res, Res.length);
		else
			result = null;
		return result;
	}

	public byte[] piccSelect(byte[] UID) throws G2KException, InterfaceException {
		byte cmdCode = (byte) 0x13;
		byte[] Res;
		byte[] result = null;

		Res = host2gemtag.sendDirectCommand(cmdCode, UID);
		if (Res != null)
			result = Arrays.copyOf(Res, Res.length);
		else
			result = null;
		return result;
	}
	
	public byte[] deselect(byte CID) throws G2KException, InterfaceException {
		byte cmdCode = (byte) 0xA1;
		byte[] Res;
		byte[] result = null;

		Res = host2gemtag.sendDirectCommand(cmdCode, CID);
		if (Res != null)
			result = Arrays.copyOf(Res, Res.length);
		else
			result = null;
		return result;
	}
	
	public byte[] testDeselect(byte CID, byte sendCID) throws G2KException, InterfaceException {
		byte[] Res;
		byte[] result = null;

		Res = reset14443_4Card(sendCID, CID);
		if (Res != null)
			result = Arrays.copyOf(Res, Res.length);
		else
			result = null;
		return result;
	}
	
	public byte[] ppsRequest(byte cid, byte dsi, byte dri) throws G2KException, InterfaceException {
		byte cmdCode = (byte) 0xA0;
		byte[] Res;
		byte[] result = null;

		Res = host2gemtag.sendDirectCommand(cmdCode, cid, dsi, dri);
		if (Res != null)
			result = Arrays.copyOf(Res, Res.length);
		else
			result = null;
		return result;
	}
	
	/**
	 * The exchange uses an appended CRC and a 1000 ms timeout, and succeeds only if the first
	 * reply byte equals the PPSS sent. With dsi and dri each in 0..3, the two stay in separate bit
	 * pairs of PPS1.
	 */
	public void testISO4PPSRequest(byte cid, byte dsi, byte dri) throws G2KException, InterfaceException {
		byte[] ppsCmd = new byte[3], resp;
		
		// PPSS is 0xD0 with the CID in the low nibble, and PPS0 0x11 announces PPS1. For cid 1,
		// dsi 1, dri 1 the bytes are D1 11 05.
		ppsCmd[0] = (byte) ((cid & 0x0F) | 0xD0);	// PPSS with CID
		ppsCmd[1] = 0x11;									// PPS0
		ppsCmd[2] = (byte) ((dsi << 2) | dri);		// PPS1
		
		resp = piccExchangeBlock(ppsCmd, true, 1000);
		if (resp[0] != ppsCmd[0])
			throw new G2KException("bad PPS response");
	}

	public byte[] piccCascSelect(byte[] UID, byte cascadeLevel) throws G2KException, InterfaceException {
		byte cmdCode = (byte) 0x42;
		byte[] Res;
		byte[] result = null;

		Res = host2gemtag.sendDirectCommand(cmdCode, UID, cascadeLevel);
		if (Res != null)
			result = Arrays.copyOf(Res, Res.length);
		else
			result = null;
		return result;
	}
	
	public byte[] rdMifPiccHalt() throws G2KException, InterfaceException {
		byte[] Res;
		byte cmdCode = (byte) 0x1D;
		byte[] result = null;

		Res = host2gemtag.sendDirectCommand(cmdCode, null);
		// The result is always 10 bytes, cut short or padded with zeros from the reply.
		if (Res != null)
			result = Arrays.copyOf(Res, 10);

		return result;
	}
	
	public byte[] ISPMode() throws G2KException, InterfaceException {
		byte[] Res;
		byte cmdCode = (byte) 0x66;
		byte[] result = null;

		Res = host2gemtag.sendDirectCommand(cmdCode, null);
		if (Res != null)
			result = Arrays.copyOf(Res, 10);

		return result;
	}

	public byte[] rdMfPiccRead(byte blkAddr) throws G2KException, InterfaceException {
		byte[] Res;
		byte cmdCode = 0x19;
		byte[] result = null;

		Res = host2gemtag.sendDirectCommand(cmdCode, blkAddr);
		if (Res != null)
			result = Arrays.copyOf(Res, Res.length);
		else
			result = null;
		return result;
	}
	
	public byte[] directPiccRead(byte blkAddr) throws G2KException, InterfaceException {
		byte[] Res;
		byte cmdCode = 0x19;
		byte[] result = null;

		Res = host2gemtag.sendDirectCommand(cmdCode, blkAddr);
		if (Res != null)
			result = Arrays.copyOf(Res, Res.length);
		else
			result = null;
		return result;
	}
	
	public byte[] directPiccWrite(byte blkAddr, byte[] buffPtr) throws G2KException, InterfaceException{
			byte[] Res;
			byte cmdCode = 0x1A;
			byte[] result = null;
	
			Res = host2gemtag.sendDirectCommand(cmdCode, blkAddr,buffPtr);
			if (Res != null)
				result = Arrays.copyOf(Res, 20);
			else
				result = null;
			return result;
	}
	
	public byte[] rdMfPiccWrite(byte blkAddr, byte[] buffPtr) throws G2KException, InterfaceException {
		byte[] Res;
		byte cmdCode = 0x1A;
		byte[] result = null;

		Res = host2gemtag.sendDirectCommand(cmdCode, blkAddr,buffPtr);
		if (Res != null)
			result = Arrays.copyOf(Res, 20);
		else
			result = null;
		return result;
	}
	
	public byte[] rdPiccWrite4(byte blkAddr, byte[] buffPtr) throws G2KException, InterfaceException {
		byte[] Res;
		byte cmdCode = 0x1E;
		byte[] result = null;

		Res = host2gemtag.sendDirectCommand(cmdCode, blkAddr,buffPtr);
		if (Res != null)
			result = Arrays.copyOf(Res, Res.length);
		else
			result = null;
		return result;
	}
	
	public byte[] piccCommonWrite(byte invokingNumber, byte startAddress, byte endAddress, byte[] buffPtr) throws G2KException, InterfaceException {
		byte[] Res;
		byte cmdCode = 0x1F;
		byte[] result = null;

		Res = host2gemtag.sendDirectCommand(cmdCode, invokingNumber, startAddress, endAddress, buffPtr);
		if (Res != null)
			result = Arrays.copyOf(Res, Res.length);
		else
			result = null;
		return result;
	}
	
	/**
	 * The arguments go out in the order command, addr, datalen, not in the order of the
	 * parameters.
	 */
	public byte[] piccCommonRead(byte addr, byte command, byte datalen) throws G2KException, InterfaceException {
		byte[] Res;
		byte cmdCode = 0x28;
		byte[] result = null;

		Res = host2gemtag.sendDirectCommand(cmdCode, command, addr, datalen);
		if (Res != null)
			result = Arrays.copyOf(Res, Res.length);
		else
			result = null;
		return result;
	}
	
	public byte[] rdPcdReadE2(short p, byte nextBlk) throws G2KException, InterfaceException {
		byte cmdCode = 0x23;
		byte[] Res;
		byte[] result = null;

		Res = host2gemtag.sendDirectCommand(cmdCode, p, nextBlk);
		if (Res != null)
			result = Arrays.copyOf(Res, Res.length);
		else
			result = null;
		return result;
	}
	
	public byte[] rdPcdWriteE2(byte address, byte[] data) throws G2KException, InterfaceException {
		byte cmdCode = 0x24;
		// The length is narrowed to a byte, so data longer than 127 bytes is sent with a negative
		// count. The raw reply is returned without a copy.
		byte nBytes = (byte)data.length;
				
		return host2gemtag.sendDirectCommand(cmdCode, address, nBytes, data);
	}
	
	public byte[] rdReadRC(byte regAddr) throws G2KException, InterfaceException {
		byte cmdCode = 0x02;
		byte[] Res;
		byte[] result = null;

		Res = host2gemtag.sendDirectCommand(cmdCode, regAddr);
		if (Res != null)
			result = Arrays.copyOf(Res, Res.length);
		else
			result = null;
		return result;
	}
	
	public byte[] rdWriteRC(byte regAddr, byte regVal) throws G2KException, InterfaceException {
		byte[] Res;
		byte cmdCode = 0x01;
		byte[] result = null;

		Res = host2gemtag.sendDirectCommand(cmdCode, regAddr, regVal);
		if (Res != null)
			result = Arrays.copyOf(Res, 20);
		else
			result = null;
		return result;
	}
	
	public byte[] pingReader(byte[] dataToSend) throws G2KException, InterfaceException {
		byte cmdCode = (byte) 0x86;
		byte[] Res;
		byte[] result = null;

		// The length follows the data as a single byte.
		Res = host2gemtag.sendDirectCommand(cmdCode, dataToSend,(byte)dataToSend.length);
		if (Res != null)
			result = Arrays.copyOf(Res, Res.length);
		else
			result = null;
		return result;
	}
	
	public byte[] pcdSetTmo(int timeout_ms) throws G2KException, InterfaceException {
		byte cmdCode = 0x27;
		byte[] Res;
		byte[] result = null;
		
		Res = host2gemtag.sendDirectCommand(cmdCode, timeout_ms);
		if (Res != null)
			result = Arrays.copyOf(Res, Res.length);
		else
			result = null;
		return result;
	}
	
	public void Beep() throws G2KException, InterfaceException {
		byte cmdCode = (byte) 0xE5; 
		int cmdLength = 2;
		byte[] Res, aCmd = new byte[cmdLength];
		
		aCmd[0] = 50;
		aCmd[1] = 1;
		
		Res = host2gemtag.sendDirectCommand(cmdCode, aCmd);
	}
	
	/**
	 * Three outcomes are possible. A null reply returns null with PIN_cancel false, so polling
	 * goes on. An empty reply returns null with PIN_cancel true. A non-empty reply returns its
	 * bytes and sets the mode to idle. A reply longer than 16 bytes overflows the temporary array
	 * and throws.
	 */
	public byte[] getPIN() throws G2KException, InterfaceException {
		byte cmdCode = (byte) 0xE3;
		byte[] Res;
		int resLength = 16;
		byte[] pin = null, result = null, aCmd = null;
		
		PIN_cancel = false;
		
		Res = host2gemtag.sendDirectCommand(cmdCode, aCmd);
		if(Res != null){
			if(Res.length > 0){
				pin = new byte[resLength];
				for (int k=0;k<Res.length;k++)
					pin[k] = Res[k];			
				currentMode = MODE_IDLE;
				result = Arrays.copyOf(pin, Res.length);
				return result; 
			}else
				PIN_cancel = true;
		}
				
		return result;
	}
	
	public byte[] cardUID_activateCard() throws G2KException, InterfaceException {
		
		byte[] Res, aCmd = null, cardUid = null;
		byte cmdCode = (byte) 0x93;
		
		Res = host2gemtag.sendDirectCommand(cmdCode, aCmd);
		if(Res != null)
			cardUid = Arrays.copyOf(Res, 10);
		return cardUid;
	}
	
	public byte[] cardUID_activateCard_A() throws G2KException, InterfaceException {
		
		byte[] Res, aCmd = null, cardUid = null;
		byte cmdCode = (byte) 0x92;
		
		Res = host2gemtag.sendDirectCommand(cmdCode, aCmd);
		if(Res != null)
			cardUid = Arrays.copyOfRange(Res, 6, Res.length);
		return cardUid;
	}
	
	/**
	 * Sends the line number followed by exactly 16 text bytes, so lineText needs at least 16
	 * bytes; the reply is ignored.
	 */
	public void lcdDisplayLine(byte lineNumber, byte[] lineText) throws G2KException, InterfaceException {
		
		byte cmdCode = (byte) 0xE1;
		
		int cmdLength = 17;
		byte[] Res, aCmd = new byte[cmdLength];
		aCmd[0] = lineNumber;
		
		for(int k=0;k<16;k++)
			aCmd[k+1] = lineText[k];
				
		Res = host2gemtag.sendDirectCommand(cmdCode, aCmd);
		
	}

}
