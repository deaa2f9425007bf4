/*
 * Exposes a static contactless-card interface over the device's NFC reader, LEDs, buzzer and EMV
 * library. Callers power the reader and call startTransaction, which clears library tables and
 * shared state. They then register applications and tag data through defApp and defData, and call
 * processTransaction. That method builds one parameter TLV per application, starts the library
 * with emvTransaction as its callback object and blocks until the shared state machine reaches
 * online processing. getResult, getData and completeTransaction then read or finish the same
 * transaction. All state (tag store, application list, selected candidate, EmvResult) is static,
 * so every caller shares one transaction. activate and sendAPDU give raw card access outside that
 * flow.
 */
package br.com.talrezo.gpos720.emv;

import androidx.annotation.Keep;

import br.com.talrezo.gpos720.DeviceManager;
import br.com.talrezo.gpos720.HexUtil;
import br.com.talrezo.gpos720.IndentLogger;
import br.com.talrezo.gpos720.Info;

import com.ftpos.library.smartpos.bean.CAmexBean;
import com.ftpos.library.smartpos.bean.CDiscoverBean;
import com.ftpos.library.smartpos.bean.CMastercardBean;
import com.ftpos.library.smartpos.bean.CVisaBean;
import com.ftpos.library.smartpos.bean.DefaultParamsBean;
import com.ftpos.library.smartpos.emv.Amount;
import com.ftpos.library.smartpos.emv.CAPublicKeyInfo;
import com.ftpos.library.smartpos.emv.TransRequest;
import com.ftpos.library.smartpos.nfcreader.OnNfcReaderCallback;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"SpellCheckingInspection", "unused"})
public class HCLESS {
    // Package-visible so NFCCallback, nested below, logs through the same indented logger.
    static final IndentLogger  log        = new IndentLogger(HCLESS.class.getSimpleName());
    private static final DeviceManager deviceManager   = DeviceManager.getInstance();
    // Terminal-level tag values written by setTlvTag. They are read back as hex strings when the
    // kernel beans and default parameters are built, and startTransaction clears them.
    private static final TlvStore      tlvStore        = new TlvStore();
    private static final EmvStateMachine emvStateMachine = EmvStateMachine.getInstance();
    // Set by activate and cleared on the reader's callback thread by onSwipeCard. It is volatile
    // so the polling loop in activate sees that change.
    static volatile boolean activating;
    // Set from powerOn's argument and cleared by powerOff and startTransaction. When true,
    // completeTransaction relights the LEDs and signals the outcome itself.
    private static boolean secondTap;
    // Computed by startTransaction from the previous transaction's error and kernel. It is then
    // handed to setSeePhoneContinueTrans in processTransaction.
    private static boolean seePhoneFlag;
    // Last ATR delivered by the reader callback. resetNfcSession clears it before each new one is
    // stored.
    static byte[]  atr;

    // Applications in defApp call order. processTransaction loads them in this order, and
    // selectFinalApp matches the final AID against them.
    private static final List<AidEntry>             apps        = new ArrayList<>();
    // Stays null until selectFinalApp matches the final AID. getResult, getData and
    // startTransaction read its fields, so they expect a transaction that reached final selection.
    private static       Candidate                  selectedApp = null;

    static       final EmvResult      emvResult      = EmvResult.getInstance();
    // Passed to startEMV as the callback object. It also supplies the amounts used by
    // processTransaction and applyTransactionQualifier.
    private static final EMVTransaction emvTransaction = new EMVTransaction(tlvStore, emvStateMachine, emvResult,true);

    private HCLESS() {}

    @Keep
    public static String getVersion(byte appType) {
        String version = "";
        // Maps appType 1 to 5 to an info id, and the ids are not in appType order: 2 reads 0x8013
        // and 3 reads 0x8012. Any other appType returns an empty string without logging.
        switch (appType) {
            case 1:
                version = Info.getInfo(0x8011);
                break;
            case 2:
                version = Info.getInfo(0x8013);
                break;
            case 3:
                version =  Info.getInfo(0x8012);
                break;
            case 4:
                version =  Info.getInfo(0x8014);
                break;
            case 5:
                version =  Info.getInfo(0x8015);
                break;
            default:
                return "";
        }
        log.debug("version = [%s]", version);
        return version;
    }

    @Keep
    @SuppressWarnings("used")
    public static int powerOn(boolean ptEntryMode) {
        log.debug("powerOn :: secondTap = %b", ptEntryMode);
        // The argument only sets secondTap; it does not change how the reader is opened. secondTap
        // stays set even if the reader check below fails.
        secondTap = ptEntryMode;
        // Both checkNFCCardreader and mifarePowerOn must return 0. Any other value returns -3
        // without touching the LEDs.
        int ret = deviceManager.getNfcReader().checkNFCCardreader();
        log.debug("powerOn :: checkNFCCardreader = %d", ret);
        if (ret != 0) {
            return -3;
        }

        ret = deviceManager.getNfcReader().mifarePowerOn();
        log.debug("powerOn :: ret = %d", ret);
        if (ret != 0) {
            return -3;
        }

        // Once the field is up, only the blue LED is lit.
        setLED(true, false, false, false);

        return 0;
    }

    @Keep
    @SuppressWarnings("used")
    public static void powerOff() {
        int ret = deviceManager.getNfcReader().close();
        log.debug("powerOff :: close = %d", ret);
        // LEDs are switched off only when close returns 0, but secondTap is reset either way.
        if (ret == 0) {
            setLED(false, false, false, false);
        }
        secondTap = false;
    }

    @Keep
    @SuppressWarnings("used")
    public static int checkCard() {
        int ret = deviceManager.getNfcReader().checkNFCCardreader();
        log.debug("checkCard :: checkNFCCardreader = %d", ret);
        // The checkNFCCardreader result is only logged and then overwritten. The answer comes from
        // isExist alone: 0 when a card is present, -21 otherwise.
        if (deviceManager.getNfcReader().isExist()) {
            log.debug("checkCard :: card present");
            ret = 0;
        }
        else {
            log.debug("checkCard :: no card");
            ret = -21;
        }
        return ret;
    }

