/*
 * Exposes pinpad commands as PP_ methods, each turning a call into a framed command on a
 * CommandChannel or into a PPCompNative call. Single-step commands go through sendForResponse and
 * return the reply data at once. Two-step commands split into a PP_Start… call and a matching
 * call. The PP_Start… call records the command in lastCommand and sends it while the channel flag
 * stays set. The matching call checks lastCommand and reads the reply, which clears the flag. Most
 * commands need a prior successful PP_Open, tracked in open, and PP_Abort can cancel a pending
 * two-step command without taking the object monitor.
 */
package br.com.alvonia.ppcomp.impl;

import br.com.alvonia.ppcomp.IPPCompDSPCallbacks;
import br.com.alvonia.ppcomp.PPCompException;
import br.com.alvonia.ppcomp.enums.LANGUAGE;
import br.com.alvonia.ppcomp.exceptions.PPCompInvCallException;
import br.com.alvonia.ppcomp.exceptions.PPCompInvModelException;
import br.com.alvonia.ppcomp.exceptions.PPCompInvParamException;
import br.com.alvonia.ppcomp.exceptions.PPCompNoCardException;
import br.com.alvonia.ppcomp.exceptions.PPCompNotOpenException;
import br.com.alvonia.ppcomp.impl.encryption.EncryptionRequest;
import br.com.alvonia.ppcomp.impl.encryption.EncryptionResult;
import br.com.talrezo.bibliotecapinpad.AcessoDiretoPinpad;
import br.com.talrezo.bibliotecapinpad.GestaoBibliotecaPinpad;
import br.com.talrezo.bibliotecapinpad.comum.util.AbecsCommand;
import br.com.talrezo.bibliotecapinpad.definicoes.BibliotecaPinpadNaoEncontradaExcecao;
import br.com.talrezo.gpos720.HexUtil;
import br.com.talrezo.gpos720.IndentLogger;
import br.com.talrezo.gpos720.Info;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Every public method except PP_Abort, PP_SetDspCallbacks and PP_GetVersion is synchronized on the
 * instance, so one such call runs to completion before another starts; a two-step command still
 * spans two separate calls, and another thread can run in between.
 */
public class PPCompImpl {

    private static final IndentLogger LOG = new IndentLogger(PPCompImpl.class.getSimpleName());

    /**
     * Set only after PP_Open's exchange returns without an exception and cleared only after
     * PP_Close's does, so a failing open or close leaves it as it was.
     */
    private final AtomicBoolean open = new AtomicBoolean();
    /**
     * Handed to the pinpad library in the constructor; PP_SetDspCallbacks later fills its
     * callbacks field.
     */
    private final DspCallbackHolder callbackHolder = new DspCallbackHolder();

    /**
     * Stays null when the pinpad library is not found; the channel is still built around it, and
     * its send and receive then throw PPCompNoFuncException.
     */
    protected AcessoDiretoPinpad pinpad;
    protected CommandChannel channel;

    /**
     * Names the command sent by the last PP_Start… or PP_ResumeGetCard call, so the matching call
     * can refuse to read a reply it did not ask for; volatile because PP_Abort clears it without
     * holding the monitor.
     */
    private volatile String lastCommand = "";

    /**
     * A missing library is only printed, so construction always completes and later commands fail
     * inside the channel instead.
     */
    protected PPCompImpl() {
        try {
            pinpad = GestaoBibliotecaPinpad.obtemInstanciaAcessoDiretoPinpad(callbackHolder);
            pinpad.HabilitaRetornoCancelado(true);
        } catch (BibliotecaPinpadNaoEncontradaExcecao excecao) {
            excecao.printStackTrace();
        }
        channel = new CommandChannel(pinpad);
    }

    public synchronized void PP_Open() throws PPCompException {
        LOG.debug("PP_Open()");

        // channel is assigned in the constructor, so this only fails if it is later set to null;
        // PP_Open itself does not need the open flag.
        if (channel == null) {
            throw new PPCompInvCallException();
        }

        // Empty data makes bindCommand send only the command name, with no length field.
        channel.sendForResponseNoTags(AbecsCommand.OPEN.code, "");

        open.set(true);
    }

