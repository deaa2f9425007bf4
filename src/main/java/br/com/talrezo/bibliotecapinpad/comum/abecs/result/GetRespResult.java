package br.com.talrezo.bibliotecapinpad.comum.abecs.result;

/**
 * Um parâmetro da resposta de um comando ABECS: o status e o valor.
 */
public class GetRespResult {
    /**
     * Status of fetching this one parameter, 0 when OK.
     */
    public int status;
    public byte[] data;
}
