/*
 * Stand-in for the terminal's device library (the native PPCompGPOS720-v1.12): Robolectric shadow
 * of EMVTransaction's native methods, answered by DeviceLibrary.
 */
package devicelib;

import br.com.talrezo.gpos720.emv.EMVTransaction;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EMVTransaction.class)
public class ShadowEMVTransaction {

    @Implementation
    protected static byte[] getTermData(int tag) {
        return DeviceLibrary.termData(tag);
    }

    @Implementation
    protected int getOnlinePIN() {
        return DeviceLibrary.emvPin(false);
    }

    @Implementation
    protected int getOfflinePIN(int retry) {
        return DeviceLibrary.emvPin(true);
    }

    @Implementation
    protected static void setPINResult(int manageType) {
        DeviceLibrary.setPinResult(manageType);
    }
}
