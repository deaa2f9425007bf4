package com.ftpos.library.smartpos.datautils;

/**
 * Stand-in for the terminal's device SDK (not the real library): an out-parameter that an SDK call
 * fills for its caller.
 */
public class BytesTypeValue {
    private byte[] data;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
