/*
 * Drives a contactless card reader over USB by building command frames in one reusable
 * CommandObject, passing them to a block-framing protocol, and returning whatever data the reader
 * sends back. connect must run first, because it creates the USB HID interface and the protocol
 * that every command method sends through; before that, protocol is null and any command throws
 * NullPointerException. Each command method resets the shared Cmd buffers, sets a command code,
 * appends its parameters in a fixed order, sends, and then reads the response out of the same
 * object. The two activation methods also parse the card's ATQ and SAK (and, for the idle variant,
 * the UID) into static fields, so every instance sees the most recent result.
 */
package com.g2k.api.android;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;

import com.g2k.api.android.exceptions.G2KException;
import com.g2k.api.android.exceptions.InterfaceException;
import com.g2k.api.android.utils.HexConversions;

import java.util.Arrays;

public class Host2GemTag {
	/**
	 * Static, so it holds the ATQ from the last activation run by any instance; null until
	 * rdPiccActivateIdle or rdPiccActivateWakeup has completed.
	 */
	public static byte[] Atq=null;
	/**
	 * Written only by rdPiccActivateIdle; a wakeup activation leaves any earlier UID in place.
	 */
	public static byte[] Uid=null;
	/**
	 * Written only by rdPiccActivateIdle; rdPiccActivateWakeup stores its SAK in the separate sak
	 * array at the end of the class instead.
	 */
	public static byte Sak;
    /**
     * Assigned by connect and handed to the protocol constructor; nothing else in this class reads
     * it.
     */
    ReaderInterface readerInterface =null;
	ProtocolBase protocol = null;
	/**
	 * Passed as both timeout arguments of every sendCommand call in this class.
	 */
	long mDefTimeouts = 150;
	/**
	 * One command/response buffer shared by every method: each call resets it, fills it, sends and
	 * then reads the reply from it, so two calls on one instance must not overlap or their
	 * parameters and responses would mix.
	 */
	CommandObject Cmd = new CommandObject();





	
	
/**
 * Returns the static array itself, not a copy, so a caller that modifies it changes what later
 * getAtq calls see.
 */
public byte[] getAtq(){
return Atq;
}
	/**
	 * Sends cmd_code with cmd_data as its only parameter, or with no parameter when cmd_data is
	 * null, and returns the reply bytes; null means the reader returned no data.
	 */
	public byte[] execCommand(byte cmd_code, byte[] cmd_data) throws G2KException, InterfaceException {
		byte[] data;
		short respLen;
		// Resetting first drops parameters and unread reply bytes left from the previous call on
		// the shared buffer.
		Cmd.resetBuffers();
		Cmd.setCommand(cmd_code);
		if (cmd_data != null)
			Cmd.addParam(cmd_data);
		protocol.sendCommand(Cmd, mDefTimeouts, mDefTimeouts);

		// The size is narrowed to short: replies up to 32767 bytes are read whole, but a larger
		// size wraps, e.g. 40000 becomes -25536, which fails the check below and yields null.
		respLen = (short) Cmd.getDataBuffSize();
		data = null;
		if (respLen > 0)
			data = Cmd.getBytesParam(respLen);
		return data;
	}
	/**
	 * Performs exactly the same steps as execCommand: optional cmd_data, send, then return the
	 * reply or null when it is empty.
	 */
	public byte[] sendDirectCommand(byte cmd_code, byte[] cmd_data) throws G2KException, InterfaceException {
		byte[] data;
		short respLen;
		
		Cmd.resetBuffers();
		Cmd.setCommand(cmd_code);
		if (cmd_data != null)
			Cmd.addParam(cmd_data);
		protocol.sendCommand(Cmd, mDefTimeouts, mDefTimeouts);

		respLen = (short) Cmd.getDataBuffSize();
		data = null;
		if (respLen > 0)
			data = Cmd.getBytesParam(respLen);
		return data;
}

/**
 * Parameters go out in this order: a flag byte (0x01 when use_long_frame is true, else 0x00),
 * time_out, cmd_data, and finally data_len, which is placed after the data and sent as given
 * rather than computed from cmd_data.length.
 */
public byte[] sendDirectCommand(byte cmd_code, boolean use_long_frame, int time_out, byte[] cmd_data, short data_len) throws G2KException, InterfaceException {
  
    byte[] resp_data; // return data (response from reader)
    short resp_len; // response data length
    
    Cmd.resetBuffers();         // resetting CommandObject Object
    Cmd.setCommand(cmd_code);
    
    Cmd.addParam((byte)(use_long_frame ? 0x01 : 0x00)); // use long frame (if needed) 
    Cmd.addParam(time_out);                             // timeout for receiving response from card
    Cmd.addParam(cmd_data);                             // data to be sent to the card
    Cmd.addParam(data_len);                             // length of data to be sent to the card 
    
    protocol.sendCommand(Cmd, mDefTimeouts, mDefTimeouts);    

    resp_len = (short) Cmd.getDataBuffSize();
    resp_data = null;
    if (resp_len > 0)
        resp_data = Cmd.getBytesParam(resp_len); // response data from the card
    
    return resp_data;
}		

/**
 * Appends three single-byte parameters in the order auth_mode, sector, block and returns the
 * reply, or null when there is none.
 */
public byte[] sendDirectCommand(byte cmd_code, byte auth_mode, byte sector, byte block) throws G2KException, InterfaceException {

    byte[] data;
    short respLen;

    Cmd.resetBuffers();           //resetting CommandObject Object
    Cmd.setCommand(cmd_code);

    Cmd.addParam(auth_mode);       // auth mode param
    Cmd.addParam(sector);          // sector param
    Cmd.addParam(block);           // block param

    protocol.sendCommand(Cmd, mDefTimeouts, mDefTimeouts);

    respLen = (short) Cmd.getDataBuffSize();    //response length

    data = null;
    if (respLen > 0)
    {
        data = Cmd.getBytesParam(respLen);   //reading bytes into buffer
    }
    return data;       //returning byte[] data
}
   
/**
 * Appends cmd_data, val and key in that order; Java selects this overload over the one below at
 * compile time only when the fourth argument is a byte array.
 */
public byte[] sendDirectCommand(byte cmd_code, byte[] cmd_data, byte val, byte[] key) throws G2KException, InterfaceException {
       
    byte[] data;
    short respLen;

    Cmd.resetBuffers();                   //resetting Buffer
    Cmd.setCommand(cmd_code);

    Cmd.addParam(cmd_data);                // cmd_data param
    Cmd.addParam(val);                     // val param      
    Cmd.addParam(key);                    // key param
    
    protocol.sendCommand(Cmd, mDefTimeouts, mDefTimeouts);   //Sending Command to Protocol

    respLen = (short) Cmd.getDataBuffSize();

    data = null;
    if (respLen > 0) {
        data = Cmd.getBytesParam(respLen);             // reading bytes into data buffer
    }
    return data;                            //returning data
}


/**
 * Same layout as the overload above, but the last parameter is the single byte count.
 */
public byte[] sendDirectCommand(byte cmd_code, byte[] cmd_data, byte val, byte count) throws G2KException, InterfaceException   {
       
        byte[] data;
        short respLen;

        Cmd.resetBuffers();                         //resetting Buffer
        Cmd.setCommand(cmd_code);
        
        Cmd.addParam(cmd_data);                      // cmd_data param
        Cmd.addParam(val);                           //val param
        Cmd.addParam(count);                        // count param
        
        protocol.sendCommand(Cmd, mDefTimeouts, mDefTimeouts);   //Sending command to Protocol

        respLen = (short) Cmd.getDataBuffSize();
        
        data = null;
        if (respLen > 0) {
            data = Cmd.getBytesParam(respLen);      //reading bytes to data
        }
        return data;            //returning data in bytes
    }

/**
 * Appends mode, key, data, count in that order with both key and data as arrays.
 */
public byte[] sendDirectCommand(byte cmd_code,  byte mode, byte[] key, byte[] data, byte count) throws G2KException, InterfaceException {
    
        byte[] respData;
        short respLen;
        
        Cmd.resetBuffers();               // resetting CommandObject buffer
        Cmd.setCommand(cmd_code);          //setting command 
        
        Cmd.addParam(mode);             //adding mode
        Cmd.addParam(key);             //adding key
        Cmd.addParam(data);            //adding data
        Cmd.addParam(count);         //adding count
        
        protocol.sendCommand(Cmd, mDefTimeouts, mDefTimeouts);    //sending command to protocol
        
        respLen = (short) Cmd.getDataBuffSize();
        
        respData = null;
        
        if (respLen > 0){
            respData = Cmd.getBytesParam(respLen);     //getting data to buffer
        }
        
        return respData;        //returning data
    }
   
/**
 * Same order as the overload above but data is a single byte; which of the mode/key/data/count
 * overloads runs is fixed at compile time by whether key and data are passed as byte or byte[].
 */
public byte[] sendDirectCommand(byte cmd_code, byte mode, byte[] key, byte data, byte count) throws G2KException, InterfaceException {
        
        byte[] respData;
        short respLen;
        
        Cmd.resetBuffers();               // Reseeting CommandObject buffer
        
        Cmd.setCommand(cmd_code);            // setting command
        
        Cmd.addParam(mode);               // adding mode
        Cmd.addParam(key);                // adding key
        Cmd.addParam(data);               // adding data
        Cmd.addParam(count);              // adding count
     
        protocol.sendCommand(Cmd, mDefTimeouts, mDefTimeouts);      //sending command to Protocol
        
        respLen = (short) Cmd.getDataBuffSize();            //respLen equals data size
 
        respData = null;
        
        if (respLen > 0){
            respData = Cmd.getBytesParam(respLen);      //getting bytes to Data buffer
        }
        
        return respData;       // returning data
}     

