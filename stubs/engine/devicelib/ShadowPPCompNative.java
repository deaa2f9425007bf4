/*
 * Stand-in for the terminal's device library (the native PPCompGPOS720-v1.12): Robolectric shadow
 * of the native methods of alvonia.ppcomp.impl.PPCompNative, answered by DeviceLibrary.
 */
package devicelib;

import br.com.alvonia.ppcomp.impl.PPCompNative;
import br.com.talrezo.gpos720.Info;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PPCompNative.class)
public class ShadowPPCompNative {

    @Implementation
    protected static void selectLanguage(int lang) {
        DeviceLibrary.selectLanguage(lang);
    }

    @Implementation
    protected static void setPinTimeout(int second) {
        DeviceLibrary.setPinTimeout(second);
    }

    @Implementation
    protected static String getCTLSVersion() {
        return Info.getInfo(0x8011);
    }

    @Implementation
    protected static String getParameter(String input) {
        return DeviceLibrary.getParameter(input);
    }

    @Implementation
    protected static void runLoop() {
    }
}
