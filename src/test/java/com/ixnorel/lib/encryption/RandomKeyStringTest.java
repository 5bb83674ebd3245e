package com.ixnorel.lib.encryption;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class RandomKeyStringTest {

	/** Random strings from the pool and random bytes */
	@Test
	void randomStringAndBytes() {
		assertTrue(RandomKeyString.generateRandomString(200).matches("[a-zA-Z0-9!$#*^?+-]{200}"));
		assertEquals(16, RandomKeyString.generateRandomByteArray(16).length);
	}

	/** A length below 1 is refused */
	@Test
	void lengthBelowOne() {
		assertThrows(IllegalArgumentException.class, () -> RandomKeyString.generateRandomString(0));
		assertThrows(IllegalArgumentException.class, () -> RandomKeyString.generateRandomByteArray(0));
	}
}
