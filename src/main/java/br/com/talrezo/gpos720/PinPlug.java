/*
 * Drives PIN capture, key lookups, data encryption and key-map building against the device key
 * manager and PIN settings, returning 0 on success or negative codes such as -7, -8 and -406.
 * getPIN validates its input through checkParam, may load a working key, configures the PIN
 * settings, then starts PinEntry or falls back to PinPadActivity and polls the static waiting flag
 * every 100 ms. The capture side reports back through setPinBlock, setPinStatus, setPinError and
 * stopWaiting, which write shared static state under the class lock. A helper thread polls the
 * native testCancel and calls abort. setGroupMode decides whether getPIN, getKeyInfo and
 * encryptData switch the key group name before touching keys.
 */
package br.com.talrezo.gpos720;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Keep;

import br.com.talrezo.bibliotecapinpad.TecladoPINVirtual;

import com.ftpos.library.smartpos.datautils.BytesTypeValue;
import com.ftpos.library.smartpos.datautils.IntArrayTypeValue;
import com.ftpos.library.smartpos.errcode.ErrCode;
import com.ftpos.library.smartpos.keymanager.KeyManager;
import com.ftpos.library.smartpos.pin.PinSeting;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Interface do PINpad com a biblioteca: captura de PIN online, consulta de
 * chaves e criptografia de dados.
 */
public class PinPlug {

    static final IndentLogger log = new IndentLogger(PinPlug.class.getSimpleName());
    /**
     * Both flags are volatile so the polling loops in getPIN and the cancel thread see writes made
     * on other threads: pinActive keeps the cancel thread running, and waiting keeps getPIN
     * blocked until stopWaiting or abort clears it.
     */
    static volatile boolean pinActive = false, waiting = false;
    /**
     * Set only by setGroupMode; when true, getPIN, getKeyInfo and encryptData each call
     * setKeyGroupName before using keys.
     */
    private static boolean groupMode;
    /**
     * Holds the code mapped by setPinError; getPIN returns it only when pinStatus ends as -1.
     */
    private static int pinError;
    // -99: status ainda não definido
    static int pinStatus = -99;
    /**
     * Eight-byte buffer that getPIN zeroes before each capture and copies to the caller only when
     * pinStatus ends as 0.
     */
    private static final byte[] pinBlock = new byte[8];
    /**
     * Derived from the keypad's ObtemBeep in setVirtualKeyboard; when true, getPIN disables the
     * buzzer for the capture and re-enables it afterwards.
     */
    private static boolean buzzerMuted;
    /**
     * All methods and state are static, so the instance carries no data of its own.
     */
    private static PinPlug instance;

    /**
     * Polled every 100 ms by the cancel thread in getPIN; a true result makes that thread call
     * abort.
     */
    static native boolean testCancel();

    static {
        // Runs once when the class loads and sets the default group; a nonzero result is only
        // logged, so class loading still succeeds.
        int rv = DeviceManager.getInstance().getKeyManager().setKeyGroupName("ABECS_KEY_GROUP");
        log.debug("setKeyGroupName = %d", rv);
    }

    // Singleton with double checked locking
    public static PinPlug getInstance() {
        // The first check skips the lock once the instance exists; the second, inside the lock,
        // makes sure that racing threads create only one instance.
        if (instance == null) {
            synchronized (PinPlug.class) {
                if (instance == null) {
                    instance = new PinPlug();
                }
            }
        }
        return instance;
    }

    private PinPlug() {
    }

    // Retorno -7 ERRO

