/*
 * Loads the native library when the class initializes, then forwards each setSymbol call, with its
 * window number and symbol string, to a native method.
 */
package com.zalrizo.util.esignal;

import com.zalrizo.util.SystemUtilities;

public class EsignalGUIController {
    private static final String libraryName = "esignalguicontroller";

    static {
        SystemUtilities.preloadLibrary(libraryName, false);
    }

    public static void setSymbol(int windowNumber, String symbol) {
        setSymbolNative(windowNumber, symbol);
    }

    private static native void setSymbolNative(int windowNumber, String symbol);

    public static void main(String[] args) {
        setSymbol(1, "ABC");
    }
}
