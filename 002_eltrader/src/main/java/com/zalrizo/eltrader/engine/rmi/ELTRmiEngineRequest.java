package com.zalrizo.eltrader.engine.rmi;

import java.io.Serializable;

/**
 * Instances of this class represent an engine command that 
 * should be processed in specified engine.
 */
public final class ELTRmiEngineRequest implements Serializable {
    /**
     * Changing this value breaks deserialization of instances that were serialized with the old
     * value.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates new instance of <code>ELTRmiEngineRequest</code>
     */
    public ELTRmiEngineRequest() {
        super();
    }
    
    /**
     * Creates new instance of <code>ELTRmiEngineRequest</code>
     * 
     * @param connection_ Engine to process request
     * @param request_ Request that should be executed
     */
    public ELTRmiEngineRequest(ELTRmiConnectionName connection_, String request_) {
        super();
        
        this.connectionName_ = connection_;
        this.messageString_ = request_;
    }

    /**
     * Returns string representation of the object
     */
    public String toString() {
        // The name and the message are joined with no separator. If connectionName_ is null, this
        // throws a NullPointerException.
        return this.connectionName_.toString() + this.messageString_;
    }
    
    public ELTRmiConnectionName connectionName_;
    public String messageString_;
}
