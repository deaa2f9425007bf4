package br.com.talrezo.bibliotecapinpad.definicoes;

/**
 * Andamento de uma captura de PIN: a mensagem exibida e a quantidade de dígitos digitados.
 */
public class NotificacaoCapturaPin {

    private String mensagem;
    /**
     * A count, not the digits, so progress can be shown without revealing the PIN.
     */
    private int quantidadeDigitos;

    public String obtemMensagemCapturaPin() {
        return mensagem;
    }

    public int obtemQuantidadeDigitosPin() {
        return quantidadeDigitos;
    }

    public void informaMensagemCapturaPin(String mensagem) {
        this.mensagem = mensagem;
    }

    public void informaQuantidadeDigitosPin(int quantidadeDigitos) {
        this.quantidadeDigitos = quantidadeDigitos;
    }
}
