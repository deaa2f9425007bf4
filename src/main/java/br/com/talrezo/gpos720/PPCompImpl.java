/*
 * Implements the PPComp pinpad interface by forwarding each call to a native library that the
 * static initializer loads. Most operations go through ppcompMsg, passing the zero-based command
 * index, the input text as bytes (or null) and the caller's output buffer, then logging the return
 * code. The serialization calls and the ABECS parameter and response calls use their own native
 * entry points. The single instance binds to the POS service when it is created, and
 * setUserInterface, which open calls first, waits off the main thread until DeviceManager reports
 * ready. Both abort paths finish with cleanUp, which resets the UI selection and cancels the
 * device operation and any PIN entry.
 */
package br.com.talrezo.gpos720;

import android.os.Looper;

import br.com.talrezo.bibliotecapinpad.InterfaceUsuarioPinpad;
import br.com.talrezo.bibliotecapinpad.TecladoPINVirtual;
import br.com.talrezo.bibliotecapinpad.comum.PPComp;
import br.com.talrezo.bibliotecapinpad.comum.abecs.result.FinishExecResult;
import br.com.talrezo.bibliotecapinpad.comum.abecs.result.GetRespResult;
import br.com.talrezo.bibliotecapinpad.comum.util.Utils;
import br.com.talrezo.gpos720.emv.EMVTransaction;

