/*
 * Drives a USB device in DFU mode through libusb control transfers. connect opens the device,
 * selects configuration 1 and claims the interface, storing the handle in mCurrentHandle. Every
 * request method uses that handle until close clears it. Each request builds a small byte array,
 * sends or receives it with a 500 ms timeout, and throws IOException unless exactly the expected
 * number of bytes moved. Nested enums map raw protocol numbers to names, and StatusStruct decodes
 * the six-byte status reply; main runs one erase and write-pointer sequence against the first
 * matching device.
 */
package com.pelderen.lib.stdfu;

import com.pelderen.lib.Converter;
import com.pelderen.lib.Offset;
import com.pelderen.lib.Structure;
import com.pelderen.lib.usb.LibUsb;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.TreeMap;

public class Stdfu {
	/**
	 * Base added to each Error code, so error values form a block starting at it; PIPERESETERROR,
	 * for example, is 0x12340000 + 0x08 = 0x12340008.
	 */
	static final int 					STDFU_ERROR_OFFSET	= 0x12340000;
	/**
	 * libusb device handle, set only by a connect that got through every step and nulled by close;
	 * all request methods send through it, so one instance holds one device at a time.
	 */
	Pointer 							mCurrentHandle;
	
	/**
	 * Bit flags, one bit per constant, so lookup on a byte holding several flags, e.g. 0x03 for
	 * download and upload together, matches none and yields UNDEFINED.
	 */
	public enum Attribute {
		ATTR_DNLOAD_CAPABLE (0x01),
		ATTR_UPLOAD_CAPABLE (0x02),
		ATTR_MANIFESTATION_TOLERANT (0x04),
		ATTR_WILL_DETACH (0x08),
		ATTR_ST_CAN_ACCELERATE (0x80),
		UNDEFINED(-1);
		private final int                       				mValue;
		private static TreeMap<Integer, Attribute>	mMap;
		static {
			mMap = new TreeMap<>();
			for (Attribute reason : Attribute.values()) {
				mMap.put(reason.getValue(), reason);
			}
		}
		Attribute(int value) {
			mValue = value;
		}
		public int getValue() {
			return mValue;
		}
		/**
		 * Exact-match lookup that never returns null: any value not among the constants falls back
		 * to UNDEFINED.
		 */
		public static Attribute lookup(int value) {
			Attribute returnCode = mMap.get(value);
			if (returnCode == null) {
				returnCode = Attribute.UNDEFINED;
			}
			return returnCode;
		}
	}
	
	/**
	 * Request codes placed in the bRequest field of the control transfers below.
	 */
	public enum Cmd {
		DETACH (0),
		DNLOAD (1),
		UPLOAD (2),
		GETSTATUS (3),
		CLRSTATUS (4),
		GETSTATE (5),
		ABORT (6),
		UNDEFINED(-1);
		private final int                       				mValue;
		private static TreeMap<Integer, Cmd>	mMap;
		static {
			mMap = new TreeMap<>();
			for (Cmd reason : Cmd.values()) {
				mMap.put(reason.getValue(), reason);
			}
		}
		Cmd(int value) {
			mValue = value;
		}
		public int getValue() {
			return mValue;
		}
		public static Cmd lookup(int value) {
			Cmd returnCode = mMap.get(value);
			if (returnCode == null) {
				returnCode = Cmd.UNDEFINED;
			}
			return returnCode;
		}
	}
	
