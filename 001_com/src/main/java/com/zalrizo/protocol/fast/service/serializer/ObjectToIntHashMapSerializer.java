/*
 * Writes an ObjectToIntHashMap as two parallel arrays, with the keys as text and the values as
 * longs, plus a Type id taken from the key class. For example, {"a"=1, "b"=2} becomes Type 1,
 * KeyValues ["a","b"] and ValueValues [1,2]. A map {5L=3} becomes Type 2, KeyValues ["5"] and
 * ValueValues [3], and reading restores the key with Long.valueOf("5"). Reading goes through
 * prepare, then processTag once per field, then deserialize.
 */
package com.zalrizo.protocol.fast.service.serializer;

import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.api.IFastMessageExtension;
import com.zalrizo.util.IIntIterator;
import com.zalrizo.util.map.ObjectToIntHashMap;

import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Serializes values with the following types: {@code String} and {@code Long}
 * 
 */
public class ObjectToIntHashMapSerializer implements IFastServiceParameterSerializer<ObjectToIntHashMap> {
	private static final int STRING_TYPE_ID = 1;
	private static final int LONG_TYPE_ID = 2;
	private static final String KEY_VALUES_TAG_NAME = "KeyValues";
	private static final String VALUE_VALUES_TAG_NAME = "ValueValues";

	private int typeTag_;
	private int keyValuesTag;
	private int valueValuesTag;

	private long keyType_;

	private String[] keyValues_;

	private long[] valueValues_;


	@Override
	public void initialize(Class<ObjectToIntHashMap> type,
			IFastServiceTagProvider tagProvider) {
		keyValuesTag = tagProvider
				.getTag(KEY_VALUES_TAG_NAME, FastFieldType.ASCII_ARRAY);
		valueValuesTag = tagProvider
				.getTag(VALUE_VALUES_TAG_NAME, FastFieldType.SIGNED_ARRAY);
		typeTag_ = tagProvider
				.getTag("Type", FastFieldType.UNSIGNED);
	}

	@Override
	public void serialize(IFastMessage message, @Nonnull ObjectToIntHashMap value) {
		String[] keyValues = new String[value.size()];
		long[] valueValues = new long[value.size()];
		// Stays -1 when the map is empty or all its keys are null. Reading then keeps the keys as
		// strings.
		int type = -1;
		Iterator<Object> key = value.keySet().iterator();
		IIntIterator valueIterator = value.intValueIterator();
		// Advances the key iterator and the value iterator together, so it relies on both visiting
		// entries in the same order.
		for (int index = 0; valueIterator.hasNext(); index++) {
			Object keyObject = key.next();
			keyValues[index] = keyObject != null ? String.valueOf(keyObject) : null;
			valueValues[index] = valueIterator.next();
			// Only the first non-null key decides the Type. Later keys are not checked.
			if (type == -1 && keyObject != null)
				type = keyTypeIdOf(keyObject.getClass());
		}
		IFastMessageExtension messageExtension = (IFastMessageExtension) message;
		messageExtension.setNumericValueByFieldTag(
				typeTag_, type);
		messageExtension.setArrayValueByFieldTag(
				keyValuesTag, keyValues);
		messageExtension.setArrayValueByFieldTag(
				valueValuesTag, valueValues);
	}

	private static int keyTypeIdOf(Class<?> type) {
		if (type == String.class || type == null)
			return STRING_TYPE_ID;
		if (type == Long.class)
			return LONG_TYPE_ID;
		throw new UnsupportedOperationException(type.getName());
	}

	@Override
	public void prepare() {
		keyType_ = -1l;
		keyValues_ = null;
		valueValues_ = null;
	}

	@Override
	public boolean processTag(IFastMessage message, int memberIndex, int tag) {
		if (tag == typeTag_) {
			keyType_ = message
					.getNumericLongValueAt(memberIndex);
			return true;
		}
		if (tag == keyValuesTag) {
			keyValues_ = ((IFastMessageExtension) message).getStringArrayValueAt(memberIndex);
			return true;
		}
		if (tag == valueValuesTag) {
			valueValues_ = ((IFastMessageExtension) message).getLongArrayValueAt(memberIndex);
			return true;
		}
		return false;
	}

	@Override
	public ObjectToIntHashMap deserialize() {
		// A message without a KeyValues field yields null.
		if (keyValues_ == null)
			return null;
		ObjectToIntHashMap result = new ObjectToIntHashMap(keyValues_.length);
		for (int index = 0; index < keyValues_.length; index++) {
			String value = keyValues_[index];
			// Null keys stay null. Values are narrowed back to int, and ValueValues is read at
			// each index of KeyValues.
			result.put(keyType_ == LONG_TYPE_ID && value != null ? Long.valueOf(value) : value, (int)valueValues_[index]);
		}
		return result;
	}
}