import com.ftpos.library.smartpos.servicemanager.ServiceManager;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class PPCompImpl implements PPComp {

    /**
     * Created lazily by getInstance. Only that first construction binds to the POS service.
     */
    private static PPCompImpl instance;
    private final IndentLogger logger = new IndentLogger();

    static {

        // Runs when the class is initialized, before any native method can be called.
        System.loadLibrary("PPCompGPOS720-v1.12");
    }

    private PPCompImpl() {

        DeviceManager deviceManager = DeviceManager.getInstance();
        // The binding runs through the callback; setUserInterface later polls DeviceManager.ready
        // rather than assuming the bind has finished.
        ServiceManager.bindPosServer(Content.getAppContext(), new DeviceServiceCallback(deviceManager));
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists, and the second null
     * test keeps two racing threads from both binding.
     */
    public static PPCompImpl getInstance() {

        if (instance == null) {

            synchronized (PPCompImpl.class) {

                if (instance == null) {

                    instance = new PPCompImpl();
                }
            }
        }

        return instance;
    }

    private static native int ppcompMsg(int optype, byte[] input, byte[] output);

    private static native int ppcompCheckSerialization(byte[] input);

    private static native int ppcompExecSerialization(byte[] output);

    private static native int ppcompAbortSerializedCmd();

    private static native int nativeAbecsSetParam(int id, int length, byte[] value);

    private static native int nativeAbecsGetResp(int id, int maxlen, int[] len, byte[] output);

    @Override
    public int open(InterfaceUsuarioPinpad interfaceUsuarioPinpad) {

        // The interface is stored, and on a worker thread the service is waited for, before the
        // open command reaches the native side.
        setUserInterface(interfaceUsuarioPinpad);

        int retorno = ppcompMsg(CommandCode.cmdOpen - 1, null, null);

        logger.debug("PP_Open - ret = [%d]", retorno);
        return retorno;
    }

    @Override
    public int tableLoadInit(String input) {

        // ISO-8859-1 turns each character up to U+00FF into one byte, and Java replaces any other
        // character with '?'.
        int retorno = ppcompMsg(
                CommandCode.cmdTableLoadInit - 1, input.getBytes(StandardCharsets.ISO_8859_1), null
        );

        logger.debug("PP_TableLoadInit - input = [%s] - ret = [%d]", input, retorno);
        return retorno;
    }

    @Override
    public int tableLoadRec(String input) {

        int retorno = ppcompMsg(
                CommandCode.cmdTableLoadRec - 1, input.getBytes(StandardCharsets.ISO_8859_1), null
        );

        logger.debug("PP_TableLoadRec - input = [%s] - ret = [%d]", input, retorno);
        return retorno;
    }

    @Override
    public int tableLoadEnd() {

        int retorno = ppcompMsg(CommandCode.cmdTableLoadEnd - 1, null, null);

        logger.debug("PP_TableLoadEnd - ret = [%d]", retorno);
        return retorno;
    }

    @Override
    public int startGetPin(String input) {

        int retorno = ppcompMsg(
                CommandCode.cmdStartGetPin - 1, input.getBytes(StandardCharsets.ISO_8859_1), null
        );

        // the input holds the card number and the working key
        logger.debug("PP_StartGetPIN - ret = [%d]", retorno);
        return retorno;
    }

    @Override
    public int getPin(byte[] output) {

        int retorno = ppcompMsg(CommandCode.cmdGetPin - 1, null, output);

        logger.debug("PP_GetPIN - ret = [%d]", retorno);
        // the PIN block is not logged
        logger.debug("output length = [%d]", output.length);
        return retorno;
    }

    @Override
    public int close() {

        // Unlike the other commands, close sends a fixed text of 32 spaces, encoded with the
        // platform default charset.
        int retorno = ppcompMsg(CommandCode.cmdClose - 1, "                                ".getBytes(), null);

        logger.debug("PP_Close ret = [%d]", retorno);
        return retorno;
    }

    @Override
    public int startChipDirect(String input) {

        int retorno = ppcompMsg(
                CommandCode.cmdStartChipDirect - 1, input.getBytes(StandardCharsets.ISO_8859_1), null
        );

        logger.debug("PP_StartChipDirect - input = [%s] - ret = [%d]", input, retorno);
        return retorno;
    }

    @Override
    public int chipDirect(byte[] output) {

        int retorno = ppcompMsg(CommandCode.cmdChipDirect - 1, null, output);

        logger.debug("PP_ChipDirect - ret = [%d]", retorno);
        logger.debugHex("output", output, output.length);
        return retorno;
    }

    @Override
    public int startRemoveCard(String message) {

        int retorno = ppcompMsg(
                CommandCode.cmdStartRemoveCard - 1, message.getBytes(StandardCharsets.ISO_8859_1), null
        );

        logger.debug("PP_StartRemoveCard - input = [%s] - ret = [%d]", message, retorno);
        return retorno;
    }

    @Override
    public int removeCard(byte[] output) {

        int retorno = ppcompMsg(CommandCode.cmdRemoveCard - 1, null, output);

        logger.debug("PP_RemoveCard - ret = [%d]", retorno);
        logger.debugHex("output", output, output.length);
        return retorno;
    }

    @Override
    public int getTimestamp(String input, byte[] output) {

        int retorno = ppcompMsg(
                CommandCode.cmdGetTimestamp - 1, input.getBytes(StandardCharsets.ISO_8859_1), output
        );

        logger.debug("PP_GetTimestamp - ret = [%d] - input = [%s]", retorno, input);
        logger.debugHex("output", output, 1000);
        return retorno;
    }

    @Override
    public int abort() {

        int retorno = ppcompMsg(CommandCode.cmdAbort - 1, null, null);

        logger.debug("PP_Abort - ret = [%d]", retorno);
        // cleanUp runs whatever the native abort returns, so the UI choice, the device operation
        // and PIN entry are reset even when the abort fails.
        cleanUp();
        return retorno;
    }

    @Override
    public int checkSerialization(byte[] buffer) {

        // Only 0x16, the command name and the length field: the data can hold secrets
        logger.debugHex("PP_CheckSerialization - input = ", buffer, Math.min(buffer.length, 7));

        int retorno = ppcompCheckSerialization(buffer);

        // The return code is logged in hex here, where the other calls log it in decimal.
        logger.debug("PP_CheckSerialization - ret = [%X]", retorno);
        return retorno;
    }

    @Override
    public int execSerialization(byte[] output) {

        int retorno = ppcompExecSerialization(output);

        logger.debug("PP_ExecSerialization - ret = [%d]", retorno);

        int len;

        // A positive return is taken as the number of bytes written; otherwise the whole buffer
        // length is the bound. With a 512-byte buffer, a return of 25 logs 10 bytes, a return of 6
        // logs 6, and a return of 0 logs 10.
        if (retorno > 0)
            len = retorno;
        else
            len = output.length;

        // Only 0x16, the command name, the status and the length: the data can hold card data
        logger.debugHex("output", output, Math.min(len, 10));
        return retorno;
    }

    @Override
    public void abortSerializedCmd() {

        int retorno = ppcompAbortSerializedCmd();

        logger.debug("PP_AbortSerializedCmd - ret = [%d]", retorno);
        cleanUp();
    }

    @Override
    public int abecsStartCmd(String cmd) {

        // ABECS command text uses the platform default charset, not the ISO-8859-1 of the other
        // commands.
        int retorno = ppcompMsg(
                CommandCode.cmdAbecsStartCmd - 1, cmd.getBytes(Charset.defaultCharset()), null
        );

        logger.debug("abecsStartCmd - cmd = [%s] - ret = [%d]", cmd, retorno);
        return retorno;
    }

    @Override
    public int abecsSetParam(int param, int length, String value) {

        int retorno;

        try {

            // For these ids, value is hex text, so it is converted to bytes and the length is
            // halved: length 8 with "0A1B2C3D" becomes 4 bytes. Every other id passes the text
            // bytes with the length unchanged.
            switch (param) {

                case 1:
                case 4:
                case 5:
                case 10:
                case 12:
                case 15:
                case 26:
                case 29:
                case 31:
                case 33:

                    // these parameters arrive as hex text
                    retorno = nativeAbecsSetParam(
                            param, length / 2, Utils.hexStringToByteArray(value)
                    );

                    break;

                default:

                    retorno = nativeAbecsSetParam(
                            param, length, value.getBytes(Charset.defaultCharset())
                    );

                    break;
            }

        } catch (IllegalArgumentException e) {

            logger.debug(e.toString());
            logger.debug("abecsSetParam - param = [%d] - input = [%s] - Exception!>", param, value);
            return 11;
        }

        logger.debug("abecsSetParam - ret = [%d] - id = [%d] - input = [%s]", retorno, param, value);
        return retorno;
    }

    @Override
    public int abecsExecNBlk() {

        int retorno = ppcompMsg(CommandCode.cmdAbecsExecNBlk - 1, null, null);

        logger.debug("abecsExecNBlk - ret = [%d]", retorno);
        return retorno;
    }

    @Override
    public int abecsStartExec() {

        int retorno = ppcompMsg(CommandCode.cmdAbecsStartExec - 1, null, null);

        logger.debug("abecsStartExec - ret = [%d]", retorno);
        return retorno;
    }

    @Override
    public void abecsFinishExec(FinishExecResult result) {

        byte[] output = new byte[200];

        int retorno = ppcompMsg(CommandCode.cmdAbecsFinishExec - 1, null, output);

        logger.debug("abecsFinishExec - ret = [%d]", retorno);

        // Status is always copied, but message is set only for a return of 2 and is otherwise left
        // as the caller had it. Without a zero byte, all 200 bytes are decoded.
        result.status = retorno;

        if (retorno == 2) {

            // the text ends at the first zero byte of the buffer
            result.message = new String(output).split("\0", 2)[0];
        }
    }

    @Override
    public void abecsGetResp(int param, GetRespResult result) {

        int[] len = new int[1];
        byte[] output = new byte[512];

        // The buffer size is passed as the maximum, and the native side reports the real length in
        // len[0].
        int retorno = nativeAbecsGetResp(param, output.length, len, output);

        logger.debug("abecsFinishExec - ret = [%d] - len = [%d]", retorno, len[0]);

        result.status = retorno;

        // Data is replaced only on success with a nonempty reply, and it is copied to exactly
        // len[0] bytes: a length of 20 gives a 20-byte array.
        if (len[0] > 0 && retorno == 0) {

            result.data = Arrays.copyOf(output, len[0]);
        }
    }

    @Override
    public void setUserInterface(InterfaceUsuarioPinpad interfaceUsuarioPinpad) {

        UI.getInstance().pinpadInterface = interfaceUsuarioPinpad;

        boolean isUiThread = (Looper.myLooper() == Looper.getMainLooper());
        logger.debug("isUiThread = [%b]", isUiThread);

        // The wait happens only off the main thread, since polling there would block the UI
        // thread.
        if (!isUiThread) {

            // Polls every 50 ms with no time limit until the device manager is ready.
            while (!DeviceManager.getInstance().ready) {

                try {

                    Thread.sleep(50);

                } catch (InterruptedException e) {

                    // an interrupt cancels the wait
                    Thread.currentThread().interrupt();
                    return;
                }
            }

            logger.debug("Pos Server bound");
        }
    }

    @Override
    public boolean setVirtualKeyboard(TecladoPINVirtual teclado) {

        // A null keyboard or an invalid key map clears the virtual keyboard, so a failed call
        // never leaves an earlier keyboard in use.
        if (teclado == null || !TecladoPINVirtual.validaMapaTeclas(teclado.ObtemView(), teclado.ObtemIdentificacaoTeclasPorId())) {

            PinPlug.setVirtualKeyboard(null);

            return false;
        }

        PinPlug.setVirtualKeyboard(teclado);

        return true;
    }

    /**
     * Shared by abort and abortSerializedCmd, and run after their native calls.
     */
    private static void cleanUp() {

        UI.getInstance().informaOpcaoSelecionada(0);
        DeviceManager.getInstance().cancelOperation();
        EMVTransaction.cancelPinEntry();
    }

    // ppcompMsg takes the zero-based command index, hence the "- 1" at each call
    static final class CommandCode {

        public static final int cmdOpen = 1;
        public static final int cmdClose = 2;
        public static final int cmdAbort = 3;
        public static final int cmdCode4 = 4;
        public static final int cmdGetTimestamp = 5;
        public static final int cmdCode6 = 6;
        public static final int cmdCode7 = 7;
        public static final int cmdCode8 = 8;
        public static final int cmdCode9 = 9;
        public static final int cmdCode10 = 10;
        public static final int cmdCode11 = 11;
        public static final int cmdTableLoadInit = 12;
        public static final int cmdTableLoadRec = 13;
        public static final int cmdTableLoadEnd = 14;
        public static final int cmdStartGetPin = 15;
        public static final int cmdGetPin = 16;
        public static final int cmdCode17 = 17;
        public static final int cmdCode18 = 18;
        public static final int cmdStartChipDirect = 19;
        public static final int cmdChipDirect = 20;
        public static final int cmdStartRemoveCard = 21;
        public static final int cmdRemoveCard = 22;
        public static final int cmdCode23 = 23;
        public static final int cmdCode24 = 24;
        public static final int cmdCode25 = 25;
        public static final int cmdAbecsStartCmd = 26;
        public static final int cmdAbecsExecNBlk = 27;
        public static final int cmdAbecsStartExec = 28;
        public static final int cmdAbecsFinishExec = 29;

        /**
         * Lists the codes in order, so index i holds i + 1, matching the zero-based index that
         * ppcompMsg receives.
         */
        private static final int[] commandCodes = {
                cmdOpen, cmdClose, cmdAbort, cmdCode4, cmdGetTimestamp,
                cmdCode6, cmdCode7, cmdCode8, cmdCode9, cmdCode10,
                cmdCode11, cmdTableLoadInit, cmdTableLoadRec, cmdTableLoadEnd, cmdStartGetPin,
                cmdGetPin, cmdCode17, cmdCode18, cmdStartChipDirect, cmdChipDirect,
                cmdStartRemoveCard, cmdRemoveCard, cmdCode23, cmdCode24, cmdCode25,
                cmdAbecsStartCmd, cmdAbecsExecNBlk, cmdAbecsStartExec, cmdAbecsFinishExec
        };
    }
}
