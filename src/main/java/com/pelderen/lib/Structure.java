package com.pelderen.lib;

/**
 * A fixed-length binary structure that is read from and written to a byte array field by field.
 */
public abstract class Structure {

    public abstract void setArrayFromFields(byte array[], Offset offset);

    public abstract void setFieldsFromArray(byte array[], Offset offset);

    public abstract int getArrayLength();

    public void setFieldsFromArray(byte array[], int offset) {
        setFieldsFromArray(array, new Offset(offset));
    }
}