    @Keep
    @SuppressWarnings("used")
    public static void startTransaction() {
        log.debug("startTransaction");
        // Field intensity is set first, and its return value is only logged.
        int ret = deviceManager.getDevice().setNfcFieldIntensity(1, 2);
        log.debug("setNfcFieldIntensity = %d", ret);
        // When the state machine reports a session still under way (isPending for APP_INITIAL and
        // isAhead of KNL_END_PROCESS), stopEMV is called. The method then waits up to 100 ms for
        // KNL_END_PROCESS before any table is touched.
        if (emvStateMachine.isPending(EmvState.EMV_STATE_APP_INITIAL)) {
            if (emvStateMachine.isAhead(EmvState.EMV_STATE_KNL_END_PROCESS)) {
                log.debug("stopEMV");
                deviceManager.getEmv().stopEMV();
                emvStateMachine.awaitState(EmvState.EMV_STATE_KNL_END_PROCESS, 100);
            }
        }
        // Each of the six library tables is called with mode 2 and no data. The local application
        // list and tag store are then cleared, so nothing loaded for the last transaction carries
        // over. processTransaction and defData later load entries with mode 0.
        deviceManager.getEmv().manageEmvAppParameters(2, null);
        deviceManager.getEmv().manageEmvclAppParameters(2, null);
        deviceManager.getEmv().manageCAPubKey(2, null);
        deviceManager.getEmv().manageDRL(2, null);
        deviceManager.getEmv().setCRL(2, null);
        deviceManager.getEmv().setExceptionList(2, null);
        apps.clear();
        tlvStore.clear();
        emvStateMachine.setState(EmvState.EMV_STATE_APP_INITIAL);
        // This must run before emvResult.reset and before selectedApp is cleared, because it reads
        // the previous transaction's errorCode and kernel. It is true only when that errorCode was
        // -0x5E and the kernel was "04".
        seePhoneFlag = (emvResult.errorCode == -0x5E && selectedApp.kernelVersion.equals("04"));
        emvResult.reset();
        secondTap = false;
        selectedApp = null;
    }

    @Keep
    @SuppressWarnings("used")
    public static void defApp(int ref, byte[] aid, int refData) {
        log.debug("defApp :: ref = [%X] refData = [%X]", ref, refData);
        log.debugHex("aid", aid, aid.length);
        // Each call appends, so a repeated ref or AID is kept twice. The AID is stored as hex text
        // because selectFinalApp matches it as a substring. The kernel processTransaction switches
        // on comes later, from defData tag 0xDF14.
        apps.add(new AidEntry(ref, HexUtil.bytesToHex(aid), refData));
    }

    @Keep
    @SuppressWarnings("used")
    public static int defData(int refData, int tag, byte[] data) {
        log.debug("defData :: tag = [%X] refData = %d", tag, refData);
        log.debugHex("data", data, data.length);
        // Terminal-level tags go to the library and the shared tlvStore through setTlvTag. 0x1F01
        // loads a CA key. Every other tag is stored on the application whose refData matches.
        switch (tag) {
            case 0x81:
            case 0x9a:
            case 0x9c:
            case 0x5f36:
            case 0x9f02:
            case 0x9f03:
            case 0x9f15:                // Merchant Category Code
            case 0x9f16:                // Merchant Identifier
            case 0x9f1c:                // Terminal Identifier
            case 0x9f21:
            case 0x9f35:
                return setTlvTag(tag, data);
            case 0x1f01:                // CA public key
                if (data == null) {
                    return -1;
                }
                log.debugHex("loadCAPK", data, data.length);
                // Blobs shorter than 28 or longer than 279 bytes are refused with -1 before any
                // parsing.
                if (data.length < 28 || data.length > 279) {
                    return -1;
                }
                // Layout read here: RID in bytes 0-4, key index at byte 5, modulus length at byte
                // 6, modulus from byte 7, then the exponent length and the exponent. For example,
                // a 128-byte modulus gives modIndex 7, its exponent length at byte 135 and
                // expIndex 136.
                byte[] rid = Arrays.copyOfRange(data, 0, 5);
                log.debugHex("rid", rid, rid.length);
                byte[] index = new byte[1];
                index[0] = data[5];
                log.debugHex("index", index, index.length);
                int modLen = 0x00ff & data[1 + rid.length];
                int expLen = 0x00ff & data[2 + rid.length + modLen];
                int modIndex = 1 + rid.length + 1;
                int expIndex = modIndex + modLen + 1;
                log.debug("modIndex = %d expIndex = %d modLen = %d expLen = %d", modIndex, expIndex, modLen, expLen);
                byte[] mod = Arrays.copyOfRange(data, modIndex, modLen + modIndex);
                log.debugHex("module:", mod, mod.length);
                byte[] exp = Arrays.copyOfRange(data, expIndex, expLen + expIndex);
                log.debugHex("exponent:", exp, exp.length);
                CAPublicKeyInfo capkInfo = new CAPublicKeyInfo();
                capkInfo.setRid(rid);
                capkInfo.setIndex(index[0]);
                capkInfo.setPubKey(mod);
                capkInfo.setExponent(exp);
                capkInfo.setDigestFlag((byte) 0x00);
                // Any non-zero library result is reported as -3.
                int ret = deviceManager.getEmv().manageCAPubKey(0, capkInfo);
                log.debug("manageCAPubKey = %d", ret);
                return (ret == 0) ? 0 : -3;
           default:
                // When no registered application has this refData, -3 is returned, so defApp for
                // that refData must be called first.
                AidEntry aid = null;
                for (AidEntry entry : apps) {
                    // Parameters for an application are matched by refData, not by ref, so
                    // two applications sharing a refData value will both be updated through the
                    // first one.
                    if (entry.refData == refData) {
                        aid = entry;
                        break;
                    }
                }
                if (aid == null) {
                    return -3;
                }
                log.debug("ref app = %d", aid.ref);
                switch (tag) {
                    // Only the first 0x9F09 for an application is stored. A later one is accepted
                    // with 0 but ignored.
                    case 0x9f09:
                        if (!aid.tlvStore.contains(tag)) {
                            break;
                        }
                        return 0;
                    case 0xdf14: {          // kernel selection flag
                        // The raw flag byte is kept for getData 0xDF14 and is not put in the
                        // application's tag store. Its value picks the kernel: for example, 0x34
                        // gives "02", and any unlisted byte gives "01", which processTransaction
                        // skips.
                        aid.flags = data[0];
                        switch (data[0]) {
                            case 0x31:
                            case 0x32:
                                aid.kernelVersion = "03";           // paywave
                                break;
                            case 0x33:
                            case 0x34:
                            case 0x10:
                                aid.kernelVersion = "02";           // paypass
                                break;
                            case 0x35:
                            case 0x36:
                                aid.kernelVersion = "04";           // amex
                                break;
                            case 0x38:
                            case 0x39:
                                aid.kernelVersion = "06";           // discover
                                break;
                            default:
                                aid.kernelVersion = "01";           // emv
                                break;
                        }
                        return 0;
                    }
                }
                // Stored as hex text. selectFinalApp later pushes every one of these values to the
                // library through setTlvTag for the application it selects.
                aid.tlvStore.put(tag, HexUtil.bytesToHex(data));
                return 0;
        }
    }

