/*
 * Contract for a subscribed listener wrapper, covering its lifecycle, reconnection and
 * subscription.
 */
package com.zalrizo.protocol.fast.service.callbacklistener;

public interface IListener<S> {

    Object getImpl();

    void purge();

    void onDisconnected();

    void onReconnected();

    void subscribe() throws Exception;

    void unsubscribe() throws Exception;
}
