package br.com.alvonia.ppcomp.impl;

import br.com.alvonia.ppcomp.PPCompException;
import br.com.alvonia.ppcomp.exceptions.PPCompInvParamException;
import br.com.alvonia.ppcomp.exceptions.PPCompNoFuncException;
import br.com.talrezo.bibliotecapinpad.AcessoDiretoPinpad;
import br.com.talrezo.gpos720.IndentLogger;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Frames ABECS commands and serializes access to the pinpad through the busy flag. A Start call
 * takes the flag in sendCommand, and it is released only by receiveCommand, transceive or an
 * abort.
 */
public class CommandChannel {
    static final IndentLogger LOG = new IndentLogger(CommandChannel.class.getSimpleName());

    private final AcessoDiretoPinpad pinpad;

    final AtomicBoolean busy = new AtomicBoolean();

    CommandChannel(AcessoDiretoPinpad pinpad) {
        this.pinpad = pinpad;
    }

    static byte[] bindCommand(String name, String input, String tags) {
        // The data is not logged: it can hold a card number or a working key.
        LOG.debug("bindCommand :: cmd = [%s] data length = [%d] tags = [%s]", name,
                input == null ? 0 : input.length(), tags);

        byte[] res;
        // An empty input sends just the command name with no length field, so tags passed with
        // empty data are dropped.
        if (input == null || input.isEmpty()) {
            res = name.getBytes(StandardCharsets.ISO_8859_1);
        } else {
            // The length always has at least 3 digits, for example 7 characters gives "007". Input
            // of 1000 characters or more makes the field wider.
            String length = String.format(Locale.US, "%03d", input.length());
            // cmd + 3-digit data length + data + tags
            String str = name + length + input + tags;
            res = str.getBytes(StandardCharsets.ISO_8859_1);
        }
        return res;
    }

    private static int splitCommand(String input, StringBuilder command, StringBuilder data) {
        LOG.debug("splitCommand :: input length = [%d]", input.length());

        // Returns 33 when the input is too short to hold a 3-character command plus a 3-digit
        // code. Data starts at index 9, after a 3-digit length that is skipped.
        if (input.length() < 6) {
            return 33;
        } else if (input.length() > 9) {
            data.append(input.substring(9));
        }
        command.append(input.substring(0, 3));
        return Integer.parseInt(input.substring(3, 6));
    }

    /**
     * Frame layout: 0x16, the payload, 0x17, then 2 bytes of CRC. The CRC covers the payload and
     * 0x17 but not the leading 0x16.
     */
    static byte[] addPacketLayer(byte[] input) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(input.length + 1);
        byteBuffer.put(input);
        byteBuffer.put((byte) 0x17);

        ByteBuffer packet = ByteBuffer.allocate(input.length + 4);
        packet.put((byte) 0x16);
        packet.put(byteBuffer.array());

        // CRC-16, polynomial 0x1021, initial value 0
        short crc = 0;
        for (byte b : byteBuffer.array()) {
            int tmp = (b << 8);
            for (int i = 0; i < 8; i++) {
                if (((crc ^ tmp) & 0x8000) != 0) {
                    crc = (short) ((crc << 1) ^ 0x1021);
                } else {
                    crc <<= 1;
                }
                tmp <<= 1;
            }
        }

        packet.put(new byte[]{(byte) (crc >> 8), (byte) crc});

        // Only 0x16, the command name and the length field: the data can hold secrets
        LOG.debugHex("addPacketLayer", packet.array(), Math.min(packet.array().length, 7));

