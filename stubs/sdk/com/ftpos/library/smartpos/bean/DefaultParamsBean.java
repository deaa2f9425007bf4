// Stand-in for the terminal's device SDK (com.ftpos.library.smartpos), not the real library.
package com.ftpos.library.smartpos.bean;

/** The kernel's default terminal parameters, as TLV. */
public class DefaultParamsBean extends TlvBean {
    public DefaultParamsBean() { }

    public void setmAdditionalTerminalCapabilities_9F40(String v) { put("9F40", v); }
    public void setmTerminalType_9F35(String v) { put("9F35", v); }
    /** The serial as text (up to 8 characters), stored as its ASCII bytes. */
    public void setmIFDSerial_9F1E(String text) { putText("9F1E", text); }
}
