package com.ixnorel.lib.modbus.view;

/**
 * Told by the tab container whether its panel is now the selected one.
 */
public interface IPanelSelection {
	public void onSelectionStateChanged(boolean state);
}
