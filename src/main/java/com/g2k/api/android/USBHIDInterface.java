package com.g2k.api.android;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.g2k.api.android.exceptions.InterfaceException;

import java.util.Arrays;

/**
 * The caller supplies the connection and endpoints; openInterface and closeInterface do nothing.
 */
public class USBHIDInterface extends ReaderInterface{
	
	UsbDevice device;
	UsbDeviceConnection connection;
	UsbInterface intf = null;
	private Object locker = new Object();
	Thread readingThread = null;	
	UsbEndpoint wrEp;
	UsbEndpoint rdEp;

	public USBHIDInterface(UsbDeviceConnection connection, UsbEndpoint wrEp, UsbEndpoint rdEp)
	{
		this.connection = connection;
		this.wrEp = wrEp;
		this.rdEp = rdEp;
	}

	@Override
	public void clearInternalBuffers() {
		//Not Necessary: reads go straight to the endpoint, so nothing is buffered here
	}

	@Override
	public void closeInterface() throws InterfaceException {

	}

	@Override
	public void openInterface() throws InterfaceException {

	}
	
	public void StartReadingThread(){
		// Starts at most one thread per instance; later calls do nothing.
		if(readingThread == null){
			readingThread = new Thread();
			readingThread.start();
		}
	}
	
    /**
     * The InterruptedException is printed and swallowed, and the thread's interrupt flag stays
     * cleared.
     */
    private void Sleep(int milliseconds){
    	try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}    	
    }	

	@Override
	public byte[] readBytesUnblocked(int len, long Timeout)
			throws InterfaceException {

	    // Reads packet after packet until bulkTransfer returns a negative value (error or
	    // timeout). Each packet is appended after the k bytes already received, whatever its size.
	    // len must cover every byte that arrives before the timeout, or the copy overruns res.
	    // Example: with 64-byte packets, two full packets followed by a timeout return 128 bytes.
	    final int MaxPacketSize = rdEp.getMaxPacketSize();
	    byte[] bytes = new byte[MaxPacketSize];
	    byte[] res = new byte[len];
	    int i = 0,j=0,k=0;
	    int r;// Result
	    	    
	    // Reads packets until the transfer fails or times out
	    while(true)
	    {
		    // Serialises transfers on the read endpoint between threads calling this method.
		    synchronized(locker)
		    {		
			     r = connection.bulkTransfer(rdEp, bytes, MaxPacketSize, (int)Timeout);
			    	    	                   
			    if (r >= 0) //successful read
			    {
			        for(i=0;i<r;i++)
			        	res[k+i] = bytes[i];		        	
			    	k+=r;//just count
			    	j++;
			    }
			    else //error or endpoint stall
			    {
			    	// Trims the result to the k bytes actually received.
			    	res = Arrays.copyOf(res, k);
			    	return res;
			    }
		    }
	    }
	}

	@Override
	public void resetInterface() throws InterfaceException {
		try {
			intf = device.getInterface(0);
			connection.releaseInterface(intf);
			connection.close();
			connection.claimInterface(intf, true);
		} catch (Exception e) {
			throw new InterfaceException(e);
		}		
	}

	@Override
	public void setBaudRate(long BaudRate) throws InterfaceException {
		
		
	}

	@Override
	public void setPort(short DevicePort) throws InterfaceException {
		
		
	}

	@Override
	public void writeBytesUnblocked(byte[] data, long Timeout)
			throws InterfaceException {
		// The transfer timeout is fixed at 1000 ms, whatever Timeout holds. A negative result is
		// only printed, not thrown.
		int result =connection.bulkTransfer(wrEp, data, data.length, 1000);
		System.out.println("Sent Command To Device: " + result);
	}

	@Override
	public void setPort(String DevicePort) throws InterfaceException {
		
	}
	@Override
	public byte[] readBytesUnblocked(long Timeout) throws InterfaceException {
		// Always returns null; callers must use the fixed-length overload.
		return null;
	}

}
