/*
 * Settings panel that programs a device from a file. Its only button loads settings from a file,
 * and opening the port starts the write sequence. onPortOpen loads a file once if none is loaded
 * yet, asks for confirmation, then writes every field through the inherited write routine and
 * reports success or the first error in a dialog. mIsFileLoaded is shared by the button and the
 * port handler, so a loaded file is reused on later opens.
 */
package com.ixnorel.dcw20.programmer.view;

import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.model.ModbusField;
import com.ixnorel.lib.modbus.view.PnlFields;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class PnlVariableForAutoProgramm extends PnlFields {
	private static final long serialVersionUID = -1094832940897022003L;
	/**
	 * Set only after a successful load and never cleared here, so once it is true, later port
	 * opens skip the load step.
	 */
	private boolean mIsFileLoaded = false;

    public PnlVariableForAutoProgramm(ModbusCtrl modbusCtrl, ModbusField fieldGroup, List<ModbusField> fields, Preferences prefs, IxnorelTypes.Device device) {
		super(modbusCtrl, fieldGroup, fields, prefs, device);
	}

    @Override
    protected JPanel getPanelButtons() {
    	JPanel pnl = new JPanel();
    	// A new JPanel defaults to FlowLayout, which makes this cast valid; the alignment is set
    	// to left just before returning.
    	FlowLayout flowLayout = (FlowLayout) pnl.getLayout();
        //load from file button
        JButton btnLoadFromFile = new JButton("Load from file");
        btnLoadFromFile.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                //load settings from file
                if (onLoadFromFile()) {
                	//if settings succesfully loaded
                    mIsFileLoaded = true;
                }
            }
        });
        pnl.add(btnLoadFromFile);

    	flowLayout.setAlignment(FlowLayout.LEFT);
    	return pnl;
    }

	@Override
	protected void updateComponentState() {
	}

	@Override
    public void onPortOpen(boolean status) {
        if (status == true) {

            if (!mIsFileLoaded) {
                // If onLoadFromFile returns false, the method returns before the confirmation and
                // nothing is written.
                if (!onLoadFromFile()) {
                    return;
                }
                mIsFileLoaded = true;
            }
            //ask to continue
            if (JOptionPane.showConfirmDialog(
                    SwingUtilities.getWindowAncestor(this),
                    "Write settings to device",
                    "Info",
                    JOptionPane.OK_CANCEL_OPTION)

                    != JOptionPane.OK_OPTION) {
                return;
            }

            //else write fields to device
            try {
            	// Writes go one field at a time in list order. An exception from any field skips
            	// the remaining writes and the success message.
            	for(ModbusField field : mFields) {
            		onBtnWrite(field);
            	}
                JOptionPane.showMessageDialog(
                        SwingUtilities.getWindowAncestor(this),
                        "Settings written to device",
                        "Info",
                        JOptionPane.INFORMATION_MESSAGE);
            }

            //if error during write
            catch (Exception ex) {
                JOptionPane.showMessageDialog(
                        SwingUtilities.getWindowAncestor(this),
                        ex.getMessage(),
                        "Error writing settings to device",
                        JOptionPane.ERROR_MESSAGE);

            }
        }
	}

	@Override
	public void onPortClose() {
	}

}
