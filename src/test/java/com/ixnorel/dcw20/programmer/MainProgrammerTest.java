/*
 * Drives the programmer window against the device script the rig runs behind /dev/ttyUSB95, using
 * real Swing clicks and the rig's dialog answerer. The rig is shared by the class, while each test
 * gets its own ModbusCtrl and JFrame, which are released after it. Tests build the window with
 * show(), connect with open(), and then check what reached the device with read() on that same
 * ctrl.
 */
package com.ixnorel.dcw20.programmer;

import static com.ixnorel.dcw20.Dcw20Rig.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ixnorel.dcw20.Dcw20Rig;
import com.ixnorel.dcw20.programmer.view.ViewProgrammer;
import com.ixnorel.lib.common.IxnorelTypes.Device;
import com.ixnorel.lib.common.serial.ctrl.SerialPortJssc;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import java.io.File;
import java.nio.file.*;
import java.util.List;
import javax.swing.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** The DCW20 programmer's window, auto-programming and connection, against the DCW20 stand-in on /dev/ttyUSB95. */
class MainProgrammerTest {
	static Dcw20Rig rig;
	@TempDir Path tmp;
	/**
	 * A new connection per test instance, closed in dispose() even when a test fails before
	 * pressing Close.
	 */
	ModbusCtrl ctrl = new ModbusCtrl(new SerialPortJssc());
	JFrame frame = new JFrame();

	@BeforeAll
	static void start() throws Exception {
		rig = new Dcw20Rig(95);
	}

	@AfterAll
	static void stop() throws Exception {
		rig.close();
	}

	@AfterEach
	void dispose() {
		ctrl.close();
		frame.dispose();
	}

	/** The window as MainProgrammer builds it, on our own ModbusCtrl. */
	void show() {
		// Built on this test's ctrl rather than through MainProgrammer.main, so read() queries the
		// connection the window opened.
		frame.add(new ViewProgrammer(ctrl, Device.DCW20));
		frame.pack();
		frame.setVisible(true);
	}

	/**
	 * Writes a settings file named product plus setpoint plus .set in tmp, e.g. file("DCW20",
	 * "13.5") gives DCW2013.5.set, with a header naming the product and six tab-separated address,
	 * name and value lines ending in CRLF.
	 */
	File file(String product, String setpoint) throws Exception {
		return Files.writeString(tmp.resolve(product + setpoint + ".set"), "#" + product + " - FW Ver. 2.12.0\r\n"
				+ "0x0010\tOutput voltage setpoint\t" + setpoint + "\r\n0x0011\tCurrent limit\t1.2\r\n0x0012\tSoft start time\t200\r\n"
				+ "0x0013\tOver temperature limit\t70.5\r\n0x0014\tStart mode\tLast state\r\n0x0015\tAlarm mask\t5\r\n").toFile();
	}

	/** Picks the stand-in's port once it is listed and presses Open. */
	String open(Object... steps) throws Exception {
		JComboBox<?> ports = find(frame, JComboBox.class, null);
		// The port list fills in later, so select only once the rig's link is listed; selecting an
		// unlisted item would not take.
		waitFor(() -> ((DefaultComboBoxModel<?>) ports.getModel()).getIndexOf(rig.port) >= 0, "port listed");
		edt(() -> ports.setSelectedItem(rig.port));
		return press(find(frame, JButton.class, "Open"), steps);
	}

	@Test
	void windowShowsConnectionAndSettingsGroup() throws Exception {
		MainProgrammer.main(new String[0]);
		JFrame f = frame("Programmer 0.1");
		// Disposing at once still leaves the frame's component tree searchable.
		f.dispose();
		assertNotNull(find(f, JButton.class, "Close"));
		assertNotNull(find(f, JLabel.class, "Alarm mask"));
		assertNull(find(f, JLabel.class, "Input voltage"));
	}

	@Test
	void openAsksForAFileAndWritesItCloseIsHeard() throws Exception {
		show();
		// Open shows a file chooser first, logged as "Open: " because it holds no JOptionPane,
		// then two info dialogs, each acknowledged with OK.
		assertEquals("Open: \nInfo: Write settings to device\nInfo: Settings written to device\n", open(file("DCW20", "13.5"), "OK", "OK"));
		// Each value read back shows with its unit, so every line of the file reached the device.
		assertEquals(List.of("13.5 V", "1.2 A", "200 ms", "70.5 °C", "Last state", "5"), List.of("Output voltage setpoint",
				"Current limit", "Soft start time", "Over temperature limit", "Start mode", "Alarm mask").stream().map(n -> read(ctrl, n)).toList());
		JButton open = find(frame, JButton.class, "Open");
		assertFalse(open.isEnabled());
		edt(() -> find(frame, JButton.class, "Close").doClick());
		// Open re-enables only after the window hears that the connection closed, which happens
		// after the click returns, hence the wait.
		waitFor(open::isEnabled, "close heard");
		assertFalse(ctrl.isOpen());
	}

	@Test
	void loadedFileSkipsTheDialogForeignIsRefusedFailedWriteIsShown() throws Exception {
		show();
		JButton load = find(frame, JButton.class, "Load from file");
		// A file whose header names UPS2 is refused, and the mismatch message is the last dialog.
		assertTrue(press(load, file("UPS2", "13.5"), "OK").endsWith("Settings: Settings file doesn't match current product.\n"));
		// A DCW20 file loaded this way brings no further dialog, so the following Open skips its
		// file chooser and writes setpoint 99, which fails with an error dialog.
		press(load, file("DCW20", "99"));
		String said = open("OK", "OK");
		assertTrue(said.startsWith("Info: Write settings to device\nError writing settings to device: "), said);
	}
}
