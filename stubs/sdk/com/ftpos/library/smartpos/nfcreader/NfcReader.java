// Stand-in for the terminal's device SDK (com.ftpos.library.smartpos), not the real library.
package com.ftpos.library.smartpos.nfcreader;

import android.content.Context;

import com.ftpos.library.smartpos.errcode.ErrCode;
import com.ftpos.library.smartpos.icreader.CardSlot;

import java.util.Map;

/**
 * The contactless reader. openCard activates the card in the field (now, or when one is tapped);
 * APDUs go to the activated card. A stand-in-only call taps (and removes) a card.
 */
public class NfcReader {
    private static final CardSlot field = new CardSlot();
    private static OnNfcReaderCallback pending;
    private static NfcReader instance;

    private NfcReader() {
    }

    public static synchronized NfcReader getInstance(Context context) {
        if (instance == null) {
            instance = new NfcReader();
        }
        return instance;
    }

    /**
     * Stand-in-only: puts a card in the field with its ATR, APDU answers (command hex to reply hex)
     * and EMV data; a pending openCard gets its ATR.
     */
    public static void tapCard(byte[] atr, Map<String, String> apduAnswers, String emvData) {
        OnNfcReaderCallback callback;
        byte[] activated = null;
        synchronized (NfcReader.class) {
            field.insert(atr, apduAnswers, emvData);
            callback = pending;
            pending = null;
            if (callback != null) {
                activated = field.powerOn();
            }
        }
        if (callback != null) {
            callback.onCardATR(activated);
        }
    }

    /** Stand-in-only: the card leaves the field. */
    public static void removeCard() {
        field.remove();
    }

    /** Stand-in-only: the TLV hex of the EMV data of the card in the field, or null when none. */
    public static String cardEmvData() {
        return field.emvData();
    }

    public int checkNFCCardreader() {
        return ErrCode.ERR_SUCCESS;
    }

    public int mifarePowerOn() {
        return ErrCode.ERR_SUCCESS;
    }

    /** Deactivates the card and ends a pending openCard with onError. */
    public int close() {
        OnNfcReaderCallback callback;
        synchronized (NfcReader.class) {
            field.powerOff();
            callback = pending;
            pending = null;
        }
        if (callback != null) {
            callback.onError(ErrCode.ERR_CANCELLED);
        }
        return ErrCode.ERR_SUCCESS;
    }

    public boolean isExist() {
        return field.present();
    }

    /** Activates the card in the field (onCardATR now), or waits for a tap. */
    public void openCard(int mode, OnNfcReaderCallback callback) {
        byte[] atr;
        synchronized (NfcReader.class) {
            atr = field.powerOn();
            pending = atr == null ? callback : null;
        }
        if (atr != null) {
            callback.onCardATR(atr);
        }
    }

    public int sendApduCustomer(byte[] in, int len, byte[] out, int[] outLen) {
        return field.send(in, len, out, outLen);
    }
}
