package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;

import br.com.alvonia.ppcomp.IPPCompDSPCallbacks;
import br.com.alvonia.ppcomp.PPComp;
import br.com.talrezo.bibliotecapinpad.definicoes.Menu;
import br.com.talrezo.bibliotecapinpad.definicoes.TipoNotificacao;
import br.com.talrezo.gpos720.Content;
import br.com.talrezo.gpos720.HexUtil;
import br.com.talrezo.gpos720.PinPadActivity;
import br.com.talrezo.gpos720.R;

import com.ftpos.library.smartpos.keymanager.KeyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.concurrent.FutureTask;

/**
 * The start: a payment app's session with the pinpad, run under Robolectric, which plays Android.
 * Not one of the tests; run it with
 * {@code mvn -q test -Dtest=PinpadExample -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class PinpadExample {

    public static final String KEY_GROUP = "ABECS_KEY_GROUP";
    /**
     * 32 hex digits make a 16-byte key, installed below as master key 01; that index is the "01"
     * in the PIN request.
     */
    public static final byte[] MASTER_KEY = HexUtil.hexToBytes("0123456789ABCDEFFEDCBA9876543210");
    // The working key 1111...2222 encrypted under MASTER_KEY (3DES ECB), as the host sends it
    public static final String WORKING_KEY_UNDER_MASTER = "9B3A7B883A100F73B4ABA2BB791C50E7";

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host's part: Android creates the library's provider when the app starts
        Robolectric.setupContentProvider(Content.class);
        // The terminal's key loading (outside this library): master key 01
        KeyManager.installMasterKey(KEY_GROUP, 1, MASTER_KEY);

        PPComp ppcomp = PPComp.getInstance(app);
        ppcomp.PP_SetDspCallbacks(new IPPCompDSPCallbacks() {
            @Override
            public void onMessage(String message, TipoNotificacao type) {
                System.out.println("  [pinpad shows] " + type + ": " + message.trim());
            }

            @Override
            public void onPinDigits(String message, int digits) {
                System.out.println("  [pinpad shows] " + message.trim() + " " + "*".repeat(digits));
            }

            @Override
            public void onMenu(Menu menu) {
                // Every menu is answered with its first option, so the session never waits for a
                // choice.
                menu.obtemMenuCallback().informaOpcaoSelecionada(1);
            }
        });

        ppcomp.PP_Open();
        System.out.println("PP_Open: ok");
        System.out.println("PP_GetInfo(00): " + ppcomp.PP_GetInfo("00"));
        ppcomp.PP_Display("BEM-VINDO");
        System.out.println("PP_Display: ok");

        // PIN of the card 5413330089010434 under master key 01 and the host's working key
        ppcomp.PP_StartGetPIN(String.format("%s%s%s%s%-19s%s%s%s%-32s", "2", "01", WORKING_KEY_UNDER_MASTER,
                "16", "5413330089010434", "1", "04", "12", "SENHA:"));
        // PP_GetPIN returns only once the PIN is confirmed, so it runs on its own thread while
        // this thread presses the keys.
        FutureTask<String> getPin = new FutureTask<>(ppcomp::PP_GetPIN);
        new Thread(getPin).start();
        View keyboard = showPinScreen(app).getContentView();
        // Types the PIN 1234 and then confirms it.
        for (int id : new int[]{R.id.keyboard_btn1, R.id.keyboard_btn2, R.id.keyboard_btn3,
                R.id.keyboard_btn4, R.id.keyboard_btn_confirm}) {
            keyboard.findViewById(id).performClick();
        }
        // Work the library posts to the main looper runs only when this thread idles it, so this
        // loop keeps idling until PP_GetPIN returns.
        while (!getPin.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // An exception from PP_GetPIN surfaces here wrapped in an ExecutionException.
        System.out.println("PP_GetPIN: " + getPin.get());

        ppcomp.PP_Close("ATE LOGO");
        System.out.println("PP_Close: ok");
    }

    /**
     * Android's part when the library starts its PIN screen: the activity is created and shown,
     * and its keyboard pops up.
     */
    public static PopupWindow showPinScreen(Application app) throws InterruptedException {
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        // Waits with no time limit, taking the intent the library starts from the PIN thread; the
        // intent is consumed here.
        while ((intent = shadowApp.getNextStartedActivity()) == null) {
            Thread.sleep(10);
        }
        // setup() drives the activity to resumed, then window focus is reported and the idle runs
        // whatever that posts.
        Robolectric.buildActivity(PinPadActivity.class, intent).setup().windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        // This is null if no popup has been shown yet.
        return shadowApp.getLatestPopupWindow();
    }
}
