/*
 * Abstract base for reader drivers in which almost every card and reader command throws
 * MethodNotSupportedException, so a subclass overrides only what its hardware supports and callers
 * get that exception for the rest. A few members work on their own: rdPcdConfig does nothing,
 * getProtocol returns null, and rdHostCodeKey expands a 6-byte key into a 12-byte coded form.
 * setRFScan, getRFScan and setRFScanTime build command codes and pass them to execCommand, so they
 * only work once a subclass overrides execCommand; otherwise they throw the same exception. The
 * constants give card types, request codes and key selectors.
 */
package com.g2k.api.android;

import com.g2k.api.android.exceptions.G2KException;
import com.g2k.api.android.exceptions.MethodNotSupportedException;

/**
 * This class is the base class for all Level0 Implementation.
 * <P>Every method is implemented as a void in order to raise a MethodNotSupportedException if unsupported.
 * 
 * This base class contains also impelementation-independent methods. 
 */
public abstract class Host2RD {
	/**
	 * Card-type codes, declared short like the card_type parameter of rdPcdSetCardType.
	 */
	public final static short CTYPE_ISO14443TYPE_A	=   1;
	public final static short CTYPE_ISO14443TYPE_B	=   2;
	public final static short CTYPE_ISO15693		=   3;
	public final static short CTYPE_ICODE1			=   4;

	/**
	 * Request codes for the req_code argument of rdMfPiccRequest, whose Javadoc lists them, naming
	 * the idle one PICC_REQIDL.
	 */
	public final static byte PICC_REQALL			=	(byte)0x52;	
	public final static byte PICC_REQIDLE			=	(byte)0x26;
	/**
	 * Key selectors, byte-valued like the auth_mode arguments of the authentication methods.
	 */
	public final static byte USE_KEY_A				=	(byte)0x60;
	public final static byte USE_KEY_B				=	(byte)0x61;
	
