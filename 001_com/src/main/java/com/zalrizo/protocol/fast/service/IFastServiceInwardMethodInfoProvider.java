/*
 * Supplies inward method descriptors and turns an incoming FAST message and its session into a
 * typed invocation. It also exposes the request message template and lets visitors walk the
 * interface.
 */
package com.zalrizo.protocol.fast.service;

import com.zalrizo.protocol.fast.FastMessageTemplate;
import com.zalrizo.protocol.fast.IFastSessionHandle;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.service.visitor.IFastServiceInterfaceVisitor;
import com.zalrizo.util.reflect.proxy2.IMethodInfoProvider;

public interface IFastServiceInwardMethodInfoProvider<MI extends IFastServiceInwardMethodInfo> extends IMethodInfoProvider<MI> {

    FastServiceMethodInvocation<MI> getMethodInvocation(IFastSessionHandle sessionHandle, IFastMessage inputMessage);

    FastMessageTemplate getRequestMessageTemplate();

    public void accept(IFastServiceInterfaceVisitor visitor);
}