	public enum Error {
		NOERROR (STDFU_ERROR_OFFSET + 0x00),
		MEMORY (STDFU_ERROR_OFFSET + 0x01),
		BADPARAMETER (STDFU_ERROR_OFFSET + 0x02),
		NOTIMPLEMENTED (STDFU_ERROR_OFFSET + 0x03),
		ENUMFINISHED (STDFU_ERROR_OFFSET + 0x04),
		OPENDRIVERERROR (STDFU_ERROR_OFFSET + 0x05),
		ERRORDESCRIPTORBUILDING (STDFU_ERROR_OFFSET + 0x06),
		PIPECREATIONERROR (STDFU_ERROR_OFFSET + 0x07),
		PIPERESETERROR (STDFU_ERROR_OFFSET + 0x08),
		PIPEABORTERROR (STDFU_ERROR_OFFSET + 0x09),
		STRINGDESCRIPTORERROR (STDFU_ERROR_OFFSET + 0x0A),
		DRIVERISCLOSED (STDFU_ERROR_OFFSET + 0x0B),
		VENDOR_RQ_PB (STDFU_ERROR_OFFSET + 0x0C),
		ERRORWHILEREADING (STDFU_ERROR_OFFSET + 0x0D),
		ERRORBEFOREREADING (STDFU_ERROR_OFFSET + 0x0E),
		ERRORWHILEWRITING (STDFU_ERROR_OFFSET + 0x0F),
		ERRORBEFOREWRITING (STDFU_ERROR_OFFSET + 0x10),
		DEVICERESETERROR (STDFU_ERROR_OFFSET + 0x11),
		CANTUSEUNPLUGEVENT (STDFU_ERROR_OFFSET + 0x12),
		INCORRECTBUFFERSIZE (STDFU_ERROR_OFFSET + 0x13),
		DESCRIPTORNOTFOUND (STDFU_ERROR_OFFSET + 0x14),
		PIPESARECLOSED (STDFU_ERROR_OFFSET + 0x15),
		PIPESAREOPEN (STDFU_ERROR_OFFSET + 0x16),
		TIMEOUTWAITINGFORRESET (STDFU_ERROR_OFFSET + 0x17),
		UNDEFINED(-1);
		private final int                       				mValue;
		private static TreeMap<Integer, Error>	mMap;
		static {
			mMap = new TreeMap<>();
			for (Error reason : Error.values()) {
				mMap.put(reason.getValue(), reason);
			}
		}
		Error(int value) {
			mValue = value;
		}
		public int getValue() {
			return mValue;
		}
		/**
		 * Unknown codes, including 0 or anything below the offset base, resolve to UNDEFINED.
		 */
		public static Error lookup(int value) {
			Error returnCode = mMap.get(value);
			if (returnCode == null) {
				returnCode = Error.UNDEFINED;
			}
			return returnCode;
		}
	}
	
	/**
	 * Each code differs only in its top byte, running from 0x02000000 to 0x16000000.
	 */
	public enum Request {
		GET_DEVICE_DESCRIPTOR (0x02000000),
		GET_DFU_DESCRIPTOR (0x03000000),
		GET_STRING_DESCRIPTOR (0x04000000),
		GET_NB_OF_CONFIGURATIONS (0x05000000),
		GET_CONFIGURATION_DESCRIPTOR (0x06000000),
		GET_NB_OF_INTERFACES (0x07000000),
		GET_NB_OF_ALTERNATES (0x08000000),
		GET_INTERFACE_DESCRIPTOR (0x09000000),
		OPEN (0x0A000000),
		CLOSE (0x0B000000),
		DETACH (0x0C000000),
		DOWNLOAD (0x0D000000),
		UPLOAD (0x0E000000),
		GET_STATUS (0x0F000000),
		CLR_STATUS (0x10000000),
		GET_STATE (0x11000000),
		ABORT (0x12000000),
		SELECT_ALTERNATE (0x13000000),
		AWAITINGPNPUNPLUGEVENT (0x14000000),
		AWAITINGPNPPLUGEVENT (0x15000000),
		IDENTIFYINGDEVICE (0x16000000),
		UNDEFINED(-1);
		private final int                       				mValue;
		private static TreeMap<Integer, Request>	mMap;
		static {
			mMap = new TreeMap<>();
			for (Request reason : Request.values()) {
				mMap.put(reason.getValue(), reason);
			}
		}
		Request(int value) {
			mValue = value;
		}
		public int getValue() {
			return mValue;
		}
		public static Request lookup(int value) {
			Request returnCode = mMap.get(value);
			if (returnCode == null) {
				returnCode = Request.UNDEFINED;
			}
			return returnCode;
		}
	}
	
	/**
	 * State numbers as carried in the state byte of a status reply and in the one-byte GETSTATE
	 * reply.
	 */
	public enum State {
		IDLE (0),
		DETACH (1),
		DFU_IDLE (2),
		DFU_DOWNLOAD_SYNC (3),
		DFU_DOWNLOAD_BUSY (4),
		DFU_DOWNLOAD_IDLE (5),
		DFU_MANIFEST_SYNC (6),
		DFU_MANIFEST (7),
		DFU_MANIFEST_WAIT_RESET (8),
		DFU_UPLOAD_IDLE (9),
		DFU_ERROR (10),
		UNDEFINED(-1);
		private final int                       				mValue;
		private static TreeMap<Integer, State>	mMap;
		static {
			mMap = new TreeMap<>();
			for (State reason : State.values()) {
				mMap.put(reason.getValue(), reason);
			}
		}
		State(int value) {
			mValue = value;
		}
		public int getValue() {
			return mValue;
		}
		public static State lookup(int value) {
			State returnCode = mMap.get(value);
			if (returnCode == null) {
				returnCode = State.UNDEFINED;
			}
			return returnCode;
		}
	}
	
