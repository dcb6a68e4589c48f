package com.zalrizo.eventsrvc;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Used in the event listener registry for holding the listener lists associated with a given topic
 * as well as the next number to be applied to an event published on this topic.
 */
public final class TopicEntry
{
    private final ESEventListenerRegistry registry;

    /**
     * Counts are indexed by priority, and only two slots exist, so priority must be 0 or 1.
     */
    private final AtomicInteger[] listenerCounts;
    private final AtomicInteger totalCount;

    /**
     * The ESTopic instance associated with this TopicEntry instance.
     */
    private final ESTopic topic;

    /**
     * The sequence number of the last event published on this topic.
     */
    private int seqNum;

    /**
     * The set of listeners with a non-null execution context is organized as an array of arrays of IESEventListener,
     * where each index into the outer array is the id of the execution context of all listeners found in the child array.
     */
    private volatile IESEventListener[][] contextListeners;

    /**
     * Indexed by priority. A context-bound listener appears here only through its execution
     * context, once per context. Both arrays are replaced rather than changed in place, so readers
     * holding an old reference see a stable snapshot.
     */
    private volatile IESEventListener[][] listeners;

    TopicEntry(final ESEventListenerRegistry registry, final ESTopic topic)
    {
        this.registry = registry;
        listeners = new IESEventListener[2][];
        listenerCounts = new AtomicInteger[2];
        for (int ii = 1; 0 <= ii; --ii)
        {
            listenerCounts[ii] = new AtomicInteger();
        }
        totalCount = new AtomicInteger();
        this.topic = topic;
    }

    /**
     * Adds the listener to the end of the list of listeners for the specified priority.
     * The new listener is added if it is not already present.
     * Listeners associated with an execution context are added to the context
     * specific listener list for that context, and the context itself is added
     * to the list for the specified priority.
     *
     * @param listener to be added
     * @param priority at which the listener will be registered
     */
    boolean add(IESEventListener listener, final int priority)
    {
        IESExecutionContext executionContext = null;
        boolean didAppend = false;
        if (listener instanceof IESEventListenerWithExecutionContext)
        {
            executionContext = ((IESEventListenerWithExecutionContext) listener).getExecutionContext();
            // A context without a listener provider gets the default one bound to this registry
            // before its first listener is registered.
            if (null == executionContext.getListenerProvider())
            {
                executionContext.setListenerProvider(new DefaultExecutionContextListenerProvider(registry));
            }
            final int contextId = executionContext.getId();

            IESEventListener[][] tmp = this.addToListeners(contextListeners, contextId, listener);
            if (null != tmp)
            {
                contextListeners = tmp;
                // Counts follow the individual listeners, not contexts, so a context with three
                // listeners adds three to the size.
                listenerCounts[priority].incrementAndGet();
                totalCount.incrementAndGet();
                didAppend = true;
            }
            // From here on, the context stands in for the listener in the priority list. It is
            // added there only once, because addToListeners returns null for a duplicate.
            listener = executionContext;
        }
        IESEventListener[][] tmp = this.addToListeners(listeners, priority, listener);
        if (null != tmp)
        {
            listeners = tmp;
            // A context-bound listener was already counted above, so counting it again here would
            // count it twice.
            if (null == executionContext)
            {
                listenerCounts[priority].incrementAndGet();
                totalCount.incrementAndGet();
            }
            didAppend = true;
        }
        return didAppend == true;
    }

