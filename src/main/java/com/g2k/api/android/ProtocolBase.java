package com.g2k.api.android;

import com.g2k.api.android.exceptions.BadCRCException;
import com.g2k.api.android.exceptions.CmdStatusException;
import com.g2k.api.android.exceptions.G2KException;
import com.g2k.api.android.exceptions.InterfaceException;

/**
 * Holds per-instance transmit and receive timeouts. Subclasses supply the transport through
 * sendCommand and doCommunicationWork.
 */
public abstract class ProtocolBase {
	/**
	 *  Default timeout after which a Transmit-Operation is accepted as
	 *  finished. 
	 */
	public static long def_m_TxTimeout = 2000;
	/**
	 * Default timeout after which a Receive-Operation is accepted as
	 *  finished. 
	 */
	public static long def_m_RxTimeout = 2000;

	// Timeout for Tx and Rx Operations 
	long m_RxTimeout = def_m_RxTimeout;
	/**
	 * Copied from the static defaults when the instance is created. Later changes to
	 * def_m_RxTimeout or def_m_TxTimeout only affect instances created afterwards.
	 */
	long m_TxTimeout = def_m_TxTimeout;

	
    /** @brief Set receive time out while communication with the reader. 
     *	@param[in] RxTimeout the new receive timeout to set
     */
	public void setRxTimeout(long RxTimeout) {
		// No range check is made; zero or negative values are stored as given.
		m_RxTimeout = RxTimeout;
	}
	
    /** @brief Get the receive time out while communication with the reader. 
     * @return the current receive timeout
     */
	public long getRxTimeout() {
		return m_RxTimeout;
	}
	
    /** @brief Set transmit time out while communication with the reader
	 *  @param[in] TxTimeout the new transmit timeout to set
	 */    
	public void setTxTimeout(long TxTimeout) {
		m_TxTimeout = TxTimeout;
	}
	
    /** @brief Get the transmit time out while communication with the reader. 
     * @return the current transmit timeout
     */
	public long getTxTimeout() {
		return m_TxTimeout;
	}
	
	/**
	 * Gets the Reader-Interface
	 * @return It`s nit allowed to read or write bytes directly to the ReaderInterface while reader is in use. 
	 */
	public ReaderInterface getReaderInterface() {
		// Base default is null; callers must check before use.
		return null;
	}

	
	/**
	 * Timeouts are passed on every call. Nothing in this class reads m_RxTimeout or m_TxTimeout by
	 * itself.
	 */
	protected abstract void doCommunicationWork(CommandObject commandobject, long rxTimeout, long txTimeout)
			throws BadCRCException, InterfaceException, CmdStatusException;

	public abstract void sendCommand(CommandObject commandobject, long rxTimeout, long txTimeout)
			throws BadCRCException, InterfaceException, CmdStatusException;

	/**
	 * Resets the Interface
	 * @throws G2KException
	 */
	public abstract void resetProtocol() throws InterfaceException, G2KException;
}
