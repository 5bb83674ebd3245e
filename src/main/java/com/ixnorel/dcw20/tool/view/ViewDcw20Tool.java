/*
 * Builds the DCW20 tool's window content from the device table, with one PnlFields tab for each
 * GROUP line that is neither HIDEN nor IS_MANUFACTURER. The fields of each tab are the lines that
 * follow its GROUP. The same preferences object goes to the connection panel and to every tab.
 * After the tabs are built, each tab is told whether it is selected, and this repeats on every tab
 * change.
 */
package com.ixnorel.dcw20.tool.view;

import com.ixnorel.dcw20.tool.model.CfgSw;
import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.model.ModbusField;
import com.ixnorel.lib.modbus.view.IPanelSelection;
import com.ixnorel.lib.modbus.view.PnlConnection;
import com.ixnorel.lib.modbus.view.PnlFields;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Content of the DCW20 tool window: connection settings on top and one tab per visible group of
 * the DCW20 table.
 */
public class ViewDcw20Tool extends JPanel {
	private static final long serialVersionUID = -3605286395117430745L;
	private final ModbusCtrl mModbusCtrl;
	private final IxnorelTypes.Device mDevice = IxnorelTypes.Device.DCW20;
	private final JTabbedPane mTabs = new JTabbedPane();

	public ViewDcw20Tool(ModbusCtrl modbusCtrl) {
		super(new BorderLayout(0, 5));
		mModbusCtrl = modbusCtrl;
		initComponents();
		setPreferredSize(new Dimension(1000, 800));
	}

	private void initComponents() {
		// CfgSw.getPreferences() is null when init was not called or the preferences node could
		// not be opened, and that null reaches every panel here.
		JPanel pnlConnection = new PnlConnection(mModbusCtrl, mDevice, CfgSw.getPreferences());
		pnlConnection.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, new Color(255, 255, 255), new Color(160, 160, 160)), "Connection", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		add(pnlConnection, BorderLayout.NORTH);

		// A group's members are the fields after it in table order, up to the next GROUP.
		List<ModbusField> table = mDevice.getTableLoader().getFields();
		for (int i = 0; i < table.size(); i++) {
			ModbusField group = table.get(i);
			// Hidden and manufacturer groups get no tab, so their member fields are shown in no
			// tab at all.
			if (group.getFieldType() != ModbusField.FIELD_TYPE.GROUP
					|| group.getAttributes().contains(ModbusField.ATTRIBUTE.HIDEN)
					|| group.getAttributes().contains(ModbusField.ATTRIBUTE.IS_MANUFACTURER)) {
				continue;
			}
			List<ModbusField> fields = new ArrayList<ModbusField>();
			// For example, the lines GROUP A, F1, F2, GROUP B give A the fields F1 and F2. A GROUP
			// directly followed by another GROUP still gets a tab, with an empty list.
			for (int j = i + 1; j < table.size() && table.get(j).getFieldType() != ModbusField.FIELD_TYPE.GROUP; j++) {
				fields.add(table.get(j));
			}
			mTabs.addTab(group.getName(), new PnlFields(mModbusCtrl, group, fields, CfgSw.getPreferences(), mDevice));
		}
		mTabs.addChangeListener(e -> notifySelection());
		add(mTabs, BorderLayout.CENTER);
		// Tabs added before the listener fire no event to it, so this call tells the initially
		// selected tab once.
		notifySelection();
	}

	private void notifySelection() {
		// Every component added to mTabs must implement IPanelSelection, or this cast throws
		// ClassCastException.
		for (int i = 0; i < mTabs.getTabCount(); i++) {
			((IPanelSelection) mTabs.getComponentAt(i)).onSelectionStateChanged(i == mTabs.getSelectedIndex());
		}
	}
}