    /**
     * Copy-on-write: returns a new outer array with new inner arrays, or null if the listener is
     * already present, checked by identity. Writers rely on external serialization, because the
     * replacement of the volatile field is not atomic with this build.
     */
    private IESEventListener[][] addToListeners(IESEventListener[][] listeners, final int priority, IESEventListener listener)
    {
        // first we need to make sure that we don't already have this listener in the list
        // if we do, return null otherwise create the new list including the registered listener
        if (null != listeners && priority < listeners.length && null != listeners[priority])
        {
            if (containsListener(listeners[priority], listener))
            {
                return null;
            }
        }

        // compute the size of the new outer array and of the list at priority, which grows by one
        int sizeOfListOfListsToCreate, sizeofListToCreateAtPriority;
        // An index beyond the current outer array widens it to index + 1, leaving the slots in
        // between null.
        if (null != listeners && listeners.length > priority)
        {
            sizeofListToCreateAtPriority = (null == listeners[priority]) ? 1 : listeners[priority].length + 1;
            sizeOfListOfListsToCreate = listeners.length;
        }
        else
        {
            sizeofListToCreateAtPriority = 1;
            sizeOfListOfListsToCreate = priority + 1;
        }
        IESEventListener[][] newListeners = new IESEventListener[sizeOfListOfListsToCreate][];
        if (null != listeners)
        {
            for (int ii = listeners.length - 1; 0 <= ii; --ii)
            {
                if (ii == priority)
                {
                    newListeners[ii] = new IESEventListener[sizeofListToCreateAtPriority];
                    if (null != listeners[ii])
                    {
                        System.arraycopy(listeners[ii], 0, newListeners[ii], 0, listeners[ii].length);
                    }
                }
                // the other levels which are already set are copied
                else if (null != listeners[ii])
                {
                    newListeners[ii] = Arrays.copyOf(listeners[ii], listeners[ii].length, IESEventListener[].class);
                }
            }
            // this should only happen once per call when we add a new priority list so go ahead and create it here
            if (listeners.length <= priority)
            {
                newListeners[priority] = new IESEventListener[sizeofListToCreateAtPriority];
            }
        }
        else
        {
            newListeners[priority] = new IESEventListener[sizeofListToCreateAtPriority];
        }

        // The listener is always appended last, so listeners in each list keep the order of
        // registration.
        newListeners[priority][sizeofListToCreateAtPriority - 1] = listener;
        // return the new list of that size
        return newListeners;
    }

    /**
     * Removes listener from this topic list and return true if it existed,
     * otherwise returns false. If a non-null execution context is associated
     * with listener, the context is removed as well once it has no more listeners.
     * @param listener to be removed
     * @return true if listener was removed
     */
    boolean remove(int priority, IESEventListener listener)
    {
        // The priority must be the same one used at add time, or the counts and the context entry
        // go out of step.
        final IESExecutionContext executionContext = listener instanceof IESEventListenerWithExecutionContext ? ((IESEventListenerWithExecutionContext) listener).getExecutionContext() : null;
        if (null != executionContext)
        {
            final int contextId = executionContext.getId();
            final IESEventListener[][] tmp = removeFromListeners(contextListeners, contextId, listener);
            if (null == tmp)
            {
                return false;
            }
            contextListeners = tmp;

            int newSize = listenerCounts[priority].decrementAndGet();
            int newTotalSize = totalCount.decrementAndGet();
            if (newSize < 0)
            {
                EventService.getLogFacility().error().write("<!><!><!><!><!> Invalid size " + newSize + " for topic=" + topic + ", indexOfListToReduce=" + priority);
            }
            if (newTotalSize < 0)
            {
                EventService.getLogFacility().error().write("<!><!><!><!><!> Invalid total size " + newTotalSize + " for topic=" + topic + ", indexOfListToReduce=" + priority);

            }

            // only once the last listener of the context is gone, the context is removed
            // from the listeners array for the specified priority level.
            if (contextId < contextListeners.length && null != contextListeners[contextId])
            {
                return true;
            }
            listener = executionContext;
        }
        final IESEventListener[][] tmp = removeFromListeners(listeners, priority, listener);
        if (null == tmp)
        {
            return false;
        }
        listeners = tmp;

        if (null == executionContext)
        {
            int newSize = listenerCounts[priority].decrementAndGet();
            int newTotalSize = totalCount.decrementAndGet();
            if (newSize < 0)
            {
                EventService.getLogFacility().error().write("<!><!><!><!><!> Invalid size " + newSize + " for topic=" + topic + ", indexOfListToReduce=" + priority);
            }
            if (newTotalSize < 0)
            {
                EventService.getLogFacility().error().write("<!><!><!><!><!> Invalid total size " + newTotalSize + " for topic=" + topic + ", indexOfListToReduce=" + priority);

            }
        }
        return true;
    }

    /**
     * Returns null if the listener is absent, with identity used for matching. A list that becomes
     * empty is stored as null and not as an empty array.
     */
    private IESEventListener[][] removeFromListeners(IESEventListener[][] listeners, final int priority, final IESEventListener listener)
    {
        if (null != listeners && listeners.length > priority && null != listeners[priority])
        {
            // if the listener is not found, don't support removal of it
            if (!containsListener(listeners[priority], listener))
            {
                return null;
            }
            IESEventListener[][] newListeners = new IESEventListener[listeners.length][];
            // copy the lists, reducing the list at priority by the removed listener
            for (int ii = listeners.length - 1; 0 <= ii; --ii)
            {
                if (ii == priority)
                {
                    int sizeOfList = listeners[ii].length - 1;
                    if (0 < sizeOfList)
                    {
                        newListeners[ii] = new IESEventListener[listeners[ii].length - 1];
                        int jj = 0;
                        for (IESEventListener source : listeners[ii])
                        {
                            // Identity comparison matches containsListener, and add rejects
                            // duplicates, so exactly one entry is skipped and the new array fills
                            // up completely.
                            if (source != listener)
                            {
                                newListeners[ii][jj++] = source;
                            }
                        }
                    }
                }
                // just copy the other lists
                else if (null != listeners[ii])
                {
                    newListeners[ii] = Arrays.copyOf(listeners[ii], listeners[ii].length, IESEventListener[].class);
                }
            }
            listeners = newListeners;
            return listeners;
        }
        return null;
    }

