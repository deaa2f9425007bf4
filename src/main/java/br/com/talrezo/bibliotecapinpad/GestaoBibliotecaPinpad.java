package br.com.talrezo.bibliotecapinpad;

import android.app.Activity;
import android.view.View;

import br.com.talrezo.bibliotecapinpad.comum.PPComp;
import br.com.talrezo.bibliotecapinpad.definicoes.BibliotecaPinpadNaoEncontradaExcecao;
import br.com.talrezo.bibliotecapinpad.definicoes.IdentificacaoTeclaPIN;
import br.com.talrezo.gpos720.PPCompImpl;

import java.util.Map;

/**
 * Ponto de entrada da biblioteca: dá acesso ao pinpad do terminal e cria teclados de PIN
 * virtuais.
 */
public final class GestaoBibliotecaPinpad {

    private GestaoBibliotecaPinpad() {
    }

    /**
     * @param interfaceUsuario interface que exibe as mensagens, a captura de PIN e os menus
     * @return o acesso direto ao pinpad do terminal
     * @throws BibliotecaPinpadNaoEncontradaExcecao quando a implementação do terminal não carrega
     */
    public static AcessoDiretoPinpad obtemInstanciaAcessoDiretoPinpad(InterfaceUsuarioPinpad interfaceUsuario)
            throws BibliotecaPinpadNaoEncontradaExcecao {
        PPComp ppcomp;
        try {
            // A LinkageError while loading the terminal's implementation becomes the library's
            // checked exception; other errors pass through unchanged.
            ppcomp = PPCompImpl.getInstance();
        } catch (LinkageError erro) {
            throw new BibliotecaPinpadNaoEncontradaExcecao(erro);
        }
        // The user interface is set before the access object is returned; the argument is passed
        // on as given, null included.
        ppcomp.setUserInterface(interfaceUsuario);
        return new AcessoDiretoPinpad(ppcomp);
    }

    /**
     * @return o teclado, ou null quando alguma tecla do mapa não está na View
     */
    public static TecladoPINVirtual CriaInstanciaTecladoVirtual(Activity activity, View view,
                                                               Map<IdentificacaoTeclaPIN, Integer> teclas) {
        // Validated first, so a keyboard never exists with a key that its View lacks.
        if (!TecladoPINVirtual.validaMapaTeclas(view, teclas)) {
            return null;
        }
        return new TecladoPINVirtual(activity, view, teclas);
    }
}
