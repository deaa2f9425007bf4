/*
 * Runs one PIN capture. onCreate reads the Emv and PinSeting from DeviceManager, builds a popup
 * keyboard (from the stored TecladoPINVirtual or a built-in layout) and hands its buttons to the
 * PinSeting. onResume posts the popup show, and each time the window gains focus it posts
 * Emv.StartPinInput. PinInputCallback relays digit counts to UI and stores the outcome in PinPlug
 * (status, error code, PIN block on success). It then calls stopWaiting, dismisses the popup and
 * finishes. Popup changes are posted through handler to the main looper so they run in order, and
 * popupShowing is shared with the callback thread that waits for a re-show.
 */
package br.com.talrezo.gpos720;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import br.com.talrezo.bibliotecapinpad.TecladoPINVirtual;
import br.com.talrezo.bibliotecapinpad.definicoes.IdentificacaoTeclaPIN;
import br.com.talrezo.bibliotecapinpad.definicoes.TipoNotificacao;
import br.com.talrezo.gpos720.emv.EMVTransaction;
import br.com.talrezo.gpos720.emv.LEMV;

import com.ftpos.library.smartpos.emv.Emv;
import com.ftpos.library.smartpos.pin.OnPinInputListener;
import com.ftpos.library.smartpos.pin.PinSeting;

import java.util.Map;

public class PinPadActivity extends Activity {

    private static final IndentLogger log = new IndentLogger(PinPadActivity.class.getSimpleName());

    /**
     * Stored as Object and cast back in onCreate. It must be set before the activity is created,
     * and being static it stays set for later instances. When null, the popup uses
     * R.layout.keyboard with fixed button ids.
     */
    private static Object virtualKeypad;

    static void setVirtualKeypad(TecladoPINVirtual keypad) {
        PinPadActivity.virtualKeypad = keypad;
    }

    KeyboardPopup keyboardPopup;

    private final OnPinInputListener pinInputListener = new PinInputCallback();

    private Handler handler;
    private PinSeting pinSetting;
    private Emv emv;
    private String message;
    /**
     * Read in onCreate from the first byte of tag 9F17, or -1 when nothing is read. onError
     * decrements it on 0x63Cx results and uses it to decide whether 0x63C0 ends or restarts the
     * capture.
     */
    private int tries;

    private View keyboardView;

    /**
     * Written by showPopup and dismissPopup on the main looper and read by onError's wait loop on
     * the callback thread, so it is volatile.
     */
    private volatile boolean popupShowing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log.debug("onCreate");

        super.onCreate(savedInstanceState);

        // Either may be null. A null emv ends the activity in startPinInput, and a null pinSetting
        // ends it in initView.
        this.emv = DeviceManager.getInstance().getEmv();
        this.pinSetting = DeviceManager.getInstance().getPinSetting();

        this.message = "";

        try {
            setContentView(R.layout.activity_pin_pad);
            // A second, unattached copy of the same layout. onResume hands it to the popup as its
            // anchor.
            this.keyboardView = View.inflate(this, R.layout.activity_pin_pad, null);
        } catch (NoClassDefFoundError e) {
            finishWithError("Missing resources");
        }

        this.handler = new Handler(Looper.getMainLooper());

        handleIntent(getIntent());

        // Built after pinSetting is read, because the constructor passes the buttons into it.
        keyboardPopup = new KeyboardPopup(this, (TecladoPINVirtual) virtualKeypad);

