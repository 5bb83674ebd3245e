/*
 * Tests the tool's tabbed window on /dev/ttyUSB96 with one ctrl and frame shared by all tests,
 * built and connected once in start(). Widgets are found by field row and column through cell(),
 * and each check crosses over: either the widgets act and ctrl reads the device, or ctrl writes
 * and the widgets must show it. Because the connection is shared, the test that closes it
 * reconnects before returning.
 */
package com.ixnorel.dcw20.tool;

import static com.ixnorel.dcw20.Dcw20Rig.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ixnorel.dcw20.Dcw20Rig;
import com.ixnorel.dcw20.tool.view.ViewDcw20Tool;
import com.ixnorel.lib.common.IxnorelTypes.Device;
import com.ixnorel.lib.common.serial.ctrl.SerialPortJssc;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.model.ModbusField;
import com.ixnorel.lib.modbus.model.ModbusField.*;
import com.ixnorel.lib.modbus.view.PnlFields;
import com.toedter.calendar.JDateChooser;
import java.awt.Component;
import java.awt.event.*;
import java.nio.file.*;
import java.util.*;
import javax.swing.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** The tool's window (as Dcw20Tool builds it) against the DCW20 stand-in on /dev/ttyUSB96; a settings panel's save under a comma locale. */
class ViewDcw20ToolTest {
	static Dcw20Rig rig;
	/**
	 * Static because it is shared with the frame and the static setup.
	 */
	static ModbusCtrl ctrl = new ModbusCtrl(new SerialPortJssc());
	static JFrame frame = new JFrame();
	@TempDir Path tmp;

	@BeforeAll
	static void start() throws Exception {
		rig = new Dcw20Rig(96);
		frame.add(new ViewDcw20Tool(ctrl));
		frame.pack();
		frame.setVisible(true);
		connect();
	}

	@AfterAll
	static void stop() throws Exception {
		ctrl.close();
		frame.dispose();
		rig.close();
	}

	static void connect() throws Exception {
		JComboBox<?> ports = find(frame, JComboBox.class, null);
		waitFor(() -> ((DefaultComboBoxModel<?>) ports.getModel()).getIndexOf(rig.port) >= 0, "port listed");
		// Selection and click run in one Swing task, so Open sees the chosen port.
		edt(() -> { ports.setSelectedItem(rig.port); find(frame, JButton.class, "Open").doClick(); });
		// Asserted with no wait, so the panels have taken up the opened connection by the time the
		// click returns.
		assertTrue(find(tab("Clock"), JButton.class, "Read all").isEnabled());
	}

	static JPanel tab(String title) {
		JTabbedPane tabs = find(frame, JTabbedPane.class, null);
		// An unknown title gives index -1, and getComponentAt then throws.
		return (JPanel) tabs.getComponentAt(tabs.indexOfTab(title));
	}

	static void click(Component button) throws Exception {
		edt(((JButton) button)::doClick);
	}

	static Object value(JPanel tab, String field) {
		return ((JSpinner) cell(tab, field, 2)).getValue();
	}

	static List<Boolean> bits(JPanel tab) {
		// The check boxes of the Alarm mask row in component order; a mask of 5 reads as [true,
		// false, true, false].
		return all(cell(tab, "Alarm mask", 1), JCheckBox.class).stream().map(JCheckBox::isSelected).toList();
	}

	static String coil(int address) throws Exception {
		// A one-bit coil field built here, so any coil address can be read through ctrl.
		ModbusField coil = new ModbusField(FIELD_TYPE.FIELD, "c", address, MODBUS_TYPE.COIL, USER_TYPE.BOOL, null, 0, 1, 1, "", null);
		ctrl.readField(coil);
		return coil.getUserValueAsString();
	}

	@Test
	void closeAndOpenDriveThePanelsButtons() throws Exception {
		JButton read = (JButton) cell(tab("Settings"), "Start mode", 4);
		assertTrue(read.isEnabled());
		click(find(frame, JButton.class, "Close"));
		// Close must both disable the row's Read button and close ctrl.
		assertFalse(read.isEnabled() || ctrl.isOpen());
		connect();
		assertTrue(read.isEnabled());
	}

