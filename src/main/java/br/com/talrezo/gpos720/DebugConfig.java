package br.com.talrezo.gpos720;

/**
 * Debug switch: turns on the library's logging and the EMV kernel's debug level.
 */
public final class DebugConfig {

    /**
     * Static and mutable: a test that turns it on must reset it, as PPCompTest's tearDown does.
     */
    public static boolean enabled = false;

    private DebugConfig() {
    }
}