    /**
     * Returns true if the listener is found in the topic list.
     * @param listener to be searched for
     * @return true if the listener is found in the topic list
     */
    boolean contains(IESEventListener listener)
    {
        if (listener instanceof IESEventListenerWithExecutionContext)
        {
            // The volatile field is read once into a local, so every check below runs on the same
            // snapshot.
            final IESEventListener[][] tmpListeners = this.contextListeners;
            if (null == tmpListeners)
            {
                return false;
            }
            final int contextId = ((IESEventListenerWithExecutionContext) listener).getExecutionContext().getId();
            if (tmpListeners.length <= contextId)
            {
                return false;
            }
            if (null == tmpListeners[contextId])
            {
                return false;
            }
            return containsListener(tmpListeners[contextId], listener);
        }
        final IESEventListener[][] tmpListeners = this.listeners;
        if (null != tmpListeners)
        {
            for (IESEventListener[] list : tmpListeners)
            {
                if (null != list && containsListener(list, listener))
                {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean containsListener(IESEventListener[] list, IESEventListener listener)
    {
        return 0 <= indexOfListener(list, listener);
    }

    /**
     * Returns the index into list at which listener was found otherwise returns a negative value.
     * @param list to be searched
     * @param listener to be searched for
     * @return index into list at which listener was found
     */
    private int indexOfListener(IESEventListener[] list, IESEventListener listener)
    {
        if (null != list)
        {
            for (int ii = list.length - 1; 0 <= ii; --ii)
            {
                if (list[ii] == listener)
                {
                    return ii;
                }
            }
        }
        return -1;
    }

    /**
     * Returns an array containing list arrays for the entire set of priorities levels.
     * @return array containing list arrays for the entire set of priorities levels
     */
    IESEventListener[][] getListenerLists()
    {
        return listeners;
    }

    /**
     * Returns the list of listeners for a specific priority.
     * @param priority of the listeners to know about.
     * @return the list of listeners for a specific priority.
     */
    IESEventListener[] getListenerList(final int priority)
    {
        return listeners[priority];
    }

    /**
     * Returns a list of contextSpecific listeners for the passed execution context if one is registered, otherwise null.
     * @param executionContext whose event listener specific context should be returned.
     * @return list of contextSpecific listeners for the passed execution context
     */
    IESEventListener[] getListeners(final IESExecutionContext executionContext)
    {
        final IESEventListener[][] listeners = this.contextListeners;
        // A context id beyond the array has no listeners on this topic, so null is returned.
        final int contextId = executionContext.getId();
        return null != listeners && contextId < listeners.length ? listeners[contextId] : null;
    }

    /**
     * Returns true if there are no listeners associated with this topic.
     * @return true if there are no listeners associated with this topic
     */
    boolean isEmpty()
    {
        return 0 == size();
    }

    /**
     * Returns the total number of listeners registered against this event.
     * @return the total number of listeners registered against this event
     */
    int size()
    {
        return totalCount.get();
    }

    /**
     * Returns the number of listeners registered at a specific priority against this event.
     * @param priority of the listeners to know about.
     * @return the number of listeners registered at a specific priority against this event.
     */
    int size(final int priority)
    {
        return listenerCounts[priority].get();
    }


    /**
     * Returns an int which sequentially increases in value on each call.
     * Calls after reaching Integer.MAX_VALUE will result in this function continuing
     * to increment starting at 1 rather than wrapping negative or around to 0.
     * @return int which sequentially increases in value on each call
     */
    synchronized int getSeqNum()
    {
        // Wraps to 1 and never to 0 or a negative value. SequenceNumberTracker treats 0 or less as
        // untracked, and a return to 1 as a flip.
        if (Integer.MAX_VALUE == seqNum)
        {
            // return 1 indicating a flip back if the seq check is on the remote side
            seqNum = 1;
        }
        else
        {
            ++seqNum;
        }
        return seqNum;
    }
}
