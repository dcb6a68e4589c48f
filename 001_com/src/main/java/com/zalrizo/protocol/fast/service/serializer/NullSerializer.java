/*
 * Serializer that reads nothing and refuses to write. Every processTag returns false, deserialize
 * always yields null, and serialize always throws.
 */
package com.zalrizo.protocol.fast.service.serializer;

import com.zalrizo.protocol.fast.api.IFastMessage;

import javax.annotation.Nonnull;

public class NullSerializer implements IFastServiceParameterSerializer<Object> {
	private Class<Object> type;

	@Override
	public void initialize(Class<Object> type,
			IFastServiceTagProvider tagProvider) {
		// Kept only for the text of the serialize error.
		this.type = type;
	}

	@Override
	public void serialize(IFastMessage message, @Nonnull Object value) {
		throw new UnsupportedOperationException("Cannot serialize value "
				+ value + " of type " + type);
	}

	@Override
	public void prepare() {
	}

	@Override
	public boolean processTag(IFastMessage message, int memberIndex, int tag) {
		// Claims no tag, so every field is left for other serializers.
		return false;
	}

	@Override
	public Object deserialize() {
		return null;
	}
}
