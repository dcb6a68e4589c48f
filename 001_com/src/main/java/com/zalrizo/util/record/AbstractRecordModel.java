/*
 * Gives a DefaultRecord a copy-on-write listener list. addListener and removeListener are
 * synchronized and swap in a new array. fireEvent iterates whatever array it reads, without
 * locking. Listeners added or removed during a dispatch do not affect that dispatch.
 */
package com.zalrizo.util.record;

/**
 * Implements some simple stuff that may be
 * used as simple record model implementation.
 */
public abstract class AbstractRecordModel extends DefaultRecord implements IRecordModel {
    /**
     * Matches with object.equals, so object must not be null. Returns the first match or -1.
     */
    protected static int getIndexOfElementInArray(Object object, Object[] array) {
        int result = -1;
        for (int i = 0; i < array.length; ++i) {
            if (object.equals(array[i])) {
                result = i;
                break;
            }
        }

        return result;
    }


    private IRecordListener[] listeners_ = new IRecordListener[0];

    public synchronized void addListener(IRecordListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("Listener cannot be null");

        IRecordListener[] oldListeners = listeners_;
        // A listener already present by equals is not added twice.
        int index = getIndexOfElementInArray(listener, oldListeners);
        if (index < 0) {
            // append listener in the tail
            IRecordListener[] newListeners = new IRecordListener[oldListeners.length + 1];
            int size = oldListeners.length;

            System.arraycopy(oldListeners, 0, newListeners, 0, size);
            newListeners[size] = listener;

            listeners_ = newListeners;
        }
    }

    public synchronized void removeListener(IRecordListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("Listener cannot be null");

        IRecordListener[] oldListeners = listeners_;
        int index = getIndexOfElementInArray(listener, oldListeners);
        // A listener that is not found is ignored.
        if (index >= 0) {
            // remove listener at the found position
            IRecordListener[] newListeners = new IRecordListener[oldListeners.length - 1];
            int size = oldListeners.length;

            System.arraycopy(oldListeners, 0, newListeners, 0, index);
            // For [a,b,c] with b at index 1, this copies a, then copies size-index-1 = 1 element
            // from index 2, giving [a,c].
            System.arraycopy(oldListeners, index + 1, newListeners, index, size - index - 1);

            listeners_ = newListeners;
        }
    }

    /**
     * Unsynchronized, so it checks whichever array is current at that moment.
     */
    public boolean containsListener(IRecordListener listener) {
        return getIndexOfElementInArray(listener, listeners_) >= 0;
    }

    protected void fireEvent(RecordEvent event) {
        // not synchronized code, instead rely on listener reference copy
        IRecordListener[] clone = listeners_;

        for (IRecordListener listener : clone) {
            listener.processEvent(event);
        }
    }
}
