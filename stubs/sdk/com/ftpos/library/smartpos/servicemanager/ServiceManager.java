// Stand-in for the terminal's device SDK (com.ftpos.library.smartpos), not the real library.
package com.ftpos.library.smartpos.servicemanager;

import android.content.Context;

/** Binds the device service; the stand-in's service is always there, so it connects at once. */
public class ServiceManager {
    private ServiceManager() {
    }

    /** Calls {@code callback.onSuccess()} on the calling thread. */
    public static void bindPosServer(Context context, OnServiceConnectCallback callback) {
        callback.onSuccess();
    }
}
