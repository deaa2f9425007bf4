package br.com.talrezo.gpos720.emv;

import androidx.annotation.Keep;

import br.com.talrezo.gpos720.DebugConfig;
import br.com.talrezo.gpos720.DeviceManager;
import br.com.talrezo.gpos720.HexUtil;
import br.com.talrezo.gpos720.IndentLogger;
import br.com.talrezo.gpos720.Info;

import com.ftpos.library.smartpos.bean.CEmvAidBean;
import com.ftpos.library.smartpos.bean.DefaultParamsBean;
import com.ftpos.library.smartpos.emv.Amount;
import com.ftpos.library.smartpos.emv.CAPublicKeyInfo;
import com.ftpos.library.smartpos.emv.CandidateAIDInfo;
import com.ftpos.library.smartpos.emv.TransRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implementação de um kernel EMV sobre a SDK do terminal.
 */
public class LEMV {

    private static final IndentLogger log = new IndentLogger(LEMV.class.getSimpleName());
    private static final TlvStore tlvCache = new TlvStore();
    private static final EmvStateMachine emvState = EmvStateMachine.getInstance();
    private static final EmvResult transState = EmvResult.getInstance();
    private static final EMVTransaction emvTransaction = new EMVTransaction(tlvCache, emvState, transState, false);
    private static final List<AidEntry> aidList = new ArrayList<>();
    private static final List<Candidate> candidates = new ArrayList<>();
    private static Candidate selectedCandidate = null;

    static {
        // Debug level 3 is sent to the kernel only when DebugConfig is enabled, otherwise 0.
        int debug = DebugConfig.enabled ? 3 : 0;
        int ret = DeviceManager.getInstance().getEmv().switchDebug(debug);
        log.debug("switchDebug :: mode = %d ret = %d", debug, ret);
    }

    /**
     * Obtém a chave pública da CA.
     *
     * @param index índice da chave (tag 8F).
     * @param rid   RID da aplicação.
     * @return módulo e expoente, cada um precedido pelo seu tamanho; null se não encontrada.
     */
    private static native byte[] getCAPK(int index, byte[] rid);

    /**
     * Construtor da implementação do Kernel EMV.
     */
    private LEMV() {
        super();
    }

    /**
     * Recupera a versão da biblioteca kernel EMV.
     *
     * @return string contendo a versão do kernel EMV.
     */
    @Keep
    public static String getVersion() {
        String version = Info.getInfo(0x8010);
        log.debug("version = [%s]", version);
        return version;
    }

    /**
     * Inicializa parâmetros para uma nova transação.
     * <ul>
     *     <li>manageEmvAppParameters clear</li>
     *     <li>manageEmvclAppParameters clear</li>
     *     <li>manageCAPubKey clear</li>
     *     <li>manageDRL clear</li>
     *     <li>setCRL clear</li>
     *     <li>setExceptionList clear</li>
     *     <li>stopEMV</li>
     * </ul>
     */
    @Keep
    public static void startTransaction() {
        log.debug("startTransaction");

        DeviceManager.getInstance().getEmv().manageEmvAppParameters(2, null);
        DeviceManager.getInstance().getEmv().manageEmvclAppParameters(2, null);
        DeviceManager.getInstance().getEmv().manageCAPubKey(2, null);
        DeviceManager.getInstance().getEmv().manageDRL(2, null);
        DeviceManager.getInstance().getEmv().setCRL(2, null);
        DeviceManager.getInstance().getEmv().setExceptionList(2, null);

        // The kernel is stopped only when a previous process is still running, and the short wait
        // keeps a late callback from reaching the state cleared below.
        if (emvState.isPending(EmvState.EMV_STATE_APP_INITIAL) && emvState.isAhead(EmvState.EMV_STATE_KNL_END_PROCESS)) {
            log.debug("stopEMV");
            DeviceManager.getInstance().getEmv().stopEMV();
            // aguarda o fim do processamento do kernel
            emvState.awaitState(EmvState.EMV_STATE_KNL_END_PROCESS,
                    100 /* ms */);
        }

        // Candidate and AID lists are static and shared across transactions, so they must be
        // emptied before any new defApp call.
        aidList.clear();
        candidates.clear();
        selectedCandidate = null;

        tlvCache.clear();

        // Setting APP_INITIAL last keeps callbacks from seeing a half-reset state.
        emvState.setState(EmvState.EMV_STATE_APP_INITIAL);

        transState.reset();
    }

