/*
 * Unchecked exception carrying either a message or the cause of a failed encryption or decryption.
 */
package com.zalrizo.util.crypt;

/**
 * Failure to encrypt or decrypt data.
 */
public class CryptException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CryptException(String message) {
        super(message);
    }

    public CryptException(Throwable cause) {
        super(cause);
    }
}
