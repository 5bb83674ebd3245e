package com.ixnorel.lib.common.serial.model;

import jssc.SerialPort;

/**
 * Parity of a serial port; getValue() gives what jssc's SerialPort.setParams takes.
 */
public enum Parity {
	PARITY_NONE(SerialPort.PARITY_NONE);

	private final int mValue;

	private Parity(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}
}
