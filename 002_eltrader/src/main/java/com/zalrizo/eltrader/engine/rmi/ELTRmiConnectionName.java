package com.zalrizo.eltrader.engine.rmi;

import java.io.Serializable;

/**
 * Serializable form of a connection name for RMI calls.
 */
public final class ELTRmiConnectionName implements Serializable {
    /**
     * Changing this value breaks deserialization of instances that were serialized with the old
     * value.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates new instance of <code>ELTRmiConnectionName</code>
     */
    public ELTRmiConnectionName() {
        super();
    }
    
    /**
     * Creates new instance of <code>ELTRmiConnectionName</code>
     */
    public ELTRmiConnectionName(String name_) {
        super();
        
        this.name_ = name_;
    }
 
    /**
     * Returns string representation of this object
     */
    public String toString() {
        // May return null if the name was set to null.
        return this.name_;
    }

    /**
     * Defaults to an empty string, so the no-argument constructor gives a non-null name.
     */
    public String name_ = "";

}
