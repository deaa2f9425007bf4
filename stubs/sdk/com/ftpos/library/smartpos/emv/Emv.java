// Stand-in for the terminal's device SDK (com.ftpos.library.smartpos), not the real library.
package com.ftpos.library.smartpos.emv;

import android.content.Context;
import android.widget.Button;

import com.ftpos.library.smartpos.errcode.ErrCode;
import com.ftpos.library.smartpos.icreader.IcReader;
import com.ftpos.library.smartpos.keymanager.KeyManager;
import com.ftpos.library.smartpos.magreader.MagReader;
import com.ftpos.library.smartpos.nfcreader.NfcReader;
import com.ftpos.library.smartpos.pin.OnPinInputListener;
import com.ftpos.library.smartpos.pin.PinSeting;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The EMV service: PIN entry on the buttons handed in PinSeting, card search, and a plain EMV kernel
 * that runs a transaction from the card's EMV data, the loaded parameters, the tags set and the
 * answers to its callbacks. It does no card commands, no cryptogram and no data authentication.
 */
public class Emv {
    static final int ERR = -1;                // refused: bad input, or no kernel to answer
    static final int END_STOPPED = 23, END_DECLINED = 66, END_APPROVED = 67;
    private static final String[] ONLINE_TAGS = {"5A", "5F24", "5F34", "57", "82", "84", "95", "9A", "9B",
            "9C", "9F02", "9F03", "9F10", "9F1A", "5F2A", "9F26", "9F27", "9F33", "9F34", "9F35", "9F36", "9F37"};
    private static final SecureRandom random = new SecureRandom();

    private static Emv instance;
    // The running PIN entry and card search; guarded by Emv.class.
    private static PinInput pinInput;
    private static Search search;

    // The kernel's data; guarded by lock, which is also the condition that respondEvent and stopEMV signal.
    private final Object lock = new Object();
    private final Map<String, String> terminal = new HashMap<>();    // setTLV
    private final Map<String, String> card = new HashMap<>();        // the selected application's data
    private final Map<String, String> computed = new HashMap<>();    // set by the kernel
    private final List<Map<String, String>> contactAids = new ArrayList<>();
    private final List<Map<String, String>> contactlessAids = new ArrayList<>();
    private final List<CAPublicKeyInfo> caKeys = new ArrayList<>();
    private Map<String, String> defaults = new HashMap<>();
    private Run run;
    private int onlineResult = -1;
    private String arc, issuerAuthData, script71, script72;

    private Emv() {
    }

    public static synchronized Emv getInstance(Context context) {
        if (instance == null) {
            instance = new Emv();
        }
        return instance;
    }

    // ---------------------------------------------------------------- PIN entry and card search

    /**
     * Starts a PIN entry on the buttons of the setting; 0, or ERR while another entry runs. Clicks
     * (on the main thread) drive it; it ends with onSuccess, onError, onCancel or onTimeout.
     */
    public int StartPinInput(PinSeting setting, OnPinInputListener listener) {
        PinInput p;
        synchronized (Emv.class) {
            if (setting == null || listener == null || (pinInput != null && !pinInput.ended)) {
                return ERR;
            }
            p = pinInput = new PinInput(setting, listener);
        }
        try {
            p.start();
        } catch (RuntimeException e) {
            synchronized (Emv.class) {
                p.end();
            }
            throw e;
        }
        return 0;
    }

    /** Stand-in-only (Device.cancelOperation): ends a running PIN entry (onCancel) and card search (onError). */
    public static void cancelInput() {
        PinInput p;
        Search s;
        synchronized (Emv.class) {
            p = pinInput != null && pinInput.end() ? pinInput : null;
            s = search != null && search.end() ? search : null;
        }
        if (p != null) p.listener.onCancel();
        if (s != null) s.callback.onError(ErrCode.ERR_CANCELLED);
    }