    /**
     * Método de obtenção de PIN
     *
     * @param mensagem - Mensagem exibida na captura de PIN
     * @param isDUKPT  - Usar DUKPT
     * @param pan      - PAN do cartão
     * @param keyIndex - Índice da chave DUKPT ou da chave simétrica
     * @param minLen   - Tamanho mínimo para captura
     * @param maxLen   - Tamanho máximo para captura
     * @param isBypass - Se é possível usar bypass
     * @param isOffline
     * @param isRandom - Usar teclado randômico
     * @param timeoutSec
     * @param workingKey
     * @param pinCripto - Retorna PIN BLOCK criptografado
     * @param ksn       - Retorna KSN atualizado
     * @return int - 0 - Sucesso / -7 - Falha / -8 - Parâmetro inválido /
     * -400 - Timeout / -402 - Cancelado / -406 - Chave ausente / ou o erro
     * registrado na captura
     */
    @Keep
    public static int getPIN(final byte[] mensagem, final boolean isDUKPT, final String pan, final int keyIndex,
                             final int minLen, final int maxLen, final boolean isBypass, final boolean isOffline, final boolean isRandom,
                             final int timeoutSec, final byte[] workingKey, final byte[] pinCripto, final byte[] ksn) {

        int rv;
        // ISO-8859-1 maps every byte to exactly one char, so any message bytes decode without
        // replacement characters.
        String mensagemStr = new String(mensagem, StandardCharsets.ISO_8859_1);
        BytesTypeValue ksnBuff = new BytesTypeValue();
        byte[] check = new byte[]{0, 0, 0};
        KeyManager keyManager = DeviceManager.getInstance().getKeyManager();
        PinSeting pinSetting = DeviceManager.getInstance().getPinSetting();
        log.debug("<PinPlug.getPIN>");
        log.adjustIndent('+');
        log.debug("mensagem   = [%s]", mensagemStr);
        log.debug("isDUKPT    = [%s]", isDUKPT ? "TRUE" : "FALSE");
        // Sem o PAN, a chave de trabalho e o PIN block: só os tamanhos vão ao log
        log.debug("pan        = [%d dígitos]", pan == null ? 0 : pan.length());
        log.debug("keyIndex   = [%d]", keyIndex);
        log.debug("minLen     = [%d]", minLen);
        log.debug("maxLen     = [%d]", maxLen);
        log.debug("isBypass   = [%s]", isBypass ? "TRUE" : "FALSE");
        log.debug("isOffline  = [%s]", isOffline ? "TRUE" : "FALSE");
        log.debug("isRandom   = [%s]", isRandom ? "TRUE" : "FALSE");
        log.debug("timeoutSec = [%d]", timeoutSec);
        // workingKey is dereferenced here for every call, so it must be non-null even for DUKPT or
        // offline capture.
        log.debug("workingKey = [%d bytes]", workingKey.length);

        // Bails out before any shared capture state is touched, so a failure here leaves the
        // previous pinStatus and pinBlock as they were.
        if (keyManager == null) {
            log.debug("Error - keyManager null!");
            log.adjustIndent('-');
            log.debug("</PinPlug.getPIN>");

            return -7;
        }

        if (groupMode) {
            rv = keyManager.setKeyGroupName("ABECS_KEY_GROUP_PIN");
            if (rv != 0) {
                log.debug("setKeyGroupName(ABECS_KEY_GROUP_PIN) failed,  err: " + ErrCode.toString(rv));
                log.adjustIndent('-');
                log.debug("</PinPlug.getPIN>");
                return -7;
            }
        }

        // 1 for DUKPT and 2 otherwise; used only by checkParam for its key-presence check through
        // getKeyKCV.
        int keyType = isDUKPT ? 1 : 2;

        // checkParam's -8 or -406 is passed to the caller unchanged.
        rv = checkParam(pan, minLen, maxLen, keyIndex, isOffline, keyManager, keyType, timeoutSec);

        if (rv != 0) {
            log.debug("checkParam Error - [%d]", rv);
            log.adjustIndent('-');
            log.debug("</PinPlug.getPIN>");
            return rv;
        }

        if (!isDUKPT && !isOffline) {
            // Only symmetric online capture loads the caller's working key under keyIndex before
            // capture; DUKPT and offline capture skip this step.
            rv = keyManager.loadSymKey(4, keyIndex, 2,
                    2, keyIndex, workingKey, workingKey.length, check);
            // 111: valor de verificação não confere, aceito
            if (rv != 0 && rv != 111) {
                log.debug("loadSymKey Error - [%s]", ErrCode.toString(rv));
                log.adjustIndent('-');
                log.debug("</PinPlug.getPIN>");
                return -7;
            }
        }

        if (!isOffline) {
            // The online key type here is 1 for DUKPT and 4 otherwise, which differs from the
            // keyType used in checkParam.
            pinSetting.setOnlinePinKeyType(isDUKPT ? 1 : 4);
            pinSetting.setOnlinePinKeyIndex(keyIndex);
            pinSetting.setOnlinePinByPass(isBypass);
            pinSetting.setOnlinePinBlockFormat(0);
        }

        // The PAN is set even for offline capture, where checkParam does not validate it.
        pinSetting.setPan(pan);
        pinSetting.setTimeout(timeoutSec);
        pinSetting.setRandomkeyboard(isRandom);

        pinSetting.setMinPinLen(minLen);
        pinSetting.setMaxPinLen(maxLen);

        pinSetting.setOptionPinLenLessThanMinValue(0);
        pinSetting.setOptionAllowGreaterThanMaxValue(0);

        if (!isBypass) {
            pinSetting.setOptionZeroPinLen(0); // Sem bypass: PIN de tamanho zero não permitido
        }

        // Antes de iniciar a captura, para que um fim já informado não seja apagado
        pinError = 0;
        pinStatus = -99;
        Arrays.fill(PinPlug.pinBlock, (byte) 0);
        PinPlug.waiting = true;
        // If nothing calls setPinStatus before waiting is cleared, pinStatus stays -99 and the
        // switch below falls to its default, returning -7.
        pinActive = true;

        PinEntry pinEntry = new PinEntry(mensagemStr);
        // A nonzero result means the virtual keypad could not start, which selects the activity
        // fallback below.
        rv = pinEntry.startPin();

        // Teclado virtual indisponível: usa a PinPadActivity
        if (rv != 0) {
            Bundle mBundle = new Bundle();
            mBundle.putString("Text", mensagemStr);

            Intent intent = new Intent(Content.getAppContext(), PinPadActivity.class).putExtras(mBundle);

            // The activity is started from the application context rather than from an Activity,
            // which Android only allows with FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                Content.getAppContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                log.debug("Failed to create PinPadActivity: %s", e.getMessage());
                log.adjustIndent('-');
                log.debug("</PinPlug.getPIN>");
                return -7;
            }
        }