	/**
	 * Status numbers as carried in the first byte of the status reply.
	 */
	public enum Status {
		OK (0x00),
		ERR_TARGET (0x01),
		ERR_FILE (0x02),
		ERR_WRITE (0x03),
		ERR_ERASE (0x04),
		ERR_CHECK_ERASE (0x05),
		ERR_PROG (0x06),
		ERR_VERIFY (0x07),
		ERR_ADDRESS (0x08),
		ERR_NOTDONE (0x09),
		ERR_FIRMWARE (0x0A),
		ERR_VENDOR (0x0B),
		ERR_USBR (0x0C),
		ERR_POR (0x0D),
		ERR_UNKNOWN (0x0E),
		ERR_STALLEDPKT (0x0F),
		UNDEFINED(-1);
		private final int                       				mValue;
		private static TreeMap<Integer, Status>	mMap;
		static {
			mMap = new TreeMap<>();
			for (Status reason : Status.values()) {
				mMap.put(reason.getValue(), reason);
			}
		}
		Status(int value) {
			mValue = value;
		}
		public int getValue() {
			return mValue;
		}
		public static Status lookup(int value) {
			Status returnCode = mMap.get(value);
			if (returnCode == null) {
				returnCode = Status.UNDEFINED;
			}
			return returnCode;
		}
	}

	/*****************************************************************************/
	/* Status structure (6 bytes):                                               */
	/*	 - 	bStatus : status resulting from the most recent request (Status)     */
	/*	 - 	bwPollTimeout : 3 bytes of poll timeout                              */
	/*	 - 	bState : state resulting from the most recent request (State)        */
	/*	 - 	iString : index of a string descriptor for the status description    */
	/*****************************************************************************/
	private class StatusStruct extends Structure {
		/**
		 * These initial values are overwritten by the constructor's call to setFieldsFromArray.
		 */
		Status				mStatus			=	Status.UNDEFINED;
		/**
		 * The three poll-timeout bytes are kept separately as read, not combined into one number.
		 */
		int						mPollTimeout[]	=	new int[3];
		State					mState			=	State.UNDEFINED;
		int						mStringId;

		/**
		 * Decodes six bytes of array starting at offset, so the array must hold at least offset +
		 * 6 bytes.
		 */
		public StatusStruct(byte array[], int offset) {
			setFieldsFromArray(array, offset);
		}

		/**
		 * Writes fields in the same order they are read, so encoding a decoded struct reproduces
		 * its bytes, except that an unknown status or state is written from UNDEFINED's value -1
		 * instead of the original byte.
		 */
		@Override
		public void setArrayFromFields(byte array[], Offset offset) {
			Converter.setU8(mStatus.getValue(), array, offset);
			Converter.setU8(mPollTimeout[0], array, offset);
			Converter.setU8(mPollTimeout[1], array, offset);
			Converter.setU8(mPollTimeout[2], array, offset);
			Converter.setU8(mState.getValue(), array, offset);
			Converter.setU8(mStringId, array, offset);
		}

		@Override
		public void setFieldsFromArray(byte array[], Offset offset) {
			// Wire order is status, three poll-timeout bytes, state, string index; reordering
			// these reads shifts every later field.
			mStatus = Status.lookup(Converter.getU8(array, offset));
			mPollTimeout[0] = Converter.getU8(array, offset);
			mPollTimeout[1] = Converter.getU8(array, offset);
			mPollTimeout[2] = Converter.getU8(array, offset);
			mState = State.lookup(Converter.getU8(array, offset));
			mStringId = Converter.getU8(array, offset);
		}

		@Override
		public int getArrayLength() {
			return 6;
		}

		@Override
		public String toString() {
			// Only status and state appear; poll timeout and string index are left out.
			String string = "";
			string += "Status=" + mStatus + ", State=" + mState;
			return string;
		}
	};

