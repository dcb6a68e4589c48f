/*
 * Builds handler specs in code and checks that a cloned server spec keeps its thread pool size and
 * that a default client spec builds a stack of two protocols.
 */
package com.zalrizo.protocol.fast;

import static org.junit.Assert.assertEquals;

import com.zalrizo.protocol.IProtocolSpec;

import org.junit.Test;

/**
 * Connection handler specs made in code with no configuration document.
 */
public class FastHandlerSpecTest
{
    @Test
    public void anEmptyServerSpecTakesItsThreadPoolSize()
    {
        FastServerHandlerSpec spec = new FastServerHandlerSpec();
        spec.setThreadPoolSize(4);
        assertEquals(4, spec.clone().getThreadPoolSize());
    }

    @Test
    public void anEmptyDefaultClientSpecHasTheDefaultStack()
    {
        IProtocolSpec[] protocols = new DefaultFastClientHandlerSpec().createDefaultProtocolStackSpec().getProtocolSpecs();
        assertEquals(2, protocols.length);
        // The second protocol of the default stack is the client session.
        assertEquals(FastClientSession.class.getName(), protocols[1].getImplementation());
    }
}
