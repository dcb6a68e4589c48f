package com.zalrizo.eltrader.engine.filedb;

import com.zalrizo.eltrader.engine.filedb.jni.JNIFdbMessageTable;
import com.zalrizo.eltrader.engine.filedb.jni.JNIFdbSessionInfoTable;

/**
 * Factory class for creating FileDB storage
 */
public class ELTFdbTableFactory {
    /**
     * Shared singleton; the field is protected and non-final so a subclass can install its own
     * factory.
     */
    protected static ELTFdbTableFactory Instance_ = new ELTFdbTableFactory();
    
    protected ELTFdbTableFactory() {
        
    }

    public static ELTFdbTableFactory getInstance() {
        return Instance_;
    }
    
    /**
     * Creates access to a message table implemented in FileDB
     * 
     * @return new message table.
     */
    public IELTFdbMessageTable createMessageTable() {
        // Each call creates a fresh JNI-backed table object.
        return new JNIFdbMessageTable();
    }
    
    /**
     * Creates access to a session info table implemented in FileDB
     * 
     * @return new session info table.
     */
    public IELTFdbSessionInfoTable createSessionInfoTable() {
        return new JNIFdbSessionInfoTable();
    }

}