	public void connect(LibUsb.DeviceInterface deviceInterface) throws IOException {
		PointerByReference						refHandle;
		
		//* Open usb device */
		refHandle = new PointerByReference();
		// libusb_open writes the new handle into refHandle and returns 0 on success; any other
		// result is a libusb error code, turned into text for the exception.
		int result = LibUsb.libusb_open(deviceInterface.getDevice(), refHandle);
		if (result != 0) {
			throw new IOException("libusb_open error: " + LibUsb.Result.getCodeString(result));
		}
		
		//* Set device configuration */
		result = LibUsb.libusb_set_configuration(refHandle.getValue(), 1);
		// Each failure after a successful open closes the handle before throwing, so no opened
		// handle is left behind and mCurrentHandle keeps its earlier value.
		if (result != 0) {
			LibUsb.libusb_close(refHandle.getValue());
			throw new IOException("libusb_set_configuration error: " + LibUsb.Result.getCodeString(result));
		}
		
		//* Claim device interface */
		result = LibUsb.libusb_claim_interface(refHandle.getValue(), deviceInterface.getIface());
		if (result != 0) {
			LibUsb.libusb_close(refHandle.getValue());
			throw new IOException("libusb_claim_interface error: " + LibUsb.Result.getCodeString(result));
		}
		
		// Stored only after all three steps succeed.
		mCurrentHandle = refHandle.getValue();
	}
	
	/**
	 * Request methods called after this pass a null handle to libusb.
	 */
	public void close() throws IOException {
		LibUsb.libusb_close(mCurrentHandle);
		mCurrentHandle = null;
	}

	/*******************************************************************************
	 *	 Standard USB DFU requests
	 *******************************************************************************/
	/*******************************************************************************/
	/* 	DFU_GETSTATUS : reads the 6 byte status structure from the device          */
	/*******************************************************************************/
	public StatusStruct getStatus() throws IOException {
		byte	array[] = new byte[6];
		int		result;
		
		// 0xA1 is the USB request type for a class request to an interface with data flowing
		// device to host; wIndex 0 addresses interface 0. libusb returns the byte count or a
		// negative error, so short reads and errors both fail the length check.
		result = LibUsb.libusb_control_transfer(mCurrentHandle, (byte)0xA1, (byte)Cmd.GETSTATUS.getValue(), (short)0, (short)0, ByteBuffer.wrap(array), (short)array.length, 500);
		if (result != array.length) {
			throw new IOException("Control transfer error");
		}
		// Decoded from offset 0 of the six bytes just read.
		return new StatusStruct(array, 0);
	}

	/*******************************************************************************/
	/*	DFU_GETSTATE : reads only the current state byte from the device           */
	/*******************************************************************************/
	public State getState() throws IOException {
		byte	array[] = new byte[1];
		int		result;
		
		result = LibUsb.libusb_control_transfer(mCurrentHandle, (byte)0xA1, (byte)Cmd.GETSTATE.getValue(), (short)0, (short)0, ByteBuffer.wrap(array), (short)array.length, 500);
		if (result != array.length) {
			throw new IOException("Control transfer error");
		}
		// The raw byte is widened from a Java byte to int before lookup.
		return State.lookup(array[0]);
	}
	
	/*******************************************************************************/
	/*	DFU_CLRSTATUS : requests the device to clear its status                    */
	/*******************************************************************************/
	public void clrStatus() throws IOException {
		byte	array[] = new byte[0];
		int		result;
		
		// 0x21 is the host-to-device class request type to an interface; with no data stage the
		// call must report 0 bytes.
		result = LibUsb.libusb_control_transfer(mCurrentHandle, (byte)0x21, (byte)Cmd.CLRSTATUS.getValue(), (short)0, (short)0, ByteBuffer.wrap(array), (short)array.length, 500);
		if (result != array.length) {
			throw new IOException("Control transfer error");
		}
	}
	
	/*******************************************************************************/
	/*	DFU_DNLOAD commands: a command byte optionally followed by a 4 byte address */
	/*		- 0x21 : Set Write Pointer                                             */
	/*		- 0x41 : Erase (mass erase without address)                            */
	/*	DFU_DNLOAD of data: block number 2 and up, written at the write pointer    */
	/*		+ (block number - 2) x transfer size                                   */
	/*******************************************************************************/
	public void dnloadWriteMemory(int blockNumber, byte data[]) throws IOException {
		int		result;
		
		// blockNumber goes in wValue, cast to short so only its low 16 bits are sent; the length
		// is cast the same way. By the header rule, block 3 with 2048-byte blocks lands 2048 bytes
		// past the write pointer.
		result = LibUsb.libusb_control_transfer(mCurrentHandle, (byte)0x21, (byte)Cmd.DNLOAD.getValue(), (short)blockNumber, (short)0, ByteBuffer.wrap(data), (short)data.length, 500);
		if (result != data.length) {
			throw new IOException("Control transfer error");
		}
	}
	
