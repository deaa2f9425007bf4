package br.com.talrezo.bibliotecapinpad;

import android.app.Activity;
import android.view.View;

import br.com.talrezo.bibliotecapinpad.definicoes.IdentificacaoTeclaPIN;

import java.util.Map;

/**
 * Teclado de PIN da aplicação: a Activity, a View que contém as teclas e o id da View de cada
 * tecla.
 */
public class TecladoPINVirtual {

    private final Activity activity;
    private final View view;
    private final Map<IdentificacaoTeclaPIN, Integer> teclas;
    /**
     * The beep is on until ConfiguraBeep(true) turns it off.
     */
    private boolean beep = true;

    TecladoPINVirtual(Activity activity, View view, Map<IdentificacaoTeclaPIN, Integer> teclas) {
        this.activity = activity;
        this.view = view;
        this.teclas = teclas;
    }

    public Activity ObtemActivity() {
        return activity;
    }

    public View ObtemView() {
        return view;
    }

    public Map<IdentificacaoTeclaPIN, Integer> ObtemIdentificacaoTeclasPorId() {
        // This is the map as given, not a copy; changes made after validation are not checked
        // again.
        return teclas;
    }

    /**
     * @param desabilita true desliga o bipe das teclas
     */
    public void ConfiguraBeep(boolean desabilita) {
        // The parameter is inverted: true turns the beep off.
        beep = !desabilita;
    }

    /**
     * @return true quando o bipe das teclas está ligado
     */
    public boolean ObtemBeep() {
        return beep;
    }

    /**
     * @return true quando cada tecla do mapa tem uma View com o seu id dentro da View informada
     */
    public static boolean validaMapaTeclas(View view, Map<IdentificacaoTeclaPIN, Integer> teclas) {
        if (view == null || teclas == null) {
            return false;
        }
        // Every constant of IdentificacaoTeclaPIN must be mapped; one missing key rejects the
        // whole map.
        for (IdentificacaoTeclaPIN tecla : IdentificacaoTeclaPIN.values()) {
            Integer id = teclas.get(tecla);
            // The id is looked up only inside the given View, so a key elsewhere in the layout
            // fails the check.
            if (id == null || view.findViewById(id) == null) {
                return false;
            }
        }
        return true;
    }
}
