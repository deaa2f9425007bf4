package br.com.talrezo.bibliotecapinpad.definicoes;

/**
 * Resultado de uma operação.
 */
public enum CodigosRetorno {
    /**
     * OK is the only constant; no other outcome is named here.
     */
    OK
}
