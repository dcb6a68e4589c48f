/*
 * Describes an inward service method: from a decoded FAST message and its session it builds the
 * invocation to run, and it accepts interface visitors.
 */
package com.zalrizo.protocol.fast.service;

import com.zalrizo.net.service.IServiceInwardMethodInfo;
import com.zalrizo.protocol.fast.IFastSessionHandle;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.service.visitor.IFastServiceInterfaceVisitor;

public interface IFastServiceInwardMethodInfo extends IServiceInwardMethodInfo, IFastServiceMethodInfo {

    FastServiceMethodInvocation getMethodInvocation(IFastSessionHandle sessionHandle, IFastMessage inputFastMessage);

    public void accept(IFastServiceInterfaceVisitor visitor);
}