    @Keep
    @SuppressWarnings("used")
    public static int processTransaction(byte[] label) {
        log.debug("processTransaction");
        // Blanked with spaces so that, when no application is selected, the caller gets a
        // space-filled label.
        Arrays.fill(label, (byte) ' ');

        setLED(true, true, false, false);

        // Each application becomes one contactless parameter TLV for its kernel. Kernel "01" or
        // any unlisted value is logged and skipped.
        for (AidEntry app : apps) {
            byte[] tlv = null;
            switch (app.kernelVersion) {
                default:
                    log.debug("kernel invalido = %s", app.kernelVersion);
                    continue;
                case "02": {
                    log.debug("getMastercardBean app ref = %d", app.ref);
                    // Values come from two stores: per-application tags from app.tlvStore, and
                    // terminal tags (currency exponent, transaction type, merchant and terminal
                    // ids, terminal type) from the shared tlvStore that defData fills.
                    TlvStore aid = app.tlvStore;
                    CMastercardBean cbean = new CMastercardBean(app.aid);
                    cbean.setmASI_1F14("00");
                    cbean.setmKernelID_1F60(app.kernelVersion);
                    cbean.setmTransCurrencyCode_5F2A(aid.get(0x5f2a));
                    cbean.setmTransCurrencyExponent_5F36(tlvStore.get(0x5f36));
                    cbean.setmTransType_9C(tlvStore.get(0x9c));
                    cbean.setmAppVersionNumber_9F09(aid.get(0x9f09));
                    cbean.setmMerchantCategoryCode_9F15(tlvStore.get(0x9f15));
                    cbean.setmMerchantID_9F16(tlvStore.get(0x9f16));
                    cbean.setmTerminalCountryCode_9F1A(aid.get(0x9f1a));
                    cbean.setmTerminalID_9F1C(tlvStore.get(0x9f1c));
                    cbean.setmIFDSerial_9F1E(deviceManager.getEmv().getDefaultIFDSerial());
                    cbean.setmTerminalCapabilities_9F33(aid.get(0x9f33));
                    cbean.setmTerminalType_9F35(tlvStore.get(0x9f35));
                    cbean.setmAdditionalTerminalCapabilities_9F40(aid.get(0x9f40));
                    // Two fields are cut from the application's 0x9F33 hex text: characters 0-1
                    // are its first byte and characters 4-5 its third. For example, "E0F8C8" gives
                    // "E0" here and "C8" for the security capability.
                    cbean.setmCardDataInputCapability_DF8117(aid.get(0x9f33).substring(0, 2));
                    cbean.setmCVMCapability_Required_DF8118(aid.get(0xdf8118));
                    cbean.setmCVMCapability_NotRequired_DF8119(aid.get(0xdf8119));
                    cbean.setmKernelConfiguration_DF811B(aid.get(0xdf811b));
                    cbean.setmSecurityCapability_DF811F(aid.get(0x9f33).substring(4, 6));
                    cbean.setmTerminalActionCodeDefault_DF8120(aid.get(0xdf8120));
                    cbean.setmTerminalActionCodeDenial_DF8121(aid.get(0xdf8121));
                    cbean.setmTerminalActionCodeOnline_DF8122(aid.get(0xdf8122));
                    // Limits are kept as hex of the bytes defData received and pass through
                    // toPackedBcd on their way into the bean.
                    cbean.setmReaderContactlessFloorLimit_DF8123(HexUtil.toPackedBcd(aid.get(0xdf8123)));
                    cbean.setmNoOndeviceCVMTransactionLimit_DF8124(HexUtil.toPackedBcd(aid.get(0xdf8124)));
                    cbean.setmOndeviceCVMTransactionLimit_DF8125(HexUtil.toPackedBcd(aid.get(0xdf8125)));
                    cbean.setmCVMRequiredLimit_DF8126(HexUtil.toPackedBcd(aid.get(0xdf8126)));
                    // Among the four kernels, only this bean also receives every per-application
                    // tag, as extra TLV data.
                    cbean.setmExtraTags(aid.buildTlv());
                    tlv = cbean.toTlvByteArray();
                    break;
                }
                case "03": {
                    log.debug("getVisaBean app ref = %d", app.ref);
                    TlvStore aid = app.tlvStore;
                    CVisaBean cbean = new CVisaBean(app.aid);
                    cbean.setmASI_1F14("00");
                    cbean.setmZeroAmountAllowed_1F33(aid.get(0xdf13));
                    cbean.setmKernelID_1F60(app.kernelVersion);
                    cbean.setmTransCurrencyCode_5F2A(aid.get(0x5f2a));
                    cbean.setmTransCurrencyExponent_5F36(tlvStore.get(0x5f36));
                    cbean.setmTransType_9C(tlvStore.get(0x9c));
                    cbean.setmTerminalCountryCode_9F1A(aid.get(0x9f1a));
                    cbean.setmIFDSerial_9F1E(deviceManager.getEmv().getDefaultIFDSerial());
                    cbean.setmTerminalType_9F35(tlvStore.get(0x9f35));
                    // The TTQ is taken from the application's 0x9F66. applyTransactionQualifier
                    // then ORs in amount-dependent bits before the bytes are hex-encoded for the
                    // bean, so the result depends on the amount already set.
                    byte[] ttq = HexUtil.hexToBytes(aid.get(0x9f66));
                    applyTransactionQualifier(ttq, aid);
                    cbean.setmTerminalTransactionQualifier_9F66(HexUtil.bytesToHex(ttq));
                    cbean.setmReaderContactlessFloorLimit_DF8123(HexUtil.toPackedBcd(aid.get(0xdf8123)));
                    cbean.setmReaderContactlessTransactionLimit_DF8124(HexUtil.toPackedBcd(aid.get(0xdf8124)));
                    cbean.setmCVMRequiredLimit_DF8126(HexUtil.toPackedBcd(aid.get(0xdf8126)));
                    tlv = cbean.toTlvByteArray();
                    break;
                }
                case "04": {
                    log.debug("getAmexBean app ref = %d", app.ref);
                    TlvStore aid = app.tlvStore;
                    CAmexBean cbean = new CAmexBean(app.aid);
                    // The action-code setters take 1F04 to 1F06 but read the same 0xDF8120 to
                    // 0xDF8122 values as kernel "02".
                    cbean.setTerminalActionCodeDefault_1F04(aid.get(0xdf8120));
                    cbean.setTerminalActionCodeDenial_1F05(aid.get(0xdf8121));
                    cbean.setTerminalActionCodeOnline_1F06(aid.get(0xdf8122));
                    cbean.setASI_1F14("00");
                    cbean.setKernelID_1F60(app.kernelVersion);
                    cbean.setTransCurrencyCode_5F2A(aid.get(0x5f2a));
                    cbean.setTransCurrencyExponent_5F36(tlvStore.get(0x5f36));
                    cbean.setTransType_9C(tlvStore.get(0x9c));
                    cbean.setAppVersionNumber_9F09(aid.get(0x9f09));
                    cbean.setTerminalCountryCode_9F1A(aid.get(0x9f1a));
                    cbean.setIFDSerial_9F1E(deviceManager.getEmv().getDefaultIFDSerial());

                    cbean.setTerminalCapabilities_9F33(aid.get(0x9f33));
                    cbean.setTerminalType_9F35(tlvStore.get(0x9f35));
                    cbean.setAdditionalTerminalCapabilities_9F40(aid.get(0x9f40));
                    cbean.setContactlessReaderCapabilities_9F6D(aid.get(0x9f6d));
                    cbean.setEnhancedContactlessReaderCapabilities_9F6E(aid.get(0x9f6e));
                    cbean.setReaderContactlessFloorLimit_DF8123(HexUtil.toPackedBcd(aid.get(0xdf8123)));
                    cbean.setReaderContactlessTransactionLimit_DF8124(HexUtil.toPackedBcd(aid.get(0xdf8124)));
                    cbean.setCVMRequiredLimit_DF8126(HexUtil.toPackedBcd(aid.get(0xdf8126)));
                    tlv = cbean.toTlvByteArray();
                    break;
                }
                case "06": {
                    log.debug("getDiscoverBean app ref = %d", app.ref);
                    TlvStore aid = app.tlvStore;
                    // Unlike the other three beans, no currency exponent is set here. The TTQ is
                    // handled the same way as for kernel "03".
                    CDiscoverBean cbean = new CDiscoverBean(app.aid);
                    cbean.setASI_1F14("00");
                    cbean.setKernelID_1F60(app.kernelVersion);
                    cbean.setTransCurrencyCode_5F2A(aid.get(0x5f2a));
                    cbean.setTransType_9C(tlvStore.get(0x9c));
                    cbean.setAppVersionNumber_9F09(aid.get(0x9f09));
                    cbean.setMerchantCategoryCode_9F15(tlvStore.get(0x9f15));
                    cbean.setTerminalCountryCode_9F1A(aid.get(0x9f1a));
                    cbean.setIFDSerial_9F1E(deviceManager.getEmv().getDefaultIFDSerial());
                    cbean.setTerminalType_9F35(tlvStore.get(0x9f35));
                    byte[] ttq = HexUtil.hexToBytes(aid.get(0x9f66));
                    applyTransactionQualifier(ttq, aid);
                    cbean.setTerminalTransactionQualifier_9F66(HexUtil.bytesToHex(ttq));
                    cbean.setReaderContactlessFloorLimit_DF8123(HexUtil.toPackedBcd(aid.get(0xdf8123)));
                    cbean.setReaderContactlessTransactionLimit_DF8124(HexUtil.toPackedBcd(aid.get(0xdf8124)));
                    cbean.setCVMRequiredLimit_DF8126(HexUtil.toPackedBcd(aid.get(0xdf8126)));
                    tlv = cbean.toTlvByteArray();
                    break;
                }
            }
            // Skipped kernels leave tlv null and load nothing. The library's return is only
            // logged, so a rejected application does not stop the loop.
            if (tlv != null) {
                int ret = deviceManager.getEmv().manageEmvclAppParameters(0, tlv);
                log.debug("manageEmvclAppParameters = %d", ret);
                log.debugHex("tlv", tlv, tlv.length);
            }
        }
        DefaultParamsBean defParamsBean = new DefaultParamsBean();
        defParamsBean.setmAdditionalTerminalCapabilities_9F40(tlvStore.get(0x9f40));
        defParamsBean.setmTerminalType_9F35(tlvStore.get(0x9f35));
        String ifdSerial = Info.getInfo(0x8001);
        if (ifdSerial != null) {
            // Keeps the last eight characters of the serial. For a 12-character serial, max(12, 8)
            // - 8 = 4, so characters 4 to 11 remain.
            ifdSerial = ifdSerial.substring(Math.max(ifdSerial.length(), 8) - 8);
            defParamsBean.setmIFDSerial_9F1E(ifdSerial);
        }
        try {
            // A NullPointerException while building the bytes returns -1, and a null result
            // returns -3. The result of setDefaultAppParameters itself is only logged.
            byte[] defParamBytes = defParamsBean.toTlvByteArray();
            if (defParamBytes == null) {
                return -3;
            }
            int ret = deviceManager.getEmv().setDefaultAppParameters(defParamBytes);
            log.debug("setDefaultAppParameters = %d", ret);
        } catch (NullPointerException ex) {
            log.debug(ex.getMessage());
            return -1;
        }
        // Tag 0x9C is held as hex text but parsed as decimal, so "20" becomes 20, not 0x20.
        int trnTypeInt = Integer.parseInt(tlvStore.get(0x9c));
        log.debug("trnTypeInt = %d", trnTypeInt);
        TransRequest transRequest = new TransRequest(trnTypeInt);
        // Card type 2 is set and every step callback is requested, so the library calls back into
        // emvTransaction at each stage. seePhoneFlag carries the previous transaction's result
        // into this one.
        transRequest.setCardType(2);
        transRequest.setEnableAppSelectCallback(true);
        transRequest.setFinalSelectCallback(true);
        transRequest.setGetProcessOptionCallback(true);
        transRequest.setReadRecordCallback(true);
        transRequest.setOfflineDataAuthenticationCallback(true);
        transRequest.setProcessLimitCallback(true);
        transRequest.setCardHolderVerfyCallback(true);
        transRequest.setTerminalRiskCallback(true);
        transRequest.setTerminalActionAnalysisCallback(true);
        transRequest.setIssuerAuthenticationCallback(true);
        transRequest.setSeePhoneContinueTrans(seePhoneFlag);
        transRequest.setMaxTimeoutEMVThreadWait(300);

        // Amounts are read from the same source applyTransactionQualifier used for the TTQs above.
        Amount amount = emvTransaction.readAmounts();
        deviceManager.getEmv().startEMV(amount, transRequest, emvTransaction);
        emvStateMachine.setState(EmvState.EMV_STATE_APP_INIT_PROCESS);
        log.debug("processTransaction :: wait for state");
        // startTransaction runs the kernel asynchronously; this blocks for up to 5000 ms until it
        // reaches online processing. The callbacks set selectedApp and the decision.
        emvStateMachine.awaitState(EmvState.EMV_STATE_KNL_ONLINE_PROCESS, 5000);
        log.debug("processTransaction :: end process");
        int ret;
        // selectedApp stays null when no final AID matched a registered application before the
        // wait ended; the result is then -0x55.
        if (selectedApp != null) {
            ret = emvResult.outcome;
            // Copies min(16, selectData length) bytes into label, so label must be at least that
            // long. Bytes beyond the copy keep their spaces.
            System.arraycopy(selectedApp.selectData, 0, label, 0, Math.min(16, selectedApp.selectData.length));
        }
        else {                // nenhum aplicativo compativel encontrado
            ret = -0x55;
        }
        // Beeps and LEDs follow the raw outcome here, before endTransaction may replace it with a
        // recorded error code.
        signalOutcome(ret);
        return endTransaction(ret);
    }

