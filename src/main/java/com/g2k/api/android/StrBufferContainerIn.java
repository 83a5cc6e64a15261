/*
 * Reads little-endian values from a byte array. readShort and readInt build their values from
 * readByte, low byte first, and every read throws EOFException once the data runs out. A read that
 * runs out partway still consumes the bytes it took.
 */
package com.g2k.api.android;

import java.io.ByteArrayInputStream;
import java.io.EOFException;

class StrBufferContainerIn extends ByteArrayInputStream{

	/**
	 * An Input-Stream based on Byte-Array.
	 * @param data
	 */
	public StrBufferContainerIn(byte[] data) {
		super(data);
	}

	/**
	 * 
	 * An Input-Stream based on Byte-Array.
	 * @param data
	 * @param offset
	 * @param length
	 */
	public StrBufferContainerIn(byte[] data, int offset, int length) {
		super(data, offset, length);
	}


	public byte readByte() throws EOFException{
		int res = super.read();
		
		if (res == -1)
			throw new EOFException();

		
		return (byte)res;
	}
	
	public short readShort() throws EOFException {
		// Example: the bytes 0x34 0x12 give 0x1234.
		return (short) ((readByte() & 0xFF) + ((readByte() & 0xFF)*256)); 		
	}
	
	public int readInt() throws EOFException {
		int t  = 0;
		int mult = 1;
		
		for (int i = 0; i < 4; i++) {
			t += (readByte() & 0xFF) * mult;
			mult <<= 8;
		}
		
		return t;
	}
	
	public byte[] readBytes(int len) throws EOFException {
		byte[] res = new byte[len];
		int i = 0;
		
		while (i < len) {
			res[i++] = readByte();
		}
		
		return res;
	}
	

}
