package com.ftpos.library.smartpos.datautils;

/**
 * Stand-in for the terminal's device SDK (not the real library): an out-parameter that an SDK call
 * fills for its caller.
 */
public class IntTypeValue {
    private int data;

    public int getData() {
        return data;
    }

    public void setData(int data) {
        this.data = data;
    }
}
