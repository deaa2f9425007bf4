/*
 * Tests CommandChannel's packet framing, command binding and request/reply exchange against a fake
 * pinpad built with a dynamic proxy. channel() scripts the fake: checkSerialization always answers
 * one fixed value, and each execSerialization call takes the next queued reply. A test's reply
 * list is therefore the exact sequence of reads the channel must make, and reading past it fails
 * the test. The tests also check the busy flag. It must be false after an exchange ends, whether
 * it succeeds or fails, and it stays true between sendCommandNoTags and receiveCommand.
 */
package br.com.alvonia.ppcomp.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.alvonia.ppcomp.PPCompException;
import br.com.alvonia.ppcomp.exceptions.PPCompCancelException;
import br.com.alvonia.ppcomp.exceptions.PPCompCommErrException;
import br.com.alvonia.ppcomp.exceptions.PPCompNoFuncException;
import br.com.alvonia.ppcomp.exceptions.PPCompRspErrException;
import br.com.talrezo.bibliotecapinpad.AcessoDiretoPinpad;
import br.com.talrezo.bibliotecapinpad.comum.PPComp;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

public class CommandChannelTest {

    /**
     * ACK and NAK serve as checkSerialization answers, and EOT serves as a one-byte packet the
     * channel must skip.
     */
    private static final int ACK = 0x06, NAK = 0x15, EOT = 0x04;

    @Test
    public void addPacketLayerFramesPayloadAndCrc() {
        // ISO-8859-1 encodes each accented letter as one byte above 0x7F, so the CRC is checked
        // over high bytes as well as ASCII.
        byte[] payload = "DSP004AÇÃO".getBytes(StandardCharsets.ISO_8859_1);
        // CRC-16/XMODEM of payload + 0x17, computed apart (Python binascii.crc_hqx(data, 0)):
        // 0x21B9; the same routine gives the catalogue check value 0x31C3 for "123456789".
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(0x16);
        expected.writeBytes(payload);
        expected.write(0x17);
        // The CRC goes after 0x17, high byte first: 0x21, then 0xB9.
        expected.write(0x21);
        expected.write(0xB9);
        assertArrayEquals(expected.toByteArray(), CommandChannel.addPacketLayer(payload));
    }

    @Test
    public void bindCommandAddsLengthOnlyWithInput() {
        // A 7-character input gets the length "007", three digits with zero padding, followed by
        // the input and then the tags; with empty or null input, both length and tags are dropped.
        assertEquals("GOC0071234567TAGS", text(CommandChannel.bindCommand("GOC", "1234567", "TAGS")));
        assertEquals("OPN", text(CommandChannel.bindCommand("OPN", "", "9F02")));
        assertEquals("OPN", text(CommandChannel.bindCommand("OPN", null, "9F02")));
    }

    @Test
    public void sendPacketSkipsAckEotAndEmptyReadsThenSplitsReply() throws Exception {
        // The reads come in order: a 0-byte read, an EOT-only packet, then the framed reply;
        // "GIN000005HELLO" splits into command, status 000, length 005 and 5 data bytes.
        CommandChannel channel = channel(ACK, 0, new byte[]{EOT}, frame("GIN000005HELLO"));
        assertEquals("HELLO", channel.sendPacket("GIN".getBytes(StandardCharsets.ISO_8859_1)));
        // Busy is cleared once the reply has been read.
        assertFalse(channel.busy.get());

        // the reply's status becomes the exception
        assertCode(13, PPCompCancelException.class, channel(ACK, frame("GIN013")));
    }

