/*
 * Stand-in for the terminal's device library (the native PPCompGPOS720-v1.12): Robolectric shadow
 * of the native methods of gpos720.PPCompImpl, run by DeviceLibrary.
 */
package devicelib;

import br.com.talrezo.gpos720.PPCompImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PPCompImpl.class)
public class ShadowPPCompImpl {

    @Implementation
    protected static int ppcompMsg(int optype, byte[] input, byte[] output) {
        return DeviceLibrary.msg(optype, input, output);
    }

    @Implementation
    protected static int ppcompCheckSerialization(byte[] input) {
        return DeviceLibrary.checkSerialization(input);
    }

    @Implementation
    protected static int ppcompExecSerialization(byte[] output) {
        return DeviceLibrary.execSerialization(output);
    }

    @Implementation
    protected static int ppcompAbortSerializedCmd() {
        return DeviceLibrary.abortSerializedCmd();
    }

    @Implementation
    protected static int nativeAbecsSetParam(int id, int length, byte[] value) {
        return DeviceLibrary.abecsSetParam(id, length, value);
    }

    @Implementation
    protected static int nativeAbecsGetResp(int id, int maxlen, int[] len, byte[] output) {
        return DeviceLibrary.abecsGetResp(id, maxlen, len, output);
    }
}
