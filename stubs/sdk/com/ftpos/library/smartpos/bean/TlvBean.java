// Stand-in for the terminal's device SDK (com.ftpos.library.smartpos), not the real library.
package com.ftpos.library.smartpos.bean;

import com.ftpos.library.smartpos.emv.Tlv;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the parameter beans: the values set (hex strings), in the order set, under the tag that
 * each setter's name ends with, and their BER-TLV encoding.
 */
abstract class TlvBean {
    private final Map<String, String> values = new LinkedHashMap<>();
    private String extraTags = "";

    TlvBean() {
    }

    /** The AID given to the constructor goes under 9F06. */
    TlvBean(String aid) {
        put("9F06", aid);
    }

    final void put(String tag, String hex) {
        values.put(tag, hex);
    }

    /** For text values (the IFD serial, 9F1E): the text's ASCII bytes. */
    final void putText(String tag, String text) {
        put(tag, text == null ? null : Tlv.hex(text.getBytes(StandardCharsets.US_ASCII)));
    }

    /** Raw TLV hex appended after the tags. */
    final void putRaw(String rawTlvHex) {
        extraTags = rawTlvHex == null ? "" : rawTlvHex;
    }

    /** Each non-empty value as tag, BER length and value, then the extra tags as given. */
    public byte[] toTlvByteArray() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (e.getValue() != null && !e.getValue().isEmpty()) {
                out.writeBytes(Tlv.encode(e.getKey(), e.getValue()));
            }
        }
        out.writeBytes(Tlv.bytes(extraTags));
        return out.toByteArray();
    }
}
