// Stand-in for the terminal's device SDK (com.ftpos.library.smartpos), not the real library.
package com.ftpos.library.smartpos.emv;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** BER-TLV and hex helpers of the stand-in's kernel and beans (tags and values as uppercase hex). */
public final class Tlv {
    private Tlv() {
    }

    /** The top-level objects of a TLV hex string as {tag, value} pairs, in order. */
    static List<String[]> parse(String hex) {
        byte[] b = bytes(hex);
        List<String[]> out = new ArrayList<>();
        int i = 0;
        while (i < b.length) {
            int start = i;
            if ((b[i++] & 0x1F) == 0x1F) {
                while (i < b.length && (b[i] & 0x80) != 0) i++;
                i++;
            }
            if (i >= b.length) throw new IllegalArgumentException("truncated TLV: " + hex);
            String tag = hex(b, start, i - start);
            int len = b[i++] & 0xFF;
            if (len > 0x80) {
                int n = len - 0x80;
                len = 0;
                for (int k = 0; k < n && i < b.length; k++) len = len << 8 | (b[i++] & 0xFF);
            }
            if (len > b.length - i) throw new IllegalArgumentException("truncated TLV: " + hex);
            out.add(new String[] {tag, hex(b, i, len)});
            i += len;
        }
        return out;
    }

    /** The top-level objects as a map tag -> value (the last one wins). */
    static Map<String, String> map(String hex) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String[] tv : parse(hex)) m.put(tv[0], tv[1]);
        return m;
    }

    /** Tag, BER length and value. */
    public static byte[] encode(String tag, String valueHex) {
        byte[] t = bytes(tag), v = bytes(valueHex);
        int head = v.length < 128 ? 1 : v.length < 256 ? 2 : 3;
        byte[] out = new byte[t.length + head + v.length];
        System.arraycopy(t, 0, out, 0, t.length);
        if (head == 1) {
            out[t.length] = (byte) v.length;
        } else if (head == 2) {
            out[t.length] = (byte) 0x81;
            out[t.length + 1] = (byte) v.length;
        } else {
            out[t.length] = (byte) 0x82;
            out[t.length + 1] = (byte) (v.length >> 8);
            out[t.length + 2] = (byte) v.length;
        }
        System.arraycopy(v, 0, out, t.length + head, v.length);
        return out;
    }

    public static byte[] bytes(String hex) {
        if (hex.length() % 2 != 0) throw new IllegalArgumentException("odd hex length: " + hex);
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16), lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) throw new IllegalArgumentException("not hex: " + hex);
            b[i] = (byte) (hi << 4 | lo);
        }
        return b;
    }

    public static String hex(byte[] b) {
        return hex(b, 0, b.length);
    }

    static String hex(byte[] b, int off, int len) {
        StringBuilder s = new StringBuilder();
        for (int i = off; i < off + len; i++) s.append(String.format("%02X", b[i]));
        return s.toString();
    }
}
