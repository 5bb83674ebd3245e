/*
 * Builds a Swing panel for one group of Modbus fields, with one grid row per field: a name, a
 * value label or editor, Read/Write or Set/Reset buttons, and a small JavaFX dot that blinks when
 * the field updates. The panel registers itself as a listener on the ModbusCtrl and on every
 * field. Reads and writes go through the controller, and the new values return through
 * onDataUpdated, which applies them only while mIsRefreshing is set. mFields, mComponentsView and
 * mComponentsAction are parallel lists indexed by field position. A background thread refreshes
 * the group about once a second while connected, visible and set to automatic refresh; settings
 * groups also get Write all, Save to file, Load from file and Reload default buttons.
 */
package com.ixnorel.lib.modbus.view;

import com.pelderen.lib.DlgFileChooser;
import com.ixnorel.lib.common.IxnorelTypes.Device;
import com.ixnorel.lib.common.serial.model.SerialPortException;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl.IModbusCtrl;
import com.ixnorel.lib.modbus.model.ModbusDateAndTime;
import com.ixnorel.lib.modbus.model.ModbusField;
import com.ixnorel.lib.modbus.model.ModbusField.ATTRIBUTE;
import com.ixnorel.lib.modbus.model.ModbusField.FIELD_TYPE;
import com.ixnorel.lib.modbus.model.ModbusField.IModbusField;
import com.ixnorel.lib.modbus.model.ModbusField.MODBUS_TYPE;
import com.ixnorel.lib.modbus.model.ModbusField.USER_TYPE;
import com.toedter.calendar.JDateChooser;
import com.toedter.calendar.JSpinnerDateEditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FocusTraversalPolicy;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.prefs.Preferences;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.Transition;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.layout.Background;
import javafx.scene.layout.BorderPane;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

