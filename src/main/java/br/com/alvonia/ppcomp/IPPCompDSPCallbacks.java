package br.com.alvonia.ppcomp;

import br.com.talrezo.bibliotecapinpad.definicoes.Menu;
import br.com.talrezo.bibliotecapinpad.definicoes.TipoNotificacao;

/**
 * The payment app's display callbacks, set with PP_SetDspCallbacks: the pinpad shows nothing by
 * itself, so every message, PIN digit count and menu reaches the app through these methods.
 */
public interface IPPCompDSPCallbacks {

    /** A message to show, with the kind of notification it is. */
    void onMessage(String message, TipoNotificacao type);

    /** The PIN entry's message and the number of digits typed so far. */
    void onPinDigits(String message, int digits);

    /**
     * A menu to show; the choice is answered through menu.obtemMenuCallback() with the 1-based
     * option, or 0 when none is chosen.
     */
    void onMenu(Menu menu);
}
