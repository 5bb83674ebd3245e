/*
 * Runs ModbusCtrl over two socat pseudo-terminal pairs. On /dev/ttyUSB92 the peer end is served by
 * a Python script that answers as a DCW20 with serial SN-4711. On /dev/ttyUSB93 the test plays the
 * device itself or stays silent. Fields come from the DCW20 table and are looked up by name, so
 * the tests depend on that table's names. startDevice runs before all tests and stop after them.
 * The shared port object is opened and closed within each test that uses it.
 */
package com.ixnorel.lib.modbus.ctrl;

import static org.junit.jupiter.api.Assertions.*;

import com.ixnorel.lib.common.IxnorelTypes.Device;
import com.ixnorel.lib.common.serial.ctrl.SerialPortJssc;
import com.ixnorel.lib.modbus.model.ModbusField;
import com.ixnorel.lib.modbus.model.ModbusField.MODBUS_TYPE;
import java.io.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.*;

/**
 * ModbusCtrl against the DCW20 stand-in on /dev/ttyUSB92, and against a port the test answers
 * itself (or leaves silent) on /dev/ttyUSB93.
 */
class ModbusCtrlTest {
	/**
	 * Holds every process started through start, both socat pairs and the script, so that stop can
	 * destroy and reap them all.
	 */
	static final List<Process> processes = new ArrayList<>();
	static SerialPortJssc serial;

	static Process start(String... cmd) throws IOException {
		// Stderr is merged into stdout, so the first line read from the script may come from
		// either stream.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		processes.add(p);
		return p;
	}

	static void socat(int n) throws Exception {
		start("socat", "pty,raw,echo=0,link=/dev/ttyUSB" + n, "pty,raw,echo=0,link=/tmp/ttyUSB" + n + "-peer");
		// Waits up to about 5 seconds for socat to create the peer link. It does not fail if the
		// link never appears; the later open or script start fails instead.
		for (int i = 0; i < 100 && !new File("/tmp/ttyUSB" + n + "-peer").exists(); i++) Thread.sleep(50);
	}

	@BeforeAll
	static void startDevice() throws Exception {
		socat(92);
		socat(93);
		Process device = start("python3", "stubs/dcw20_device.py", "/tmp/ttyUSB92-peer", "--serial", "SN-4711");
		// Blocks until the script prints its first line and checks its startup text, so no test
		// talks to the port before the script is serving.
		assertTrue(new BufferedReader(new InputStreamReader(device.getInputStream())).readLine().contains("stand-in"));
		serial = new SerialPortJssc();
	}

	@AfterAll
	static void stop() throws Exception {
		for (Process p : processes) {
			p.destroy();
			p.waitFor();
		}
	}

	static ModbusField field(String name) {
		// Throws NoSuchElementException if no field has exactly this name.
		return Device.DCW20.getTableLoader().getFields().stream().filter(f -> f.getName().equals(name)).findFirst().get();
	}

	@Test
	void readsAndWritesTheDcw20() throws Exception {
		ModbusCtrl ctrl = new ModbusCtrl(serial);
		List<String> events = new CopyOnWriteArrayList<>();
		ctrl.addListener(new ModbusCtrl.IModbusCtrl() {
			public void onPortOpen(boolean result) { events.add("open " + result); }
			public void onPortClose() { events.add("close"); }
			public void onRxPkt() { events.add("rx"); }
			public void onTxPkt() { events.add("tx"); }
		});
		assertTrue(ctrl.open("/dev/ttyUSB92"));
		try {
			List<ModbusField> fields = Device.DCW20.getTableLoader().getFields();
			List<ModbusField> heard = new ArrayList<>();
			// Each field's listener adds that field to heard whenever the field fires.
			fields.forEach(f -> f.addListener(heard::add));
			ctrl.readFields(fields);
			// Every register type except UNDEFINED must have produced a notification, and
			// UNDEFINED-typed entries none.
			for (MODBUS_TYPE t : MODBUS_TYPE.values())
				assertTrue(heard.stream().anyMatch(f -> f.getModbusType() == t) == (t != MODBUS_TYPE.UNDEFINED));
			// These lookups go through field(), so they pass only if the loader hands back the
			// same objects that readFields has just filled.
			double volts = (Double) field("Input voltage").getUserValue();
			assertTrue(volts > 23.9 && volts < 24.1, "" + volts);
			assertEquals("ON", field("Output on").getUserValueAsString());
			assertEquals(1.0, field("Output enable").getUserValue());

			ModbusField setpoint = field("Output voltage setpoint"), mode = field("Start mode"),
					clock = field("Date and time"), mask = field("Alarm mask");
			// Values are given in user terms, as a number, a map string or a Date, and each field
			// converts its value to registers.
			ctrl.writeField(setpoint, 13.37);
			ctrl.writeField(mode, "Last state");
			ctrl.writeField(mask, 5.0);
			Date date = new GregorianCalendar(2031, Calendar.MARCH, 4, 5, 6, 7).getTime();
			ctrl.writeField(clock, date);
			ctrl.writeField(field("Output enable"), 0);
			ctrl.writeCoils(2, 2, new boolean[] { true, false });
			// A single batch read fetches everything written above, including the relay state
			// after the coil write.
			ctrl.readFields(List.of(setpoint, mode, clock, mask, field("Output enable"), field("Output relay")));
			assertEquals(13.37, setpoint.getUserValue());
			assertEquals("Last state", mode.getUserValueAsString());
			// The mask comes back as the Integer 5 even though 5.0 was written, while the setpoint
			// stays a Double.
			assertEquals(5, mask.getUserValue());
			assertEquals(date, clock.getUserValue());
			assertEquals("OFF", field("Output enable").getUserValueAsString());
			assertEquals("ON", field("Output relay").getUserValueAsString());

			// Identification objects are read as strings.
			assertEquals("2.12", ctrl.readIdentification(2));
			assertEquals("0", ctrl.readIdentification(128));
			// The serial matches the one passed to the script on its command line.
			assertEquals("SN-4711", ctrl.getDeviceSerial());

			// This field is built by hand for register 0x31 and is not part of the table.
			ModbusField reload = new ModbusField(ModbusField.FIELD_TYPE.FIELD, "Reload default settings", 0x31,
					MODBUS_TYPE.HOLD_REG, ModbusField.USER_TYPE.U16, null, 0, 65535, 1, "", null);
			// After this write the setpoint reads back 12.0, so the 13.37 written earlier has been
			// replaced.
			ctrl.writeField(reload, 0x7823);
			ctrl.readField(setpoint);
			assertEquals(12.0, setpoint.getUserValue());
		} finally {
			ctrl.close();
		}
		assertFalse(ctrl.isOpen());
		// The listener sees the open first and the close last, with transmit and receive events in
		// between.
		assertEquals("open true", events.get(0));
		assertEquals("close", events.get(events.size() - 1));
		assertTrue(events.contains("tx") && events.contains("rx"));
	}

