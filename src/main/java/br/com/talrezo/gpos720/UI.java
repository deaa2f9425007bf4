/*
 * Forwards menu, PIN-capture and message requests to the InterfaceUsuarioPinpad held by one shared
 * UI instance. The @Keep entry points turn ISO-8859-1 byte arrays into strings, and PinPadActivity
 * calls the String forms directly. Each entry returns -1 while no pinpadInterface is set. menu
 * also blocks until the Menu callback stores a choice.
 */
package br.com.talrezo.gpos720;

import androidx.annotation.Keep;

import br.com.talrezo.bibliotecapinpad.InterfaceUsuarioPinpad;
import br.com.talrezo.bibliotecapinpad.definicoes.Menu;
import br.com.talrezo.bibliotecapinpad.definicoes.NotificacaoCapturaPin;
import br.com.talrezo.bibliotecapinpad.definicoes.TipoNotificacao;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class UI implements Menu.MenuCallback {
    private static final IndentLogger log = new IndentLogger(UI.class.getSimpleName());
    private static UI instance;
    /**
     * Assigned from outside this class, and while it is null every request is refused with -1.
     */
    InterfaceUsuarioPinpad pinpadInterface;
    /**
     * Cleared by menu before the menu is shown and set by informaOpcaoSelecionada. It is volatile
     * so the polling thread sees the callback's write.
     */
    private volatile Boolean optionChosen;
    private int selectedOption;

    public static UI getInstance() {
        if (instance == null) {
            synchronized (UI.class) {
                if (instance == null) instance = new UI();
            }
        }
        return instance;
    }

    private UI() {
        // Singleton
    }

    @Override
    public void informaOpcaoSelecionada(int op) {
        log.debug("informaOpcaoSelecionada :: option = [%d]", op);
        // Written before the volatile flag, so the waiting menu call reads the matching option
        // once it sees the flag.
        selectedOption = op;
        optionChosen = true;
    }

    @Keep
    public static int menu(byte[] title, byte[][] options, int timeout) {
        log.debug("menu :: titulo = [%s] timeout = [%d]", title, timeout);

        if (getInstance().pinpadInterface == null) {
            log.debug("interfacePinPad = null");
            return -1;
        }

        Menu mMenu = new Menu();
        String[] mMenuOptions = new String[options.length];
        for (int i = 0; i < options.length; i++)
            mMenuOptions[i] = new String(options[i], StandardCharsets.ISO_8859_1);

        mMenu.informaOpcoesMenu(Arrays.asList(mMenuOptions));
        mMenu.informaTituloMenu(new String(title, StandardCharsets.ISO_8859_1));
        mMenu.informaTimeout(timeout);
        mMenu.informaMenuCallback(UI.getInstance());

        getInstance().optionChosen = false;
        getInstance().pinpadInterface.menu(mMenu);
        while (!getInstance().optionChosen)
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                log.debug(e.toString());
            }

        log.debug("selecionado = [%d]", getInstance().selectedOption - 1);

        return getInstance().selectedOption - 1;
    }

    @Keep
    public static int pindata(byte[] data, int len) {
        String message = new String(data, StandardCharsets.ISO_8859_1);
        return requestPin(message, len);
    }

    /**
     * Returns 0 once the notification is passed on, and len is relayed without any check.
     */
    public static int requestPin(String message, int len) {
        log.debug("pindata :: digits = [%d] message = [%s]", len, message);

        if (getInstance().pinpadInterface == null) {
            log.debug("interfacePinPad = null");
            return -1;
        }

        NotificacaoCapturaPin mPinNotification = new NotificacaoCapturaPin();
        mPinNotification.informaMensagemCapturaPin(message);
        mPinNotification.informaQuantidadeDigitosPin(len);
        getInstance().pinpadInterface.notificacaoCapturaPin(mPinNotification);

        return 0;
    }

    @Keep
    public static int message(byte[] data, int type) {
        TipoNotificacao mNotificacao;
        try {
            // type is used as an ordinal of TipoNotificacao. An index outside values(), such as a
            // negative one, is caught and returns -1.
            mNotificacao = TipoNotificacao.values()[type];
        } catch (Exception e) {
            log.debug(e.toString());
            return -1;
        }

        String message = new String(data, StandardCharsets.ISO_8859_1);

        return showMessage(message, mNotificacao);
    }

    public static int showMessage(String message, TipoNotificacao type) {
        log.debug("message :: type = [%d] message = [%s]", type.ordinal(), message);

        if (getInstance().pinpadInterface == null) {
            log.debug("interfacePinPad = null");
            return -1;
        }

        getInstance().pinpadInterface.mensagemNotificacao(message, type);

        return 0;
    }
}
