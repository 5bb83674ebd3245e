/*
 * Checks Logging: the console line format that setDefaultLogging installs on the root logger, and
 * the stream redirection that copies System.out and System.err into files and extra streams. Each
 * test replaces the system streams, and restore puts the originals back after every test.
 */
package com.ixnorel.lib.common;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.logging.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class LoggingTest {

	/**
	 * JUnit creates a fresh instance for each test by default, so these hold the streams that were
	 * in place when that test started.
	 */
	private final PrintStream mOut = System.out, mErr = System.err;

	@TempDir
	File mDir;

	@AfterEach
	void restore() {
		System.setOut(mOut);
		System.setErr(mErr);
	}

	/** The default log line: message (a null one too), padding, caller with line number, time */
	@Test
	void defaultLogLine() {
		Logger root = Logger.getLogger("");
		// setDefaultLogging changes the JVM-wide root logger. Its handlers are saved here and put
		// back in finally so that later tests are not affected.
		Handler[] old = root.getHandlers();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			Logging.setDefaultLogging();
			Logger.getLogger("test").info("started");
			Logger.getLogger("test").info((String) null);
		} finally {
			for (Handler handler : root.getHandlers())
				root.removeHandler(handler);
			for (Handler handler : old)
				root.addHandler(handler);
		}
		// started is 7 characters plus 34 spaces, and null is 4 plus 37, so every message is
		// padded to 41 characters. After the padding come the caller, a #-prefixed line number,
		// and a time stamp that uses h, m and s as separators.
		String tail = " \\[com\\.ixnorel\\.lib\\.common\\.LoggingTest\\.defaultLogLine\\(\\)#\\d+ "
				+ "\\d\\d\\.\\d\\d\\.\\d{4} \\d\\dh\\d\\dm\\d\\d\\.\\d{3}s\\]\\R";
		assertTrue(out.toString().matches("started {34}" + tail + "null {37}" + tail), out.toString());
	}

	/** Stdout and stderr are copied into out.txt and err.txt, and still reach the console and added streams */
	@Test
	void redirectToFiles() throws Exception {
		ByteArrayOutputStream console = new ByteArrayOutputStream(), consoleErr = new ByteArrayOutputStream();
		ByteArrayOutputStream extraOut = new ByteArrayOutputStream(), extraErr = new ByteArrayOutputStream();
		System.setOut(new PrintStream(console, true));
		System.setErr(new PrintStream(consoleErr, true));
		// out.txt and err.txt go into the per-test temp directory. The console copies reach the
		// captured streams set just above.
		Logging.redirectPrintOutputs(mDir.getPath());
		Logging.addPrintOut(extraOut, extraErr);
		System.out.println("to out");
		System.err.println("to err");
		assertTrue(Files.readString(new File(mDir, "out.txt").toPath()).contains("to out"));
		assertTrue(Files.readString(new File(mDir, "err.txt").toPath()).contains("to err"));
		assertTrue(console.toString().contains("to out") && extraOut.toString().contains("to out"));
		assertTrue(consoleErr.toString().contains("to err") && extraErr.toString().contains("to err"));
	}

	/** Extra output streams get everything printed */
	@Test
	void extraStreams() {
		ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
		ByteArrayOutputStream extraOut = new ByteArrayOutputStream(), extraErr = new ByteArrayOutputStream();
		Logging.redirectPrintOutputs(new ArrayList<OutputStream>(List.of(out)), new ArrayList<OutputStream>(List.of(err)));
		Logging.addPrintOut(extraOut, extraErr);
		System.out.print("x");
		System.err.print("y");
		// Each of the four buffers holds exactly its single character, so no output reaches the
		// wrong stream or is written twice.
		assertEquals("x x y y", out + " " + extraOut + " " + err + " " + extraErr);
	}
}
