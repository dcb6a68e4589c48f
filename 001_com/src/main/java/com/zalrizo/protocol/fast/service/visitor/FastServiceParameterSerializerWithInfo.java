/*
 * Wraps a parameter serializer during initialization to record every field name and tag it asks
 * for or registers, and later replays them to a parameter visitor. initialize puts itself in as
 * the tag provider, forwards each request to the real provider, and clears it afterwards.
 * serialize and prepare throw, so real work must go through getOriginalSerializer.
 */
package com.zalrizo.protocol.fast.service.visitor;

import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.service.serializer.FastServiceParameterSerializerWrapper;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceParameterSerializer;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceTagProvider;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class FastServiceParameterSerializerWithInfo<V> extends FastServiceParameterSerializerWrapper<V> implements IFastServiceTagProvider {
	
    private final IFastServiceParameterSerializer<V> originalSerializer;
	private IFastServiceTagProvider tagProvider;
	/**
	 * Filled in call order by getTag and addField; repeated names are kept, so accept reports each
	 * one as often as it was recorded.
	 */
	private List<TagInfo> tagInfos = new ArrayList<TagInfo>();

	public FastServiceParameterSerializerWithInfo(IFastServiceParameterSerializer<V> originalSerializer) {
		super(originalSerializer);
		this.originalSerializer = originalSerializer;
	}
	
	public IFastServiceParameterSerializer<V> getOriginalSerializer() {
        return originalSerializer;
    }

	@Override
	public void initialize(Class<V> clazz, IFastServiceTagProvider tagProvider) {
		this.tagProvider = tagProvider;
		// Passing this instead of the caller's provider sends every tag request through getTag and
		// addField below. Outside this call the provider is null, so getTag would throw
		// NullPointerException.
		super.initialize(clazz, this);
		this.tagProvider = null;
	}
	
	@Override
	public void serialize(IFastMessage fastMessage, @Nonnull V value) {
		throw new UnsupportedOperationException("Wrapper should be unwrapped before usage");
	}

	@Override
	public void prepare() {
		throw new UnsupportedOperationException("Wrapper should be unwrapped before usage");
	}
	
	@Override
	public int getTag(String fieldFullName, FastFieldType fieldType) {
		int tag = tagProvider.getTag(fieldFullName, fieldType);
		tagInfos.add(new TagInfo(fieldFullName, tag));
		return tag;
	}

	@Override
	public void addField(String fieldFullName, int tag, FastFieldType fieldType) {
		tagProvider.addField(fieldFullName, tag, fieldType);
		tagInfos.add(new TagInfo(fieldFullName, tag));
	}
	
	public void accept(IFastServiceMethodParameterVisitor visitor) {
		// A serializer-aware visitor receives the original serializer, not this wrapper, because
		// the wrapper's serialize throws.
		if (visitor instanceof IFastServiceParameterSerializerAware) {
			((IFastServiceParameterSerializerAware)visitor).setParameterSerializer(originalSerializer);
		}
		for (TagInfo info : tagInfos) {
			visitor.visitTag(info.name, info.tag);
		}
	}
	
	private static class TagInfo {
		private final String name;
		private final int tag;
		
		public TagInfo(final String name, final int tag) {
			this.name = name;
			this.tag = tag;
		}
	}
}
