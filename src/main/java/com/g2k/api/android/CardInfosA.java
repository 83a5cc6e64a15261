/*
 * Read-only holder for a card's UID, ATQ and SAK; both arrays default to null.
 */
package com.g2k.api.android;

public class CardInfosA {
	byte[] uid = null;
	byte[] atq = null;
	byte sak;

	public byte[] getCardUID(){
		return uid;
	}
	
	public byte[] getCardATQ(){
		return atq;
	}

	public byte getSAK(){
		return sak;
	}
}
