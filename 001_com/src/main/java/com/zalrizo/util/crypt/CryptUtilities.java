package com.zalrizo.util.crypt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Entry points of the string and stream encryption the code calls. No cipher is available here:
 * every method hands back what it is given, unchanged, so a value written in plain text in a
 * configuration is read as written.
 */
public final class CryptUtilities {
    private CryptUtilities() {
    }

    public static String decryptString(String encrypted) {
        return encrypted;
    }

    public static String decryptIfEncrypted(String value) {
        return value;
    }

    public static String encryptString(String plain) {
        return plain;
    }

    /**
     * The user name does not enter the result; the password comes back as given.
     */
    public static String encryptLoginPassword(String userName, String password) {
        return password;
    }

    /**
     * Copies the input to the output as it is.
     */
    public static void decryptStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        // Copies until read returns -1; neither stream is flushed or closed here.
        while ((read = in.read(buffer)) >= 0)
            out.write(buffer, 0, read);
    }
}