        if (buzzerMuted) {
            DeviceManager.getInstance().getBuzzer().enableBuzzer(0);
        }
        // Keeps the screen from turning off while the PIN is entered; the setting is restored
        // right after the wait loop.
        DeviceManager.getInstance().getPosSystem().enableTurningOffScreen(false, timeoutSec);

        // Polls testCancel while pinActive is true and stops either when getPIN clears pinActive
        // after the capture or after it calls abort itself.
        Thread threadCancel = new Thread(new Runnable() {

            @Override
            public void run() {
                log.debug("<PinPlug.checkCancel>");
                log.debug("</PinPlug.checkCancel> - Started");

                while (pinActive) {
                    if (testCancel()) {
                        log.debug("PinPadCancel!!!");

                        log.debug("Killing PinPad");

                        abort();

                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        log.debug(e.toString());
                    }
                }
                log.debug("</PinPlug.checkCancel> - Finished");
            }
        });
        threadCancel.start();
        log.debug("</PinPlug.checkCancel> - Started");

        // The wait has no deadline of its own: it ends only when the capture side calls
        // stopWaiting or abort clears waiting.
        while (PinPlug.waiting) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                log.debug(e.toString());
            }
        }
        // Cleared under the class lock so it cannot interleave with abort, which reads waiting and
        // writes pinStatus under the same lock.
        synchronized (PinPlug.class) {
            pinActive = false;
        }
        DeviceManager.getInstance().getPosSystem().enableTurningOffScreen(true, 0);
        if (buzzerMuted) {
            DeviceManager.getInstance().getBuzzer().enableBuzzer(1);
        }
        switch (pinStatus) {
            case 0: // sucesso
                log.debug("Pin capture success");

                // pinCripto must hold at least 8 bytes, or arraycopy throws.
                System.arraycopy(PinPlug.pinBlock, 0, pinCripto, 0, 8);
                log.debug("Pin Block = [%d bytes]", pinCripto.length);

                if (isDUKPT) {
                    // The KSN is copied out before increaseKSN, so the caller gets the value that
                    // stood at capture time; ksn must hold at least 10 bytes, and the export's own
                    // return code is not checked.
                    keyManager.exportDukptKsn(1, keyIndex, ksnBuff);
                    System.arraycopy(ksnBuff.getData(), 0, ksn, 0, 10);
                    log.debug("KSN       = [%s]", HexUtil.bytesToHex(ksn));

                    // A failure here returns -7 even though pinCripto and ksn have already been
                    // filled.
                    rv = keyManager.increaseKSN(1, keyIndex);
                    if (rv != 0) {
                        log.debug("increaseKSN Error - [%s]", ErrCode.toString(rv));
                        log.adjustIndent('-');
                        log.debug("</PinPlug.getPIN>");
                        return -7;
                    }
                    log.debug("dukptIncreaseKSN - KSN Increased");
                }

                log.adjustIndent('-');
                log.debug("</PinPlug.getPIN>");

                return 0;

            case -2: // cancelado
                log.debug("PinPad Cancel");
                log.adjustIndent('-');
                log.debug("</PinPlug.getPIN>");
                return -402;

            case -3: // timeout
                log.debug("PinPad Timeout");
                log.adjustIndent('-');
                log.debug("</PinPlug.getPIN>");
                return -400;

            case -4: // exceção
                log.debug("PinPad Exception");
                log.adjustIndent('-');
                log.debug("</PinPlug.getPIN>");
                return -7;

            case -1: // erro registrado em setPinError
                log.adjustIndent('-');
                log.debug("</PinPlug.getPIN>");
                return pinError;

            default:
                log.debug("PinPad Unknown");
                log.adjustIndent('-');
                log.debug("</PinPlug.getPIN>");
                return -7;
        }
    }

    /**
     * A null keypad leaves buzzerMuted unchanged but is still passed on to both PinEntry and
     * PinPadActivity.
     */
    static void setVirtualKeyboard(TecladoPINVirtual tecladoVirtual) {
        if (tecladoVirtual != null) {
            PinPlug.buzzerMuted = !tecladoVirtual.ObtemBeep();
        }
        PinEntry.setKeypad(tecladoVirtual);
        PinPadActivity.setVirtualKeypad(tecladoVirtual);
    }

    // Retorno -7 ERRO

    @Keep
    public static int getKeyInfo(final boolean isPIN, final boolean isDUKPT, final int keyIndex, final byte[] ksn) {

        // Reports whether a key exists at keyIndex: for DUKPT it copies the 10-byte KSN into ksn,
        // and otherwise it only checks key status and leaves ksn untouched; a missing key yields
        // -406.
        int rv;
        BytesTypeValue buff = new BytesTypeValue();
        String groupName;
        KeyManager keyManager = DeviceManager.getInstance().getKeyManager();
        log.debug("<PinPlug.getKeyInfo>");
        log.adjustIndent('+');
        log.debug("keyIndex = [%d]", keyIndex);
        log.debug("isPIN = [%s]", isPIN ? "TRUE" : "FALSE");
        log.debug("isDUKPT = [%s]", isDUKPT ? "TRUE" : "FALSE");
        if (keyManager == null) {
            log.debug("Error - keyManager null!");
            log.adjustIndent('-');
            log.debug("</PinPlug.getKeyInfo>");
            return -7;
        }
        // Unlike getPIN, the 0 to 99 index range is enforced here in every mode.
        if ((keyIndex < 0) || (keyIndex > 99)) {
            log.debug("Invalid Key Index - [%d]", keyIndex);
            log.adjustIndent('-');
            log.debug("</PinPlug.getKeyInfo>");
            return -8;
        }

        if (groupMode) {
            // PIN keys and data keys live in separate groups, selected by isPIN.
            groupName = isPIN ? "ABECS_KEY_GROUP_PIN" : "ABECS_KEY_GROUP_DAT";
            rv = keyManager.setKeyGroupName(groupName);
            if (rv != 0) {
                log.debug("setKeyGroupName(" + groupName + ") failed,  err: " + ErrCode.toString(rv));
                log.adjustIndent('-');
                log.debug("</PinPlug.getKeyInfo>");
                return -7;
            }
        }
        if (isDUKPT) {
            rv = keyManager.exportDukptKsn(1, keyIndex, buff);
            if (rv != 0) {
                log.debug("exportDukptKsn Error - [%s]", ErrCode.toString(rv));
                log.adjustIndent('-');
                log.debug("</PinPlug.getKeyInfo>");
                return -406;
            }
            System.arraycopy(buff.getData(), 0, ksn, 0, 10);
            log.debug("KSN = [%s]", HexUtil.bytesToHex(ksn));
        } else {
            rv = keyManager.getKeyStatus(2, keyIndex);
            if (rv != 0) {
                log.debug("getKeyStatus Error - [%s]", ErrCode.toString(rv));
                log.adjustIndent('-');
                log.debug("</PinPlug.getKeyInfo>");
                return -406;
            }
        }
        log.adjustIndent('-');
        log.debug("</PinPlug.getKeyInfo>");

        return 0;
    }

    @Keep
    public static int encryptData(final boolean isDUKPT, final int keyIndex, final byte[] workingKey, final byte[] input,
                                  final byte[] output, final byte[] ksn, int inLen, boolean isECB) {

        // Encrypts input with a DUKPT key or with the caller's working key loaded under keyIndex,
        // in ECB or CBC mode, and copies the result into output; for DUKPT it also returns the KSN
        // and advances it.
        int rv;
        // 2: CBC, 1: ECB
        int algMode = 2;
        String groupName;
        if (isECB) {
            algMode = 1;
        }
        byte[] checkValue = new byte[]{0, 0, 0};
        // The same eight-byte zero IV is passed in both modes; in CBC this makes equal inputs
        // under the same key give equal outputs.
        byte[] IV = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
        BytesTypeValue databuff = new BytesTypeValue();
        BytesTypeValue ksnbuff = new BytesTypeValue();
        KeyManager keyManager = DeviceManager.getInstance().getKeyManager();
        log.debug("<PinPlug.encryptData>");
        log.adjustIndent('+');
        log.debug("isDUKPT    = [%s]", isDUKPT ? "TRUE" : "FALSE");
        log.debug("keyIndex   = [%d]", keyIndex);
        log.debug("isECB      = [%s]", isECB ? "TRUE" : "FALSE");
        log.debug("input      = [%s]", HexUtil.bytesToHex(input));
        log.debug("inLen      = [%d]", inLen);
        log.debug("workingKey = [%s]", HexUtil.bytesToHex(workingKey));
        log.debug("IV         = [%s]", isECB ? "NULL (fixo)" : "ZERADO (Fixo)");

        if (keyManager == null) {
            log.debug("Error - keyManager null!");
            log.adjustIndent('-');
            log.debug("</PinPlug.encryptData>");
            return -7;
        }

        if (groupMode) {
            groupName = "ABECS_KEY_GROUP_DAT";
            rv = keyManager.setKeyGroupName(groupName);
            if (rv != 0) {
                log.debug("setKeyGroupName(" + groupName + ") failed,  err: " + ErrCode.toString(rv));
                log.adjustIndent('-');
                log.debug("</PinPlug.getPIN>");
                return -7;
            }
        }

        if (isDUKPT) {
            // Order matters for DUKPT: encrypt first, then export the KSN and then increase it, so
            // ksn reflects the key state before the increment.
            rv = keyManager.symEncryptByIndex(1, keyIndex, 2, algMode, IV,
                    IV.length, input, input.length, 2, databuff);
            if (rv != 0) {
                log.debug("symEncryptByIndex Error - [%s]", ErrCode.toString(rv));
                log.adjustIndent('-');
                log.debug("</PinPlug.encryptData>");
                return -7;
            }

            rv = keyManager.exportDukptKsn(1, keyIndex, ksnbuff);
            if (rv != 0) {
                log.debug("exportDukptKsn Error - [%s]", ErrCode.toString(rv));
                log.adjustIndent('-');
                log.debug("</PinPlug.encryptData>");
                return -7;
            }
            System.arraycopy(ksnbuff.getData(), 0, ksn, 0, 10);
            log.debug("exportDukptKsn - KSN = [%s]", HexUtil.bytesToHex(ksn));

            rv = keyManager.increaseKSN(1, keyIndex);
            if (rv != 0) {
                log.debug("increaseKSN Error - [%s]", ErrCode.toString(rv));
                log.adjustIndent('-');
                log.debug("</PinPlug.encryptData>");
                return -7;
            }
            log.debug("dukptIncreaseKSN - KSN Increased");
        } else {
            // A failed key load returns -406 here, whereas the same failure in getPIN returns -7;
            // check result 111 is tolerated in both places.
            rv = keyManager.loadSymKey(5, keyIndex, 2,
                    2, keyIndex, workingKey, workingKey.length, checkValue);
            if (rv != 0 && rv != 111) {
                log.debug("loadSymKey Error - [%s]", ErrCode.toString(rv));
                log.adjustIndent('-');
                log.debug("</PinPlug.encryptData>");
                return -406;
            }

            rv = keyManager.symEncryptByIndex(5, keyIndex, 2, algMode, IV,
                    IV.length, input, input.length, 2, databuff);
            if (rv != 0) {
                log.debug("symEncryptByIndex Error - [%s]", ErrCode.toString(rv));
                log.adjustIndent('-');
                log.debug("</PinPlug.encryptData>");
                return -7;
            }
        }

        // Exactly output.length bytes are copied, so output must not be longer than the encrypted
        // data, or arraycopy throws.
        System.arraycopy(databuff.getData(), 0, output, 0, output.length);
        log.debug("dataEncrypt - output = [%s]", HexUtil.bytesToHex(output));

        log.adjustIndent('-');
        log.debug("</PinPlug.encryptData>");
        return 0;
    }

    @Keep
    public static int getKeyMapFromFile(final int mode, final int type, final byte[] map) {
        InputStream instream;
        String line;
        log.debug("getKeyMapFromFile :: mode = %d type = %d", mode, type);
        try {
            instream = Content.getAppContext().getAssets().open("keymap.dat");
            BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
            // loop until end of file reading
            while ((line = reader.readLine()) != null) {
                // Lines shorter than six characters or holding non-digits in these positions throw
                // unchecked exceptions that are not caught here and reach the caller.
                if (Integer.parseInt(line.substring(2, 3)) == type && Integer.parseInt(line.substring(3, 4)) == mode) {
                    int index = Integer.parseInt(line.substring(0, 2));
                    // Indices that fall outside map are skipped rather than rejected, and lines
                    // whose type or mode differs leave map unchanged.
                    if (index < map.length) {
                        map[index] = (byte) Integer.parseInt(line.substring(4, 6));
                        log.debug("keymap :: index = %d physical index = %d", index, map[index]);
                    }
                }
            }
            reader.close();
        } catch (FileNotFoundException e) {
            log.debug("keymap :: file not found");
            return -406;
        } catch (IOException e) {
            log.debug(e.toString());
            return -7;
        }

        return 0;
    }

    @Keep
    public static int getKeyMapFromSdk(boolean isPIN, boolean isDUKPT, byte[] map) {
        // Marks map[index] with 1 for each installed key of the requested type; entries are never
        // cleared, so the caller must pass a zeroed map.
        IntArrayTypeValue installedKey = new IntArrayTypeValue();
        String groupName = isPIN ? "ABECS_KEY_GROUP_PIN" : "ABECS_KEY_GROUP_DAT";
        int keyType = isDUKPT ? 0x01 : 0x02;
        int rv;
        KeyManager keyManager = DeviceManager.getInstance().getKeyManager();

        log.debug("getKeyMapFromSdk :: isPIN = %b isDUKPT = %b", isPIN, isDUKPT);
        // The group is switched regardless of groupMode and is left set after the call, so later
        // calls see whichever group was chosen here.
        rv = keyManager.setKeyGroupName(groupName);
        if (rv != 0) {
            log.debug("setKeyGroupName(%s): %s", groupName, ErrCode.toString(rv));
            return -7;
        }
        rv = keyManager.getInstalledKey(200, installedKey);
        if (rv != 0) {
            log.debug("getInstalledKey: %s", ErrCode.toString(rv));
            return -7;
        }
        for (int i : installedKey.getmData()) {
            String info = Integer.toHexString(i);
            log.debug("installedKey = [%s]", info);
            // segundo dígito hexa: tipo da chave; terceiro e quarto: índice
            if (Integer.parseInt(info.substring(1, 2), 16) == keyType) {
                int index = Integer.parseInt(info.substring(2, 4), 16);
                map[index] = 0x01;
            }
        }
        return 0;
    }

    @Keep
    public static void setGroupMode(int mode) {
        // Only mode 1 enables group switching; any other value disables it.
        groupMode = mode == 1;
    }

    /**
     * Checks run in a fixed order and stop at the first failure: timeout from 0 to 60, then
     * lengths with 0 <= min <= max <= 12, then, online only, PAN length from 13 to 19, key index
     * from 0 to 99 and key presence; for example, min 4 with max 13 returns -8, and an absent key
     * returns -406.
     */
    private static int checkParam(String pan, int min, int max, int keyIndex, boolean isOffline, KeyManager keyManager, int keyType, int timeout) {

        int rv;
        BytesTypeValue kcvBuff = new BytesTypeValue();

        log.debug("<PinPlug.checkParam>");
        log.adjustIndent('+');

        if ((timeout < 0) || (timeout > 60)) {
            log.debug("Invalid Timeout (0 - 60) - [%d]", timeout);
            log.adjustIndent('-');
            log.debug("</PinPlug.checkParam>");
            return -8;
        }

        if ((min < 0) || (min > max) || (max > 12)) {
            log.debug("Invalid MIN / MAX LEN - min = [%d] - max = [%d]", min, max);
            log.adjustIndent('-');
            log.debug("</PinPlug.checkParam>");
            return -8;
        }

        if (!isOffline) {
            if ((pan.length() < 13) || (pan.length() > 19)) {
                log.debug("Invalid PAN Length (13 - 19) - Len = [%d]", pan.length());
                log.adjustIndent('-');
                log.debug("</PinPlug.checkParam>");
                return -8;
            }
        }

        // Both operands are boolean, so the non-short-circuit & gives the same result as && here.
        if (!isOffline & ((keyIndex < 0) || (keyIndex > 99))) {
            log.debug("Invalid Key Index - [%d]", keyIndex);
            log.adjustIndent('-');
            log.debug("</PinPlug.checkParam>");
            return -8;
        }

        if (!isOffline) {
            rv = keyManager.getKeyKCV(keyType, keyIndex, kcvBuff);

            if (rv != 0) {
                log.debug("NO Key - keyIndex = [%d]", keyIndex);
                log.adjustIndent('-');
                log.debug("</PinPlug.checkParam>");
                return -406;
            }
        }

        log.debug("Check Params OK!");
        log.adjustIndent('-');
        log.debug("</PinPlug.checkParam>");

        return 0;
    }

    /**
     * Maps library error codes to return codes, with -403 for any code not listed; the mapped
     * value only reaches the caller of getPIN if the status is then set to -1.
     */
    static void setPinError(int codError) {
        synchronized (PinPlug.class) {

            log.debug("setPinError - [%s]", ErrCode.toString(codError));

            switch (codError) {
                case 20:
                    pinError = -402;
                    break;
                case 89:
                    pinError = -400;
                    break;
                case 92:
                    pinError = -409;
                    break;
                case 94:
                    pinError = -410;
                    break;
                case 0x63C0:
                case 0x6983:
                case 0x6984:
                    pinError = -1;
                    break;
                default:
                    pinError = -403;
                    break;
            }
        }
    }

    /**
     * Written under the class lock so it cannot interleave with abort, which may overwrite it with
     * -2.
     */
    static void setPinStatus(int pinStatus) {
        synchronized (PinPlug.class) {
            PinPlug.pinStatus = pinStatus;
        }
    }

    /**
     * Clearing waiting is what ends the polling loop in getPIN; it should follow setPinStatus and
     * setPinBlock so the result is complete before getPIN reads it.
     */
    static void stopWaiting() {
        synchronized (PinPlug.class) {
            waiting = false;
        }
    }

    /**
     * A null array is ignored, which leaves the zeroed block that getPIN set up; otherwise data
     * must hold at least 8 bytes.
     */
    static void setPinBlock(byte[] data) {
        synchronized (PinPlug.class) {
            if (data != null) {
                System.arraycopy(data, 0, pinBlock, 0, 8);
            }
        }
    }

    // Cancela a captura em andamento a pedido da biblioteca
    private static void abort() {
        // If the capture has already finished, so waiting is false, only pinActive is cleared and
        // the status already reported is kept; otherwise status -2 makes getPIN return -402.
        synchronized (PinPlug.class) {
            pinActive = false;
            log.debug("</PinPlug.abort - abort reached>");
            if (waiting) {
                pinStatus = -2;
                DeviceManager.getInstance().cancelOperation();
                log.debug("</PinPlug.abort - cancelOperation() !!!");
                waiting = false;
            }
        }
    }
}
