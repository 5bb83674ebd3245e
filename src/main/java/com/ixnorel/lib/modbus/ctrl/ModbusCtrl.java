package com.ixnorel.lib.modbus.ctrl;

import com.ixnorel.lib.common.serial.model.Baudrate;
import com.ixnorel.lib.common.serial.model.DataBits;
import com.ixnorel.lib.common.serial.model.ISerialPort;
import com.ixnorel.lib.common.serial.model.Parity;
import com.ixnorel.lib.common.serial.model.SerialPortException;
import com.ixnorel.lib.common.serial.model.StopBits;
import com.ixnorel.lib.modbus.model.ModbusField;
import com.ixnorel.lib.modbus.model.ModbusField.FIELD_TYPE;
import com.ixnorel.lib.modbus.model.ModbusField.MODBUS_TYPE;
import com.ixnorel.lib.modbus.model.ModbusIdentification;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Modbus RTU master on a serial port (slave address 1, 38400 8N1). One request at a time is on
 * the wire, whatever thread calls. A timeout, a CRC error or an exception response throws
 * IOException; a port fault throws SerialPortException.
 */
public class ModbusCtrl {

	public static interface IModbusCtrl {
		public void onPortOpen(boolean result);
		public void onPortClose();
		public void onRxPkt();
		public void onTxPkt();
	}

	/** Identification object holding the device's serial number. */
	public static final int OBJECT_ID_SERIAL = 0x81;
	private static final int RESPONSE_TIMEOUT_MS = 500;

	private final ISerialPort mSerialPort;
	private final int mSlaveAddress = 1;
	private final CopyOnWriteArrayList<IModbusCtrl> mListeners = new CopyOnWriteArrayList<IModbusCtrl>();

	public ModbusCtrl(ISerialPort serialPort) {
		mSerialPort = serialPort;
	}

	public ISerialPort getSerialPort() {
		return mSerialPort;
	}

	public void addListener(IModbusCtrl listener) {
		mListeners.addIfAbsent(listener);
	}

	public void removeListener(IModbusCtrl listener) {
		mListeners.remove(listener);
	}

	/**
	 * Opens the port with 38400 8N1 and tells every listener the result on this thread.
	 */
	public boolean open(String portName) {
		boolean result;
		try {
			mSerialPort.open(portName);
			mSerialPort.setParams(Baudrate.BAUDRATE_38400, DataBits.DATABITS_8, StopBits.STOPBITS_1, Parity.PARITY_NONE);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			closePort();
			result = false;
		}
		for (IModbusCtrl listener : mListeners) {
			listener.onPortOpen(result);
		}
		return result;
	}

	public void close() {
		closePort();
		for (IModbusCtrl listener : mListeners) {
			listener.onPortClose();
		}
	}

