/*
 * Ties a security listener to an owner object held only by a weak reference, so the subscription
 * does not keep the owner alive. When a relevant change arrives, reflectChange runs with the
 * owner, or the listener unsubscribes itself if the owner is gone. A shared reference queue with
 * one background thread also unsubscribes listeners soon after their owners are garbage collected,
 * even if no event arrives.
 */
package com.zalrizo.security.util;

import com.zalrizo.util.GlobalSystem;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

import javax.annotation.Nonnull;

public abstract class AbstractWeakSecurityDataListener<T> extends AbstractUnsubscribedSecurityDataListener {

    /**
     * One queue shared by all instances, created on first use by getReferenceQueue.
     */
    private static ReferenceQueue queue;
    private final ListenerWeakReference<T> ownerReference;

    public AbstractWeakSecurityDataListener(T owner, String permissionName) {
        super(permissionName);
        // The super constructor has already subscribed this listener, so an event may arrive
        // before this field is set.
        this.ownerReference = createOwnerWeakReference(owner, this);
    }

    @Override
    protected void onSecurityDataChange() {
        super.onSecurityDataChange();
        // Null means the owner was collected; the listener then removes itself instead of acting.
        T owner = ownerReference.get();
        if (owner != null) {
            reflectChange(owner);
        } else {
            unsubscribe();
        }
    }

    protected abstract void reflectChange(T owner);

    protected static <T> ListenerWeakReference<T> createOwnerWeakReference(T owner, AbstractWeakSecurityDataListener listener) {
        ReferenceQueue queue = getReferenceQueue();
        return new ListenerWeakReference<T>(owner, queue, listener);
    }

    /**
     * Lazily creates the shared reference queue and starts a daemon thread that
     * unsubscribes listeners whose owners have been garbage collected.
     */
    @Nonnull
    private static ReferenceQueue getReferenceQueue() {
        if (queue == null) {
            queue = new ReferenceQueue();

            final Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Reference reference;
                        // remove() blocks until a reference is enqueued, so this loop runs for the
                        // life of the thread and stops only on interruption.
                        while ((reference = queue.remove()) != null) {
                            ((ListenerWeakReference) reference).listener.unsubscribe();
                        }
                    } catch (InterruptedException ex) {
                        GlobalSystem.getLogFacility().error().write(ex);
                    }
                }
            }, "WeakSecurityDataListener poll thread");
            // A daemon thread, so this endless poller does not keep the JVM from exiting.
            thread.setDaemon(true);
            thread.start();
        }
        return queue;
    }

    private static class ListenerWeakReference<T> extends WeakReference<T> {
        /**
         * Strong link to the listener, so the poll thread can still reach it and unsubscribe it
         * after the owner is gone.
         */
        private AbstractWeakSecurityDataListener listener;

        public ListenerWeakReference(T referent, ReferenceQueue<T> queue, AbstractWeakSecurityDataListener listener) {
            super(referent, queue);
            this.listener = listener;
        }
    }
}
