/*
 * Describes an outward service method: it builds the outgoing FAST message from call arguments and
 * attributes for a session, tells which throwables the caller may receive, and gives a default
 * return value.
 */
package com.zalrizo.protocol.fast.service;

import com.zalrizo.protocol.fast.DefaultFastMessage;
import com.zalrizo.protocol.fast.IFastSessionHandle;
import com.zalrizo.protocol.fast.service.visitor.IFastServiceInterfaceVisitor;

import java.util.Map;

public interface IFastServiceOutwardMethodInfo extends IFastServiceMethodInfo {

    boolean isThrowableException(Throwable throwable);

    Object getDefaultReturnValue();

    DefaultFastMessage createMessage(IFastSessionHandle sessionHandle, final Object[] arguments,
            Map<String, Object> attrs);

    public void accept(IFastServiceInterfaceVisitor visitor);
}
