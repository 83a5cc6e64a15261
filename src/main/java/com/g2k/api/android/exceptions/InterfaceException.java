/*
 * Holds another exception but extends Exception directly, so a catch for G2KException does not
 * catch it.
 */
package com.g2k.api.android.exceptions;

public class InterfaceException extends Exception {

	Exception code;
	
	public InterfaceException(Exception errCode) {
        this.code = errCode;
    }
	
	@Override
	public String getMessage() {
		// String concatenation uses the held exception's toString, or "null" if none was given.
		return "error code  "+code;
	}
}
