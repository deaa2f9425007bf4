// Stand-in for the terminal's device SDK (com.ftpos.library.smartpos), not the real library.
package com.ftpos.library.smartpos.device;

import android.content.Context;
import android.os.RemoteException;

import com.ftpos.library.smartpos.emv.Emv;
import com.ftpos.library.smartpos.errcode.ErrCode;
import com.ftpos.library.smartpos.magreader.MagReader;
import com.ftpos.library.smartpos.nfcreader.NfcReader;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The terminal's identity and versions, and the cancelling of running operations. The serial
 * number and version strings below are this stand-in device's own data, not a real terminal's.
 */
public class Device {
    private static Device instance;
    private final Context context;
    private int nfcFieldMode;
    private int nfcFieldIntensity;

    private Device(Context context) {
        this.context = context;
    }

    public static synchronized Device getInstance(Context context) {
        if (instance == null) {
            instance = new Device(context);
        }
        return instance;
    }

    public String getCustomerSN() throws RemoteException {
        return "STANDIN00000001";
    }

    public String getHardwareVersion() {
        return "GPOS720-STANDIN-HW-V1.0";
    }

    /** A 7-character prefix, then the 20-character version that Info reads from chars 7..27. */
    public String getSecureFirmwareVersion() {
        return "SP_VER:STANDIN-SP-V01.00.00";
    }

    public Map<String, String> getEMVKernelNameVersion() {
        Map<String, String> kernels = new LinkedHashMap<>();
        kernels.put("EMV", "EMV-STANDIN-V1.0.0");
        kernels.put("EntryPoint", "EP-STANDIN-V1.0.0");
        kernels.put("PayPass", "PAYPASS-STANDIN-V1.0.0");
        kernels.put("PayWave", "PAYWAVE-STANDIN-V1.0.0");
        kernels.put("ExpressPay", "EXPRESSPAY-STANDIN-V1.0.0");
        kernels.put("D-PAS/ZIP", "DPAS-STANDIN-V1.0.0");
        kernels.put("pure", "PURE-STANDIN-V1.0.0");
        return kernels;
    }

    public Map<String, String> getSystemModulesVersion() {
        Map<String, String> modules = new LinkedHashMap<>();
        modules.put("F20-PCD-SW", "PCD-SW-STANDIN-V1.0.0");
        return modules;
    }

    /**
     * Ends what is running: a PIN entry (onCancel) or card search through the EMV stand-in, a
     * pending mag read and a pending contactless openCard (each with onError).
     */
    public void cancelOperation() {
        Emv.cancelInput();
        MagReader.getInstance(context).cancel();
        NfcReader.getInstance(context).close();
    }

    public synchronized int setNfcFieldIntensity(int mode, int intensity) {
        nfcFieldMode = mode;
        nfcFieldIntensity = intensity;
        return ErrCode.ERR_SUCCESS;
    }
}