	private synchronized void closePort() {
		try {
			if (mSerialPort.isOpen()) mSerialPort.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isOpen() {
		return mSerialPort.isOpen();
	}

	/**
	 * Reads a FIELD with function 1, 2, 3 or 4 by its Modbus type and stores the value in it, which
	 * tells its listeners; other lines of the table are passed over.
	 */
	public void readField(ModbusField field) throws IOException, SerialPortException {
		if (field.getFieldType() != FIELD_TYPE.FIELD) return;
		int function;
		switch (field.getModbusType()) {
		case COIL: function = 1; break;
		case DISC_IN: function = 2; break;
		case HOLD_REG: function = 3; break;
		case IN_REG: function = 4; break;
		default: return;
		}
		int count = field.getRegisterCount();
		byte[] pdu = transaction(new byte[] { (byte) function, (byte) (field.getAddress() >> 8), (byte) field.getAddress(),
				(byte) (count >> 8), (byte) count });
		int[] values = new int[count];
		for (int i = 0; i < count; i++) {
			values[i] = function <= 2 ? (pdu[2 + i / 8] >> (i % 8)) & 1 : ((pdu[2 + 2 * i] & 0xFF) << 8) | (pdu[3 + 2 * i] & 0xFF);
		}
		field.setRegisters(values);
	}

	public void readFields(List<ModbusField> fields) throws IOException, SerialPortException {
		for (ModbusField field : fields) {
			readField(field);
		}
	}

	/**
	 * Writes a user value: a coil with function 5 (non-zero sets it), a holding register with
	 * function 6, several with function 16.
	 */
	public void writeField(ModbusField field, Object userValue) throws IOException, SerialPortException {
		int address = field.getAddress();
		if (field.getModbusType() == MODBUS_TYPE.COIL) {
			int value = ((Number) userValue).doubleValue() != 0 ? 0xFF00 : 0;
			transaction(new byte[] { 5, (byte) (address >> 8), (byte) address, (byte) (value >> 8), 0 });
			return;
		}
		if (field.getModbusType() != MODBUS_TYPE.HOLD_REG) throw new IOException(field.getName() + " is read only");
		int[] registers = field.toRegisters(userValue);
		if (registers.length == 1) {
			transaction(new byte[] { 6, (byte) (address >> 8), (byte) address, (byte) (registers[0] >> 8), (byte) registers[0] });
			return;
		}
		byte[] pdu = new byte[6 + 2 * registers.length];
		pdu[0] = 16;
		pdu[1] = (byte) (address >> 8);
		pdu[2] = (byte) address;
		pdu[4] = (byte) registers.length;
		pdu[5] = (byte) (2 * registers.length);
		for (int i = 0; i < registers.length; i++) {
			pdu[6 + 2 * i] = (byte) (registers[i] >> 8);
			pdu[7 + 2 * i] = (byte) registers[i];
		}
		transaction(pdu);
	}

	/**
	 * Writes count coils from address with function 15.
	 */
	public void writeCoils(int address, int count, boolean[] values) throws IOException, SerialPortException {
		byte[] pdu = new byte[6 + (count + 7) / 8];
		pdu[0] = 15;
		pdu[1] = (byte) (address >> 8);
		pdu[2] = (byte) address;
		pdu[3] = (byte) (count >> 8);
		pdu[4] = (byte) count;
		pdu[5] = (byte) ((count + 7) / 8);
		for (int i = 0; i < count; i++) {
			if (values[i]) pdu[6 + i / 8] |= 1 << (i % 8);
		}
		transaction(pdu);
	}

	/**
	 * Reads one device identification object (function 43/14, individual access), e.g. 2 for the
	 * firmware version and 128 for the sub-version.
	 */
	public String readIdentification(int objectId) throws IOException, SerialPortException {
		byte[] pdu = transaction(new byte[] { 0x2B, 0x0E, 0x04, (byte) objectId });
		String value = new ModbusIdentification(pdu, 7, pdu.length, pdu[6] & 0xFF).getObject(objectId);
		if (value == null) throw new IOException("Identification object " + objectId + " not returned");
		return value;
	}

	public String getDeviceSerial() throws IOException, SerialPortException {
		return readIdentification(OBJECT_ID_SERIAL);
	}

	/**
	 * Sends a request PDU and returns the response PDU (function code first).
	 */
	private synchronized byte[] transaction(byte[] pdu) throws IOException, SerialPortException {
		if (!mSerialPort.isOpen()) throw new IOException("Port not open");
		byte[] request = new byte[pdu.length + 3];
		request[0] = (byte) mSlaveAddress;
		System.arraycopy(pdu, 0, request, 1, pdu.length);
		int crc = crc16(request, request.length - 2);
		request[request.length - 2] = (byte) crc;
		request[request.length - 1] = (byte) (crc >> 8);
		mSerialPort.purgeRxBuffer();
		mSerialPort.writeBytes(request);
		for (IModbusCtrl listener : mListeners) {
			listener.onTxPkt();
		}

		// The reply's length follows from its function code and the counts it carries.
		ByteArrayOutputStream rx = new ByteArrayOutputStream();
		int function = read(rx, 2)[1] & 0xFF;
		if (function == ((pdu[0] & 0xFF) | 0x80)) {
			read(rx, 1);
		} else if (function <= 4) {
			read(rx, read(rx, 1)[0] & 0xFF);
		} else if (function == 0x2B) {
			int objects = read(rx, 6)[5] & 0xFF;
			for (int i = 0; i < objects; i++) {
				read(rx, read(rx, 2)[1] & 0xFF);
			}
		} else {
			read(rx, 4);
		}
		read(rx, 2);
		byte[] reply = rx.toByteArray();
		for (IModbusCtrl listener : mListeners) {
			listener.onRxPkt();
		}
		int rxCrc = (reply[reply.length - 2] & 0xFF) | ((reply[reply.length - 1] & 0xFF) << 8);
		if (crc16(reply, reply.length - 2) != rxCrc) throw new IOException("CRC error");
		if (reply[0] != request[0] || (function & 0x7F) != (pdu[0] & 0xFF)) throw new IOException("Unexpected reply");
		if ((function & 0x80) != 0) throw new IOException("Modbus exception " + (reply[2] & 0xFF) + " to function " + (pdu[0] & 0xFF));
		return Arrays.copyOfRange(reply, 1, reply.length - 2);
	}

	/**
	 * Reads n bytes into rx. SerialPortJssc reports a read timeout as a SerialPortException whose
	 * text names the timeout; that becomes an IOException.
	 */
	private byte[] read(ByteArrayOutputStream rx, int n) throws IOException, SerialPortException {
		if (n == 0) return new byte[0];
		try {
			byte[] b = mSerialPort.readBytes(n, RESPONSE_TIMEOUT_MS);
			rx.write(b);
			return b;
		} catch (SerialPortException e) {
			if (String.valueOf(e.getMessage()).toLowerCase().contains("timeout")) throw new IOException("No reply: " + e.getMessage());
			throw e;
		}
	}

	/**
	 * Modbus CRC-16 (polynomial 0xA001, start 0xFFFF) of the first len bytes; sent low byte first.
	 */
	public static int crc16(byte[] data, int len) {
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++) {
			crc ^= data[i] & 0xFF;
			for (int j = 0; j < 8; j++) {
				crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
			}
		}
		return crc;
	}
}
