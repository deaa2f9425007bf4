package br.com.talrezo.bibliotecapinpad.saidas;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import br.com.talrezo.bibliotecapinpad.definicoes.CodigosRetorno;

/**
 * Esta classe encapsula os dados obtidos a partir do retorno de uma operação de processamento
 * do chip ({@code GoOnChip}).
 */

public class SaidaComandoGoOnChip {

    private CodigosRetorno resultado;
    private ResultadoProcessamentoEMV resultadoEMV;
    private boolean deveColetarAssinatura;
    private ModoCapturaPIN modoCaptura;
    private byte[] pinCriptografado;
    private byte[] ksn;
    private byte[] dadosEMV;
    private boolean verificacaoPortador;

    /**
     * Informa o resultado da operação em questão.
     *
     * @return Retorna um dos possíveis {@link CodigosRetorno} a partir do resultado da operação.
     */
    @NonNull
    public CodigosRetorno obtemResultadoOperacao() {
        return resultado;
    }

    /**
     * Null until informaResultadoProcessamentoEMV is called, even though the getter is marked
     * NonNull.
     */
    @NonNull
    public ResultadoProcessamentoEMV obtemResultadoProcessamentoEMV() {
        return resultadoEMV;
    }

    /**
     * False by default unless informaDeveColetarAssinatura sets it.
     */
    public boolean deveColetarAssinaturaPapel() {
        return deveColetarAssinatura;
    }

    /**
     * Null until informaModoCapturaPIN is called, even though the getter is marked NonNull.
     */
    @NonNull
    public ModoCapturaPIN obtemModoCapturaPIN() {
        return modoCaptura;
    }

    /**
     * False by default unless informaVerificacaoPortadorDispositivo sets it.
     */
    public boolean verificacaoPortadorDispositivo() {
        return verificacaoPortador;
    }

    /**
     * Obtém a sequência de bytes contendo o {@code PIN} criptografado capturado durante
     * a operação.
     * @return Sequência de bytes opaca representando o {@code PIN} capturada.
     */
    @Nullable
    public byte[] obtemPinCriptografado() {
        return pinCriptografado;
    }

    /**
     * Obtém o {@code KSN} associado ao {@code PIN} criptografado.
     * @return Sequência de bytes opaca representando o {@code KSN}
     */
    @Nullable
    public byte[] obtemKsn() {
        return ksn;
    }

    @Nullable
    public  byte[] obtemDadosEMV() {
        return dadosEMV;
    }

    public void informaResultadoOperacao(@NonNull CodigosRetorno resultadoOperacao) {
        this.resultado = resultadoOperacao;
    }

    public void informaResultadoProcessamentoEMV(@NonNull ResultadoProcessamentoEMV resultadoProcessamentoEMV) {
        this.resultadoEMV = resultadoProcessamentoEMV;
    }

    public void informaDeveColetarAssinatura(boolean deveColetarAssinatura) {
        this.deveColetarAssinatura = deveColetarAssinatura;
    }

    /**
     * Outcome of the offline EMV decision made on the chip.
     */
    public enum ResultadoProcessamentoEMV {TRANSACAO_APROVADA_OFFLINE, TRANSACAO_NEGADA_OFFLINE, TRANSACAO_REQUER_APROVACAO_ONLINE}
    /**
     * Says whether a PIN was taken and where it is verified. PIN_DEVE_SER_VERIFICADO_ONLINE is the
     * case where the encrypted PIN and KSN below are meant to be read.
     */
    public enum ModoCapturaPIN {PIN_NAO_CAPTURADO, PIN_VERIFICADO_OFFLINE, PIN_DEVE_SER_VERIFICADO_ONLINE}

    public void informaModoCapturaPIN(@NonNull ModoCapturaPIN modoCapturaPIN) {
        modoCaptura = modoCapturaPIN;
    }

    public void informaPinCriptografado(@NonNull byte[] pinCriptografado) {
        this.pinCriptografado = pinCriptografado;
    }

    public void informaKsn(@NonNull byte[] ksn) {
        this.ksn = ksn;
    }

    /**
     * The byte arrays given to these setters are kept by reference, not copied.
     */
    public void informaDadosEMV(@NonNull byte[] dadosEMV) {
        this.dadosEMV = dadosEMV;
    }

    public void informaVerificacaoPortadorDispositivo(boolean verificacaoPortadorDispositivo) {
        this.verificacaoPortador = verificacaoPortadorDispositivo;
    }
}
