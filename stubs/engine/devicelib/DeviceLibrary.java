/*
 * Stand-in for the terminal's device library (the native PPCompGPOS720-v1.12), which can't be had
 * here. It does the library's part in the simplest way: it keeps the serialized command, runs the
 * pinpad commands (their layouts are in the README) and calls the project's own Java callbacks for
 * each, as the real one does. The five Shadow* classes of this package route the native methods here.
 */
package devicelib;

import br.com.talrezo.bibliotecapinpad.definicoes.TipoNotificacao;
import br.com.talrezo.files.storage.FileStore;
import br.com.talrezo.gpos720.Content;
import br.com.talrezo.gpos720.IFDPlug;
import br.com.talrezo.gpos720.Info;
import br.com.talrezo.gpos720.MagCard;
import br.com.talrezo.gpos720.PinPlug;
import br.com.talrezo.gpos720.UI;
import br.com.talrezo.gpos720.emv.HCLESS;
import br.com.talrezo.gpos720.emv.LEMV;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceArray;

/** State and commands of the device-library stand-in. */
public final class DeviceLibrary {

    static final int ACK = 0x06;
    static final int NAK = 0x15;

    private static final String TABLES = "devicelib_tables.dat";
    private static final String VERSION = "devicelib_tables.ver";
    private static final String PIN_PROMPT = "DIGITE A SENHA";
    private static final int[] GCR_TAGS = {0x9F02, 0x9A, 0x9F21, 0x9C};
    private static final int CHIP = 3;
    private static final int CTLS = 6;

    private static volatile boolean abort;
    private static final AtomicReference<String> kept = new AtomicReference<>();
    private static final Map<String, String> parameters = new ConcurrentHashMap<>();
    private static volatile int pinTimeout = -1;
    private static volatile int language;
    private static volatile String dwk;
    private static volatile String lastGcr;
    private static volatile byte[][] gcrValues;
    private static volatile int cardType;
    private static final AtomicReferenceArray<Worker> workers = new AtomicReferenceArray<>(3);
    private static List<String> pendingRecords;
    private static String pendingVersion;
    // key fields of the running GOC and the PIN it captured
    private static volatile char gocMethod;
    private static volatile int gocKeyIndex;
    private static volatile byte[] gocKey = new byte[0];
    private static volatile byte[] pinBlock = new byte[8];
    private static volatile byte[] pinKsn = new byte[10];
    private static volatile int pinResult;
    private static volatile int pinManageType;
    // ABECS-2 command being built
    private static String abecsCmd = "";
    private static final Map<Integer, byte[]> abecsParams = new ConcurrentHashMap<>();
    private static final Map<Integer, byte[]> abecsResp = new ConcurrentHashMap<>();
    private static volatile int abecsStatus = 10;

    private DeviceLibrary() {
    }

    private record Reply(int status, String data) {
    }

    private record Tlv(int tag, byte[] value) {
    }

    private interface TagReader {
        int get(int tag, byte[] out);
    }

    private static final class Worker {
        volatile Reply reply;
    }

    /** Data of the wrong size or format: status 11. */
    private static final class Bad extends IllegalArgumentException {
    }

    /** Clears the whole state, so that a test starts clean. */
    public static synchronized void reset() {
        abort = false;
        kept.set(null);
        parameters.clear();
        pinTimeout = -1;
        language = 0;
        dwk = null;
        lastGcr = null;
        gcrValues = null;
        cardType = 0;
        for (int i = 0; i < workers.length(); i++) {
            workers.set(i, null);
        }
        pendingRecords = null;
        pendingVersion = null;
        gocMethod = 0;
        gocKeyIndex = 0;
        gocKey = new byte[0];
        pinBlock = new byte[8];
        pinKsn = new byte[10];
        pinResult = 0;
        pinManageType = 0;
        abecsCmd = "";
        abecsParams.clear();
        abecsResp.clear();
        abecsStatus = 10;
    }

    // ---- native methods ----

    static int checkSerialization(byte[] packet) {
        int n = packet == null ? 0 : packet.length;
        if (n < 4 || packet[0] != 0x16 || packet[n - 3] != 0x17) {
            return NAK;
        }
        int crc = ((packet[n - 2] & 0xFF) << 8) | (packet[n - 1] & 0xFF);
        if (crc16(packet, 1, n - 2) != crc) {
            return NAK;
        }
        kept.set(new String(packet, 1, n - 4, StandardCharsets.ISO_8859_1));
        abort = false;
        return ACK;
    }

    static int execSerialization(byte[] out) {
        String payload = kept.getAndSet(null);
        if (payload == null) {
            return 0;
        }
        byte[] reply = frame(runPayload(payload).getBytes(StandardCharsets.ISO_8859_1));
        int n = Math.min(reply.length, out.length);
        System.arraycopy(reply, 0, out, 0, n);
        return n;
    }

