package com.ixnorel.lib.modbus.model;

/**
 * A firmware image loaded at startAddr; its identification objects sit at infoOffset within the
 * first maxLen bytes.
 */
public class Firmware {
	private final byte[] mImage;
	private final long mInfoOffset;
	private final long mMaxLen;

	public Firmware(byte[] image, long startAddr, long infoOffset, long maxLen) {
		mImage = image;
		mInfoOffset = infoOffset;
		mMaxLen = maxLen;
	}

	/**
	 * Empty for a blank image or one too short to hold the info block.
	 */
	public ModbusIdentification getFwIdentification() {
		int end = (int) Math.min(mImage.length, mMaxLen);
		return new ModbusIdentification(mImage, (int) mInfoOffset, end, Integer.MAX_VALUE);
	}
}
