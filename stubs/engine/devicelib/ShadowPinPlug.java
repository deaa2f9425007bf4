/*
 * Stand-in for the terminal's device library (the native PPCompGPOS720-v1.12): Robolectric shadow
 * of PinPlug's native method, answered by DeviceLibrary.
 */
package devicelib;

import br.com.talrezo.gpos720.PinPlug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PinPlug.class)
public class ShadowPinPlug {

    /** The abort flag. */
    @Implementation
    protected static boolean testCancel() {
        return DeviceLibrary.aborted();
    }
}