	public void dnloadSetWritePointer(long address) throws IOException {
		byte	array[] = new byte[5];
		int		result;
		
		// This 0x21 is the command byte in the payload, unrelated to the 0x21 request type passed
		// to libusb below.
		array[0] = 0x21;
		// The address follows the command at index 1, filling bytes 1 to 4 of the five-byte
		// payload.
		Converter.setU32(address, array, 1);
		// Block number 0 in wValue marks the payload as a command rather than data.
		result = LibUsb.libusb_control_transfer(mCurrentHandle, (byte)0x21, (byte)Cmd.DNLOAD.getValue(), (short)0, (short)0, ByteBuffer.wrap(array), (short)array.length, 500);
		if (result != array.length) {
			throw new IOException("Control transfer error");
		}
	}
		
	public void dnloadMassErase() throws IOException {
		byte	array[] = new byte[1];
		int		result;
		
		// A lone command byte with no address; the one-byte length is what separates mass erase
		// from the addressed erase below.
		array[0] = 0x41;
		result = LibUsb.libusb_control_transfer(mCurrentHandle, (byte)0x21, (byte)Cmd.DNLOAD.getValue(), (short)0, (short)0, ByteBuffer.wrap(array), (short)array.length, 500);
		if (result != array.length) {
			throw new IOException("Control transfer error");
		}
	}
	
	public void dnloadErase(long address) throws IOException {
		byte	array[] = new byte[5];
		int		result;
		
		array[0] = 0x41;
		// With the address appended the payload is five bytes, so the erase targets that address
		// instead of the whole memory.
		Converter.setU32(address, array, 1);
		result = LibUsb.libusb_control_transfer(mCurrentHandle, (byte)0x21, (byte)Cmd.DNLOAD.getValue(), (short)0, (short)0, ByteBuffer.wrap(array), (short)array.length, 500);
		if (result != array.length) {
			throw new IOException("Control transfer error");
		}
	}
	
	public void dnloadReadUnprotect() throws IOException {
		byte	array[] = new byte[1];
		int		result;
		
		// The cast is needed because 0x92 as an int literal lies outside the signed byte range.
		array[0] = (byte)0x92;
		result = LibUsb.libusb_control_transfer(mCurrentHandle, (byte)0x21, (byte)Cmd.DNLOAD.getValue(), (short)0, (short)0, ByteBuffer.wrap(array), (short)array.length, 500);
		if (result != array.length) {
			throw new IOException("Control transfer error");
		}
	}

	/**
	 * A download of length zero: the device leaves DFU mode.
	 */
	public void dnloadLeaveDfu() throws IOException {
		byte	array[] = new byte[0];
		int		result;
		
		// Zero-length payload at block 0; success means libusb reports 0 bytes sent.
		result = LibUsb.libusb_control_transfer(mCurrentHandle, (byte)0x21, (byte)Cmd.DNLOAD.getValue(), (short)0, (short)0, ByteBuffer.wrap(array), (short)array.length, 500);
		if (result != array.length) {
			throw new IOException("Control transfer error");
		}
	}
	

	public static void main(String[] args) {
		// Looks up devices by vendor id 1155 and product id 57105 and uses only the first match;
		// with none found nothing runs.
		List<LibUsb.DeviceInterface> infos = LibUsb.discoverByVidPid(1155, 57105);
		if (infos.size() > 0) {
			Stdfu dfu = new Stdfu();
			try {
				dfu.connect(infos.get(0));
				// Clears any status left on the device before the sequence starts.
				dfu.clrStatus();
				System.out.println(dfu.getStatus());
				
				// Mass erase
				dfu.dnloadMassErase();
				// Status is read and printed twice after each command, showing two consecutive
				// polls of the device.
				System.out.println(dfu.getStatus());
				System.out.println(dfu.getStatus());
				
				// Erase at address
				dfu.dnloadErase(0x08000000);
				System.out.println(dfu.getStatus());
				System.out.println(dfu.getStatus());

				// Set write pointer
				dfu.dnloadSetWritePointer(0x08000000);
				System.out.println(dfu.getStatus());
				System.out.println(dfu.getStatus());
				
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Before connect the handle is null, which libusb_close ignores.
				try { dfu.close(); } catch (IOException e) { e.printStackTrace(); }
			}
			// Printed after close, listing every interface found by the discovery.
			System.out.println(infos);
		}
	}
}
