/*
 * Turns the controller's open state into which controls are enabled. Port-list updates and the
 * controller's open and close events may arrive on any thread, so each hands its work to the Swing
 * event thread through invokeLater before touching a component. The constructor registers the
 * panel with both the controller and its serial port, then fills the list once.
 */
package com.ixnorel.lib.modbus.view;

import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.common.serial.model.ISerialPort;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl.IModbusCtrl;

import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Connection panel: a port picked from the live list of serial ports is opened or closed through
 * the Modbus controller, which tells every IModbusCtrl listener. The last port opened is kept in
 * the preferences node, when there is one.
 */
public class PnlConnection extends JPanel implements IModbusCtrl, ISerialPort.Listener {
	private static final long serialVersionUID = 4025918877104418377L;
	private static final String PREF_PORT = "port";

	private final ModbusCtrl mCtrl;
	private final IxnorelTypes.Device mDevice;
	private final Preferences mPref;
	private final JComboBox<String> mComboPorts = new JComboBox<String>();
	private final JButton mBtnOpen = new JButton("Open");
	private final JButton mBtnClose = new JButton("Close");

	public PnlConnection(ModbusCtrl ctrl, IxnorelTypes.Device device, Preferences pref) {
		super(new FlowLayout(FlowLayout.LEFT));
		mCtrl = ctrl;
		mDevice = device;
		mPref = pref;

		add(new JLabel("Port:"));
		add(mComboPorts);
		add(mBtnOpen);
		add(mBtnClose);

		mBtnOpen.addActionListener(e -> {
			String port = (String) mComboPorts.getSelectedItem();
			if (port == null) return;
			// The port is saved before the open attempt, so it is kept even when opening fails.
			if (mPref != null) mPref.put(PREF_PORT, port);
			mCtrl.open(port);
		});
		mBtnClose.addActionListener(e -> mCtrl.close());

		mCtrl.addListener(this);
		mCtrl.getSerialPort().addListener(this);
		onPortListUpdated(mCtrl.getSerialPort().getPortNames());
	}

	/**
	 * Runs only on the event thread; while closed the list and Open are enabled, while open only
	 * Close.
	 */
	private void updateComponentState() {
		boolean open = mCtrl.isOpen();
		mComboPorts.setEnabled(!open);
		mBtnOpen.setEnabled(!open);
		mBtnClose.setEnabled(open);
	}

	@Override
	public void onPortListUpdated(List<String> portNames) {
		// Copied on the calling thread so the deferred code works on a list the caller cannot
		// change afterwards.
		final List<String> names = new ArrayList<String>(portNames);
		SwingUtilities.invokeLater(() -> {
			// Read before removeAllItems, which clears the selection.
			Object selected = mComboPorts.getSelectedItem();
			// Only an empty selection falls back to the saved port; if that port is not in the new
			// list, the first port added stays selected.
			if (selected == null && mPref != null) selected = mPref.get(PREF_PORT, null);
			mComboPorts.removeAllItems();
			for (String name : names) mComboPorts.addItem(name);
			if (selected != null && names.contains(selected)) mComboPorts.setSelectedItem(selected);
			updateComponentState();
		});
	}

	@Override
	public void onBytesWritten(byte[] bytes) {
	}

	@Override
	public void onBytesRead(byte[] bytes) {
	}

	@Override
	public void onPortOpen(boolean result) {
		// The result is not used; the state is read again from the controller, so a failed open
		// leaves Open enabled.
		SwingUtilities.invokeLater(this::updateComponentState);
	}

	@Override
	public void onPortClose() {
		SwingUtilities.invokeLater(this::updateComponentState);
	}

	@Override
	public void onRxPkt() {
	}

	@Override
	public void onTxPkt() {
	}
}