    public synchronized void PP_Close(String sMsg) throws PPCompException {
        LOG.debug("PP_Close(sMsg=%s)", sMsg);

        if (channel == null) {
            throw new PPCompInvCallException();
        }

        // sMsg is the command data; as with every sendForResponse call, a null or empty sMsg sends
        // only the command name.
        String sOutput = channel.sendForResponseNoTags(AbecsCommand.CLOSE.code, sMsg);

        LOG.debug("PP_Close. output=%s", sOutput);

        open.set(false);
    }

    /**
     * Not synchronized, so it can run while another thread is inside a synchronized method, such
     * as one looping in receiveCommand for a reply.
     */
    public void PP_Abort() throws PPCompException {
        LOG.debug("PP_Abort()");

        if (channel == null) {
            throw new PPCompInvCallException();
        }

        boolean success = false;
        byte[] output = new byte[512];
        byte[] sHxCAN = {0x18};  // HEX CAN

        // busy stays set from a PP_Start… send until the matching receive, and during a
        // transceive; when it is clear nothing is pending and no CAN is sent.
        if (channel.busy.get()) {
            // send CAN up to three times until the driver answers with EOT
            for (int j = 0; j < 3; j++) {
                // A failed send, or any reply other than exactly one byte, uses up one of the
                // three tries.
                if (channel.sendBytes(sHxCAN) < 0) {  // send CAN
                    continue;
                }
                if (channel.receiveBytes(output) != 1) {
                    continue;
                }
                // Only a single EOT byte frees the channel flag, letting the next command take the
                // lock without waiting for the cancelled reply.
                if (output[0] == 0x04) { // do we get the EOT from driver
                    channel.busy.set(false);
                    success = true;
                    break;
                }
            }
            // After three tries without EOT, code 40 goes to PPCompException.set and the flag is
            // left set.
            if (!success) {
                PPCompException.set(40);
            }
        }

        // Reaching this line clears the pending command, so a matching second call fails with
        // PPCompInvCallException until a new PP_Start… call.
        lastCommand = "";
    }

    public synchronized String PP_GetInfo(String sInput) throws PPCompException {
        LOG.debug("PP_GetInfo(sInput=%s)", sInput);

        if (!open.get()) {
            throw new PPCompNotOpenException();
        }

        String sOutput = channel.sendForResponseNoTags(AbecsCommand.GET_INFO.code, sInput);

        LOG.debug("PP_GetInfo. output=%s", sOutput);

        return sOutput;
    }

    public synchronized String PP_DefineWKPAN(String sInput) throws PPCompException {
        LOG.debug("PP_DefineWKPAN(sInput=%s)", sInput);

        if (!open.get()) {
            throw new PPCompNotOpenException();
        }

        String sOutput = channel.sendForResponseNoTags("DWK", sInput);

        LOG.debug("PP_DefineWKPAN. output=%s", sOutput);

        return sOutput;
    }

    public synchronized void PP_Display(String sMsg) throws PPCompException {
        LOG.debug("PP_Display(sMsg=%s)", sMsg);

        if (!open.get()) {
            throw new PPCompNotOpenException();
        }

        channel.sendForResponseNoTags(AbecsCommand.DISPLAY_CMD.code, sMsg);
    }

    public synchronized void PP_DisplayEx(String sMsg) throws PPCompException {
        LOG.debug("PP_DisplayEx(sMsg=%s)", sMsg);

        if (!open.get()) {
            throw new PPCompNotOpenException();
        }

        channel.sendForResponseNoTags("DEX", sMsg);
    }

    /**
     * Once open, this and PP_GetKey always fail with PPCompInvModelException and send nothing.
     */
    public synchronized void PP_StartGetKey() throws PPCompException {
        LOG.debug("PP_StartGetKey");

        if (!open.get()) {
            throw new PPCompNotOpenException();
        }
        // not supported
        throw new PPCompInvModelException();
    }

    public synchronized int PP_GetKey() throws PPCompException {
        LOG.debug("PP_GetKey");

        if (!open.get()) {
            throw new PPCompNotOpenException();
        }
        // not supported
        throw new PPCompInvModelException();
    }