        return packet.array();
    }

    private static String extractPayload(byte[] reply, int replySize) throws PPCompException {
        if (replySize < 10) {
            PPCompException.set(33);
        }
        // Strips the leading 0x16 and the trailing 0x17 plus the 2 CRC bytes. The set(33) call is
        // expected to throw on short input before substring can fail. One char per byte, as sent.
        return new String(reply, StandardCharsets.ISO_8859_1).substring(1, replySize - 3);
    }

    private void acquireLock() throws PPCompException {
        // Spins until the flag clears, then takes it in the same atomic step. An interrupt cancels
        // the wait.
        while (!busy.compareAndSet(false, true)) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                LOG.debug(ex.toString());
                Thread.currentThread().interrupt();
                PPCompException.set(13);
            }
        }
    }

    final int sendBytes(byte[] input) throws PPCompException {
        if (pinpad == null) {
            throw new PPCompNoFuncException();
        }

        if (input == null) {
            throw new PPCompInvParamException();
        }

        return pinpad.enviaComando(input, input.length);
    }

    final int receiveBytes(byte[] output) throws PPCompException {
        if (pinpad == null) {
            throw new PPCompNoFuncException();
        }

        if (output == null) {
            throw new PPCompInvParamException();
        }

        // The 10 is passed to the pinpad library as received.
        return pinpad.recebeResposta(output, 10);
    }

    final int transceive(byte[] input, byte[] output) throws PPCompException {
        acquireLock();

        try {
            if (sendBytes(input) < 0) {
                PPCompException.set(31);
            }
        } catch (PPCompException | RuntimeException e) {
            // nothing was sent, so no reply will release the flag
            busy.set(false);
            throw e;
        }

        int ret;
        // This loops with no limit until a real response or an error arrives, so it blocks while
        // the pinpad stays silent.
        while (true) {
            ret = receiveBytes(output);
            // a lone ACK or EOT from the driver is not the response, keep reading
            if (ret == 1 && (output[0] == 0x06 || output[0] == 0x04)) {
                ret = 0;
            }
            if (ret != 0) {
                break;
            }
        }

        // The flag is released before the error check, so a failed read does not leave the channel
        // locked.
        busy.set(false);
        LOG.debug("process :: ret = %d", ret);

        if (ret < 0) {
            PPCompException.set(33);
        }

        return ret;
    }

    final void sendCommand(String name, String data, String tags) throws PPCompException {
        // The lock stays held after sending. The matching receiveCommand or PP_Abort releases it;
        // a send that fails releases it at once.
        acquireLock();
        try {
            byte[] command = bindCommand(name, data, tags);

            command = addPacketLayer(command);

            int ret = sendBytes(command);

            LOG.debug("sendCommand :: ret = %d", ret);

            if (ret < 0) {
                PPCompException.set(31);
            }
        } catch (PPCompException | RuntimeException e) {
            busy.set(false);
            throw e;
        }
    }

    final void sendCommandNoTags(String name, String data) throws PPCompException {
        sendCommand(name, data, "");
    }

    final String receiveCommand() throws PPCompException {
        byte[] output = new byte[512];

        int ret;
        while (true) {
            ret = receiveBytes(output);
            // a lone ACK or EOT from the driver is not the response, keep reading
            if (ret == 1 && (output[0] == 0x06 || output[0] == 0x04)) {
                ret = 0;
            }
            if (ret != 0) {
                break;
            }
        }

        busy.set(false);
        LOG.debug("receiveCommand :: ret = %d", ret);

        if (ret < 0) {
            PPCompException.set(33);
        }

        // Only 0x16, the command name, the status and the length: the data can hold card data
        LOG.debugHex("output", output, Math.min(ret, 10));

        String payload = extractPayload(output, ret);

        StringBuilder data = new StringBuilder();
        StringBuilder name = new StringBuilder();
        int error = splitCommand(payload, name, data);
        PPCompException.set(error);

        return data.toString();
    }

    public final String sendPacket(byte[] rawCommand) throws PPCompException {
        byte[] command = addPacketLayer(rawCommand);
        byte[] output = new byte[512];

        int ret = transceive(command, output);

        LOG.debugHex("output", output, Math.min(ret, 10));

        String payload = extractPayload(output, ret);

        StringBuilder data = new StringBuilder();
        StringBuilder name = new StringBuilder();
        int error = splitCommand(payload, name, data);
        PPCompException.set(error);

        return data.toString();
    }

    final String sendForResponse(String command, String input, String tags) throws PPCompException {
        return sendPacket(bindCommand(command, input, tags));
    }

    final String sendForResponseNoTags(String command, String input) throws PPCompException {
        return sendForResponse(command, input, "");
    }
}
