package com.zalrizo.protocol.fast.service.serializer;

import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.util.UtilityFunctions;

import javax.annotation.Nonnull;

/**
 * Sends any value as one Unicode string built by UtilityFunctions, under a configurable tag name
 * that defaults to "Object".
 */
public class FastServiceGenericObjectSerializer<V> implements IFastServiceParameterSerializer<V> {
	private String tagName;
	private int tag;
	private V value;

	public FastServiceGenericObjectSerializer() {
		this("Object");
	}

	public FastServiceGenericObjectSerializer(String tagName) {
		this.tagName = tagName;
	}

	public void initialize(Class<V> parameterType, IFastServiceTagProvider tagProvider) {
		this.tag = tagProvider.getTag(tagName, FastFieldType.UNICODE);
	}

	public void serialize(IFastMessage message, @Nonnull V object) {
		message.setStringValueByFieldTag(tag, UtilityFunctions.objectToString(object));
	}

	public void prepare() {
		this.value = null;
	}

	public boolean processTag(IFastMessage message, int index, int tag) {
		if (tag == this.tag) {
			this.value = (V) UtilityFunctions.stringToObject(message.getStringValueAt(index));
			return true;
		} else
			return false;
	}

	public V deserialize() {
		// The value is cleared once handed out, so a second call with no new tag returns null.
		V result = value;
		prepare();
		return result;
	}

}
