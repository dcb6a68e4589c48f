/*
 * Gives callers a session's integer identifier through a narrow handle.
 */
package com.zalrizo.protocol.fast;

public interface IFastSessionHandle {
    public int getIdentifier();
}