   /**
    * Appends code, addr, dataLength and then data; dataLength is sent as passed, so it is up to
    * the caller to keep it consistent with data.length.
    */
   public byte[] sendDirectCommand(byte cmd_code, byte code, byte addr, byte dataLength, byte[] data) throws G2KException, InterfaceException {
        
        byte[] respData;
        short respLen;
        
        Cmd.resetBuffers();     //reseting CommandObject buffer  
        
        Cmd.setCommand(cmd_code);  //setting command into Command buffer
        
        Cmd.addParam(code);  //adding code
        Cmd.addParam(addr);  //adding address
        Cmd.addParam(dataLength);  //adding dataLength to param
        Cmd.addParam(data); //setting param data
        
        protocol.sendCommand(Cmd, mDefTimeouts, mDefTimeouts);  //sending command block to protocol
        
        respLen = (short) Cmd.getDataBuffSize();   //respLen equals DataBuffSize
        
        respData = null;   //setting respData to null
        
        if (respLen > 0){
           respData = Cmd.getBytesParam(respLen); //getting data in bytes to Response buffer
        }
        
        return respData;
        
    }
   
   /**
    * Variant with a single key byte and a data array, appended as mode, key, data, count.
    */
   public byte[] sendDirectCommand(byte cmd_code, byte mode, byte key, byte[] data, byte count) throws G2KException, InterfaceException {
        
        byte[] respData;
        short respLen;
        
        Cmd.resetBuffers();             //Reseting CommandObject buffer
        
        Cmd.setCommand(cmd_code);                  
        
        Cmd.addParam(mode);              // setting param mode
        Cmd.addParam(key);               // setting param key
        Cmd.addParam(data);              // setting param data
        Cmd.addParam(count);             // setting param count
        
        protocol.sendCommand(Cmd, mDefTimeouts, mDefTimeouts);        //sending command to protocol
        
        respLen = (short) Cmd.getDataBuffSize();            // setting respLen equals DataBuffSize
        respData = null;                    //setting respData to null    
        if (respLen > 0){
            respData = Cmd.getBytesParam(respLen);  //getting bytes to respData
        }
        
        return respData;    // returning data in bytes
}
   
