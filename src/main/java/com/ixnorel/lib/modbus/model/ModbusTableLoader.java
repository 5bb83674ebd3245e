package com.ixnorel.lib.modbus.model;

import com.ixnorel.lib.modbus.model.ModbusField.ATTRIBUTE;
import com.ixnorel.lib.modbus.model.ModbusField.FIELD_TYPE;
import com.ixnorel.lib.modbus.model.ModbusField.MODBUS_TYPE;
import com.ixnorel.lib.modbus.model.ModbusField.USER_TYPE;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

/**
 * Reads a device's Modbus table: one line per group, subgroup or field, in table order, so a
 * GROUP is followed by its fields up to the next GROUP. Lines starting with '#' and blank lines
 * are skipped. Columns, separated by ';':
 * type;name;address;modbus type;user type;map strings;min;max;step;unit;attributes;default
 * Map strings and attributes are separated by '|'; empty numbers are 0 (step 1); the address is
 * decimal or 0x hex; the default column is the device's own value and is not read here.
 */
public class ModbusTableLoader {
	private final List<ModbusField> mFields = new ArrayList<ModbusField>();

	public ModbusTableLoader(Reader reader) {
		BufferedReader br = new BufferedReader(reader);
		int lineNr = 0;
		try {
			String line;
			while ((line = br.readLine()) != null) {
				lineNr++;
				if (line.isBlank() || line.startsWith("#")) continue;
				String[] c = Arrays.copyOf(line.split(";", -1), 12);
				for (int i = 0; i < c.length; i++) c[i] = c[i] == null ? "" : c[i].trim();
				EnumSet<ATTRIBUTE> attributes = EnumSet.noneOf(ATTRIBUTE.class);
				for (String a : split(c[10])) attributes.add(ATTRIBUTE.valueOf(a));
				mFields.add(new ModbusField(FIELD_TYPE.valueOf(c[0]), c[1], c[2].isEmpty() ? 0 : Integer.decode(c[2]),
						c[3].isEmpty() ? MODBUS_TYPE.UNDEFINED : MODBUS_TYPE.valueOf(c[3]),
						c[4].isEmpty() ? USER_TYPE.UNDEFINED : USER_TYPE.valueOf(c[4]), split(c[5]),
						number(c[6], 0), number(c[7], 0), number(c[8], 1), c[9], attributes));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("Modbus table line " + lineNr + ": " + e.getMessage(), e);
		}
	}

	private static List<String> split(String s) {
		return s.isEmpty() ? new ArrayList<String>() : Arrays.asList(s.split("\\|"));
	}

	private static double number(String s, double empty) {
		return s.isEmpty() ? empty : Double.parseDouble(s);
	}

	/**
	 * All lines of the table, in table order.
	 */
	public List<ModbusField> getFields() {
		return mFields;
	}
}
