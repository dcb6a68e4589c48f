/*
 * Serializer for listener-typed parameters that never carries data. It reads no tags, always
 * deserializes to null, and throws UnsupportedOperationException whenever serialize is called, so
 * such parameters get no value on the wire.
 */
package com.zalrizo.protocol.fast.service.callbacklistener;

import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceParameterSerializer;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceTagProvider;

import javax.annotation.Nonnull;

public class CallbackListenerSerializer implements IFastServiceParameterSerializer<Object> {

    @Override
    public void initialize(Class<Object> type, IFastServiceTagProvider tagProvider) {
    }

    @Override
    public void serialize(IFastMessage message, @Nonnull Object impl) {
        throw new UnsupportedOperationException("Listener should be null");
    }

    @Override
    public void prepare() {
    }

    @Override
    public boolean processTag(IFastMessage message, int tag, int tagType) {
        return false;
    }

    @Override
    public Object deserialize() {
        return null;
    }
}
