/*
 * Static JNI entry points into a native library loaded once when the class initializes; PPCompImpl
 * calls them for language, PIN timeout, contactless version, parameters and its loop.
 */
package br.com.alvonia.ppcomp.impl;

public class PPCompNative {

    // Load native library
    static {
        final String pkgName = "PPCompGPOS720-v1.12";
        System.loadLibrary(pkgName);
    }
    public static native void selectLanguage(int lang);

    public static native void setPinTimeout(int second);

    public static native String getCTLSVersion();

    public static native String getParameter(String input);

    static native void runLoop();

}
