package com.zalrizo.util;

import java.util.Collection;

/**
 * Storage a queue hands its overflow to and reads it back from.
 */
public interface IQueuePersister
{
    /**
     * Stores one overflow object; retrieve later reads stored objects back for the queue.
     */
    public void persistObject(Object object) throws PersistentStorageException;

    /**
     * Reads up to amountToRetrieve stored objects into results.
     *
     * @return the number of objects read; 0 when the storage is exhausted
     */
    public int retrieve(Object sync, Collection<?> results, int amountToRetrieve) throws PersistentStorageException;
}
