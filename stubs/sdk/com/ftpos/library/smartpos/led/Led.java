// Stand-in for the terminal's device SDK (com.ftpos.library.smartpos), not the real library.
package com.ftpos.library.smartpos.led;

import android.content.Context;

import com.ftpos.library.smartpos.errcode.ErrCode;

/** The four status LEDs; the stand-in keeps their state. */
public class Led {
    private static Led instance;
    private final boolean[] state = new boolean[4];

    private Led() {
    }

    public static synchronized Led getInstance(Context context) {
        if (instance == null) {
            instance = new Led();
        }
        return instance;
    }

    public synchronized int ledStatus(boolean red, boolean yellow, boolean green, boolean blue) {
        state[0] = red;
        state[1] = yellow;
        state[2] = green;
        state[3] = blue;
        return ErrCode.ERR_SUCCESS;
    }
}
