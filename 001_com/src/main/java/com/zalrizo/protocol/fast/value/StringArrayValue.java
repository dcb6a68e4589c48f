/*
 * Holder of a string array field in which a null array stands for null and an empty array is a
 * separate, non-null value. Values come from another string array holder, from a message
 * implementing IFastMessageExtension, or from a string split on the SOH character. Copying through
 * assignStrings fills a held array of the same length in place. set(String[]) and toArray pass the
 * array reference itself.
 */
package com.zalrizo.protocol.fast.value;

import com.zalrizo.protocol.fast.PrimitiveFieldInstruction;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.api.IFastMessageExtension;

import java.util.Arrays;

public class StringArrayValue implements IStringArrayValue {

    private String[] strings;

    public StringArrayValue() {
    }

    public StringArrayValue(final String[] values) {
        set(values);
    }

    @Override
    public void copyValueFrom(IPrimitiveValue source) {
        // Only string array holders are accepted; other types throw IllegalArgumentException.
        if (source instanceof IStringArrayValue) {
            IStringArrayValue other = (IStringArrayValue) source;
            if (other.isNull()) {
                setToNull();
            } else {
                assignStrings(other.toArray());
            }
        } else {
            throw new IllegalArgumentException(getClass() + " cannot copy array values from " + source.getClass());
        }
    }

    @Override
    public void copyValueFrom(final IFastMessage message, final int tag) {
        // Arrays are read only through the extension interface; a missing array makes this holder
        // null.
        if (message instanceof IFastMessageExtension) {
            final String[] src = ((IFastMessageExtension) message).getStringArrayValueAt(tag);
            if (null == src) {
                setToNull();
            } else {
                assignStrings(src);
            }
        } else {
            throw new IllegalArgumentException(getClass() + " cannot extract value from " + message.getClass() + " because it does not implement " + IFastMessageExtension.class);
        }
    }

    private final void assignStrings(final String[] src) {
        if (null == src) {
            setToNull();
        } else {
            // An empty source keeps an existing empty array or allocates one, so the result stays
            // non-null.
            if (0 == src.length) {
                if (null == strings || 0 < strings.length) {
                    strings = new String[0];
                }
            } else {
                if (null == strings || strings.length != src.length) {
                    strings = new String[src.length];
                }
                // Element references are copied into the reused or newly allocated array.
                System.arraycopy(src, 0, strings, 0, src.length);
            }
        }
    }

    @Override
    public void putValueToMessage(PrimitiveFieldInstruction field, IFastMessage message) {
        final int tag = field.getTag();
        // The extension receives the held array as is, null included. A plain message gets null
        // for a null holder, one write per element on the same tag, and nothing for an empty
        // array.
        if (message instanceof IFastMessageExtension) {
            ((IFastMessageExtension) message).setArrayValueByFieldTag(tag, toArray());
        } else {
            if(isNull()) {
                message.setStringValueByFieldTag(tag, null);
            } else {
                if (0 < strings.length) {
                    for (String str : strings) {
                        message.setStringValueByFieldTag(tag, str);
                    }
                }
            }
        }
    }

    @Override
    public void set(String[] value) {
        // No copy is made, so the caller and this holder share the array.
        strings = value;
    }

    @Override
    public void set(String value) {
        if (null == value) {
            setToNull();
        } else {
            // An empty string gives an empty array, not null. Otherwise String.split on SOH drops
            // trailing empty parts, so a, SOH, b, SOH yields two elements.
            if (0 == value.length()) {
                set(new String[0]);
            } else {
                set(value.split(ARRAY_VALUE_DELIMITER_STRING));
            }
        }
    }

    @Override
    public String[] toArray() {
        return strings;
    }

    @Override
    public boolean isNull() {
        return null == strings;
    }

    @Override
    public void clear() {
        setToNull();
    }

    @Override
    public void setToNull() {
        strings = null;
    }

    @Override
    public final boolean equals(IFastMessage message, int tag) {
        if (message instanceof IFastMessageExtension) {
            final String[] left = ((IFastMessageExtension) message).getStringArrayValueAt(tag);
            final String[] right = toArray();
            // Arrays.equals counts two nulls as equal and otherwise compares the lengths and each
            // element with equals; a plain message never matches.
            return Arrays.equals(left, right);
        } else {
            return false;
        }
    }

}
