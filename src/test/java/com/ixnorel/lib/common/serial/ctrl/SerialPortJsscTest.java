/*
 * Exercises SerialPortJssc against a pseudo-terminal pair made by socat. One end is linked at
 * /dev/ttyUSB90 for the port under test, and the other end is a peer driven directly through jssc.
 * The port is followed from appearing in the list, through open, parameters, write, read, timeouts
 * and purge, to close and its removal from the list once socat exits. The test needs socat on the
 * path and permission to create the link under /dev.
 */
package com.ixnorel.lib.common.serial.ctrl;

import static org.junit.jupiter.api.Assertions.*;

import com.ixnorel.lib.common.serial.model.*;
import com.ixnorel.lib.devcon.Devcon;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.Test;

class SerialPortJsscTest {
	static final String PORT = "/dev/ttyUSB90", PEER = "/tmp/ttyUSB90-peer";

	/**
	 * Polls every 50 ms for up to 100 rounds, about 5 seconds, then asserts once more so that a
	 * condition that never turns true fails the test.
	 */
	static void await(BooleanSupplier c) throws InterruptedException {
		for (int i = 0; i < 100 && !c.getAsBoolean(); i++) Thread.sleep(50);
		assertTrue(c.getAsBoolean());
	}

	@Test
	void listsOpensWritesReadsAndCloses() throws Exception {
		// Copy-on-write lists let the test thread read what listener callbacks add from any
		// thread.
		List<String> updates = new CopyOnWriteArrayList<>(), io = new CopyOnWriteArrayList<>();
		SerialPortJssc port = new SerialPortJssc();
		port.addListener(new ISerialPort.Listener() {
			public void onPortListUpdated(List<String> names) { updates.add(String.join(",", names)); }
			public void onBytesWritten(byte[] b) { io.add("w" + new String(b)); }
			public void onBytesRead(byte[] b) { io.add("r" + new String(b)); }
		});
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT,
				"pty,raw,echo=0,link=" + PEER).start();
		jssc.SerialPort peer = new jssc.SerialPort(PEER);
		try {
			await(() -> port.getPortNames().contains(PORT));
			await(() -> updates.stream().anyMatch(u -> u.contains(PORT)));
			port.open(PORT);
			port.setParams(Baudrate.BAUDRATE_38400, DataBits.DATABITS_8, StopBits.STOPBITS_1,
					Parity.PARITY_NONE);
			assertTrue(port.isOpen());
			assertEquals(PORT, port.getPortName());
			peer.openPort();
			port.writeBytes("ping".getBytes());
			assertEquals("ping", new String(peer.readBytes(4, 2000)));
			peer.writeBytes("pong".getBytes());
			assertEquals("pong", new String(port.readBytes(4, 2000)));
			// Exactly one written and one read event appear, each carrying the whole buffer of its
			// writeBytes or readBytes call.
			assertEquals(List.of("wping", "rpong"), io);
			// Nothing is pending at this point, so a one-byte read with a 100 ms timeout must
			// throw.
			assertThrows(SerialPortException.class, () -> port.readByte(100));
			peer.writeBytes("dirt".getBytes());
			// The pause lets the peer's bytes arrive before purgeRxBuffer discards them, so the
			// following read times out instead of returning them.
			Thread.sleep(100);
			port.purgeRxBuffer();
			assertThrows(SerialPortException.class, () -> port.readBytes(1, 100));
			port.close();
			assertFalse(port.isOpen());
		} finally {
			if (peer.isOpened()) peer.closePort();
			// Destroying socat removes both links. waitFor makes sure socat has exited before the
			// port list is checked again.
			socat.destroy();
			socat.waitFor();
		}
		// The removal must also reach the listeners: the last update no longer names the port.
		await(() -> !port.getPortNames().contains(PORT));
		assertFalse(updates.get(updates.size() - 1).contains(PORT));
	}

	@Test
	void openOfMissingPortFails() {
		assertThrows(SerialPortException.class, () -> new SerialPortJssc().open("/dev/ttyUSB94"));
	}

	@Test
	void linuxHasNoDevconSoJsscListsThePorts() throws Exception {
		// With no Devcon present, its listings are empty or null. The port names then match jssc's
		// own list, compared as sets so that order does not matter.
		assertFalse(Devcon.exists());
		assertTrue(Devcon.listPortsDescriptor().isEmpty());
		assertNull(Devcon.listPorts());
		assertEquals(new HashSet<>(Arrays.asList(jssc.SerialPortList.getPortNames())),
				new HashSet<>(new SerialPortJssc().getPortNames()));
	}
}