    @Keep
    @SuppressWarnings("used")
    public static int getResult(byte[] result) {
        // Holds the first three bytes of the 0x9F34 CVM result: method code, condition and result
        // byte. readTlv copies no more than the buffer holds.
        byte[] buffer = new byte[3];

        log.debug("getResult");

        // Cardholder Verification Method (CVM) Result
        if (readTlv(EMVTransaction.tagForCode(0x9f34), buffer) > 0) {
            // Method codes are compared as whole bytes. 0x01 and 0x3F set 6 only on kernel "02"
            // and only when the result byte is not 0x01. 0x1E and 0x5E always set 3. 0x02 sets 2
            // unless the result byte is 0x01. Other codes leave cvmResult unchanged.
            switch (buffer[0]) {
                case 0x01:
                case 0x3f:
                    if (buffer[2] == 0x01 || !selectedApp.kernelVersion.equals("02")) {
                        break;
                    }
                    emvResult.cvmResult = 6;
                    break;
                case 0x1e:
                case 0x5e:
                    emvResult.cvmResult = 3;
                    break;
                case 0x02:
                    if (buffer[2] != 0x01) {
                        emvResult.cvmResult = 2;
                    }
                    break;
            }
            log.debug("cvmResult = %d", emvResult.cvmResult);
        }

        // These kernel checks run after the 0x9F34 mapping and can only overwrite it with 6. On
        // "04", a first 0x9F71 byte of 0x01 sets it. On "06", bit 0x02 of the fourth 0x9F10 byte
        // sets it.
        if (selectedApp.kernelVersion.equals("04")) {
            if (readTlv("9F71", buffer) > 0) {
                if (buffer[0] == 0x01) {
                    emvResult.cvmResult = 6;
                }
            }
        }
        else if (selectedApp.kernelVersion.equals("06")) {
            // getData has no special case for 0x9F10, so this is a plain readTlv capped at 32
            // bytes.
            byte[] iad = new byte[32];
            // Issuer Application Data
            if (getData(0x9f10, iad) > 0 && (iad[3] & 0x02) == 0x02) {
                emvResult.cvmResult = 6;
            }
        }
        // result needs two bytes. Zero or negative values are written as 0, and the method always
        // returns 0.
        result[0] = (emvResult.cvmResult > 0) ? (byte)emvResult.cvmResult : 0;
        result[1] = (emvResult.outcome > 0) ? (byte)emvResult.outcome : 0;
        return 0;
    }