    /**
     * Define um AID aceito pelo terminal.
     *
     * @param ref referência da aplicação, usada como primeiro byte do label.
     * @param aid aplication ID - AID da bandeira.
     * @param exactMatch true: o AID da candidata deve ser igual; false: basta conter este AID.
     */
    @Keep
    public static void defApp(byte ref, byte[] aid, boolean exactMatch) {
        log.debug("defApp :: ref = [%X] exactMatch = [%b]", ref, exactMatch);
        log.debugHex("aid", aid, aid.length);

        // Entries are appended without a duplicate check, so the same AID defined twice can yield
        // two candidates.
        aidList.add(new AidEntry(ref,
                HexUtil.bytesToHex(aid),
                exactMatch));
    }

    /**
     * Define/substitui uma tag de valor do processo EMV.
     *
     * @param tag Tag a ser definida
     * @param data Valor da tag. Se nulo, usa o valor do terminal para a tag.
     * @return 0: Definir com sucesso.
     *         -3: Falha ao armazenar.
     *         -86: Tag sem valor.
     */
    @Keep
    public static int defData(int tag, byte[] data) {
        log.debug("defData :: tag = [%X]", tag);
        if (data != null) {
            log.debugHex("data", data, data.length);
        }
        // A null value falls back to the terminal data for the tag; -86 when the terminal has none
        // either.
        if (data == null) {
            data = EMVTransaction.getTermData(tag);
            if (data == null) return -86;
        }
        String tagName = EMVTransaction.tagForCode(tag);
        int ret = DeviceManager.getInstance().getEmv().setTLV(tagName, HexUtil.bytesToHex(data));
        log.debug("set TLV [%s] = %d", tagName, ret);
        if (ret != 0) {
            return -3;
        } else {
            // The cache is updated only after the kernel accepted the tag, so it never holds a
            // value the kernel rejected.
            tlvCache.putBytes(tag, data);
            return 0;
        }
    }

