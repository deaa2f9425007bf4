package br.com.talrezo.bibliotecapinpad;

import br.com.talrezo.bibliotecapinpad.definicoes.Menu;
import br.com.talrezo.bibliotecapinpad.definicoes.NotificacaoCapturaPin;
import br.com.talrezo.bibliotecapinpad.definicoes.TipoNotificacao;

/**
 * Interface de usuário informada pela aplicação: recebe tudo o que o pinpad precisa exibir.
 */
public interface InterfaceUsuarioPinpad {

    /**
     * Exibe um menu; a opção escolhida (a partir de 1, ou 0 para nenhuma) é informada ao
     * {@link Menu.MenuCallback} do menu.
     */
    void menu(Menu menu);

    /** Informa a mensagem da captura de PIN e a quantidade de dígitos já digitados. */
    void notificacaoCapturaPin(NotificacaoCapturaPin notificacao);

    /** Exibe uma mensagem do tipo informado. */
    void mensagemNotificacao(String mensagem, TipoNotificacao tipo);
}
