/*
 * Unchecked exception for a secret that cannot be supplied; PropFileSecretStore uses the secret
 * name as its message.
 */
package com.zalrizo.util.secret;

public class NoSuchSecretException extends RuntimeException {

    private static final long serialVersionUID = 832106751121216596L;

    public NoSuchSecretException( String message ) {
        super( message );
    }

    public NoSuchSecretException( String message, Throwable cause ) {
        super( message, cause );
    }
}
