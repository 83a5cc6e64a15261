/*
 * Decodes a fixed byte layout into its fields once, in the constructor, and exposes them through
 * getters, with getMaxFrame turning a 4-bit code into a frame size.
 */
package com.g2k.api.android;

public class CardInfosB {
	
	byte[] pupi = null;
	byte[] app_info = null;
	
	byte StartByte;
	byte BitRate;
	byte MaxFrame;
	byte ProtocolType;
	byte FWI;
	byte ADC;
	byte FO;
	
	/**
	 * Needs at least 12 bytes: start byte, 4-byte PUPI, 4-byte application info, bit rate, then
	 * two packed bytes. Shorter input throws.
	 */
	public CardInfosB(byte[] card_data){
		int offset = 0;
		StartByte = card_data[offset++];
		pupi = new byte[4];
		System.arraycopy(card_data, offset, pupi, 0, 4);
		offset += 4;
		app_info = new byte[4];
		System.arraycopy(card_data, offset, app_info, 0, 4);
		offset += 4;
		BitRate = card_data[offset++];
		// Byte 10 splits into nibbles: 0x81 gives MaxFrame 8 and ProtocolType 1.
		MaxFrame = (byte) ((card_data[offset] & 0xFF) >> 4);
		ProtocolType = (byte) (card_data[offset] & 0xF);
		offset++;
		// FWI takes bits 7–4, ADC bits 3–2, FO bits 1–0.
		FWI = (byte) ((card_data[offset] & 0xFF) >> 4);
		ADC = (byte) ((card_data[offset] & 0x0F) >> 2);
		FO = (byte) (card_data[offset] & 0x03);
	}
	
	public byte getStartByte(){
		return StartByte;
	}
	
	public byte[] getPUPI(){
		return pupi;
	}
	
	public byte[] getAppInfo(){
		return app_info;
	}
	
	public byte getBitRate(){
		return BitRate;
	}
	
	public short getMaxFrame(){
		// MaxFrame is always 0 to 15 because of the masked shift, so codes 8 to 15 all map to 256.
		switch(MaxFrame){
			case 0: return 16;
			case 1: return 24;
			case 2: return 32;
			case 3: return 40;
			case 4: return 48;
			case 5: return 64;
			case 6: return 96;
			case 7: return 128;
			default: return 256;
		}
	}
	
	public byte getProtocolType(){
		return ProtocolType;
	}
	
	public byte getFWI(){
		return FWI;
	}
	
	public byte getADC(){
		return ADC;
	}
	
	public byte getFO(){
		return FO;
	}

	/**
	 * True only when the whole bit-rate byte is zero.
	 */
	public boolean Both106(){
		if(BitRate == 0)
			return true;
		return false;
	}

	public boolean BothEqual(){
		// The mask stops sign extension: 0x80 is -128 as a byte, which shifts to -1 unmasked but
		// to 1 masked.
		if(((BitRate&0xff) >> 7) == 1)
			return true;
		return false;
	}
}