    @Test
    public void shortFailedOrUnsentReplyIsAnError() throws Exception {
        // a NAK alone is a 1-byte reply: too short for a response packet
        CommandChannel nak = channel(NAK);
        assertCode(33, PPCompRspErrException.class, nak);
        assertFalse(nak.busy.get());
        // A read that returns -1 gives the same code 33 as a reply that is too short.
        assertCode(33, PPCompRspErrException.class, channel(ACK, -1));
        // the pinpad library refuses the packet (neither ACK nor NAK): the channel is free again
        CommandChannel refused = channel(0);
        assertCode(31, PPCompCommErrException.class, refused);
        assertFalse(refused.busy.get());
        try {
            // Starting a command on a refused channel throws too, and still leaves busy false.
            refused.sendCommandNoTags("GPN", "1");
            fail("no exception");
        } catch (PPCompCommErrException expected) {
        }
        assertFalse(refused.busy.get());
        // without the pinpad library the send throws, and frees the channel too
        CommandChannel none = new CommandChannel(null);
        try {
            none.sendPacket("GIN".getBytes(StandardCharsets.ISO_8859_1));
            fail("no exception");
        } catch (PPCompNoFuncException expected) {
        }
        assertFalse(none.busy.get());
    }

    @Test
    public void startedCommandHoldsChannelUntilReceive() throws Exception {
        CommandChannel channel = channel(ACK, new byte[]{EOT}, frame("GPN000003ABC"));
        channel.sendCommandNoTags("GPN", "1");
        // The channel stays held after the start, so other senders are kept out until
        // receiveCommand returns the data and frees it.
        assertTrue(channel.busy.get());
        assertEquals("ABC", channel.receiveCommand());
        assertFalse(channel.busy.get());
    }

    /**
     * Checks the exact exception class, not a subclass, plus its error code, for one fixed GIN
     * packet.
     */
    private static void assertCode(int code, Class<?> type, CommandChannel channel) {
        try {
            channel.sendPacket("GIN".getBytes(StandardCharsets.ISO_8859_1));
            fail("no exception");
        } catch (PPCompException e) {
            assertEquals(type, e.getClass());
            assertEquals(code, e.getErrorCode());
        }
    }

    /** 0x16, payload, 0x17 and 2 CRC bytes, which the receive side does not check. */
    private static byte[] frame(String payload) {
        byte[] p = payload.getBytes(StandardCharsets.ISO_8859_1);
        // copyOf pads with zeros, so both CRC bytes stay 0; for "GIN013" (6 bytes) this gives a
        // 10-byte frame with 0x17 at index 7.
        byte[] f = Arrays.copyOf(new byte[]{0x16}, p.length + 4);
        System.arraycopy(p, 0, f, 1, p.length);
        f[p.length + 1] = 0x17;
        return f;
    }

    private static String text(byte[] b) {
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    /**
     * A channel over a fake pinpad: checkSerialization answers {@code check}; each
     * execSerialization gives the next reply, an Integer as the return or a byte[] as the packet.
     */
    private static CommandChannel channel(int check, Object... replies) throws Exception {
        // poll removes each reply, so every scripted reply is used exactly once.
        Deque<Object> queue = new ArrayDeque<>(Arrays.asList(replies));
        PPComp fake = (PPComp) Proxy.newProxyInstance(PPComp.class.getClassLoader(), new Class<?>[]{PPComp.class},
                (proxy, method, args) -> {
                    // Only the two serialization methods are answered, so any other PPComp call
                    // from the channel fails the test.
                    switch (method.getName()) {
                        case "checkSerialization":
                            return check;
                        case "execSerialization":
                            Object reply = queue.poll();
                            if (reply == null) {
                                throw new AssertionError("read past the last reply");
                            }
                            if (reply instanceof Integer) {
                                return reply;
                            }
                            byte[] packet = (byte[]) reply;
                            // The packet is copied into the caller's buffer, args[0], and its
                            // length is returned as the byte count read.
                            System.arraycopy(packet, 0, (byte[]) args[0], 0, packet.length);
                            return packet.length;
                        default:
                            throw new AssertionError("unexpected " + method.getName());
                    }
                });
        // setAccessible lets the test call the PPComp-taking constructor whatever its declared
        // access.
        Constructor<AcessoDiretoPinpad> constructor = AcessoDiretoPinpad.class.getDeclaredConstructor(PPComp.class);
        constructor.setAccessible(true);
        return new CommandChannel(constructor.newInstance(fake));
    }
}
