// Stand-in for the terminal's device SDK (com.ftpos.library.smartpos), not the real library.
package com.ftpos.library.smartpos.psamreader;

import android.content.Context;

import com.ftpos.library.smartpos.datautils.BytesTypeValue;
import com.ftpos.library.smartpos.datautils.IntTypeValue;
import com.ftpos.library.smartpos.errcode.ErrCode;
import com.ftpos.library.smartpos.icreader.CardSlot;

import java.util.Map;

/** The SAM readers, slots 1 and 2. A stand-in-only call inserts (and removes) a SAM. */
public class PsamReader {
    private static final CardSlot[] slots = {new CardSlot(), new CardSlot()};
    private static PsamReader instance;

    private PsamReader() {
    }

    public static synchronized PsamReader getInstance(Context context) {
        if (instance == null) {
            instance = new PsamReader();
        }
        return instance;
    }

    private static CardSlot slot(int slot) {
        return slot == 1 || slot == 2 ? slots[slot - 1] : null;
    }

    /** Stand-in-only: inserts a SAM in slot 1 or 2 with its ATR and APDU answers (command hex to reply hex). */
    public static void insertCard(int slot, byte[] atr, Map<String, String> apduAnswers) {
        slot(slot).insert(atr, apduAnswers, null);
    }

    /** Stand-in-only: removes the SAM from slot 1 or 2. */
    public static void removeCard(int slot) {
        slot(slot).remove();
    }

    public int reset(int slot, BytesTypeValue atr) {
        CardSlot s = slot(slot);
        if (s == null) {
            return ErrCode.ERR_INVALID_PARAM;
        }
        byte[] data = s.powerOn();
        if (data == null) {
            return ErrCode.ERR_NO_CARD;
        }
        atr.setData(data);
        return ErrCode.ERR_SUCCESS;
    }

    public int close(int slot) {
        CardSlot s = slot(slot);
        if (s == null) {
            return ErrCode.ERR_INVALID_PARAM;
        }
        s.powerOff();
        return ErrCode.ERR_SUCCESS;
    }

    public int sendApduCustomer(int slot, byte[] in, int len, byte[] out, int[] outLen) {
        CardSlot s = slot(slot);
        return s == null ? ErrCode.ERR_INVALID_PARAM : s.send(in, len, out, outLen);
    }

    public int getCardStatus(int slot, IntTypeValue status) {
        CardSlot s = slot(slot);
        if (s == null) {
            return ErrCode.ERR_INVALID_PARAM;
        }
        status.setData(s.present() ? 1 : 0);
        return ErrCode.ERR_SUCCESS;
    }
}
