/*
 * Extends the template-keyed composite listener with a flat list of service listeners. Registering
 * adds a listener both under its template name and to that list. Send success and send failure
 * callbacks are forwarded to each list entry in registration order.
 */
package com.zalrizo.protocol.fast.service;

import com.zalrizo.protocol.fast.FastCompositeListener;
import com.zalrizo.protocol.fast.api.IFastMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Fast 组合监听器，将消息发送结果分发给已注册的服务监听器
 */
public class FastServiceCompositeListener extends FastCompositeListener implements
        IFastServiceListener
{

    private List<IFastServiceListener> listeners = new ArrayList<IFastServiceListener>();

    public FastServiceCompositeListener()
    {
        super();
    }

    /**
     * Registers in both the template map and the service list; registering twice delivers callbacks
     * twice.
     */
    public void registerServiceListener(String templateName, IFastServiceListener listener)
    {
        registerListener(templateName, listener);
        listeners.add(listener);
    }

    /**
     * A listener that throws stops delivery to the listeners after it.
     */
    public void sendMessageOk(IFastMessage message)
    {
        for (IFastServiceListener listener : listeners)
        {
            listener.sendMessageOk(message);
        }
    }

    /**
     * Same order as sendMessageOk; an exception from one listener ends the loop.
     */
    public void sendMessageException(IFastMessage message, Exception exception)
    {
        for (IFastServiceListener listener : listeners)
        {
            listener.sendMessageException(message, exception);
        }
    }
}
