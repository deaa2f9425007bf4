/*
 * Tests PinPlug.getPIN's argument checks and how the end of a PIN entry maps to its return value.
 * Entries run on their own thread. The test waits until PinPlug.waiting turns true, sets status
 * and error the way the entry's listeners do, and then stopWaiting releases the blocked call.
 * setUp registers the content provider and clears leftover abort and EMV state, so that state from
 * an earlier test cannot end an entry early.
 */
package br.com.talrezo.gpos720;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import br.com.alvonia.ppcomp.Host;
import br.com.talrezo.gpos720.emv.EMVTransaction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import devicelib.DeviceLibrary;

@RunWith(RobolectricTestRunner.class)
public class PinPlugTest {

    private static final String PAN = "5413330089010434";

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(Content.class);
        DeviceLibrary.reset();          // no abort flag left for PinPlug's cancel watcher
        EMVTransaction.cancelPinEntry(); // no EMV step left for PinEntry's try-counter read
        PinPlug.setGroupMode(0);
    }

    @Test
    public void badParametersAndMissingKeyReturnBeforeEntry() {
        // Each of the following is rejected with -8: timeout 61 (30 passes), min above max, max
        // 13, PANs of 12 and 20 digits, and key index 100.
        assertEquals(-8, getPin(PAN, 1, 4, 12, false, 61));
        assertEquals(-8, getPin(PAN, 1, 5, 4, false, 30));
        assertEquals(-8, getPin(PAN, 1, 4, 13, false, 30));
        assertEquals(-8, getPin("541333008901", 1, 4, 12, false, 30));
        assertEquals(-8, getPin(PAN + "0123", 1, 4, 12, false, 30));
        assertEquals(-8, getPin(PAN, 100, 4, 12, false, 30));
        // Key index 97 passes the checks but has no key loaded, giving -406 before any entry
        // starts.
        assertEquals(-406, getPin(PAN, 97, 4, 12, false, 30));
    }

    /** An offline entry (no PAN or key checks) ended by the entry's status and error, as its listeners end it. */
    @Test
    public void entryEndMapsToReturn() throws Exception {
        // Each row holds the status, the error and the expected return.
        int[][] cases = {
                // status -1: the error as setPinError maps it
                {-1, 20, -402}, {-1, 89, -400}, {-1, 92, -409}, {-1, 94, -410},
                {-1, 0x63C0, -1}, {-1, 0x6983, -1}, {-1, 0x6984, -1}, {-1, 0x6A82, -403},
                // cancel, timeout, failure to start, unknown status
                {-2, 20, -402}, {-3, 89, -400}, {-4, 0, -7}, {5, 0, -7}};
        for (int[] c : cases) {
            FutureTask<Integer> pin = new FutureTask<>(() -> getPin("", 0, 4, 12, true, 30));
            new Thread(pin).start();
            // Status and error are set only after the entry is waiting, so they cannot land before
            // the entry has started.
            while (!PinPlug.waiting) {
                Thread.sleep(5);
            }
            PinPlug.setPinStatus(c[0]);
            PinPlug.setPinError(c[1]);
            PinPlug.stopWaiting();
            // The 5-second bound turns a missed wake-up into a failure instead of a hang.
            assertEquals("status " + c[0] + " error " + c[1], c[2], (int) pin.get(5, TimeUnit.SECONDS));
        }
    }

    /** A card error other than 63Cx ends the entry, on the app's keypad and on the PIN screen. */
    @Test
    public void errorOtherThanWrongPinEndsTheEntry() throws Exception {
        FutureTask<Integer> pin = new FutureTask<>(() -> getPin("", 0, 4, 12, true, 30));
        new Thread(pin).start();
        while (!PinPlug.waiting) {
            Thread.sleep(5);
        }
        // A card error from PinEntry's listener ends the waiting getPIN with -403.
        new PinEntry("SENHA").new PinInputListener().onError(-1);
        assertEquals(-403, (int) pin.get(5, TimeUnit.SECONDS));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PinPadActivity.class).putExtra("Text", "SENHA");
        PinPadActivity activity = Robolectric.buildActivity(PinPadActivity.class, intent).setup().get();
        Host.await(Host.inBackground(() -> {
            // onError is called off the main thread, and the activity must still end.
            activity.new PinInputCallback().onError(-1);
            return null;
        }));
        assertTrue(activity.isFinishing());
    }

    private static int getPin(String pan, int keyIndex, int min, int max, boolean offline, int timeout) {
        // The prompt is fixed and three flags are false; the three output buffers (16, 8 and 10
        // bytes) are not checked.
        return PinPlug.getPIN("SENHA".getBytes(StandardCharsets.ISO_8859_1), false, pan, keyIndex, min, max,
                false, offline, false, timeout, new byte[16], new byte[8], new byte[10]);
    }
}
