/*
 * Top-level content panel that fills itself, through a centred BorderLayout child, with a single
 * programmer panel for the given controller and device.
 */
package com.ixnorel.dcw20.programmer.view;

import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;

public class ViewProgrammer extends JPanel {
	private static final long serialVersionUID = -16307026643279358L;
    private ModbusCtrl mModbusCtrl;
    private IxnorelTypes.Device mDevice;

    public ViewProgrammer(ModbusCtrl modbusCtrl, IxnorelTypes.Device device) {
    	super();
        mModbusCtrl = modbusCtrl;
        mDevice = device;
        initComponents();
        // The 800x800 preferred size is what the frame's pack call uses to size the window.
        setPreferredSize(new Dimension(800, 800));
	}

	private void initComponents() {
		setLayout(new BorderLayout(0, 0));
        add(new PnlProgrammer(mModbusCtrl, mDevice));
	}
}
