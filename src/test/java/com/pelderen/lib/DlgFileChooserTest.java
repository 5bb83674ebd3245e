/*
 * Tests that saving adds the extension and keeps the chosen folder in a Preferences node, and that
 * opening then starts in that folder. Each modal chooser is driven from a thread started before
 * the blocking call.
 */
package com.pelderen.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.prefs.Preferences;
import javax.swing.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DlgFileChooserTest {

	@TempDir Path tmp;

	/** Runs action on the file chooser of the first dialog that shows up. */
	static void onChooser(Consumer<JFileChooser> action) {
		new Thread(() -> {
			for (int i = 0; i < 200; i++) {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()) {
						// Takes the chooser to be the first component of the dialog's content
						// pane.
						JFileChooser c = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
						SwingUtilities.invokeLater(() -> action.accept(c));
						return;
					}
				}
				try { Thread.sleep(50); } catch (InterruptedException e) { return; }
			}
		}).start();
	}

	@Test
	void saveAddsExtensionAndRemembersFolder() throws Exception {
		// A throwaway node, removed in finally so no setting outlives the test.
		Preferences pref = Preferences.userRoot().node("dlgfilechoosertest");
		File dir = tmp.toFile();
		try {
			onChooser(c -> { c.setSelectedFile(new File(dir, "values")); c.approveSelection(); });
			assertEquals(new File(dir, "values.set"), DlgFileChooser.saveFile(null, pref, "k", "Settings", "set"));
			assertEquals(dir.getPath(), pref.get("k", null));

			// A one-element array lets the lambda hand the folder back to the test.
			File[] seen = new File[1];
			onChooser(c -> { seen[0] = c.getCurrentDirectory(); c.cancelSelection(); });
			assertNull(DlgFileChooser.openFile(null, pref, "k", "Settings", "set"));
			assertEquals(dir, seen[0]);
		}
		finally {
			pref.removeNode();
		}
	}
}
