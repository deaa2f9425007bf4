/*
 * Drives PPComp end to end against the simulated device. Each test prepares readers, keys or the
 * screen through Host and the reader classes, calls the PP_ functions as a payment app would, and
 * checks their fixed-width answers. setUp builds a fresh Host, which resets the device library,
 * installs master key 1 and DUKPT key 2, removes every card and opens the pinpad. Blocking calls
 * such as GetPIN, RemoveCard, CheckEvent and GoOnChip run on a background thread while Host.await
 * serves the main looper. The chip and contactless tests first load the AID and key tables through
 * loadTables.
 */
package br.com.alvonia.ppcomp;

import static br.com.alvonia.ppcomp.Host.textHex;
import static br.com.alvonia.ppcomp.Host.tlv;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import br.com.alvonia.ppcomp.enums.LANGUAGE;
import br.com.alvonia.ppcomp.exceptions.PPCompCancelException;
import br.com.alvonia.ppcomp.exceptions.PPCompDataNotFoundException;
import br.com.alvonia.ppcomp.exceptions.PPCompErrPinException;
import br.com.alvonia.ppcomp.exceptions.PPCompInvCallException;
import br.com.alvonia.ppcomp.exceptions.PPCompNoCardException;
import br.com.alvonia.ppcomp.exceptions.PPCompNotOpenException;
import br.com.alvonia.ppcomp.exceptions.PPCompTimeoutException;
import br.com.talrezo.gpos720.DebugConfig;
import br.com.talrezo.gpos720.DeviceManager;
import br.com.talrezo.gpos720.HexUtil;
import br.com.talrezo.gpos720.Info;
import br.com.talrezo.gpos720.PinPlug;

import com.ftpos.library.smartpos.icreader.IcReader;
import com.ftpos.library.smartpos.keymanager.KeyManager;
import com.ftpos.library.smartpos.magreader.MagReader;
import com.ftpos.library.smartpos.nfcreader.NfcReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * One test a job of the pinpad, called through PPComp as a payment app calls it, down through
 * the pinpad library, the terminal's implementation, the device library and the device.
 */
@RunWith(RobolectricTestRunner.class)
public class PPCompTest {

    /**
     * The single ATR shared by the simulated chip and contactless cards.
     */
    private static final String ATR = "3B021450";
    private static final String MASTERCARD = "A0000000041010";
    private static final String MAESTRO = "A0000000043060";
    private static final String VISA = "A0000000031010";
    /**
     * Two tag 61 entries, each with an AID (4F), a label (50) and a priority (87), so choosing
     * between them needs a menu. Then come the PAN, expiry, sequence number, track 2 equivalent,
     * CVM list, and cryptogram 9F26 with type 9F27 80.
     */
    private static final String CHIP_CARD = tlv("61", tlv("4F", MASTERCARD) + tlv("50", textHex("MASTERCARD")) + tlv("87", "01"))
            + tlv("61", tlv("4F", MAESTRO) + tlv("50", textHex("MAESTRO")) + tlv("87", "02"))
            + tlv("5A", Host.PAN) + tlv("5F24", "271231") + tlv("5F34", "01")
            + tlv("57", Host.PAN + "D27122010000000F") + tlv("8E", "00000000000000004203")
            + tlv("9F17", "03") + tlv("9F27", "80") + tlv("9F26", "1122334455667788") + tlv("9F36", "0001");
    /**
     * Only one application, so no menu is shown, and the card carries no CVM list.
     */
    private static final String CTLS_CARD = tlv("61", tlv("4F", VISA) + tlv("50", textHex("VISA CREDITO")) + tlv("87", "01"))
            + tlv("5A", "4761739001010010") + tlv("5F24", "271231") + tlv("5F34", "01")
            + tlv("57", "4761739001010010D27122010000000F") + tlv("9F27", "80") + tlv("9F26", "8877665544332211");