    /**
     * Waits on its own thread up to timeoutSec for a card: inserted chip (1), contactless (2) or a
     * swipe (8, taking the tracks); else onError(89). A new search ends a running one (onError(20)).
     */
    public int searchCard(int timeoutSec, OnSearchCardCallback callback) {
        Search s = new Search(timeoutSec, callback);
        Search old;
        synchronized (Emv.class) {
            old = search != null && search.end() ? search : null;
            search = s;
        }
        if (old != null) old.callback.onError(ErrCode.ERR_CANCELLED);
        Thread t = new Thread(s, "emv-search-card");
        t.setDaemon(true);
        t.start();
        return 0;
    }

    /** ISO 9564 format 0 clear PIN block: PIN field XOR the 12 rightmost PAN digits before the check digit. */
    static byte[] pinBlock(String pin, String pan) {
        StringBuilder pinField = new StringBuilder(String.format("0%X%s", pin.length(), pin));
        while (pinField.length() < 16) pinField.append('F');
        String digits = pan == null ? "" : pan.replaceAll("[^0-9]", "");
        String account = digits.isEmpty() ? "" : digits.substring(0, digits.length() - 1);
        account = account.substring(Math.max(0, account.length() - 12));
        byte[] block = Tlv.bytes(pinField.toString());
        byte[] panField = Tlv.bytes("0000" + "0".repeat(12 - account.length()) + account);
        for (int i = 0; i < 8; i++) block[i] ^= panField[i];
        return block;
    }

    /** One PIN entry: the digits typed so far on the handed buttons. Its state is guarded by Emv.class. */
    private static final class PinInput {
        final PinSeting setting;
        final OnPinInputListener listener;
        final StringBuilder pin = new StringBuilder();
        boolean ended;

        PinInput(PinSeting setting, OnPinInputListener listener) {
            this.setting = setting;
            this.listener = listener;
        }

        /** Marks the entry ended; false when it already was. Called holding Emv.class. */
        boolean end() {
            if (ended) return false;
            ended = true;
            pin.setLength(0);
            Emv.class.notifyAll();
            return true;
        }

        void start() {
            char[] digits = "0123456789".toCharArray();
            Button[] nums = setting.getButtonNum() == null ? new Button[0] : setting.getButtonNum();
            int count = Math.min(nums.length, 10);
            if (setting.isRandomkeyboard()) {
                for (int i = digits.length - 1; i > 0; i--) {
                    int j = random.nextInt(i + 1);
                    char c = digits[i];
                    digits[i] = digits[j];
                    digits[j] = c;
                }
                for (int i = 0; i < count; i++) {
                    if (nums[i] != null) listener.onSetDigits(nums[i], digits[i]);
                }
            }
            for (int i = 0; i < count; i++) {
                char d = digits[i];
                if (nums[i] != null) nums[i].setOnClickListener(v -> digit(d));
            }
            listen(setting.getButtonDel(), this::delete);
            listen(setting.getButtonOK(), this::confirm);
            listen(setting.getButtonCancel(), this::cancel);
            if (setting.getTimeout() > 0) {
                long deadline = System.currentTimeMillis() + setting.getTimeout() * 1000L;
                Thread t = new Thread(() -> expire(deadline), "pin-timeout");
                t.setDaemon(true);
                t.start();
            }
        }

        private static void listen(Button button, Runnable action) {
            if (button != null) button.setOnClickListener(v -> action.run());
        }

        private void digit(char digit) {
            int len;
            synchronized (Emv.class) {
                int max = setting.getOptionAllowGreaterThanMaxValue() == 1 ? 12 : Math.min(setting.getMaxPinLen(), 12);
                if (ended || pin.length() >= max) return;
                len = pin.append(digit).length();
            }
            listener.onDispalyPin(len, 0);
        }

        private void delete() {
            int len;
            synchronized (Emv.class) {
                if (ended || pin.length() == 0) return;
                pin.setLength(pin.length() - 1);
                len = pin.length();
            }
            listener.onDispalyPin(len, 0);
        }

        private void cancel() {
            synchronized (Emv.class) {
                if (!end()) return;
            }
            listener.onCancel();
        }

