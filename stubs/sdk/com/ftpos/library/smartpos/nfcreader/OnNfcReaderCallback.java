// Stand-in for the terminal's device SDK (com.ftpos.library.smartpos), not the real library.
package com.ftpos.library.smartpos.nfcreader;

/** Told when NfcReader.openCard has found a card, or has ended without one. */
public interface OnNfcReaderCallback {
    void onCardATR(byte[] atr);

    void onError(int error);
}
