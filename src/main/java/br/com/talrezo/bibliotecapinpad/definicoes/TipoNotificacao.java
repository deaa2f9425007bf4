package br.com.talrezo.bibliotecapinpad.definicoes;

/**
 * Tipo de uma mensagem exibida; a biblioteca do dispositivo informa o ordinal.
 */
public enum TipoNotificacao {
    /** Texto livre. */
    DSP_TEXTO,
    /** Início da captura de PIN. */
    DSP_INICIA_PIN,
    /** Fim da captura de PIN. */
    DSP_ENCERRA_PIN,
    /** Pedido de retirada do cartão. */
    DSP_RETIRE_CARTAO
}
