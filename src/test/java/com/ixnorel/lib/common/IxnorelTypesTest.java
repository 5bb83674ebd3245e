/*
 * Checks the Device enum in IxnorelTypes: its lookups by USB ids, bootloader id and name, the
 * Modbus field table it loads for the DCW20, its firmware entries and its bundled manual. A failed
 * lookup is expected to give Device.UNDEFINED, not null.
 */
package com.ixnorel.lib.common;

import static org.junit.jupiter.api.Assertions.*;

import com.ixnorel.lib.common.IxnorelTypes.Device;
import com.ixnorel.lib.modbus.model.ModbusField;
import com.ixnorel.lib.modbus.model.ModbusField.ATTRIBUTE;
import com.ixnorel.lib.modbus.model.ModbusField.FIELD_TYPE;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.jupiter.api.Test;

class IxnorelTypesTest {

	@Test
	void devicesAreFoundByVidPidBootloaderIdAndName() {
		// Ids may be given as ints or as hex strings, and lowercase a123 still finds the device.
		// The three-argument form also takes an interface number.
		assertEquals(Device.DCW20, Device.lookupVidPid(0xA123, 0x1977));
		assertEquals(Device.NEF210, Device.lookupVidPidMi("a123", "1979", "00"));
		assertEquals(Device.UNDEFINED, Device.lookupVidPid("A123", "FFFF"));
		assertEquals(Device.DCW20_TB, Device.lookupBootloaderId(0x0118));
		assertEquals(Device.UNDEFINED, Device.lookupBootloaderId(0x7777));
		// PS50-48 resolves to PS50, while the lowercase dcw20 finds nothing.
		assertEquals(Device.PS50, Device.lookupName("PS50-48"));
		assertEquals(Device.UNDEFINED, Device.lookupName("dcw20"));
	}

	@Test
	void dcw20TableLoadsItsGroupsAndFields() {
		List<ModbusField> fields = Device.DCW20.getTableLoader().getFields();
		// The table must open with a group entry and contain exactly six groups.
		assertEquals(FIELD_TYPE.GROUP, fields.get(0).getFieldType());
		long groups = fields.stream().filter(f -> f.getFieldType() == FIELD_TYPE.GROUP).count();
		assertEquals(6, groups);
		assertTrue(fields.stream().anyMatch(f -> f.getAttributes().contains(ATTRIBUTE.IS_SETTINGS)
				&& f.getAttributes().contains(ATTRIBUTE.IS_SHOW_LOAD_DEFAULT)));
		assertTrue(fields.stream().anyMatch(f -> f.getAttributes().contains(ATTRIBUTE.HIDEN)));
		// Every Modbus register type except UNDEFINED must be used by at least one field in the
		// table.
		for (ModbusField.MODBUS_TYPE t : ModbusField.MODBUS_TYPE.values())
			if (t != ModbusField.MODBUS_TYPE.UNDEFINED)
				assertTrue(fields.stream().anyMatch(f -> f.getModbusType() == t), t.toString());
		assertNull(Device.PS50.getTableLoader(), "the other tables stay absent");
	}

	@Test
	void everyFirmwareBuildsFromItsBlankImage() {
		// Each device's boot and main firmware, where present, must have an empty buffer, an
		// existing file and no identification object 2.
		for (Device d : Device.values()) {
			for (IxnorelTypes.FwInfo fw : new IxnorelTypes.FwInfo[] { d.getBootFw(), d.getMainFw() }) {
				if (fw == null) continue;
				assertEquals(0, fw.getBufferFw().length);
				assertTrue(fw.getFileFw().isFile());
				assertNull(fw.getIdentification().getObject(2));
			}
		}
	}

	@Test
	void dcw20ManualIsExtracted() throws Exception {
		// The manual is written out to a file whose text must begin with the PDF header. A device
		// without a manual gives null rather than a file.
		File manual = Device.DCW20.getFileManual();
		assertTrue(Files.readString(manual.toPath()).startsWith("%PDF"));
		assertFalse(Device.DCW20_TB.hasFileManual());
		assertNull(Device.DCW20_TB.getFileManual());
	}
}
