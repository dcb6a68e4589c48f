/*
 * Holds subscribed listener wrappers by numeric ID, and every method is synchronized on the
 * instance. On reconnect it replays each subscription, first setting the interceptor's
 * thread-local ID so that any message serialized during subscribe on this thread carries that ID.
 */
package com.zalrizo.protocol.fast.service.callbacklistener;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.map.LongToObjectArrayMap;

import javax.annotation.concurrent.GuardedBy;

public class ListenerStorage {

    @GuardedBy("this") private final LongToObjectArrayMap<IListener> listenersById = new LongToObjectArrayMap<IListener>();

    public synchronized void saveListener(long id, IListener listenerWrapper) {
        listenersById.put(id, listenerWrapper);
    }

    public synchronized IListener remove(long listenerId) {
        return listenersById.remove(listenerId);
    }

    public synchronized void purge(long listenerId) {
        listenersById.remove(listenerId).purge();
    }

    public synchronized IListener getListener(long id) {
        return listenersById.get(id);
    }

    public synchronized Object getListenerImpl(long id) {
        IListener listenerWrapper = listenersById.get(id);
        return listenerWrapper != null ? listenerWrapper.getImpl() : null;
    }

    public synchronized void onSessionClosed() {
        for (IListener listener : listenersById.values()) {
            listener.onDisconnected();
        }
    }

    public synchronized void onSessionOpened(CallbackListenerOutwardInterceptor interceptor) {
        // Iteration runs under the storage lock, so saveListener or remove called from other
        // threads waits until every listener has been resubscribed.
        for (LongToObjectArrayMap.Entry entry = listenersById.getFirstEntry(); entry != null; entry =
                listenersById.getNextEntry()) {
            try {
                long id = entry.getKey();
                IListener listenerWrapper = (IListener) entry.getValue();
                interceptor.saveListenerId(id);
                listenerWrapper.onReconnected();
                listenerWrapper.subscribe();
            } catch (Exception e) {
                GlobalSystem.getLogFacility().error()
                        .write("Exception happened while resubscribing listener", e);
            }
        }
    }

    public synchronized int size() {
        return listenersById.size();
    }
}
