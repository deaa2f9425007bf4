package br.com.talrezo.bibliotecapinpad.definicoes;

/**
 * A implementação do pinpad do terminal não pôde ser carregada.
 */
public class BibliotecaPinpadNaoEncontradaExcecao extends Exception {

    /**
     * Keeps the cause, so its stack trace is not lost.
     */
    public BibliotecaPinpadNaoEncontradaExcecao(Throwable causa) {
        super(causa);
    }
}