        byte[] data = new byte[1];
        int length = LEMV.readTlv("9F17", data);
        // The byte is signed, so a stored value above 0x7F would read as negative.
        tries = (length > 0) ? data[0] : -1;
    }

    private void handleIntent(Intent intent) {
        log.debug("handleIntent");

        // The Text extra becomes the prompt reused for every digit-count update and for the
        // redisplay on a retry.
        message = intent.getStringExtra("Text");
        log.debug("message = [%s]", message);

        UI.showMessage(message, TipoNotificacao.DSP_INICIA_PIN);
    }

    @Override
    protected void onResume() {
        log.debug("onResume");
        super.onResume();

        // The show runs on the main looper after onResume returns. showPopup does nothing until
        // anchorView is set here.
        handler.post(new Runnable() {
            @Override
            public void run() {
                keyboardPopup.anchorView = keyboardView;
                keyboardPopup.showPopup();
            }
        });

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        log.debug("onWindowFocusChanged hasFocus = %b", hasFocus);

        super.onWindowFocusChanged(hasFocus);

        // Only a focus gain starts entry, so each regain calls StartPinInput again. The post
        // queues the call behind any show already posted on the same looper.
        if (hasFocus) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    startPinInput();
                }
            });
        }
    }

    private void startPinInput() {
        log.debug("doStartInputPin started");

        if (emv == null) {
            finishWithError("Emv is null");
            return;
        }

        emv.StartPinInput(pinSetting, pinInputListener);
    }

    /**
     * Reports status -4 with no error code set. The dismiss is posted only when handler exists,
     * because onCreate can reach here before handler is created.
     */
    private void finishWithError(String message) {
        log.debug("notifyFinishException :: message = [%s]", message);

        PinPlug.setPinStatus(-4);
        PinPlug.stopWaiting();

        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                keyboardPopup.dismissPopup();
            }
        });

        this.finish();
    }

    final class PinInputCallback implements OnPinInputListener {

        @Override
        public void onDispalyPin(int len, int type) {
            log.debug("onDisplayPin :: pinLength = %d type = %d", len, type);
            log.debug("updatePassword :: len = %d", len);
            // Sends the saved prompt with the current digit count as a capture notification
            // through UI.
            UI.requestPin(message, len);
        }

        @Override
        public void onSuccess(byte[] pinBlock) {
            log.debug("onSuccess");

            if (pinBlock != null) log.debug("pin block :: len = %d", pinBlock.length);

            // Status 0 with error 0, and this is the only path that stores the PIN block in
            // PinPlug.
            notifyFinish(0, 0, pinBlock);
        }

        @Override
        public void onError(int retcode) {
            // With tries = 3, a 0x63C0 result becomes 0x63C1, takes the restart branch and leaves
            // tries = 2. With tries = 1 it stays 0x63C0 and ends with status -1 and error 25536. A
            // code such as 0x6A81 matches neither check and ends with status -1 unchanged.
            log.debug("onError :: errCode = %X tries = %d", retcode, tries);

            // 0x63C0 while tries remain is treated as 0x63C1
            if ((retcode == 0x63C0) && (tries > 1)) retcode = 0x63C1;

            switch (retcode) {
                // 0x6983, and 0x63C0 after the mapping above, end the capture with status -1 and
                // the returned code as the error.
                case 0x6983:
                case 0x63C0:
                    tries--;
                    // notifyFinish posts a second dismiss, which finds the popup hidden and does
                    // nothing.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            keyboardPopup.dismissPopup();
                        }
                    });

                    EMVTransaction.applyPinResult(retcode);
                    notifyFinish(-1, retcode, null);
                    break;

                default:
                    // Any other 0x63Cx status: show the keyboard again and restart PIN entry
                    if ((retcode & 0xFFF0) == 0x63C0) {
                        tries--;
                        // Cleared here, so the wait below lasts until the posted show has run
                        popupShowing = false;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                keyboardPopup.dismissPopup();
                            }
                        });

                        EMVTransaction.applyPinResult(retcode);

                        log.debug("reInputPin");
                        UI.showMessage(message, TipoNotificacao.DSP_INICIA_PIN);

                        // Dismiss and show are posted in that order on one looper, so popupShowing
                        // stays false until the show.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                keyboardPopup.showPopup();
                            }
                        });

                        // Wait until the keyboard popup is shown again
                        while (!popupShowing) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                log.debug(e.toString());
                            }
                        }

                        // Calls Emv.StartPinInput again with the same listener, so the next result
                        // returns to this callback.
                        startPinInput();
                    } else {
                        notifyFinish(-1, retcode, null);
                    }
                    break;
            }
        }

        @Override
        public void onTimeout() {
            log.debug("onTimeout");

            // A timeout reports status -3 with error 89. onCancel below reports -2 with error 20.
            notifyFinish(-3, 89, null);
        }

        @Override
        public void onCancel() {
            log.debug("onCancel");

            notifyFinish(-2, 20, null);
        }

        @Override
        public void onSetDigits(Object keyView, char c) {
            log.debug("onSetDigits c = %c", c);
            // The library passes the key view as Object, and it must be a TextView or this cast
            // throws. The text is set on the UI thread, and this method returns without waiting
            // for that.
            final TextView textView = (TextView) keyView;
            final String digit = String.valueOf(c);
            PinPadActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textView.setText(digit);
                    log.debug("onSetDigits digit %s set", digit);
                }
            });
            log.debug("onSetDigits return");
        }

        /**
         * PinPlug receives status and error, plus the block only when status is 0, before
         * stopWaiting. The dismiss is posted and finish is called without waiting for it.
         */
        private void notifyFinish(int status, int err, byte[] pinBlock) {
            log.debug("notifyFinish :: outcome = %d error = %d", status, err);

            PinPlug.setPinStatus(status);
            PinPlug.setPinError(err);
            if (status == 0) PinPlug.setPinBlock(pinBlock);
            PinPlug.stopWaiting();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    keyboardPopup.dismissPopup();
                }
            });

            PinPadActivity.this.finish();
        }
    }

    /**
     * Holds the keyboard view at the bottom of the screen. It is not focusable, so it does not
     * take focus from the activity window, whose focus changes drive startPinInput.
     */
    final class KeyboardPopup extends PopupWindow {

        View anchorView;

        KeyboardPopup(Activity activity, TecladoPINVirtual keyboard) {
            View rootView;
            Map<IdentificacaoTeclaPIN, Integer> mapaOperacoesTeclas = null;

            // With a TecladoPINVirtual, its view and key-id map are used. Without one,
            // R.layout.keyboard is inflated and the map stays null, which selects the fixed ids in
            // initView.
            if (keyboard != null) {
                mapaOperacoesTeclas = keyboard.ObtemIdentificacaoTeclasPorId();
                rootView = keyboard.ObtemView();
            } else {
                try {
                    rootView = View.inflate(activity, R.layout.keyboard, null);
                } catch (NoClassDefFoundError e) {
                    finishWithError("Missing resources");
                    // Returning here skips setContentView and initView, so the popup has no
                    // content and pinSetting gets no buttons.
                    return;
                }
            }

            try {
                setContentView(rootView);
            } catch (Exception e) {
                log.debug(e.getMessage());
                finishWithError("Exception in initializing PinPad interface");
            }

            try {
                // Halves the opacity of the whole activity window, not of the popup. The popup
                // itself gets full width, content height and a transparent background.
                WindowManager.LayoutParams params = outerActivity().getWindow().getAttributes();
                params.alpha = 0.5f;
                outerActivity().getWindow().setAttributes(params);

                setWidth(WindowManager.LayoutParams.MATCH_PARENT);
                setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
                setFocusable(false);
                setOutsideTouchable(false);
                update();

                this.setBackgroundDrawable(new ColorDrawable(0x0));
            } catch (Exception e) {
                log.debug(e.getMessage());
                outerActivity().finishWithError("Exception in initializing PinPad interface");
            }

            // Reached even after a failure above, because finishWithError does not stop this
            // constructor.
            initView(mapaOperacoesTeclas, rootView);
        }

        final void showPopup() {
            log.debug("showPopup");

            try {
                // Shows once per dismiss, and only after onResume has set anchorView. Otherwise
                // popupShowing is left unchanged.
                if (!isShowing() && (anchorView != null)) {
                    log.debug("showAtLocation");
                    showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
                    popupShowing = true;
                }
            } catch (Exception e) {
                log.debug(e.getMessage());
                finishWithError("Exception in showing popup");
            }
        }

        final void dismissPopup() {
            log.debug("dismissPopup");

            try {
                if (isShowing()) {
                    log.debug("dismiss");
                    dismiss();
                    // Cleared only when a dismiss happened, so a call on a hidden popup leaves the
                    // flag as it was.
                    popupShowing = false;
                }
            } catch (Exception e) {
                log.debug(e.getMessage());
                finishWithError("Exception in popup dismiss");
            }
        }

        private void initView(Map<IdentificacaoTeclaPIN, Integer> mapaOperacoesTeclas, View rootView) {
            log.debug("initView");

            Button[] teclasDigito = new Button[10];
            Button deleteButton;
            Button confirmButton;
            Button cancelButton;

            try {
                // A null map means the built-in layout with its fixed ids. Otherwise each key's
                // view id comes from the keypad's map.
                if (mapaOperacoesTeclas == null) {
                    teclasDigito[0] = rootView.findViewById(R.id.keyboard_btn0);
                    teclasDigito[1] = rootView.findViewById(R.id.keyboard_btn1);
                    teclasDigito[2] = rootView.findViewById(R.id.keyboard_btn2);
                    teclasDigito[3] = rootView.findViewById(R.id.keyboard_btn3);
                    teclasDigito[4] = rootView.findViewById(R.id.keyboard_btn4);
                    teclasDigito[5] = rootView.findViewById(R.id.keyboard_btn5);
                    teclasDigito[6] = rootView.findViewById(R.id.keyboard_btn6);
                    teclasDigito[7] = rootView.findViewById(R.id.keyboard_btn7);
                    teclasDigito[8] = rootView.findViewById(R.id.keyboard_btn8);
                    teclasDigito[9] = rootView.findViewById(R.id.keyboard_btn9);
                    cancelButton = rootView.findViewById(R.id.keyboard_btn_cancel);
                    deleteButton = rootView.findViewById(R.id.keyboard_btn_delete);
                    confirmButton = rootView.findViewById(R.id.keyboard_btn_confirm);
                } else {
                    teclasDigito[0] = rootView.findViewById(findKeyId(mapaOperacoesTeclas, IdentificacaoTeclaPIN.TECLA_0));
                    teclasDigito[1] = rootView.findViewById(findKeyId(mapaOperacoesTeclas, IdentificacaoTeclaPIN.TECLA_1));
                    teclasDigito[2] = rootView.findViewById(findKeyId(mapaOperacoesTeclas, IdentificacaoTeclaPIN.TECLA_2));
                    teclasDigito[3] = rootView.findViewById(findKeyId(mapaOperacoesTeclas, IdentificacaoTeclaPIN.TECLA_3));
                    teclasDigito[4] = rootView.findViewById(findKeyId(mapaOperacoesTeclas, IdentificacaoTeclaPIN.TECLA_4));
                    teclasDigito[5] = rootView.findViewById(findKeyId(mapaOperacoesTeclas, IdentificacaoTeclaPIN.TECLA_5));
                    teclasDigito[6] = rootView.findViewById(findKeyId(mapaOperacoesTeclas, IdentificacaoTeclaPIN.TECLA_6));
                    teclasDigito[7] = rootView.findViewById(findKeyId(mapaOperacoesTeclas, IdentificacaoTeclaPIN.TECLA_7));
                    teclasDigito[8] = rootView.findViewById(findKeyId(mapaOperacoesTeclas, IdentificacaoTeclaPIN.TECLA_8));
                    teclasDigito[9] = rootView.findViewById(findKeyId(mapaOperacoesTeclas, IdentificacaoTeclaPIN.TECLA_9));
                    cancelButton = rootView.findViewById(findKeyId(mapaOperacoesTeclas, IdentificacaoTeclaPIN.TECLA_CANCELA));
                    deleteButton = rootView.findViewById(findKeyId(mapaOperacoesTeclas, IdentificacaoTeclaPIN.TECLA_VOLTA));
                    confirmButton = rootView.findViewById(findKeyId(mapaOperacoesTeclas, IdentificacaoTeclaPIN.TECLA_CONFIRMA));
                }
            } catch (Exception e) {
                outerActivity().finishWithError("Exception in initializing PinPad interface");
                return;
            }

            if (outerActivity().pinSetting == null) {
                outerActivity().finishWithError("PinSetting is null");
                return;
            }

            // The Emv library gets these buttons through pinSetting, which startPinInput passes to
            // StartPinInput.
            outerActivity().pinSetting.setButtonNum(teclasDigito);
            outerActivity().pinSetting.setButtonCancel(cancelButton);
            outerActivity().pinSetting.setButtonDel(deleteButton);
            outerActivity().pinSetting.setButtonOK(confirmButton);
            outerActivity().pinSetting.setButtonKeyboard(rootView);
        }

        /**
         * Returns the mapped view id, or -1 (View.NO_ID) when the key has no entry or the map
         * itself is null.
         */
        private static int findKeyId(Map<IdentificacaoTeclaPIN, Integer> keys, IdentificacaoTeclaPIN value) {
            Integer returnValue = -1;
            try {
                returnValue = keys.get(value);

                if (returnValue == null) returnValue = -1;
            } catch (NullPointerException e) {
                returnValue = -1;
            }

            return returnValue;
        }

        private PinPadActivity outerActivity() {
            return PinPadActivity.this;
        }
    }
}
