package com.zalrizo.eltrader.engine;

/**
 * Request to engine, consisting of a connection name and the data to pass to
 * the appropriate connector.
 */
public final class ELTEngineRequest {
    /**
     * Constructs request with given logical connection name and request to pass to connector.
     * 
     * @param connectionName the name of connection to pass data to.
     * @param message the data to pass to connector.
     */
    public ELTEngineRequest(ELTConnectionName connectionName, Object message) {
        // Both values are stored as given with no checks, so either may be null.
        this.connectionName = connectionName;
        this.message = message;
    }

    /**
     * Returns message that is intended to pass to engine.
     * 
     * @return message that is intended to pass to engine.
     */
    public final Object getMessage() {
        return message;
    }

    /** 
     * Returns name of connection that is associated with message.
     * 
     * @return name of connection that is associated with message.
     */
    public final ELTConnectionName getConnectionName() {
        return connectionName;
    }

    private ELTConnectionName connectionName;
    private Object message;
}
