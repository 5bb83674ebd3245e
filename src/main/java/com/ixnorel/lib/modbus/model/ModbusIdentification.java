package com.ixnorel.lib.modbus.model;

import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

/**
 * Device identification objects (Modbus function 43/14): object id to text. Built from a list of
 * objects, each an id byte, a length byte and that many bytes of text, as a read device
 * identification response carries them and as the firmware's info block stores them.
 */
public class ModbusIdentification {
	private final TreeMap<Integer, String> mObjects = new TreeMap<Integer, String>();

	/**
	 * Reads objects from data[offset] until end, count objects or an id of 0xFF (erased flash).
	 */
	public ModbusIdentification(byte[] data, int offset, int end, int count) {
		while (count-- > 0 && offset + 2 <= end && (data[offset] & 0xFF) != 0xFF) {
			int id = data[offset] & 0xFF;
			int len = Math.min(data[offset + 1] & 0xFF, end - offset - 2);
			mObjects.put(id, new String(data, offset + 2, len, StandardCharsets.ISO_8859_1));
			offset += 2 + len;
		}
	}

	/**
	 * The text of an object, null when absent.
	 */
	public String getObject(int objectId) {
		return mObjects.get(objectId);
	}
}
