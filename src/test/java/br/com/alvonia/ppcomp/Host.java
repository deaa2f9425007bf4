package br.com.alvonia.ppcomp;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import br.com.talrezo.bibliotecapinpad.definicoes.Menu;
import br.com.talrezo.bibliotecapinpad.definicoes.TipoNotificacao;
import br.com.talrezo.gpos720.Content;
import br.com.talrezo.gpos720.HexUtil;

import com.ftpos.library.smartpos.icreader.IcReader;
import com.ftpos.library.smartpos.keymanager.KeyManager;
import com.ftpos.library.smartpos.nfcreader.NfcReader;
import com.ftpos.library.smartpos.psamreader.PsamReader;

import devicelib.DeviceLibrary;

import example.PinpadExample;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The tests' side of the terminal: Android's part (the provider, the PIN screen), the terminal's
 * key loading and the person who inserts cards and presses keys. Its callbacks record what the
 * pinpad shows.
 */
public final class Host implements IPPCompDSPCallbacks {

    /**
     * The group that the constructor installs master key 1 and DUKPT key 2 into.
     */
    static final String GROUP = "ABECS_KEY_GROUP";
    static final String MASTER_KEY = "0123456789ABCDEFFEDCBA9876543210";
    static final String WORKING_KEY = "11111111111111112222222222222222";
    /**
     * The working key encrypted under MASTER_KEY, as the pinpad receives it; expected results are
     * computed with WORKING_KEY in clear.
     */
    static final String WKENC = PinpadExample.WORKING_KEY_UNDER_MASTER;
    static final String IPEK = "6AC292FAA1315B4D858AB3A3D7D5933A";
    /**
     * PPCompTest expects the last digit of this KSN to become 1 after one DUKPT encryption.
     */
    static final String KSN = "FFFF9876543210E00000";
    public static final String PAN = "5413330089010434";

    /**
     * The callbacks can run on the threads of background calls while the test thread reads the
     * list.
     */
    final List<String> shown = Collections.synchronizedList(new ArrayList<>());
    /**
     * volatile because the test thread sets it and onMenu reads it on the thread that runs the
     * call; 1 picks the first option.
     */
    volatile int menuChoice = 1;
    final PPComp ppcomp;

    public Host() throws PPCompException {
        // Must come first, since Content.getAppContext is null until the provider's onCreate has
        // run.
        Robolectric.setupContentProvider(Content.class);
        // Each test starts with a fresh device, its keys installed and no card in any reader.
        DeviceLibrary.reset();
        KeyManager.installMasterKey(GROUP, 1, HexUtil.hexToBytes(MASTER_KEY));
        KeyManager.installDukptKey(GROUP, 2, HexUtil.hexToBytes(IPEK), HexUtil.hexToBytes(KSN));
        IcReader.removeCard();
        NfcReader.removeCard();
        PsamReader.removeCard(1);
        ppcomp = PPComp.getInstance(RuntimeEnvironment.getApplication());
        // The callbacks are set before PP_Open, so messages shown while the pinpad opens are
        // recorded too.
        ppcomp.PP_SetDspCallbacks(this);
        ppcomp.PP_Open();
    }

    @Override
    public void onMessage(String message, TipoNotificacao type) {
        // Trimmed so padded text still matches; entries look like "DSP_TEXTO:ATE LOGO".
        shown.add(type + ":" + message.trim());
    }

    @Override
    public void onPinDigits(String message, int digits) {
        // Only the count is kept, as in "PIN:4" after four digits; the message is dropped.
        shown.add("PIN:" + digits);
    }

    @Override
    public void onMenu(Menu menu) {
        shown.add("MENU:" + menu.obtemOpcoesMenu());
        // Answers at once with menuChoice, on the thread that shows the menu.
        menu.obtemMenuCallback().informaOpcaoSelecionada(menuChoice);
    }

    /** Runs a blocking call on another thread, as an app's worker would. */
    public static <T> FutureTask<T> inBackground(Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        // A plain thread: the caller must await the task, or the call can outlive the test.
        new Thread(task).start();
        return task;
    }

