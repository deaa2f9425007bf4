package br.com.alvonia.ppcomp.impl;

import br.com.alvonia.ppcomp.IPPCompDSPCallbacks;
import br.com.talrezo.bibliotecapinpad.InterfaceUsuarioPinpad;
import br.com.talrezo.bibliotecapinpad.definicoes.Menu;
import br.com.talrezo.bibliotecapinpad.definicoes.NotificacaoCapturaPin;
import br.com.talrezo.bibliotecapinpad.definicoes.TipoNotificacao;

/**
 * The user interface handed to the pinpad library: forwards each notification to the callbacks
 * that PP_SetDspCallbacks set, which may change at any time.
 */
class DspCallbackHolder implements InterfaceUsuarioPinpad {

    /**
     * volatile, so callbacks set from another thread are seen by the pinpad's thread without
     * locking.
     */
    volatile IPPCompDSPCallbacks callbacks;

    @Override
    public void menu(Menu menu) {
        // Read once into a local, so a concurrent change between the null check and the call
        // cannot cause a NullPointerException.
        IPPCompDSPCallbacks cb = callbacks;
        if (cb == null) {
            // Nobody can choose: answered as no option chosen
            menu.obtemMenuCallback().informaOpcaoSelecionada(0);
        } else {
            cb.onMenu(menu);
        }
    }

    @Override
    public void notificacaoCapturaPin(NotificacaoCapturaPin notificacao) {
        IPPCompDSPCallbacks cb = callbacks;
        // With no callbacks set, PIN notifications and messages are dropped.
        if (cb != null) {
            cb.onPinDigits(notificacao.obtemMensagemCapturaPin(), notificacao.obtemQuantidadeDigitosPin());
        }
    }

    @Override
    public void mensagemNotificacao(String mensagem, TipoNotificacao tipo) {
        IPPCompDSPCallbacks cb = callbacks;
        if (cb != null) {
            cb.onMessage(mensagem, tipo);
        }
    }
}
