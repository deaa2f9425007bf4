/*
 * Connects the app to the PIN pad through one shared instance that builds on the inherited
 * implementation. It sends raw command strings over the inherited channel and turns any failure
 * into a short error reply. It also installs an on-screen PIN keyboard made from the caller's
 * buttons. Both tasks use the inherited channel and pinpad references, and PP_SetKbd does nothing
 * while pinpad is still null. Errors reach the caller either as PPCompException from PP_Open or as
 * an encoded reply string from PP_SendCmd.
 */
package br.com.alvonia.ppcomp;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import br.com.alvonia.ppcomp.impl.PPCompImpl;
import br.com.talrezo.bibliotecapinpad.GestaoBibliotecaPinpad;
import br.com.talrezo.bibliotecapinpad.TecladoPINVirtual;
import br.com.talrezo.bibliotecapinpad.definicoes.IdentificacaoTeclaPIN;
import br.com.talrezo.gpos720.IndentLogger;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PPComp extends PPCompImpl implements IPPCompConstants {

    private static final IndentLogger logger = new IndentLogger(PPComp.class.getSimpleName());
    private static volatile PPComp instance;

    /**
     * Double-checked lazy singleton: the outer null test skips locking once an instance exists.
     * The field is volatile, so no thread sees a partly built instance, and the context passed on
     * later calls is ignored because the first instance is kept.
     */
    public static PPComp getInstance(Context context) {
        if (instance == null) {
            synchronized (PPComp.class) {
                if (instance == null) {
                    instance = new PPComp(context);
                }
            }
        }
        return instance;
    }

    /**
     * Because this constructor is public, callers can also create instances apart from
     * getInstance, and it keeps nothing from the context.
     */
    public PPComp(Context context) {}

    /**
     * The input string is only logged, and the opening itself is done by the inherited no-argument
     * PP_Open, whose exceptions pass straight through.
     */
    public void PP_Open(String sInput) throws PPCompException {
        logger.debug("PP_Open(sInput=%s)", sInput);
        PP_Open();
    }

    /**
     * Returns the device reply on success, or a locally built error reply when the channel throws
     * PPCompException; other exceptions still propagate.
     */
    public String PP_SendCmd(String sInput) {
        logger.debug("PP_SendCmd(sInput=%s)", sInput);
        String sOutput;
        try {
            // ISO-8859-1 turns each character from U+0000 to U+00FF into exactly one byte, and
            // String.getBytes replaces characters outside that range with '?'.
            sOutput = channel.sendPacket(sInput.getBytes(StandardCharsets.ISO_8859_1));
            logger.debug("PP_SendCmd. output=%s", sOutput);
        } catch (PPCompException ex) {
            ex.printStackTrace();
            // On failure the reply is the command code followed by the 3-digit error code
            String error = String.format(Locale.US, "%03d", ex.getErrorCode());
            // For example, input "GIN00" failing with code 15 gives "GIN015". Because "%03d" only
            // pads, a code of 1000 or more gives four or more digits.
            sOutput = sInput.substring(0, 3) + error;
            logger.debug("PP_SendCmd. res=%s", error);
        }
        return sOutput;
    }

    public void PP_SetKbd(Button P_BtIdx1, Button P_BtIdx2, Button P_BtIdx3,
                          Button P_BtIdx4, Button P_BtIdx5, Button P_BtIdx6,
                          Button P_BtIdx7, Button P_BtIdx8, Button P_BtIdx9,
                          Button P_BtIdx0, Button P_BtCancel, Button P_BtConfirm,
                          Button P_BtClear, Activity P_Act,
                          boolean P_Sound) {
        logger.debug("PP_SetKbd()");

        // Without a pinpad there is nothing to register a keyboard with, so the call returns
        // without changing any state.
        if (pinpad == null) {
            logger.debug("PP_SetKbd. res=null BC");
            return;
        }

        // If any button or the activity is missing, the current virtual keyboard is cleared by
        // passing null rather than keeping a partial one.
        if (P_Act == null || P_BtIdx0 == null || P_BtIdx1 == null || P_BtIdx2 == null ||
                P_BtIdx3 == null || P_BtIdx4 == null || P_BtIdx5 == null || P_BtIdx6 == null ||
                P_BtIdx7 == null || P_BtIdx8 == null || P_BtIdx9 == null || P_BtCancel == null ||
                P_BtClear == null || P_BtConfirm == null) {
            pinpad.InformaTecladoPINVirtual(null);
            logger.debug("PP_SetKbd. res=null");
            return;
        }

        // The parent of the 0-key button is the first container tried when building the keyboard.
        View layout = (View) P_BtIdx0.getParent();

        // Maps each logical PIN key to the view id of its button, so the library can find the
        // buttons inside the given layout; backspace is the clear button.
        Map<IdentificacaoTeclaPIN, Integer> MapTecla = new HashMap<>();
        MapTecla.put(IdentificacaoTeclaPIN.TECLA_0, P_BtIdx0.getId());
        MapTecla.put(IdentificacaoTeclaPIN.TECLA_1, P_BtIdx1.getId());
        MapTecla.put(IdentificacaoTeclaPIN.TECLA_2, P_BtIdx2.getId());
        MapTecla.put(IdentificacaoTeclaPIN.TECLA_3, P_BtIdx3.getId());
        MapTecla.put(IdentificacaoTeclaPIN.TECLA_4, P_BtIdx4.getId());
        MapTecla.put(IdentificacaoTeclaPIN.TECLA_5, P_BtIdx5.getId());
        MapTecla.put(IdentificacaoTeclaPIN.TECLA_6, P_BtIdx6.getId());
        MapTecla.put(IdentificacaoTeclaPIN.TECLA_7, P_BtIdx7.getId());
        MapTecla.put(IdentificacaoTeclaPIN.TECLA_8, P_BtIdx8.getId());
        MapTecla.put(IdentificacaoTeclaPIN.TECLA_9, P_BtIdx9.getId());
        MapTecla.put(IdentificacaoTeclaPIN.TECLA_CANCELA, P_BtCancel.getId());
        MapTecla.put(IdentificacaoTeclaPIN.TECLA_VOLTA, P_BtClear.getId());
        MapTecla.put(IdentificacaoTeclaPIN.TECLA_CONFIRMA, P_BtConfirm.getId());

        TecladoPINVirtual keyboard = GestaoBibliotecaPinpad
            .CriaInstanciaTecladoVirtual(P_Act, layout, MapTecla);

        logger.debug("PP_SetKbd. keyboard=%b", keyboard);

        // Fall back to the root view when the buttons' parent is not accepted
        if (keyboard == null) {
            keyboard = GestaoBibliotecaPinpad
                .CriaInstanciaTecladoVirtual(P_Act, P_BtIdx0.getRootView(), MapTecla);
        }

        // The sound flag is passed inverted, so P_Sound true gives ConfiguraBeep(false), which the
        // log line records as disableBeep.
        if (keyboard != null) {
            logger.debug("PP_SetKbd. disableBeep=%b", P_Sound);
            keyboard.ConfiguraBeep(!P_Sound);
        }

        // Runs even when both creation attempts returned null, so a failed creation leaves the
        // pinpad with a null keyboard, the same as the missing-argument path.
        boolean res = pinpad.InformaTecladoPINVirtual(keyboard);
        logger.debug("PP_SetKbd. res=%b keyboard=%b", res, keyboard);
    }

    /**
     * Leaves out the sound flag and passes false, so ConfiguraBeep receives true.
     */
    public void PP_SetKbd(Button p_BtIdx1, Button p_BtIdx2, Button p_BtIdx3,
                          Button p_BtIdx4, Button p_BtIdx5, Button p_BtIdx6,
                          Button p_BtIdx7, Button p_BtIdx8, Button p_BtIdx9,
                          Button p_BtIdx0, Button p_BtCancel, Button p_BtConfirm,
                          Button p_BtClear, Activity p_Act) {
        PP_SetKbd(p_BtIdx1, p_BtIdx2, p_BtIdx3, p_BtIdx4, p_BtIdx5, p_BtIdx6, p_BtIdx7, p_BtIdx8,
            p_BtIdx9, p_BtIdx0, p_BtCancel, p_BtConfirm, p_BtClear, p_Act, false);
    }
}
