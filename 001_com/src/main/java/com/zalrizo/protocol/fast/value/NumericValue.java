/*
 * Holder of one long field value with a separate null flag, so zero and null are distinct. It
 * reads a message field either as a long or as a double, where NaN means null and other doubles
 * are truncated, and it writes null back as NaN. It also does long delta coding: calculateDelta
 * turns a target holding the prior value into the difference, and applyDeltaToValue adds it back.
 */
package com.zalrizo.protocol.fast.value;

import com.zalrizo.protocol.fast.PrimitiveFieldInstruction;
import com.zalrizo.protocol.fast.api.IFastMessage;

public final class NumericValue implements INumericValue {

    /**
     * New instances start null; clear resets the value to 0 along with the flag.
     */
    protected boolean isNull_ = true;
    protected long value_ = 0L;

    public NumericValue() {
    }

    public NumericValue(final long value) {
        set(value);
    }

    public NumericValue(final int value) {
        set(value);
    }

    @Override
    public final boolean isNull() {
        return isNull_;
    }

    @Override
    public final void setToNull() {
        clear();
    }

    @Override
    public final void clear() {
        isNull_ = true;
        value_ = 0L;
    }

    @Override
    public final void copyValueFrom(IPrimitiveValue source) {
        // The source is cast, so a holder that is not numeric throws ClassCastException. A double
        // holder comes through its toLong, so 2.9 becomes 2.
        INumericValue other = (INumericValue) source;
        if (other.isNull()) {
            setToNull();
        } else {
            set(other.toLong());
        }
    }

    @Override
    public final void copyValueFrom(final IFastMessage message, final int tag) {
        if (message.isFieldNumericLongAt(tag)) {
            set(message.getNumericLongValueAt(tag));
        } else {
            // For a double field, NaN maps to null and anything else is truncated, so 7.8 becomes
            // 7.
            final double val = message.getNumericValueAt(tag);
            if (Double.isNaN(val)) {
                setToNull();
            } else {
                set((long) val);
            }
        }
    }

    @Override
    public final void putValueToMessage(PrimitiveFieldInstruction field, IFastMessage message) {
        if (isNull()) {
            message.setNumericValueByFieldTag(field.getTag(), Double.NaN);
        } else {
            message.setNumericValueByFieldTag(field.getTag(), toLong());
        }
    }

    @Override
    public boolean equals(IFastMessage message, int tag) {
        if (message.isFieldNumericLongAt(tag)) {
            final long left = message.getNumericLongValueAt(tag);
            final long right = toLong();
            return left == right;
        } else {
            final double left = message.getNumericValueAt(tag);
            // NaN matches only a null holder; otherwise the truncated field must equal this value,
            // so 5.9 matches 5.
            return (Double.isNaN(left) && isNull()) || (!Double.isNaN(left) && !isNull() && ((long) left == toLong()));
        }
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object instanceof INumericValue) {
            final INumericValue other = (INumericValue) object;
            // Any numeric holder is compared through isNull and toLong.
            return (other.isNull() && isNull()) || (!other.isNull() && !isNull() && other.toLong() == toLong());
        } else {
            return false;
        }
    }

    @Override
    public final int toInt() {
        // The cast keeps the low 32 bits, so 4294967297 gives 1.
        return (int)value_;
    }

    @Override
    public final void set(final int value) {
        isNull_ = false;
        value_ = (long)value;
    }

    @Override
    public final long toLong() {
        return value_;
    }

    @Override
    public final void set(final long value) {
        isNull_ = false;
        value_ = value;
    }

    @Override
    public final void set(final String value) {
        // "NaN" is what toString prints for null, so the two round-trip. Other text, including "",
        // makes Long.parseLong throw NumberFormatException.
        if("NaN".equals(value)) {
            setToNull();
        } else {
            set(Long.parseLong(value));
        }
    }

    @Override
    public final String toString() {
        return isNull() ? String.valueOf(Double.NaN) : String.valueOf(toLong());
    }

    /**
     * The target holds the prior value on entry and the delta on return. A null current value
     * nulls it, and a null prior takes the full value; otherwise 105 against 100 leaves 5. Long
     * arithmetic wraps on overflow.
     */
    @Override
    public final void calculateDelta(INumericValue target) {
        if (isNull()) {
            target.setToNull();
        } else {
            if (target.isNull()) {
                target.set(toLong());
            } else {
                target.set(toLong() - target.toLong());
            }
        }
    }

    /**
     * Inverse of calculateDelta: a null delta makes this null, and a null current value takes the
     * delta whole. Otherwise 100 plus 5 gives 105.
     */
    @Override
    public final void applyDeltaToValue(INumericValue diff) {
        if (diff.isNull()) {
            setToNull();
        } else {
            if (this.isNull()) {
                set(diff.toLong());
            } else {
                set(toLong() + diff.toLong());
            }
        }
    }

}