	@Test
	void automaticRefreshReadAllAndReadFillTheWidgets() throws Exception {
		JLabel time = (JLabel) cell(tab("Measurements"), "Operating time", 2);
		// No click is needed: the text ends in " s" after the first automatic read, and a changed
		// text shows a second one.
		waitFor(() -> time.getText().endsWith(" s"), "automatic refresh");
		String first = time.getText();
		waitFor(() -> !time.getText().equals(first), "the next refresh");

		// Written straight to the device, so only Read all can bring these values into the
		// widgets.
		ctrl.writeField(field("Output voltage setpoint"), 13.0);
		ctrl.writeField(field("Start mode"), "Last state");
		ctrl.writeField(field("Alarm mask"), 5.0);
		JPanel s = tab("Settings");
		click(find(s, JButton.class, "Read all"));
		// Mask 5 sets the first and third boxes.
		waitFor(() -> bits(s).equals(List.of(true, false, true, false)), "Read all");
		assertEquals(13.0, value(s, "Output voltage setpoint"));
		assertEquals("Last state", ((JComboBox<?>) cell(s, "Start mode", 2)).getSelectedItem());

		Date date = new GregorianCalendar(2031, Calendar.MARCH, 4, 5, 6, 7).getTime();
		ctrl.writeField(field("Date and time"), date);
		JPanel c = tab("Clock");
		click(cell(c, "Date and time", 4));
		waitFor(() -> date.equals(((JDateChooser) cell(c, "Date and time", 2)).getDate()), "Read");
	}

