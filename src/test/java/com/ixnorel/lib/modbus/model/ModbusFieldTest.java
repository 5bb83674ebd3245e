/*
 * Checks how ModbusField converts between user values and 16-bit registers for each user type. It
 * also checks the four-register date layout of ModbusDateAndTime, and how ModbusTableLoader parses
 * semicolon-separated table text.
 */
package com.ixnorel.lib.modbus.model;

import static org.junit.jupiter.api.Assertions.*;

import com.ixnorel.lib.modbus.model.ModbusField.*;
import java.io.StringReader;
import java.util.*;
import org.junit.jupiter.api.Test;

class ModbusFieldTest {

	/**
	 * Builds a holding-register field at 0x10 with range -100 to 100, unit V and the given step.
	 * The map entries feed STRING_MAP and BITFIELD fields.
	 */
	static ModbusField field(USER_TYPE type, double step, String... map) {
		return new ModbusField(FIELD_TYPE.FIELD, "f", 0x10, MODBUS_TYPE.HOLD_REG, type, List.of(map), -100, 100, step, "V", null);
	}

	@Test
	void registersHoldTheUserValueDividedByTheStep() {
		ModbusField u16 = field(USER_TYPE.U16, 0.01);
		// 12.34 / 0.01 = 1234 in one register. Reading it back multiplies by the step, and the
		// string form appends a space and the unit.
		assertArrayEquals(new int[] { 1234 }, u16.toRegisters(12.34));
		u16.setRegisters(new int[] { 1234 });
		assertEquals(12.34, u16.getUserValue());
		assertEquals("12.34 V", u16.getUserValueAsString());

		ModbusField s16 = field(USER_TYPE.S16, 0.5);
		// -1.5 / 0.5 = -3, stored as the 16-bit two's complement 0xFFFD (65533) and read back as
		// signed.
		assertArrayEquals(new int[] { 0xFFFD }, s16.toRegisters(-1.5));
		s16.setRegisters(new int[] { 0xFFFD });
		assertEquals(-1.5, s16.getUserValue());

		ModbusField u32 = field(USER_TYPE.U32, 1);
		// U32 spans two registers with the high word first: 65538 = 1 * 65536 + 2, and two 0xFFFF
		// words give 4294967295.
		assertArrayEquals(new int[] { 1, 2 }, u32.toRegisters(65538));
		u32.setRegisters(new int[] { 0xFFFF, 0xFFFF });
		assertEquals(4294967295.0, u32.getUserValue());

		ModbusField map = field(USER_TYPE.STRING_MAP, 1, "Off", "On");
		// A map string becomes its index in the list, and a string not in the list is refused.
		assertArrayEquals(new int[] { 1 }, map.toRegisters("On"));
		assertThrows(IllegalArgumentException.class, () -> map.toRegisters("Maybe"));
		map.setRegisters(new int[] { 0 });
		assertEquals("Off", map.getUserValueAsString());

		ModbusField bits = field(USER_TYPE.BITFIELD, 1, "1:a", "2:b");
		// A BITFIELD keeps the raw register value, 3 with both bits set, and setting it adds no
		// attributes.
		bits.setRegisters(new int[] { 3 });
		assertEquals(3, bits.getUserValue());
		assertTrue(bits.getAttributes().isEmpty());
		// A field whose registers were never set does not report valid data.
		assertFalse(field(USER_TYPE.U16, 1).isDataValid());
	}

	@Test
	void datesTakeFourIec870Registers() throws Exception {
		Date date = ModbusDateAndTime.DATE_FORMATTER.parse("2024-02-29 23:59:58");
		int[] regs = ModbusDateAndTime.toRegisters(date);
		// The four registers hold the year within the century, then month and day packed as high
		// and low bytes, then hour and minute packed the same way, then the seconds in
		// milliseconds, so 58 s become 58000.
		assertArrayEquals(new int[] { 24, 0x021D, 0x173B, 58000 }, regs);
		assertEquals(date, ModbusDateAndTime.toDate(regs));
		ModbusField clock = field(USER_TYPE.IEC_TIME, 1);
		assertEquals(4, clock.getRegisterCount());
		clock.setRegisters(regs);
		assertEquals("2024-02-29 23:59:58", clock.getUserValueAsString());
	}

	@Test
	void tableLinesBecomeFieldsInOrder() {
		// Comment and blank lines are skipped, so four entries remain. Columns are separated by
		// semicolons, and attribute and map lists by |. Addresses may be hex or decimal, and an
		// empty step column gives a step of 1.
		String table = "# comment\n\nGROUP;Settings;;;;;;;;;IS_SETTINGS|REFRESH_ON_WRITE;\n"
				+ "SUBGROUP;Out\nFIELD;Mode;0x0014;HOLD_REG;STRING_MAP;Off|On;0;1;;;;1\n"
				+ "FIELD;Volts;16;IN_REG;U16;;0;60;0.01;V;;24\n";
		List<ModbusField> f = new ModbusTableLoader(new StringReader(table)).getFields();
		assertEquals(4, f.size());
		assertEquals(EnumSet.of(ATTRIBUTE.IS_SETTINGS, ATTRIBUTE.REFRESH_ON_WRITE), f.get(0).getAttributes());
		assertEquals(FIELD_TYPE.SUBGROUP, f.get(1).getFieldType());
		assertEquals(MODBUS_TYPE.UNDEFINED, f.get(1).getModbusType());
		assertEquals(0x14, f.get(2).getAddress());
		assertEquals(List.of("Off", "On"), f.get(2).getMapStrings());
		assertEquals(1, f.get(2).getStepSize());
		assertEquals(16, f.get(3).getAddress());
		assertEquals(0.01, f.get(3).getStepSize());
		assertEquals("V", f.get(3).getUnit());
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> new ModbusTableLoader(new StringReader("GROUP;a\nFIELD;b;0x1;HOLD;U16\n")));
		assertTrue(e.getMessage().contains("line 2"));
	}
}
