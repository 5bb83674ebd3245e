/*
 * Runs Dcw20Tool.main against an HttpServer on loopback in three ways: a newer release offered and
 * accepted is downloaded and no main window opens, an equal version opens the window and splash,
 * and brand NONE or -noupdate open it without any request. The updater.url and java.io.tmpdir
 * properties and the check_for_update preference are redirected for the run and restored in
 * finally.
 */
package com.ixnorel.dcw20.tool;

import static com.ixnorel.dcw20.Dcw20Rig.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.awt.Window;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.prefs.Preferences;
import javax.swing.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The tool's start, with its update check against a release server on loopback; brand NONE has no release file. */
class Dcw20ToolTest {
	@TempDir Path tmp;
	String version;
	int requests;

	@Test
	void newerReleaseTakenOpensNoWindowEqualOrNoUpdateOpensIt() throws Exception {
		// Port 0 lets the system pick a free port, which updater.url then takes from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// Counted so the last part can show that no request was made.
			requests++;
			// Only the release file path gets XML carrying the current version; any other path,
			// such as the tool.zip download, gets the body zip.
			byte[] body = (ex.getRequestURI().getPath().equals("/POWERMASTER-DCW20.xml")
					? "<release><version>" + version + "</version><file>tool.zip</file></release>" : "zip").getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		Preferences prefs = Preferences.userRoot().node("com.ixnorel.dcw20.tool.model.cfgsw");
		String saved = prefs.get("check_for_update", null), tmpdir = System.getProperty("java.io.tmpdir");
		// Cleared so a stored setting cannot turn the check off; the old value is put back in
		// finally.
		prefs.remove("check_for_update");
		System.setProperty("updater.url", "http://127.0.0.1:" + server.getAddress().getPort());
		// Sends the download into tmp, where the test reads tool.zip back.
		System.setProperty("java.io.tmpdir", tmp.toString());
		try {
			version = "2.13.0";
			// Started before main so it is polling when the update dialog appears: Yes takes the
			// update and OK acknowledges the next dialog.
			CompletableFuture<String> said = answer("Yes", "OK");
			Dcw20Tool.main(new String[0]);
			assertTrue(said.get().startsWith("Update: Version 2.13.0 is available"));
			assertEquals("zip", Files.readString(tmp.resolve("tool.zip")));
			assertFalse(Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && w instanceof JFrame && ((JFrame) w).getTitle().endsWith(" 2.12")));

			version = "2.12.0";
			Dcw20Tool.main(new String[0]);
			JFrame f = frame("Ixnorel DCW20 Tool 2.12");
			f.dispose();
			JTabbedPane tabs = find(f, JTabbedPane.class, null);
			List<String> titles = new ArrayList<>();
			for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTitleAt(i));
			assertEquals(List.of("Measurements", "Status", "Commands", "Settings", "Clock"), titles);
			assertNotNull(find(f, JButton.class, "Open"));
			assertTrue(Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JWindow
					&& find(w, JLabel.class, "Ixnorel DCW20 Tool") != null && find(w, JLabel.class, "Version 2.12.0") != null));

			version = "2.13.0";
			// Brand NONE has no release file and -noupdate skips the check, so the count must stay
			// at this value.
			int before = requests;
			said = answer("No");
			Dcw20Tool.main(new String[] { "-brand=NONE" });
			frame("DCW20 Tool 2.12").dispose();
			Dcw20Tool.main(new String[] { "-noupdate" });
			// Neither run shows a dialog, so the waiting answerer is stopped; its loop ends once
			// the future is done.
			said.cancel(true);
			frame("DCW20 Tool 2.12").dispose();
			assertEquals(before, requests);
		} finally {
			server.stop(0);
			System.clearProperty("updater.url");
			System.setProperty("java.io.tmpdir", tmpdir);
			if (saved != null) prefs.put("check_for_update", saved);
		}
	}
}
