/*
 * A string value kept as an index into an IndexedDictionary; toString looks the string up again on
 * every call. Setting a string registers it in the dictionary and stores the returned index, and
 * index -1 means null. Copying from an entry holder uses registerEntry to put that entry at the
 * holder's own position, which keeps this dictionary in step with the source of the entries. clear
 * empties the dictionary as well as the index, while setToNull only resets the index.
 */
package com.zalrizo.protocol.fast.value;

import com.zalrizo.protocol.fast.PrimitiveFieldInstruction;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.util.IndexedDictionary;

public final class StringDictionaryValue implements IStringDictionaryValue {

	/**
	 * The dictionary can come from the caller, so clear() empties it for every object that holds
	 * the same instance.
	 */
	protected final IndexedDictionary<String> dictionary_;

	protected int index_ = -1;

	public StringDictionaryValue() {
		this(new IndexedDictionary<String>());
	}

	public StringDictionaryValue(IndexedDictionary<String> dictionary) {
		dictionary_ = dictionary;
	}

	/**
	 * @see com.zalrizo.protocol.fast.value.IPrimitiveValue#clear()
	 */
	@Override
	public final void clear() {
		dictionary_.clear();
		index_ = -1;
	}

	/**
	 * @see com.zalrizo.protocol.fast.value.IPrimitiveValue#copyValueFrom(com.zalrizo.protocol.fast.value.IPrimitiveValue)
	 */
	@Override
	public final void copyValueFrom(IPrimitiveValue value) {
		if (null == value) {
			return;
		}
		if (value instanceof IStringDictionaryEntryHolder) {
			IStringDictionaryEntryHolder dictEntry = (IStringDictionaryEntryHolder) value;
			registerEntry(dictEntry.getIndex(), dictEntry.getValue());
		} else if (value instanceof IStringDictionaryValue) {
			throw new IllegalArgumentException(getClass() + " cannot copy value from " + value.getClass());
		} else {
			String newValue = value.toString();
			// get(String) goes through dictionary_.register, so the lookup itself registers the
			// string; a negative result leads to set(newValue), which calls register again.
			int idx = get(newValue);
			if (idx < 0) {
				set(newValue);
			} else {
				set(idx);
			}
		}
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
	 * @see IPrimitiveValue#equals(IFastMessage, int)
	 */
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
		} else if (anObject instanceof IStringDictionaryValue) {
			IStringDictionaryValue other = (IStringDictionaryValue) anObject;
			// Only indexes are compared, so two values over different dictionaries can be equal
			// while their strings differ.
			return other.index() == index_;
		} else if (anObject instanceof IPrimitiveValue) {
			String other = ((IPrimitiveValue) anObject).toString();
			String _this = toString();
			return other == _this || (null != _this && _this.equals(other));
		} else {
			return false;
		}
	}

	/**
	 * @see com.zalrizo.protocol.fast.value.IPrimitiveValue#isNull()
	 */
	@Override
	public final boolean isNull() {
		// Only the index decides; the dictionary can still hold entries after setToNull.
		return -1 == index_;
	}

	/**
	 * @see com.zalrizo.protocol.fast.value.IPrimitiveValue#setToNull()
	 */
	@Override
	public final void setToNull() {
		index_ = -1;
	}

	/**
	 * @see com.zalrizo.protocol.fast.value.IStringDictionaryValue#index()
	 */
	@Override
	public final int index() {
		return index_;
	}

	/**
	 * @see com.zalrizo.protocol.fast.value.IStringDictionaryValue#toString()
	 */
	@Override
	public final String toString() {
		return get(index_);
	}

	/**
	 * @see com.zalrizo.protocol.fast.value.IStringDictionaryValue#get(int)
	 */
	@Override
	public final String get(int index) {
		// A negative index, including -1 for null, yields null without calling lookup.
		return -1 < index ? dictionary_.lookup(index) : null;
	}

	/**
	 * @see com.zalrizo.protocol.fast.value.IStringDictionaryValue#set(int)
	 */
	@Override
	public final void set(int entryIndex) {
		// The index is stored as given and is only resolved later, when toString calls lookup.
		index_ = entryIndex;
	}

	/**
	 * @see com.zalrizo.protocol.fast.value.IStringDictionaryValue#get(java.lang.String)
	 */
	@Override
	public final int get(String value) {
		return dictionary_.register(value);
	}

	/**
	 * @see com.zalrizo.protocol.fast.value.IStringDictionaryValue#set(java.lang.String)
	 */
	@Override
	public final void set(String value) {
		index_ = dictionary_.register(value);
	}

	/**
	 * @see com.zalrizo.protocol.fast.value.IStringDictionaryValue#size()
	 */
	@Override
	public final int size() {
		return dictionary_.size();
	}

	/**
	 * Places the entry at idx, or appends it when idx is negative or equals the current size, and
	 * then points index_ at that slot.
	 */
	private final void registerEntry(int idx, String value) {
		int s = size();

		// Entries must arrive without gaps: with size 3, idx 5 throws and reports expected
		// index=3.
		if (s < idx) {
			throw new IllegalStateException("Dictionary is out of sync for new entry [" + idx + "," + value
					+ "], expected index=" + s);
		} else if (0 <= idx && idx != s) {
			// For an existing slot, a null value keeps the stored string; with size 3, idx 1 and a
			// null value, slot 1 stays as it is and index_ becomes 1. Otherwise the slot is
			// rewritten.
			if (null == value && null != dictionary_.lookup(idx))
				index_ = idx;
			else {
				dictionary_.register(idx, value);
				index_ = idx;
			}
		} else {
			// Reached for idx equal to size or negative, such as the -1 from a holder filled
			// through set(String); with size 3, the entry lands at 3 and index_ becomes 3.
			dictionary_.register(s, value);
			index_ = s;
		}
	}

}
