// Stand-in for the terminal's device SDK (com.ftpos.library.smartpos), not the real library.
package com.ftpos.library.smartpos.buzzer;

import android.content.Context;

import com.ftpos.library.smartpos.errcode.ErrCode;

/** The buzzer; the stand-in keeps its settings and makes no sound. */
public class Buzzer {
    private static Buzzer instance;
    private boolean enabled = true;
    private int frequency;

    private Buzzer() {
    }

    public static synchronized Buzzer getInstance(Context context) {
        if (instance == null) {
            instance = new Buzzer();
        }
        return instance;
    }

    public synchronized int enableBuzzer(int enable) {
        enabled = enable != 0;
        return ErrCode.ERR_SUCCESS;
    }

    public synchronized int setBuzzerFrequency(int frequency) {
        this.frequency = frequency;
        return ErrCode.ERR_SUCCESS;
    }

    public synchronized int beep(int times, int onMs, int offMs, int mode) {
        return ErrCode.ERR_SUCCESS;
    }
}