	   /**
	    * Sends command 0x43 with the bitrate byte and parses the reply in a fixed layout, ignoring
	    * the reported buffer size: 2 bytes ATQ, 1 byte SAK, 1 length byte, then that many UID
	    * bytes. For a 4-byte UID the reply is 2+1+1+4 = 8 bytes.
	    */
	   public CardInfosA rdPiccActivateIdle(byte br) throws G2KException, InterfaceException {
	        // variables
	        
	        CardInfosA card_infos;
	        byte uid_len;
	     
	        Cmd.resetBuffers();
	        Cmd.setCommand((byte)0x43);   //RD_PICC_ActivateIdle
	        Cmd.addParam(br);               //adding Br to param

	        protocol.sendCommand(Cmd, mDefTimeouts, mDefTimeouts);   //sending  Cmd to protocol

	        // reading returned response and filling CardInfo structure 

	        card_infos = new CardInfosA();

	        card_infos.atq = Cmd.getBytesParam(2);                         // atq response
	        card_infos.sak = Cmd.getByteParam();                           // sak response

	        // The length byte read here decides how many bytes the next line consumes as the UID.
	        uid_len = Cmd.getByteParam();                                   // returned uid length
	        card_infos.uid = Cmd.getBytesParam(uid_len);                   // uid value

	        // Copies the result into the static fields so getAtq and other code can read it after
	        // this call returns.
	        Atq = card_infos.atq;
	        Sak = card_infos.sak;
	        Uid = card_infos.uid;
	        // Logs in decimal array form; the SAK is printed as a signed byte here and below, e.g.
	        // 0x88 prints as -120.
	        Log.i("Host2GemTag class", Arrays.toString(card_infos.atq));
	        Log.i("Host2GemTag class", String.valueOf(card_infos.sak));
	        Log.i("Host2GemTag class", Arrays.toString(card_infos.uid));

	        // Logs the same values again with ATQ and UID in hex.
	        Log.i("Host2GemTag class","Data in HEX Format: ");

	        Log.i("Host2GemTag class",HexConversions.bytesToHex(Atq));
	        Log.i("Host2GemTag class",String.valueOf(Sak));
	        Log.i("Host2GemTag class",HexConversions.bytesToHex(Uid));

	        return card_infos;
	    }


