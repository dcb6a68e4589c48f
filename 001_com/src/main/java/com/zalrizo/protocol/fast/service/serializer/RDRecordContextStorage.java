package com.zalrizo.protocol.fast.service.serializer;

import com.zalrizo.recorddata.IRDRecordContext;

/**
 * This is {@link ObjectByIdStorage} for {@link IRDRecordContext} objects. This is a singleton class. 
 * <p>
 * An object of this class is used in {@link RDRecordSerializer}.
 *
 */
public class RDRecordContextStorage extends ObjectByIdStorage<IRDRecordContext>
{
    /**
     * Singleton object.
     */
    public static RDRecordContextStorage INSTANCE = new RDRecordContextStorage();
    /*
     * The constructor should be private for singleton class.
     */
    private RDRecordContextStorage () {
        // All instances share one storage, so record contexts stored by any serializer are visible
        // to every other serializer that uses INSTANCE.
        super();
    }
}
