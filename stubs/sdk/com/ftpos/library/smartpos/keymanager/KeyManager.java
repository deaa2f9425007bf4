// Stand-in for the terminal's device SDK (com.ftpos.library.smartpos), not the real library.
package com.ftpos.library.smartpos.keymanager;

import android.content.Context;

import com.ftpos.library.smartpos.datautils.BytesTypeValue;
import com.ftpos.library.smartpos.datautils.IntArrayTypeValue;
import com.ftpos.library.smartpos.errcode.ErrCode;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The secure key store: keys by (type, index) in named groups, with real DES/3DES. Key types:
 * 1 DUKPT (IPEK and KSN), 2 master key, 4 PIN working key, 5 data working key. Stand-in-only
 * calls install the master keys and DUKPT initial keys (the terminal's key loading).
 */
public class KeyManager {
    private static final int TYPE_DUKPT = 1;
    private static final Map<String, Map<Integer, Key>> groups = new HashMap<>();
    private static String group = "";
    private static KeyManager instance;

    private static final class Key {
        final byte[] value;
        final byte[] ksn; // DUKPT only: the current 10-byte KSN

        Key(byte[] value, byte[] ksn) {
            this.value = value;
            this.ksn = ksn;
        }
    }

    private KeyManager() {
    }

    public static synchronized KeyManager getInstance(Context context) {
        if (instance == null) {
            instance = new KeyManager();
        }
        return instance;
    }

    /** Stand-in-only: installs a master key (type 2) of 8, 16 or 24 bytes. */
    public static void installMasterKey(String group, int index, byte[] key) {
        if (!validLength(key.length)) {
            throw new IllegalArgumentException("key length " + key.length);
        }
        synchronized (KeyManager.class) {
            keys(group).put(id(2, index), new Key(key.clone(), null));
        }
    }

    /** Stand-in-only: installs a DUKPT initial key (16-byte IPEK) with its 10-byte KSN. */
    public static void installDukptKey(String group, int index, byte[] ipek, byte[] ksn) {
        if (ipek.length != 16 || ksn.length != 10) {
            throw new IllegalArgumentException("IPEK must have 16 bytes and KSN 10");
        }
        synchronized (KeyManager.class) {
            keys(group).put(id(TYPE_DUKPT, index), new Key(ipek.clone(), ksn.clone()));
        }
    }

    /**
     * Encrypts an 8-byte clear PIN block (ECB) under a key of the current group: a PIN working key,
     * or for type 1 the PIN variant of the current DUKPT key. Null when the key is absent.
     */
    public static synchronized byte[] encryptPinBlock(int keyType, int keyIndex, byte[] clearBlock) {
        Key key = keys(group).get(id(keyType, keyIndex));
        if (key == null || clearBlock == null || clearBlock.length != 8) {
            return null;
        }
        byte[] k = keyType == TYPE_DUKPT ? variant(dukptKey(key.value, key.ksn), 7) : key.value;
        return des(k, true, null, clearBlock);
    }

    public int setKeyGroupName(String name) {
        if (name == null || name.isEmpty()) {
            return ErrCode.ERR_INVALID_PARAM;
        }
        synchronized (KeyManager.class) {
            group = name;
        }
        return ErrCode.ERR_SUCCESS;
    }

    /**
     * Decrypts keyData (ECB) under the key (decKeyType, decKeyIndex) and stores it as (keyType,
     * keyIndex). A check value that does not match the new key's KCV is answered 111 (key kept).
     */
    public int loadSymKey(int keyType, int keyIndex, int keyAlg, int decKeyType, int decKeyIndex,
                          byte[] keyData, int keyLen, byte[] checkValue) {
        synchronized (KeyManager.class) {
            Key dec = keys(group).get(id(decKeyType, decKeyIndex));
            if (dec == null) {
                return ErrCode.ERR_KEY_NOT_FOUND;
            }
            if (keyData == null || !validLength(keyLen) || keyLen > keyData.length) {
                return ErrCode.ERR_INVALID_PARAM;
            }
            byte[] key = des(dec.value, false, null, Arrays.copyOf(keyData, keyLen));
            keys(group).put(id(keyType, keyIndex), new Key(key, null));
            if (checkValue != null && checkValue.length >= 3
                    && !Arrays.equals(kcv(key), Arrays.copyOf(checkValue, 3))) {
                return ErrCode.ERR_KCV_MISMATCH;
            }
            return ErrCode.ERR_SUCCESS;
        }
    }

    /** The 3-byte check value of a key (of the IPEK for DUKPT). */
    public int getKeyKCV(int keyType, int keyIndex, BytesTypeValue out) {
        synchronized (KeyManager.class) {
            Key key = keys(group).get(id(keyType, keyIndex));
            if (key == null) {
                return ErrCode.ERR_KEY_NOT_FOUND;
            }
            out.setData(kcv(key.value));
            return ErrCode.ERR_SUCCESS;
        }
    }

    public int getKeyStatus(int keyType, int keyIndex) {
        synchronized (KeyManager.class) {
            return keys(group).containsKey(id(keyType, keyIndex))
                    ? ErrCode.ERR_SUCCESS : ErrCode.ERR_KEY_NOT_FOUND;
        }
    }

    /**
     * Encrypts dataLen bytes (a multiple of 8) in ECB (mode 1) or CBC (mode 2, with the IV) under
     * a stored key, or for type 1 under the data variant of the current DUKPT key.
     */
    public int symEncryptByIndex(int keyType, int keyIndex, int keyAlg, int mode, byte[] iv, int ivLen,
                                 byte[] data, int dataLen, int padding, BytesTypeValue out) {
        synchronized (KeyManager.class) {
            Key key = keys(group).get(id(keyType, keyIndex));
            if (key == null) {
                return ErrCode.ERR_KEY_NOT_FOUND;
            }
            if (data == null || dataLen <= 0 || dataLen % 8 != 0 || dataLen > data.length
                    || (mode != 1 && mode != 2)) {
                return ErrCode.ERR_INVALID_PARAM;
            }
            byte[] chain = null;
            if (mode == 2) {
                chain = new byte[8];
                if (iv != null) {
                    System.arraycopy(iv, 0, chain, 0, Math.min(8, Math.min(ivLen, iv.length)));
                }
            }
            byte[] k = keyType == TYPE_DUKPT ? variant(dukptKey(key.value, key.ksn), 5) : key.value;
            out.setData(des(k, true, chain, Arrays.copyOf(data, dataLen)));
            return ErrCode.ERR_SUCCESS;
        }
    }

    public int exportDukptKsn(int keyType, int keyIndex, BytesTypeValue out) {
        synchronized (KeyManager.class) {
            Key key = keys(group).get(id(keyType, keyIndex));
            if (key == null || key.ksn == null) {
                return ErrCode.ERR_KEY_NOT_FOUND;
            }
            out.setData(key.ksn.clone());
            return ErrCode.ERR_SUCCESS;
        }
    }

    /** Adds one to the KSN's transaction counter (its low 21 bits). */
    public int increaseKSN(int keyType, int keyIndex) {
        synchronized (KeyManager.class) {
            Key key = keys(group).get(id(keyType, keyIndex));
            if (key == null || key.ksn == null) {
                return ErrCode.ERR_KEY_NOT_FOUND;
            }
            byte[] ksn = key.ksn;
            int counter = (((ksn[7] & 0x1F) << 16) | ((ksn[8] & 0xFF) << 8) | (ksn[9] & 0xFF)) + 1;
            ksn[7] = (byte) ((ksn[7] & 0xE0) | ((counter >> 16) & 0x1F));
            ksn[8] = (byte) (counter >> 8);
            ksn[9] = (byte) counter;
            return ErrCode.ERR_SUCCESS;
        }
    }

    /** One int per key of the current group, hex "1" + type digit + 2-digit index (0x1201: master key 1). */
    public int getInstalledKey(int maxCount, IntArrayTypeValue out) {
        synchronized (KeyManager.class) {
            out.setData(keys(group).keySet().stream().limit(Math.max(0, maxCount))
                    .mapToInt(id -> 0x1000 | id).toArray());
            return ErrCode.ERR_SUCCESS;
        }
    }

    private static Map<Integer, Key> keys(String name) {
        return groups.computeIfAbsent(name, n -> new TreeMap<>());
    }

    private static int id(int type, int index) {
        return ((type & 0xF) << 8) | (index & 0xFF);
    }

    private static boolean validLength(int length) {
        return length == 8 || length == 16 || length == 24;
    }

    private static byte[] kcv(byte[] key) {
        return Arrays.copyOf(des(key, true, null, new byte[8]), 3);
    }

    /** The key XOR FF at byte pos of each 8-byte half (pos 7: PIN variant, pos 5: data variant). */
    private static byte[] variant(byte[] key, int pos) {
        byte[] k = key.clone();
        k[pos] ^= (byte) 0xFF;
        k[pos + 8] ^= (byte) 0xFF;
        return k;
    }

    /** DES (8-byte key) or 3DES (16/24), ECB when iv is null, else CBC; no padding. */
    private static byte[] des(byte[] key, boolean encrypt, byte[] iv, byte[] data) {
        try {
            boolean single = key.length == 8;
            byte[] k = key.length == 16 ? Arrays.copyOf(key, 24) : key;
            if (key.length == 16) {
                System.arraycopy(key, 0, k, 16, 8);
            }
            String alg = single ? "DES" : "DESede";
            Cipher cipher = Cipher.getInstance(alg + (iv == null ? "/ECB/NoPadding" : "/CBC/NoPadding"));
            int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            if (iv == null) {
                cipher.init(mode, new SecretKeySpec(k, alg));
            } else {
                cipher.init(mode, new SecretKeySpec(k, alg), new IvParameterSpec(iv));
            }
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The current DUKPT key from the IPEK and the KSN (ANSI X9.24-1): for each set bit of the
     * 21-bit counter, from the highest, the bit is set in the KSN register and the key goes
     * through the non-reversible key generation.
     */
    private static byte[] dukptKey(byte[] ipek, byte[] ksn) {
        byte[] key = ipek.clone();
        byte[] reg = Arrays.copyOfRange(ksn, 2, 10);
        int counter = ((reg[5] & 0x1F) << 16) | ((reg[6] & 0xFF) << 8) | (reg[7] & 0xFF);
        reg[5] &= (byte) 0xE0;
        reg[6] = 0;
        reg[7] = 0;
        for (int bit = 1 << 20; bit != 0; bit >>>= 1) {
            if ((counter & bit) != 0) {
                reg[5] |= (byte) (bit >> 16);
                reg[6] |= (byte) (bit >> 8);
                reg[7] |= (byte) bit;
                byte[] masked = key.clone();
                for (int i : new int[]{0, 1, 2, 3, 8, 9, 10, 11}) {
                    masked[i] ^= (byte) 0xC0;
                }
                byte[] next = new byte[16];
                System.arraycopy(oneWay(masked, reg), 0, next, 0, 8);
                System.arraycopy(oneWay(key, reg), 0, next, 8, 8);
                key = next;
            }
        }
        return key;
    }

    /** DES under the key's left half of (data XOR right half), XOR right half. */
    private static byte[] oneWay(byte[] key, byte[] data) {
        byte[] out = new byte[8];
        for (int i = 0; i < 8; i++) {
            out[i] = (byte) (data[i] ^ key[8 + i]);
        }
        out = des(Arrays.copyOf(key, 8), true, null, out);
        for (int i = 0; i < 8; i++) {
            out[i] ^= key[8 + i];
        }
        return out;
    }
}