	    /**
	     * Sends command 0x44 with bitrate, UID length and UID; uidlen is sent as given rather than
	     * derived from fUid. The reply is read as a 2-byte ATQ into static Atq and one byte into
	     * the static sak array, leaving Uid and Sak unchanged, and results go to standard output
	     * rather than the Android log.
	     */
	    public void rdPiccActivateWakeup(byte br, byte uidlen, byte[] fUid) throws G2KException, InterfaceException {

	        Cmd.resetBuffers();           // resetting CommandObject object

	        Cmd.setCommand((byte)0x44);   //RD_PICC_ActivateWakeup

	        Cmd.addParam(br);             // transmission/reception bitrate
	        Cmd.addParam(uidlen);         // length of uid
	        Cmd.addParam(fUid);           // uid value

	        protocol.sendCommand(Cmd, mDefTimeouts, mDefTimeouts);   //sending Command to protocol

	        // reading Atq and SAK response values

	        Atq = Cmd.getBytesParam(2);
	        sak = Cmd.getBytesParam(1);

	        System.out.println("SAK: " + Arrays.toString(sak));
	        System.out.println("ATQ: " + Arrays.toString(Atq));

	    }
     
    /**
     * code is appended only when cmd_data is non-null, while len and the data are always appended,
     * so for null data the frame starts with the length. len is narrowed to short, e.g. 70000
     * becomes 4464.
     */
    public byte[] sendDirectCommand(byte cmd_code, byte code, byte[] cmd_data, int len) throws G2KException, InterfaceException {

        byte[] data;
        Cmd.resetBuffers();

        Cmd.setCommand(cmd_code);

        if (cmd_data != null) {
            Cmd.addParam(code);                     // code param

        }
        Cmd.addParam((short) len);                  // len param

        // The two-argument addParam receives the same narrowed length as the length parameter
        // above.
        Cmd.addParam(cmd_data, (short) len);        // data param

        protocol.sendCommand(Cmd, mDefTimeouts, mDefTimeouts);

        short respLen = (short) Cmd.getDataBuffSize();
        data = null;
        if (respLen > 0)
            data = Cmd.getBytesParam(respLen);      // response data
        return data;
    }
    
    /**
     * Unlike the int-length overload above, code is always appended, followed by data_len and then
     * send_data limited by data_len.
     */
    public byte[] sendDirectCommand(byte cmd_code, byte code, byte[] send_data, short data_len) throws G2KException, InterfaceException {

        byte[] resp_data;
        short resp_len;
        
        Cmd.resetBuffers();
        
        Cmd.setCommand(cmd_code);
        
        Cmd.addParam(code);

        Cmd.addParam(data_len);
        
        Cmd.addParam(send_data, data_len);
        
        protocol.sendCommand(Cmd, mDefTimeouts, mDefTimeouts);
        
        resp_len = (short) Cmd.getDataBuffSize();
        
        resp_data = null;
        if (resp_len > 0)
            resp_data = Cmd.getBytesParam(resp_len);    //response data
        return resp_data;
    }



