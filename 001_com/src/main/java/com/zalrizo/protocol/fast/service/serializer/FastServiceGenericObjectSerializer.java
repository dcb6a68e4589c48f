package com.zalrizo.protocol.fast.service.serializer;

import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.util.UtilityFunctions;

import java.io.ObjectInputFilter;

import javax.annotation.Nonnull;

public class FastServiceGenericObjectSerializer<V> implements IFastServiceParameterSerializer<V> {
	private String tagName;
	private int tag;
	private V value;
	private ObjectInputFilter filter;

	public FastServiceGenericObjectSerializer() {
		this("Object");
	}

	public FastServiceGenericObjectSerializer(String tagName) {
		this.tagName = tagName;
	}

	public void initialize(Class<V> parameterType, IFastServiceTagProvider tagProvider) {
		this.tag = tagProvider.getTag(tagName, FastFieldType.UNICODE);
		// The string comes from the peer, so it may create only the JDK value classes and, for a
		// parameter (or array element) type of the application's own, that type and its subtypes; a
		// JDK parameter type such as Object admits no more than the values.
		Class<?> ownType = parameterType.isArray() ? parameterType.getComponentType() : parameterType;
		this.filter = ObjectInputFilter.rejectUndecidedClass(ObjectInputFilter.merge(
				ObjectInputFilter.allowFilter(type -> !ownType.getName().startsWith("java.")
						&& ownType.isAssignableFrom(type), ObjectInputFilter.Status.UNDECIDED),
				ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;java.math.*")));
	}

	public void serialize(IFastMessage message, @Nonnull V object) {
		message.setStringValueByFieldTag(tag, UtilityFunctions.objectToString(object));
	}

	public void prepare() {
		this.value = null;
	}

	public boolean processTag(IFastMessage message, int index, int tag) {
		if (tag == this.tag) {
			this.value = (V) UtilityFunctions.stringToObject(message.getStringValueAt(index), filter);
			return true;
		} else
			return false;
	}

	public V deserialize() {
		V result = value;
		prepare();
		return result;
	}

}