    static int abortSerializedCmd() {
        abort = true;
        return 0;
    }

    static boolean aborted() {
        return abort;
    }

    static int msg(int op, byte[] in, byte[] out) {
        String input = in == null ? "" : new String(in, StandardCharsets.ISO_8859_1);
        switch (op) {
            case 0: return direct("OPN", "", out);
            case 1: return direct("CLO", input, out);
            case 2: abort = true; return 0;
            case 4: return direct("GTS", input, out);
            case 11: return direct("TLI", input, out);
            case 12: return direct("TLR", input, out);
            case 13: return direct("TLE", "", out);
            case 14: return start(0, "GPN", input);
            case 15: return poll(0, out);
            case 18: return start(1, "CHP", input);
            case 19: return poll(1, out);
            case 20: return start(2, "RMC", input);
            case 21: return poll(2, out);
            case 25: return abecsStart(input);
            case 26:
            case 27: return abecsRun();
            case 28: return abecsStatus;
            default: return 18;
        }
    }

    static int abecsSetParam(int id, int length, byte[] value) {
        byte[] v = value == null ? new byte[0] : value;
        abecsParams.put(id, Arrays.copyOf(v, Math.max(0, Math.min(length, v.length))));
        return 0;
    }

    static int abecsGetResp(int id, int max, int[] len, byte[] out) {
        byte[] v = abecsResp.get(id);
        if (v == null) {
            len[0] = 0;
            return 11;
        }
        int n = Math.min(v.length, Math.min(max, out.length));
        System.arraycopy(v, 0, out, 0, n);
        len[0] = n;
        return 0;
    }

    static void selectLanguage(int lang) {
        language = lang;
    }

    static void setPinTimeout(int seconds) {
        pinTimeout = seconds;
    }

    static String getParameter(String id) {
        String value = parameters.get(id);
        return value == null ? "0035" : "0000" + value;
    }

    static byte[] termData(int tag) {
        byte[][] gcr = gcrValues;
        switch (tag) {
            case 0x9F02: return gcr == null ? null : gcr[0].clone();
            case 0x9A: return gcr == null ? null : gcr[1].clone();
            case 0x9F21: return gcr == null ? null : gcr[2].clone();
            case 0x9C: return gcr == null ? null : gcr[3].clone();
            case 0x9F35: return unhex("22");
            case 0x9F40: return unhex("6000F0A001");
            case 0x9F33: return unhex("E0F8C8");
            case 0x9F1A: return unhex("0076");
            case 0x5F2A: return unhex("0986");
            default: return null;
        }
    }

    /** EMVTransaction.getOnlinePIN / getOfflinePIN: 0 captured, 3 cancelled or timed out, 2 other errors. */
    static int emvPin(boolean offline) {
        int rv = capturePin(pan(LEMV::getData), offline);
        return rv == 0 ? 0 : (rv == -400 || rv == -402) ? 3 : 2;
    }

    static void setPinResult(int manageType) {
        pinManageType = manageType;
    }

    /** LEMV.getCAPK: [modulus length][modulus][exponent length][exponent] of a loaded CAPK, or null. */
    static byte[] capk(int index, byte[] rid) {
        String ridHex = hex(rid);
        String idx = String.format("%02X", index & 0xFF);
        for (String r : records()) {
            if (r.startsWith("2") && r.substring(1, 11).equalsIgnoreCase(ridHex)
                    && r.substring(11, 13).equalsIgnoreCase(idx)) {
                byte[] mod = unhex(r.substring(23));
                byte[] exp = unhex(capkExponent(r));
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                o.write(mod.length);
                o.writeBytes(mod);
                o.write(exp.length);
                o.writeBytes(exp);
                return o.toByteArray();
            }
        }
        return null;
    }

    // ---- command running ----

    private static int direct(String name, String data, byte[] out) {
        abort = false;
        Reply r = execute(name, data, "");
        put(out, r.data);
        return r.status;
    }

    private static int start(int slot, String name, String input) {
        abort = false;
        Worker w = new Worker();
        workers.set(slot, w);
        Thread t = new Thread(() -> w.reply = execute(name, input, ""), "devicelib-" + name);
        t.setDaemon(true);
        t.start();
        return 0;
    }

    private static int poll(int slot, byte[] out) {
        Worker w = workers.get(slot);
        if (w == null) {
            return 10;
        }
        Reply r = w.reply;
        if (r == null) {
            return 1;
        }
        workers.compareAndSet(slot, w, null);
        put(out, r.data);
        return r.status;
    }

    private static void put(byte[] out, String data) {
        if (out == null) {
            return;
        }
        byte[] b = data.getBytes(StandardCharsets.ISO_8859_1);
        int n = Math.min(b.length, out.length);
        System.arraycopy(b, 0, out, 0, n);
        if (n < out.length) {
            out[n] = 0;
        }
    }

