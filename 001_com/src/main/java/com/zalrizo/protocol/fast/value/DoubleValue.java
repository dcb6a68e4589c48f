/*
 * Mutable holder of one double field value in which NaN stands for null, so a new instance is null
 * until it is set. It reads and writes the value in an IFastMessage by tag, copies from and
 * compares with other numeric holders, and supports delta coding. calculateDelta overwrites a
 * target that holds the prior value with the difference, and applyDeltaToValue adds such a
 * difference back. NaN and infinities skip the arithmetic in both directions and are passed on
 * unchanged.
 */
package com.zalrizo.protocol.fast.value;

import com.zalrizo.protocol.fast.PrimitiveFieldInstruction;
import com.zalrizo.protocol.fast.api.IFastMessage;

/**
 * {@link IDoubleValue} Holder implementation
 */
public final class DoubleValue implements IDoubleValue {

    /**
     * NaN is the only null marker; isNull, clear and setToNull all work through it.
     */
    private double doubleValue = NaN_DECIMAL_VALUE;

    public DoubleValue() {
    }

    public DoubleValue(final double value) {
        set(value);
    }

    public DoubleValue(final IDoubleValue other) {
        copyValueFrom(other);
    }

    @Override
    public final boolean isNull() {
        return isNaN();
    }

    @Override
    public final void setToNull() {
        clear();
    }

    @Override
    public final void clear() {
        doubleValue = NaN_DECIMAL_VALUE;
    }

    @Override
    public final void copyValueFrom(IPrimitiveValue source) {
        // Another double holder is copied as is, keeping NaN and infinities. Any other numeric
        // holder goes through its long, so its null becomes NaN and 7 becomes 7.0.
        if (source instanceof IDoubleValue) {
            doubleValue = ((IDoubleValue) source).toDouble();
        } else {
            if (source instanceof INumericValue) {
                final INumericValue src = (INumericValue) source;
                if (src.isNull()) {
                    set(NaN_DECIMAL_VALUE);
                } else {
                    set(src.toLong());
                }
            } else {
                if (null == source) {
                    throw new IllegalArgumentException(getClass() + " cannot copy value from NULL source");
                } else {
                    throw new IllegalArgumentException(getClass() + " cannot copy value from " + source.getClass());
                }
            }
        }
    }

    @Override
    public final double getValueFromMessage(final IFastMessage message, final int tag) {
        return message.getNumericValueAt(tag);
    }

    @Override
    public final void copyValueFrom(final IFastMessage message, final int tag) {
        set(getValueFromMessage(message, tag));
    }

    @Override
    public final void putValueToMessage(final PrimitiveFieldInstruction field, IFastMessage message) {
        message.setNumericValueByFieldTag(field.getTag(), toDouble());
    }

    @Override
    public final boolean equals(IFastMessage message, int tag) {
        // Double.compare treats NaN as equal to NaN, so a null holder matches a NaN field, while
        // 0.0 and -0.0 differ.
        return 0 == Double.compare(toDouble(), getValueFromMessage(message, tag));
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else {
            if (null == obj) {
                return false;
            } else {
                if (obj instanceof IDoubleValue) {
                    return 0 == Double.compare(((IDoubleValue) obj).toDouble(), doubleValue);
                } else {
                    if (obj instanceof INumericValue) {
                        final INumericValue other = (INumericValue) obj;
                        final double thisValue = toDouble();
                        // Against an integer holder, both must be null, or both must be set with
                        // the long widened and compared to the double: 3 matches 3.0 but not 3.5.
                        return (Double.isNaN(thisValue) && other.isNull()) || (!Double.isNaN(thisValue) && !other.isNull() && other.toLong() == thisValue);
                    } else {
                        return false;
                    }
                }
            }
        }
    }

    @Override
    public final boolean isNaN() {
        return Double.isNaN(doubleValue);
    }

    @Override
    public final boolean isInfinity() {
        return Double.isInfinite(doubleValue);
    }

    @Override
    public final boolean isPositiveInfinity() {
        return Double.isInfinite(doubleValue) && 0 < doubleValue;
    }

    @Override
    public final boolean isNegativeInfinity() {
        return Double.isInfinite(doubleValue) && 0 > doubleValue;
    }

    @Override
    public final void set(double value) {
        this.doubleValue = value;
    }

    @Override
    public final void set(long value) {
        set((double) value);
    }

    @Override
    public final void set(int value) {
        set((double) value);
    }

    /**
     * Double.parseDouble accepts forms such as "NaN" and "Infinity"; other text throws
     * NumberFormatException.
     */
    @Override
    public final void set(String value) {
        set(Double.parseDouble(value));
    }

    @Override
    public final double toDouble() {
        return doubleValue;
    }

    @Override
    public final long toLong() {
        // The cast truncates toward zero, turns NaN into 0 and clamps infinities to the long
        // range, so -2.7 gives -2.
        return (long) toDouble();
    }

    @Override
    public final int toInt() {
        return (int) toDouble();
    }

    /**
     * The target is both input and output: on entry it holds the prior value and on return the
     * delta. A null current value gives a null delta, and an infinite current value, or a NaN or
     * infinite prior, is stored whole. Otherwise 10.5 against a prior of 4.0 leaves 6.5. A target
     * that is not a double holder throws IllegalArgumentException.
     */
    @Override
    public final void calculateDelta(INumericValue target) {
        if (target instanceof IDoubleValue) {
            final IDoubleValue tgt = (IDoubleValue) target;
            if (isNull()) {
                tgt.setToNull();
            } else {
                if (isInfinity()) {
                    tgt.set(toDouble());
                } else {
                    if (tgt.isNaN() || tgt.isInfinity()) {
                        tgt.copyValueFrom(this);
                    } else {
                        final double priorValue = tgt.toDouble();
                        tgt.set(doubleValue - priorValue);
                    }
                }
            }
        } else {
            throw new IllegalArgumentException(getClass() + " is unable to set delta into a " + (null != target ? target.getClass() : "NULL") + " holder");
        }
    }

    /**
     * Reverses calculateDelta: when either side is NaN or infinite the delta becomes the new
     * value, so a null delta makes this null. Otherwise 4.0 plus 6.5 gives 10.5.
     */
    @Override
    public final void applyDeltaToValue(INumericValue diff) {
        if (diff instanceof IDoubleValue) {
            final IDoubleValue source = (IDoubleValue) diff;
            if (isNaN() || isInfinity() || source.isNaN() || source.isInfinity()) {
                set(source.toDouble());
            } else {
                final double result = doubleValue + source.toDouble();
                set(result);
            }
        } else {
            throw new IllegalArgumentException(getClass() + " is unable to apply delta of " + (null != diff ? diff.getClass() : "NULL"));
        }
    }

    @Override
    public final String toString() {
        // Uses Double's string form, so null prints as "NaN".
        return "" + toDouble();
    }

}
