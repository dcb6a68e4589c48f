package com.zalrizo.protocol.fast.service;

import com.zalrizo.net.service.interceptor.IServiceInterceptor;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceTagProvider;

import java.util.Map;

public interface IFastServiceInwardInterceptor<MI> extends IServiceInterceptor<MI> {

    /**
     * Called with the tag provider before any tags are processed.
     */
    public void initialize(IFastServiceTagProvider tagProvider);

    /**
     * @param message FAST message
     * @param tag     message tag
     * @param tagType message tag type
     * @param attrs   return new attributes that will be passed to service method
     * @return true if tag was read, false if tag must be processed by default processor
     */
    boolean processAttributeTag(IFastMessage message, int tag, int tagType, Map<String, Object> attrs);
}
