// Stand-in for the terminal's device SDK (com.ftpos.library.smartpos), not the real library.
package com.ftpos.library.smartpos.icreader;

import android.content.Context;

import com.ftpos.library.smartpos.datautils.BytesTypeValue;
import com.ftpos.library.smartpos.datautils.IntTypeValue;
import com.ftpos.library.smartpos.errcode.ErrCode;

import java.util.Map;

/** The chip card reader. A stand-in-only call inserts (and removes) a card. */
public class IcReader {
    private static final CardSlot slot = new CardSlot();
    private static IcReader instance;

    private IcReader() {
    }

    public static synchronized IcReader getInstance(Context context) {
        if (instance == null) {
            instance = new IcReader();
        }
        return instance;
    }

    /** Stand-in-only: inserts a card with its ATR, APDU answers (command hex to reply hex) and EMV data. */
    public static void insertCard(byte[] atr, Map<String, String> apduAnswers, String emvData) {
        slot.insert(atr, apduAnswers, emvData);
    }

    /** Stand-in-only: removes the card. */
    public static void removeCard() {
        slot.remove();
    }

    /** Stand-in-only: the TLV hex of the inserted card's EMV data, or null when no card. */
    public static String cardEmvData() {
        return slot.emvData();
    }

    public int reset(BytesTypeValue atr) {
        byte[] data = slot.powerOn();
        if (data == null) {
            return ErrCode.ERR_NO_CARD;
        }
        atr.setData(data);
        return ErrCode.ERR_SUCCESS;
    }

    public int close() {
        slot.powerOff();
        return ErrCode.ERR_SUCCESS;
    }

    public int sendApduCustomer(byte[] in, int len, byte[] out, int[] outLen) {
        return slot.send(in, len, out, outLen);
    }

    public int getCardStatus(IntTypeValue status) {
        status.setData(slot.present() ? 1 : 0);
        return ErrCode.ERR_SUCCESS;
    }
}
