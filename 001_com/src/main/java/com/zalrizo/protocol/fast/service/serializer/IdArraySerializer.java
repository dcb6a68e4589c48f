/*
 * Encodes an array of String or Long IDs as a string array plus a numeric type code, and decodes
 * it back to a String[] or to an Object[] of Long. The code is taken from the first non-null
 * element. processTag captures the code and the strings, and deserialize picks the result by the
 * code and resets state through prepare on every exit.
 */
package com.zalrizo.protocol.fast.service.serializer;

import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.api.IFastMessageExtension;
import com.zalrizo.util.EmptyArrays;

import javax.annotation.Nonnull;

/**
 * Dynamic ID array = Object[]
 * Supports element type String (result String[]) and Long (result Object[] holding Long values);
 * an empty array yields an empty Object[].
 * Null component value is supported.
 */
public class IdArraySerializer implements IFastServiceParameterSerializer<Object[]> {
    private static final int STRING_TYPE = 1;
    private static final int LONG_TYPE = 2;

    private int valuesTag;
    private int typeTag;
    private int type;
    private String[] values;

    @Override
    public void initialize(Class<Object[]> containerArrayType, IFastServiceTagProvider tagProvider) {
        valuesTag = tagProvider.getTag("Values", FastFieldType.UNICODE_ARRAY);
        typeTag = tagProvider.getTag("Type", FastFieldType.UNSIGNED);
    }

    @Override
    public void serialize(IFastMessage message, @Nonnull Object[] objects) {
        final IFastMessageExtension ext = (IFastMessageExtension) message;
        // An empty array writes no type code, so on decode type stays 0 from prepare and an empty
        // Object[] is returned.
        if (objects.length != 0) {
            final Object o = firstNonNull(objects);
            // Only the first non-null element decides the type, and the other elements are not
            // checked; an all-null array is typed as String.
            final int code = typeCodeOf(o != null ? o.getClass() : null);
            ext.setNumericValueByFieldTag(typeTag, code);
        }
        ext.setArrayValueByFieldTag(valuesTag, toStrings(objects));
    }

    private static Object firstNonNull(Object[] objects) {
        for (Object o : objects) {
            if (o != null)
                return o;
        }
        return null;
    }

    private static int typeCodeOf(Class<?> clazz) {
    	// A null class comes from an all-null array; any class other than String or Long throws
    	// UnsupportedOperationException.
    	if (clazz == String.class || clazz == null) {
    		return STRING_TYPE;
    	}
    	if (clazz == Long.class) {
    		return LONG_TYPE;
    	}
    	throw new UnsupportedOperationException(clazz.getName());
    }

    @Override
    public void prepare() {
        type = 0;
        values = null;
    }

    @Override
    public boolean processTag(IFastMessage message, int tagIndex, int tag) {
        if (tag == typeTag) {
            type = (int) message.getNumericLongValueAt(tagIndex);
            return true;
        }
        if (tag == valuesTag) {
            values = ((IFastMessageExtension)message).getStringArrayValueAt(tagIndex);
            return true;
        }
        return false;
    }

    @Override
        public Object[] deserialize() {
        try {
            // No values array received since prepare means no value is present.
            if (values == null) {
                return null;
            }
            if (type == 0) {
                return EmptyArrays.OBJECT_ARRAY;
            }
            // String IDs are returned as the decoded String[] itself, with no copy into a new
            // Object[].
            if (type == STRING_TYPE) {
                return values;
            }
            if (type == LONG_TYPE) {
                return parseLongs(values);
            }
            throw new UnsupportedOperationException(String.valueOf(type));
        } finally {
            prepare();
        }
    }

    private static String[] toStrings(Object[] objects) {
        final int size = objects.length;
        String[] strings = new String[size];
        for (int i = 0; i < size; ++ i) {
            // Null elements stay null; others go through String.valueOf, so Long 42 is sent as
            // "42".
            strings[i] = objects[i] != null ? String.valueOf(objects[i]) : null;
        }
        return strings;
    }

    private static Object[] parseLongs(String[] strings) {
        Object[] objects = new Object[strings.length];
        for (int i = 0; i < strings.length; ++ i) {
            // Long.valueOf throws NumberFormatException for a string that is not a decimal long.
            objects[i] = strings[i] != null ? Long.valueOf(strings[i]) : null;
        }
        return objects;
    }
}
