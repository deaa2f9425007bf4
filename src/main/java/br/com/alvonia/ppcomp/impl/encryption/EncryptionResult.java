package br.com.alvonia.ppcomp.impl.encryption;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The extended PP_EncryptBuffer: getInput() is the data of the ENCRYPT_BUFFER_ABECS command,
 * TYPE(1) TIMEOUT(3) KEYIDX(2) WKENC(32) DATA(16), and encryptedData receives the value that the
 * reply carries in tag 804E.
 */
public class EncryptionResult {

    private final int encryptionType;
    private final int timeout;
    private final String data;
    private final String key;

    public String encryptedData = "";

    public EncryptionResult(int encryptionType, int timeout, String data, String key) {
        this.encryptionType = encryptionType;
        this.timeout = timeout;
        this.data = data;
        this.key = key;
    }

    public byte[] getInput() {
        // Example: type 2 and timeout 60 give "2060" followed by key and data. A timeout above 999
        // takes four digits and shifts every later field. Locale.ROOT keeps the digits ASCII, and
        // ISO-8859-1 gives one byte per character.
        return String.format(Locale.ROOT, "%d%03d%s%s", encryptionType, timeout, key, data)
                .getBytes(StandardCharsets.ISO_8859_1);
    }
}
