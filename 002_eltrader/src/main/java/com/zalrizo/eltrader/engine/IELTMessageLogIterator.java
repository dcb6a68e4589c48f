/*
 * Pulls logged messages one at a time, where hasNext and next may throw
 * PersistentStorageException, and offers a shared empty instance and an adapter over an in-memory
 * collection. finish ends the iteration, and both implementations here do nothing in it.
 */
package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.util.PersistentStorageException;

import java.util.Collection;
import java.util.Iterator;

public interface IELTMessageLogIterator {

    /**
     * Stateless and shared: hasNext is always false, and next returns null instead of throwing.
     */
    IELTMessageLogIterator EMPTY_ITERATOR =  new IELTMessageLogIterator() {
            public boolean hasNext() {
                return false;
            }

            public ELTMessage next() {
                return null;
            }

            public void finish() {
            }
    };

    boolean hasNext() throws PersistentStorageException;
    ELTMessage next() throws PersistentStorageException;
    void finish();

    public static final class CollectionIterator implements IELTMessageLogIterator {

        private final Iterator<ELTMessage> iterator;

        /**
         * The collection's iterator is taken once here, so next past the end throws
         * NoSuchElementException.
         */
        public CollectionIterator(Collection<ELTMessage> collection) {
            iterator = collection.iterator();
        }

        public boolean hasNext() {
            return iterator.hasNext();
        }

        public ELTMessage next() {
            return iterator.next();
        }

        public void finish() {
        }
    }
}