    /**
     * sInput must be non-null, since its length is read before the open check.
     */
    public synchronized void PP_StartGetPIN(String sInput) throws PPCompException {
        // The input holds the card number and the working key, so only its length is logged.
        LOG.debug("PP_StartGetPIN(sInput length=%d)", sInput.length());

        if (!open.get()) {
            throw new PPCompNotOpenException();
        }

        // lastCommand is set before the send; sendCommand keeps the channel flag set after a
        // successful send, so PP_GetPIN or PP_Abort must follow to release it.
        lastCommand = AbecsCommand.GET_PIN.code;
        channel.sendCommandNoTags(lastCommand, sInput);
    }

    public synchronized String PP_GetPIN() throws PPCompException {
        LOG.debug("PP_GetPIN");

        if (!open.get()) {
            throw new PPCompNotOpenException();
        }

        // Accepts the call only when the latest Start call, not since cleared by PP_Abort, was
        // PP_StartGetPIN.
        if (!lastCommand.equals(AbecsCommand.GET_PIN.code)) {
            throw new PPCompInvCallException();
        }

        // receiveCommand loops until a non-zero result, skipping lone ACK and EOT bytes, and
        // clears the channel flag before the status is checked.
        String sOutput = channel.receiveCommand();

        LOG.debug("PP_GetPIN. output length=%d", sOutput.length());

        return sOutput;
    }

    public synchronized void PP_StartCheckEvent(String sInput) throws PPCompException {
        LOG.debug("PP_StartCheckEvent(sInput=%s)", sInput);

        if (!open.get()) {
            throw new PPCompNotOpenException();
        }
        // Input 1000 is refused before anything is sent, leaving lastCommand unchanged.
        if (sInput.equals("1000")) {
            throw new PPCompInvModelException();
        }

        lastCommand = AbecsCommand.CHECK_EVENT.code;
        channel.sendCommandNoTags(lastCommand, sInput);
    }

    public synchronized String PP_CheckEvent() throws PPCompException {
        LOG.debug("PP_CheckEvent");

        if (!open.get()) {
            throw new PPCompNotOpenException();
        }
        if (!lastCommand.equals(AbecsCommand.CHECK_EVENT.code)) {
            throw new PPCompInvCallException();
        }

        String sOutput = channel.receiveCommand();

        LOG.debug("PP_CheckEvent. output length=%d", sOutput.length());

        return sOutput;
    }

    public synchronized String PP_EncryptBuffer(String sInput) throws PPCompException {
        LOG.debug("PP_EncryptBuffer(sInput=%s)", sInput);

        if (!open.get()) {
            throw new PPCompNotOpenException();
        }

        String sOutput;

        EncryptionRequest req = new EncryptionRequest(sInput);

        // Types 0 and 1 send the caller's input unchanged as a normal command and return the split
        // reply data; any other type takes the ABECS path below.
        if (req.encryptionType == 0 || req.encryptionType == 1) {
            sOutput = channel.sendForResponseNoTags(AbecsCommand.ENCRYPT_BUFFER.code, sInput);
        } else {
            // ABECS encryption
            EncryptionResult res = new EncryptionResult(req.encryptionType, req.timeout, req.data, req.key);

            LOG.debugHex("EBX input", res.getInput(), res.getInput().length);

            byte[] output = new byte[512];
            // This path frames and exchanges the command directly, without splitCommand, so the
            // status and result are read from the raw buffer.
            channel.transceive(CommandChannel.addPacketLayer(
                    CommandChannel.bindCommand(AbecsCommand.ENCRYPT_BUFFER_ABECS.code, new String(res.getInput()), "")),
                    output);
            CommandChannel.LOG.debugHex("output", output, 512);

            // Bytes 4 to 6 are the status digits parsed next: a buffer starting 0x16, a
            // 3-character name, then 000 reports code 0.
            LOG.debugHex("EBX output", output, 512);

            // the reply's status follows 0x16 and the command name
            PPCompException.set(Integer.parseInt(new String(output, 4, 3, StandardCharsets.ISO_8859_1)));

            // the result is carried in the 804E tag: 2 bytes of length followed by the value
            String s = HexUtil.bytesToHex(output);
            // The response is scanned as a hex string, at byte boundaries only, so the tag can
            // still match inside other data. If the tag is absent, encryptedData is returned
            // unchanged.
            int start = s.indexOf("804E");
            // A match at an odd index straddles two bytes, so the search resumes one character
            // later; -1 and 0 end the loop. For bytes 08 04 E0 the hex 0804E0 has 804E at index 1,
            // which is skipped.
            while (start > 0 && start % 2 != 0) {
                start = s.indexOf("804E", start + 1);
            }
            // The scan covers all 512 bytes of the buffer, not only the received length.
            if (start >= 0) {
                // The two bytes after the tag are read as 4 hex digits giving the length in bytes;
                // 804E0004AABBCCDD gives len 4 and keeps the 8 characters AABBCCDD.
                int len = Integer.parseInt(s.substring(start + 4, start + 8), 16);
                res.encryptedData = s.substring(start + 8, start + 8 + len * 2);
            }

            sOutput = res.encryptedData;
        }

        LOG.debug("PP_EncryptBuffer. output=%s", sOutput);

        return sOutput;
    }

