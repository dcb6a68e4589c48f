/*
 * Base listener wrapper that keeps the implementation and the service. Constructing one registers
 * it with the given Listeners, which assigns its ID, and purge removes it again by implementation.
 */
package com.zalrizo.protocol.fast.service.callbacklistener;

public abstract class AbstractListener<S> implements IListener<S> {

    protected final S service_;
    private Object impl;
    private Listeners listeners;

    public AbstractListener(Object impl, S service, Listeners listeners) {
        this.impl = impl;
        this.service_ = service;
        this.listeners = listeners;
        if (this.listeners != null) {
            this.listeners.add(this);
        }
    }

    @Override
    public Object getImpl() {
        return impl;
    }

    @Override
    public void purge() {
        listeners.remove(impl);
    }
}