    /**
     * Inicia o processo EMV e consulta as aplicações candidatas.
     *
     * @param labels preenchido com os nomes das aplicações candidatas, o formato
     *               de cada entrada: ref + 16 caracteres, completados com espaço.
     * @return número de aplicações candidatas; 0 se houver apenas uma com confirmação;
     * -1: erro ao montar os parâmetros padrão
     * -3: erro do kernel ou tempo esgotado
     * -84: nenhuma aplicação candidata
     * -86: dado do terminal ausente
     */
    @Keep
    public static int getCandidateList(byte[] labels) {
        log.debug("getCandidateList");

        // Every defined AID is registered again on each call, with zeroed action codes and
        // capabilities.
        for (AidEntry aid : aidList) {
            // configura AIDs
            CEmvAidBean aidBean = new CEmvAidBean(aid.aid);
            aidBean.setmASI_1F14(aid.exactMatch ? "01" : "00");
            aidBean.setmTerminalActionCodeDefault_1F04("0000000000");
            aidBean.setmTerminalActionCodeDenial_1F05("0000000000");
            aidBean.setmTerminalActionCodeOnline_1F06("0000000000");
            aidBean.setmTerminalCapabilities_9F33("000000");
            aidBean.setTransSupportFloorlimitCheck_1F12("01");
            aidBean.setTransSupportTransLog_1F13("01");
            aidBean.setTransSupportRandomTransSelection_1F15("01");
            aidBean.setTransSupportVelocityCheck_1F16("01");
            byte[] tlv = aidBean.toTlvByteArray();
            log.debugHex("TLV", tlv, tlv.length);
            int ret = DeviceManager.getInstance().getEmv().manageEmvAppParameters(0, tlv);
            log.debug("manageEmvAppParameters = %d", ret);
        }

        // configura EMV default params.
        DefaultParamsBean defaultParamsBean = new DefaultParamsBean();
        // 9F40: additional terminal capabilities
        byte[] termData = EMVTransaction.getTermData(0x9F40);
        if(termData == null) return -86;
        String addTermCap;
        addTermCap = HexUtil.bytesToHex(termData);
        log.debug("addTermCap = %s", addTermCap);
        defaultParamsBean.setmAdditionalTerminalCapabilities_9F40(addTermCap);

        // 9F35: terminal type
        String termType;
        termData = EMVTransaction.getTermData(0x9F35);
        if(termData == null) return -86;
        termType = HexUtil.bytesToHex(termData);
        log.debug("termType = %s", termType);
        defaultParamsBean.setmTerminalType_9F35(termType);

        // últimos 8 caracteres do número de série
        String rawSerial = Info.getInfo(0x8001);
        if (rawSerial != null) {
            // Keeps at most the last 8 characters, for example "ABC123456789" gives "23456789"; a
            // shorter serial is used whole.
            String serialNumber = rawSerial.substring(Math.max(rawSerial.length(), 8) - 8);
            defaultParamsBean.setmIFDSerial_9F1E(serialNumber);
        }

        byte[] aux;
        try {
            if ((aux = defaultParamsBean.toTlvByteArray()) == null) {
                return -3;
            }
            int ret = DeviceManager.getInstance().getEmv().setDefaultAppParameters(aux);
            log.debug("setDefaultAppParameters = %d", ret);

        } catch (NullPointerException exception) {
            log.debug(exception.getMessage());
            return -1;
        }

        // 9C: transaction type
        byte[] trnType;
        if((trnType = EMVTransaction.getTermData(0x9C)) == null) return -86;
        // The 9C bytes are read as decimal digits of their hex form, so 0x20 becomes 20 and a byte
        // with A-F throws NumberFormatException.
        int trnTypeInt = Integer.parseInt(HexUtil.bytesToHex(trnType));
        log.debug("trnTypeInt = %d", trnTypeInt);
        TransRequest transRequest = new TransRequest(trnTypeInt);
        transRequest.setCardType(1);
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
        transRequest.setMaxTimeoutEMVThreadWait(300);

        Amount amounts = emvTransaction.readAmounts();
        // inicia o processo EMV
        DeviceManager.getInstance().getEmv().startEMV(amounts, transRequest, emvTransaction);
        // aguarda listagem de candidatas
        if (!emvState.awaitState(EmvState.EMV_STATE_KNL_GET_CANDIDATES, 60000)) {
            return endTransaction(-3);
        }

        log.debug("labels.length = %d", labels.length);
        log.debug("candidateList.size() = %d", candidates.size());

        int count = 0;
        int curLabel = 0;
        for (Candidate candidate : candidates) {
            log.debug("ref = %d priority = %d", candidate.ref, candidate.priority);
            // Each candidate takes a 17-byte slot: ref plus a 16-byte label.
            System.arraycopy(candidate.label, 0, labels, curLabel, 17);
            ++count;
            curLabel += 17;
            // Stops while a full slot still fits with one byte spare, so a 35-byte buffer takes
            // two labels and a 34-byte one only one.
            if (labels.length - 1 < curLabel + 17) {
                break; // não estoura a saída
            }
        }
        log.debugHex("labels:", labels, labels.length);
        if (count == 0) {
            count = -84;
        } else if (count == 1 && candidates.get(0).confirmed) {
            count = 0;
        }

        // A pending -86 means no candidate matched, and is recorded as -84 instead.
        if (transState.errorCode == -86) {
            transState.setResult(-84, count);
        }

        return endTransaction(count);
    }

    /**
     * Seleciona uma das aplicações retornadas por getCandidateList.
     *
     * @param index A posição da aplicação selecionada.
     * @return 0: seleção com sucesso.
     * -3: tempo esgotado aguardando o kernel.
     * -85: o kernel recusou a seleção.
     */
    @Keep
    public static int selectApp(int index) {
        int resp = 0;

        log.debug("selectApp index = %d", index);

        // responde ao evento de seleção do kernel
        if (emvState.isAhead(EmvState.EMV_STATE_KNL_FINAL_SELECT)) {
            // Builds the TLV 1F66 with length 01 and the index as one hex byte, for example index
            // 2 gives "1F660102".
            String event = String.format("%s01%02X", "1F66", index);
            resp = DeviceManager.getInstance().getEmv().respondEvent(event);
            log.debug("respondEvent ret = %d tlv = %s", resp, event);

            if (!emvState.awaitState(EmvState.EMV_STATE_KNL_FINAL_SELECT, 5000)) {
                return endTransaction(-3);
            }
        }

        // Index is not range checked; a value outside the candidate list throws
        // IndexOutOfBoundsException.
        selectedCandidate = candidates.get(index);

        if (resp != 0) {
            return endTransaction(-85);
        }

        return endTransaction(0);
    }