    /**
     * The length parameter is added only for non-null data, but the data call always runs with the
     * narrowed length.
     */
    public byte[] sendDirectCommand(byte cmd_code, byte[] cmd_data, int len) throws G2KException, InterfaceException {
       
        byte[] resp_data;
        short resp_len;

        Cmd.resetBuffers();
        Cmd.setCommand(cmd_code);
       
        if (cmd_data != null)
            Cmd.addParam((short)len);
        
        Cmd.addParam(cmd_data, (short)len);
         
        protocol.sendCommand(Cmd, mDefTimeouts, mDefTimeouts);
        
        resp_len = (short) Cmd.getDataBuffSize();
        resp_data = null;
        if (resp_len > 0)
            resp_data = Cmd.getBytesParam(resp_len);
        return resp_data;
    }

    /**
     * A call such as sendDirectCommand((byte)0x10, 5) resolves to this overload because the
     * literal 5 is an int; reaching the short or byte variants below needs an explicit cast.
     */
    public byte[] sendDirectCommand(byte cmd_code, int val) throws G2KException, InterfaceException   {

        byte[] data;
        short respLen;
        
        Cmd.resetBuffers();
        Cmd.setCommand(cmd_code);
        Cmd.addParam(val);
        
        protocol.sendCommand(Cmd, mDefTimeouts, mDefTimeouts);
        
        respLen = (short) Cmd.getDataBuffSize();
        data = null;
        if (respLen > 0)
            data = Cmd.getBytesParam(respLen);
        return data;
    }  
    
    /**
     * Appends dsi and then dri, each through the int overload of addParam.
     */
    public byte[] sendDirectCommand(byte cmd_code, int dsi, int dri) throws G2KException, InterfaceException  {

        byte[] data;
        short respLen;

        Cmd.resetBuffers();
        Cmd.setCommand(cmd_code);
        Cmd.addParam(dsi);
        Cmd.addParam(dri);

        protocol.sendCommand(Cmd, mDefTimeouts, mDefTimeouts);

        respLen = (short) Cmd.getDataBuffSize();
        data = null;
        if (respLen > 0)
            data = Cmd.getBytesParam(respLen);
        return data;
    }
    
    /**
     * Appends the short s followed by the single byte len.
     */
    public byte[] sendDirectCommand(byte cmd_code, short s, byte len) throws G2KException, InterfaceException {

        byte[] data;
        short respLen;

        Cmd.resetBuffers();
        Cmd.setCommand(cmd_code);
        Cmd.addParam(s);
        Cmd.addParam(len);

        protocol.sendCommand(Cmd, mDefTimeouts, mDefTimeouts);

        respLen = (short) Cmd.getDataBuffSize();
        data = null;
        if (respLen > 0)
            data = Cmd.getBytesParam(respLen);
        return data;
    }
    
    /**
     * Sends a single short parameter; the encoded width is whatever the short overload of addParam
     * writes.
     */
    public byte[] sendDirectCommand(byte cmd_code, short cmd_data) throws G2KException, InterfaceException {

        byte[] data;
        short respLen;

        Cmd.resetBuffers();
        Cmd.setCommand(cmd_code);
        Cmd.addParam(cmd_data);

        protocol.sendCommand(Cmd, mDefTimeouts, mDefTimeouts);

        respLen = (short) Cmd.getDataBuffSize();
        data = null;
        if (respLen > 0)
            data = Cmd.getBytesParam(respLen);
        return data;
    } 
    
    /**
     * Sends a single byte parameter.
     */
    public byte[] sendDirectCommand(byte cmd_code, byte cmd_data) throws G2KException, InterfaceException{

        byte[] data;
        short respLen;
        
        Cmd.resetBuffers();
        Cmd.setCommand(cmd_code);
        Cmd.addParam(cmd_data);
        
        protocol.sendCommand(Cmd, mDefTimeouts, mDefTimeouts);
        
        respLen = (short) Cmd.getDataBuffSize();
        data = null;
        if (respLen > 0)
            data = Cmd.getBytesParam(respLen);
        return data;
    }
 
    /**
     * Appends two single bytes, cmd_data then val.
     */
    public byte[] sendDirectCommand(byte cmd_code, byte cmd_data, byte val) throws G2KException, InterfaceException   {
       
        byte[] data;
        short respLen;
        
        Cmd.resetBuffers();
        Cmd.setCommand(cmd_code);
        Cmd.addParam(cmd_data);
        Cmd.addParam(val);
        
        protocol.sendCommand(Cmd, mDefTimeouts, mDefTimeouts);
        
        respLen = (short) Cmd.getDataBuffSize();
        data = null;
        if (respLen > 0)
            data = Cmd.getBytesParam(respLen);
        return data;
    }  
    
