/*
 * Adapts a key-to-object provider to the value-filler interface: each fillValue call looks the key
 * up, reports whether a value was supplied, and stores the object in the Value with a type tag
 * chosen from its runtime class.
 */
package com.zalrizo.util.text;

import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.mutabletypes.MutableBoolean;
import com.zalrizo.util.mutabletypes.MutableCharacter;
import com.zalrizo.util.mutabletypes.MutableDouble;
import com.zalrizo.util.mutabletypes.MutableFloat;
import com.zalrizo.util.mutabletypes.MutableInteger;
import com.zalrizo.util.mutabletypes.MutableLong;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;

import java.util.Date;

public class ValueProviderToFillerAdapter implements IValueFiller {
	private final IValueProvider<Object, ?> provider_;
	/**
	 * When false, a null from the provider makes fillValue return false and leaves the Value
	 * untouched. When true, null is stored as an alphanumeric null.
	 */
	private final boolean allowNull_;

	public ValueProviderToFillerAdapter(IValueProvider<Object, ?> provider) {
		this(false, provider);
	}

	public ValueProviderToFillerAdapter(boolean allowNull, IValueProvider<Object, ?> provider) {
		if(provider == null)
			throw new NullPointerException("provider");
		provider_ = provider;
		allowNull_ = allowNull;
	}

	@Override
	public boolean fillValue(Object key, Value value) {
		Object object = provider_.getValue(key);
		boolean res = allowNull_ || object != null;
		if(res)
			setValueByType(value, object);
		return res;
	}

	@SuppressWarnings("ConstantConditions")
	private static void setValueByType(Value value, Object object) {
		// Checks run in this order. A Value passes its own type and is stored itself. Float and
		// MutableFloat are tagged as double. Any other class, including Short, Byte or BigDecimal,
		// is stored as its toString text with the alphanumeric type, so a Short 5 becomes the text
		// "5".
		if (object instanceof Value) {
			value.setType(((Value)object).type());
			value.setValue(object);
		} else if (object instanceof String) {
			value.setType(Value.typeAlphaNumeric);
			value.setValue(object);
        } else if (object instanceof Double || object instanceof Float || object instanceof MutableDouble || object instanceof MutableFloat) {
			value.setType(Value.typeDouble);
			value.setValue(object);
        } else if (object instanceof Integer || object instanceof MutableInteger) {
			value.setType(Value.typeInteger);
			value.setValue(object);
        } else if (object instanceof Long || object instanceof MutableLong) {
			value.setType(Value.typeLong);
			value.setValue(object);
        } else if (object instanceof Boolean || object instanceof MutableBoolean) {
			value.setType(Value.typeBoolean);
			value.setValue(object);
        } else if (object instanceof Date) {
			value.setType(Value.typeDate);
			value.setValue(object);
        } else if (object instanceof Character || object instanceof MutableCharacter) {
			value.setType(Value.typeChar);
			value.setValue(object);
        } else if (object instanceof XMLData) {
			value.setType(Value.typeXMLData);
			value.setValue(object);
        } else {
			value.setType(Value.typeAlphaNumeric);
			value.setValue(object != null ? object.toString() : null);
		}
	}

}
