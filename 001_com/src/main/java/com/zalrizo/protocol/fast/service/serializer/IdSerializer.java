/*
 * Writes a String or Long as two FAST fields, a numeric Type id and the value's text, and rebuilds
 * it from those fields. Writing is a single serialize call. Reading goes through prepare, then
 * processTag once per received field, then deserialize. For example, Long 42 is written as Type 2
 * with Value "42", and on reading Long.parseLong("42") gives back 42L.
 */
package com.zalrizo.protocol.fast.service.serializer;

import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.api.IFastMessageExtension;

import javax.annotation.Nonnull;

/**
 * Serializes values with the following types: {@code String} and {@code Long}
 * 
 */
public class IdSerializer implements IFastServiceParameterSerializer<Object> {
	/**
	 * Wire ids carried in the Type field: 1 means the text is returned as is, 2 means it is parsed
	 * as a long.
	 */
	private static final int STRING_TYPE_ID = 1;
	private static final int LONG_TYPE_ID = 2;

	private int valueTag;
	private int typeTag;
	private int valueType;
	private String stringValue;

	@Override
	public void initialize(Class<Object> type,
			IFastServiceTagProvider tagProvider) {
		valueTag = tagProvider
				.getTag("Value", FastFieldType.UNICODE);
		typeTag = tagProvider
				.getTag("Type", FastFieldType.UNSIGNED);
	}

	@Override
	public void serialize(IFastMessage message, @Nonnull Object value) {
		IFastMessageExtension messageExtension = (IFastMessageExtension) message;
		messageExtension.setNumericValueByFieldTag(
				typeTag, typeIdOf(value.getClass()));
		messageExtension.setStringValueByFieldTag(
				valueTag, value.toString());
	}

	/**
	 * Matches the exact runtime class, so any value that is not a String or a Long, an Integer for
	 * example, fails here before anything is written.
	 */
	private static int typeIdOf(Class<?> type) {
		if (type == String.class)
			return STRING_TYPE_ID;
		if (type == Long.class)
			return LONG_TYPE_ID;
		throw new UnsupportedOperationException(type.getName());
	}

	@Override
	public void prepare() {
		// Clears the previous message's state so that a message with no Value field makes
		// deserialize return null.
		valueType = 0;
		stringValue = null;
	}

	@Override
	public boolean processTag(IFastMessage message, int memberIndex, int tag) {
		if (tag == typeTag) {
			valueType = (int)message
					.getNumericLongValueAt(memberIndex);
			return true;
		}
		if (tag == valueTag) {
			stringValue = message.getStringValueAt(memberIndex);
			return true;
		}
		return false;
	}

	@Override
	public Object deserialize() {
		// A message with no Value field yields null, whatever Type was read.
		if (stringValue == null)
			return null;
		if (valueType == STRING_TYPE_ID)
			return stringValue;
		if (valueType == LONG_TYPE_ID)
			return Long.parseLong(stringValue);
		// A Type other than 1 or 2, including the 0 left by prepare when no Type field came, is
		// rejected here.
		throw new UnsupportedOperationException(String.valueOf(valueType));
	}
}