    public synchronized String PP_GetDUKPT(String sInput) throws PPCompException {
        LOG.debug("PP_GetDUKPT(sInput=%s)", sInput);

        if (!open.get()) {
            throw new PPCompNotOpenException();
        }

        String sOutput = channel.sendForResponseNoTags(AbecsCommand.GET_DUKPT.code, sInput);

        LOG.debug("PP_GetDUKPT. output=%s", sOutput);

        return sOutput;
    }

    public synchronized void PP_StartChipDirect(String sInput) throws PPCompException {
        LOG.debug("PP_StartChipDirect(sInput=%s)", sInput);

        if (!open.get()) {
            throw new PPCompNotOpenException();
        }

        lastCommand = AbecsCommand.CHIP_DIRECT.code;
        channel.sendCommandNoTags(lastCommand, sInput);
    }

    public synchronized String PP_ChipDirect() throws PPCompException {
        LOG.debug("PP_ChipDirect");

        if (!open.get()) {
            throw new PPCompNotOpenException();
        }

        if (!lastCommand.equals(AbecsCommand.CHIP_DIRECT.code)) {
            throw new PPCompInvCallException();
        }

        try {
            String sOutput = channel.receiveCommand();

            LOG.debug("PP_ChipDirect. output=%s", sOutput);

            return sOutput;
        } catch (PPCompNoCardException ex) {
            runNativeLoop();

            throw ex;
        }
    }

    public synchronized void PP_StartRemoveCard(String sMsg) throws PPCompException {
        LOG.debug("PP_StartRemoveCard(sMsg=%s)", sMsg);

        if (!open.get()) {
            throw new PPCompNotOpenException();
        }

        lastCommand = AbecsCommand.REMOVE_CARD.code;
        channel.sendCommandNoTags(lastCommand, sMsg);
    }

    public synchronized void PP_RemoveCard() throws PPCompException {
        LOG.debug("PP_RemoveCard");

        if (!open.get()) {
            throw new PPCompNotOpenException();
        }

        if (!lastCommand.equals(AbecsCommand.REMOVE_CARD.code)) {
            throw new PPCompInvCallException();
        }

        // Only the status matters here; the reply data is discarded.
        channel.receiveCommand();
    }

    public synchronized void PP_StartGenericCmd(String sInput) throws PPCompException {
        LOG.debug("PP_StartGenericCmd(sInput=%s)", sInput);

        if (!open.get()) {
            throw new PPCompNotOpenException();
        }

        lastCommand = AbecsCommand.GENERIC_CMD.code;
        channel.sendCommandNoTags(lastCommand, sInput);
    }

