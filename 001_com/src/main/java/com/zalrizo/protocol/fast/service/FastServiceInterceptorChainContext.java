/*
 * Carries the FAST session and request message for an interceptor chain, alongside the invocation
 * attributes passed to the base class, so interceptors can reach the connection and the raw
 * message a call came from.
 */
package com.zalrizo.protocol.fast.service;

import com.zalrizo.net.service.interceptor.ServiceInterceptorChainContext;
import com.zalrizo.protocol.fast.IFastSessionHandle;
import com.zalrizo.protocol.fast.api.IFastMessage;

import java.util.Map;

public class FastServiceInterceptorChainContext extends ServiceInterceptorChainContext
{
    private final IFastSessionHandle session;
    
    private final IFastMessage message;
    
    public FastServiceInterceptorChainContext(Map<String,Object> attributes, IFastSessionHandle session,IFastMessage message)
    {
        super(attributes);
        this.session = session;
        this.message = message;
    }
    
    public IFastSessionHandle getSession()
    {
        return session;
    }
    
    public IFastMessage getMessage()
    {
        return message;
    }
}
