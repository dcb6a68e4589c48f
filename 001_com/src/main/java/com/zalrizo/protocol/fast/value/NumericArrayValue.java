/*
 * Holder of a long array field in which a null array stands for null and an empty array is a
 * distinct, non-null value. It is filled from another array holder, from a message implementing
 * IFastMessageExtension, or from decimal numbers separated by the SOH character, and it is written
 * back the same ways. Copies go through assignArray, which reuses the held array when the lengths
 * match. set(long[]) and toArray hand over the array reference itself.
 */
package com.zalrizo.protocol.fast.value;

import com.zalrizo.protocol.fast.PrimitiveFieldInstruction;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.api.IFastMessageExtension;

public final class NumericArrayValue implements INumericArrayValue {

    private long[] values;

    public NumericArrayValue() {
    }

    public NumericArrayValue(final long[] values) {
        set(values);
    }

    public final void copyValueFrom(IPrimitiveValue source) {
        // A null source leaves the current value unchanged rather than throwing.
        if (null == source) {
            return;
        }
        if (source instanceof INumericArrayValue) {
            INumericArrayValue other = (INumericArrayValue) source;
            if (other.isNull()) {
                setToNull();
            } else {
                assignArray(other.toArray());
            }
        } else {
            throw new IllegalArgumentException(getClass() + " cannot copy array values from " + source.getClass());
        }
    }

    public final void copyValueFrom(final IFastMessage message, final int tag) {
        // Only the extension interface returns whole long arrays. A plain message throws
        // IllegalArgumentException, and a missing array makes this holder null.
        if (message instanceof IFastMessageExtension) {
            final long[] src = ((IFastMessageExtension) message).getLongArrayValueAt(tag);
            if (null == src) {
                setToNull();
            } else {
                assignArray(src);
            }
        } else {
            throw new IllegalArgumentException(getClass() + " cannot extract value from " + message.getClass() + " because it does not implement " + IFastMessageExtension.class);
        }
    }

    private final void assignArray(final long[] src) {
        if (null == src) {
            setToNull();
        } else {
            // An empty source keeps an already empty array and otherwise allocates one, so the
            // result is empty, not null.
            if (0 == src.length) {
                if (null == values || 0 < values.length) {
                    values = new long[0];
                }
            } else {
                // The array is reallocated only when the length changes; otherwise the elements
                // are overwritten in place.
                if (null == values || values.length != src.length) {
                    values = new long[src.length];
                }
                System.arraycopy(src, 0, values, 0, src.length);
            }
        }
    }

    @Override
    public final void putValueToMessage(PrimitiveFieldInstruction field, IFastMessage message) {
        final int tag = field.getTag();
        if (isNull()) {
            // A null array is written as a NaN numeric value.
            message.setNumericValueByFieldTag(tag, Double.NaN);
        } else {
            if (message instanceof IFastMessageExtension) {
                ((IFastMessageExtension) message).setArrayValueByFieldTag(tag, toArray());
            } else {
                // Without the extension, each element is written to the same tag in order; an
                // empty array writes nothing.
                for (long val : values) {
                    message.setNumericValueByFieldTag(tag, val);
                }
            }
        }
    }

    public final void set(final long values[]) {
        // Stores the caller's array without copying, so later changes to it show in this holder.
        this.values = values;
    }

    public final void set(final String value) {
        if (null == value) {
            setToNull();
        } else {
            if (0 == value.length()) {
                if (null == values || 0 < values.length) {
                    values = new long[0];
                }
            } else {
                // String.split drops trailing empty parts, so a trailing SOH adds no element. An
                // empty part elsewhere makes Long.parseLong throw NumberFormatException.
                final String[] strings = value.split(ARRAY_VALUE_DELIMITER_STRING);
                if (null == values || values.length != strings.length) {
                    values = new long[strings.length];
                }
                // Parsing runs from the last element down; on a bad element the array may already
                // be resized and partly overwritten.
                for (int i = strings.length - 1; 0 <= i; --i) {
                    values[i] = Long.parseLong(strings[i]);
                }
            }
        }
    }

    public final long[] toArray() {
        return values;
    }

    @Override
    public final boolean isNull() {
        return null == values;
    }

    @Override
    public final void clear() {
        setToNull();
    }

    @Override
    public final void setToNull() {
        values = null;
    }

    @Override
    public final boolean equals(IFastMessage message, int tag) {
        if (message instanceof IFastMessageExtension) {
            long[] left = ((IFastMessageExtension) message).getLongArrayValueAt(tag);
            long[] right = toArray();
            // Two null arrays count as equal; after the next check both arrays are known to be
            // non-null.
            if (null == left && null == right) {
                return true;
            } else {
                if ((null == left && null != right) || (null != left && null == right)) {
                    return false;
                }
                if (left.length == right.length) {
                    for (int i = left.length - 1; 0 <= i; --i) {
                        if (left[i] != right[i]) {
                            return false;
                        }
                    }
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            // A message without the extension never matches, even when this holder is null.
            return false;
        }
    }

}
