package br.com.talrezo.gpos720.emv;

import com.ftpos.library.smartpos.nfcreader.OnNfcReaderCallback;

/**
 * Callback do leitor NFC da SDK.
 * <ul>
 *   <li>onCardATR: cartão contactless detectado, guarda ATR.</li>
 *   <li>onError: falha no leitor, reseta sessão e reporta erro.</li>
 * </ul>
 */
final class HCLESS$1 implements OnNfcReaderCallback {
    @Override
    public final void onCardATR(byte[] atr) {
        HCLESS.log.debug("openNfc :: onCardATR");
        HCLESS.log.debugHex("atr", atr, atr.length);
        // Resets the session before storing the new ATR, so state from an earlier card never mixes
        // with this one.
        HCLESS.resetNfcSession();
        HCLESS.atr = atr;
    }

    @Override
    public final void onError(int error) {
        HCLESS.log.debug("openNfc :: onError = %d", Integer.valueOf(error));
        HCLESS.resetNfcSession();
        // The reader error becomes the recorded error code, which later returns prefer over their
        // own codes.
        HCLESS.emvResult.setResult(error, -21);
    }
}
