package com.ixnorel.lib.modbus.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * IEC 870-5 date and time in four holding registers, local time:
 * register 0 holds the year minus 2000, register 1 month (high byte) and day (low byte),
 * register 2 hours (high byte) and minutes (low byte), register 3 the milliseconds of the minute.
 */
public class ModbusDateAndTime {
	public static final int REGISTER_COUNT = 4;

	/** Text of IEC_TIME values, as written in settings files. */
	public static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static int[] toRegisters(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return new int[] {
				c.get(Calendar.YEAR) - 2000,
				((c.get(Calendar.MONTH) + 1) << 8) | c.get(Calendar.DAY_OF_MONTH),
				(c.get(Calendar.HOUR_OF_DAY) << 8) | c.get(Calendar.MINUTE),
				c.get(Calendar.SECOND) * 1000 + c.get(Calendar.MILLISECOND) };
	}

	public static Date toDate(int[] registers) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2000 + (registers[0] & 0xFF), (registers[1] >> 8) - 1, registers[1] & 0xFF,
				registers[2] >> 8, registers[2] & 0xFF, registers[3] / 1000);
		c.set(Calendar.MILLISECOND, registers[3] % 1000);
		return c.getTime();
	}
}
