package com.ixnorel.lib.common.serial.model;

import jssc.SerialPort;

/**
 * Number of data bits of a serial port; getValue() gives what jssc's SerialPort.setParams takes.
 */
public enum DataBits {
	DATABITS_8(SerialPort.DATABITS_8);

	private final int mValue;

	private DataBits(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}
}