	// Level 1 Commands
	/**
	 * Read the content of the configuration flash of the reader in the RAM.
	 * @throws G2KException .
	 */
	public void rdPcdConfig() throws G2KException{
	}
	/**
	 * Collects a TypeA PICC ATQ
	 * @param req_code (PICC_REQIDL,PICC_REQALL)
	 * @return The Card's ATQ
	 */
	public byte[] rdMfPiccRequest(byte req_code) throws G2KException{
		// Like every stub here it throws instead of returning, so a subclass that does not
		// override it reports the operation as unsupported rather than handing back an empty
		// answer. rdPcdConfig is the exception: its empty body makes it succeed silently.
		throw new MethodNotSupportedException ();	
	}
	public byte[] rdMfPiccAnticoll(byte bcnt)  throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	/**
	 * Send the selected TypeA PICC SAK.
	 * @param snr 4 bytes Snr
	 * @return SAK and CT.
	 * @throws G2KException
	 */
	public byte[] rdMfPiccSelect(byte[] snr)  throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	/**
	 * Expands the first 6 bytes of uncoded into 12 bytes, two per input byte, high nibble first.
	 * Each output byte holds one nibble in its low half and that nibble's complement in its high
	 * half. uncoded needs at least 6 bytes or the loop throws ArrayIndexOutOfBoundsException, and
	 * bytes past index 5 are ignored. It touches no reader state, so it works on any subclass.
	 */
	public byte[] rdHostCodeKey(byte[] uncoded){
		byte[] coded=new byte[12];
		short cnt=0;
		byte hn,ln;
		
		for (cnt=0;cnt<6;cnt++)
		{
			ln=(byte)(uncoded[cnt] & 0x0F);
			// The mask after the shift drops the sign bits that >> copies in for bytes of 0x80 and
			// above, which keeps hn in 0..15.
			hn=(byte)((uncoded[cnt]>>4) & 0x0F);
			// Example for 0xA5: hn=0xA and ln=0x5 give coded[0]=0x5A and coded[1]=0xA5. For 0xFF,
			// both outputs are 0x0F. Masking ~ln with 0x0F keeps the complement to 4 bits before
			// it is shifted into the high half.
			coded[cnt*2+1]=(byte)((((byte)(~ln&0x0F))<< 4)|ln);
			// Writing the high nibble at the even index puts it ahead of the low nibble in the
			// output.
			coded[cnt*2]=(byte)((((byte)(~hn&0x0F))<< 4)|hn);
		}
		return coded;
	}
	public void rdMfPiccAuthKey(byte auth_mode,byte[] snr,byte[] keys,byte sector)  throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public byte[] rdMfPiccRead(byte addr)  throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public void rdMfPiccWrite(byte addr,byte[] data)  throws G2KException{
		throw new MethodNotSupportedException ();
	}
	public void rdMfPiccValue(byte dd_mode, byte addr, byte[] value,byte trans_addr)  throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public void rdPcdRfReset(int msDelay) throws G2KException {
		throw new MethodNotSupportedException ();	
	}
	/**
	 * Switches on the activ antenna slave class (reader has to be an active antenna master). 
	 * @throws G2KException
	 */
	public void rdActiveAntennaSlaveConfig() throws G2KException {
		throw new MethodNotSupportedException ();	
	}	
	/**
	 * Switches on the activ antenna master class.
	 * @throws G2KException
	 */
	public void rdActiveAntennaMasterConfig() throws G2KException {
		throw new MethodNotSupportedException ();	
	}
	public void rdPcdSetDefaultAttrib() throws G2KException {
		throw new MethodNotSupportedException ();	
	}
	public void rdPcdSetAttrib(byte DSI, byte DRI) throws G2KException {
		throw new MethodNotSupportedException ();	
	}
	/**
	 * The method is void, so an override can only hand back its results by filling the five passed
	 * arrays.
	 */
	public void rdPcdGetAttrib(byte[] FSCImax, byte[] FSDImax, byte[] DSsupp, byte[] DRsupp, byte[] DREQDS) throws G2KException {
		throw new MethodNotSupportedException ();	
	}
	/**
	 * The method is void, so the answer can only reach the caller through the atq array it passes
	 * in.
	 */
	public void rdPiccCommonRequest(byte req_code,byte[] atq)  throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public byte[] rdPiccCascAnticoll(byte select_code, byte bcnt,byte[] snr)  throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public byte[] rdPiccCascSelect(byte select_code,byte[] snr,byte[] sak) throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	/**
	 * Unlike rdPiccActivateWakeup, which must write into caller arrays, this returns its results
	 * as one CardInfosA object.
	 */
	public CardInfosA rdPiccActivateIdle(byte br) throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public CardInfosA rdPiccActivateIdleLoop(byte br,byte sec) throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	/**
	 * The method is void, so an override can report card data only by writing into atq, sak and
	 * uid.
	 */
	public void rdPiccActivateWakeup(byte br,byte[] atq,byte[] sak,byte[] uid) throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public void rdMfPiccAuth(byte auth_mode,byte key_sector,byte block) throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public void rdMfPiccAuthE(byte auth_mode, byte[] snr, byte key_sector, byte block) throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public void rdPcdLoadKeyE2(byte key_type,byte sector,byte[] uncoded_keys) throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public byte[] rdPiccCommonRead(byte cmd,byte addr,byte datalen) throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public void rdPiccWrite4(byte addr,byte[] data) throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public void rdPiccCommonWrite(byte cmd,byte addr,byte datalen,byte[] data) throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public void rdMfPiccValueDebit(byte dd_mode, byte addr,byte[] value) throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public byte[] rdPiccExchangeBlock(byte[]  send_data,boolean append_crc,long timeout) throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public void rdMfPiccHalt() throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public byte[] requestATS(byte ParameterByte) throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public byte[] sendAPDU(byte[] data, short frame_size, byte CID, byte NAD, byte sendCID, byte sendNAD, byte[] blockNum, int tmoTimeOut) throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public byte[] reset14443_4Card(byte sendCID, byte CID) throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public void rdPcdReset() throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public byte[] rdExchangeByteStream(byte Cmd,byte[] send_data,short send_bytelen) throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public void rdPcdSetTmo(long numberOfEtus) throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public void rdPcdInitializeE2() throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public void rdReadWord(long address,byte[] value) throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public byte[] rdPcdGetSnr() throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public byte[] rdPcdReadE2(short startaddr) throws G2KException{	
		throw new MethodNotSupportedException ();	
	}
	public void rdPcdWriteE2(short startaddr, byte[] data) throws G2KException{	
		throw new MethodNotSupportedException ();	
	}
	public void rdPcdSetIdleMode() throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public String rdPcdGetFwVersion() throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public byte rdPcdGetRicVersion() throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public void rdDbgTrigger(byte enableTrigger) throws G2KException{	
		throw new MethodNotSupportedException ();	
	}
	public void rdHostTransTmrStart() throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public void rdHostTransTmrStop(long ms) throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public long rdHostGetExecutionTime() throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public void rdSetNrLengthBytes(byte NrLengthBytes) throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public void rdSetCheckSumCalc(char mode) throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public void rdSwitchLED(byte on_off) throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public void rdPcdClearIdleMode() throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public void rdStartDownload() throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public void rdGetOnlineStatus() throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public void rdWriteRC(byte addr, byte value) throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public byte rdReadRC(byte addr) throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public void rdWriteMultiple(byte[] addr_value,short len) throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public byte[] rdReadMultiple(short len) throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public byte[] rdRicTestPcd() throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public byte[] rdRicTestPicc() throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public byte[] rdRicTestFlashNr() throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public byte[] rdRicTestCommunication() throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public long SetTimeOuts(long newTimeouts) throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public byte[] rdPiccExchangeByteStream(byte Cmd,byte[] send_data) throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public void setPeriferialState(byte DevIndex,byte DevState) throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public byte[] pingReader(byte[] data) throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public void ISO4PPSRequest(byte cid, byte dsi, byte dri) throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	/**
	* Loads a crypto keyset.
	* @param ksID Identifier for Keyset (PICC specific)
	* @param KeySet Byte-Array with the keyset
	* @throws G2KException .
	*/
	public void rdLoadKeySet(byte ksID, byte[] KeySet) throws G2KException{
		throw new MethodNotSupportedException ();	
	}
	public byte[] pcdISO14443TypeBCommonRequest(byte req,byte afi,byte slots)  throws G2KException{
		throw new MethodNotSupportedException ();
	}
	// cid=0 if not used
	public byte[] pcdISO14443TypeBAttrib(byte[] pupi,byte brPCDtoPICC,byte brPICCtoPCD,byte protocolType,byte cid,byte[] inf_field)  throws G2KException{
		throw new MethodNotSupportedException ();
	}
	public CardInfosB pcdISO14443TypeBRequestIdle(byte afi,byte slots)  throws G2KException{
		throw new MethodNotSupportedException ();
	}
	public byte[] pcdISO14443TypeBRequesWakeUp(byte afi,byte slots)  throws G2KException{
		throw new MethodNotSupportedException ();
	}
	public byte[] pcdISO14443TypeBSlotMarker(byte slot_number)  throws G2KException{
		throw new MethodNotSupportedException ();
	}
	
