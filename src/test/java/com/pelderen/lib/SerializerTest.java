package com.pelderen.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class SerializerTest {

	enum Mode { OFF, ON }

	static class Item { int mId; String mName; }

	static class Inner { double mRatio; Boolean mFlag; }

	static class Settings {
		String mName;
		int mCount;
		long mSerial;
		Integer mBoxed;
		boolean mOn;
		Mode mMode;
		Inner mInner = new Inner();
		List<Item> mItems = new ArrayList<>();
	}

	static class Values {
		String mText;
		Short mShort;
		Byte mByte;
		BigDecimal mPrice;
		List<String> mNames = new ArrayList<>();
		List<Integer> mNumbers = new ArrayList<>();
		int mLast;
	}

	/** An object with strings, numbers, booleans, enums, a nested object and a collection to text and back */
	@Test
	void roundTrip() {
		Settings s = new Settings();
		s.mName = "DCW 20";
		s.mCount = -3;
		s.mSerial = 1234567890123L;
		s.mBoxed = 7;
		s.mOn = true;
		s.mMode = Mode.ON;
		s.mInner.mRatio = 0.5;
		s.mInner.mFlag = true;
		for (int i = 1; i <= 2; i++) {
			Item item = new Item();
			item.mId = i;
			item.mName = "item " + i;
			s.mItems.add(item);
		}
		Serializer serializer = new Serializer();
		byte[] text = serializer.toByteArray(s);
		Settings back = new Settings();
		assertTrue(serializer.fromByteArray(back, Settings.class, text));
		assertEquals(new String(text), new String(serializer.toByteArray(back)));
		assertEquals("item 2", back.mItems.get(1).mName);
	}

	/** Strings with quotes, commas, brackets and accents, Short, Byte, BigDecimal, and lists of strings and numbers */
	@Test
	void roundTripValues() {
		Values v = new Values();
		v.mText = "Größe, \"max\" [1]}";
		v.mShort = 300;
		v.mByte = -4;
		v.mPrice = new BigDecimal("12.50");
		v.mNames.addAll(List.of("a b", "c, \"d\""));
		v.mNumbers.addAll(List.of(1, 22));
		v.mLast = 9;
		Serializer serializer = new Serializer();
		byte[] text = serializer.toByteArray(v);
		Values back = new Values();
		assertTrue(serializer.fromByteArray(back, Values.class, text));
		assertEquals(new String(text), new String(serializer.toByteArray(back)));
	}

	/** Null fields are left out of the text, and the fields after them still come back */
	@Test
	void nullFields() {
		Settings s = new Settings();
		s.mOn = true;
		s.mInner = null;
		s.mItems = null;
		Serializer serializer = new Serializer();
		byte[] text = serializer.toByteArray(s);
		Settings back = new Settings();
		assertTrue(serializer.fromByteArray(back, Settings.class, text));
		assertTrue(back.mOn);
		assertFalse(new String(text).contains("null"), new String(text));
	}

	/** A value written as 0x.. is read in base 16 */
	@Test
	void hexValue() {
		Settings s = new Settings();
		new Serializer().fromByteArray(s, Settings.class, "{\"mCount\": 0x1F}".getBytes());
		assertEquals(31, s.mCount);
	}
}