    /** Runs one payload CMD(3) [LEN(3) DATA [tags]] and gives the reply payload CMD(3) STAT(3) [LEN(3) DATA]. */
    private static String runPayload(String payload) {
        String name = pad(payload.length() < 3 ? payload : payload.substring(0, 3), 3);
        String data = "";
        String extra = "";
        if (payload.length() > 3) {
            try {
                int len = num(payload, 3, 6);
                int width = 3;
                if (6 + len != payload.length() && payload.length() > 7 && isDigits(payload.substring(3, 7))
                        && 7 + Integer.parseInt(payload.substring(3, 7)) == payload.length()) {
                    width = 4; // "%03d" widens the length of 1000 characters or more
                    len = Integer.parseInt(payload.substring(3, 7));
                }
                data = sub(payload, 3 + width, 3 + width + len);
                extra = payload.substring(3 + width + len);
            } catch (Bad e) {
                return name + "011";
            }
        }
        if (name.equals("GEN")) {
            return data.length() < 3 ? "GEN011" : "GEN" + runPayload(data).substring(3);
        }
        Reply r = execute(name, data, extra);
        return name + num(r.status, 3) + (r.data.isEmpty() ? "" : num(r.data.length(), 3) + r.data);
    }

    private static Reply execute(String name, String data, String extra) {
        if (abort) {
            return fail(13);
        }
        try {
            switch (name) {
                case "OPN": return ok("");
                case "CLO":
                case "DSP": return display(data, 32, TipoNotificacao.DSP_TEXTO);
                case "DEX": exact(data, 3 + num(data, 0, 3)); return display(data.substring(3), 999, TipoNotificacao.DSP_TEXTO);
                case "GIN": return getInfo(data);
                case "DWK": exact(data, 35); dwk = data; return ok("");
                case "GPN": return getPin(data);
                case "CKE": return checkEvent(data);
                case "ENB": return encrypt(data);
                case "EBX": return encryptAbecs(data);
                case "GDU": return getDukpt(data);
                case "CHP": return chipDirect(data);
                case "RMC": return removeCard(data);
                case "CNG": sub(data, 0, 4); parameters.put(data.substring(0, 4), data.substring(4)); return ok("");
                case "TLI": return tableInit(data);
                case "TLR": return tableRec(data);
                case "TLE": return tableEnd();
                case "GTS": return timestamp(data);
                case "GCR": return getCard(data);
                case "GOC": return goOnChip(data, extra);
                case "FNC": return finishChip(data, extra);
                default: return fail(18);
            }
        } catch (IllegalArgumentException e) {
            return fail(11);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return fail(40);
        }
    }

    private static Reply ok(String data) {
        return new Reply(0, data);
    }

    private static Reply fail(int status) {
        return new Reply(status, "");
    }

    /** A negative code of the Java callbacks as a status. */
    private static int status(int rv) {
        if (rv >= 0) {
            return 0;
        }
        switch (rv) {
            case -8: return 11;
            case -400: return 12;
            case -402: return 13;
            case -406: return 42;
            case -92: return 43;
            case -84: return 70;
            default: return 40;
        }
    }

    // ---- commands ----

    private static Reply display(String msg, int max, TipoNotificacao type) {
        if (msg.length() > max) {
            throw new Bad();
        }
        UI.message(msg.getBytes(StandardCharsets.ISO_8859_1), type.ordinal());
        return ok("");
    }

    private static Reply getInfo(String data) {
        exact(data, 2);
        if (!data.equals("00")) {
            throw new Bad();
        }
        String model = info(0x8003);
        if (model.indexOf(';') >= 0) {
            model = model.substring(0, model.indexOf(';'));
        }
        return ok(pad(info(0x8004), 20) + pad(model, 19) + "C" + pad(info(0x8002), 20) + "1.12"
                + pad(info(0x8009), 16) + pad(info(0x8001), 20));
    }

    private static Reply getPin(String data) {
        exact(data, 93);
        char method = data.charAt(0);
        if (method < '1' || method > '4') {
            throw new Bad();
        }
        boolean dukpt = method >= '3';
        int keyIndex = num(data, 1, 3);
        byte[] wk = dukpt ? new byte[0] : key(data.substring(3, 35), method == '1');
        int panLen = num(data, 35, 37);
        if (panLen > 19) {
            throw new Bad();
        }
        String pan = data.substring(37, 37 + panLen);
        int min = num(data, 57, 59);
        int max = num(data, 59, 61);
        byte[] msg = rtrim(data.substring(61, 93)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] block = new byte[8];
        byte[] ksn = new byte[10];
        int rv = PinPlug.getPIN(msg, dukpt, pan, keyIndex, min, max, min == 0, false, false, pinTimeout(), wk, block, ksn);
        return rv < 0 ? fail(status(rv)) : ok(hex(block) + hex(ksn));
    }