	@Test
	void exceptionResponsesAndAClosedPortThrowIOException() throws Exception {
		ModbusCtrl ctrl = new ModbusCtrl(serial);
		// A request on a port that was never opened fails with an IOException that says not open.
		IOException e = assertThrows(IOException.class, () -> ctrl.readIdentification(2));
		assertTrue(e.getMessage().contains("not open"));
		assertTrue(ctrl.open("/dev/ttyUSB92"));
		try {
			// Modbus exception code 3, the standard illegal data value answer, is the device's
			// reply to a setpoint of 99.0.
			e = assertThrows(IOException.class, () -> ctrl.writeField(field("Output voltage setpoint"), 99.0));
			assertTrue(e.getMessage().contains("exception 3"), e.getMessage());
			ModbusField unknown = new ModbusField(ModbusField.FIELD_TYPE.FIELD, "x", 0x1234, MODBUS_TYPE.IN_REG,
					ModbusField.USER_TYPE.U16, null, 0, 1, 1, "", null);
			// The device does not know address 0x1234 and answers with exception code 2, illegal
			// data address.
			e = assertThrows(IOException.class, () -> ctrl.readField(unknown));
			assertTrue(e.getMessage().contains("exception 2"), e.getMessage());
			assertThrows(IOException.class, () -> ctrl.readIdentification(77));
		} finally {
			ctrl.close();
		}
	}

	@Test
	void badCrcAndSilenceThrowIOException() throws Exception {
		// This is the CRC-16 of a read of 10 holding registers from address 0 on unit 1, computed
		// over the 6 given bytes.
		assertEquals(0xCDC5, ModbusCtrl.crc16(new byte[] { 1, 3, 0, 0, 0, 10 }, 6));
		ModbusCtrl ctrl = new ModbusCtrl(new SerialPortJssc());
		jssc.SerialPort peer = new jssc.SerialPort("/tmp/ttyUSB93-peer");
		peer.openPort();
		assertTrue(ctrl.open("/dev/ttyUSB93"));
		try {
			// Plays the device for one request. It reads the 8-byte request, 6 bytes plus the
			// 2-byte CRC. It answers with unit 1, function 3, two data bytes holding 42, and two
			// trailing bytes that the CRC check must reject.
			Thread device = new Thread(() -> {
				try {
					peer.readBytes(8, 3000);
					peer.writeBytes(new byte[] { 1, 3, 2, 0, 42, 0x12, 0x34 });
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			});
			device.start();
			IOException e = assertThrows(IOException.class, () -> ctrl.readField(field("Soft start time")));
			assertTrue(e.getMessage().contains("CRC"), e.getMessage());
			// Joining first makes sure the helper has finished, so nothing answers the second
			// request.
			device.join();
			// With the peer silent, the read must give up and throw within 3 seconds.
			long t0 = System.nanoTime();
			assertThrows(IOException.class, () -> ctrl.readField(field("Soft start time")));
			assertTrue(System.nanoTime() - t0 < 3_000_000_000L);
		} finally {
			ctrl.close();
			peer.closePort();
		}
	}
}