    @Keep
    public static int finishSelectApp() {
        log.debug("finishSelectApp");

        // Only advances and waits for GET_PROCESS_OPTION while END_SELECT is still ahead.
        if (emvState.isAhead(EmvState.EMV_STATE_APP_END_SELECT)) {
            emvState.setState(EmvState.EMV_STATE_APP_END_SELECT);
            emvState.awaitState(EmvState.EMV_STATE_KNL_GET_PROCESS_OPTION, 5000);
        }

        return endTransaction(0);
    }

    /**
     * Carrega a chave da CA, aplica as opções e processa a transação até a etapa online.
     *
     * @param options Flags de opções de transação.<br>
     *               <ul>
     *                 <li>4: HEMVOPT_EXCP_FILE, habilita a verificação do arquivo de exceção</li>
     *                 <li>8: HEMVOPT_ONL_ONLY, força operação online</li>
     *               </ul>
     * @param result byte 0: resultado do CVM; byte 1: resultado online.
     *
     * @return 0 ou o código de erro registrado;
     * -6: o processamento já foi encerrado.
     */
    @Keep
    public static int processTransaction(int options, byte[] result) {

        int ret;
        byte[] value = new byte[3];

        log.debug("processTransaction :: options = %X", options);
        log.adjustIndent('+');

        // verifica se o processamento já acabou
        if (emvState.hasReached(EmvState.EMV_STATE_KNL_END_PROCESS)) {
            return -6;
        }

        byte[] idx = new byte[1];
        log.debug("loadCAPK");
        // The CA key is loaded only when the card supplied tag 8F; otherwise processing goes on
        // without it.
        if (readTlv("8F", idx) >= 0) {
            // Uses the first 5 bytes of the selected AID as RID; selectedCandidate must be set by
            // selectApp first.
            log.debug("index = %X rid = %s", idx[0], selectedCandidate.shortAid());
            byte[] capk = getCAPK(idx[0], HexUtil.hexToBytes(selectedCandidate.shortAid()));

            if (capk != null) {
                log.debugHex("getCAPK:", capk, capk.length);

                int modIndex = 0;
                // Layout is [modLen][modulus][expLen][exponent], for example lengths 128 and 3 put
                // the exponent length at byte 129 and the exponent at 130.
                int modLen = capk[modIndex] & 0xFF;
                int expIndex = modIndex + 1 + modLen;
                int expLen = (capk[expIndex] & 0xFF);
                modIndex = 1;
                expIndex++;
                log.debug("modIndex = %d expIndex = %d modLen = %d expLen = %d", modIndex, expIndex, modLen, expLen);
                byte[] module = Arrays.copyOfRange(capk, modIndex, modIndex + modLen);
                log.debugHex("module:", module, module.length);
                byte[] exponent = Arrays.copyOfRange(capk, expIndex, expIndex + expLen);
                log.debugHex("exponent:", exponent, exponent.length);

                // popula struct CAPublicKeyInfo e chama a SDK
                CAPublicKeyInfo certificateAuthorityPublicKey = new CAPublicKeyInfo();
                certificateAuthorityPublicKey.setRid(HexUtil.hexToBytes(selectedCandidate.shortAid()));
                certificateAuthorityPublicKey.setIndex(idx[0]);
                certificateAuthorityPublicKey.setPubKey(module);
                certificateAuthorityPublicKey.setExponent(exponent);
                certificateAuthorityPublicKey.setDigestFlag((byte) 0);
                ret = DeviceManager.getInstance().getEmv().manageCAPubKey(0, certificateAuthorityPublicKey);
                log.debug("manageCAPubKey = %d", ret);
            }
        }

        String cumulativeAmount = emvTransaction.getCumulativeAmount();
        ret = DeviceManager.getInstance().getEmv().setTLV("1F3E", cumulativeAmount);
        log.debug("setTLV TAG_CUSTOM_CUMULATIVE_AMOUNT ret = %d cumulativeAmount = [%s]", ret, cumulativeAmount);

        // ajusta opções da transação
        if ((options & 8) != 0) {
            log.debug("options :: HEMVOPT_ONL_ONLY");
            ret = DeviceManager.getInstance().getEmv().setTLV("1F0A", "01");
            log.debug("set TLV %s = %d", "1F0A", ret);
        }
        if ((options & 4) != 0) {
            log.debug("options :: HEMVOPT_EXCP_FILE");
            ret = DeviceManager.getInstance().getEmv().setTLV("1F3F", "01");
            log.debug("set TLV %s = %d", "1F3F", ret);
        }

        emvState.setState(EmvState.EMV_STATE_APP_INIT_PROCESS);
        log.debug("processTransaction :: wait for state");
        // Waits up to 5 minutes for the kernel to reach the online step.
        emvState.awaitState(EmvState.EMV_STATE_KNL_ONLINE_PROCESS, 300000);
        log.debug("processTransaction :: end process");

        // 9F34: CVM results
        ret = getData(0x9F34, value);
        log.debug("ret = %d", ret);
        // Value 0x3F in the first byte means no CVM was performed, so cvmResult stays unchanged.
        if (ret > 0 && value[0] != 0x3F) {
            // The low 5 bits select the CVM method; the third byte equal to 0x01 counts as failed,
            // leaving cvmResult untouched.
            switch (value[0] & 0x1F) {
                case 0x01:
                case 0x04:
                    if(value[2] != 0x01) {
                        transState.cvmResult = 1;
                    }
                    break;
                case 0x02:
                    if(value[2] != 0x01) {
                        transState.cvmResult = 2;
                    }
                    break;
                case 0x03:
                case 0x05:
                    if(value[2] != 0x01) {
                        transState.cvmResult = 4;
                    }
                    break;
                case 0x1E:
                    transState.cvmResult = 3;
                    break;
                default:
                    break;
            }
            log.debug("cvmResult = %d", transState.cvmResult);
        }

        // Negative or zero results are written as 0 in the output bytes.
        result[0] = transState.cvmResult > 0 ? (byte) transState.cvmResult : 0x00;
        result[1] = transState.outcome > 0 ? (byte) transState.outcome : 0x00;
        log.adjustIndent('-');

        return endTransaction(0);
    }