    private static Reply checkEvent(String data) {
        exact(data, 4);
        int event = waitCard(data.charAt(1) == '1', data.charAt(2) == '1', data.charAt(3) == '1');
        if (event < 0) {
            return fail(13);
        }
        return ok(event == 1 ? "01" + tracks()[3] : "0" + event);
    }

    private static Reply encrypt(String data) {
        exact(data, 51);
        char method = data.charAt(0);
        if (method != '0' && method != '1') {
            throw new Bad();
        }
        boolean dukpt = method == '1';
        byte[] out = new byte[8];
        byte[] ksn = new byte[10];
        int rv = PinPlug.encryptData(dukpt, num(data, 1, 3), dukpt ? new byte[0] : key(data.substring(3, 35), false),
                unhex(data.substring(35, 51)), out, ksn, 8, true);
        return rv < 0 ? fail(status(rv)) : ok(hex(out) + hex(ksn));
    }

    private static Reply encryptAbecs(String data) {
        exact(data, 54);
        char type = data.charAt(0);
        if (type != '2' && type != '3') {
            throw new Bad();
        }
        num(data, 1, 4); // TIMEOUT
        boolean dukpt = type == '3';
        byte[] out = new byte[8];
        byte[] ksn = new byte[10];
        int rv = PinPlug.encryptData(dukpt, num(data, 4, 6), dukpt ? new byte[0] : key(data.substring(6, 38), false),
                unhex(data.substring(38, 54)), out, ksn, 8, false);
        if (rv < 0) {
            return fail(status(rv));
        }
        byte[] tagged = new byte[4 + out.length];
        tagged[0] = (byte) 0x80;
        tagged[1] = 0x4E;
        tagged[2] = (byte) (out.length >> 8);
        tagged[3] = (byte) out.length;
        System.arraycopy(out, 0, tagged, 4, out.length);
        return ok(new String(tagged, StandardCharsets.ISO_8859_1));
    }

    private static Reply getDukpt(String data) {
        exact(data, 3);
        char method = data.charAt(0);
        if (method < '1' || method > '4') {
            throw new Bad();
        }
        byte[] ksn = new byte[10];
        int rv = PinPlug.getKeyInfo(true, method >= '3', num(data, 1, 3), ksn);
        return rv < 0 ? fail(status(rv)) : ok(hex(ksn));
    }

    private static Reply chipDirect(String data) {
        int slot = num(data, 0, 1);
        int cmdLen = num(data, 1, 4);
        exact(data, 4 + 2 * cmdLen);
        if (slot < 1 || slot > 3) {
            throw new Bad();
        }
        int[] len = new int[1];
        byte[] buf = new byte[512];
        int rv;
        if (cmdLen == 0) {
            rv = IFDPlug.power(slot, 0);
            if (rv >= 0) {
                rv = IFDPlug.getCapabilities(slot, 0x305, len, buf);
            }
        } else {
            len[0] = buf.length;
            rv = IFDPlug.transmit(slot, unhex(data.substring(4)), len, buf, (char) 0);
        }
        return rv < 0 ? fail(status(rv)) : ok(num(len[0], 3) + hex(buf, 0, len[0]));
    }

    private static Reply removeCard(String data) {
        display(data, 32, TipoNotificacao.DSP_RETIRE_CARTAO);
        while (iccPresent()) {
            if (abort) {
                return fail(13);
            }
            pause();
        }
        IFDPlug.power(1, 2);
        return ok("");
    }

    // ---- tables ----

    private static synchronized Reply tableInit(String data) {
        exact(data, 12);
        pendingRecords = new ArrayList<>();
        pendingVersion = data.substring(2);
        return ok("");
    }