    private Host host;
    private PPComp pp;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        pp = host.ppcomp;
    }

    @After
    public void tearDown() {
        // DebugConfig.enabled is static, so a test that turned logging on would otherwise leave it
        // on for the tests after it.
        DebugConfig.enabled = false;
        pp.PP_SetKbd(null, null, null, null, null, null, null, null, null, null, null, null, null, null);
    }

    @Test
    public void openAndClose() throws Exception {
        // Close shows its message through the DSP callbacks and leaves the pinpad closed, so
        // GetInfo must fail with NotOpen until PP_Open runs again.
        pp.PP_Close("ATE LOGO");
        assertTrue(host.shown.contains("DSP_TEXTO:ATE LOGO"));
        try {
            pp.PP_GetInfo("00");
            fail();
        } catch (PPCompNotOpenException expected) {
        }
        pp.PP_Open("");
        // The 00 answer is 20+19+1+20+4+16+20 = 100 characters, the widths getInfo spells out.
        assertEquals(100, pp.PP_GetInfo("00").length());
    }

    @Test
    public void getInfo() throws Exception {
        String info = pp.PP_GetInfo("00");
        // Each %-N.Ns pads or cuts an Info value to exactly N characters; C and 1.12 are literal
        // fields between them.
        assertEquals(String.format("%-20.20s%-19.19sC%-20.20s1.12%-16.16s%-20.20s", Info.getInfo(0x8004), "GPOS720",
                Info.getInfo(0x8002), Info.getInfo(0x8009), Info.getInfo(0x8001)), info);
        assertEquals(Info.getInfo(0x8009), pp.PP_GetVersion());
        assertEquals(Info.getInfo(0x8011), pp.PP_GetCtlsVersion());
    }

    @Test
    public void displayGoesToTheAppsCallbacks() throws Exception {
        pp.PP_Display("OLA");
        // DisplayEx takes a three-digit length before the text: 005, then the five letters of
        // MUNDO.
        pp.PP_DisplayEx("005MUNDO");
        assertTrue(host.shown.contains("DSP_TEXTO:OLA"));
        assertTrue(host.shown.contains("DSP_TEXTO:MUNDO"));
    }

    @Test
    public void pinOnThePinScreen() throws Exception {
        // Logging is turned on so that assertNotLogged below checks real debug output.
        DebugConfig.enabled = true;
        pp.PP_StartGetPIN(Host.pinInput(Host.PAN));
        // GetPIN blocks until the PIN is confirmed, so it runs off the test thread while the
        // screen is driven here.
        FutureTask<String> pin = Host.inBackground(pp::PP_GetPIN);
        Host.typePinOnScreen("1234");
        String block = Host.pinBlock("1234", Host.PAN);
        // The 16-hex-digit encrypted block, then 20 zeros where a DUKPT key would put its KSN (see
        // keyInformation).
        assertEquals(block + "0".repeat(20), Host.await(pin));
        assertTrue(host.shown.contains("PIN:4"));
        // The debug log may hold neither the PAN, the encrypted working key nor the PIN block, as
        // text or as hex.
        Host.assertNotLogged(Host.PAN, Host.WKENC, block);
    }

    @Test
    public void pinOnTheAppsKeyboardAndItsTimeout() throws Exception {
        // Thirteen buttons in a real activity form the app's own keyboard; only their generated
        // ids and clicks matter.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        Button[] keys = new Button[13];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = new Button(activity);
            keys[i].setId(View.generateViewId());
            layout.addView(keys[i]);
        }
        activity.setContentView(layout);
        // keys 0-9 are the digits, then cancel, confirm, clear
        pp.PP_SetKbd(keys[1], keys[2], keys[3], keys[4], keys[5], keys[6], keys[7], keys[8], keys[9], keys[0],
                keys[10], keys[11], keys[12], activity, true);

        pp.PP_StartGetPIN(Host.pinInput(Host.PAN));
        FutureTask<String> pin = Host.inBackground(pp::PP_GetPIN);
        // Gives GetPIN time to start and take the keyboard before any key is pressed.
        Thread.sleep(300);
        // Types 9, 8, 7, 7. Key 12 removes the last 7. Then 6 and 5 give 98765, and key 11
        // confirms.
        for (int k : new int[]{9, 8, 7, 7, 12, 6, 5, 11}) {
            keys[k].performClick();
        }
        assertEquals(Host.pinBlock("98765", Host.PAN) + "0".repeat(20), Host.await(pin));

        // With a one-second limit and no key pressed, GetPIN must end with a timeout; finally
        // restores 60 for the tests after it.
        pp.PP_SetGPinTout(1);
        pp.PP_StartGetPIN(Host.pinInput(Host.PAN));
        try {
            Host.await(Host.inBackground(pp::PP_GetPIN));
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof PPCompTimeoutException);
        } finally {
            pp.PP_SetGPinTout(60);
        }
    }

    @Test
    public void checkEventReportsEachKindOfCard() throws Exception {
        MagReader.swipeCard("B5413330089010434^CLIENTE/TESTE^27121010000", "5413330089010434=27121010000", "");
        pp.PP_StartCheckEvent("0111");
        String event = pp.PP_CheckEvent();
        // 01 is the event for the swiped card.
        assertEquals("01", event.substring(0, 2));
        // At offset 80, track 2 appears as its length, 28 (16 + 1 + 11), then the track padded to
        // 37.
        assertEquals("28" + String.format("%-37s", "5413330089010434=27121010000"), event.substring(80, 119));

        IcReader.insertCard(HexUtil.hexToBytes(ATR), Map.of(), CHIP_CARD);
        pp.PP_StartCheckEvent("0111");
        // A card in the contact reader reports 02 and nothing more.
        assertEquals("02", pp.PP_CheckEvent());

        // The contact card is removed first, so the next event can only come from the tap.
        IcReader.removeCard();
        NfcReader.tapCard(HexUtil.hexToBytes(ATR), Map.of(), CTLS_CARD);
        pp.PP_StartCheckEvent("0011");
        assertEquals("04", pp.PP_CheckEvent());
    }

    @Test
    public void encryptBufferPlainAndExtended() throws Exception {
        String data = "0123456789ABCDEF";
        // The expected value uses the working key in the clear; the library receives only WKENC.
        // des turns the 16-byte key into a 24-byte 3DES key by appending its first half.
        String expected = HexUtil.bytesToHex(Host.des("DESede/ECB/NoPadding", Host.WORKING_KEY, HexUtil.hexToBytes(data)));
        // Mode 0 with master key 01: 3DES ECB of the data, then 20 zeros.
        assertEquals(expected + "0".repeat(20), pp.PP_EncryptBuffer("0" + "01" + Host.WKENC + data));
        // The extended form, mode 2 with a trailing 030, must match 3DES CBC with a zero IV, with
        // no 20-digit tail.
        assertEquals(HexUtil.bytesToHex(Host.des("DESede/CBC/NoPadding", Host.WORKING_KEY, HexUtil.hexToBytes(data))),
                pp.PP_EncryptBuffer("2" + "01" + Host.WKENC + data + "030"));
        // no master key 05: the extended form fails as the plain one does
        try {
            pp.PP_EncryptBuffer("2" + "05" + Host.WKENC + data + "030");
            fail();
        } catch (PPCompErrPinException noKey) {
        }
    }

    @Test
    public void keyInformation() throws Exception {
        // Before any use, the DUKPT key reports the KSN it was installed with.
        assertEquals(Host.KSN, pp.PP_GetDUKPT("302"));
        // a DUKPT encryption uses the key of the current KSN and moves it on
        assertEquals(Host.KSN, pp.PP_EncryptBuffer("1" + "02" + " ".repeat(32) + "0123456789ABCDEF").substring(16));
        // The KSN read back now ends in 1 instead of 0.
        assertEquals("FFFF9876543210E00001", pp.PP_GetDUKPT("302"));

        byte[] map = new byte[100];
        // 0 is the success status; only the first six bytes of the filled map are checked.
        assertEquals(0, PinPlug.getKeyMapFromFile(1, 1, map));
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 0}, java.util.Arrays.copyOf(map, 6));
        // Installing a master key at index 7 in the PIN group must set entry 7 of the SDK key map
        // to 1.
        KeyManager.installMasterKey("ABECS_KEY_GROUP_PIN", 7, HexUtil.hexToBytes(Host.MASTER_KEY));
        map = new byte[100];
        assertEquals(0, PinPlug.getKeyMapFromSdk(true, false, map));
        assertEquals(1, map[7]);
        // getKeyMapFromSdk leaves the PIN group selected
        DeviceManager.getInstance().getKeyManager().setKeyGroupName(Host.GROUP);
    }

    @Test
    public void chipDirect() throws Exception {
        // With no card inserted, ChipDirect must fail with NoCard.
        try {
            pp.PP_StartChipDirect("1000");
            pp.PP_ChipDirect();
            fail();
        } catch (PPCompNoCardException expected) {
        }
        // The card answers APDU 0084000008 with eight bytes and status 9000.
        IcReader.insertCard(HexUtil.hexToBytes(ATR), Map.of("0084000008", "11223344556677889000"), null);
        pp.PP_StartChipDirect("1000");
        // The ATR's length in bytes as three digits (004), then the ATR.
        assertEquals("004" + ATR, pp.PP_ChipDirect());
        pp.PP_StartChipDirect("10050084000008");
        // 010 is the reply's length in bytes, 8 data plus 2 status, followed by the reply.
        assertEquals("01011223344556677889000", pp.PP_ChipDirect());
    }

    @Test
    public void removeCardWaitsForTheCardToLeave() throws Exception {
        IcReader.insertCard(HexUtil.hexToBytes(ATR), Map.of(), CHIP_CARD);
        pp.PP_StartRemoveCard("RETIRE O CARTAO");
        FutureTask<Void> removed = Host.inBackground(() -> {
            pp.PP_RemoveCard();
            return null;
        });
        Thread.sleep(300);
        // While the card stays in, RemoveCard must still be waiting after 300 ms, with its message
        // already shown.
        assertTrue(!removed.isDone() && host.shown.contains("DSP_RETIRE_CARTAO:RETIRE O CARTAO"));
        // Taking the card out lets RemoveCard return, so await completes.
        IcReader.removeCard();
        Host.await(removed);
    }

    @Test
    public void readMagneticCard() throws Exception {
        DebugConfig.enabled = true;
        MagReader.swipeCard("B5413330089010434^CLIENTE/TESTE^27121010000", "5413330089010434=27121010000", "");
        pp.PP_StartGetCard("000000001000" + "261212" + "120000" + "00" + "1");
        String card = pp.PP_GetCard();
        assertEquals("00", card.substring(0, 2));
        // The answer ends with the PAN length, 16, and the PAN padded to 19.
        assertEquals("165413330089010434   ", card.substring(card.length() - 21));
        // With logging on, the PAN must not appear in the log, even as hex.
        Host.assertNotLogged(Host.PAN);
    }

    @Test
    public void readChipCardWithApplicationChoice() throws Exception {
        loadTables();
        IcReader.insertCard(HexUtil.hexToBytes(ATR), Map.of(), CHIP_CARD);
        // The menu callback answers 2, which picks MAESTRO, the second application.
        host.menuChoice = 2;
        pp.PP_StartGetCard("000000001000" + "261212" + "120000" + "00" + "0");
        String card = pp.PP_GetCard();
        // Both labels are offered, in the card's order.
        assertTrue(host.shown.contains("MENU:[MASTERCARD, MAESTRO]"));
        // 02 is MAESTRO's table index from loadTables. Then come the label padded to 16, the PAN
        // with its length, the sequence number and expiry, and track 2 as length 31 padded to 37.
        // In track 2, D becomes = and the trailing F is dropped.
        assertEquals("03" + "02" + String.format("%-16s", "MAESTRO") + "16" + String.format("%-19s", Host.PAN)
                + "01" + "271231" + "31" + String.format("%-37s", Host.PAN + "=27122010000000"), card);
        stopEmv();
    }

    @Test
    public void chipGoesOnlineWithThePinAndFinishesWithTheHostsAnswer() throws Exception {
        DebugConfig.enabled = true;
        loadTables();
        IcReader.insertCard(HexUtil.hexToBytes(ATR), Map.of(), CHIP_CARD);
        pp.PP_StartGetCard("000000001000" + "261212" + "120000" + "00" + "0");
        // 01 is MASTERCARD's table index, chosen with the default menu choice of 1.
        assertEquals("0301", pp.PP_GetCard().substring(0, 4));

        pp.PP_StartGoOnChip("000000001000" + "000000000000" + "0" + "1" + "2" + "01" + Host.WKENC, "9F27", "");
        // GoOnChip asks for the online PIN, so it runs in the background while the PIN is typed on
        // the screen.
        FutureTask<String> goOnChip = Host.inBackground(pp::PP_GoOnChip);
        Host.typePinOnScreen("4321");
        String reply = Host.await(goOnChip);
        String block = Host.pinBlock("4321", Host.PAN);
        // online decision, online PIN, its block, the card's 9F27 (ARQC)
        assertEquals("2001" + block + "0".repeat(20) + "004" + "9F270180", reply);

        // The host's answer ends the transaction with decision 0 and the card's second 9F27, which
        // is now 40.
        assertEquals("0" + "004" + "9F270140", pp.PP_FinishChip("0" + "00" + "000" + "000", "9F27"));
        Host.assertNotLogged(Host.PAN, Host.WKENC, block);
    }

    @Test
    public void contactlessGoesOnlineAndIsDeclinedByTheHost() throws Exception {
        loadTables();
        NfcReader.tapCard(HexUtil.hexToBytes(ATR), Map.of(), CTLS_CARD);
        pp.PP_StartGetCard("000000001000" + "261212" + "120000" + "00" + "1");
        String card = pp.PP_GetCard();
        // 03 is VISA's table index, followed by the label padded to 16 and the PAN with its
        // length.
        assertEquals("0603" + String.format("%-16s", "VISA CREDITO") + "164761739001010010", card.substring(0, 38));

        pp.PP_StartGoOnChip("000000001000" + "000000000000" + "0" + "0" + "2" + "01" + Host.WKENC, "", "");
        // The answer begins with 2, the online decision.
        assertEquals("2000", pp.PP_GoOnChip().substring(0, 4));
        // The host answer with 05 gives decision 1, declined; 000 is an empty tag list, since no
        // tag was asked for.
        assertEquals("1" + "000", pp.PP_FinishChip("0" + "05" + "000" + "000", ""));
    }

    @Test
    public void tableLoadAndTimestamp() throws Exception {
        loadTables();
        // GetTimeStamp returns the value that loadTables passed to TableLoadInit after the 00.
        assertEquals("2026121201", pp.PP_GetTimeStamp("00"));
    }

    @Test
    public void parametersAndLanguage() throws Exception {
        pp.PP_SelectLanguage(LANGUAGE.ENGLISH);
        // A parameter written by ChangeParameter is read back by GetParameter; one never written
        // raises DataNotFound.
        pp.PP_ChangeParameter("0007" + "ABC");
        assertEquals("ABC", pp.PP_GetParameter("0007"));
        try {
            pp.PP_GetParameter("0008");
            fail();
        } catch (PPCompDataNotFoundException expected) {
        }
    }

    @Test
    public void rawAndGenericCommands() throws Exception {
        String info = pp.PP_GetInfo("00");
        // SendCmd takes the raw framed command. For 00 it returns the same data as PP_GetInfo; for
        // 99 it returns only GIN011.
        assertEquals(info, pp.PP_SendCmd("GIN00200"));
        assertEquals("GIN011", pp.PP_SendCmd("GIN00299"));
        pp.PP_StartGenericCmd("GIN00200");
        assertEquals(info, pp.PP_GenericCmd());
        // DefineWKPAN answers with an empty string when it succeeds.
        assertEquals("", pp.PP_DefineWKPAN("2" + "01" + Host.WKENC));
    }

    @Test
    public void abortEndsTheRunningCommand() throws Exception {
        pp.PP_StartCheckEvent("0110");
        // No card is present, so CheckEvent keeps waiting until Abort, called from the test
        // thread, ends it with Cancel.
        FutureTask<String> event = Host.inBackground(pp::PP_CheckEvent);
        Thread.sleep(300);
        pp.PP_Abort();
        try {
            Host.await(event);
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof PPCompCancelException);
        }
        // After the abort no command is started, so CheckEvent without a new Start is an invalid
        // call.
        try {
            pp.PP_CheckEvent();
            fail();
        } catch (PPCompInvCallException expected) {
        }
    }

    private void loadTables() throws PPCompException {
        // This timestamp is the one tableLoadAndTimestamp reads back.
        pp.PP_TableLoadInit("00" + "2026121201");
        String ctlsTags = tlv("5F2A", "0986") + tlv("9F1A", "0076") + tlv("9F66", "36004000")
                + tlv("DF8123", "000000010000") + tlv("DF8124", "000000100000") + tlv("DF8126", "000000005000");
        // Three AID records, then a record starting with 2 instead of 1, whose data ends in 20
        // bytes of C9.
        String[] records = {aid("01", '0', MASTERCARD, ""), aid("02", '0', MAESTRO, ""), aid("03", '1', VISA, ctlsTags),
                "2" + "A000000003" + "92" + "1" + "030000" + "020" + "C9".repeat(20)};
        // TableLoadRec takes a two-digit record count, then each record prefixed by its
        // three-digit length.
        StringBuilder rec = new StringBuilder(String.format("%02d", records.length));
        for (String r : records) {
            rec.append(String.format("%03d", r.length())).append(r);
        }
        pp.PP_TableLoadRec(rec.toString());
        pp.PP_TableLoadEnd();
    }

    private static String aid(String index, char flag, String aid, String tags) {
        // The record is 1, the index, the flag, the AID length in bytes, the AID padded with zeros
        // to 32, and the tags' byte length in three digits before the tags.
        return "1" + index + flag + String.format("%02d", aid.length() / 2) + String.format("%-32s", aid).replace(' ', '0')
                + String.format("%03d", tags.length() / 2) + tags;
    }

    // The kernel waits for GoOnChip after a card read: the terminal's abort ends it
    private static void stopEmv() {
        // Calls the implementation's abort directly, below PPComp.
        br.com.talrezo.gpos720.PPCompImpl.getInstance().abort();
    }
}