    /**
     * Processa as informações recebidas do host.
     *
     * @param onlineResult resultado online; 0 e 1 são enviados ao kernel como 0, os demais como 1.
     * @param authRespCode código de resposta da autorização.
     * @param authData dados de autenticação do emissor, ou nulo.
     * @param script71 script do emissor 71, ou nulo.
     * @param script72 script do emissor 72, ou nulo.
     *
     * @return o resultado online recebido ou o código de erro registrado.
     */
    @Keep
    public static int completeTransaction(int onlineResult, String authRespCode, byte[] authData, byte[] script71, byte[] script72) {
        String issuerDataStr = null;
        String script71Hex = null;
        String script72Hex = null;
        int ret;

        log.debug("completeTransaction :: onlineResult = %d", onlineResult);
        log.adjustIndent('+');

        // The raw value is kept for the return, before being folded to 0 or 1 for the kernel.
        transState.outcome = onlineResult;

        switch (onlineResult) {
            case 0:
            case 1:
                onlineResult = 0;
                break;
            default:
                onlineResult = 1;
                break;
        }

        // Empty arrays are passed as null, the same as absent data.
        if (authData != null && authData.length > 0) {
            issuerDataStr = HexUtil.bytesToHex(authData);
        }
        if (script71 != null && script71.length > 0) {
            script71Hex = HexUtil.bytesToHex(script71);
        }
        if (script72 != null && script72.length > 0) {
            script72Hex = HexUtil.bytesToHex(script72);
        }

        log.debug("authRespCode = [%s]\nissuerAuthData = [%s]\nissuerScript71 = [%s]\nissuerScript72 = [%s]", authRespCode, issuerDataStr, script71Hex, script72Hex);
        ret = DeviceManager.getInstance().getEmv().setIssuerOnlineResponseData(onlineResult, null, authRespCode, issuerDataStr, script71Hex, script72Hex);
        log.debug("setIssuerOnlineResponseData = %d", ret);

        // Waits for the kernel end only when it accepted the response; otherwise the recorded
        // error is returned.
        if (ret == 0) {
            emvState.setState(EmvState.EMV_STATE_APP_COMPLETE);
            DeviceManager.getInstance().getEmv().respondEvent(null);

            // aguarda o fim do processamento do kernel
            emvState.awaitState(EmvState.EMV_STATE_KNL_END_PROCESS, 5000);
        }

        log.debug("result = %d", transState.outcome);
        log.adjustIndent('-');

        return endTransaction(transState.outcome);

    }

