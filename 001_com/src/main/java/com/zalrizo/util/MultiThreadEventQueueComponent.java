/*
 * Routes posted events into keyed event queues and controls all of those queues together. An
 * IEventQueueAssigner given at construction maps each event to a queue key, caps how many queues
 * may exist and may name a dispatcher for each key. A queue is created the first time its key is
 * seen, and it takes on the assigner's dispatcher and the current daemon setting. Lifecycle
 * methods such as startDispatching or pauseReceiving forward the call to every queue created so
 * far.
 */
package com.zalrizo.util;

import com.zalrizo.util.map.OrderedMap;

import java.util.Iterator;
import java.util.Random;

public class MultiThreadEventQueueComponent {
    /**
     * Maps each key returned by the assigner to its EventQueue. Entries are added only in
     * getEventQueue and are never removed by this class.
     */
    protected OrderedMap eventQueues_;

    protected IEventQueueAssigner eventQueueAssigner_;

    /**
     * Dispatcher given to a new queue when the assigner returns null for its key; it starts as
     * null.
     */
    protected IEventDispatcher eventDispatcher_ = null;

    /**
     * Kept so that queues created after setDaemon get the same setting as the queues that already
     * existed.
     */
    protected boolean daemon_;

    /**
     * Hands this component to the assigner and sizes the queue map from the assigner's initial
     * queue count.
     */
    public MultiThreadEventQueueComponent(IEventQueueAssigner eventQueueAssigner) {

        eventQueues_ = new OrderedMap(eventQueueAssigner. getInitialNumberOfEventQueues ());

        eventQueueAssigner_ = eventQueueAssigner;
        eventQueueAssigner_. setEventQueueComponent ( this );

        eventQueues_ = new OrderedMap(eventQueueAssigner_.getInitialNumberOfEventQueues());
    }

    public synchronized String toString() {
        return "MultiThreadEventQueueComponent ( number of queues - " + eventQueues_.size() + "; size - " + getCombinedSize() + " )" ;
    }

    public boolean equals(Object obj) {
        return (obj instanceof MultiThreadEventQueueComponent) && equals((MultiThreadEventQueueComponent)obj);
    }

    /**
     * Two components are equal when their key-to-queue maps are equal.
     */
    public synchronized boolean equals(MultiThreadEventQueueComponent queueComponent) {
        return eventQueues_.equals(queueComponent.eventQueues_);
    }

    public void clear() {
        Iterator iter = eventQueues_.values().iterator();
        while (iter.hasNext()) {
            EventQueue eventQueue = (EventQueue)iter.next();
            eventQueue.clear();
        }
    }

    /**
     * Sums the sizes of all existing queues and is used by toString; it gives 0 while no queue has
     * been created.
     */
    int getCombinedSize() {
        int size = 0;
        Iterator iter = eventQueues_.values().iterator();
        while (iter.hasNext()) {
            EventQueue eventQueue = (EventQueue)iter.next();
            size += eventQueue.getSize();
        }

        return size;
    }

    /**
     * Sends the event to the queue for its key, creating that queue on first use. If the key is
     * new and the maximum number of queues is already reached, getEventQueue returns null and the
     * event is dropped without notice.
     */
    public void postEvent(Object event) {
        EventQueue eventQueue = getEventQueue (eventQueueAssigner_.getEventQueueKey ( event ) );
        if ( eventQueue != null ) {
            eventQueue.postEvent(event);
        }
    }

    public void postEventAtHead(Object event) {
        EventQueue eventQueue = getEventQueue (eventQueueAssigner_.getEventQueueKey ( event ) );
        if ( eventQueue != null ) {
            eventQueue. postEventAtHead( event);
        }
    }

    /**
     * Goes through getEventQueue, so a new key gets its queue created, within the maximum, before
     * the dispatcher is replaced.
     */
    public synchronized void setEventDispatcher(Object eventQueueKey, IEventDispatcher dispatcher) {
        getEventQueue(eventQueueKey).setEventDispatcher(dispatcher);
    }

    /**
     * Acts only on queues that exist now; a queue created later by postEvent does not receive this
     * call.
     */
    public synchronized void startDispatching() {
        Iterator iter = eventQueues_.values().iterator();
        while (iter.hasNext()) {
            EventQueue eventQueue = (EventQueue)iter.next();
            eventQueue.startDispatching();
        }
    }

    public synchronized void stopDispatching() {
        Iterator iter = eventQueues_.values().iterator();
        while (iter.hasNext()) {
            EventQueue eventQueue = (EventQueue)iter.next();
            eventQueue.stopDispatching();
        }
    }

    public synchronized void pauseDispatching() {
        Iterator iter = eventQueues_.values().iterator();
        while (iter.hasNext()) {
            EventQueue eventQueue = (EventQueue)iter.next();
            eventQueue.pauseDispatching();
        }
    }

    public synchronized void resumeDispatching() {
        Iterator iter = eventQueues_.values().iterator();
        while (iter.hasNext()) {
            EventQueue eventQueue = (EventQueue)iter.next();
            eventQueue.resumeDispatching();
        }
    }

    public synchronized void pauseReceiving() {
        Iterator iter = eventQueues_.values().iterator();
        while (iter.hasNext()) {
            EventQueue eventQueue = (EventQueue)iter.next();
            eventQueue.pauseReceiving();
        }
    }

    public synchronized void resumeReceiving() {
        Iterator iter = eventQueues_.values().iterator();
        while (iter.hasNext()) {
            EventQueue eventQueue = (EventQueue)iter.next();
            eventQueue.resumeReceiving();
        }
    }

