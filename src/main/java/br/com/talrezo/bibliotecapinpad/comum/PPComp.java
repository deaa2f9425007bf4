package br.com.talrezo.bibliotecapinpad.comum;

import br.com.talrezo.bibliotecapinpad.InterfaceUsuarioPinpad;
import br.com.talrezo.bibliotecapinpad.TecladoPINVirtual;
import br.com.talrezo.bibliotecapinpad.comum.abecs.result.FinishExecResult;
import br.com.talrezo.bibliotecapinpad.comum.abecs.result.GetRespResult;

/**
 * O pinpad de um terminal, implementado pelo fabricante: as funções do pinpad, os comandos do
 * protocolo serial e os comandos ABECS. Os retornos inteiros são status do protocolo (0 OK).
 */
public interface PPComp {

    /**
     * Opens with the interface that shows the pinpad's messages; setUserInterface can replace it
     * later.
     */
    int open(InterfaceUsuarioPinpad interfaceUsuarioPinpad);

    int close();

    int abort();

    int getTimestamp(String input, byte[] output);

    int tableLoadInit(String input);

    int tableLoadRec(String input);

    int tableLoadEnd();

    /**
     * Only takes the input; the result is read with getPin.
     */
    int startGetPin(String input);

    int getPin(byte[] output);

    int startChipDirect(String input);

    int chipDirect(byte[] output);

    int startRemoveCard(String message);

    int removeCard(byte[] output);

    /** Verifica um pacote de comando: ACK (0x06) quando aceito, NAK (0x15) quando não. */
    int checkSerialization(byte[] packet);

    /** Executa o comando verificado e escreve o pacote de resposta; 0 sem comando. */
    int execSerialization(byte[] output);

    void abortSerializedCmd();

    int abecsStartCmd(String command);

    int abecsSetParam(int param, int length, String value);

    int abecsExecNBlk();

    int abecsStartExec();

    /**
     * Returns nothing: the status and, for a notification, the message come back in the given
     * result.
     */
    void abecsFinishExec(FinishExecResult result);

    /**
     * The status and the parameter's value come back in the given result.
     */
    void abecsGetResp(int param, GetRespResult result);

    void setUserInterface(InterfaceUsuarioPinpad interfaceUsuarioPinpad);

    /**
     * Returns a boolean, not a protocol status like the other methods.
     */
    boolean setVirtualKeyboard(TecladoPINVirtual teclado);
}
