/*
 * Inward method info for blocking calls, exposing the serializer that encodes a method's result
 * and a visitor hook over its return type.
 */
package com.zalrizo.protocol.fast.service.sync;

import com.zalrizo.protocol.fast.service.IFastServiceInwardMethodInfo;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceParameterSerializer;
import com.zalrizo.protocol.fast.service.visitor.IFastServiceMethodReturnTypeVisitor;

public interface IFastServiceSyncInwardMethodInfo extends IFastServiceInwardMethodInfo {

    IFastServiceParameterSerializer getResultSerializer();

    void accept(IFastServiceMethodReturnTypeVisitor visitor);
}
