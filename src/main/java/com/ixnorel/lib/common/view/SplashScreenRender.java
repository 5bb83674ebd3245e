/*
 * Shows a borderless splash window with the product name in bold and the full three-part version,
 * then disposes it about two seconds later.
 */
package com.ixnorel.lib.common.view;

import com.ixnorel.lib.common.Version;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Splash window with the product name and version. It is shown on the Swing thread and closes
 * itself after SHOW_MS; the constructor does not block.
 */
public class SplashScreenRender {

	private static final int SHOW_MS = 2000;

	public SplashScreenRender(String productName, Version version) {
		// The window is built later on the event thread, so the constructor may be called from any
		// thread and returns before anything is shown.
		SwingUtilities.invokeLater(() -> {
			JWindow window = new JWindow();
			JPanel panel = new JPanel(new BorderLayout(0, 10));
			panel.setBackground(Color.WHITE);
			panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY), BorderFactory.createEmptyBorder(30, 50, 30, 50)));
			JLabel name = new JLabel(productName, SwingConstants.CENTER);
			name.setFont(name.getFont().deriveFont(Font.BOLD, 22f));
			panel.add(name, BorderLayout.CENTER);
			panel.add(new JLabel("Version "+version.toStringSub(), SwingConstants.CENTER), BorderLayout.SOUTH);
			window.add(panel);
			window.pack();
			// A null argument centers the window on the screen.
			window.setLocationRelativeTo(null);
			window.setVisible(true);

			// The Swing Timer fires on the event thread, and with repeats turned off it disposes
			// the window once, SHOW_MS after it is shown.
			Timer timer = new Timer(SHOW_MS, e -> window.dispose());
			timer.setRepeats(false);
			timer.start();
		});
	}
}
