/*
 * Tests the comum.PPComp entry points of the PPCompImpl singleton. Each one starts a job (an ABECS
 * command, PIN entry, chip direct, card removal or a table load) that the caller then polls; a
 * poll returns 1 while the job runs. Host helpers run polls in the background and type on the
 * screen. The test class itself is the library's InterfaceUsuarioPinpad, so messages shown through
 * it land in `shown`. open(this) installs that interface on the shared instance, so setUp saves
 * the app's interface and tearDown puts it back for later tests.
 */
package br.com.talrezo.gpos720;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.alvonia.ppcomp.Host;
import br.com.talrezo.bibliotecapinpad.InterfaceUsuarioPinpad;
import br.com.talrezo.bibliotecapinpad.comum.PPComp;
import br.com.talrezo.bibliotecapinpad.comum.abecs.result.FinishExecResult;
import br.com.talrezo.bibliotecapinpad.comum.abecs.result.GetRespResult;
import br.com.talrezo.bibliotecapinpad.definicoes.Menu;
import br.com.talrezo.bibliotecapinpad.definicoes.NotificacaoCapturaPin;
import br.com.talrezo.bibliotecapinpad.definicoes.TipoNotificacao;

import com.ftpos.library.smartpos.icreader.IcReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The jobs that a pinpad library starts through the terminal's comum.PPComp functions, without
 * the serial protocol.
 */
@RunWith(RobolectricTestRunner.class)
public class ComumPPCompTest implements InterfaceUsuarioPinpad {

    private final List<String> shown = new ArrayList<>();
    private InterfaceUsuarioPinpad appInterface;
    private PPComp comum;

    @Before
    public void setUp() throws Exception {
        new Host();
        appInterface = UI.getInstance().pinpadInterface;
        comum = PPCompImpl.getInstance();
    }

    @After
    public void tearDown() {
        comum.setUserInterface(appInterface);
    }

    @Override
    public void menu(Menu menu) {
    }

    @Override
    public void notificacaoCapturaPin(NotificacaoCapturaPin notificacao) {
    }

    @Override
    public void mensagemNotificacao(String mensagem, TipoNotificacao tipo) {
        // Keeps the type and the trimmed text, so assertions ignore message padding.
        shown.add(tipo + ":" + mensagem.trim());
    }

    @Test
    public void openAndCloseWithTheLibrarysInterface() {
        assertEquals(0, comum.open(this));
        assertEquals(0, comum.close());
        // Opening and closing must show exactly one empty DSP_TEXTO message.
        assertEquals(List.of("DSP_TEXTO:"), shown);
    }

    @Test
    public void abecsGetInfo() {
        assertEquals(0, comum.abecsStartCmd("GIX"));
        // The first parameter pair is refused with 11 and the second is accepted; only then does
        // the non-blocking run start.
        assertEquals(11, comum.abecsSetParam(1, 3, "800"));
        assertEquals(0, comum.abecsSetParam(1, 8, "80018004"));
        assertEquals(0, comum.abecsExecNBlk());
        FinishExecResult finish = new FinishExecResult();
        comum.abecsFinishExec(finish);
        assertEquals(0, finish.status);
        GetRespResult resp = new GetRespResult();
        // The response for tag 0x8004 must equal Info.getInfo(0x8004) as ISO-8859-1 bytes.
        comum.abecsGetResp(0x8004, resp);
        assertArrayEquals(Info.getInfo(0x8004).getBytes(StandardCharsets.ISO_8859_1), resp.data);
    }

    @Test
    public void pinStartedAndPolled() throws Exception {
        assertEquals(0, comum.startGetPin(Host.pinInput(Host.PAN)));
        byte[] out = new byte[36];
        // getPin returns 1 while entry is under way, so it is polled every 50 ms on a background
        // thread while Host types the PIN.
        Callable<Integer> poll = () -> {
            int rv;
            while ((rv = comum.getPin(out)) == 1) {
                Thread.sleep(50);
            }
            return rv;
        };
        java.util.concurrent.FutureTask<Integer> status = Host.inBackground(poll);
        Host.typePinOnScreen("0000");
        assertEquals(0, (int) Host.await(status));
        // The 36-byte output matches only if the PIN block is 16 characters, followed by 20 '0'
        // characters.
        assertEquals(Host.pinBlock("0000", Host.PAN) + "0".repeat(20), new String(out, StandardCharsets.ISO_8859_1));
    }

    @Test
    public void chipDirectToASam() throws Exception {
        // A SAM in slot 1, with an ATR and one scripted APDU answer.
        com.ftpos.library.smartpos.psamreader.PsamReader.insertCard(1, HexUtil.hexToBytes("3B0211AA"), Map.of("0084000004", "0A0B0C0D9000"));
        byte[] out = new byte[64];
        assertEquals(0, comum.startChipDirect("2000"));
        assertEquals(0, pollUntilDone(() -> comum.chipDirect(out)));
        // Only the leading characters of each reply are compared; the rest of the 64-byte buffer
        // is not checked.
        assertEquals("0043B0211AA", new String(out, 0, 11, StandardCharsets.ISO_8859_1));
        assertEquals(0, comum.startChipDirect("20050084000004"));
        assertEquals(0, pollUntilDone(() -> comum.chipDirect(out)));
        assertEquals("0060A0B0C0D9000", new String(out, 0, 15, StandardCharsets.ISO_8859_1));
    }

    @Test
    public void removeCardAndAbort() throws Exception {
        IcReader.insertCard(HexUtil.hexToBytes("3B021450"), Map.of(), null);
        byte[] out = new byte[8];
        comum.open(this);
        assertEquals(0, comum.startRemoveCard("RETIRE"));
        // The wait gives the removal job time to run, and with the card still in, a poll must
        // return 1.
        Thread.sleep(300);
        assertEquals(1, comum.removeCard(out));
        IcReader.removeCard();
        assertEquals(0, pollUntilDone(() -> comum.removeCard(out)));
        // The removal prompt reaches the interface installed by open(this).
        assertTrue(shown.contains("DSP_RETIRE_CARTAO:RETIRE"));

        IcReader.insertCard(HexUtil.hexToBytes("3B021450"), Map.of(), null);
        comum.startRemoveCard("RETIRE");
        // abort ends a pending removal with 13 even though the card is never removed.
        comum.abort();
        assertEquals(13, pollUntilDone(() -> comum.removeCard(out)));
    }

    @Test
    public void tablesAndTheirTimestamp() {
        // The record length is written as three digits computed from capk, so the length field
        // always matches the data.
        String capk = "2" + "A000000004" + "05" + "1" + "030000" + "020" + "AB".repeat(20);
        assertEquals(0, comum.tableLoadInit("00" + "0000000042"));
        // A malformed record is refused with 11 without ending the load, and the next record is
        // still accepted.
        assertEquals(11, comum.tableLoadRec("01" + "009" + "3" + "12345678"));
        assertEquals(0, comum.tableLoadRec("01" + String.format("%03d", capk.length()) + capk));
        assertEquals(0, comum.tableLoadEnd());
        byte[] out = new byte[1000];
        assertEquals(0, comum.getTimestamp("00", out));
        // getTimestamp for "00" returns the 10 characters given to tableLoadInit.
        assertEquals("0000000042", new String(out, 0, 10, StandardCharsets.ISO_8859_1));
    }

    /**
     * Polls every 20 ms while the result is 1, with no limit, so a job that never ends hangs the
     * test.
     */
    private static int pollUntilDone(Callable<Integer> poll) throws Exception {
        int rv;
        while ((rv = poll.call()) == 1) {
            Thread.sleep(20);
        }
        return rv;
    }
}
