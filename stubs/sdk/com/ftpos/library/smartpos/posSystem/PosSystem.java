// Stand-in for the terminal's device SDK (com.ftpos.library.smartpos), not the real library.
package com.ftpos.library.smartpos.posSystem;

import android.content.Context;

import com.ftpos.library.smartpos.errcode.ErrCode;

/** Terminal system settings: only whether the screen may turn itself off. */
public class PosSystem {
    private static PosSystem instance;
    private boolean screenMayTurnOff = true;
    private int screenTimeoutSec;

    private PosSystem() {
    }

    public static synchronized PosSystem getInstance(Context context) {
        if (instance == null) {
            instance = new PosSystem();
        }
        return instance;
    }

    public synchronized int enableTurningOffScreen(boolean enable, int timeoutSec) {
        screenMayTurnOff = enable;
        screenTimeoutSec = timeoutSec;
        return ErrCode.ERR_SUCCESS;
    }
}