    /**
     * Obtém o valor de uma tag do Kernel EMV.
     *
     * @param tag código da tag. 0x1F0C retorna o label da aplicação selecionada.
     * @param data Valor da TAG
     * @return tamanho do valor,
     * -3: erro
     * -86: a tag não existe
     */
    @Keep
    public static int getData(int tag, byte[] data) {
        String tagStr;
        // 0x1F0C returns the selected label straight from memory and needs selectApp to have run.
        if (tag == 0x1F0C) {
            System.arraycopy(selectedCandidate.selectData, 0, data, 0, selectedCandidate.selectData.length);
            return selectedCandidate.selectData.length;
        } else if (tag == 0x9F5B) {
            return readTlv("1F0E", data);
        } else {
            tagStr = EMVTransaction.tagForCode(tag);
        }

        return readTlv(tagStr, data);
    }

    /**
     * De acordo com getData, entretanto recebe uma tag em formato string ao invés de int.
     * @param tagStr tag em hexadecimal.
     * @param out Valor da tag.
     * @return tamanho do valor, ou código de erro.
     */
    public static int readTlv(String tagStr, byte[] out) {
        // The buffer holds tag bytes plus one length byte before the value, for example "9F34"
        // gives offset 3.
        int offset = tagStr.length() / 2 + 1;
        int[] outLen = new int[1];
        byte[] value = new byte[offset + out.length];

        log.debug("getData tag = %s", tagStr);
        // Before final select finishes, waits for records to be read so the tag can exist.
        if (emvState.isPending(EmvState.EMV_STATE_KNL_FINAL_SELECT)) {
            // aguarda a leitura dos registros do cartão
            if (!emvState.awaitState(EmvState.EMV_STATE_KNL_READ_RECORD, 5000)) {
                return endTransaction(-3);
            }
        }

        outLen[0] = value.length;
        DeviceManager.getInstance().getEmv().getTLV(tagStr, value, outLen);
        // the tag and its length only: the value can be the card number
        log.debugHex("buffer:", value, Math.min(outLen[0], offset));

        if (outLen[0] == 0) {
            // An empty read returns the recorded error when there is one, otherwise -86.
            if (transState.errorCode != 0) {
                return transState.errorCode;
            }
            return -86;
        } else {
            if (tagStr.equals("90")) {
                // tag 90 tem um byte a mais antes do valor
                ++offset;
            }
            outLen[0] -= offset;
        }

        int checkedSize = outLen[0];
        if (checkedSize < 0) {
            return -3;
        }

        // Copies at most out.length bytes but returns the full size, so a return larger than the
        // buffer means truncation.
        System.arraycopy(value, offset, out, 0, Math.min(checkedSize, out.length));

        return checkedSize;
    }

