/*
 * Server side of recovery: it starts recovery of a system and tells whether a resource can be
 * recovered.
 */
package com.zalrizo.recovery;

public interface IRecoveryServer
{
    void recover( String systemName);
    
    boolean isRecoverable( String resourceName);
}
