/*
 * Carries one command's byte and outgoing parameters to the protocol, which reads getCommandBuff
 * and getCommandBuffSize to build the frame and then calls resetBuffers, setStatus and setDataBuf
 * with the reply. Parameters must be added before sending, and the get methods read the reply
 * payload afterwards. Read failures are wrapped in G2KException.
 */
package com.g2k.api.android;

import com.g2k.api.android.exceptions.G2KException;

public class CommandObject {

	byte cCommand = 0;	
	long lStatus = 0;
	
	StrBufferContainerOut buffOut = new StrBufferContainerOut();
	StrBufferContainerIn buffIn;
	
	public void setCommand(byte c){
		cCommand = c;
	}
	
	public byte getCommand(){
		return cCommand;
	}

	public void setStatus(long s){
		lStatus = s;
	}
	
	public long getStatus(){
		return lStatus;
	}
	
	public void addParam(byte p){
		buffOut.write(p);
	}
	
	/**
	 * Only the low byte is written, so 0x1234L adds 0x34.
	 */
	public void addParam(long p){
		buffOut.write((byte) p);
	}
	
	public void addParam(short p){
		buffOut.write(p);
	}
	
	public void addParam(int p){
		buffOut.write(p);
	}
	
	public void addParam(byte[] p) throws G2KException{
		try{
			buffOut.write(p);
		}
		catch(Exception ex){
			throw new G2KException(ex);
		}
	}
	
	public void addParam(byte[] p, short len) throws G2KException{
		try{
			buffOut.write(p, 0, len);
		}
		catch(Exception ex){
			throw new G2KException(ex);
		}
	}
	
	public void addParam(byte[] p, int len) throws G2KException{
		try{
			buffOut.write(p, 0, len);
		}
		catch(Exception ex){
			throw new G2KException(ex);
		}
	}
	
	public byte getByteParam() throws G2KException{
		try{
			return buffIn.readByte();
		}
		catch(Exception ex){
			throw new G2KException(ex);
		}
	}
	
	public short getShortParam() throws G2KException{
		try{
			return buffIn.readShort();
		}
		catch(Exception ex){
			throw new G2KException(ex);
		}
	}
	
	public int getIntParam() throws G2KException{
		try{
			return buffIn.readInt();
		}
		catch(Exception ex){
			throw new G2KException(ex);
		}
	}
	
	byte[] getBytesParam(int count) throws G2KException{
		try{
			return buffIn.readBytes(count);
		}
		catch(Exception ex){
			throw new G2KException(ex);
		}
	}
	
	/**
	 * Discards any parameters added so far; the incoming buffer stays null until setDataBuf runs
	 * again.
	 */
	public void resetBuffers(){
		buffOut = new StrBufferContainerOut();
		if(buffIn != null)
			buffIn = null;
	}
	
	public byte[] getCommandBuff(){
		return buffOut.toByteArray();
	}
	
	public int getCommandBuffSize(){
		return buffOut.size();
	}
	
	/**
	 * Sized by available(); before setDataBuf, buffIn is null and the NullPointerException comes
	 * out wrapped in G2KException.
	 */
	public byte[] getDataBuff() throws G2KException{
		try{
			byte[] res = new byte[buffIn.available()];
			buffIn.read(res);
			return res;
		}
		catch(Exception ex){
			throw new G2KException(ex);
		}
	}
	
	/**
	 * Unlike getDataBuff, this throws NullPointerException unwrapped if called before setDataBuf.
	 */
	public int getDataBuffSize(){
		return buffIn.available();
	}
	
	public void setDataBuf(byte[] data, int off, int len){
		buffIn = new StrBufferContainerIn(data, off, len);
	}
}