    private static synchronized Reply tableRec(String data) {
        if (pendingRecords == null) {
            return fail(10);
        }
        int count = num(data, 0, 2);
        int pos = 2;
        List<String> recs = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int len = num(data, pos, pos + 3);
            String rec = sub(data, pos + 3, pos + 3 + len);
            checkRecord(rec);
            recs.add(rec);
            pos += 3 + len;
        }
        exact(data, pos);
        pendingRecords.addAll(recs);
        return ok("");
    }

    private static synchronized Reply tableEnd() {
        if (pendingRecords == null) {
            return fail(10);
        }
        int rv = writeFile(TABLES, String.join("\n", pendingRecords));
        if (rv >= 0) {
            rv = writeFile(VERSION, pendingVersion);
        }
        pendingRecords = null;
        return rv < 0 ? fail(status(rv)) : ok("");
    }

    private static Reply timestamp(String data) {
        exact(data, 2);
        String version = readFile(VERSION);
        return ok(version.isEmpty() ? "0000000000" : version);
    }

    /** AID: 1 IDX(2) FLAG(1) AIDLEN(2) AID(32) TLVLEN(3) TLV; CAPK: 2 RID(10) INDEX(2) EXPLEN(1) EXP(6) MODLEN(3) MOD. */
    private static void checkRecord(String r) {
        if (r.startsWith("1")) {
            int aidLen = num(r, 4, 6);
            exact(r, 41 + 2 * num(r, 38, 41));
            if (aidLen > 16) {
                throw new Bad();
            }
            unhex(aidHex(r));
            parseTlv(unhex(r.substring(41)));
        } else if (r.startsWith("2")) {
            exact(r, 23 + 2 * num(r, 20, 23));
            if (num(r, 13, 14) > 3) {
                throw new Bad();
            }
            unhex(r.substring(1, 13) + capkExponent(r) + r.substring(23));
        } else {
            throw new Bad();
        }
    }

    private static List<String> records() {
        List<String> list = new ArrayList<>();
        for (String r : readFile(TABLES).split("\n")) {
            if (!r.isEmpty()) {
                list.add(r);
            }
        }
        return list;
    }

    private static int aidIndex(String r) {
        return num(r, 1, 3);
    }

    private static String aidHex(String r) {
        return r.substring(6, 6 + 2 * num(r, 4, 6)).toUpperCase();
    }

    private static String capkExponent(String r) {
        return r.substring(14, 14 + 2 * num(r, 13, 14));
    }

    private static int writeFile(String name, String text) {
        FileStore store = new FileStore(Content.getAppContext());
        store.deleteFile(name);
        byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
        return store.writeFile(name, 0, b.length, b);
    }

    private static String readFile(String name) {
        FileStore store = new FileStore(Content.getAppContext());
        long size = store.fileSize(name);
        if (size <= 0) {
            return "";
        }
        byte[] b = new byte[(int) size];
        int n = store.readFile(name, 0, b.length, b);
        return n <= 0 ? "" : new String(b, 0, n, StandardCharsets.ISO_8859_1);
    }

    // ---- cards ----

    /** Polls every 100 ms: 1 magnetic, 2 chip, 4 contactless; -1 on abort. */
    private static int waitCard(boolean mag, boolean icc, boolean ctls) {
        while (!abort) {
            if (mag && MagCard.magCardTest() == -201) {
                return 1;
            }
            if (icc && iccPresent()) {
                return 2;
            }
            if (ctls && HCLESS.checkCard() == 0) {
                return 4;
            }
            pause();
        }
        return -1;
    }

    private static boolean iccPresent() {
        int[] len = new int[1];
        byte[] buf = new byte[64];
        return IFDPlug.getCapabilities(1, 0x300, len, buf) == 0 && buf[0] == 1;
    }

    /** Tracks 1-3 of the swiped card, then their reply fields TRK1LEN(2) TRK1(76) TRK2LEN(2) TRK2(37) TRK3LEN(3) TRK3(104). */
    private static String[] tracks() {
        String t1 = MagCard.magCardRead(1, 76);
        String t2 = MagCard.magCardRead(2, 37);
        String t3 = MagCard.magCardRead(3, 104);
        String fields = num(t1.length(), 2) + pad(t1, 76) + num(t2.length(), 2) + pad(t2, 37)
                + num(t3.length(), 3) + pad(t3, 104);
        return new String[] {t1, t2, t3, fields};
    }

    private static Reply getCard(String data) {
        if (data.isEmpty()) {
            if (lastGcr == null) {
                return fail(10);
            }
            data = lastGcr;
        }
        exact(data, 27);
        byte[][] values = {unhex(data.substring(0, 12)), unhex(data.substring(12, 18)),
                unhex(data.substring(18, 24)), unhex(data.substring(24, 26))};
        lastGcr = data;
        gcrValues = values;
        cardType = 0;
        int event = waitCard(true, true, data.charAt(26) == '1');
        if (event < 0) {
            return fail(13);
        }
        Reply r;
        if (event == 1) {
            String[] t = tracks();
            String pan = t[1].indexOf('=') > 0 ? t[1].substring(0, t[1].indexOf('='))
                    : t[0].indexOf('^') > 0 ? t[0].substring(0, t[0].indexOf('^')) : "";
            pan = pan.replaceAll("\\D", "");
            r = ok("00" + t[3] + num(pan.length(), 2) + pad(pan, 19));
        } else {
            r = event == 2 ? chipCard() : ctlsCard();
        }
        return abort ? fail(13) : r;
    }

    private static Reply chipCard() {
        int rv = IFDPlug.power(1, 0);
        if (rv < 0) {
            return fail(status(rv));
        }
        LEMV.startTransaction();
        for (int tag : GCR_TAGS) {
            LEMV.defData(tag, termData(tag));
        }
        for (String r : records()) {
            if (r.startsWith("1")) {
                LEMV.defApp((byte) aidIndex(r), unhex(aidHex(r)), false);
            }
        }
        byte[] labels = new byte[17 * 16 + 1];
        int n = LEMV.getCandidateList(labels);
        if (n < 0) {
            return fail(status(n));
        }
        int choice = 0;
        if (n > 1) {
            byte[][] options = new byte[n][];
            for (int i = 0; i < n; i++) {
                options[i] = rtrim(new String(labels, 17 * i + 1, 16, StandardCharsets.ISO_8859_1))
                        .getBytes(StandardCharsets.ISO_8859_1);
            }
            choice = UI.menu(new byte[0], options, pinTimeout());
            if (choice < 0 || choice >= n) {
                return fail(13);
            }
        }
        if ((rv = LEMV.selectApp(choice)) < 0 || (rv = LEMV.finishSelectApp()) < 0) {
            return fail(status(rv));
        }
        cardType = CHIP;
        return ok("03" + cardData(labels[17 * choice] & 0xFF, LEMV::getData));
    }

    private static Reply ctlsCard() {
        int rv = HCLESS.powerOn(false);
        if (rv < 0) {
            return fail(status(rv));
        }
        // after startTransaction, which reads the previous transaction's result
        HCLESS.startTransaction();
        if ((rv = HCLESS.activate(new byte[64])) < 0) {
            return fail(status(rv));
        }
        for (int tag : GCR_TAGS) {
            HCLESS.defData(0, tag, termData(tag));
        }
        List<String> recs = records();
        for (String r : recs) {
            if (r.startsWith("1") && r.charAt(3) != '0') {
                int idx = aidIndex(r);
                HCLESS.defApp(idx, unhex(aidHex(r)), idx);
                HCLESS.defData(idx, 0xDF14, new byte[] {(byte) r.charAt(3)});
                for (Tlv t : parseTlv(unhex(r.substring(41)))) {
                    HCLESS.defData(idx, t.tag, t.value);
                }
            }
        }
        for (String r : recs) {
            if (r.startsWith("2")) {
                byte[] mod = unhex(r.substring(23));
                byte[] exp = unhex(capkExponent(r));
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                o.writeBytes(unhex(r.substring(1, 13)));
                o.write(mod.length);
                o.writeBytes(mod);
                o.write(exp.length);
                o.writeBytes(exp);
                HCLESS.defData(0, 0x1F01, o.toByteArray());
            }
        }
        if ((rv = HCLESS.processTransaction(new byte[16])) < 0) {
            return fail(status(rv));
        }
        byte[] df = new byte[16];
        int n = HCLESS.getData(0x84, df);
        String selected = n > 0 ? hex(df, 0, Math.min(n, df.length)) : "";
        int appIndex = 0;
        for (String r : recs) {
            if (r.startsWith("1") && r.charAt(3) != '0' && selected.contains(aidHex(r))) {
                appIndex = aidIndex(r);
            }
        }
        cardType = CTLS;
        return ok("06" + cardData(appIndex, HCLESS::getData));
    }

    /** APPIDX(2) LABEL(16) PANLEN(2) PAN(19) PANSEQ(2) EXPIRY(6) TRK2LEN(2) TRK2(37). */
    private static String cardData(int appIndex, TagReader reader) {
        byte[] b = new byte[64];
        int n = reader.get(0x1F0C, b);
        String label = n > 0 ? new String(b, 0, Math.min(n, 16), StandardCharsets.ISO_8859_1) : "";
        String pan = pan(reader);
        n = reader.get(0x5F34, b);
        String seq = n > 0 ? hex(b, 0, 1) : "00";
        n = reader.get(0x5F24, b);
        String expiry = n >= 3 ? hex(b, 0, 3) : "000000";
        n = reader.get(0x57, b);
        String track2 = n > 0 ? hex(b, 0, Math.min(n, 19)).replaceAll("F+$", "").replace('D', '=') : "";
        return num(appIndex, 2) + pad(label, 16) + num(pan.length(), 2) + pad(pan, 19) + seq + expiry
                + num(track2.length(), 2) + pad(track2, 37);
    }

    private static String pan(TagReader reader) {
        byte[] b = new byte[16];
        int n = reader.get(0x5A, b);
        return n > 0 ? hex(b, 0, Math.min(n, 10)).replaceAll("F+$", "") : "";
    }

    private static int capturePin(String pan, boolean offline) {
        boolean dukpt = gocMethod == '3' || gocMethod == '4';
        byte[] block = new byte[8];
        byte[] ksn = new byte[10];
        int rv = PinPlug.getPIN(PIN_PROMPT.getBytes(StandardCharsets.ISO_8859_1), dukpt, pan, gocKeyIndex, 4, 12,
                false, offline, false, pinTimeout(), gocKey, block, ksn);
        pinResult = rv;
        if (rv == 0 && !offline) {
            pinBlock = block;
            pinKsn = ksn;
        }
        return rv;
    }

    private static Reply goOnChip(String data, String extra) {
        exact(data, 61);
        if (cardType == 0) {
            return fail(10);
        }
        boolean exceptionList = data.charAt(24) == '1';
        boolean online = data.charAt(25) == '1';
        char method = data.charAt(26);
        int keyIndex = num(data, 27, 29);
        byte[] wk = method == '3' || method == '4' ? new byte[0] : key(data.substring(29, 61), method == '1');
        List<Integer> tags = tagLists(extra);
        gocMethod = method;
        gocKeyIndex = keyIndex;
        gocKey = wk;
        pinBlock = new byte[8];
        pinKsn = new byte[10];
        pinResult = 0;
        byte[] result = new byte[2];
        int rv;
        TagReader reader;
        if (cardType == CHIP) {
            LEMV.defData(0x9F02, unhex(data.substring(0, 12)));
            LEMV.defData(0x9F03, unhex(data.substring(12, 24)));
            rv = LEMV.processTransaction((exceptionList ? 4 : 0) | (online ? 8 : 0), result);
            reader = LEMV::getData;
        } else {
            rv = HCLESS.getResult(result);
            reader = HCLESS::getData;
            if (rv >= 0 && result[0] == 2) {
                rv = capturePin(pan(reader), false);
            }
        }
        if (abort) {
            return fail(13);
        }
        if (rv < 0) {
            return fail(status(pinResult < 0 ? pinResult : rv));
        }
        int cvm = result[0];
        String tlv = tlvOf(tags, reader);
        return ok(result[1] + flag(cvm == 3 || cvm == 4) + flag(cvm == 1 || cvm == 4) + flag(cvm == 2)
                + hex(pinBlock) + hex(pinKsn) + num(tlv.length() / 2, 3) + tlv);
    }

    private static Reply finishChip(String data, String extra) {
        int result = Character.digit(sub(data, 0, 1).charAt(0), 10);
        String arc = sub(data, 1, 3);
        int iadLen = num(data, 3, 6);
        byte[] iad = unhex(sub(data, 6, 6 + 2 * iadLen));
        int pos = 6 + 2 * iadLen;
        int scrLen = num(data, pos, pos + 3);
        exact(data, pos + 3 + 2 * scrLen);
        if (result < 0) {
            throw new Bad();
        }
        ByteArrayOutputStream s71 = new ByteArrayOutputStream();
        ByteArrayOutputStream s72 = new ByteArrayOutputStream();
        for (Tlv t : parseTlv(unhex(data.substring(pos + 3)))) {
            if (t.tag == 0x71 || t.tag == 0x72) {
                (t.tag == 0x71 ? s71 : s72).writeBytes(encode(t.tag, t.value));
            }
        }
        List<Integer> tags = tagLists(extra);
        if (cardType == 0) {
            return fail(10);
        }
        int rv;
        TagReader reader;
        if (cardType == CHIP) {
            rv = LEMV.completeTransaction(result, arc, iad, s71.toByteArray(), s72.toByteArray());
            reader = LEMV::getData;
        } else {
            rv = HCLESS.completeTransaction(result, arc.getBytes(StandardCharsets.ISO_8859_1), iad,
                    s71.toByteArray(), s72.toByteArray());
            reader = HCLESS::getData;
        }
        if (rv < 0) {
            return fail(status(rv));
        }
        String tlv = tlvOf(tags, reader);
        return ok(rv + num(tlv.length() / 2, 3) + tlv);
    }

    /** The tag lists appended after the data: NNN (hex characters) then the hex tags, as many as given. */
    private static List<Integer> tagLists(String extra) {
        List<Integer> tags = new ArrayList<>();
        int pos = 0;
        while (pos < extra.length()) {
            int n = num(extra, pos, pos + 3);
            byte[] b = unhex(sub(extra, pos + 3, pos + 3 + n));
            pos += 3 + n;
            for (int[] i = {0}; i[0] < b.length; ) {
                tags.add(readTag(b, i));
            }
        }
        return tags;
    }

    private static String tlvOf(List<Integer> tags, TagReader reader) {
        StringBuilder sb = new StringBuilder();
        byte[] b = new byte[256];
        for (int tag : tags) {
            int n = reader.get(tag, b);
            if (n > 0) {
                sb.append(hex(encode(tag, Arrays.copyOf(b, Math.min(n, b.length)))));
            }
        }
        return sb.toString();
    }

    // ---- ABECS-2 ----

    private static int abecsStart(String name) {
        abort = false;
        abecsCmd = name.trim();
        abecsParams.clear();
        abecsResp.clear();
        abecsStatus = 10;
        return 0;
    }

    private static int abecsRun() {
        abecsResp.clear();
        if (!abecsCmd.equals("GIX")) {
            abecsStatus = 18;
            return 0;
        }
        byte[] ids = abecsParams.getOrDefault(1, new byte[0]);
        if (ids.length % 2 != 0) {
            abecsStatus = 11;
            return 0;
        }
        for (int i = 0; i < ids.length; i += 2) {
            int id = ((ids[i] & 0xFF) << 8) | (ids[i + 1] & 0xFF);
            abecsResp.put(id, info(id).getBytes(StandardCharsets.ISO_8859_1));
        }
        abecsStatus = 0;
        return 0;
    }

    // ---- helpers ----

    private static int pinTimeout() {
        return pinTimeout < 0 ? 60 : pinTimeout;
    }

    private static String info(int id) {
        String s = Info.getInfo(id);
        return s == null ? "" : s;
    }

    private static void pause() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException ignored) {
            // keep polling
        }
    }

    /** A working key sent as hex, space-filled; with des, its first 8 bytes. */
    private static byte[] key(String wk, boolean des) {
        String s = rtrim(wk);
        return unhex(des && s.length() > 16 ? s.substring(0, 16) : s);
    }

    private static String flag(boolean b) {
        return b ? "1" : "0";
    }

    private static String pad(String s, int width) {
        String v = s == null ? "" : s;
        return v.length() >= width ? v.substring(0, width) : v + " ".repeat(width - v.length());
    }

    private static String rtrim(String s) {
        return s.replaceAll(" +$", "");
    }

    private static String num(int value, int width) {
        return String.format("%0" + width + "d", value);
    }

    private static int num(String s, int from, int to) {
        String v = sub(s, from, to);
        if (!isDigits(v)) {
            throw new Bad();
        }
        return Integer.parseInt(v);
    }

    private static boolean isDigits(String s) {
        return !s.isEmpty() && s.chars().allMatch(c -> c >= '0' && c <= '9');
    }

    private static String sub(String s, int from, int to) {
        if (to > s.length()) {
            throw new Bad();
        }
        return s.substring(from, to);
    }

    private static void exact(String s, int length) {
        if (s.length() != length) {
            throw new Bad();
        }
    }

    static String hex(byte[] b) {
        return hex(b, 0, b.length);
    }

    static String hex(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len; i++) {
            sb.append(String.format("%02X", b[i] & 0xFF));
        }
        return sb.toString();
    }

    static byte[] unhex(String s) {
        if (s.length() % 2 != 0) {
            throw new Bad();
        }
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new Bad();
            }
            b[i] = (byte) ((hi << 4) | lo);
        }
        return b;
    }

    /** A BER tag starting at pos[0], which is moved past it. */
    private static int readTag(byte[] b, int[] pos) {
        int tag = b[pos[0]++] & 0xFF;
        if ((tag & 0x1F) == 0x1F) {
            int c;
            do {
                if (pos[0] >= b.length) {
                    throw new Bad();
                }
                c = b[pos[0]++] & 0xFF;
                tag = (tag << 8) | c;
            } while ((c & 0x80) != 0);
        }
        return tag;
    }

    /** BER-TLV objects: tag, length (1 byte, 81 xx or 82 xx xx), value. */
    private static List<Tlv> parseTlv(byte[] b) {
        List<Tlv> list = new ArrayList<>();
        int i = 0;
        while (i < b.length) {
            int[] at = {i};
            int tag = readTag(b, at);
            i = at[0];
            if (i >= b.length) {
                throw new Bad();
            }
            int len = b[i++] & 0xFF;
            if (len == 0x81 || len == 0x82) {
                int n = len - 0x80;
                if (i + n > b.length) {
                    throw new Bad();
                }
                len = 0;
                for (int k = 0; k < n; k++) {
                    len = (len << 8) | (b[i++] & 0xFF);
                }
            }
            if (i + len > b.length) {
                throw new Bad();
            }
            list.add(new Tlv(tag, Arrays.copyOfRange(b, i, i + len)));
            i += len;
        }
        return list;
    }

    private static byte[] encode(int tag, byte[] value) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int shift = 24; shift >= 0; shift -= 8) {
            if ((tag >>> shift) != 0 || shift == 0) {
                o.write(tag >>> shift);
            }
        }
        if (value.length >= 0x100) {
            o.write(0x82);
            o.write(value.length >> 8);
        } else if (value.length >= 0x80) {
            o.write(0x81);
        }
        o.write(value.length);
        o.writeBytes(value);
        return o.toByteArray();
    }

    /** 0x16, payload, 0x17, CRC-16 (polynomial 0x1021, initial 0) of the payload and 0x17. */
    private static byte[] frame(byte[] payload) {
        byte[] p = new byte[payload.length + 4];
        p[0] = 0x16;
        System.arraycopy(payload, 0, p, 1, payload.length);
        p[payload.length + 1] = 0x17;
        int crc = crc16(p, 1, payload.length + 2);
        p[payload.length + 2] = (byte) (crc >> 8);
        p[payload.length + 3] = (byte) crc;
        return p;
    }

    private static int crc16(byte[] b, int from, int to) {
        int crc = 0;
        for (int i = from; i < to; i++) {
            crc ^= (b[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }
}
