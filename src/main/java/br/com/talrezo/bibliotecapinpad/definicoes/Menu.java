package br.com.talrezo.bibliotecapinpad.definicoes;

import java.util.List;

/**
 * Menu a exibir: título, opções e tempo de espera; a escolha é informada ao callback.
 */
public class Menu {

    /**
     * Recebe a opção escolhida, a partir de 1; 0 quando nenhuma foi escolhida.
     */
    public interface MenuCallback {
        /**
         * Option n is element n - 1 of obtemOpcoesMenu's list.
         */
        void informaOpcaoSelecionada(int opcao);
    }

    /**
     * Plain holder: nothing is checked, and every field may be null or 0 until it is set.
     */
    private List<String> opcoes;
    private String titulo;
    private int timeout;
    private MenuCallback callback;

    public List<String> obtemOpcoesMenu() {
        return opcoes;
    }

    public String obtemTituloMenu() {
        return titulo;
    }

    public int obtemTimeout() {
        return timeout;
    }

    public MenuCallback obtemMenuCallback() {
        return callback;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list show here.
     */
    public void informaOpcoesMenu(List<String> opcoes) {
        this.opcoes = opcoes;
    }

    public void informaTituloMenu(String titulo) {
        this.titulo = titulo;
    }

    public void informaTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void informaMenuCallback(MenuCallback callback) {
        this.callback = callback;
    }
}
