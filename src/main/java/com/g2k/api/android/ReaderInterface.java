/*
 * Transport contract for a reader link. A subclass is pointed at a device with a setPort overload
 * (and setBaudRate where that matters), opened, used through write and read calls that each take a
 * timeout, and closed. resetInterface and clearInternalBuffers let the link recover between
 * exchanges.
 */
package com.g2k.api.android;

import com.g2k.api.android.exceptions.InterfaceException;

public abstract class ReaderInterface {



	/**
	 * Opens the overgiven Interface-class.
	 * <br>Depending on the specified Parameter by ReaderInterface.setPort()-methods.
	 * @throws InterfaceException 
	 */
	public abstract void openInterface() throws InterfaceException; 
	

	
	public abstract void closeInterface() throws InterfaceException; 
	

	public abstract void setPort(String DevicePort) throws InterfaceException;
	
	public abstract void setPort(short DevicePort) throws InterfaceException;
	
	public abstract void setBaudRate(long BaudRate) throws InterfaceException;
	
	public abstract void writeBytesUnblocked(byte[] data, long Timeout) throws InterfaceException;
	
	public abstract byte[] readBytesUnblocked(long timeOut) throws InterfaceException;
	
	public abstract byte[] readBytesUnblocked(int bytesToRead,long timeOut) throws InterfaceException;
	
	public abstract void clearInternalBuffers() throws InterfaceException;
	
	public abstract void resetInterface() throws InterfaceException ;

	
}
