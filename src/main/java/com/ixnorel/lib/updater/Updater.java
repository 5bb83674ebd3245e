package com.ixnorel.lib.updater;

import com.ixnorel.lib.common.Version;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Update check against a release server. The server's base address is the system property
 * URL_PROPERTY (for example -Dupdater.url=http://127.0.0.1:8000/); without it no check is made.
 * <br>A release file is XML: {@code <release><version>2.13.0</version><file>name</file></release>},
 * where file is the release's download, relative to the release file's address.
 */
public class Updater {

	public static final String URL_PROPERTY = "updater.url";

	private static final int TIMEOUT_MS = 5000;

	/**
	 * Fetches the release file, and when its version is newer than current asks the user; if the
	 * user takes it, downloads the release's file into java.io.tmpdir and tells where it is.
	 * @return true when the update was downloaded (the caller then does not start); false when no
	 * server is set or reachable, the version is not newer, or the user refuses.
	 */
	public static boolean checkForUpdate(String releaseFileName, Version current) {
		String base = System.getProperty(URL_PROPERTY);
		if (base == null || base.isEmpty()) return false;
		if (!base.endsWith("/")) base += "/";

		try {
			URL releaseUrl = new URL(base+releaseFileName);
			Element release;
			try (InputStream in = open(releaseUrl)) {
				release = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			}
			Version version = Version.parse(text(release, "version"));
			String fileName = text(release, "file");
			if (version.compareTo(current) <= 0) return false;

			int answer = JOptionPane.showConfirmDialog(null, "Version "+version.toStringSub()+" is available (this is "+current.toStringSub()+").\nDownload it now?", "Update", JOptionPane.YES_NO_OPTION);
			if (answer != JOptionPane.YES_OPTION) return false;

			// Only the name is kept, so the file lands in the temporary folder whatever its path.
			File dst = new File(System.getProperty("java.io.tmpdir"), new File(fileName).getName());
			try (InputStream in = open(new URL(releaseUrl, fileName))) {
				Files.copy(in, dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			JOptionPane.showMessageDialog(null, "Version "+version.toStringSub()+" was downloaded to\n"+dst.getAbsolutePath()+"\nInstall it, then start the new version.", "Update", JOptionPane.INFORMATION_MESSAGE);
			return true;
		}
		catch (Exception ex) {
			System.err.println("Update check failed: "+ex);
			return false;
		}
	}

	private static InputStream open(URL url) throws Exception {
		URLConnection con = url.openConnection();
		con.setConnectTimeout(TIMEOUT_MS);
		con.setReadTimeout(TIMEOUT_MS);
		return con.getInputStream();
	}

	private static String text(Element element, String tag) {
		return element.getElementsByTagName(tag).item(0).getTextContent().trim();
	}
}
