package com.ixnorel.lib.common.serial.model;

import jssc.SerialPort;

/**
 * Number of stop bits of a serial port; getValue() gives what jssc's SerialPort.setParams takes.
 */
public enum StopBits {
	STOPBITS_1(SerialPort.STOPBITS_1);

	private final int mValue;

	private StopBits(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}
}
