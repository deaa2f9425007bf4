/*
 * Stand-in for the terminal's device library (the native PPCompGPOS720-v1.12): Robolectric shadow
 * of LEMV's native method, answered from the loaded tables by DeviceLibrary.
 */
package devicelib;

import br.com.talrezo.gpos720.emv.LEMV;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LEMV.class)
public class ShadowLEMV {

    @Implementation
    protected static byte[] getCAPK(int index, byte[] rid) {
        return DeviceLibrary.capk(index, rid);
    }
}
