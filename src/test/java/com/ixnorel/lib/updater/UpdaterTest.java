/*
 * Tests the update check against a small HTTP server started for each test on a free loopback
 * port. Any path ending in .xml gets the XML held in release, and every other path gets the body
 * "new". Before each test the updater's URL property points at that server and java.io.tmpdir at a
 * JUnit temp folder, so downloads can be checked there; after each test both properties are
 * restored. The updater's dialogs are answered by a thread from click, which must be started
 * before the blocking check.
 */
package com.ixnorel.lib.updater;

import static org.junit.jupiter.api.Assertions.*;

import com.ixnorel.lib.common.Version;
import com.sun.net.httpserver.HttpServer;
import java.awt.Window;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.Locale;
import javax.swing.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class UpdaterTest {

	/**
	 * The installed version the release is compared with: "2.13.0" is newer than it, "2.12.0"
	 * equal.
	 */
	static final Version CURRENT = new Version(2, 12, 0);
	HttpServer server;
	/**
	 * Set by release() before a check and read on the server's thread for every .xml request.
	 */
	String release;
	/**
	 * Read when the instance is created, before start overrides the property, so stop can restore
	 * it.
	 */
	String tmpdir = System.getProperty("java.io.tmpdir");
	@TempDir Path tmp;

	@BeforeEach
	void start() throws Exception {
		JOptionPane.setDefaultLocale(Locale.US);
		// Port 0 lets the system choose a free port, which the URL property then reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] body = ex.getRequestURI().getPath().endsWith(".xml") ? release.getBytes() : "new".getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		System.setProperty(Updater.URL_PROPERTY, "http://127.0.0.1:"+server.getAddress().getPort()+"/");
		// The download lands in tmp as new-tool.zip, the last part of the release's file path.
		System.setProperty("java.io.tmpdir", tmp.toString());
	}

	@AfterEach
	void stop() {
		server.stop(0);
		System.clearProperty(Updater.URL_PROPERTY);
		System.setProperty("java.io.tmpdir", tmpdir);
	}

	static void release(UpdaterTest t, String version) {
		t.release = "<release><version>"+version+"</version><file>dl/new-tool.zip</file></release>";
	}

	/** Clicks the buttons in turn as the option panes come up. */
	static Thread click(String... buttons) {
		// For each button in turn it polls up to 200 times, 50 ms apart, about 10 s. A button that
		// never shows is given up, and the next one is searched for.
		Thread t = new Thread(() -> {
			for (String text : buttons) {
				for (int i = 0; i < 200; i++) {
					for (Window w : Window.getWindows()) {
						if (w instanceof JDialog && w.isShowing()) {
							JButton b = find((JDialog) w, text);
							if (b != null) {
								// after the pane's COMPONENT_SHOWN, which resets its value
								try { Thread.sleep(100); } catch (InterruptedException e) { return; }
								SwingUtilities.invokeLater(b::doClick);
								// Ends the polling loop once the button is clicked, so the next
								// button is looked for.
								i = 1000;
								break;
							}
						}
					}
					try { Thread.sleep(50); } catch (InterruptedException e) { return; }
				}
			}
		});
		t.start();
		return t;
	}

	/**
	 * Depth-first search of the component tree; returns the first button with that exact text, or
	 * null.
	 */
	static JButton find(java.awt.Container c, String text) {
		for (java.awt.Component k : c.getComponents()) {
			if (k instanceof JButton && text.equals(((JButton) k).getText())) return (JButton) k;
			if (k instanceof java.awt.Container) {
				JButton b = find((java.awt.Container) k, text);
				if (b != null) return b;
			}
		}
		return null;
	}

	@Test
	void newerTakenDownloadsAndRefusedDoesNot() throws Exception {
		release(this, "2.13.0");
		Thread t = click("Yes", "OK");
		// "Yes" takes the offer and "OK" closes the dialog that follows; the downloaded file then
		// holds "new".
		assertTrue(Updater.checkForUpdate("POWERMASTER-DCW20.xml", CURRENT));
		// The timeout keeps a clicker that finds no dialog from blocking the test.
		t.join(10000);
		assertEquals("new", Files.readString(tmp.resolve("new-tool.zip")));

		Files.delete(tmp.resolve("new-tool.zip"));
		t = click("No");
		assertFalse(Updater.checkForUpdate("POWERMASTER-DCW20.xml", CURRENT));
		t.join(10000);
		assertFalse(new File(tmp.toFile(), "new-tool.zip").exists());
	}

	@Test
	void equalVersionNoSettingAndUnreachableAreSkipped() throws Exception {
		release(this, "2.12.0");
		Thread t = click("Yes", "OK"); // takes a wrong offer, so that it shows as true
		assertFalse(Updater.checkForUpdate("POWERMASTER-DCW20.xml", CURRENT));
		// No dialog is expected, so the clicker is stopped instead of polling for both buttons.
		t.interrupt();

		release(this, "2.13.0");
		// clearProperty returns the old value, which is put back before the unreachable case.
		String url = System.clearProperty(Updater.URL_PROPERTY);
		assertFalse(Updater.checkForUpdate("POWERMASTER-DCW20.xml", CURRENT));
		System.setProperty(Updater.URL_PROPERTY, url);
		// With the server stopped the check returns false.
		server.stop(0);
		assertFalse(Updater.checkForUpdate("POWERMASTER-DCW20.xml", CURRENT));
	}

	@Test
	void versionFormsAsTitlesUseThem() {
		assertEquals("0.1", new Version(0, 1).toString());
		assertEquals("2.12", new Version(2, 12, 0).toString());
		assertEquals("2.12.1", new Version(2, 12, 1).toStringSub());
		assertTrue(Version.parse("2.12.1").compareTo(new Version(2, 12, 0)) > 0);
		// Parts compare as numbers: 9 < 12, so 2.9 sorts before 2.12, unlike a string comparison.
		assertTrue(Version.parse("2.9").compareTo(new Version(2, 12)) < 0);
	}
}