    @Keep
    @SuppressWarnings("used")
    public static int getData(int tag, byte[] data) {
        int ret = 0;

        // A few tags fill data here and set ret. Tags with no special case, and special cases that
        // found nothing, end in a plain readTlv of the tag's name below.
        switch (tag) {
            case 0x1f0c: {
                // Returns the selected application's selectData, or -0x56 when every byte is zero.
                // data must be at least as long as selectData.
                boolean isNull = true;
                byte[] selectData = selectedApp.selectData;
                for (byte b : selectData) {
                    if (b != 0x00) {
                        isNull = false;
                        break;
                    }
                }
                if (isNull) {
                    return -0x56;
                }
                ret = selectedApp.selectData.length;
                System.arraycopy(selectedApp.selectData, 0, data, 0, ret);
                break;
            }
            case 0x1f25:
            case 0x1f26:
                if ((ret = readTlv(EMVTransaction.tagForCode(tag), data)) > 0) {
                    // remove trailing end sentinel and leading start sentinel
                    if (ret > 3 && data[ret - 2] == 0x3f) {
                        ret -= 2;
                    } else if (ret > 2 && data[ret - 1] == 0x3f) {
                        ret -= 1;
                    }
                    int ini = 0;
                    if (data[0] == 0x3b || data[0] == 0x25) {
                        ini = 1;
                        ret -= 1;
                    }
                    System.arraycopy(data, ini, data, 0, ret);
                }
                break;
            case 0x5f24: {                  // Application Expiration Date
                byte[] buffer = new byte[100];
                // When 0x5F24 is present, its raw readTlv length is returned and no day byte is
                // added. Only the track-2 fallback builds the three bytes year, month, day.
                if ((ret = readTlv(EMVTransaction.tagForCode(tag), data)) <= 0) {
                    // fall back to the expiry date in the track 2 equivalent data
                    if ((ret = getData(0x57, buffer)) > 0) {
                        // Scans for a separator nibble. If a byte's low nibble matches, the next
                        // two bytes already hold YYMM. If its high nibble matches, the date
                        // straddles bytes and is realigned by nibbles: bytes D2 51 2x give 25 12.
                        // The masks also match an F nibble, because F & D = D.
                        for (int i = 0; i + 2 < ret; ++i) {
                            if ((buffer[i] & 0x0d) == 0x0d) {
                                data[0] = buffer[i + 1];
                                data[1] = buffer[i + 2];
                                ret =  3;
                                break;
                            }
                            if ((buffer[i] & 0xd0) == 0xd0) {
                                data[0] = (byte) ((buffer[    i] & 0x0f) << 4);
                                data[0] |= (buffer[    i + 1] & 0xf0) >> 4;
                                data[1] = (byte) ((buffer[i + 1] & 0x0f) << 4);
                                data[1] |= (buffer[i + 2] & 0xf0) >> 4;
                                ret =  3;
                                break;
                            }
                        }
                    }
                    // ret is not 3 when track 2 is missing or no separator was found, and -0x56 is
                    // returned.
                    if (ret != 3) {
                        return -0x56;
                    }
                    // last day of the month, BCD
                    switch (HexUtil.bcdByteToInt(data[1])) {
                        case 2: {
                            int year = 2000 + HexUtil.bcdByteToInt(data[0]);
                            data[2] = (byte) (year % 400 == 0 || year % 4 == 0 && year % 100 != 0 ? 0x29 : 0x28);
                            break;
                        }
                        case 4:
                        case 6:
                        case 9:
                        case 11:
                            data[2] = '0';
                            break;
                        default:
                            data[2] = '1';
                            break;
                    }
                }
                return ret;
            }
            case 0x9f34:
                // Kernels "06" and "03" return -0x56 without reading the tag; every other kernel
                // falls through to readTlv.
                if (!selectedApp.kernelVersion.equals("06") && !selectedApp.kernelVersion.equals("03")) {
                    break;
                }
                return -0x56;
            case 0xdf14:
                // Always one byte. Flag 0x10 gives '4'. When track 1 data exists, '2', '4', '6'
                // and '9' map to '1', '3', '5' and '8', the four listed flags pass through, and
                // anything else gives '0'. Without track 1 the flag is returned unchanged.
                ret = 1;
                if (selectedApp.flags == 0x10) {
                    data[0] = '4';
                    break;
                }
                byte[] track1 = new byte[80];
                if (readTlv("1F25", track1) > 0) {
                    byte flags;
                    switch ((flags = selectedApp.flags)) {
                        case '1':
                        case '3':
                        case '5':
                        case '8':
                            data[0] = flags;
                            break;
                        case '2':
                            data[0] = '1';
                            break;
                        case '4':
                            data[0] = '3';
                            break;
                        case '6':
                            data[0] = '5';
                            break;
                        case '9':
                            data[0] = '8';
                            break;
                        default:
                            data[0] = '0';
                            break;
                    }
                }
                else {
                    data[0] = (selectedApp.flags);
                }
                break;
        }
        if (ret > 0) {
            log.debugHex("data:", data, ret);
            return ret;
        }
        return readTlv(EMVTransaction.tagForCode(tag), data);
    }

