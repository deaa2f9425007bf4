// Stand-in for the terminal's device SDK (com.ftpos.library.smartpos), not the real library.
package com.ftpos.library.smartpos.pin;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.ftpos.library.smartpos.emv.Emv;

/** Settings of a PIN entry, and the buttons it listens to; read by Emv.StartPinInput. */
public class PinSeting {
    private int onlinePinKeyType;
    private int onlinePinKeyIndex;
    private boolean onlinePinByPass;
    private int onlinePinBlockFormat;
    private String pan;
    private int timeout;
    private boolean randomKeyboard;
    private int minPinLen = 4;
    private int maxPinLen = 12;
    private int optionPinLenLessThanMinValue;
    private int optionAllowGreaterThanMaxValue;
    private int optionZeroPinLen;
    private Button[] buttonNum;
    private Button buttonCancel;
    private Button buttonDel;
    private Button buttonOK;
    private View buttonKeyboard;

    public PinSeting(Context context, Emv emv) {
    }

    /** 4 = PIN working key (MK/WK), 1 = DUKPT. */
    public void setOnlinePinKeyType(int type) { onlinePinKeyType = type; }
    public void setOnlinePinKeyIndex(int index) { onlinePinKeyIndex = index; }
    /** With bypass on, a zero-length PIN may be confirmed. */
    public void setOnlinePinByPass(boolean bypass) { onlinePinByPass = bypass; }
    /** Only format 0 (ISO 9564 format 0) is made. */
    public void setOnlinePinBlockFormat(int format) { onlinePinBlockFormat = format; }
    public void setPan(String pan) { this.pan = pan; }
    /** Seconds until the entry ends with onTimeout; 0 or less: no timeout. */
    public void setTimeout(int seconds) { timeout = seconds; }
    public void setRandomkeyboard(boolean random) { randomKeyboard = random; }
    public void setMinPinLen(int len) { minPinLen = len; }
    public void setMaxPinLen(int len) { maxPinLen = len; }
    /** 1: confirm is taken with fewer digits than the minimum. */
    public void setOptionPinLenLessThanMinValue(int option) { optionPinLenLessThanMinValue = option; }
    /** 1: digits are taken beyond the maximum (up to 12). */
    public void setOptionAllowGreaterThanMaxValue(int option) { optionAllowGreaterThanMaxValue = option; }
    /** 1: a zero-length PIN may be confirmed. */
    public void setOptionZeroPinLen(int option) { optionZeroPinLen = option; }
    /** Button i enters digit i (or the digit assigned by the random keyboard). */
    public void setButtonNum(Button[] buttons) { buttonNum = buttons; }
    public void setButtonCancel(Button button) { buttonCancel = button; }
    public void setButtonDel(Button button) { buttonDel = button; }
    public void setButtonOK(Button button) { buttonOK = button; }
    public void setButtonKeyboard(View keyboard) { buttonKeyboard = keyboard; }

    // Read by Emv.StartPinInput.
    public int getOnlinePinKeyType() { return onlinePinKeyType; }
    public int getOnlinePinKeyIndex() { return onlinePinKeyIndex; }
    public boolean isOnlinePinByPass() { return onlinePinByPass; }
    public int getOnlinePinBlockFormat() { return onlinePinBlockFormat; }
    public String getPan() { return pan; }
    public int getTimeout() { return timeout; }
    public boolean isRandomkeyboard() { return randomKeyboard; }
    public int getMinPinLen() { return minPinLen; }
    public int getMaxPinLen() { return maxPinLen; }
    public int getOptionPinLenLessThanMinValue() { return optionPinLenLessThanMinValue; }
    public int getOptionAllowGreaterThanMaxValue() { return optionAllowGreaterThanMaxValue; }
    public int getOptionZeroPinLen() { return optionZeroPinLen; }
    public Button[] getButtonNum() { return buttonNum; }
    public Button getButtonCancel() { return buttonCancel; }
    public Button getButtonDel() { return buttonDel; }
    public Button getButtonOK() { return buttonOK; }
    public View getButtonKeyboard() { return buttonKeyboard; }
}