    /**
     * Callback de seleção de candidatos: registra as candidatas que correspondem aos AIDs definidos.
     *
     * @param reselect    true se for uma nova seleção.
     * @param candidates_ lista de aplicações candidatas informada pelo kernel.
     */
    static void collectCandidates(boolean reselect, final List<CandidateAIDInfo> candidates_) {
        log.debug("onAppSelect reselect = %b len = %d", reselect, candidates_.size());
        log.adjustIndent('+');

        for (CandidateAIDInfo item : candidates_) {
            byte[] label = null;
            // The 9F12 name is used only with code table 1; otherwise label 50 is tried.
            if (item.getCodeTableIndex_tag9F11() == 1) {
                label = item.getAppname_tag9F12();
            }
            if (label != null) {
                log.debugHex("label 9F12:", label, label.length);
            } else {
                label = item.getApplicationLabel_tag50();
                if (label == null) {
                    // A candidate with no label is skipped; the scan goes on to the next one.
                    continue;
                } else {
                    log.debugHex("label 50:", label, label.length);
                }
            }
            // indicador de prioridade da aplicação (tag 87)
            boolean apiConfirmable = false;
            int apiPriority = 0;
            if (item.getAPI_tag87() != null) {
                log.debugHex("tag 87:", item.getAPI_tag87(), item.getAPI_tag87().length);
                // Bit 8 of tag 87 requests cardholder confirmation; the low 4 bits give priority.
                apiConfirmable = (item.getAPI_tag87()[0] & ~0x7F) != 0;
                apiPriority = (item.getAPI_tag87()[0] & 0xF);
            }

            String candidateAID = HexUtil.bytesToHex(item.getDFName_tag84());
            log.debug("candidateAID = [%s]", candidateAID);
            for (AidEntry aid : aidList) {
                // One candidate can match several defined AIDs and is added once per match.
                if (aid.exactMatch && aid.aid.equals(candidateAID) || !aid.exactMatch && candidateAID.contains(aid.aid)) {
                    log.debug("achou candidata: ref = %d", aid.ref);
                    candidates.add(new Candidate(aid, apiConfirmable, apiPriority, label));
                }
            }
        }
        log.adjustIndent('-');

        // as informações para listar candidatas estão disponíveis agora
        emvState.setState(EmvState.EMV_STATE_KNL_GET_CANDIDATES);
    }

    /**
     * Registra a candidata a partir das tags da seleção final quando não houve
     * callback de candidatas.
     */
    static void collectFinalCandidate() {
        byte[] tag87 = new byte[1];
        byte[] label = new byte[16];
        byte[] tag9F11 = new byte[1];
        byte[] tag84 = new byte[16];

        log.debug("getFinalSelect");
        // Runs only when collectCandidates found nothing, so candidates are never added twice.
        if (!candidates.isEmpty()) {
            return; // já registradas em collectCandidates
        }
        int len = readTlv("9F11", tag9F11);
        if (len == 1 && tag9F11[0] == 1) {
            len = readTlv("9F12", label);
            log.debugHex("label 9F12:", label, 16);
        } else {
            len = 0;
        }
        if (len <= 0) {
            len = readTlv("50", label);
            if (len <= 0) {
                return;
            }
            log.debugHex("label 50:", label, 16);
        }
        // Trims the label to the read length; a longer value is capped at the 16-byte buffer.
        label = Arrays.copyOf(label, len);
        boolean apiConfirmable = false;
        int apiPriority = 0;
        len = readTlv("87", tag87);
        if (len > 0) {
            log.debug("api = %X", len, tag87[0]);
            apiConfirmable = (tag87[0] & ~0x7F) != 0;
            apiPriority = (tag87[0] & 0xF);
        }
        len = readTlv("84", tag84);
        // AIDs longer than the 16-byte buffer are rejected instead of truncated.
        if (len <= 0 || len > 16) {
            return;
        }

        String aid = HexUtil.bytesToHex(Arrays.copyOf(tag84, len));

        log.debugHex("label:", label, label.length);
        log.debug("aid = %s confirmation = %b priority = %d", aid, apiConfirmable, apiPriority);
        for (AidEntry t : aidList) {
            if (t.exactMatch && t.aid.equals(aid) || !t.exactMatch && aid.contains(t.aid)) {
                log.debug("achou candidata: ref = %d", t.ref);
                candidates.add(new Candidate(t, apiConfirmable, apiPriority, label));
            }
        }
    }

    /**
     * Finaliza uma request. Em caso de erro, encerra o processo EMV se ainda estiver ativo.
     *
     * @param code código de retorno.
     * @return código de retorno. Caso algum erro tenha ocorrido, prefere transState.errorCode ao
     *         valor original.
     */
    private static int endTransaction(int code) {
        // Stops the kernel only on error while it is still running, waiting briefly for it to end.
        if(code < 0 && emvState.isAhead(EmvState.EMV_STATE_KNL_END_PROCESS)) {
            DeviceManager.getInstance().getEmv().stopEMV();
            log.debug("endTransaction :: stopEMV");
            // aguarda o fim do processamento do kernel
            emvState.awaitState(EmvState.EMV_STATE_KNL_END_PROCESS,
                    100 /* ms */);
        }
        // Any recorded error wins over the code given, even on success.
        return transState.errorCode != 0 ? transState.errorCode : code;
    }

}
