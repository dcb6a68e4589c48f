package com.zalrizo.report.gate.adapters;

import com.zalrizo.util.CannotConnectException;

/**
 * Template for adapters: initialize applies the configuration first and then connects, and it is
 * final so this order cannot be changed.
 */
public abstract class RPTAbstractGateAdapter implements IRPTGateAdapter {

    public Object getType() {
        return getAdapterKind();
    }

    /**
     * Initializes the adapter.
     * 
     * @throws RPTGateAdapterInitializationException in case of any initialization errors
     */
    public final void initialize(IRPTGateAdapterConfigProvider configProvider)
            throws RPTGateAdapterInitializationException {
        // Configuration has to be applied before connect, which presumably depends on it.
        applyConfig(configProvider);
        try {
            connect();
        } catch ( CannotConnectException cce ) {
            // Connection failures are reported as initialization failures, so callers handle a
            // single exception type.
            throw new RPTGateAdapterInitializationException(cce);
        }
    }

    protected abstract void applyConfig(IRPTGateAdapterConfigProvider configProvider)
            throws RPTGateAdapterInitializationException;

    /**
     * Uninitializes the adapter.
     * 
     * @throws RPTGateAdapterInitializationException in case of any uninitialization errors
     */
    public void uninitialize() throws RPTGateAdapterInitializationException {
        // Disconnecting is all the teardown this class performs; subclasses with more state
        // override this method.
        disconnect();
    }

}