    /**
     * Applies the flag to the existing queues and stores it for queues created later.
     */
    public final synchronized void setDaemon(boolean isDaemon) {
        daemon_ = isDaemon;
        Iterator iter = eventQueues_.values().iterator();
        while (iter.hasNext()) {
            EventQueue eventQueue = (EventQueue)iter.next();
            eventQueue.setDaemon(isDaemon);
        }
    }

    /**
     * Synchronized so that two threads posting with the same new key cannot both create a queue
     * for it.
     */
    protected synchronized EventQueue getEventQueue(Object eventQueueKey) {

        EventQueue eventQueue = (EventQueue)eventQueues_.get(eventQueueKey);
        // Creates a queue only when the key is new and fewer queues exist than the maximum. For
        // example, with a maximum of 5 and keys 0 to 4 present, key 7 yields null.
        if (null == eventQueue && (eventQueues_.size() < eventQueueAssigner_.getMaxNumberOfEventQueues ()) ) {
            eventQueue = new EventQueue();
            // The assigner's dispatcher for the key takes precedence, and eventDispatcher_ is the
            // fallback.
            IEventDispatcher eventDispatcher = eventQueueAssigner_.getEventDispatcher(eventQueueKey);
            if ( eventDispatcher == null ) {
                eventDispatcher = eventDispatcher_;
            }
            eventQueue.setEventDispatcher(eventDispatcher);
            eventQueue.setDaemon(daemon_);
            eventQueues_.add(eventQueueKey, eventQueue);
        }
        return eventQueue;
    }

    protected void finalize() throws Throwable {
        stopDispatching();
    }

    /**
     * Policy the component consults: getEventQueueKey on every post, and getEventDispatcher only
     * when a queue is first created.
     */
    public interface IEventQueueAssigner {

        void setEventQueueComponent (MultiThreadEventQueueComponent eventQueueComponent );

        Object getEventQueueKey(Object event);

        int getInitialNumberOfEventQueues ();

        int getMaxNumberOfEventQueues();

        void removeEventQueue (Object key);

        IEventDispatcher getEventDispatcher(Object eventQueueKey);
    }

    /**
     * Sends every event to one queue, because the key is always this assigner instance and both
     * counts are 1. It supplies no dispatcher, so the component's fallback is used.
     */
    private static class EventQueueAssignerDefault implements IEventQueueAssigner {

        public final void setEventQueueComponent(MultiThreadEventQueueComponent eventQueueComponent)    {  }

        public final Object getEventQueueKey(Object event) {
            return this;
        }

        public final int getInitialNumberOfEventQueues () {
            return 1;
        }

        public final int getMaxNumberOfEventQueues() {
            return 1;
        }

        public final void removeEventQueue (Object key) {   }

        public final IEventDispatcher getEventDispatcher (Object eventQueueKey) {
            return null;
        }
    }

    public static void main(String[] args) {
        // Demo assigner with five queues; each key is paired with one fixed dispatcher that prints
        // the events it handles.
        IEventQueueAssigner eventQueueAssigner = new IEventQueueAssigner () {
            private final int queueCount = 5;

            private final IEventDispatcher[] dispatchers = new IEventDispatcher[queueCount];
            {
                for ( int i = 0; i < queueCount; i++ ) {
                    dispatchers[i] = new EventDispatcher(i);
                }
            }

            class EventDispatcher implements IEventDispatcher
            {
                private int index ;
                EventDispatcher(int index) {
                    this.index = index ;
                }
                public void dispatchEvent(Object event) {
                    if ( event instanceof Integer ) {
                        System.out.println( "" + ((Integer)event).intValue() + " dispatched by " + index );
                    }
                }
            };

            public final void setEventQueueComponent(MultiThreadEventQueueComponent eventQueueComponent)    {  }

            public final Object getEventQueueKey(Object event) {
                if ( event instanceof Integer ) {
                    // For example, event 137 gives 137 % 5 = 2, so it goes to queue 2 and to
                    // dispatcher 2. Events that are not Integers go to queue 0.
                    Integer key = new Integer ( Math.abs(((Integer)event).intValue()) % queueCount );
                    System.out.println( "" + ((Integer)event).intValue() + " assigned to queue " + key.intValue());
                    return key;
                }
                else {
                    return new Integer(0);
                }
            }

            public final int getInitialNumberOfEventQueues () {
                return 1;
            }

            public final int getMaxNumberOfEventQueues() {
                return queueCount;
            }

            public final void removeEventQueue (Object key) {   }

            public final IEventDispatcher getEventDispatcher (Object eventQueueKey) {
                // Expects an Integer key, as getEventQueueKey produces; the modulo keeps the index
                // within 0 to 4.
                return dispatchers[Math.abs(((Integer)eventQueueKey).intValue()) % queueCount];
            }
        } ;


        System.out.println("Creating MultiThreadQueueComponent...");
        MultiThreadEventQueueComponent multiThreadEventQueueComponent = new MultiThreadEventQueueComponent(eventQueueAssigner);

        Random rand = new Random();

        // Posts 30 values from 100 to 199 before dispatching starts, creating up to five queues.
        for ( int i = 0; i < 30; i++ ) {
            multiThreadEventQueueComponent.postEvent(new Integer(Math.abs(rand.nextInt()%100) + 100));
        }

        System.out.println("" + multiThreadEventQueueComponent + " created. Starting dispatching...");

        multiThreadEventQueueComponent.startDispatching();

        System.out.println("Adding new...");

        // After startDispatching, posts 30 values from 0 to 99 to the same five keys.
        for ( int i = 0; i < 30; i++ ) {
            multiThreadEventQueueComponent.postEvent(new Integer(Math.abs(rand.nextInt()%100)));
        }

    }


}
