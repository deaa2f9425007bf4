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
    private final String srcKey;
    private final String dstKey;

    public String encryptedData = "";

    public EncryptionResult(int encryptionType, int timeout, String srcKey, String dstKey) {
        this.encryptionType = encryptionType;
        this.timeout = timeout;
        this.srcKey = srcKey;
        this.dstKey = dstKey;
    }

    public byte[] getInput() {
        return String.format(Locale.ROOT, "%d%03d%s%s", encryptionType, timeout, dstKey, srcKey)
                .getBytes(StandardCharsets.ISO_8859_1);
    }
}
