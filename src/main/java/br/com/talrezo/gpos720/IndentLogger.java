/*
 * Writes debug lines to the Android log under one tag, each prefixed by a tab indent that callers
 * grow and shrink with adjustIndent. Nothing is written unless DebugConfig.enabled is set.
 */
package br.com.talrezo.gpos720;

import android.util.Log;

import java.util.IllegalFormatException;

public final class IndentLogger {
    private final StringBuilder indent = new StringBuilder();
    private final String tag;

    public IndentLogger() {
        tag = "PPCompImpl";
    }

    public IndentLogger(String tag) {
        if (tag.isEmpty()) this.tag = "PPCompImpl";
        else this.tag = tag;
    }

    /**
     * '+' adds one tab and '-' removes one, and any other char is ignored. Calling '-' when no
     * indent is left throws from deleteCharAt.
     */
    public final void adjustIndent(char c) {
        if (c == '+') indent.append('\t');
        if (c == '-') indent.deleteCharAt(0);
    }

    public final void debug(String message, Object... args) {
        try {
            if (DebugConfig.enabled)
                Log.d(tag, indent + String.format(message, args));
        } catch (IllegalFormatException e) {
            e.printStackTrace();
            // Falls back to the unformatted pattern, so a mismatched argument list still leaves a
            // trace in the log.
            Log.d(tag, indent + "[FORMAT ERROR]" + message);
        }
    }

    public final void debugHex(String title, byte[] pData, int len) {
        if (DebugConfig.enabled)
            Log.d(tag, indent + String.format("%s - Hex (%d): %s", title, len, toHex(pData, len)));
    }

    /**
     * Each of the first len bytes becomes two hex digits, with a leading zero where needed, and
     * the result is upper-cased. For example, {0x0A, 0xFF} with len 2 gives "0AFF". len must not
     * exceed the array length.
     */
    private static String toHex(byte[] dados, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            String tmp = Integer.toHexString(dados[i] & 0xff);
            if (tmp.length() == 1) sb.append("0");
            sb.append(tmp);
        }
        return sb.toString().toUpperCase();
    }
}
