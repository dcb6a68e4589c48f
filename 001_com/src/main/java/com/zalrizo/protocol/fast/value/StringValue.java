/*
 * A plain mutable string in which null means absent. It reads from a message by data index, writes
 * to a message by field tag, and copies from any primitive value through that value's toString.
 * copyValueFrom has no null check on its source. Equality with any IPrimitiveValue compares
 * strings, and hashCode is derived from the string, so equal strings hash alike.
 */
package com.zalrizo.protocol.fast.value;

import com.zalrizo.protocol.fast.PrimitiveFieldInstruction;
import com.zalrizo.protocol.fast.api.IFastMessage;

public final class StringValue implements IStringValue {

	private String value;

	public StringValue() {
		super();
	}

	public StringValue(String value) {
		super();
		this.value = value;
	}

	/**
	 * @see com.zalrizo.protocol.fast.value.IPrimitiveValue#clear()
	 */
	@Override
	public final void clear() {
		setToNull();
	}

	/**
	 * @see com.zalrizo.protocol.fast.value.IPrimitiveValue#copyValueFrom(com.zalrizo.protocol.fast.value.IPrimitiveValue)
	 */
	@Override
	public final void copyValueFrom(IPrimitiveValue value) {
		set(value.toString());
	}

	/**
	 * @see com.zalrizo.protocol.fast.value.IPrimitiveValue#copyValueFrom(com.zalrizo.protocol.fast.api.IFastMessage,
	 *      int)
	 */
	@Override
	public final void copyValueFrom(IFastMessage message, int dataIndex) {
		set(message.getStringValueAt(dataIndex));
	}

	/**
	 * @see com.zalrizo.protocol.fast.value.IPrimitiveValue#getValueFromMessage(com.zalrizo.protocol.fast.api.IFastMessage,
	 *      int)
	 */
	@Override
	public final String getValueFromMessage(IFastMessage message, int dataIndex) {
		return message.getStringValueAt(dataIndex);
	}

	/**
	 * @see com.zalrizo.protocol.fast.value.IPrimitiveValue#putValueToMessage(com.zalrizo.protocol.fast.PrimitiveFieldInstruction,
	 *      com.zalrizo.protocol.fast.api.IFastMessage)
	 */
	@Override
	public final void putValueToMessage(PrimitiveFieldInstruction field, IFastMessage message) {
		message.setStringValueByFieldTag(field.getTag(), toString());
	}

	/**
	 * @see com.zalrizo.protocol.fast.value.IPrimitiveValue#isNull()
	 */
	@Override
	public final boolean isNull() {
		return null == value;
	}

	/**
	 * @see com.zalrizo.protocol.fast.value.IPrimitiveValue#setToNull()
	 */
	@Override
	public final void setToNull() {
		this.value = null;
	}

	/**
	 * @see com.zalrizo.protocol.fast.value.IStringValue#set(java.lang.String)
	 */
	@Override
	public final void set(String value) {
		this.value = value;
	}

	/**
	 * @see com.zalrizo.protocol.fast.value.IStringValue#toString()
	 */
	@Override
	public final String toString() {
		return value;
	}

	/**
	 * @see com.zalrizo.protocol.fast.value.IPrimitiveValue#equals(com.zalrizo.protocol.fast.api.IFastMessage, int)
	 */
	@Override
	public final boolean equals(IFastMessage message, int dataIndex) {
		String value = getValueFromMessage(message, dataIndex);
		String _this = toString();
		// Two nulls are equal; a null message string against a non-null value, or the reverse,
		// gives false.
		return null == value ? null == _this : value.equals(_this);
	}

	@Override
	public final boolean equals(Object anObject) {
		if (this == anObject) {
			return true;
		} else if (anObject instanceof IPrimitiveValue) {
			// toString on a dictionary value resolves through its dictionary, so a dictionary
			// value whose index maps to "A" equals a StringValue holding "A".
			String other = anObject.toString();
			// The reference check covers the case where both strings are null, before equals would
			// need a non-null receiver.
			return other == value || (null != value && value.equals(other));
		} else {
			return false;
		}
	}

	@Override
	public final int hashCode() {
		// A null string hashes to 0.
		return null != value ? value.hashCode() : 0;
	}
}
