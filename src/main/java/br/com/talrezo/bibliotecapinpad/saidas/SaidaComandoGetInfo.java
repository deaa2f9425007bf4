package br.com.talrezo.bibliotecapinpad.saidas;

/**
 * Informações gerais do pinpad ({@code INFO_GERAL}) entregues por {@link SaidaComandoGetInfoEx}.
 */
public class SaidaComandoGetInfo {
}