/**
* Panel with fields to be displayed.
* It also handles select and deselect event of the parent tab.
*/
public class PnlFields extends JPanel
implements IModbusCtrl, IPanelSelection, IModbusField
{
	private static final long serialVersionUID = 295848923606176727L; 

	/**
	 * Controller used for every read and write; the constructor registers this panel as its
	 * listener so port open and close reach onPortOpen and onPortClose.
	 */
	private final ModbusCtrl mCtrl;

	/**
	 * Group field whose attributes (REFRESH_ON_WRITE, REFRESH_AUTO, IS_SETTINGS, SET_ONLY,
	 * IS_SHOW_LOAD_DEFAULT) decide which buttons exist and how refreshes behave.
	 */
	ModbusField mGroup;
	/**
	 * Order of this list defines the index used in mComponentsView and mComponentsAction.
	 */
	protected List<ModbusField> mFields;
	/**
	 * One entry per field at the field's index: the label or editor showing its value, or null for
	 * group, subgroup and undefined rows.
	 */
	protected List<JComponent> mComponentsView;
	/**
	 * Blink animation per field index, or null for rows without one; entries are inserted from the
	 * JavaFX thread by createActionComponent.
	 */
	protected List<Transition> mComponentsAction;
	/**
	 * Write buttons of holding-register rows, in row order; Write all fires their listeners one
	 * after another.
	 */
	protected List<JButton> mWriteButtons;
	/**
	 * Every per-field button (Set, Reset, Read, Write), enabled and disabled together with the
	 * connection state.
	 */
	protected List<JButton> mButtons;

	/**
	 * Read by the polling thread on every pass; hidden unless the group has at least one readable
	 * field.
	 */
	private JCheckBox mCheckAutomaticRefresh;

	/**
	 * Written on the Swing thread by onSelectionStateChanged and read by the polling thread, hence
	 * volatile.
	 */
	private volatile boolean mIsPanelVisible = false;
	/**
	 * Set by the port callbacks; gates polling, refreshes, and the write offer after loading a
	 * file.
	 */
	private volatile boolean mIsConnected = false;
	/**
	 * True while this panel is reading. onDataUpdated only applies values while it is set, and the
	 * polling thread skips a pass while it is set.
	 */
	private volatile boolean mIsRefreshing = false;
	/**
	 * Polling thread started at the end of the constructor; it runs for the life of the process.
	 */
	private final Thread mThreadRefresh;
	/**
	 * Copied from REFRESH_ON_WRITE. When true, each write is followed by a full refresh instead of
	 * a read of the written field alone; Write all clears it while its batch runs.
	 */
	private boolean mIsRefreshAllFieldsOnWrite = false;
	// A '.' decimal separator whatever the locale, as onLoadFromFile parses with Double.parseDouble.
	private DecimalFormat mDecimalFormat = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.ROOT));


	/**
	 * Standalone U16 holding register used only to send the reload request. It is not in mFields,
	 * so it has no row, listener or view.
	 */
	private ModbusField mReloadDefaultSettings;
	private JButton mBtnReadAll;
	/**
	 * Stays null unless the group is IS_SETTINGS, which is why updateComponentState checks it.
	 */
	private JButton mBtnWriteAll;
	/**
	 * Stays null unless the group is IS_SETTINGS; it is visible only with IS_SHOW_LOAD_DEFAULT.
	 */
	private JButton mBtnReloadDefaultSettings;

	private Preferences mPref;
	private String mPrefPrefix;

	/**
	 * Its first name is the product name written to, and checked against, the settings file
	 * header.
	 */
	protected Device mDevice;
	/**
	 * Placeholder text until updateComponentState reads the identification from the device; it is
	 * used only in the saved file header.
	 */
	private String mDeviceFwVersion = "XXX.xxx";
	private String mDeviceFwSubVersion = "XXX.xxx";
	private String mDeviceSerialNr = "XXX.xxx";
	/**
	 * Maps each spinner's editor text field back to its spinner. Focus traversal receives the text
	 * field, which is not in mComponentsView.
	 */
	private Map<Component, Component> mSpinnerMap = new HashMap<Component, Component>();
	
	
	/**
	 * Scroll pane holding the field grid; the focus policy scrolls it so the focused editor is
	 * visible.
	 */
	private JScrollPane mScrollFields;
	

	public PnlFields(ModbusCtrl ctrl, ModbusField group, List<ModbusField> fields, 
			final Preferences pref, Device device)
	{
		mCtrl = ctrl;
		// Registers before the components exist, so the port callbacks can run only after this
		// point.
		mCtrl.addListener(this);
		mGroup = group;
		mFields = fields;
		mDevice = device;

		mComponentsView = new ArrayList<JComponent>();
		mComponentsAction = new ArrayList<Transition>();
		mWriteButtons = new ArrayList<JButton>();
		mButtons = new ArrayList<JButton>();
		
		// Address 0x31 and full U16 range; the reload button writes a single value to it through
		// writeField.
		mReloadDefaultSettings = new ModbusField(FIELD_TYPE.FIELD, "Reload default settings", 0x31, MODBUS_TYPE.HOLD_REG, USER_TYPE.U16, null, 0, 65535, 1, "", null);

		mPref = pref;
		// Preference keys are prefixed per class, such as "class
		// com.ixnorel.lib.modbus.view.pnlfields.", so subclasses keep separate entries.
		mPrefPrefix = this.getClass().toString().toLowerCase()+".";

		// Must run before the polling thread starts, because that thread reads
		// mCheckAutomaticRefresh, which getPanelButtons creates.
		initComponents();
		
		// Read after initComponents, so the Write all handler built there sees the value only when
		// it runs later.
		mIsRefreshAllFieldsOnWrite = mGroup.getAttributes().contains(ATTRIBUTE.REFRESH_ON_WRITE);

		// Polls every 10 ms. After an automatic refresh it sleeps one extra second, so a
		// connected, visible panel with auto refresh checked reads the group about once per second
		// plus the read time.
		mThreadRefresh = new Thread(new Runnable()
		{
			public void run()
			{
				while(true)
				{
					if (!mIsRefreshing && 
							mIsConnected &&
							mIsPanelVisible &&
							mCheckAutomaticRefresh.isSelected())
					{
						// Synchronized, so it never overlaps a refresh started by
						// refreshAllFields.
						internalRefreshAllFields();
						try { Thread.sleep(1000); } catch (InterruptedException e) {e.printStackTrace();}
					}
					try { Thread.sleep(10); } catch (InterruptedException e) {e.printStackTrace();}
				}
			}
		});
		mThreadRefresh.start();
	}


	/**
	 * Builds the top row of buttons. Read all and Automatic refresh start hidden and become
	 * visible only if some FIELD row lacks SET_ONLY. Settings groups add Write all, Save, Load and
	 * Reload default.
	 */
	protected JPanel getPanelButtons()
	{
		JPanel panel = new JPanel();
		FlowLayout flowLayout = (FlowLayout) panel.getLayout();
		flowLayout.setAlignment(FlowLayout.LEFT);

		mCheckAutomaticRefresh = new JCheckBox("Automatic refresh");
		mCheckAutomaticRefresh.setVisible(false);
		// Automatic refresh starts checked only for groups with REFRESH_AUTO.
		mCheckAutomaticRefresh.setSelected(mGroup.getAttributes().contains(ATTRIBUTE.REFRESH_AUTO));
		panel.add(mCheckAutomaticRefresh);

		mBtnReadAll = new JButton("Read all");
		mBtnReadAll.setVisible(false);
		mBtnReadAll.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// refreshAllFields does the reads on a new thread, so the event thread is not held
				// during the bus traffic.
				refreshAllFields();
			}
		});
		panel.add(mBtnReadAll);

		//---------------------------------------------------------------------
		// Settings only
		if (mGroup.getAttributes().contains(ATTRIBUTE.IS_SETTINGS))
		{
			//---------------------------------------------------------------------
			// Write all
			mBtnWriteAll = new JButton("Write all");
			mBtnWriteAll.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// The batch runs on its own named thread because every write is a blocking
					// controller call.
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							// Per-field buttons are disabled during the batch;
							// updateComponentState at the end enables them again if still
							// connected.
							for(JButton btn : mButtons)
							{
								btn.setEnabled(false);
							}					
							// Saves and clears the flag so each write re-reads only its own field,
							// then does one full refresh at the end. For ten rows with
							// REFRESH_ON_WRITE that is one group read instead of ten.
							boolean refreshAllFieldsOnWrite = mIsRefreshAllFieldsOnWrite;
							mIsRefreshAllFieldsOnWrite = false;
							
							//---------------------------------------------------------------------
							// Write all fields
							for(JButton btn : mWriteButtons)
							{
								// Fires each Write button's listeners with a null event. Each one
								// calls onBtnWrite for its field and shows its own error dialog,
								// and the loop continues with the next row.
								for(ActionListener listener : btn.getListeners(ActionListener.class))
								{
									listener.actionPerformed(null);
								}
							}
		
		
							mIsRefreshAllFieldsOnWrite = refreshAllFieldsOnWrite;
							
							if (mIsRefreshAllFieldsOnWrite)
							{
								refreshAllFields();
							}
							
							updateComponentState();
						}
					},"Write all settings").start();
				}
			});
			panel.add(mBtnWriteAll);

			//---------------------------------------------------------------------
			// Save to file
			JButton btnSaveToFile = new JButton("Save to file");
			btnSaveToFile.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// A null result means no file was chosen, and nothing is written.
					File file = DlgFileChooser.saveFile(PnlFields.this, mPref, mPrefPrefix+"save_file", "Settings", "set");
					if (file == null) return;

					try (FileWriter writer = new FileWriter(file))
					{

						//---------------------------------------------------------------------
						// Product name
						if (mDevice.getNames()[0] != null)
						{
							Date d = new Date();						
							writer.write("#"+mDevice.getNames()[0]+" - FW Ver. "+mDeviceFwVersion+"."+mDeviceFwSubVersion+" - Serial Nr. "+mDeviceSerialNr+" - Date and Time. "+d.toString()+"\r\n");
						}

						//---------------------------------------------------------------------
						// Address   Name   Value
						for(ModbusField field : mFields)
						{
							// Fields only
							if (field.getFieldType() == FIELD_TYPE.FIELD)
							{
								// Address as 0x plus four upper-case hex digits, then a tab and
								// the name; for example, address 49 gives "0x0031".
								String str = String.format("0x%04X\t%s", field.getAddress(), field.getName());

								// Read-only rows hold a JLabel, which matches no branch below, so
								// their line has only address and name; loading ignores such rows
								// too.
								JComponent component = mComponentsView.get(mFields.indexOf(field));
								if (component instanceof JDateChooser)
								{
									JDateChooser dateChooser = (JDateChooser)component;
									// An empty date has no value to save, so its line is left out.
									if (dateChooser.getDate() == null) continue;
									str += "\t"+ModbusDateAndTime.DATE_FORMATTER.format(dateChooser.getDate());
								}
								else if (component instanceof JComboBox)
								{
									JComboBox combo = (JComboBox)component;
									// The selected item's text is saved, and loading selects the
									// same text again.
									str += "\t"+combo.getSelectedItem();
								}
								else if (component instanceof JSpinner)
								{
									JSpinner spinner = (JSpinner)component;
									double userValue = ((Number)spinner.getValue()).doubleValue();
									// At most three decimals with a '.' separator, for example
									// 12.34567 is saved as "12.346".
									str += "\t"+mDecimalFormat.format(userValue);
								}
								else if (component instanceof JPanel)
								{
									// Checkbox labels start with a 1-based bit number before ':'.
									// With "1: ..." and "3: ..." checked, the value is 1 + 4 = 5.
									int userValue = 0;
									JPanel pnl = (JPanel)component;
									if (field.getUserType() == USER_TYPE.BITFIELD)
									{
										for(Component cmp : pnl.getComponents())
										{
											JCheckBox checkBox = (JCheckBox)cmp;
											String name = checkBox.getText().trim();
											int bit = Integer.parseInt(name.substring(0, name.indexOf(':')));
											bit -= 1;
											if (checkBox.isSelected()) userValue += 1<<bit;
										}
									}
									str += "\t"+userValue;
								}

								str += "\r\n";
								writer.write(str);
								// Each saved line is also echoed to standard output.
								System.out.print(str);
							}
						}
						writer.close();
					}
					catch (IOException e1)
					{
						e1.printStackTrace();
					}
				}
			});
			panel.add(btnSaveToFile);

			//---------------------------------------------------------------------
			// Load From file
			JButton btnLoadFromFile = new JButton("Load from file");
			btnLoadFromFile.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					onLoadFromFile();
				}
			});
			panel.add(btnLoadFromFile);


			mBtnReloadDefaultSettings = new JButton("Reload default settings");
			mBtnReloadDefaultSettings.setVisible(mGroup.getAttributes().contains(ATTRIBUTE.IS_SHOW_LOAD_DEFAULT));
			mBtnReloadDefaultSettings.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// No, Cancel or closing the dialog skips the request.
					if (JOptionPane.showConfirmDialog(PnlFields.this, "Reload default settings?") != JOptionPane.YES_OPTION) return;
					
					try
					{
						// Write the reload request to the device
						mCtrl.writeField(mReloadDefaultSettings, 0x7823);
						// Reads the group back so the rows show the values the device reports
						// after the request.
						refreshAllFields();
					}
					catch (IOException | SerialPortException e1)
					{
						e1.printStackTrace();
						JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(PnlFields.this),
								e1.getMessage(),
								"Reload default settings", 
								JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			panel.add(mBtnReloadDefaultSettings);
		}

		//---------------------------------------------------------------------
		// Set automatic visibility of read all and automatic read buttons
		for(ModbusField field : mFields)
		{
			// Read all and Automatic refresh become visible on the first FIELD row that is not
			// SET_ONLY.
			if (field.getFieldType() == FIELD_TYPE.FIELD && !field.getAttributes().contains(ATTRIBUTE.SET_ONLY))
			{
				mCheckAutomaticRefresh.setVisible(true);
				mBtnReadAll.setVisible(true);
				break;
			}
		}
		return panel;
	}


	/**
	 * Applies a settings file to the editors and then offers to write them to the device. Returns
	 * true when the file was read, whether or not it was written, and false on cancel, product
	 * mismatch or any exception. An exception stops at that line and leaves the earlier lines
	 * applied.
	 */
	protected boolean onLoadFromFile()
	{
		File file = DlgFileChooser.openFile(PnlFields.this, mPref, mPrefPrefix+"load_file", "Settings", "set");
		if (file == null) return false;

		try (FileReader fr = new FileReader(file);
			BufferedReader br = new BufferedReader(fr))
		{

			String line= "";
			while((line = br.readLine()) != null)
			{
				line.trim();

				//---------------------------------------------------------------------
				// Header line: check the product name
				if (line.startsWith("#"))
				{
					// The product check is made only when the device has a first name.
					if (mDevice.getNames()[0] != null)
					{
						String fileProdName = line.substring(1);
						if (!fileProdName.toUpperCase().startsWith(mDevice.getNames()[0].toUpperCase()))
						{
							JOptionPane.showMessageDialog(this,"Settings file doesn't match current product.", "Settings", JOptionPane.ERROR_MESSAGE);
							br.close();
							return false;
						}
					}
					continue;
				}

				// Expected format is address, name and value separated by tabs, as written by Save
				// to file.
				String[] split = line.split("\t");

				// "0x0031" loses its "0x" and parses as hex, giving 49.
				int addr = Integer.parseInt(split[0].substring(2), 16);
				int index = getIndexByAddres(addr);
				// Unknown addresses are skipped, and so are lines whose name differs from the
				// row's name, so a file from another layout does not set the wrong field.
				if (index < 0) continue;
				JComponent component = mComponentsView.get(index);
				ModbusField field = mFields.get(index);

				if (field.getName().compareToIgnoreCase(split[1]) != 0) continue;

				if (component instanceof JDateChooser)
				{
					JDateChooser dateChooser = (JDateChooser)component;
					// A date that does not parse throws, and the outer catch ends the load.
					dateChooser.setDate(ModbusDateAndTime.DATE_FORMATTER.parse(split[2]));
				}
				else if (component instanceof JComboBox)
				{
					JComboBox combo = (JComboBox)component;
					combo.setSelectedItem(split[2]);
				}
				else if (component instanceof JSpinner)
				{
					JSpinner spinner = (JSpinner)component;
					spinner.setValue(Double.parseDouble(split[2]));
				}
				else if (component instanceof JPanel)
				{
					JPanel pnl = (JPanel)component;
					if (field.getUserType() == USER_TYPE.BITFIELD)
					{
						// Sets each checkbox from its 1-based bit; a value of 5 checks the boxes
						// numbered 1 and 3.
						int value = Integer.parseInt(split[2].trim());
						for(Component cmp : pnl.getComponents())
						{
							JCheckBox checkBox = (JCheckBox)cmp;
							String str = checkBox.getText().trim();
							int bit = Integer.parseInt(str.substring(0, str.indexOf(':')));
							bit -= 1;
							checkBox.setSelected((value&(1<<bit)) != 0);
						}
					}
				}
			}
			br.close();
			fr.close();

			// The write offer is shown only while connected. doClick starts the Write all thread,
			// so true is returned before the writes finish.
			if (mIsConnected)
			{
				int result = JOptionPane.showConfirmDialog(PnlFields.this, "Write the loaded configuration to device?","", JOptionPane.YES_NO_OPTION);
				if (result == JOptionPane.YES_OPTION)
				{
					mBtnWriteAll.doClick();
					return true;
				}
			}
			return true;
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
		return false;
	}


	/**
	 * Builds the field grid. Column 0 holds the name, 1 limits or value, 2 the editor or value, 3
	 * the unit or Reset, 4 Read, 5 Write and Set's neighbour, and 8 the blink dot; column 9 takes
	 * the spare width.
	 */
	private JPanel getPanelFields()
	{
		JPanel panel = new JPanel();
		GridBagConstraints gbc_panelFields = new GridBagConstraints();
		gbc_panelFields.gridwidth = 11;
		gbc_panelFields.fill = GridBagConstraints.BOTH;
		gbc_panelFields.insets = new Insets(0, 0, 5, 5);
		gbc_panelFields.gridx = 0;
		gbc_panelFields.gridy = 0;
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[11];
		gridBagLayout.columnWidths[2] = 16;
		gridBagLayout.columnWidths[4] = 16;
		gridBagLayout.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0};
		// One row per field plus two. The last row gets all the vertical weight, which keeps the
		// rows packed at the top.
		gridBagLayout.rowHeights = new int[mFields.size()+2];
		gridBagLayout.rowWeights = new double[mFields.size()+2];
		gridBagLayout.rowWeights[mFields.size()+1] = 1.0;
		panel.setLayout(gridBagLayout);

		for(ModbusField field : mFields)
		{
			gbc_panelFields.gridwidth = 1;
			// Makes onDataUpdated receive this field's updates.
			field.addListener(this);

			switch(field.getFieldType())
			{
			case UNDEFINED:
				// Inserting at the field's own index keeps the list aligned with mFields, since
				// rows are visited in order.
				mComponentsView.add(mFields.indexOf(field), null);
				mComponentsAction.add(mFields.indexOf(field), null);
				break;

			case GROUP:
				mComponentsView.add(mFields.indexOf(field), null);
				mComponentsAction.add(mFields.indexOf(field), null);
				break;

			// A subgroup becomes a full-width blue heading row with no view.
			case SUBGROUP:
			{
				gbc_panelFields.gridx = 0;
				gbc_panelFields.gridwidth = GridBagConstraints.REMAINDER;
				JLabel lbl = new JLabel(field.getName());
				lbl.setForeground(Color.BLUE);
				lbl.setFont(new Font("SansSerif", Font.BOLD, 14));
				panel.add(lbl, gbc_panelFields);

				gbc_panelFields.gridy++;

				mComponentsView.add(mFields.indexOf(field), null);
				mComponentsAction.add(mFields.indexOf(field), null);
				break;
			}

			case FIELD:
			{
				//---------------------------------------------------------------------
				// Display the name
				JLabel lblName = new JLabel(field.getName());
				lblName.setFont(new Font("SansSerif", Font.ITALIC, 12));
				gbc_panelFields.gridx = 0;
				panel.add(lblName, gbc_panelFields);

				//---------------------------------------------------------------------
				// Action on update
				gbc_panelFields.gridx = 8;
				// Blocks until the JavaFX thread has built this row's blink animation and stored
				// it at the row index.
				panel.add(createActionComponent(mFields.indexOf(field)), gbc_panelFields);

				//---------------------------------------------------------------------
				// Display the limits
				JLabel lblLimit = new JLabel("["+mDecimalFormat.format(field.getMinUserValue())+
						" - "+mDecimalFormat.format(field.getMaxUserValue())+"]:");
				lblLimit.setFont(new Font("SansSerif", Font.ITALIC, 12));

				//---------------------------------------------------------------------
				// Display the unit
				final JLabel lblUnit = new JLabel(field.getUnit());

				switch(field.getModbusType())
				{
				case UNDEFINED:
					mComponentsView.add(mFields.indexOf(field), null);
					mComponentsAction.add(mFields.indexOf(field), null);
					break;

				// A discrete input shows "..." until its first update arrives.
				case DISC_IN:
				{
					//---------------------------------------------------------------------
					// Display the value (no button, it is read only)
					JLabel lblView = new JLabel("...");
					lblView.setFont(new Font("SansSerif", Font.BOLD, 12));
					gbc_panelFields.gridx = 1;
					panel.add(lblView, gbc_panelFields);

					mComponentsView.add(mFields.indexOf(field), lblView);
					gbc_panelFields.gridy++;
					break;
				}

				case COIL:
				{
					//---------------------------------------------------------------------
					// Display the value
					JLabel lblView = new JLabel("...");
					lblView.setFont(new Font("SansSerif", Font.BOLD, 12));
					gbc_panelFields.gridx = 1;
					panel.add(lblView, gbc_panelFields);

					mComponentsView.add(mFields.indexOf(field), lblView);

					//---------------------------------------------------------------------
					// Set button
					JButton btnSet = new JButton("Set");
					mButtons.add(btnSet);
					gbc_panelFields.gridx = 2;
					panel.add(btnSet, gbc_panelFields);

					//---------------------------------------------------------------------
					// Reset button
					JButton btnReset = new JButton("Reset");
					mButtons.add(btnReset);
					gbc_panelFields.gridx = 3;
					panel.add(btnReset, gbc_panelFields);

					// TCD rows hide the value label, and SET_ONLY rows hide both the label and the
					// Reset button.
					if (field.getUserType() == USER_TYPE.TCS)
					{
						lblView.setVisible(true);
						btnReset.setVisible(true);
					}
					if (field.getUserType() == USER_TYPE.TCD)
					{
						lblView.setVisible(false);
					}
					if (field.getAttributes().contains(ModbusField.ATTRIBUTE.SET_ONLY))
					{
						lblView.setVisible(false);
						btnReset.setVisible(false);
					}

					btnSet.addActionListener(new ActionListener()
					{
						@Override
						public void actionPerformed(ActionEvent e)
						{
							try
							{
								// TCD coils write two coils starting at the field address: Set
								// writes {false, true} and Reset writes {true, false}. Other coils
								// write 1 or 0 through writeField.
								if (field.getUserType() == USER_TYPE.TCD)
								{
									mCtrl.writeCoils(field.getAddress(), 2, new boolean[] {false, true});
								}
								else
								{
									mCtrl.writeField(field, 1);
								}
								if (mIsRefreshAllFieldsOnWrite)
								{
									refreshAllFields();
								}
								else
								{
									// The flag is raised around the single read so onDataUpdated
									// applies the result; the catch clears it if the read fails.
									mIsRefreshing = true;
									mCtrl.readField(field);									
									mIsRefreshing = false;
								}
							}
							catch (IOException | SerialPortException e1)
							{
								mIsRefreshing = false;
								e1.printStackTrace();
								JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(PnlFields.this),
										e1.getMessage(),
										"Write coils", 
										JOptionPane.ERROR_MESSAGE);
							}
						}
					});

					btnReset.addActionListener(new ActionListener()
					{
						@Override
						public void actionPerformed(ActionEvent e)
						{
							try
							{
								if (field.getUserType() == USER_TYPE.TCD)
								{
									mCtrl.writeCoils(field.getAddress(), 2, new boolean[] {true, false});
								}
								else
								{
									mCtrl.writeField(field, 0);
								}
								
								if (mIsRefreshAllFieldsOnWrite)
								{
									refreshAllFields();
								}
								else
								{
									mIsRefreshing = true;
									mCtrl.readField(field);								
									mIsRefreshing = false;
								}
							}
							catch (Exception e1)
							{
								mIsRefreshing = false;
								e1.printStackTrace();
								JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(PnlFields.this),
										e1.getMessage(),
										"Write coils", 
										JOptionPane.ERROR_MESSAGE);
							}
						}
					});

					gbc_panelFields.gridy++;
					break;
				}

				case IN_REG:
				{
					//---------------------------------------------------------------------
					// Display the limits
					gbc_panelFields.gridx = 1;
					panel.add(lblLimit, gbc_panelFields);

					//---------------------------------------------------------------------
					// Display the value (no button, it is read only)
					JLabel lblView = new JLabel("...");
					lblView.setFont(new Font("SansSerif", Font.BOLD, 12));
					gbc_panelFields.gridx = 2;
					gbc_panelFields.gridwidth = 1;
					panel.add(lblView, gbc_panelFields);

					mComponentsView.add(mFields.indexOf(field), lblView);

					// Input registers show a value label instead of an editor, and their unit
					// label stays hidden.
					lblUnit.setVisible(false);
					gbc_panelFields.gridx = 3;
					gbc_panelFields.gridwidth = 1;
					panel.add(lblUnit, gbc_panelFields);

					gbc_panelFields.gridy++;
					break;
				}

				case HOLD_REG:
				{
					final JButton btnRead = new JButton("Read");
					final JButton btnWrite = new JButton("Write");

					//---------------------------------------------------------------------
					// Display the write component
					final JComponent component;
					// The editor depends on the user type: a date chooser for IEC_TIME, a combo
					// box for STRING_MAP, a checkbox grid for BITFIELD, and a spinner otherwise.
					if (field.getUserType() == USER_TYPE.IEC_TIME)
					{
						JDateChooser dateChooser = new JDateChooser(null, null, new JSpinnerDateEditor());
						dateChooser.getJCalendar().setTodayButtonVisible(true);
						component = dateChooser;
						lblUnit.setVisible(false);
					}
					else if (field.getUserType() == USER_TYPE.STRING_MAP)
					{
						// Items are the field's map strings. onDataUpdated selects by
						// getUserValueAsString, so the two texts must match.
						component = new JComboBox<Object>(field.getMapStrings().toArray());
						lblUnit.setVisible(false);
					}
					else if (field.getUserType() == USER_TYPE.BITFIELD)
					{
						JPanel pnl = new JPanel();
						pnl.setBorder(new EtchedBorder());
						// Two columns of checkboxes; the extra space after each label is removed
						// by trim wherever the bit number is parsed.
						GridLayout layout = new GridLayout(0, 2, 5, 0);
						pnl.setLayout(layout);
						for(String str : field.getMapStrings())
						{
							pnl.add(new JCheckBox(str+" "));
						}
						component = pnl;
						lblUnit.setVisible(false);
					}
					else
					{
						// The spinner starts at the minimum and steps by the field's step size
						// until a read fills it.
						component = new JSpinner(new SpinnerNumberModel(
								field.getMinUserValue(),
								field.getMinUserValue(), 
								field.getMaxUserValue(),
								field.getStepSize()));

						try
						{
							// Works only when the editor is a DefaultEditor; otherwise the error
							// is printed and the spinner has no Enter handling.
							JFormattedTextField textField = ((JSpinner.DefaultEditor)((JSpinner)component).getEditor()).getTextField();
							mSpinnerMap.put(textField, component);
							textField.addKeyListener(new KeyListener()
							{
								@Override
								public void keyTyped(KeyEvent e)
								{
									// Enter moves focus on through the panel's traversal policy
									// and, when connected, clicks this row's Write button.
									if (e.getKeyChar() == '\n')
									{
										textField.transferFocus();
										if (mIsConnected) btnWrite.doClick();
									}
								}

								@Override
								public void keyReleased(KeyEvent e)
								{
								}

								@Override
								public void keyPressed(KeyEvent e)
								{
								}
							});
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}

					// A bitfield spans columns 1 and 2 and has no limits or unit.
					if (field.getUserType() == USER_TYPE.BITFIELD)
					{
						gbc_panelFields.gridx = 1;
						gbc_panelFields.gridwidth = 2;
						component.setFont(new Font("SansSerif",Font.BOLD, 12));
						panel.add(component, gbc_panelFields);
						mComponentsView.add(mFields.indexOf(field), component);
						gbc_panelFields.gridwidth = 1;
					}
					else
					{
						//---------------------------------------------------------------------
						// Display the limits
						gbc_panelFields.gridx = 1;					
						panel.add(lblLimit, gbc_panelFields);

						gbc_panelFields.gridx = 2;
						component.setFont(new Font("SansSerif", Font.BOLD, 12));
						panel.add(component, gbc_panelFields);

						mComponentsView.add(mFields.indexOf(field), component);

						gbc_panelFields.gridx = 3;
						panel.add(lblUnit, gbc_panelFields);
					}


					// The Read and Write buttons fill their cells horizontally; fill goes back to
					// BOTH for the rows after.
					gbc_panelFields.fill = GridBagConstraints.HORIZONTAL;

					//---------------------------------------------------------------------
					// Read button
					mButtons.add(btnRead);
					gbc_panelFields.gridx = 4;
					panel.add(btnRead, gbc_panelFields);

					//---------------------------------------------------------------------
					// Write button
					mButtons.add(btnWrite);
					// Also listed for Write all.
					mWriteButtons.add(btnWrite);
					gbc_panelFields.gridx = 5;
					panel.add(btnWrite, gbc_panelFields);

					gbc_panelFields.fill = GridBagConstraints.BOTH;

					btnRead.addActionListener(new ActionListener()
					{
						@Override
						public void actionPerformed(ActionEvent e)
						{
							try
							{
								mIsRefreshing = true;
								mCtrl.readField(field);
								mIsRefreshing = false;
							}
							catch (IOException | SerialPortException e1)
							{
								mIsRefreshing = false;
								e1.printStackTrace();
								JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(PnlFields.this),
										e1.getMessage(),
										"Read holding registers", 
										JOptionPane.ERROR_MESSAGE);
							}
						}
					});
					btnWrite.addActionListener(new ActionListener()
					{
						@Override
						public void actionPerformed(ActionEvent e)
						{
							try
							{
								// onBtnWrite writes the editor's value and reads back. Any failure
								// is reported in a dialog titled for holding registers.
								onBtnWrite(field);
							}
							catch (Exception e1)
							{
								e1.printStackTrace();
								JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(PnlFields.this),
										e1.getMessage(),
										"Write holding registers", 
										JOptionPane.ERROR_MESSAGE);
							}
						}
					});

					gbc_panelFields.gridy++;
					break;
				}

				default:
					break;
				}
				break;
			}
			}
		}
		
		// Tab moves only between spinners and combo boxes, in field order; labels, date choosers
		// and bitfields are skipped. Each candidate is scrolled into view, and a spinner is handed
		// over as its text field.
		panel.setFocusTraversalPolicyProvider(true);
		panel.setFocusTraversalPolicy(new FocusTraversalPolicy()
		{
			// Scrolls the fields viewport when the component is partly or wholly outside it, then
			// returns the component that should actually take focus.
			private Component getFocusable(Component component)
			{
				if (component != null)
				{
					JViewport viewPort = mScrollFields.getViewport();
				
					Point viewPosition = viewPort.getViewPosition();
					Dimension viewSize = viewPort.getExtentSize();
					double minY = viewPosition.getY();
					double maxY = minY + viewSize.getHeight();
					
					Rectangle bounds = component.getBounds();
					double boundMinY = bounds.getMinY();
					double boundMaxY = bounds.getMaxY();
					// Prints the viewport and component bounds to standard output.
					System.out.println("minY="+minY+", maxY="+maxY+" boundMinY="+boundMinY+", boundMaxY="+boundMaxY);					
					
					// Bounds are in the fields panel's coordinates, which is the viewport's view,
					// so they compare directly with the view position and the view scrolls them. A
					// component only partly visible is scrolled fully into view.
					if (minY > boundMinY || maxY < boundMaxY)
					{
						((JComponent)mScrollFields.getViewport().getView()).scrollRectToVisible(bounds);
					}
				}
				
				if (component instanceof JSpinner)
				{
					// A spinner is replaced by its text field, because that is the part that takes
					// keyboard focus.
					component = ((JSpinner.DefaultEditor)((JSpinner)component).getEditor()).getTextField();
				}				
				return component;
			}
			
			// Searches backward for the last spinner or combo box, and returns null if there is
			// none.
			public Component getLastComponent(Container container)
			{
				for(int i=mComponentsView.size()-1; i>=0; i--)
				{
					JComponent currentComponent = mComponentsView.get(i);
					if (currentComponent instanceof JSpinner || 
						currentComponent instanceof JComboBox)
					{
						return getFocusable(currentComponent);
					}
				}
				return null;
			}
			
			// Searches forward for the first spinner or combo box, and returns null if there is
			// none.
			public Component getFirstComponent(Container container)
			{
				for(int i=0; i<mComponentsView.size(); i++)
				{
					JComponent currentComponent = mComponentsView.get(i);
					if (currentComponent instanceof JSpinner || 
						currentComponent instanceof JComboBox)
					{
						return getFocusable(currentComponent);
					}
				}
				return null;			
			}
			
			public Component getDefaultComponent(Container container)
			{
				return getFirstComponent(container);
			}
			
			// The component may be a spinner's text field. mSpinnerMap maps it back to the spinner
			// so its row index can be found. Returns null at the first editor or for an unknown
			// component.
			public Component getComponentBefore(Container container, Component component)
			{
				int index = mComponentsView.indexOf(component);
				if (index < 0)
				{
					component = mSpinnerMap.get(component);
					if (component != null)
					{
						index = mComponentsView.indexOf(component);
					}
				}
				
				if (index >= 0)
				{
					for(int i=index-1; i>=0; i--)
					{
						JComponent currentComponent = mComponentsView.get(i);
						if (currentComponent instanceof JSpinner || 
							currentComponent instanceof JComboBox)
						{
							return getFocusable(currentComponent);
						}
					}
					return null;
				}
				
				return null;
			}
			
			// Mirror of getComponentBefore, searching forward; returns null past the last editor.
			public Component getComponentAfter(Container container, Component component)
			{
				int index = mComponentsView.indexOf(component);
				if (index < 0)
				{
					component = mSpinnerMap.get(component);
					if (component != null)
					{
						index = mComponentsView.indexOf(component);
					}
				}
				
				if (index >= 0)
				{
					for(int i=index+1; i<mComponentsView.size(); i++)
					{
						JComponent currentComponent = mComponentsView.get(i);
						if (currentComponent instanceof JSpinner || 
							currentComponent instanceof JComboBox)
						{
							return getFocusable(currentComponent);
						}						
					}
					return null;
				}
				
				return null;
			}			
		});
		
		return panel;
	}	

	/**
	 * Sends the row editor's value to the device, then reads back either this field or the whole
	 * group. It is called on the event thread from a Write button, or on the Write all thread.
	 */
	protected void onBtnWrite(ModbusField field)	throws IOException, SerialPortException
	{
		JComponent component = mComponentsView.get(mFields.indexOf(field));
		if (component instanceof JDateChooser)
		{
			JDateChooser dateChooser = (JDateChooser)component;
			// The date chooser's Date is passed straight to writeField.
			mCtrl.writeField(field, dateChooser.getDate());
		}
		else if (component instanceof JComboBox)
		{
			JComboBox combo = (JComboBox)component;
			mCtrl.writeField(field, combo.getSelectedItem());
		}
		else if (component instanceof JSpinner)
		{
			JSpinner spinner = (JSpinner)component;
			double userValue = ((Number)spinner.getValue()).doubleValue();
			mCtrl.writeField(field, userValue);
		}
		else if (component instanceof JPanel)
		{
			// Bitfield bits are summed as in Save to file; checked bits 1 and 3 give 5.
			double userValue = 0;
			JPanel pnl = (JPanel)component;
			if (field.getUserType() == USER_TYPE.BITFIELD)
			{
				for(Component cmp : pnl.getComponents())
				{
					JCheckBox checkBox = (JCheckBox)cmp;
					String str = checkBox.getText().trim();
					int bit = Integer.parseInt(str.substring(0, str.indexOf(':')));
					bit -= 1;
					if (checkBox.isSelected()) userValue += (1<<bit);
				}
			}
			mCtrl.writeField(field, userValue);
		}			
		
		if (mIsRefreshAllFieldsOnWrite)
		{
			refreshAllFields();
		}
		else
		{
			mCtrl.readField(field);
		}
	}


	/**
	 * Lays out two rows: the buttons at row 0 with a height of 48, and the field scroll pane at
	 * row 1, which takes the spare space. SET_ONLY groups leave out the button row, but
	 * getPanelButtons still runs, so the checkbox and buttons exist.
	 */
	private void initComponents()
	{
		GridBagLayout gridBagLayout = new GridBagLayout();		
		gridBagLayout.columnWidths = new int[1];
		if (mGroup.getAttributes().contains(ATTRIBUTE.SET_ONLY))
		{
			gridBagLayout.rowHeights = new int[2];
		}
		else
		{
			gridBagLayout.rowHeights = new int[] {48, 0};
		}

		gridBagLayout.columnWeights = new double[]{1.0};
		gridBagLayout.rowWeights = new double[]{0.0, 1.0};
		setLayout(gridBagLayout);

		JScrollPane scrollButtons = new JScrollPane();
		scrollButtons.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		JPanel pnlButtons = getPanelButtons();
		scrollButtons.setViewportView(pnlButtons);
		GridBagConstraints gbc_scrollButtons = new GridBagConstraints();
		gbc_scrollButtons.fill = GridBagConstraints.BOTH;
		gbc_scrollButtons.gridy = 0;
		gbc_scrollButtons.gridx = 0;

		if (!mGroup.getAttributes().contains(ATTRIBUTE.SET_ONLY))
		{
			add(scrollButtons, gbc_scrollButtons);
		}

		mScrollFields = new JScrollPane();
		// Scrolls 16 pixels per wheel or arrow step.
		mScrollFields.getVerticalScrollBar().setUnitIncrement(16);
		JPanel pnlFields = getPanelFields();

		mScrollFields.setViewportView(pnlFields);
		GridBagConstraints gbc_ScrollFields = new GridBagConstraints();
		gbc_ScrollFields.fill = GridBagConstraints.BOTH;
		gbc_ScrollFields.gridy = 1;
		gbc_ScrollFields.gridx = 0;
		add(mScrollFields, gbc_ScrollFields);

		// Nothing is connected at this point, so every button starts disabled.
		updateComponentState();
	}


	/**
	 * Creates a 16x16 transparent JavaFX panel with a blue dot. Its animation fades in for 50 ms,
	 * pauses 50 ms and fades out for 50 ms, 150 ms in total, and plays once here. The latch waits
	 * for the JavaFX thread, so this method must not be called on that thread.
	 */
	private JFXPanel createActionComponent(final int index)
	{
		final CountDownLatch latch = new CountDownLatch(1);
		final JFXPanel pnlAction = new JFXPanel();
		Platform.runLater(new Runnable()
		{
			@Override
			public void run()
			{
				BorderPane root = new BorderPane();
				root.setBackground(Background.EMPTY);
				Scene scene = new Scene(root, 16, 16);
				scene.setFill(javafx.scene.paint.Color.TRANSPARENT);
				Circle shape = new Circle(4, javafx.scene.paint.Color.BLUE);
				root.setCenter(shape);
				pnlAction.setScene(scene);

				FadeTransition fd1 = new FadeTransition(Duration.millis(50), shape);
				fd1.setFromValue(0);
				fd1.setToValue(1);

				PauseTransition pt = new PauseTransition(Duration.millis(50));
				FadeTransition fd2 = new FadeTransition(Duration.millis(50), shape);
				fd2.setFromValue(1);
				fd2.setToValue(0);
				SequentialTransition st = new SequentialTransition(fd1, pt, fd2);
				st.play();
				// Inserted on the JavaFX thread. Because the caller waits on the latch, each
				// insert completes before the next row's, which keeps the indexes in order.
				mComponentsAction.add(index, st);

				latch.countDown();
			}
		});
		try
		{
			latch.await();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		return pnlAction;
	}


	/**
	 * Runs the group read on a new thread so callers on the event thread or in port callbacks
	 * return at once.
	 */
	public void refreshAllFields()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				internalRefreshAllFields();
			}
		}).start();
	}

	/**
	 * Synchronized, so concurrent requests run one at a time. It does nothing while disconnected
	 * or for SET_ONLY groups. A failed read is printed, and the flag is still cleared.
	 */
	synchronized private void internalRefreshAllFields()
	{
		if (!mIsConnected) return;

		if (mGroup.getAttributes().contains(ATTRIBUTE.SET_ONLY)) return;
		mIsRefreshing = true;

		try
		{
			// Reads the whole list; each updated field then reaches onDataUpdated while the flag
			// is set.
			mCtrl.readFields(mFields);
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
		mIsRefreshing = false;
	}


	/**
	 * Returns the index of the first FIELD row with this address, or -1 if none matches; groups
	 * and subgroups are never matched.
	 */
	private int getIndexByAddres(int addr)
	{
		for (int i = 0; i < mFields.size(); i++)
		{
			ModbusField field = mFields.get(i);
			if (field.getFieldType() != FIELD_TYPE.FIELD) continue;

			if (field.getAddress() == addr)
			{
				return i;
			}			
		}
		return -1;
	}


	/**
	 * Enables the buttons according to the connection, then reads identification 2, identification
	 * 128 and the device serial for the file header. If any read fails, the earlier text is kept.
	 */
	protected void updateComponentState()
	{
		mBtnReadAll.setEnabled(mIsConnected);
		if (mBtnWriteAll != null)
		{
			mBtnWriteAll.setEnabled(mIsConnected);
		}
		if (mBtnReloadDefaultSettings != null)
		{
			mBtnReloadDefaultSettings.setEnabled(mIsConnected);
		}

		for(JButton btn : mButtons)
		{
			btn.setEnabled(mIsConnected);
		}

		try
		{
			mDeviceFwVersion = mCtrl.readIdentification(2);
			mDeviceFwSubVersion = mCtrl.readIdentification(128);
			mDeviceSerialNr = mCtrl.getDeviceSerial();
		}
		catch (IOException | SerialPortException e)
		{
		}
	}


	@Override
	public void onPortOpen(boolean result)
	{
		// A failed open leaves the panel disconnected; a successful one refreshes the group and
		// enables the buttons.
		mIsConnected = result;
		if (result)
		{
			refreshAllFields();
		}

		updateComponentState();
	}

	@Override
	public void onPortClose()
	{
		mIsConnected = false;
		updateComponentState();
	}

	@Override
	public void onRxPkt()
	{
		// Nop
	}

	@Override
	public void onTxPkt()
	{
		// Nop
	}

	@Override
	public void onSelectionStateChanged(boolean state)
	{
		// Visibility gates the polling thread, and each selection triggers one immediate refresh.
		mIsPanelVisible = state;
		if (state)
		{
			refreshAllFields();
		}
	}

	@Override
	public void onDataUpdated(final ModbusField field)
	{
		// Updates that arrive while this panel is not reading are ignored. Otherwise the value is
		// applied on the Swing thread and the blink on the JavaFX thread.
		if (mIsRefreshing)
		{
			//---------------------------------------------------------------------
			// Update value
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					try
					{
						JComponent component = mComponentsView.get(mFields.indexOf(field));
						if (component instanceof JDateChooser)
						{
							JDateChooser dateChooser = (JDateChooser)component;
							// Date fields carry a Date as their user value, and number fields a
							// value the spinner model accepts.
							dateChooser.setDate((Date)field.getUserValue());
						}
						else if (component instanceof JComboBox)
						{
							JComboBox combo = (JComboBox)component;
							combo.setSelectedItem(field.getUserValueAsString());
						}
						else if (component instanceof JSpinner)
						{
							JSpinner spinner = (JSpinner)component;
							spinner.setValue(field.getUserValue());
						}
						else if (component instanceof JLabel)
						{
							JLabel label = (JLabel)component;
							if (field.isDataValid())
							{
								label.setText(field.getUserValueAsString());
							}
							else
							{
								// Labels show "Invalid" when the field reports its data as not
								// valid.
								label.setText("Invalid");
							}
						}
						else if (component instanceof JPanel)
						{
							JPanel pnl = (JPanel)component;
							if (field.getUserType() == USER_TYPE.BITFIELD)
							{
								// A value of 5 checks the boxes numbered 1 and 3, and clears the
								// rest.
								int value = ((Number)field.getUserValue()).intValue();
								for(Component cmp : pnl.getComponents())
								{
									JCheckBox checkBox = (JCheckBox)cmp;
									String str = checkBox.getText().trim();
									int bit = Integer.parseInt(str.substring(0, str.indexOf(':')));
									bit -= 1;
									checkBox.setSelected((value&(1<<bit)) != 0);
								}
							}
						}
					}
					catch(Exception e)
					{
						// Any error for this row is printed with the field, and the other rows
						// keep updating.
						System.out.println("Error updating "+field);
					}
				}
			});


			//---------------------------------------------------------------------
			// Update anim
			Platform.runLater(new Runnable()
			{
				@Override
				public void run()
				{
					// Replays this row's 150 ms blink.
					mComponentsAction.get(mFields.indexOf(field)).play();
				}
			});
		}
	}
}
