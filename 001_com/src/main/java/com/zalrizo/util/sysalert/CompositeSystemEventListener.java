package com.zalrizo.util.sysalert;

import com.zalrizo.util.UtilityFunctions;

/**
 * System event listener that routes event to the storage of {@link ISystemEventListener system event listener}
 * instances.
 */
public class CompositeSystemEventListener implements ISystemEventListener
{
    /**
     * Never changed in place: the synchronized add and remove methods build a new array and swap
     * it in. Starting as the empty array means dispatching with no listeners does nothing.
     */
    private ISystemEventListener[] listeners = EMPTY_ARRAY;

    @Override
    public void onSystemError(SystemEvent errorEvent)
    {
        // The field is read once, so an add or remove during dispatch cannot change the array
        // being walked. A listener added mid-dispatch only gets later events. An exception from
        // one listener ends the loop, so later listeners miss that event.
        ISystemEventListener[] listenersLocal = listeners;
        for (int i = 0; i < listenersLocal.length; i++)
        {
            listenersLocal[i].onSystemError(errorEvent);
        }
    }

    @Override
    public void onSystemWarning(SystemEvent warningEvent)
    {
        ISystemEventListener[] listenersLocal = listeners;
        for (int i = 0; i < listenersLocal.length; i++)
        {
            listenersLocal[i].onSystemWarning(warningEvent);
        }
    }

    /**
     * Adds system event listener. If specified listener is already present then nothing will happen.
     * 
     * @param listener
     *            listener in question
     */
    public synchronized void addListener(ISystemEventListener listener)
    {
        if (listener == null)
        {
            throw new IllegalArgumentException("Listener cannot be null");
        }
        ISystemEventListener[] listenersLocal = listeners;
        // Whether a listener counts as already present is decided by
        // UtilityFunctions.indexOfInArray.
        int listenerIndex = UtilityFunctions.indexOfInArray(listener, listenersLocal);
        if (listenerIndex < 0)
        {
            // The array grows by one and the new listener goes last, e.g. 2 listeners become 3, so
            // calls follow the order of addition.
            ISystemEventListener[] newArray = new ISystemEventListener[listenersLocal.length + 1];
            System.arraycopy(listenersLocal, 0, newArray, 0, listenersLocal.length);
            newArray[listenersLocal.length] = listener;
            listeners = newArray;
        }
    }

    /**
     * Removes specified system event listener. If listener is not present then nothing will happen.
     * 
     * @param listener
     *            listener in question
     */
    public synchronized void removeListener(ISystemEventListener listener)
    {
        if (listener == null)
        {
            throw new IllegalArgumentException("Listener cannot be null");
        }
        ISystemEventListener[] listenersLocal = listeners;
        int listenerIndex = UtilityFunctions.indexOfInArray(listener, listenersLocal);
        if (listenerIndex >= 0)
        {
            // Drops the slot at listenerIndex. For 4 listeners and index 1, element 0 is kept,
            // then elements 2..3 move to 1..2.
            ISystemEventListener[] newArray = new ISystemEventListener[listenersLocal.length - 1];
            System.arraycopy(listenersLocal, 0, newArray, 0, listenerIndex);
            System.arraycopy(listenersLocal, listenerIndex + 1, newArray, listenerIndex, listenersLocal.length
                    - listenerIndex - 1);
            listeners = newArray;
        }
    }

    /**
     * Return count of all the listeners.
     * 
     * @return count of listeners
     */
    public int getListenerCount()
    {
        // Not synchronized, so this reads whichever array was last swapped in.
        return listeners.length;
    }

}
