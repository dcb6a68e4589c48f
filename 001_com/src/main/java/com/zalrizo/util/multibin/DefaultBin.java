package com.zalrizo.util.multibin;

import com.zalrizo.util.ArrayQueue;

import java.util.List;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Default implementation of bin based on ArrayQueue.
 */
@NotThreadSafe
public class DefaultBin<T> extends ArrayQueue<T> implements IBin<T> {
    /**
     * These counters only grow; clear and close leave them as they are, so they count over the
     * bin's whole lifetime.
     */
    protected long countPosted_;
    protected long countPopped_;

    /**
     * Default constructor.
     */
    public DefaultBin() {
        super();
    }

    /**
     * Constructor with one parameter.
     *
     * @param list initial elements.
     */
    public DefaultBin( List<T> list ) {
        // Elements taken from the list are not counted as posted.
        super( list );
    }

    /**
     * Closes bin by clearing it. Implementation for IBin.
     */
    public void close() {
        // Only the contents are dropped; the counters stay and the bin remains usable.
        clear();
    }

    /**
     * getDescription() implementation for IBin interface.
     *
     * @return textual description of bin.
     * @see IBin
     */
    public String getDescription() {
        return getClass().getSimpleName();
    }

    /**
     * Implementation of ArrayQueue's push method to add counters.
     *
     * @param ob  object.
     */
    public void push( T ob ) {
        countPosted_++;
        super.push( ob );
    }

    /**
     * Implementation of ArrayQueue's add method to add counters.
     *
     * @param ob  object.
     */
    public boolean add( T ob ) {
        countPosted_++;
        return super.add( ob );
    }

    /**
     * Implementation of ArrayQueue's pushFront method to add counters.
     *
     * @param ob object.
     */
    public void pushFront( T ob ) {
        countPosted_++;
        super.pushFront( ob );
    }

    /**
     * Implementation of ArrayQueue's pop method to add counters.
     *
     * @return object.
     */
    public T pop() {
        T ret = super.pop();
        // A null result is not counted as popped.
        if ( null != ret ) countPopped_++;
        return ret;
    }

    /**
     * Returns count of objects which were posted for the bin.
     *
     * @return count of posted objects.
     */
    public long getCountPosted() {
        return countPosted_;
    }

    /**
     * Returns count of objects which were retrieved from the bin.
     *
     * @return count of popped objects.
     */
    public long getCountPopped() {
        return countPopped_;
    }

}
