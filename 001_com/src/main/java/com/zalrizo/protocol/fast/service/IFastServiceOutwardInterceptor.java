package com.zalrizo.protocol.fast.service;

import com.zalrizo.net.service.interceptor.IServiceInterceptor;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceTagProvider;

import java.util.Map;

public interface IFastServiceOutwardInterceptor<MI> extends IServiceInterceptor<MI> {

    /**
     * Called once with the tag provider before any serialization.
     */
    void initialize(IFastServiceTagProvider tagProvider);

    /**
     * @param message output FAST message
     * @param attrs   map with output attributes
     */
    void serializeAttributes(IFastMessage message, Map<String, Object> attrs);
}
