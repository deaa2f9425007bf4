package br.com.talrezo.bibliotecapinpad.comum.abecs.result;

/**
 * Fim da execução de um comando ABECS: o status e, para uma notificação, a mensagem.
 */
public class FinishExecResult {
    /**
     * A protocol status, 0 for OK, as in PPComp's int returns.
     */
    public int status;
    public String message;
}
