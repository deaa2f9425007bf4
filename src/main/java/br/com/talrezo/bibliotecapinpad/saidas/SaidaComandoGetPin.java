package br.com.talrezo.bibliotecapinpad.saidas;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import br.com.talrezo.bibliotecapinpad.definicoes.CodigosRetorno;

/**
 * Esta classe encapsula os dados obtidos a partir do retorno de uma operação de captura de {@code PIN}.
 */

public class SaidaComandoGetPin {

    private CodigosRetorno resultado;
    private byte[] pinCriptografado;
    private byte[] ksn;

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
     * Obtém a sequência de bytes contendo o {@code PIN} criptografado capturado durante
     * a operação.
     * @return Sequência de bytes opaca representando o {@code PIN} capturada.
     */
    @NonNull
    public byte[] obtemPinCriptografado() {
        return pinCriptografado;
    }

    /**
     * Obtém o {@code KSN} associado ao {@code PIN} criptografado.
     * @return Sequência de bytes opaca representando o {@code KSN}
     */
    @Nullable
    public byte[] obtemKSN() {
        return ksn;
    }

    public void informaResultadoOperacao(@NonNull CodigosRetorno resultadoOperacao) {
        this.resultado = resultadoOperacao;
    }

    public void informaPinCriptografado(@NonNull byte[] pinCriptografado) {
        this.pinCriptografado = pinCriptografado;
    }

    /**
     * The array is stored by reference, not copied.
     */
    public void informaKSN(@NonNull byte[] KSN) {
        ksn = KSN;
    }
}