	@Test
	void writeEnterAndWriteAllReachTheDevice() throws Exception {
		JPanel s = tab("Settings");
		edt(() -> ((JSpinner) cell(s, "Current limit", 2)).setValue(1.25));
		// Column 5 is the row's Write button.
		click(cell(s, "Current limit", 5));
		assertEquals("1.25 A", read(ctrl, "Current limit"));

		JFormattedTextField text = ((JSpinner.DefaultEditor) ((JSpinner) cell(s, "Soft start time", 2)).getEditor()).getTextField();
		edt(() -> {
			text.setText("300");
			text.commitEdit();
			// Sends a typed Enter straight to the field's key listeners; the device then holds 300
			// without any Write button being pressed.
			for (KeyListener l : text.getKeyListeners()) l.keyTyped(new KeyEvent(text, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n'));
		});
		assertEquals("300 ms", read(ctrl, "Soft start time"));

		edt(() -> {
			((JSpinner) cell(s, "Output voltage setpoint", 2)).setValue(14.5);
			((JComboBox<?>) cell(s, "Start mode", 2)).setSelectedItem("Off");
			// Leaves only the box whose text starts with "2:" selected, which the device reports
			// as mask 2.
			all(cell(s, "Alarm mask", 1), JCheckBox.class).forEach(b -> b.setSelected(b.getText().startsWith("2:")));
		});
		click(find(s, JButton.class, "Write all"));
		// Polled because the device values change after the click has returned.
		waitFor(() -> read(ctrl, "Alarm mask").equals("2"), "Write all");
		assertEquals("14.5 V", read(ctrl, "Output voltage setpoint"));
		assertEquals("Off", read(ctrl, "Start mode"));
	}

	@Test
	void setAndResetDriveOneOrTwoCoilsAndReadBack() throws Exception {
		JPanel c = tab("Commands");
		JLabel enable = (JLabel) cell(c, "Output enable", 1);
		// In this tab column 3 resets the coil and column 2 sets it, while column 1 shows the
		// state read back.
		click(cell(c, "Output enable", 3));
		assertEquals("OFF", coil(0));
		waitFor(() -> enable.getText().equals("OFF"), "read back");
		click(cell(c, "Output enable", 2));
		assertEquals("ON", coil(0));
		waitFor(() -> enable.getText().equals("ON"), "read back");

		click(cell(c, "Output relay", 2));
		// Output relay drives coils 2 and 3 opposite each other: set gives OFF/ON and reset gives
		// ON/OFF.
		assertEquals(List.of("OFF", "ON"), List.of(coil(2), coil(3)));
		click(cell(c, "Output relay", 3));
		assertEquals(List.of("ON", "OFF"), List.of(coil(2), coil(3)));
	}

	@Test
	void saveWritesHeaderAndFieldsLoadFillsThemAndWrites() throws Exception {
		JPanel s = tab("Settings");
		edt(() -> ((JSpinner) cell(s, "Output voltage setpoint", 2)).setValue(12.5));
		// Given "a" with no extension, the panel saves to a.set.
		press(find(s, JButton.class, "Save to file"), tmp.resolve("a").toFile());
		Path saved = tmp.resolve("a.set");
		List<String> lines = Files.readAllLines(saved);
		assertTrue(lines.get(0).startsWith("#DCW20 - FW Ver. 2.12.0 - Serial Nr. DCW20-000001 - Date and Time. "), lines.get(0));
		// The header plus six field lines.
		assertEquals(7, lines.size());
		assertEquals("0x0010\tOutput voltage setpoint\t12.5", lines.get(1));

		Path changed = Files.writeString(tmp.resolve("b.set"), Files.readString(saved).replace("\t12.5", "\t11.5"));
		// Load shows the file chooser, then asks whether to write, answered Yes.
		String said = press(find(s, JButton.class, "Load from file"), changed.toFile(), "Yes");
		assertTrue(said.endsWith(": Write the loaded configuration to device?\n"), said);
		assertEquals(11.5, value(s, "Output voltage setpoint"));
		waitFor(() -> read(ctrl, "Output voltage setpoint").equals("11.5 V"), "written");
	}

	@Test
	void saveUnderACommaLocaleWritesDotsAndLeavesAnEmptyDateOut() throws Exception {
		Locale locale = Locale.getDefault();
		// The comma locale applies only while the panel is built, and the default is restored at
		// once.
		Locale.setDefault(Locale.GERMANY);
		ModbusField group = new ModbusField(FIELD_TYPE.GROUP, "G", 0, null, null, null, 0, 0, 1, "", EnumSet.of(ATTRIBUTE.IS_SETTINGS));
		PnlFields pnl;
		try {
			pnl = new PnlFields(ctrl, group, List.of(field("Output voltage setpoint"), field("Date and time")), null, Device.DCW20);
		} finally {
			Locale.setDefault(locale);
		}
		// Detached so this never-shown panel stops listening to the shared ctrl.
		ctrl.removeListener(pnl);
		edt(() -> ((JSpinner) cell(pnl, "Output voltage setpoint", 2)).setValue(12.5));
		press(find(pnl, JButton.class, "Save to file"), tmp.resolve("c").toFile());
		List<String> lines = Files.readAllLines(tmp.resolve("c.set"));
		// The setpoint is written with a dot despite the locale, and the empty date field adds no
		// line.
		assertEquals(List.of("0x0010\tOutput voltage setpoint\t12.5"), lines.subList(1, lines.size()));
	}

	@Test
	void reloadDefaultSettingsRestoresAndReadsBack() throws Exception {
		JPanel s = tab("Settings");
		ctrl.writeField(field("Output voltage setpoint"), 20.0);
		// Both the device and the widget start at 20, so reaching 12 shows that the reload was
		// read back.
		edt(() -> ((JSpinner) cell(s, "Output voltage setpoint", 2)).setValue(20.0));
		assertTrue(press(find(s, JButton.class, "Reload default settings"), "Yes").contains("Reload default settings?"));
		waitFor(() -> value(s, "Output voltage setpoint").equals(12.0), "read back");
		assertEquals("12 V", read(ctrl, "Output voltage setpoint"));
	}
}
