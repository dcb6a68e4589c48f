package com.zalrizo.protocol.fast.service.serializer;

import com.zalrizo.report.record.IRPTRecordContext;

/**
 * This is {@link ObjectByIdStorage} for {@link IRPTRecordContext} objects. This is a singleton class. 
 *
 */
public class RPTRecordContextStorage extends ObjectByIdStorage<IRPTRecordContext>
{
    /**
     * Singleton object.
     */
    public static RPTRecordContextStorage INSTANCE = new RPTRecordContextStorage();
    
    /*
     * The constructor should be private for singleton class.
     */
    private RPTRecordContextStorage () {
        super();
    }

}
