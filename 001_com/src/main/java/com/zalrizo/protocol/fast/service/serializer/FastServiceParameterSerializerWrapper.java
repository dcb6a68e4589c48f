/*
 * Passes each of the five serializer calls straight to the delegate given at construction and
 * returns its result, adding no state or behaviour of its own. The tags, the decode buffers and
 * the required call order all belong to the delegate.
 */
package com.zalrizo.protocol.fast.service.serializer;

import com.zalrizo.protocol.fast.api.IFastMessage;

import javax.annotation.Nonnull;

public class FastServiceParameterSerializerWrapper<V> implements IFastServiceParameterSerializer<V> {
	private IFastServiceParameterSerializer<V> delegate;

	public FastServiceParameterSerializerWrapper(IFastServiceParameterSerializer<V> delegate) {
		this.delegate = delegate;
	}

	public void initialize(Class<V> parameterType, IFastServiceTagProvider tagProvider) {
		delegate.initialize(parameterType, tagProvider);
	}

	public void serialize(IFastMessage message, @Nonnull V object) {
		delegate.serialize(message, object);
	}

	public void prepare() {
		delegate.prepare();
	}

	public boolean processTag(IFastMessage message, int index, int tag) {
		return delegate.processTag(message, index, tag);
	}

	public V deserialize() {
		return delegate.deserialize();
	}

}
