// Stand-in for the terminal's device SDK (com.ftpos.library.smartpos), not the real library.
package com.ftpos.library.smartpos.icreader;

import com.ftpos.library.smartpos.errcode.ErrCode;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in helper (no real SDK class): one card slot of the stand-in readers (chip, SAM,
 * contactless field). A card is put in with its ATR, its answer to each command APDU (keyed by
 * the command's uppercase hex) and its EMV data.
 */
public final class CardSlot {
    private byte[] atr;
    private Map<String, String> answers;
    private String emvData;
    private boolean powered;

    public synchronized void insert(byte[] atr, Map<String, String> apduAnswers, String emvData) {
        this.atr = atr.clone();
        this.answers = apduAnswers == null ? new HashMap<>() : new HashMap<>(apduAnswers);
        this.emvData = emvData;
        this.powered = false;
    }

    public synchronized void remove() {
        atr = null;
        answers = null;
        emvData = null;
        powered = false;
    }

    public synchronized boolean present() {
        return atr != null;
    }

    public synchronized String emvData() {
        return emvData;
    }

    /** Powers the card on; returns its ATR, or null when there is no card. */
    public synchronized byte[] powerOn() {
        if (atr == null) {
            return null;
        }
        powered = true;
        return atr.clone();
    }

    public synchronized void powerOff() {
        powered = false;
    }

    /** Answers a command APDU from the card's table ("6D00" for an unknown command). */
    public synchronized int send(byte[] in, int len, byte[] out, int[] outLen) {
        if (atr == null) {
            return ErrCode.ERR_NO_CARD;
        }
        if (!powered) {
            return ErrCode.ERR_CARD_NOT_POWERED;
        }
        if (in == null || len <= 0 || len > in.length || out == null || outLen == null) {
            return ErrCode.ERR_INVALID_PARAM;
        }
        StringBuilder command = new StringBuilder();
        for (int i = 0; i < len; i++) {
            command.append(String.format(Locale.ROOT, "%02X", in[i] & 0xFF));
        }
        String answer = answers.getOrDefault(command.toString(), "6D00");
        int n = answer.length() / 2;
        if (n > out.length) {
            return ErrCode.ERR_INVALID_PARAM;
        }
        for (int i = 0; i < n; i++) {
            out[i] = (byte) Integer.parseInt(answer.substring(2 * i, 2 * i + 2), 16);
        }
        outLen[0] = n;
        return ErrCode.ERR_SUCCESS;
    }
}
