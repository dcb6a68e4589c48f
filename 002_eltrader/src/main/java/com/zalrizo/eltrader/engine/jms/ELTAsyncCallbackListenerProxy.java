package com.zalrizo.eltrader.engine.jms;

import com.zalrizo.util.IEventListener;

import javax.jms.Message;
import javax.jms.MessageListener;

/**
 * Forwards received JMS messages to an IEventListener that handles the
 * asynchronous callback events.
 *
 */
public class ELTAsyncCallbackListenerProxy implements MessageListener
{
    /** Creates new ELTAsyncCallbackListenerProxy */
    public ELTAsyncCallbackListenerProxy() {}
    /**
     *
     * @param listener IEventListener
     */
    public ELTAsyncCallbackListenerProxy (IEventListener listener)
    {
        // The listener may be null; onMessage then drops every callback message.
        setAsyncCallbackListener (listener);
    }
    /**
     *
     * @param listener IEventListener
     */
    public void setAsyncCallbackListener(IEventListener listener)
    {
        listener_ = listener;
    }
    /**
     *
     * @return IEventListener
     */
    public IEventListener getAsyncCallbackListener()
    {
        return listener_;
    }
    /**
     *
     * @param message Message
     */
    public void onMessage(Message message)
    {
        // With no listener set, callback messages are dropped. The outward channel also stops
        // naming a callback destination while the listener is null.
        if (null != listener_)
            listener_.onEvent (message);
    }

    private IEventListener listener_;
}
