package br.com.alvonia.ppcomp.impl.encryption;

/**
 * The PP_EncryptBuffer input: TYPE(1) KEYIDX(2) WKENC(32) DATA(16) [TIMEOUT(3)].
 * <p>TYPE 0 (master/working key) and 1 (DUKPT) are the plain form, sent as is; 2 (master/working
 * key) and 3 (DUKPT) the protocol's extended form. key is the key the data is encrypted under
 * (KEYIDX and WKENC), data is DATA, timeout the seconds that TIMEOUT gives, 0 without it.
 */
public class EncryptionRequest {

    public final int encryptionType;
    public final int timeout;
    public final String data;
    public final String key;

    public EncryptionRequest(String input) {
        // A non-digit gives -1 rather than an exception.
        encryptionType = Character.digit(input.charAt(0), 10);
        // Fixed offsets: key is characters 1 to 34 (KEYIDX 2 plus WKENC 32) and data is 35 to 50.
        // Input under 51 characters throws StringIndexOutOfBoundsException.
        key = input.substring(1, 35);
        data = input.substring(35, 51);
        // TIMEOUT is read only when all three digits are present, so 52 or 53 characters give 0. A
        // non-numeric TIMEOUT throws NumberFormatException.
        timeout = input.length() >= 54 ? Integer.parseInt(input.substring(51, 54)) : 0;
    }
}
