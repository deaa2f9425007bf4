// Stand-in for the terminal's device SDK (com.ftpos.library.smartpos), not the real library.
package com.ftpos.library.smartpos.servicemanager;

/** Told whether the connection to the device service succeeded. */
public interface OnServiceConnectCallback {
    void onSuccess();

    void onFail(int reason);
}
