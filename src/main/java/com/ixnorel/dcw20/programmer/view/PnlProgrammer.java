/*
 * Lays out the programmer screen in a two-row grid: a connection panel on top and, below it, a
 * settings panel for one group of the device's Modbus field table. initComponents scans the
 * device's field table to pick that group and the fields that follow it. It then passes the shared
 * controller, preferences and device on to both panels.
 */
package com.ixnorel.dcw20.programmer.view;

import com.ixnorel.dcw20.programmer.model.CfgSw;
import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.model.ModbusField;
import com.ixnorel.lib.modbus.view.PnlConnection;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class PnlProgrammer extends JPanel {
	private static final long serialVersionUID = -8091491763348415098L;
    private ModbusCtrl mModbusCtrl;
    private IxnorelTypes.Device mDevice;

    public PnlProgrammer(ModbusCtrl modbusCtrl, IxnorelTypes.Device device) {
    	super();
        mModbusCtrl = modbusCtrl;
        mDevice = device;
        initComponents();
	}

	private void initComponents() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{400, 0};
		// Row 0 is fixed at 128 px with weight 0, and row 1 has weight 1 so it takes all extra
		// height. The trailing 0 and Double.MIN_VALUE entries sit past the rows and columns in
		// use.
		gridBagLayout.rowHeights = new int[]{128, 0, 0};
		gridBagLayout.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);

		JPanel pnlConnection = new PnlConnection(mModbusCtrl, mDevice, CfgSw.getPreferences());
		pnlConnection.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, new Color(255, 255, 255), new Color(160, 160, 160)), "Connection", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		GridBagConstraints gbc_panel = new GridBagConstraints();
		gbc_panel.insets = new Insets(0, 0, 5, 0);
		gbc_panel.fill = GridBagConstraints.BOTH;
		gbc_panel.gridx = 0;
		gbc_panel.gridy = 0;
		add(pnlConnection, gbc_panel);

		List<ModbusField> fieldLst = null;
        ModbusField fieldGroup = null;
        ModbusField field;
        //look for the visible, non-manufacturer settings group
        for (int i = 0; i < mDevice.getTableLoader().getFields().size(); i++) {
            field = mDevice.getTableLoader().getFields().get(i);
            // Only the first field that is a GROUP, is not HIDEN, is not IS_MANUFACTURER and is
            // flagged IS_SETTINGS is used. A manufacturer group is skipped even when it is also
            // flagged as settings.
            if ((field.getFieldType() == ModbusField.FIELD_TYPE.GROUP) && !field.getAttributes().contains(ModbusField.ATTRIBUTE.HIDEN)){
            	if (field.getAttributes().contains(ModbusField.ATTRIBUTE.IS_MANUFACTURER)) {
            		//do nothing
            	}
            	else
                if (field.getAttributes().contains(ModbusField.ATTRIBUTE.IS_SETTINGS)) {
                    fieldGroup = field;
                    //fetch fields contained in this group
                    fieldLst = new ArrayList<ModbusField>();
                    // The group's members are the fields after it, up to but not including the
                    // next GROUP entry or the end of the table; e.g. [G1, A, B, G2, C] with G1
                    // selected gives [A, B].
                    for (int j = i + 1; j < mDevice.getTableLoader().getFields().size(); j++) {
                        field = mDevice.getTableLoader().getFields().get(j);
                        //out of range of this group
                        if (field.getFieldType() == ModbusField.FIELD_TYPE.GROUP) {
                            break;
                        }
                        fieldLst.add(field);
                    }//for
                    // Stops the outer scan, so any later settings group is ignored.
                    break;
                }
            }
        }
        //devices settings panel
        if (fieldGroup != null) {
        	JPanel pnlSettings = new PnlVariableForAutoProgramm(mModbusCtrl, fieldGroup, fieldLst, CfgSw.getPreferences(), mDevice);
        	GridBagConstraints gbc_panel_1 = new GridBagConstraints();
        	gbc_panel_1.fill = GridBagConstraints.BOTH;
        	gbc_panel_1.gridx = 0;
        	gbc_panel_1.gridy = 1;
        	add(pnlSettings, gbc_panel_1);
        }
	}

}