    private static int readTlv(String tag, byte[] data) {
        // The code treats getTLV's output as the tag bytes plus one length byte before the value,
        // so offset skips tag.length() / 2 + 1 bytes (3 for "9F34"). The buffer is sized for that
        // header plus data.length.
        int offset = (tag.length() / 2) + 1;
        int[] outLen = new int[1];
        byte[] buffer = new byte[offset + data.length];
        log.debug("getData tag = %s", tag);
        outLen[0] = buffer.length;
        deviceManager.getEmv().getTLV(tag, buffer, outLen);
        // the tag and its length only: the value can be the card number
        log.debugHex("buffer:", buffer, Math.min(outLen[0], offset));
        // An empty reply returns the error the callbacks stored in emvResult, or -0x56 when none
        // is stored.
        if (outLen[0] == 0) {
            if (emvResult.errorCode != 0) {
                return emvResult.errorCode;
            }
            return -0x56;
        }
        // For tag "90", one more header byte is skipped before the value.
        if (tag.equals("90")) {
            offset += 1;
        }
        // len is the full value length even when only data.length bytes were copied, so callers
        // may see more than fits their buffer. A reply shorter than the header gives -3.
        int len = outLen[0] - offset;
        if (len < 0) {
            return -3;
        }
        System.arraycopy(buffer, offset, data, 0, Math.min(len, data.length));
        return len;
    }
    @Keep
    @SuppressWarnings("used")
    public static int completeTransaction(int onlineResult, byte[] arc, byte[] issuerAuthData, byte[] issuerScript71, byte[] issuerScript72) {
        log.debug("completeTransaction :: onlineResult = %d", onlineResult);
        log.adjustIndent('+');
        // The caller's raw value is kept as the outcome, but the library receives only 0 (for
        // inputs 0 and 1) or 1 (for anything else). For example, 5 is stored as outcome 5 and
        // passed as 1.
        emvResult.outcome = onlineResult;
        switch (onlineResult) {
            case 0:
            case 1:
                onlineResult = 0;
                break;
            default:
                onlineResult = 1;
                break;
        }
        if (secondTap) {
            setLED(true, true, false, false);
        }
        // The response code is passed as text made from its hex form, and the other fields as hex
        // strings. Null or empty arrays are passed as null.
        String authRespCode = (arc != null && arc.length > 0) ? HexUtil.hexStringToText(HexUtil.bytesToHex(arc)) : null;
        String issuerAuthDataHex = (issuerAuthData != null && issuerAuthData.length > 0) ? HexUtil.bytesToHex(issuerAuthData) : null;
        String issuerScript71Hex = (issuerScript71 != null && issuerScript71.length > 0) ? HexUtil.bytesToHex(issuerScript71) : null;
        String issuerScript72Hex = (issuerScript72 != null && issuerScript72.length > 0) ? HexUtil.bytesToHex(issuerScript72) : null;
        log.debug("authRespCode = [%s]\nissuerAuthData = [%s]\nissuerScript71 = [%s]\nissuerScript72 = [%s]", authRespCode, issuerAuthDataHex, issuerScript71Hex, issuerScript72Hex);

        int ret = deviceManager.getEmv().setIssuerOnlineResponseData(onlineResult, null, authRespCode, issuerAuthDataHex, issuerScript71Hex, issuerScript72Hex);
        log.debug("setIssuerOnlineResponseData = %d", ret);
        // Only on success is the state moved to APP_COMPLETE and the library resumed with
        // respondEvent. The method then waits up to 5000 ms for KNL_END_PROCESS; on failure it
        // goes straight to endTransaction.
        if (ret == 0) {
            emvStateMachine.setState(EmvState.EMV_STATE_APP_COMPLETE);
            deviceManager.getEmv().respondEvent(null);
            emvStateMachine.awaitState(EmvState.EMV_STATE_KNL_END_PROCESS, 5000);
        }
        if (secondTap) {
            signalOutcome(emvResult.outcome);
        }
        log.debug("result = %d", emvResult.outcome);
        log.adjustIndent('-');
        // endTransaction may replace the outcome with an error code the callbacks recorded.
        return endTransaction(emvResult.outcome);
    }

