// Stand-in for the terminal's device SDK (com.ftpos.library.smartpos), not the real library.
package com.ftpos.library.smartpos.pin;

/** Events of a PIN entry started with Emv.StartPinInput. */
public interface OnPinInputListener {
    /** The number of digits entered so far (type 0). */
    void onDispalyPin(int len, int type);

    /** The encrypted PIN block (null when a zero-length PIN was confirmed). */
    void onSuccess(byte[] pinBlock);

    void onError(int errcode);

    void onTimeout();

    void onCancel();

    /** With the random keyboard: the digit that a digit button (a view) now enters. */
    void onSetDigits(Object view, char digit);
}