	public void pcdISO14443TypeBHalt(byte[] pupi)  throws G2KException{
		throw new MethodNotSupportedException ();
	}

	
	public void pcdLoadConfig(short offset)  throws G2KException{
		throw new MethodNotSupportedException ();
	}	
	public void rdPcdSetCardType(short card_type)  throws G2KException{
		throw new MethodNotSupportedException ();
	}
	/**
	 * Execute the given command-code on the reader with the given command-data.
	 * Please check for your readers firmware before execution. There can be an unsupported or
	 * unsecure Behaviour.
	 * 
	 * @param cmd_code 1 Byte Command-code to execute.
	 * @param cmd_data n bytes cmd-data-array for each command-code.
	 */
	public byte[] execCommand(byte cmd_code, byte[] cmd_data) throws G2KException {
		// The RF scan helpers at the end of this class go through this method. While it throws
		// here they throw too, so a subclass must override it for them to work.
		throw new MethodNotSupportedException ();
	}
	
	/**
	 * This has the same signature as execCommand, but the RF scan helpers do not call it.
	 */
	public byte[] sendDirectCommand(byte cmd_code, byte[] cmd_data)  throws G2KException{
		throw new MethodNotSupportedException ();
	}
	public void SetRCTimer(int SetTimer) throws G2KException{
		throw new MethodNotSupportedException ();
	}
	/**
	 * The base returns null. Callers of a subclass that does not override this get no protocol
	 * object to set timeouts on or send commands through, so check for null.
	 */
	public ProtocolBase getProtocol(){
		return null;
	}
	
	/**
	 * Sends 0xE0 when yes is true and 0xE1 when it is false, with no command data, and ignores any
	 * response from execCommand.
	 */
	public void setRFScan(boolean yes) throws G2KException{
		byte cmd_code;
		
		if (yes)
			cmd_code = (byte) 0xE0;
		else
			cmd_code = (byte) 0xE1;
		
		// Passing null as data means an execCommand override must accept a null cmd_data.
		execCommand(cmd_code, null);
	}
	
	/**
	 * Sends 0xE8 with no data and reads the first response byte as a flag.
	 */
	public boolean getRFScan() throws G2KException{
		byte cmd_code = (byte) 0xE8;
		byte[] resp;
		
		resp = execCommand(cmd_code, null);
		
		// Any nonzero first byte means true, for example 0x01 or 0xFF. The response must hold at
		// least one byte, because a null or empty array makes this line throw.
		return resp[0] != 0;
	}	
	
	/**
	 * Sends 0xE2 with a 4-byte block that carries ms little-endian in its first two bytes; bytes 2
	 * and 3 stay zero.
	 */
	public void setRFScanTime(short ms) throws G2KException{
		byte cmd_code = (byte) 0xE2;
		byte[] cmd_data = new byte[4];

		// Example: ms=500 (0x01F4) gives cmd_data[0]=0xF4 and cmd_data[1]=0x01. The byte cast
		// keeps only the low 8 bits of each value, so a negative ms such as -1 is sent as 0xFF
		// 0xFF.
		cmd_data[1] = (byte) (ms >> 8);
		cmd_data[0] = (byte) ms;
	
		execCommand(cmd_code, cmd_data);
	}	
}
