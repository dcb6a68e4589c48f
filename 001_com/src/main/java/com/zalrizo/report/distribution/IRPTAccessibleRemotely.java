package com.zalrizo.report.distribution;

/**
 * An IRPTAccessibleRemotely object is an object that is accessible remotely as requrested
 * by the IRPTAccessibleRemotely interface.
 * 
 *
 */
public interface
    IRPTAccessibleRemotely
{
    /**
     * Returns information to operate with this object from outside of the current VM.
     *
     * @return information to operate with this object from outside of the current VM.
     */

    public String
    getAccessInfo();


    /**
     * Cleans up all resources used by this object.
     */
    public void
    disconnect();
}
