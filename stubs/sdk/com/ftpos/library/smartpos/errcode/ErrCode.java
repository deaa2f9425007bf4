// Stand-in for the terminal's device SDK (com.ftpos.library.smartpos), not the real library.
package com.ftpos.library.smartpos.errcode;

/** The result codes of the stand-in device SDK and their names. */
public class ErrCode {
    public static final int ERR_SUCCESS = 0;
    /** The operation was cancelled (the PIN entry code PinPlug maps to "cancelled"). */
    public static final int ERR_CANCELLED = 20;
    /** The operation timed out (the PIN entry code PinPlug maps to "timeout"). */
    public static final int ERR_TIMEOUT = 89;
    public static final int ERR_NO_CARD = 100;
    public static final int ERR_CARD_NOT_POWERED = 101;
    public static final int ERR_KEY_NOT_FOUND = 102;
    public static final int ERR_INVALID_PARAM = 103;
    public static final int ERR_CRYPTO = 104;
    /** A key was loaded, but its check value did not match. */
    public static final int ERR_KCV_MISMATCH = 111;

    private ErrCode() {
    }

    public static String toString(int code) {
        switch (code) {
            case ERR_SUCCESS: return "ERR_SUCCESS";
            case ERR_CANCELLED: return "ERR_CANCELLED";
            case ERR_TIMEOUT: return "ERR_TIMEOUT";
            case ERR_NO_CARD: return "ERR_NO_CARD";
            case ERR_CARD_NOT_POWERED: return "ERR_CARD_NOT_POWERED";
            case ERR_KEY_NOT_FOUND: return "ERR_KEY_NOT_FOUND";
            case ERR_INVALID_PARAM: return "ERR_INVALID_PARAM";
            case ERR_CRYPTO: return "ERR_CRYPTO";
            case ERR_KCV_MISMATCH: return "ERR_KCV_MISMATCH";
            default: return "ERR_" + code;
        }
    }
}
