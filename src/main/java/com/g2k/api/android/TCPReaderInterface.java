/*
 * Carries reader traffic over a TCP socket. setPort(String) parses host and port, openInterface
 * connects to them, and the read and write methods use that socket, applying each call's timeout
 * as the socket timeout. Every socket error is rethrown as InterfaceException.
 */
package com.g2k.api.android;

import com.g2k.api.android.exceptions.InterfaceException;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;

public class TCPReaderInterface extends ReaderInterface{

	Socket sock;
	String addr;
	int port;
	@Override
	public void clearInternalBuffers() {
		//Not Necessary
		
	}

	@Override
	public void closeInterface() throws InterfaceException {
		try {
			if (sock != null) {
				sock.close();
			}
			
			// Clearing sock lets a later openInterface make a fresh connection, and the null check
			// makes a second close harmless.
			sock = null;
		} catch (Exception e) {
			throw new InterfaceException(e);
		}
	}

	@Override
	public void openInterface() throws InterfaceException {
		try {
			// Uses the addr and port set by setPort(String), so that method must be called first.
			sock = new Socket(addr,port);
			sock.setKeepAlive(true);
		} catch (Exception e) {
			throw new InterfaceException(e);
		}
	}

	@Override
	public byte[] readBytesUnblocked(int len, long Timeout)
			throws InterfaceException {
		byte[] res = new byte[len];
		int n = 0, r;
	
		try {
			// Reads segment after segment until len bytes are in, the peer ends the stream, or a
			// read waits Timeout ms (0: no limit) after some bytes came, as USBHIDInterface does;
			// only the bytes received are returned.
			sock.setSoTimeout((int)Timeout);			
			while (n < len && (r = sock.getInputStream().read(res, n, len - n)) != -1)
				n += r;
			
		} catch (SocketTimeoutException e) {
			// A timeout before any byte arrives is an error. A timeout after some bytes ends the
			// read with what came.
			if (n == 0)
				throw new InterfaceException(e);
		} catch (Exception e) {
			throw new InterfaceException(e);
		}
		
		return Arrays.copyOf(res, n);
	}

	@Override
	public void resetInterface() throws InterfaceException {
		try {
			sock.getOutputStream().flush();
			// Socket streams have no mark, so the unread input is skipped instead.
			sock.getInputStream().skip(sock.getInputStream().available());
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

		try {
			sock.setSoTimeout((int)Timeout);
			sock.getOutputStream().write(data);
	        sock.getOutputStream().flush();
		} catch (Exception e) {
			throw new InterfaceException(e);

		}
		
		
		
		
	}
	
	// DevicePort is given as "host:port"
	@Override
	public void setPort(String DevicePort) throws InterfaceException {
		try {
			// The http prefix lets URL split "host:port". For example, "reader:10001" gives addr
			// "reader" and port 10001, while a string without a port gives -1.
			URL url = new URL("http://"+DevicePort);
		
			addr = url.getHost();
			port = url.getPort();
		} catch (Exception e) {
			throw new InterfaceException(e);
		}
		
	}
	
	
	@Override
	public byte[] readBytesUnblocked(long Timeout) throws InterfaceException {
		
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			
		byte[] data = new byte[256];
		int DataRead;
		
		try {
			// Collects data until the peer closes the stream. A timeout in between throws
			// InterfaceException and drops the bytes already gathered.
			sock.setSoTimeout((int)Timeout);
			while(true){
			DataRead = sock.getInputStream().read(data);
				if(DataRead==-1){//End of stream
					return bOut.toByteArray();
				}
				else{
					bOut.write(data,0,DataRead);
				}
			}
		}catch (Exception e) {
			throw new InterfaceException(e);
		}
		
	}

}
