/*
 * A FastClientHandler that adds no behavior. Both constructors forward their arguments unchanged:
 * the first lets the superclass choose the protocol stack factory, and the second supplies one
 * explicitly.
 */
package com.zalrizo.protocol.fast;

import com.zalrizo.protocol.IConnectionHandlerSpec;
import com.zalrizo.protocol.fast.api.IFastListenerAssigner;
import com.zalrizo.protocol.fast.api.IFastProtocolStackFactory;

/**
 * Default FAST client handler.
 */
public class DefaultFastClientHandler
    extends FastClientHandler
{

    public DefaultFastClientHandler(IConnectionHandlerSpec handlerSpec, IFastListenerAssigner listenerAssigner, FastMessageTemplate[] fastMessageTemplateRegistry)
    {
        super(handlerSpec, listenerAssigner, fastMessageTemplateRegistry);
    }

    public DefaultFastClientHandler(IConnectionHandlerSpec handlerSpec, IFastProtocolStackFactory protocolStackFactory, IFastListenerAssigner listenerAssigner, FastMessageTemplate[] fastMessageTemplateRegistry)
    {
        super(handlerSpec, protocolStackFactory, listenerAssigner, fastMessageTemplateRegistry);
    }

}
