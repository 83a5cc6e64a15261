/*
 * Exception holding an integer code from the reader, with a message built from that code on every
 * getMessage call.
 */
package com.g2k.api.android.exceptions;

public class CmdStatusException extends G2KException {

	
	/**
	 * Set once by the constructor; the inherited message stays null because getMessage is
	 * overridden.
	 */
	int code;
	
	public CmdStatusException(int errCode) {
        this.code = errCode;
    }
	
	@Override
	public String getMessage() {
		return "error code returned by reader "+code;
	}
	
	
	public int getCode(){
		return code;
	}
}
