package br.com.talrezo.bibliotecapinpad;

import br.com.talrezo.bibliotecapinpad.comum.PPComp;

import java.util.Arrays;

/**
 * Acesso direto ao pinpad nos termos do protocolo serial: pacotes de comando entram, e as
 * respostas de um byte (ACK, NAK, EOT) ou o pacote de resposta do comando saem.
 */
public class AcessoDiretoPinpad {

    private static final int ACK = 0x06;
    private static final int NAK = 0x15;
    private static final int EOT = 0x04;
    private static final byte CAN = 0x18;

    private final PPComp ppcomp;
    // Resposta de um byte ainda não lida, ou -1
    private int respostaPendente = -1;
    private boolean retornoCancelado;

    AcessoDiretoPinpad(PPComp ppcomp) {
        this.ppcomp = ppcomp;
    }

    /**
     * Envia um pacote: um CAN isolado aborta o comando em andamento; os demais são verificados
     * pela implementação, cujo ACK ou NAK passa a ser a próxima resposta.
     *
     * @return o tamanho enviado, ou negativo em caso de falha
     */
    public int enviaComando(byte[] comando, int tamanho) {
        if (comando == null || tamanho <= 0 || tamanho > comando.length) {
            return -1;
        }
        // Only a packet made of a single CAN aborts; a CAN inside a longer packet goes to
        // checkSerialization.
        if (tamanho == 1 && comando[0] == CAN) {
            ppcomp.abortSerializedCmd();
            // With the return off, -1 clears any pending one-byte reply, so nothing is left to
            // read after the abort.
            defineRespostaPendente(retornoCancelado ? EOT : -1);
            return tamanho;
        }
        // Copied so that only the first tamanho bytes are checked.
        int retorno = ppcomp.checkSerialization(Arrays.copyOf(comando, tamanho));
        // Any other result reports failure and leaves the pending reply as it was.
        if (retorno != ACK && retorno != NAK) {
            return -1;
        }
        defineRespostaPendente(retorno);
        return tamanho;
    }

    /**
     * Recebe a resposta: primeiro a de um byte pendente, depois o pacote de resposta do comando.
     * A resposta é obtida da implementação no momento da chamada, então o tempo de espera não é
     * usado.
     *
     * @return o tamanho da resposta; 0 enquanto não houver nenhuma; negativo em caso de erro
     */
    public int recebeResposta(byte[] resposta, int tempoEspera) {
        // Read and cleared under the same lock that defineRespostaPendente takes, so each one-byte
        // reply is handed out once.
        synchronized (this) {
            if (respostaPendente >= 0) {
                // resposta must hold at least one byte.
                resposta[0] = (byte) respostaPendente;
                respostaPendente = -1;
                return 1;
            }
        }
        return ppcomp.execSerialization(resposta);
    }

    /**
     * Com o retorno ligado, um comando abortado por CAN responde EOT.
     */
    public void HabilitaRetornoCancelado(boolean habilita) {
        // Read when a CAN arrives, so a change affects only later aborts.
        retornoCancelado = habilita;
    }

    /**
     * Informa o teclado de PIN da aplicação, ou null para usar o do terminal.
     *
     * @return true quando o teclado foi aceito
     */
    public boolean InformaTecladoPINVirtual(TecladoPINVirtual teclado) {
        return ppcomp.setVirtualKeyboard(teclado);
    }

    private synchronized void defineRespostaPendente(int resposta) {
        respostaPendente = resposta;
    }
}
