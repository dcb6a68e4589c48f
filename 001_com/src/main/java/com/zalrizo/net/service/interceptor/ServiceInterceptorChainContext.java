package com.zalrizo.net.service.interceptor;

import java.util.HashMap;
import java.util.Map;

/**
 * The common object interceptor chain context
 */
public class ServiceInterceptorChainContext
    implements IServiceInterceptorChainContext
{
    /**
     * The index starts at 0 and only ever grows, so one context must drive exactly one call
     * through the chain and must not be reused.
     */
    private int nextIndex;
    private Map<String, Object> attributes;

    /**
     * Construct
     */
    public ServiceInterceptorChainContext()
    {
    }

    /**
     * Construct
     * @param attributes the initial attributes map for this context
     */
    public ServiceInterceptorChainContext(Map<String, Object> attributes)
    {
        this.attributes = attributes;
    }

    /**
     * Get attributes map for this context. Will create an empty one if not previously set
     * @return a non-null attributes map
     */
    @Override
    public Map<String, Object> getAttributes()
    {
        // The map is created lazily so that calls which never use attributes allocate nothing.
        // getAttributesImpl exposes the null state.
        if (attributes == null)
            attributes = new HashMap<>();
        return attributes;
    }

    /**
     * Get the attributes map without creating
     * @return the attributes map or null if not set.
     */
    public Map<String, Object> getAttributesImpl()
    {
        return attributes;
    }

    @Override
    public int getNextInterceptorIndex()
    {
        // Post-increment returns the current index and moves on: the first call yields 0, the next
        // 1, and so on.
        return nextIndex++;
    }
}
