/*
 * Tests IFDPlug's power and transmit on the fake IcReader, and how it emulates T=0 status words. A
 * case-4 reply ending in 9000 is held back: the caller gets 61 plus the data length, and GET
 * RESPONSE returns the held reply once. A case-2 command with the wrong Le gets 6C plus the right
 * length, and the resend is answered. T=1 cards and transmit flag 1 pass replies through
 * unchanged. After each test, slot 1 is powered off with mode 2 and the card is removed.
 */
package br.com.talrezo.gpos720;

import static org.junit.Assert.assertEquals;

import com.ftpos.library.smartpos.icreader.IcReader;

import org.junit.After;
import org.junit.Test;

import java.util.Arrays;
import java.util.Map;

public class IFDPlugTest {

    /** T0 = 65: TB1 and TC1, no TD1, so T=0. */
    private static final String ATR_T0 = "3B6500009C11010103";
    /** T0 = E9: TB1, TC1 and TD1 = 81, whose low bit says T=1. */
    private static final String ATR_T1 = "3BE900008131FE454A434F503431563232";
    private static final String SELECT = "00A404000E315041592E5359532E4444463031";
    private static final String FCI = "6F038401009000";

    @After
    public void removeCard() {
        IFDPlug.power(1, 2);
        IcReader.removeCard();
    }

    @Test
    public void caseFourReplyBecomes61xxAndGetResponseIsServedOnce() {
        insert(ATR_T0, Map.of(SELECT, FCI));
        // The FCI's 5 data bytes before 9000 give 6105.
        assertEquals("6105", send(SELECT, 0));
        assertEquals(FCI, send("00C0000005", 0));
        // the cache answers one request; the card itself does not know GET RESPONSE
        assertEquals("6D00", send("00C0000005", 0));
    }

    @Test
    public void caseTwoWithWrongLeBecomes6CxxAndResendIsServed() {
        insert(ATR_T0, Map.of("00B2010C00", "70035A01119000", "00B2020C03", "7001AA9000", "00B2030C00", "6A83"));
        // Le 00 on a record with 5 data bytes gives 6C05, and the resend with Le 05 is answered.
        assertEquals("6C05", send("00B2010C00", 0));
        assertEquals("70035A01119000", send("00B2010C05", 0));
        // the right Le, or a reply without 9000, passes through
        assertEquals("7001AA9000", send("00B2020C03", 0));
        assertEquals("6A83", send("00B2030C00", 0));
    }

    @Test
    public void t1CardOrFlagOnePassesReplyThrough() {
        insert(ATR_T1, Map.of(SELECT, FCI));
        assertEquals(FCI, send(SELECT, 0));
        insert(ATR_T0, Map.of(SELECT, FCI));
        // Flag 1 turns off the emulation even on a T=0 card.
        assertEquals(FCI, send(SELECT, 1));
    }

    @Test
    public void unpoweredSlotAndBadArguments() {
        byte[] out = new byte[260];
        int[] len = new int[1];
        insert(ATR_T0, Map.of());
        IFDPlug.power(1, 2);
        // A powered-off slot gives -92, while slots 0 and 4 and power mode 3 are rejected with -8.
        assertEquals(-92, IFDPlug.transmit(1, HexUtil.hexToBytes(SELECT), len, out, (char) 0));
        assertEquals(-8, IFDPlug.transmit(0, HexUtil.hexToBytes(SELECT), len, out, (char) 0));
        assertEquals(-8, IFDPlug.transmit(4, HexUtil.hexToBytes(SELECT), len, out, (char) 0));
        assertEquals(-8, IFDPlug.power(4, 0));
        assertEquals(-8, IFDPlug.power(1, 3));
        // the reader's "no card" status
        IcReader.removeCard();
        assertEquals(-92, IFDPlug.power(1, 0));
    }

    private static void insert(String atr, Map<String, String> answers) {
        IcReader.insertCard(HexUtil.hexToBytes(atr), answers, null);
        assertEquals(0, IFDPlug.power(1, 0));
    }

    private static String send(String apdu, int flags) {
        byte[] out = new byte[260];
        int[] len = new int[1];
        assertEquals(0, IFDPlug.transmit(1, HexUtil.hexToBytes(apdu), len, out, (char) flags));
        // Asserts a 0 return and gives back the first len[0] bytes of the reply as hex.
        return HexUtil.bytesToHex(Arrays.copyOf(out, len[0]));
    }
}
