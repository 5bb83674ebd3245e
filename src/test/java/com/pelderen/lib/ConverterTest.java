package com.pelderen.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import org.junit.jupiter.api.Test;

class ConverterTest {

    static byte[] hex(String text, long startAddr, long maxLen) {
        return Converter.intelHexToByteArray(new ByteArrayInputStream(text.getBytes()), startAddr, maxLen);
    }

    /** Intel HEX image from startAddr on under an extended linear address: gaps stay 0xFF, maxLen cuts */
    @Test
    void intelHex() {
        String text = ":020000040800F2\n:0400000001020304F2\n:02000600AABB93\n:00000001FF\n";
        assertArrayEquals(new byte[] {1, 2, 3, 4, -1, -1, (byte) 0xAA, (byte) 0xBB}, hex(text, 0x08000000L, -1));
        assertArrayEquals(new byte[] {3, 4, -1, -1, (byte) 0xAA}, hex(text, 0x08000002L, 5));
    }

    /** A record with a bad checksum is refused */
    @Test
    void intelHexBadChecksum() {
        assertThrows(IllegalArgumentException.class, () -> hex(":0400000001020304F3\n:00000001FF\n", 0, -1));
    }

    /** getU8/setU8 move the offset on by one byte; setU32 writes the least significant byte first */
    @Test
    void byteOrder() {
        byte[] array = new byte[5];
        Converter.setU8(0x1FF, array, new Offset(0));
        Converter.setU32(0x08000102L, array, 1);
        assertArrayEquals(new byte[] {-1, 2, 1, 0, 8}, array);
        Offset offset = new Offset(0);
        assertEquals(0xFF, Converter.getU8(array, offset));
        assertEquals(2, Converter.getU8(array, offset));
        assertEquals(2, offset.getValue());
    }
}
