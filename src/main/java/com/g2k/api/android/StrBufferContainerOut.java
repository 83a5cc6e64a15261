/*
 * Writes shorts as 2 little-endian bytes and ints as 4 into a growable array.
 */
package com.g2k.api.android;

import java.io.ByteArrayOutputStream;

public class StrBufferContainerOut extends ByteArrayOutputStream{
	
	/**
	 * An Output-Stream based on a Byte-Array
	 */
	public StrBufferContainerOut() {
		super();
	}
	


	public void write(byte s) {		
		super.write(s);
	}
	
	public void write(short s) {
		byte t = (byte) (s & 0xFF);
		
		super.write(t);
		
		t = (byte) (s >> 8 & 0xFF);
		
		super.write(t);
	}
	
	/**
	 * This overrides the one-byte write(int), so write(5) emits four bytes; cast to byte to write
	 * one.
	 */
	@Override
	public void write(int s) {
		byte t;
		for (int i=0; i <4; i++) {
			t = (byte) (s & 0xFF);
			super.write(t);
			s >>= 8;
		}
	}

}
