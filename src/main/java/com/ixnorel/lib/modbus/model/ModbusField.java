package com.ixnorel.lib.modbus.model;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One line of a device's Modbus table: a group heading, a subgroup heading or a field with its
 * address, its Modbus type, its user type and the last value read from the device.
 * A numeric register holds the user value divided by the step size.
 */
public class ModbusField {

	public enum FIELD_TYPE { UNDEFINED, GROUP, SUBGROUP, FIELD }

	public enum MODBUS_TYPE { UNDEFINED, DISC_IN, COIL, IN_REG, HOLD_REG }

	public enum ATTRIBUTE { HIDEN, IS_MANUFACTURER, IS_SETTINGS, IS_SHOW_LOAD_DEFAULT, REFRESH_AUTO, REFRESH_ON_WRITE, SET_ONLY }

	/**
	 * BOOL, TCS (single coil) and TCD (two coils) are bits; U16, S16 and U32 (two registers, high
	 * word first) are numbers; STRING_MAP holds an index into the map strings; BITFIELD holds bits
	 * labelled by the map strings; IEC_TIME takes four registers (see ModbusDateAndTime).
	 */
	public enum USER_TYPE { UNDEFINED, BOOL, TCS, TCD, U16, S16, U32, STRING_MAP, BITFIELD, IEC_TIME }

	public static interface IModbusField {
		public void onDataUpdated(ModbusField field);
	}

	private final FIELD_TYPE mFieldType;
	private final String mName;
	private final int mAddress;
	private final MODBUS_TYPE mModbusType;
	private final USER_TYPE mUserType;
	private final List<String> mMapStrings;
	private final double mMinUserValue;
	private final double mMaxUserValue;
	private final double mStepSize;
	private final String mUnit;
	private final Set<ATTRIBUTE> mAttributes;
	private final CopyOnWriteArrayList<IModbusField> mListeners = new CopyOnWriteArrayList<IModbusField>();
	private volatile int[] mRegisters = null;

	/**
	 * @param mapStrings STRING_MAP items or BITFIELD labels ("1:label", 1-based bit), may be null
	 * @param attributes null means none
	 */
	public ModbusField(FIELD_TYPE fieldType, String name, int address, MODBUS_TYPE modbusType, USER_TYPE userType,
			List<String> mapStrings, double minUserValue, double maxUserValue, double stepSize, String unit,
			Set<ATTRIBUTE> attributes) {
		mFieldType = fieldType;
		mName = name;
		mAddress = address;
		mModbusType = modbusType;
		mUserType = userType;
		mMapStrings = mapStrings == null ? List.of() : mapStrings;
		mMinUserValue = minUserValue;
		mMaxUserValue = maxUserValue;
		mStepSize = stepSize;
		mUnit = unit == null ? "" : unit;
		mAttributes = attributes == null ? EnumSet.noneOf(ATTRIBUTE.class) : attributes;
	}

	public FIELD_TYPE getFieldType() { return mFieldType; }
	public String getName() { return mName; }
	public int getAddress() { return mAddress; }
	public MODBUS_TYPE getModbusType() { return mModbusType; }
	public USER_TYPE getUserType() { return mUserType; }
	public List<String> getMapStrings() { return mMapStrings; }
	public double getMinUserValue() { return mMinUserValue; }
	public double getMaxUserValue() { return mMaxUserValue; }
	public double getStepSize() { return mStepSize; }
	public String getUnit() { return mUnit; }
	public Set<ATTRIBUTE> getAttributes() { return mAttributes; }
	public boolean isDataValid() { return mRegisters != null; }

	/**
	 * Each listener is added once.
	 */
	public void addListener(IModbusField listener) {
		mListeners.addIfAbsent(listener);
	}

	/**
	 * Number of registers (or bits) the field takes on the device.
	 */
	public int getRegisterCount() {
		if (mUserType == USER_TYPE.U32 || mUserType == USER_TYPE.TCD) return 2;
		if (mUserType == USER_TYPE.IEC_TIME) return ModbusDateAndTime.REGISTER_COUNT;
		return 1;
	}

	/**
	 * Stores the registers read from the device and tells every listener on this thread.
	 */
	public void setRegisters(int[] registers) {
		mRegisters = registers.clone();
		for (IModbusField listener : mListeners) {
			listener.onDataUpdated(this);
		}
	}

	private long getRaw() {
		int[] r = mRegisters;
		if (mUserType == USER_TYPE.U32) return ((long) r[0] << 16) | r[1];
		if (mUserType == USER_TYPE.S16) return (short) r[0];
		return r[0];
	}

	/**
	 * A Date for IEC_TIME, an Integer for BITFIELD, otherwise a Double (register times step size);
	 * null before the first read.
	 */
	public Object getUserValue() {
		if (mRegisters == null) return null;
		if (mUserType == USER_TYPE.IEC_TIME) return ModbusDateAndTime.toDate(mRegisters);
		if (mUserType == USER_TYPE.BITFIELD) return (int) getRaw();
		return BigDecimal.valueOf(getRaw()).multiply(BigDecimal.valueOf(getStep())).doubleValue();
	}

	/**
	 * The map string for STRING_MAP, ON/OFF for bits, the date text for IEC_TIME, otherwise the
	 * number with its unit.
	 */
	public String getUserValueAsString() {
		Object value = getUserValue();
		if (value == null) return "";
		if (mUserType == USER_TYPE.IEC_TIME) return ModbusDateAndTime.DATE_FORMATTER.format((Date) value);
		if (mModbusType == MODBUS_TYPE.COIL || mModbusType == MODBUS_TYPE.DISC_IN) return getRaw() != 0 ? "ON" : "OFF";
		if (mUserType == USER_TYPE.STRING_MAP && getRaw() < mMapStrings.size()) return mMapStrings.get((int) getRaw());
		String str = new DecimalFormat("#.###").format(value);
		return mUnit.isEmpty() ? str : str + " " + mUnit;
	}

	/**
	 * The registers for a user value: a Date (IEC_TIME), a map string (STRING_MAP) or a Number.
	 */
	public int[] toRegisters(Object userValue) {
		if (userValue instanceof Date) return ModbusDateAndTime.toRegisters((Date) userValue);
		long raw;
		if (userValue instanceof String) {
			raw = mMapStrings.indexOf(userValue);
			if (raw < 0) throw new IllegalArgumentException(userValue + " is not an item of " + mName);
		} else {
			raw = Math.round(((Number) userValue).doubleValue() / getStep());
		}
		if (mUserType == USER_TYPE.U32) return new int[] { (int) (raw >> 16) & 0xFFFF, (int) raw & 0xFFFF };
		return new int[] { (int) raw & 0xFFFF };
	}

	private double getStep() {
		return mStepSize > 0 ? mStepSize : 1;
	}

	@Override
	public String toString() {
		return String.format("%s 0x%04X %s", mModbusType, mAddress, mName);
	}
}
