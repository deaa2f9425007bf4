// Stand-in for the terminal's device SDK (com.ftpos.library.smartpos), not the real library.
package com.ftpos.library.smartpos.bean;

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
        put(tag, text == null ? null : hex(text.getBytes(StandardCharsets.US_ASCII)));
    }

    /** Raw TLV hex appended after the tags. */
    final void putRaw(String rawTlvHex) {
        extraTags = rawTlvHex == null ? "" : rawTlvHex;
    }

    /** Each non-empty value as tag, BER length and value, then the extra tags as given. */
    public byte[] toTlvByteArray() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (e.getValue() == null || e.getValue().isEmpty()) continue;
            byte[] value = bytes(e.getValue());
            out.writeBytes(bytes(e.getKey()));
            if (value.length > 255) {
                out.write(0x82);
                out.write(value.length >> 8);
            } else if (value.length > 127) {
                out.write(0x81);
            }
            out.write(value.length & 0xFF);
            out.writeBytes(value);
        }
        out.writeBytes(bytes(extraTags));
        return out.toByteArray();
    }

    private static byte[] bytes(String hex) {
        if (hex.length() % 2 != 0) throw new IllegalArgumentException("odd hex length: " + hex);
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16), lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) throw new IllegalArgumentException("not hex: " + hex);
            b[i] = (byte) (hi << 4 | lo);
        }
        return b;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02X", x));
        return s.toString();
    }
}
