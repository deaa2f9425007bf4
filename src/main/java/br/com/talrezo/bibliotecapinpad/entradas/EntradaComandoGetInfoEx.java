package br.com.talrezo.bibliotecapinpad.entradas;

/**
 * Entrada da obtenção de informações do pinpad.
 */
public class EntradaComandoGetInfoEx {

    /**
     * Tipo de informação requisitada.
     */
    public enum TipoInfo {
        /**
         * INFO_GERAL is answered with SaidaComandoGetInfo.
         */
        INFO_GERAL,
        INFO_VERSAO_TABELAS_EMV,
        /**
         * The KEYMAP entries differ by key scheme and by use, PIN or DATA.
         */
        INFO_KEYMAP_MKDES_PIN,
        INFO_KEYMAP_MKDES_DATA,
        INFO_KEYMAP_MK3DES_PIN,
        INFO_KEYMAP_MK3DES_DATA,
        INFO_KEYMAP_DUKPTDES_PIN,
        INFO_KEYMAP_DUKPT3DES_PIN,
        INFO_KEYMAP_DUKPT3DES_DATA
    }
}