    /**
     * Appends one byte and then a byte array.
     */
    public byte[] sendDirectCommand(byte cmd_code, byte cmd_data, byte[] data) throws G2KException, InterfaceException {

        byte[] resp_data;
        short resp_len;

        Cmd.resetBuffers();
        Cmd.setCommand(cmd_code);
        Cmd.addParam(cmd_data);
        Cmd.addParam(data);
        
        protocol.sendCommand(Cmd, mDefTimeouts, mDefTimeouts);
        
        resp_len = (short) Cmd.getDataBuffSize();
        resp_data = null;
        if (resp_len > 0)
            resp_data = Cmd.getBytesParam(resp_len);
        return resp_data;
    }

    /**
     * Appends a short, a length byte and then the array; len is sent as given, not taken from
     * data.length.
     */
    public byte[] sendDirectCommand(byte cmd_code, short cmd_data, byte len, byte[] data) throws G2KException, InterfaceException   {

        byte[] resp_data;
        short resp_len;
        
        Cmd.resetBuffers();
        Cmd.setCommand(cmd_code);
        Cmd.addParam(cmd_data);
        Cmd.addParam(len);
        Cmd.addParam(data);
        
        protocol.sendCommand(Cmd, mDefTimeouts, mDefTimeouts);
        
        resp_len = (short) Cmd.getDataBuffSize();
        resp_data = null;
        if (resp_len > 0)
            resp_data = Cmd.getBytesParam(resp_len);
        return resp_data;
    }   
 
    /**
     * Same as the overload above except the first parameter is one byte instead of a short.
     */
    public byte[] sendDirectCommand(byte cmd_code, byte cmd_data, byte len, byte[] data) throws G2KException, InterfaceException   {

        byte[] resp_data;
        short resp_len;

        Cmd.resetBuffers();
        Cmd.setCommand(cmd_code);
        Cmd.addParam(cmd_data);
        Cmd.addParam(len);
        Cmd.addParam(data);
        
        protocol.sendCommand(Cmd, mDefTimeouts, mDefTimeouts);
        
        resp_len = (short) Cmd.getDataBuffSize();
        resp_data = null;
        if (resp_len > 0)
            resp_data = Cmd.getBytesParam(resp_len);
        return resp_data;
    }

    /**
     * Appends the array first and the length byte after it, the reverse of the two overloads
     * above.
     */
    public byte[] sendDirectCommand(byte cmd_code, byte[] cmd_data, byte len) throws G2KException, InterfaceException   {

        byte[] resp_data;
        short resp_len;

        Cmd.resetBuffers();
        Cmd.setCommand(cmd_code);
        Cmd.addParam(cmd_data);
        Cmd.addParam(len);

        protocol.sendCommand(Cmd, mDefTimeouts, mDefTimeouts);
        
        resp_len = (short) Cmd.getDataBuffSize();
        resp_data = null;
        if (resp_len > 0)
            resp_data = Cmd.getBytesParam(resp_len);
        return resp_data;
    }
    
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//  PROTOCOL INTERFACE                                                                                         //
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	
	public void connect(UsbDeviceConnection usbDeviceConnection, UsbEndpoint writeEP, UsbEndpoint readEP) throws InterfaceException {
		// The USB HID interface is built first because the protocol is constructed over it;
		// calling connect again replaces both objects.
		readerInterface = new USBHIDInterface(usbDeviceConnection, writeEP, readEP);

        // start protocol
		protocol = new BlockFramingProtocol(readerInterface);
	}
	         
	public void disconnect() throws InterfaceException {

	}

	public ProtocolBase getProtocol(){
		return protocol;
	}
	

	
	/**
	 * ACK and DESELECT share the value 0x00 and R_BLOCK_WTX is a short while S_BLOCK_WTX is a
	 * byte, so each value only has meaning together with its block type.
	 */
	public static final byte R_BLOCK_ACK   =0x00;
	public static final byte R_BLOCK_NACK  =0x01;
    public static final short R_BLOCK_WTX   =0x10;
    public static final byte S_BLOCK_DESELECT =0x00;
    public static final byte S_BLOCK_WTX   =0x30;       
	
	/**
	 * Filled only by rdPiccActivateWakeup with a one-byte array; separate from the Sak byte field
	 * and null until a wakeup activation has run.
	 */
	public static byte[] sak=null;
	}