    public synchronized String PP_GenericCmd() throws PPCompException {
        LOG.debug("PP_GenericCmd");

        if (!open.get()) {
            throw new PPCompNotOpenException();
        }

        if (!lastCommand.equals(AbecsCommand.GENERIC_CMD.code)) {
            throw new PPCompInvCallException();
        }

        String sOutput = channel.receiveCommand();

        LOG.debug("PP_GenericCmd. output=%s", sOutput);

        return sOutput;
    }

    public synchronized void PP_StartGetCard(String sInput) throws PPCompException {
        LOG.debug("PP_StartGetCard(sInput=%s)", sInput);

        if (!open.get()) {
            throw new PPCompNotOpenException();
        }

        lastCommand = AbecsCommand.GET_CARD.code;
        channel.sendCommandNoTags(lastCommand, sInput);
    }

    public synchronized String PP_GetCard() throws PPCompException {
        LOG.debug("PP_GetCard");

        if (!open.get()) {
            throw new PPCompNotOpenException();
        }

        if (!lastCommand.equals(AbecsCommand.GET_CARD.code)) {
            throw new PPCompInvCallException();
        }

        String sOutput = channel.receiveCommand();

        // The reply holds the card number and the tracks, so only its length is logged.
        LOG.debug("PP_GetCard. output length=%d", sOutput.length());

        return sOutput;
    }

    public synchronized void PP_ResumeGetCard() throws PPCompException {
        LOG.debug("PP_ResumeGetCard");

        if (!open.get()) {
            throw new PPCompNotOpenException();
        }

        // Sends GET_CARD again with empty data, which bindCommand reduces to the bare name, and
        // re-arms lastCommand so PP_GetCard accepts the next reply.
        lastCommand = AbecsCommand.GET_CARD.code;
        channel.sendCommandNoTags(lastCommand, "");
    }

    public synchronized void PP_ChangeParameter(String sInput) throws PPCompException {
        LOG.debug("PP_ChangeParameter(sInput=%s)", sInput);

        if (!open.get()) {
            throw new PPCompNotOpenException();
        }

        channel.sendForResponseNoTags(AbecsCommand.CHANGE_PARAMETER.code, sInput);
    }

    public synchronized void PP_StartGoOnChip(String sInput, String asTag0, String asTag1) throws PPCompException {
        // The input holds the working key, so only the tag lists are logged.
        LOG.debug("PP_StartGoOnChip :: [%s] [%s]", asTag0, asTag1);

        if (!open.get()) {
            throw new PPCompNotOpenException();
        }

        lastCommand = AbecsCommand.GO_ON_CHIP.code;
        // nTag0[3] + asTag0 + nTag1[3] + asTag1
        String tags = String.format(Locale.US, "%03d%s%03d%s", asTag0.length(), asTag0, asTag1.length(), asTag1);
        // With asTag0 9F26 and empty asTag1 the tags are 0049F26000. bindCommand appends tags only
        // when sInput is non-empty, so empty input sends the name alone.
        channel.sendCommand(lastCommand, sInput, tags);
    }

    public synchronized String PP_GoOnChip() throws PPCompException {
        LOG.debug("PP_GoOnChip");

        if (!open.get()) {
            throw new PPCompNotOpenException();
        }

        if (!lastCommand.equals(AbecsCommand.GO_ON_CHIP.code)) {
            throw new PPCompInvCallException();
        }

        String sOutput = channel.receiveCommand();

        LOG.debug("PP_GoOnChip. output length=%d", sOutput.length());

        return sOutput;
    }

    public synchronized String PP_FinishChip(String sInput, String asTag) throws PPCompException {
        LOG.debug("PP_FinishChip :: [%s] [%s]", sInput, asTag);

        if (!open.get()) {
            throw new PPCompNotOpenException();
        }

        // nTag[3] + asTag
        String tags = String.format(Locale.US, "%03d", asTag.length()) + asTag;
        // With asTag 95 the tags are 00295; this is one complete exchange, so lastCommand is
        // neither checked nor changed.
        String sOutput = channel.sendForResponse(AbecsCommand.FINISH_CHIP.code, sInput, tags);

        LOG.debug("PP_FinishChip. output=%s", sOutput);

        return sOutput;
    }

