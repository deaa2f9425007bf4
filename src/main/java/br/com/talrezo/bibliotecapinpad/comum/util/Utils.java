package br.com.talrezo.bibliotecapinpad.comum.util;

/**
 * Utilitários da biblioteca.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Converte um texto hexadecimal em bytes, por exemplo "0AFF" em {0x0A, (byte) 0xFF}.
     *
     * @throws IllegalArgumentException para um tamanho ímpar ou um caractere não hexadecimal
     */
    public static byte[] hexStringToByteArray(String hex) {
        // An odd length would leave half a byte; an empty string gives an empty array.
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("hexadecimal de tamanho ímpar: " + hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Character.digit accepts either case and returns -1 for a non-hex character.
            int alto = Character.digit(hex.charAt(2 * i), 16);
            int baixo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (alto < 0 || baixo < 0) {
                throw new IllegalArgumentException("caractere não hexadecimal: " + hex);
            }
            // Example: 'A' and 'F' give 10 and 15, so (10 << 4) | 15 is 0xAF.
            bytes[i] = (byte) ((alto << 4) | baixo);
        }
        return bytes;
    }
}