    @Keep
    @SuppressWarnings("used")
    public static int activate(byte[] atr) {
        log.debug("activate");
        // Set before openCard so that a callback arriving at once still clears it. The reset makes
        // errorCode come only from this activation's callback.
        activating = true;
        emvResult.reset();
        // openCard reports through callbacks on another thread; activating is cleared in
        // onSwipeCard, and this method polls every 10 ms until then with no timeout. An interrupt
        // cancels the wait.
        deviceManager.getNfcReader().openCard(1, new NFCCallback() {
            @Override
            public void onSwipeCard(int errorCode) {
                log.debug("openCard onSwipeCard = %d", errorCode);
                activating = false;
                emvResult.errorCode = errorCode;
            }
            @Override
            public int onConfirmCardInfo(String pan, String expiryDate, String cardSerialNo, byte cardType) {
                // PANs starting with "627" get 0xB1 from the confirmation callback; all other PANs
                // get 0.
                if (pan.startsWith("627")) {
                    return 0xb1;
                }
                return 0;
            }

            @Override
            public void resp(byte[] atr) {
                // The callback's parameter shadows the static field, hence the explicit class
                // name.
                HCLESS.atr = atr;
            }
        });
        while (activating) {
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException ex) {
                log.debug(ex.toString());
                Thread.currentThread().interrupt();
                return -402;
            }
        }
        int ret = emvResult.errorCode;
        // A negative error from the callback is returned unchanged. Success returns the number of
        // ATR bytes copied, capped by the caller's buffer, or 0 when no ATR arrived.
        if (ret >= 0) {
            ret = 0;
            if (HCLESS.atr != null) {
                ret = Math.min(atr.length, HCLESS.atr.length);
                System.arraycopy(HCLESS.atr, 0, atr, 0, ret);
                log.debugHex("activate :: atr", atr, atr.length);
            }
        }
        return ret;
    }

    /**
     * Reader callback handed to openCard by activate: the card's ATR or the reader's error ends
     * the activation through onSwipeCard.
     * <ul>
     *   <li>onCardATR: cartão contactless detectado, guarda ATR.</li>
     *   <li>onError: falha no leitor, reseta sessão e reporta erro.</li>
     * </ul>
     */
    abstract static class NFCCallback implements OnNfcReaderCallback {

        public abstract void onSwipeCard(int errorCode);

        public abstract int onConfirmCardInfo(String pan, String expiryDate, String cardSerialNo, byte cardType);

        public abstract void resp(byte[] atr);

        @Override
        public final void onCardATR(byte[] atr) {
            log.debug("openNfc :: onCardATR");
            log.debugHex("atr", atr, atr.length);
            resetNfcSession();
            resp(atr);
            onSwipeCard(0);
        }

        @Override
        public final void onError(int error) {
            // setResult records the reader error with -21 as its second argument, and onSwipeCard
            // then receives whatever errorCode that left. activate returns that value when it is
            // negative.
            log.debug("openNfc :: onError = %d", error);
            resetNfcSession();
            emvResult.setResult(error, -21);
            onSwipeCard(emvResult.errorCode);
        }
    }

    // Forgets the card of the previous activation
    static void resetNfcSession() {
        atr = null;
    }

    @Keep
    @SuppressWarnings("used")
    public static int sendAPDU(byte[] send, byte[] receive) {
        int[] len = new int[1];
        log.debug("sendAPDU");
        log.debugHex("cmd", send, send.length);
        // len carries the receive capacity in and the response length out. A non-zero result or an
        // empty response gives -0x17; otherwise the number of bytes received is returned.
        len[0] = receive.length;
        int ret = deviceManager.getNfcReader().sendApduCustomer(send, send.length, receive, len);
        log.debug("ret = %d len = %d", ret, len[0]);
        if (ret != 0 || len[0] <= 0) {
            return -0x17;
        }
        log.debugHex("resp", receive, len[0]);
        return len[0];
    }

    @Keep
    @SuppressWarnings("used")
    public static int setLED(boolean blue, boolean yellow, boolean green, boolean red) {
        // The library takes red, yellow, green, blue, the reverse of this method's parameter
        // order. Any non-zero result becomes -3.
        int ret = deviceManager.getLed().ledStatus(red, yellow, green, blue);
        log.debug("setLED :: red[%b] yellow[%b] green[%b] blue[%b] :: ret = %d", red, yellow, green, blue, ret);
        return (ret == 0) ? 0 : -3;
    }


    static void selectFinalApp() {
        byte[] label = new byte[16];
        int len;
        byte[] buffer = new byte[1];
        log.debug("getFinalSelect");
        // The 0x9F12 label is read only when 0x9F11 is exactly one byte equal to 1. Otherwise, or
        // when 0x9F12 is empty, the 0x50 label is read instead.
        if ((len = readTlv("9F11", buffer)) == 1
        && buffer[0] == 1) {                 // check issuer code table index
            len = readTlv("9F12", label);
            log.debugHex("label 9F12:", label, 16);
        } else {
            len = 0;
        }
        if (len <= 0) {
            len = readTlv("50", label);
            log.debugHex("label 50:", label, 16);
        }
        // label is trimmed to the length read. When neither label tag is found, it stays 16 zero
        // bytes.
        if (len > 0) {
            label = Arrays.copyOf(label, len);
        }
        byte[] aid = new byte[16];
        // Without tag 0x84, the method returns and selectedApp keeps whatever value it had.
        len = readTlv("84", aid);
        if (len <= 0) {
            return;
        }
        // The hex is built from all 16 bytes, so a shorter AID leaves trailing "00" pairs, and
        // matching uses contains. The loop does not stop at a match, so a later matching entry
        // replaces an earlier one and reloads its tags.
        String faid = HexUtil.bytesToHex(aid);
        log.debugHex("label:", label, label.length);
        log.debug("aid = %s", faid);
        for (AidEntry app : apps) {
            if (faid.contains(app.aid)) {
                log.debug("achou a app selecionada: ref = %d", app.ref);
                selectedApp = new Candidate(app, false, 0, label);
                log.debug("loadData");
                if (selectedApp != null) {
                    // Each stored per-application tag goes to the library and the shared tlvStore
                    // through setTlvTag. selectedApp must be set first, because setTlvTag reads it
                    // for tag 0x9F66.
                    for (Map.Entry<Integer, String> tagValuePair : selectedApp.tlvStore.entries.entrySet()) {
                        setTlvTag(tagValuePair.getKey(), HexUtil.hexToBytes(tagValuePair.getValue()));
                        log.debug("tag [%X] data [%s]", tagValuePair.getKey(), tagValuePair.getValue());
                    }
                }
            }
        }
    }

    private static int setTlvTag(int tag, byte[] data) {
        String tagName = EMVTransaction.tagForCode(tag);
        String value;
        switch (tag) {
            // This case has no break. applyTransactionQualifier sets bits in data in place, and
            // default then hex-encodes the changed bytes, so the library and tlvStore both get the
            // updated TTQ.
            case 0x9f66:                         // Terminal Transaction Qualifiers
                applyTransactionQualifier(data, selectedApp.tlvStore);
            default:
                value = HexUtil.bytesToHex(data);
                break;
            case 0xdf8121:                           // Terminal Action Code Denial
                // For transaction type "20", the library gets an all-ones denial code, while
                // tlvStore still keeps the caller's original bytes.
                if (tlvStore.get(0x9c).equals("20")) {
                    value = "FFFFFFFFFF";
                } else {
                    value = HexUtil.bytesToHex(data);
                }
                break;
            case 0xdf8123:                          // Reader Contactless Floor Limit
            case 0xdf8124:                          // Reader Contactless Transaction Limit
            case 0xdf8125:                          // On-device CVM Transaction Limit
            case 0xdf8126:                          // CVM Required Limit
                value = HexUtil.toPackedBcd(HexUtil.bytesToHex(data));
                break;
        }
        // tlvStore is updated only when the library accepts the value. Otherwise -3 is returned
        // and the store keeps its old entry.
        int ret = deviceManager.getEmv().setTLV(tagName, value);
        log.debug("set TLV [%s] = %d", tagName, ret);
        if (ret != 0) {
            return -3;
        }
        tlvStore.putBytes(tag, data);
        return 0;
    }

    private static void applyTransactionQualifier(byte[] ttq, TlvStore store) {
        Amount amount = emvTransaction.readAmounts();
        log.debugHex("TTQ in", ttq, ttq.length);
        // amount above the reader contactless floor limit
        String limit = store.get(0xdf8123);
        // An empty limit skips the check. Otherwise the first four bytes are read as a big-endian
        // int, so the limit needs at least four bytes. For example, "00002710" is 10000, so amount
        // plus other amount of 10001 sets bit 0x80 of the second TTQ byte.
        if (!limit.isEmpty()) {
            ByteBuffer bb = ByteBuffer.wrap(HexUtil.hexToBytes(limit));
            if (amount.getmAmount() + amount.getmOtherAmount() > bb.getInt()) {
                ttq[1] |= 0x80;
            }
        }
        // amount above the CVM required limit
        limit = store.get(0xdf8126);
        // Same comparison against the 0xDF8126 limit, setting bit 0x40 of the same byte. Bits are
        // only ever set, so both can end up on and bits already in the TTQ stay.
        if (!limit.isEmpty()) {
            ByteBuffer bb = ByteBuffer.wrap(HexUtil.hexToBytes(limit));
            if (amount.getmAmount() + amount.getmOtherAmount() > bb.getInt()) {
                ttq[1] |= 0x40;
            }
        }
        log.debugHex("TTQ out", ttq, ttq.length);
    }

    private static int endTransaction(int result) {
        // Only a negative result stops a kernel that the state machine reports as ahead of
        // KNL_END_PROCESS, with a wait of up to 100 ms.
        if (result < 0) {
            if (emvStateMachine.isAhead(EmvState.EMV_STATE_KNL_END_PROCESS)) {
                deviceManager.getEmv().stopEMV();
                log.debug("endTransaction :: stopEMV");
                emvStateMachine.awaitState(EmvState.EMV_STATE_KNL_END_PROCESS, 100);
            }
        }
        // Any non-zero error recorded by the callbacks replaces the result, even a successful one.
        if (emvResult.errorCode != 0) {
            result = emvResult.errorCode;
        }
        return result;
    }

    private static void signalOutcome(int result) {
        int ret;
        int beepFrequency;
        int normalFrequency;
        ret = DeviceManager.getInstance().getBuzzer().enableBuzzer(1);
        log.debug("enableBuzzer(1) = %d", ret);
        // The failure branch covers a negative result or any recorded error. It beeps with
        // frequency 750 and pattern (2, 200, 200, 0), lights only red, and then puts the frequency
        // back to 3000. Success uses frequency 3000 with pattern (0, 500, 0, 0) and lights blue,
        // yellow and green. Buzzer return values are only logged.
        if (result < 0 || emvResult.errorCode != 0) {
            beepFrequency = 750;
            normalFrequency = 3000;
            ret = deviceManager.getBuzzer().setBuzzerFrequency(beepFrequency);
            log.debug("setBuzzerFrequency(%d) = %d", beepFrequency, ret);
            ret = deviceManager.getBuzzer().beep(2, 200, 200, 0);
            log.debug("beep() = %d", ret);
            setLED(false, false, false, true);
            ret = deviceManager.getBuzzer().setBuzzerFrequency(normalFrequency);
            log.debug("setBuzzerFrequency(%d) = %d", normalFrequency, ret);
        }
        else {
            beepFrequency = 3000;
            ret = deviceManager.getBuzzer().setBuzzerFrequency(beepFrequency);
            log.debug("setBuzzerFrequency(%d) = %d", beepFrequency, ret);
            ret = deviceManager.getBuzzer().beep(0, 500, 0, 0);
            log.debug("beep() = %d", ret);
            setLED(true, true, true, false);
        }
    }
}
