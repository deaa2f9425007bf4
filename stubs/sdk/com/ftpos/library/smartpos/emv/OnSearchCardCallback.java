// Stand-in for the terminal's device SDK (com.ftpos.library.smartpos), not the real library.
package com.ftpos.library.smartpos.emv;

/** Result of Emv.searchCard. */
public interface OnSearchCardCallback {
    /** cardType: 1 chip, 2 contactless, 8 magnetic (trackData tells each track's status). */
    void onSuccess(int cardType, TrackData trackData);

    /** 89 when no card came in time, 20 when cancelled (Emv.cancelInput, or a new search). */
    void onError(int errcode);
}
