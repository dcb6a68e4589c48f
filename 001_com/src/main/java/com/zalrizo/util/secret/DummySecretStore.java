package com.zalrizo.util.secret;

/**
 *  Simple implementation of {@link ISecretStore} that returns the same
 *  secret for any name.
 */
public class DummySecretStore implements ISecretStore {

    private final String secret;
    
    public DummySecretStore( String secret ) {
        this.secret = secret;
    }
    
    @Override
    public char[] getSecret( String secretName ) throws NoSuchSecretException {
        // Each call returns a new array, so a caller that clears its copy does not change the
        // stored secret.
        return secret.toCharArray();
    }
}
