// Stand-in for the terminal's device SDK (com.ftpos.library.smartpos), not the real library.
package com.ftpos.library.smartpos.emv;

import java.util.Map;

/** One of the card's applications that matches a loaded AID, from its "61" template. */
public class CandidateAIDInfo {
    private final Map<String, String> template;

    CandidateAIDInfo(Map<String, String> template) { this.template = template; }

    /** The 9F11 value, 0 when absent. */
    public int getCodeTableIndex_tag9F11() {
        byte[] v = value("9F11");
        return v == null || v.length == 0 ? 0 : v[0] & 0xFF;
    }

    public byte[] getAppname_tag9F12() { return value("9F12"); }
    public byte[] getApplicationLabel_tag50() { return value("50"); }
    public byte[] getAPI_tag87() { return value("87"); }
    /** The application's AID (its 4F). */
    public byte[] getDFName_tag84() { return value("4F"); }

    private byte[] value(String tag) {
        String hex = template.get(tag);
        return hex == null ? null : Tlv.bytes(hex);
    }
}
