package com.ixnorel.lib.common.serial.model;

import jssc.SerialPort;

/**
 * Baud rate of a serial port; getValue() gives what jssc's SerialPort.setParams takes.
 */
public enum Baudrate {
	BAUDRATE_38400(SerialPort.BAUDRATE_38400);

	private final int mValue;

	private Baudrate(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}
}