    /**
     * Init, record and end are each one complete exchange; nothing here checks that they come in
     * that order.
     */
    public synchronized void PP_TableLoadInit(String sInput) throws PPCompException {
        LOG.debug("PP_TableLoadInit(sInput=%s)", sInput);

        if (!open.get()) {
            throw new PPCompNotOpenException();
        }

        channel.sendForResponseNoTags(AbecsCommand.TABLE_LOAD_INIT.code, sInput);
    }

    public synchronized void PP_TableLoadRec(String sInput) throws PPCompException {
        LOG.debug("PP_TableLoadRec(sInput=%s)", sInput);

        if (!open.get()) {
            throw new PPCompNotOpenException();
        }

        channel.sendForResponseNoTags(AbecsCommand.TABLE_LOAD_REC.code, sInput);
    }

    public synchronized void PP_TableLoadEnd() throws PPCompException {
        LOG.debug("PP_TableLoadEnd");

        if (!open.get()) {
            throw new PPCompNotOpenException();
        }

        channel.sendForResponseNoTags(AbecsCommand.TABLE_LOAD_END.code, "");
    }

    public synchronized String PP_GetTimeStamp(String sInput) throws PPCompException {
        LOG.debug("PP_GetTimeStamp(sInput=%s)", sInput);

        if (!open.get()) {
            throw new PPCompNotOpenException();
        }

        String sOutput = channel.sendForResponseNoTags(AbecsCommand.GET_TIME_STAMP.code, sInput);

        LOG.debug("PP_GetTimeStamp. output=%s", sOutput);

        return sOutput;
    }


    /**
     * Goes straight to the native library, with no open check and no channel exchange;
     * PP_SetGPinTout works the same way.
     */
    public synchronized void PP_SelectLanguage(LANGUAGE language) {
        LOG.debug("PP_SelectLanguage :: %s", language);

        PPCompNative.selectLanguage(language.getValue());
    }

    public void PP_SetDspCallbacks(IPPCompDSPCallbacks callbacks) throws PPCompException {
        LOG.debug("PP_SetDspCallbacks");

        if (callbacks == null) {
            throw new PPCompInvParamException();
        }

        // Only the holder's field changes; the holder itself is the object given to the pinpad
        // library in the constructor.
        callbackHolder.callbacks = callbacks;
    }

    /**
     * Needs no open device and no lock; the string comes from Info, not from the pinpad channel.
     */
    public String PP_GetVersion() {
        LOG.debug("PP_GetVersion");

        String res = Info.getInfo(0x8009);

        LOG.debug("PP_GetVersion. output=%s", res);
        return res;
    }

    public synchronized void PP_SetGPinTout(int sec) throws PPCompException {
        LOG.debug("PP_SetGPinTout :: %d", sec);

        PPCompNative.setPinTimeout(sec);
    }

    public synchronized String PP_GetCtlsVersion() throws PPCompException {
        LOG.debug("PP_GetCtlsVersion");

        if (!open.get()) {
            throw new PPCompNotOpenException();
        }

        // Needs the open flag but no channel exchange; the native call supplies the string.
        String sOutput = PPCompNative.getCTLSVersion();

        LOG.debug("PP_GetCtlsVersion. output=%s", sOutput);
        return sOutput;
    }

    public synchronized String PP_GetParameter(String sInput) throws PPCompException {
        LOG.debug("PP_GetParameter(sInput=%s)", sInput);

        if (!open.get()) {
            throw new PPCompNotOpenException();
        }

        String sOutput = PPCompNative.getParameter(sInput);

        // first 4 characters hold the result code
        int res = Integer.parseInt(sOutput.substring(0, 4));

        LOG.debug("PP_GetParameter. res=%d", res);

        // For a native result 0000ABC, code 0 is reported and ABC is returned.
        PPCompException.set(res);

        LOG.debug("PP_GetParameter. output=%s", sOutput.substring(4));

        return sOutput.substring(4);
    }

    /**
     * Called only from PP_ChipDirect after a no-card error, while that method already holds this
     * monitor.
     */
    private synchronized void runNativeLoop() {
        PPCompNative.runLoop();
    }

}
