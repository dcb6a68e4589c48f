/*
 * Placeholder for a parameter type with no real encoding: it claims no tags and always reads back
 * as null, and any attempt to serialize a value throws UnsupportedOperationException naming the
 * value and the type stored by initialize.
 */
package com.zalrizo.protocol.fast.service.serializer;

import com.zalrizo.protocol.fast.api.IFastMessage;

import javax.annotation.Nonnull;

public class DummySerializer implements IFastServiceParameterSerializer<Object> {
	private Class<Object> parameterType;

	public void initialize(Class<Object> parameterType, IFastServiceTagProvider tagProvider) {
		this.parameterType = parameterType;
	}

	public void serialize(IFastMessage message, @Nonnull Object object) {
		throw new UnsupportedOperationException("Cannot serialize value " + object + " of type " + parameterType);
	}

	public void prepare() {

	}

	public boolean processTag(IFastMessage message, int index, int tag) {
		return false;
	}

	public Object deserialize() {
		return null;
	}

}
