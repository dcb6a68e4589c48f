/*
 * Implemented by visitors that want the serializer behind a visited parameter.
 */
package com.zalrizo.protocol.fast.service.visitor;

import com.zalrizo.protocol.fast.service.serializer.IFastServiceParameterSerializer;

public interface IFastServiceParameterSerializerAware {
	void setParameterSerializer(IFastServiceParameterSerializer serializer);
}
