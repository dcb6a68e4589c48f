/*
 * Outward method info for blocking calls: the result serializer, the declared return type, and a
 * visitor hook over that type.
 */
package com.zalrizo.protocol.fast.service.sync;

import com.zalrizo.protocol.fast.service.IFastServiceOutwardMethodInfo;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceParameterSerializer;
import com.zalrizo.protocol.fast.service.visitor.IFastServiceMethodReturnTypeVisitor;

public interface IFastServiceSyncOutwardMethodInfo extends IFastServiceOutwardMethodInfo {

    IFastServiceParameterSerializer getResultSerializer();

    Class getReturnType();

    void accept(IFastServiceMethodReturnTypeVisitor visitor);
}
