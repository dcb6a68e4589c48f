/*
 * Carries an array of Value objects as one Unicode string array. On write, a shared
 * DefaultValueConverter turns each element into text, and on read it turns each text back into a
 * Value. deserialize hands over the decoded array and clears it, so a second call without a new
 * message returns null.
 */
package com.zalrizo.protocol.fast.service.serializer;

import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.api.IFastMessageExtension;
import com.zalrizo.util.DefaultValueConverter;
import com.zalrizo.util.value.Value;

import javax.annotation.Nonnull;

public class FastServiceValueArraySerializer implements IFastServiceParameterSerializer<Value[]> {
	private static final DefaultValueConverter converter = new DefaultValueConverter();
	private Value[] values;
	private String name;
	private int tag;

	public FastServiceValueArraySerializer(String name) {
		this.name = name;
	}

	public void initialize(Class<Value[]> parameterType, IFastServiceTagProvider tagProvider) {
		tag = tagProvider.getTag(name, FastFieldType.UNICODE_ARRAY);
	}

	public void serialize(IFastMessage message, @Nonnull Value[] object) {
		// The output length always equals the input length, so an empty input array is sent as an
		// empty array.
		String[] stringValues = new String[object.length];
		int length = object.length;
		for (int i = 0; i < length; i++) {
			stringValues[i] = converter.valueToString(object[i]);
		}
		((IFastMessageExtension) message).setArrayValueByFieldTag(tag, stringValues);
	}

	public void prepare() {
		this.values = null;
	}

	public boolean processTag(IFastMessage message, int index, int tag) {
		if (tag == this.tag) {
			String[] stringValues = ((IFastMessageExtension) message).getStringArrayValueAt(index);
			values = new Value[stringValues.length];
			for (int i = 0; i < stringValues.length; i++) {
				// The converter's result is cast to Value, so each text must decode into a Value.
				values[i] = (Value) converter.stringToValue(stringValues[i]);
			}
			return true;
		} else
			return false;
	}

	public Value[] deserialize() {
		Value[] res = values;
		prepare();
		return res;
	}

}
