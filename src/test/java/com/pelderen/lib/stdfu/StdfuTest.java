package com.pelderen.lib.stdfu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelderen.lib.usb.LibUsb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Stdfu against the libusb stand-in of stubs/libusb (the pom points jna.library.path at it).
 */
class StdfuTest {
	private static final String BUSY = "Status=OK, State=DFU_DOWNLOAD_BUSY";
	private static final String DONE = "Status=OK, State=DFU_DOWNLOAD_IDLE";

	/** Connects to the DFU device and clears its status. */
	private static Stdfu open() throws IOException {
		List<LibUsb.DeviceInterface> infos = LibUsb.discoverByVidPid(0x0483, 0xDF11);
		assertEquals(1, infos.size());
		Stdfu dfu = new Stdfu();
		dfu.connect(infos.get(0));
		dfu.clrStatus();
		return dfu;
	}

	/** The status text after a download: the first read moves on from sync, the second gives the result. */
	private static String afterDownload(Stdfu dfu) throws IOException {
		assertEquals(BUSY, String.valueOf(dfu.getStatus()));
		return String.valueOf(dfu.getStatus());
	}

	@Test
	void mainClearsErasesAndSetsThePointer() {
		PrintStream out = System.out;
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		System.setOut(new PrintStream(text, true));
		try {
			Stdfu.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String lines = "Status=OK, State=DFU_IDLE\n" + (BUSY + "\n" + DONE + "\n").repeat(3) + "[0483:DF11 interface 0]\n";
		assertEquals(lines, text.toString().replace(System.lineSeparator(), "\n"));
	}

	@Test
	void addressesAreSentLeastSignificantByteFirst() throws IOException {
		Stdfu dfu = open();
		// 0x0800FC00 is the stand-in's last flash page; byte-swapped it would lie outside flash
		dfu.dnloadErase(0x0800FC00L);
		assertEquals(DONE, afterDownload(dfu));
		dfu.dnloadSetWritePointer(0x0800FFFFL);
		assertEquals(DONE, afterDownload(dfu));
		dfu.dnloadSetWritePointer(0x08010000L);
		assertEquals("Status=ERR_ADDRESS, State=DFU_ERROR", afterDownload(dfu));
		assertEquals(Stdfu.State.DFU_ERROR, dfu.getState());
		dfu.clrStatus();
		assertEquals("Status=OK, State=DFU_IDLE", String.valueOf(dfu.getStatus()));
		dfu.close();
	}

	@Test
	void refusedRequestThrowsAndLeavesTheDeviceInError() throws IOException {
		Stdfu dfu = open();
		dfu.dnloadMassErase();
		// a second download before the status reads is stalled by the device
		assertThrows(IOException.class, dfu::dnloadMassErase);
		assertEquals("Status=ERR_STALLEDPKT, State=DFU_ERROR", String.valueOf(dfu.getStatus()));
		dfu.close();
	}

	@Test
	void readUnprotectThenLeaveDfu() throws IOException {
		Stdfu dfu = open();
		dfu.dnloadReadUnprotect();
		assertEquals(DONE, afterDownload(dfu));
		dfu.dnloadLeaveDfu();
		assertEquals("Status=OK, State=DFU_MANIFEST", String.valueOf(dfu.getStatus()));
		// the device has left DFU mode: the old handle no longer reaches it
		assertThrows(IOException.class, dfu::getStatus);
		dfu.close();
		assertEquals("Status=OK, State=DFU_IDLE", String.valueOf(open().getStatus()));
	}

	@Test
	void writeMemoryBlocksAsFlashIsWritten() throws IOException {
		Stdfu dfu = open();
		dfu.dnloadMassErase();
		assertEquals(DONE, afterDownload(dfu));
		dfu.dnloadSetWritePointer(0x08000000L);
		assertEquals(DONE, afterDownload(dfu));
		dfu.dnloadWriteMemory(2, new byte[2048]);
		assertEquals(DONE, afterDownload(dfu));
		dfu.dnloadWriteMemory(3, new byte[] { 0x12, 0x34 });
		assertEquals(DONE, afterDownload(dfu));
		// flash bits are only cleared: the zeros of block 2 stay
		dfu.dnloadWriteMemory(2, new byte[] { 0x55 });
		assertEquals("Status=ERR_VERIFY, State=DFU_ERROR", afterDownload(dfu));
		dfu.clrStatus();
		// block 34 starts at 0x08000000 + 32 x 2048, just past the 64 KiB flash
		dfu.dnloadWriteMemory(34, new byte[] { 0x00 });
		assertEquals("Status=ERR_ADDRESS, State=DFU_ERROR", afterDownload(dfu));
		dfu.close();
	}
}
