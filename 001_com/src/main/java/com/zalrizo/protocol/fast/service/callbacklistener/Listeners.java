/*
 * Registers listener wrappers under IDs from a counter shared by all instances, keyed by
 * implementation identity so equal but distinct objects get separate entries. Adding or removing
 * also sets the interceptor's thread-local ID, so the next message serialized on the calling
 * thread carries it.
 */
package com.zalrizo.protocol.fast.service.callbacklistener;

import com.zalrizo.util.GlobalSystem;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class Listeners<L extends IListener> {

    private static final AtomicLong idCounter = new AtomicLong();

    protected final Map<Object, Long> listenerToIdMap_ = Collections
            .synchronizedMap(new IdentityHashMap<Object, Long>());
    private final ListenerStorage listenerStorage;
    private CallbackListenerOutwardInterceptor interceptor;

    public Listeners(ListenerStorage listenerStorage, CallbackListenerOutwardInterceptor interceptor) {
        this.listenerStorage = listenerStorage;
        this.interceptor = interceptor;
    }

    public void add(L listenerWrapper) {
        // The counter is static and starts at 0, so no two Listeners instances in the same class
        // loader hand out the same ID.
        long id = idCounter.getAndIncrement();

        listenerToIdMap_.put(listenerWrapper.getImpl(), id);
        listenerStorage.saveListener(id, listenerWrapper);
        interceptor.saveListenerId(id);
    }

    public L remove(Object impl) {
        Long id = listenerToIdMap_.remove(impl);
        // An unknown or already removed implementation is logged and yields null, which
        // unsubscribe treats as nothing to do.
        if (id == null) {
            GlobalSystem.getLogFacility().error().write("Listener " + impl + " is not subscribed");
            return null;
        }

        L listenerWrapper = (L) listenerStorage.remove(id);
        interceptor.saveListenerId(id);

        return listenerWrapper;
    }

    public void unsubscribe(Object listener) throws Exception {
        IListener listenerWrapper = remove(listener);
        if (listenerWrapper != null) {
            listenerWrapper.unsubscribe();
        }
    }
}