        /** Ends the entry when the length is allowed; a zero-length PIN gives onSuccess(null). */
        private void confirm() {
            String digits;
            synchronized (Emv.class) {
                int len = pin.length();
                boolean allowed = len == 0
                        ? setting.isOnlinePinByPass() || setting.getOptionZeroPinLen() == 1
                        : len >= setting.getMinPinLen() || setting.getOptionPinLenLessThanMinValue() == 1;
                if (ended || !allowed) return;
                digits = pin.toString();
                end();
            }
            if (digits.isEmpty()) {
                listener.onSuccess(null);
                return;
            }
            byte[] block = KeyManager.encryptPinBlock(setting.getOnlinePinKeyType(), setting.getOnlinePinKeyIndex(),
                    pinBlock(digits, setting.getPan()));
            if (block == null) {
                listener.onError(ErrCode.ERR_KEY_NOT_FOUND);
            } else {
                listener.onSuccess(block);
            }
        }

        private void expire(long deadline) {
            synchronized (Emv.class) {
                long left;
                while (!ended && (left = deadline - System.currentTimeMillis()) > 0) {
                    try {
                        Emv.class.wait(left);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (!end()) return;
            }
            listener.onTimeout();
        }
    }

    /** One card search, polling the readers. Its state is guarded by Emv.class. */
    private static final class Search implements Runnable {
        final long deadline;
        final OnSearchCardCallback callback;
        boolean ended;

        Search(int timeoutSec, OnSearchCardCallback callback) {
            this.deadline = System.currentTimeMillis() + timeoutSec * 1000L;
            this.callback = callback;
        }

        boolean end() {
            if (ended) return false;
            ended = true;
            Emv.class.notifyAll();
            return true;
        }

        @Override
        public void run() {
            int type = 0;
            String[] tracks = null;
            synchronized (Emv.class) {
                while (!ended) {
                    type = IcReader.cardEmvData() != null ? 1 : NfcReader.cardEmvData() != null ? 2 : 0;
                    if (type == 0 && (tracks = MagReader.swipedTracks()) != null) type = 8;
                    long left = deadline - System.currentTimeMillis();
                    if (type != 0 || left <= 0) break;
                    try {
                        Emv.class.wait(Math.min(left, 50));
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                if (!end()) return;
            }
            if (type == 0) {
                callback.onError(ErrCode.ERR_TIMEOUT);
            } else {
                callback.onSuccess(type, new TrackData(status(tracks, 0), status(tracks, 1), status(tracks, 2)));
            }
        }

        private static int status(String[] tracks, int i) {
            return tracks != null && tracks.length > i && tracks[i] != null && !tracks[i].isEmpty() ? 0 : -1;
        }
    }

    // ---------------------------------------------------------------- kernel parameters and data

    public int switchDebug(int mode) {
        return 0;
    }

    /** Sets a terminal tag (hex value) that getTLV and the kernel read; an empty value removes it. */
    public int setTLV(String tag, String hex) {
        try {
            if (tag == null || tag.isEmpty() || hex == null) return ERR;
            Tlv.bytes(tag);
            Tlv.bytes(hex);
        } catch (IllegalArgumentException e) {
            return ERR;
        }
        synchronized (lock) {
            if (hex.isEmpty()) {
                terminal.remove(tag.toUpperCase());
            } else {
                terminal.put(tag.toUpperCase(), hex.toUpperCase());
            }
        }
        return 0;
    }

    /**
     * Writes the tag's TLV (tag bytes, BER length, value) into buf and its size into len[0]: the
     * kernel's computed tags first, then the terminal tags, then the selected application's data.
     * len[0] is 0 when the tag is absent or does not fit.
     */
    public int getTLV(String tag, byte[] buf, int[] len) {
        String value;
        synchronized (lock) {
            value = lookup(tag.toUpperCase());
        }
        len[0] = 0;
        if (value == null) return ERR;
        byte[] tlv = Tlv.encode(tag, value);
        if (tlv.length > buf.length) return ERR;
        System.arraycopy(tlv, 0, buf, 0, tlv.length);
        len[0] = tlv.length;
        return 0;
    }

    private String lookup(String tag) {
        String v = computed.get(tag);
        if (v == null) v = terminal.get(tag);
        if (v == null) v = card.get(tag);
        return v;
    }

    /** Contact applications: op 0 adds a bean's TLV (AID in 9F06), 2 clears (see manageAids). */
    public int manageEmvAppParameters(int op, byte[] tlv) {
        return manageAids(contactAids, op, tlv);
    }

    /** Contactless applications, as manageEmvAppParameters. */
    public int manageEmvclAppParameters(int op, byte[] tlv) {
        return manageAids(contactlessAids, op, tlv);
    }

    /**
     * op 0 adds the application (replacing one with the same AID); op 2 clears the list and, as the
     * set-up of a new transaction, the terminal tags and the last transaction's data.
     */
    private int manageAids(List<Map<String, String>> aids, int op, byte[] tlv) {
        synchronized (lock) {
            if (op == 2) {
                aids.clear();
                terminal.clear();
                card.clear();
                computed.clear();
                return 0;
            }
            if (op != 0 || tlv == null) return ERR;
            Map<String, String> aid;
            try {
                aid = Tlv.map(Tlv.hex(tlv));
            } catch (IllegalArgumentException e) {
                return ERR;
            }
            String id = aid.get("9F06");
            if (id == null) return ERR;
            aids.removeIf(a -> id.equals(a.get("9F06")));
            aids.add(aid);
            return 0;
        }
    }

    /** op 0 adds a key (replacing one with the same RID and index), 2 clears them. */
    public int manageCAPubKey(int op, CAPublicKeyInfo key) {
        synchronized (lock) {
            if (op == 2) {
                caKeys.clear();
                return 0;
            }
            if (op != 0 || key == null || key.rid == null || key.pubKey == null || key.exponent == null) return ERR;
            caKeys.removeIf(k -> Arrays.equals(k.rid, key.rid) && k.index == key.index);
            caKeys.add(key);
            return 0;
        }
    }

    /** Only clearing (op 2, null) is asked for: accepted. */
    public int manageDRL(int op, byte[] drl) {
        return 0;
    }

    /** Only clearing (op 2, null) is asked for: accepted. */
    public int setCRL(int op, byte[] crl) {
        return 0;
    }

    /** Only clearing (op 2, null) is asked for: accepted. */
    public int setExceptionList(int op, byte[] list) {
        return 0;
    }

    public int setDefaultAppParameters(byte[] tlv) {
        if (tlv == null) return ERR;
        try {
            Map<String, String> params = Tlv.map(Tlv.hex(tlv));
            synchronized (lock) {
                defaults = params;
            }
            return 0;
        } catch (IllegalArgumentException e) {
            return ERR;
        }
    }

    /** The IFD serial (9F1E) of the default parameters as text; "" when none was set. */
    public String getDefaultIFDSerial() {
        String hex;
        synchronized (lock) {
            hex = defaults.get("9F1E");
        }
        return hex == null ? "" : new String(Tlv.bytes(hex), StandardCharsets.US_ASCII);
    }

    /**
     * The host's answer, for the running transaction's online step: onlineResult 0 when the host
     * answered, arc the 2-character response code, iad and the scripts as hex (or null).
     */
    public int setIssuerOnlineResponseData(int onlineResult, String authCode, String arc, String iad,
                                           String script71, String script72) {
        try {
            if (arc != null && arc.length() != 2) return ERR;
            for (String hex : new String[] {iad, script71, script72}) if (hex != null) Tlv.bytes(hex);
        } catch (IllegalArgumentException e) {
            return ERR;
        }
        synchronized (lock) {
            this.onlineResult = onlineResult;
            this.arc = arc;
            this.issuerAuthData = iad;
            this.script71 = script71;
            this.script72 = script72;
        }
        return 0;
    }

    // ---------------------------------------------------------------- kernel run

    /** Runs a transaction on its own thread, stopping a running one first. */
    public int startEMV(Amount amount, TransRequest request, OnEmvResponse callback) {
        if (amount == null || request == null || callback == null) return ERR;
        Run old;
        synchronized (lock) {
            old = run;
            if (old != null) {
                old.stopped = true;
                lock.notifyAll();
            }
        }
        if (old != null && old.thread != Thread.currentThread()) {
            try {
                old.thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        Run r = new Run(amount, request, callback);
        synchronized (lock) {
            card.clear();
            computed.clear();
            onlineResult = -1;
            arc = issuerAuthData = script71 = script72 = null;
            run = r;
        }
        r.thread.start();
        return 0;
    }

    /** Ends the running transaction: its thread calls onEndProcess(23, "") and exits. */
    public int stopEMV() {
        synchronized (lock) {
            if (run != null) {
                run.stopped = true;
                lock.notifyAll();
            }
        }
        return 0;
    }

    /**
     * Hands the answer (TLV hex or null) to the step that waits for it; does not block. ERR when no
     * transaction runs, or when an application choice ("1F66" index) names no candidate.
     */
    public int respondEvent(String tlv) {
        synchronized (lock) {
            if (run == null || (run.choices >= 0 && run.choice(tlv) < 0)) return ERR;
            run.response = tlv;
            run.responded = true;
            lock.notifyAll();
            return 0;
        }
    }

    private static final class Stop extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /** One transaction on the kernel thread. Its flags are guarded by lock. */
    private final class Run implements Runnable {
        final Amount amount;
        final TransRequest request;
        final OnEmvResponse callback;
        final Thread thread = new Thread(this, "emv-kernel");
        final byte[] tvr = new byte[5];
        final byte[] tsi = new byte[2];
        boolean stopped, responded;
        String response;
        int choices = -1;           // while the application choice is awaited: the number of candidates

        Run(Amount amount, TransRequest request, OnEmvResponse callback) {
            this.amount = amount;
            this.request = request;
            this.callback = callback;
        }

        @Override
        public void run() {
            int end;
            try {
                end = process();
            } catch (Stop e) {
                end = END_STOPPED;
            } catch (RuntimeException e) {
                e.printStackTrace();
                end = END_STOPPED;
            }
            try {
                callback.onEndProcess(end, "");
            } finally {
                synchronized (lock) {
                    if (run == this) run = null;
                }
            }
        }

        private int process() throws Stop {
            boolean contactless = request.cardType == 2;
            String data = contactless ? NfcReader.cardEmvData() : IcReader.cardEmvData();
            if (data == null) return END_STOPPED;

            // The card's applications ("61" templates) and its record data (every other object).
            List<Map<String, String>> apps = new ArrayList<>();
            Map<String, String> records = new LinkedHashMap<>();
            for (String[] tv : Tlv.parse(data)) {
                if (tv[0].equals("61")) apps.add(Tlv.map(tv[1]));
                else records.put(tv[0], tv[1]);
            }
            List<Map<String, String>> candidates = new ArrayList<>();
            synchronized (lock) {
                for (Map<String, String> app : apps) {
                    if (matches(app.get("4F"), contactless ? contactlessAids : contactAids)) candidates.add(app);
                }
            }

            Map<String, String> selected;
            if (!contactless && request.appSelectCallback) {
                List<CandidateAIDInfo> infos = new ArrayList<>();
                for (Map<String, String> c : candidates) infos.add(new CandidateAIDInfo(c));
                synchronized (lock) {
                    choices = candidates.size();
                }
                String answer = ask(() -> callback.onAppSelect(candidates.size() > 1, infos));
                int index;
                synchronized (lock) {
                    index = choice(answer);
                    choices = -1;
                }
                selected = index < 0 ? null : candidates.get(index);
            } else {
                selected = byPriority(candidates);
            }
            if (selected == null) return END_STOPPED;

            synchronized (lock) {
                if (run != this) throw new Stop();
                card.putAll(records);
                card.putAll(selected);
                card.put("84", selected.get("4F"));
                if (!terminal.containsKey("9F02")) computed.put("9F02", String.format("%012d", amount.getmAmount()));
                if (!terminal.containsKey("9F03")) computed.put("9F03", String.format("%012d", amount.getmOtherAmount()));
                byte[] unpredictable = new byte[4];
                random.nextBytes(unpredictable);
                computed.put("9F37", Tlv.hex(unpredictable));
            }
            tvr[0] |= (byte) 0x80;      // offline data authentication was not performed
            put("95", Tlv.hex(tvr));
            put("9B", Tlv.hex(tsi));

            step(request.finalSelectCallback, 1);
            step(request.gpoCallback, 2);
            step(request.readRecordCallback, 3);
            step(request.odaCallback, 4);
            step(request.processLimitCallback, 5);
            verifyCardholder();
            step(request.cvmCallback, 6);
            step(request.terminalRiskCallback, 7);
            tsi[0] |= 0x08;             // terminal risk management was performed
            put("9B", Tlv.hex(tsi));
            step(request.actionAnalysisCallback, 8);
            return decide();
        }

        /** The first rule of the card's CVM list (8E) with a supported method sets 9F34. */
        private void verifyCardholder() throws Stop {
            String list;
            synchronized (lock) {
                list = card.get("8E");
            }
            String result = "3F0000";                   // no CVM list: no CVM performed
            if (list != null) {
                byte[] rules = Tlv.bytes(list);
                result = "3F0001";                      // no supported rule: failed
                // Only the method bits of each rule are read. The condition code (second byte) and
                // the 0x40 "apply succeeding rule" bit are ignored, so the first supported method
                // always ends the list. An EMV kernel checks both.
                for (int i = 8; i + 1 < rules.length; i += 2) {
                    int method = rules[i] & 0x3F;
                    String rule = Tlv.hex(rules, i, 2);
                    if (method == 0x01 || method == 0x02 || method == 0x04) {
                        // A PIN the answer marks as captured counts as verified here. For offline
                        // PIN methods, an EMV kernel lets the card judge the PIN, and the card may
                        // refuse it.
                        String answer = ask(() -> callback.onPinEntry(method == 0x02 ? 2 : 1));
                        boolean captured = "02".equals(value(answer, "1F63"));
                        result = rule + (!captured ? "01" : method == 0x02 ? "00" : "02");
                        if (captured && method == 0x02) tvr[2] |= 0x04;     // online PIN entered
                    } else if (method == 0x1E) {
                        result = rule + "00";
                    } else if (method == 0x1F) {
                        result = rule + "02";
                    } else {
                        continue;
                    }
                    break;
                }
            }
            if (result.endsWith("01")) tvr[2] |= (byte) 0x80;   // cardholder verification not successful
            if (!result.equals("3F0000")) tsi[0] |= 0x40;      // cardholder verification was performed
            put("9F34", result);
            put("95", Tlv.hex(tvr));
            put("9B", Tlv.hex(tsi));
        }

        /** The card's decision (9F27), offline or after the host's answer. */
        private int decide() throws Stop {
            String cidHex;
            boolean onlineOnly;
            synchronized (lock) {
                cidHex = card.get("9F27");
                onlineOnly = "01".equals(terminal.get("1F0A"));
            }
            // The card's 9F27 alone decides the outcome. The TVR is never compared with the
            // terminal or issuer action codes, which an EMV kernel does before asking the card for
            // a cryptogram.
            int cid = cidHex == null || cidHex.isEmpty() ? 0x80 : Tlv.bytes(cidHex)[0] & 0xC0;
            if (cid == 0x40 && onlineOnly) {
                tvr[3] |= 0x08;                         // merchant forced transaction online
                put("95", Tlv.hex(tvr));
            }
            if (cid == 0x00 || (cid == 0x40 && !onlineOnly)) {
                boolean approved = cid == 0x40;
                put("9F27", approved ? "40" : "00");
                put("8A", ascii(approved ? "Y1" : "Z1"));
                checkStop();
                return approved ? END_APPROVED : END_DECLINED;
            }

            put("9F27", "80");
            StringBuilder online = new StringBuilder();
            synchronized (lock) {
                for (String tag : ONLINE_TAGS) {
                    String v = lookup(tag);
                    if (v != null) online.append(Tlv.hex(Tlv.encode(tag, v)));
                }
            }
            ask(() -> callback.onOnlineProcess(online.toString()));
            int result;
            String code, iad, s71, s72;
            synchronized (lock) {
                result = onlineResult;
                code = arc;
                iad = issuerAuthData;
                s71 = script71;
                s72 = script72;
            }
            if (code != null) put("8A", ascii(code));
            if (iad != null) {
                put("91", iad);
                tsi[0] |= 0x10;                         // issuer authentication was performed
            }
            if (s71 != null || s72 != null) tsi[0] |= 0x04;    // script processing was performed
            put("9B", Tlv.hex(tsi));
            step(request.issuerAuthCallback, 9);
            // The host's answer alone gives the outcome. An EMV kernel asks the card with a second
            // GENERATE AC, and the card may still decline an approved online answer.
            boolean approved = result == 0 && "00".equals(code);
            put("9F27", approved ? "40" : "00");
            checkStop();
            return approved ? END_APPROVED : END_DECLINED;
        }

        private void step(boolean on, int point) throws Stop {
            if (on) ask(() -> callback.onProcessInteractionPoint(point));
        }

        /**
         * Calls the callback with a cleared answer slot, then waits for respondEvent (often already
         * called inside the callback), up to the request's wait limit or stopEMV.
         */
        private String ask(Runnable call) throws Stop {
            synchronized (lock) {
                if (stopped) throw new Stop();
                responded = false;
                response = null;
            }
            call.run();
            synchronized (lock) {
                long deadline = System.currentTimeMillis() + request.maxWaitSeconds * 1000L;
                long left;
                while (!responded && !stopped && (left = deadline - System.currentTimeMillis()) > 0) {
                    try {
                        lock.wait(left);
                    } catch (InterruptedException e) {
                        throw new Stop();
                    }
                }
                if (stopped || !responded) throw new Stop();
                return response;
            }
        }

        private void checkStop() throws Stop {
            synchronized (lock) {
                if (stopped) throw new Stop();
            }
        }

        private void put(String tag, String hex) {
            synchronized (lock) {
                if (run == this) computed.put(tag, hex);
            }
        }

        /** The index in a "1F66" answer, or -1 when it names no candidate. */
        int choice(String tlv) {
            try {
                int index = Integer.parseInt(value(tlv, "1F66"), 16);
                return index < choices ? index : -1;
            } catch (RuntimeException e) {
                return -1;
            }
        }

        /** The AID matches a loaded one: equal when its ASI (1F14) is 01, else starting with it. */
        private boolean matches(String aid, List<Map<String, String>> loaded) {
            if (aid == null) return false;
            for (Map<String, String> l : loaded) {
                String id = l.get("9F06");
                if ("01".equals(l.get("1F14")) ? aid.equals(id) : aid.startsWith(id)) return true;
            }
            return false;
        }

        /** The candidate with the best priority (lowest nonzero low nibble of 87), else the first. */
        private Map<String, String> byPriority(List<Map<String, String>> candidates) {
            Map<String, String> best = candidates.isEmpty() ? null : candidates.get(0);
            int bestPriority = 16;
            for (Map<String, String> c : candidates) {
                String api = c.get("87");
                int priority = api == null || api.length() < 2 ? 0 : Integer.parseInt(api.substring(0, 2), 16) & 0x0F;
                if (priority != 0 && priority < bestPriority) {
                    best = c;
                    bestPriority = priority;
                }
            }
            return best;
        }
    }

    private static String value(String tlv, String tag) {
        try {
            return tlv == null ? null : Tlv.map(tlv).get(tag);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String ascii(String text) {
        return Tlv.hex(text.getBytes(StandardCharsets.US_ASCII));
    }
}
