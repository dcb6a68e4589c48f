package com.zalrizo.util.text;

import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.value.Value;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A formatter which selects an internal fragment by a specified beginning and
 * length.
 */
public class StringFormatter implements IFormatter {

    public static final String STRING_FORMAT_TYPE = "S";

    /**
     * Returns a creator of {@code StringFormatter} objects.
     * 
     * @return a creator of string formatters.
     */
    public static IFormatterCreator getCreator() {
        return creator;
    }

    /**
     * Formats a value using this string formatter. If the range exceeds
     * the input string, the string representation of the value is returned.
     * 
     * @param value an input value.
     * @param metaData meta data of the value. It is ignored.
     * @return a formatted string.
     */
    @Override
    public String format(Object value, IFieldMetaData metaData) {
        // Non-Value input is returned as its toString; a null value throws a NullPointerException.
        if (value instanceof Value) {
            String string = ((Value) value).stringValue();
            try {
                // -1 means no length was given, so the rest of the string is taken from start.
                if (length != -1) {
                    return string.substring(start, start + length);
                } else {
                    return string.substring(start);
                }
            } catch (IndexOutOfBoundsException e) {
                return value.toString();
            }
        } else {
            return value.toString();
        }
    }

    /**
     * Creates a new string formatter.
     * 
     * @param expr specifies a range to select: {@code <start>[,<length>]}.
     */
    public StringFormatter(String expr) {
        Matcher matcher = rangePattern.matcher(expr);
        // find, not matches, is used, so the first digits anywhere are taken: "x3,2" gives start 3
        // and length 2.
        if (matcher.find()) {
            start = Integer.parseInt(matcher.group(1));
            String end = matcher.group(2);
            length = end != null
                ? Integer.parseInt(end)
                : -1
            ;
        } else {
            // Without digits the whole formatted value is taken.
            start = 0;
            length = -1;
        }
    }

    private final int start;
    private final int length;
    private static final Pattern rangePattern = Pattern.compile("(\\d+)(?:,(\\d+))?");
    private static final IFormatterCreator creator = new IFormatterCreator.OfType(STRING_FORMAT_TYPE) {
        @Override
        protected IFormatter create(String argument) {
            return new StringFormatter(argument);
        }
    };

}
