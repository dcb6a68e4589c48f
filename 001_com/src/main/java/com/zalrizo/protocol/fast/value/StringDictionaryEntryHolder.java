/*
 * A mutable pair of a dictionary index and its string, carrying one dictionary entry between
 * values. It is filled from a dictionary value, from another holder, or from a message string, and
 * it writes its string back to a message by field tag. Index -1 together with a null string means
 * null, and set(String) always stores -1 as the index. Equality against another holder compares
 * indexes, and equality against any other primitive value compares strings.
 */
package com.zalrizo.protocol.fast.value;

import com.zalrizo.protocol.fast.PrimitiveFieldInstruction;
import com.zalrizo.protocol.fast.api.IFastMessage;

/**
 * Holds a single dictionary entry: its index and its string value.
 */
public final class StringDictionaryEntryHolder implements IStringDictionaryEntryHolder {

	private String value = null;
	private int index = -1;

	@Override
	public final void clear() {
		setToNull();
	}

	@Override
	public final int getIndex() {
		return index;
	}

	@Override
	public final String getValue() {
		return value;
	}

	@Override
	public final String toString() {
		return getValue();
	}

	@Override
	public final void copyValueFrom(IPrimitiveValue value) {
		if (null == value) {
			// A null source leaves the current index and string unchanged; it does not clear them.
			return;
		} else if (value instanceof IStringDictionaryValue) {
			IStringDictionaryValue v = (IStringDictionaryValue) value;
			set(v.index(), v.toString());
		} else if (value instanceof IStringDictionaryEntryHolder) {
			IStringDictionaryEntryHolder v = (IStringDictionaryEntryHolder) value;
			set(v.getIndex(), v.getValue());
		} else {
			throw new IllegalArgumentException(getClass() + " cannot copy value from " + value.getClass());
		}
	}

	@Override
	public final void copyValueFrom(IFastMessage message, int dataIndex) {
		set(message.getStringValueAt(dataIndex));
	}

	@Override
	public final String getValueFromMessage(IFastMessage message, int dataIndex) {
		return message.getStringValueAt(dataIndex);
	}

	@Override
	public final void putValueToMessage(PrimitiveFieldInstruction field, IFastMessage message) {
		message.setStringValueByFieldTag(field.getTag(), toString());
	}

	@Override
	public final boolean equals(IFastMessage message, int dataIndex) {
		String value = getValueFromMessage(message, dataIndex);
		String _this = toString();
		return null == value ? null == _this : value.equals(_this);
	}

	@Override
	public final boolean equals(Object anObject) {
		if (this == anObject) {
			return true;
		} else if (anObject instanceof IStringDictionaryEntryHolder) {
			IStringDictionaryEntryHolder other = (IStringDictionaryEntryHolder) anObject;
			// Only indexes are compared, so two holders filled through set(String) both have index
			// -1 and are equal whatever their strings are.
			return other.getIndex() == index;
		} else if (anObject instanceof IPrimitiveValue) {
			String other = ((IPrimitiveValue) anObject).toString();
			String _this = toString();
			return other == _this || (null != _this && _this.equals(other));
		} else {
			return false;
		}
	}

	@Override
	public final boolean isNull() {
		// Both parts must be empty for null, so a holder set to "X" through set(String) has index
		// -1 but is not null.
		return (-1 == index) && (null == value);
	}

	@Override
	public final void setToNull() {
		set(-1, null);
	}

	@Override
	public final void set(String value) {
		set(-1, value);
	}

	@Override
	public final void set(int index, String value) {
		this.index = index;
		this.value = value;
	}

}
