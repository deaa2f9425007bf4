// Stand-in for the terminal's device SDK (com.ftpos.library.smartpos), not the real library.
package com.ftpos.library.smartpos.buzzer;

import android.content.Context;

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
        return 0;
    }

    public synchronized int setBuzzerFrequency(int frequency) {
        this.frequency = frequency;
        return 0;
    }

    public synchronized int beep(int times, int onMs, int offMs, int mode) {
        return 0;
    }
}