    /** Waits for the call while the main thread serves Android. */
    public static <T> T await(FutureTask<T> task) throws Exception {
        // Waits up to 20 s; after that, task.get() blocks until the call ends.
        long end = System.currentTimeMillis() + 20000;
        while (!task.isDone() && System.currentTimeMillis() < end) {
            // Runs work posted to the main thread, such as the PIN screen, which the background
            // call may be waiting on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A failure in the call comes out as an ExecutionException that carries the cause.
        return task.get();
    }

    /** Types a PIN and confirms on the library's own PIN screen. */
    public static void typePinOnScreen(String pin) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        View keyboard = PinpadExample.showPinScreen(app).getContentView();
        for (char c : pin.toCharArray()) {
            keyboard.findViewById(digitId(c)).performClick();
        }
        keyboard.findViewById(br.com.talrezo.gpos720.R.id.keyboard_btn_confirm).performClick();
    }

    private static int digitId(char c) {
        try {
            // Digits map to the R.id fields keyboard_btn0 to keyboard_btn9; any other character
            // throws IllegalArgumentException.
            return br.com.talrezo.gpos720.R.id.class.getField("keyboard_btn" + c).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** GPN's input: master/working key 3DES on master key 01, PIN of 4 to 12 digits. */
    public static String pinInput(String pan) {
        // Fields: "2", key "01", WKENC, the PAN's length in two digits, the PAN left-justified to
        // 19, "1", minimum "04", maximum "12", and the message padded to 32. A 16-digit PAN gives
        // "16", the PAN and three spaces.
        return String.format("%s%s%s%02d%-19s%s%s%s%-32s", "2", "01", WKENC, pan.length(), pan, "1", "04", "12",
                "SENHA");
    }

    /** The ISO 9564 format 0 block of a PIN and a PAN, encrypted under the working key. */
    public static String pinBlock(String pin, String pan) throws Exception {
        // Example: PIN 1234 gives "041234" followed by ten F's, 16 hex digits in all; a PIN longer
        // than 14 digits makes repeat throw.
        String pinField = String.format("%02d%s", pin.length(), pin) + "F".repeat(14 - pin.length());
        // The 12 PAN digits before the check digit: for 5413330089010434 the field is
        // "0000333008901043".
        String panField = "0000" + pan.substring(pan.length() - 13, pan.length() - 1);
        byte[] block = HexUtil.hexToBytes(pinField);
        byte[] panBytes = HexUtil.hexToBytes(panField);
        for (int i = 0; i < 8; i++) {
            // XOR of the PIN and PAN fields gives the format 0 block.
            block[i] ^= panBytes[i];
        }
        // Encrypted under the clear working key, which is what the pinpad should produce from
        // WKENC.
        return HexUtil.bytesToHex(des("DESede/ECB/NoPadding", WORKING_KEY, block));
    }

    static byte[] des(String transformation, String key, byte[] data) throws Exception {
        // A double-length key is extended to three keys, K1 K2 K1: 32 plus 16 hex digits make the
        // 24 bytes DESede needs.
        byte[] k = HexUtil.hexToBytes(key + key.substring(0, 16));
        Cipher cipher = Cipher.getInstance(transformation);
        SecretKeySpec spec = new SecretKeySpec(k, "DESede");
        if (transformation.contains("CBC")) {
            // CBC starts from an 8-byte zero IV.
            cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(new byte[8]));
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, spec);
        }
        return cipher.doFinal(data);
    }

    /** A BER-TLV object: the tag, a one-byte length, the value (hex). */
    static String tlv(String tag, String value) {
        // The one-byte length covers up to 255 bytes; for example, tlv("9F36", "0001") gives
        // "9F36020001".
        return tag + String.format("%02X", value.length() / 2) + value;
    }

    /** No line of the debug log holds a secret, as text or as the hex of its bytes. */
    static void assertNotLogged(String... secrets) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Upper-cased so a secret in lowercase hex is still found; secrets must be passed in
            // upper case.
            String message = item.msg.toUpperCase();
            for (String secret : secrets) {
                // On failure, the message is the log line that held the secret.
                assertFalse(item.msg, message.contains(secret) || message.contains(textHex(secret)));
            }
        }
    }

    static String textHex(String s) {
        // Uses the platform's default charset; each ASCII character becomes two hex digits.
        return HexUtil.bytesToHex(s.getBytes());
    }
}
