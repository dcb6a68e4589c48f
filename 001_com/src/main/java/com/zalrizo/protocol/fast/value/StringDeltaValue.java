/*
 * Holder of a string delta paired with an index, with three states told apart by the fields. Null
 * is index -1 with no delta, empty is index 0 with no delta, and any other pair is a set value. A
 * new instance has index 0 and no delta, so it starts empty, not null. Message exchange uses only
 * the delta string, while equality with another holder and the hash use both fields.
 */
package com.zalrizo.protocol.fast.value;

import com.zalrizo.protocol.fast.PrimitiveFieldInstruction;
import com.zalrizo.protocol.fast.api.IFastMessage;

public final class StringDeltaValue implements IStringDeltaValue {

    /**
     * Index that, together with a null delta, marks the null state.
     */
    protected static final int NULL_INDEX = -1;

    private int index;
    private String delta;

    public StringDeltaValue() {
    }

    public StringDeltaValue(final int index, final String delta) {
        set(index, delta);
    }

    @Override
    public final void clear() {
        setToNull();
    }

    @Override
    public final int getIndex() {
        return index;
    }

    @Override
    public final String getDelta() {
        return delta;
    }

    @Override
    public final void set(final String value) {
        // Null and empty strings both give the null state, not the empty one.
        if (null == value || 0 == value.length()) {
            setToNull();
        } else {
            // a plain string is taken as a delta at index 0
            set(0, value);
        }
    }

    @Override
    public final void set(int index, String delta) {
        // No check is made, so a pair such as -1 with a non-null delta is neither null nor empty.
        this.delta = delta;
        this.index = index;
    }

    @Override
    public final void copyValueFrom(IPrimitiveValue source) {
        if (source instanceof IStringDeltaValue) {
            final IStringDeltaValue delta = (IStringDeltaValue) source;
            set(delta.getIndex(), delta.getDelta());
        } else {
            throw new IllegalArgumentException(getClass() + " cannot copy value from " + source.getClass());
        }
    }

    /**
     * Goes through set(String), so a null or empty message string yields the null state rather
     * than the empty one.
     */
    @Override
    public final void copyValueFrom(final IFastMessage message, final int tag) {
        set(getValueFromMessage(message, tag));
    }

    @Override
    public final String getValueFromMessage(final IFastMessage message, final int tag) {
        return message.getStringValueAt(tag);
    }

    /**
     * The index is not written, so the null and empty states both write null.
     */
    @Override
    public final void putValueToMessage(PrimitiveFieldInstruction field, IFastMessage message) {
        // Writes the raw delta.
        message.setStringValueByFieldTag(field.getTag(), delta);
    }

    @Override
    public final boolean isEmpty() {
        return 0 == index && null == delta;
    }

    @Override
    public final void setToEmpty() {
        set(0, null);
    }

    @Override
    public final boolean isNull() {
        return NULL_INDEX == index && null == delta;
    }

    @Override
    public final void setToNull() {
        set(NULL_INDEX, null);
    }

    @Override
    public final boolean equals(IFastMessage message, int tag) {
        // Only the delta is compared; the index is ignored.
        final String messageValue = getValueFromMessage(message, tag);
        final String thisValue = delta;
        return null == messageValue ? null == thisValue : messageValue.equals(thisValue);
    }

    @Override
    public final boolean equals(Object object) {
        return object instanceof IStringDeltaValue ? equalsDelta((IStringDeltaValue) object) : false;
    }

    private boolean equalsDelta(final IStringDeltaValue object) {
        // Deltas match when both are null or when they are equal strings.
        return index == object.getIndex() && (delta == object.getDelta() || null != delta && delta.equals(object.getDelta()));
    }

    @Override
    public final int hashCode() {
        // Built from the same two fields as equalsDelta, so equal holders hash alike; index 2 with
        // no delta gives 74.
        return (index * 37) + (null != delta ? delta.hashCode() : 0);
    }

    @Override
    public final String toString() {
        // The null state prints as "[-1,null]".
        return "[" + index + "," + (null != delta ? delta.toString() : null) + "]";
    }

}
