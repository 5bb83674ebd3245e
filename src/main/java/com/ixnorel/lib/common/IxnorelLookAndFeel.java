package com.ixnorel.lib.common;

import javax.swing.UIManager;

/**
 * The Swing look and feel of the Ixnorel programs.
 */
public class IxnorelLookAndFeel {

	/**
	 * Sets Nimbus as the Swing look and feel; call it before any frame is built. If Nimbus can't
	 * be set, the default look and feel stays.
	 */
	public static void setAsCurrent() {
		try {
			UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
		}
		catch (Exception ex) {
			System.err.println("Look and feel not set: "+ex);
		}
	}
}
