/*
 * Wraps each command in a block frame, sends it through the reader interface and unpacks the reply
 * into the same CommandObject. doCommunicationWork builds the frame from the command byte and
 * parameter buffer and appends a CRC from calculateCRC. It then reads the reply, checks its
 * declared length and CRC with verifyCRC, and stores status and payload back. The transmit
 * sequence counter is shared state that advances once per completed write.
 */
package com.g2k.api.android;

import com.g2k.api.android.exceptions.BadCRCException;
import com.g2k.api.android.exceptions.CmdStatusException;
import com.g2k.api.android.exceptions.G2KException;
import com.g2k.api.android.exceptions.InterfaceException;

import java.util.Arrays;

public class BlockFramingProtocol extends ProtocolBase{

	ReaderInterface readerIf;
	
	private BlockFramingProtocol(){
		// use BlockFramingProtocol(ReaderInterface reader) instead
	}
	
	public BlockFramingProtocol(ReaderInterface reader){
		readerIf = reader;
	}
	
	@Override
	public ReaderInterface getReaderInterface() {
		return readerIf;
	}
	
	/**
	 * Expects the CRC's low byte then high byte as the last two bytes, computed over everything
	 * before them.
	 */
	private void verifyCRC(byte[] data) throws BadCRCException{
		int crc = calculateCRC(data, data.length - 2);
		
		if(data[data.length - 2] != (byte)(crc & 0xff) || data[data.length - 1] != (byte)(crc >> 8)){
			throw new BadCRCException();
		}
	}
	
	/**
	 * Bitwise, least-significant-bit-first CRC over the first len bytes, starting from 0xFFFF with
	 * no final inversion; the result always fits in 16 bits.
	 */
	private int calculateCRC(byte[] data, int len){
		final int polynomial = 33800;
		int crc, poly;

		crc = 0xFFFF;

		for (int i = 0; i < len; i++) {
			crc ^= data[i] & 0xff;
			for (int j = 0; j < 8; j++) {
				if ((crc & 1) != 0) {
					poly = polynomial;
				} else {
					poly = 0;
				}
				crc = (crc >> 1) ^ poly;
			}
		}
		return crc;
	}
	
	byte rxSeq = 0; // receiver sequence number
	byte txSeq = 0; // transmitter sequence number
	
	public static final byte SOF_CHAR = (byte)0xA5;
	public static final byte PCD_TRANSCEIVE = (byte)0x1E;

	@Override
	public void resetProtocol() throws G2KException, InterfaceException {
		readerIf.resetInterface();
	}
	
	@Override
	public void sendCommand(CommandObject CmdObject, long RxTimeout, long TxTimeout) throws BadCRCException,
	        InterfaceException, CmdStatusException {
		doCommunicationWork(CmdObject, RxTimeout, TxTimeout);		
	}

	@Override
	protected void doCommunicationWork(CommandObject Cmd, long RxTimeout, long TxTimeout) throws BadCRCException,
	        InterfaceException, CmdStatusException {
		int Len = Cmd.getCommandBuffSize();

		// A frame is 5 header bytes, the payload and 2 CRC bytes; a 3-byte payload gives 10 bytes,
		// with the CRC taken over the first 8 and stored at indexes 8 and 9, low byte first.
		byte[] sendData = new byte[Len+7];
		sendData[0] = SOF_CHAR;
		sendData[1] = txSeq;
		sendData[2] = (byte)Cmd.getCommand();
		sendData[3] = (byte)(Len & 0xFF);
		sendData[4] = (byte)(Len >> 8);
		System.arraycopy(Cmd.getCommandBuff(), 0, sendData, 5, Len);
		
		int crc = calculateCRC(sendData, Len+5);	
		sendData[Len+5] = (byte)(crc & 0xFF);
		sendData[Len+6] = (byte)(crc >> 8);		
		
		readerIf.writeBytesUnblocked(sendData, TxTimeout);
		// Advanced only after the write returns, wrapping from 127 to -128.
		txSeq++;
		
		byte[] receivedData = readerIf.readBytesUnblocked(512, RxTimeout);
		
		if(receivedData.length < 7){
			throw new BadCRCException();
		}
		
		System.out.println("Result code from executed function: " + receivedData[2]);

		byte[] respHeader = Arrays.copyOfRange(receivedData, 0, 5);				
		int respLen = (respHeader[3] & 0xFF) | ((respHeader[4] & 0xFF) << 8);
		// A reply shorter than its declared payload plus header and CRC is rejected as
		// BadCRCException; extra trailing bytes are dropped, so 12 received bytes with length 3
		// keeps 10.
		if(respLen > receivedData.length - 7){
			throw new BadCRCException();
		}
		byte[] respData = Arrays.copyOfRange(receivedData, 5, 7 + respLen);
		
		byte[] resp = new byte[respHeader.length + respData.length];
		System.arraycopy(respHeader, 0, resp, 0, respHeader.length);
		System.arraycopy(respData, 0, resp, respHeader.length, respData.length);
		
		verifyCRC(resp);

		// Status and payload are stored before the status check, so a caller catching
		// CmdStatusException can still read the reply data; the outgoing parameters are discarded
		// here.
		Cmd.resetBuffers();
		Cmd.setStatus(resp[2]);
		Cmd.setDataBuf(resp, 5, resp.length-7);
		
		if(resp[2] != 0){
			throw new CmdStatusException(resp[2]);
		}
		
	}
}
