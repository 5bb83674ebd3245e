package com.ixnorel.lib.common.serial.model;

import java.util.List;

public interface ISerialPort {

    /**
     * Callbacks for changes in the list of available port names and for each completed read or
     * write.
     */
    public static interface Listener {
		public void onPortListUpdated(List<String> portNames);
		public void onBytesWritten(byte[] bytes);
		public void onBytesRead(byte[] bytes);
	}

	public boolean isOpen();
	
	/**
	 * Discards bytes waiting in the receive buffer; declares no exception, so failures are not
	 * reported.
	 */
	public void purgeRxBuffer();

	/**
	 * 
	 * @param portName name of the port such as COM3 or /dev/ttyUSB3...
	 * @throws SerialPortException
	 */
	public void open(String portName) throws SerialPortException;


	/**
	 * Set the port configuration
	 */
	public void setParams(Baudrate baudrate, DataBits dataBits, StopBits stopBit,
			Parity parity) throws SerialPortException;

	/**
	 * Close the port
	 * 
	 * @throws SerialPortException
	 */
	public void close() throws SerialPortException;

	/**
	 * Read one byte from the COM port
	 * 
	 * @param timeoutMs
	 *            timeout in milliseconds
	 * @return a byte
	 * @throws SerialPortException
	 */
	public byte readByte(int timeoutMs) throws SerialPortException;

	/**
	 * Read several bytes
	 * 
	 * @param numBytes
	 *            number of bytes to read
	 * @param timeoutMs
	 *            timeout in milliseconds
	 * @return an array of bytes
	 * @throws SerialPortException
	 */
	public byte[] readBytes(int numBytes, int timeoutMs)
			throws SerialPortException;

	/**
	 * Write several bytes
	 * 
	 * @param bytes bytes to write
	 * @throws SerialPortException
	 */
	public void writeBytes(byte[] bytes) throws SerialPortException;
	
	public String getPortName();

	/**
	 * Port names currently seen; an entry can be passed to open().
	 */
	public List<String> getPortNames();

	public void resetPort(String portName);

	public void addListener(Listener listener);

	public void removeListener(Listener listener);

}
