package com.zalrizo.util.secret;

/**
 *  A store of secrets, identified by names.
 */
public interface ISecretStore {
    
    /**
     *  Get secret as char sequence.
     */
    public char[] getSecret( String secretName ) throws NoSuchSecretException;

    
}
