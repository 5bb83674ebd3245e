package com.pelderen.lib;

/**
 * Position in a byte array that the Converter get and set calls move on past the bytes they
 * handle.
 */
public class Offset {
    private int mValue;

    public Offset(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Returns the position before the move, then moves on by size bytes.
     */
    public int move(int size) {
        int value = mValue;
        mValue += size;
        return value;
    }
}
