/*
 * Publishes serializable events and accepts one listener through setListener.
 */
package com.zalrizo.util.data.failoverdb;

import com.zalrizo.util.IEventListener;

import java.io.Serializable;

public interface ISQLFailoverNotificatonWire {
    void setListener(IEventListener listener);

    void publish(Serializable event);
}
