/*
 * Replaces a key's value with the description its field metadata gives for it. When the whole
 * value has no description and contains spaces, each space-separated part is described separately.
 * Registered under the VD type, it accepts no pattern, and its creator reuses one instance.
 */
package com.zalrizo.util.text;

import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.UtilityFunctions;

/**
 * Formatter for description of values of key.
 * Syntax: path_to_key:VD
 */
public class ValueDescriptionFormatter implements IFormatter {

    public static final String VALUE_DESCRIPTION_FORMAT_TYPE = "VD";

    /**
     * Any non-blank pattern is rejected with IllegalArgumentException. The first valid request
     * creates the formatter, and later requests get that same instance.
     */
    private static final IFormatterCreator CREATOR =
            new IFormatterCreator.OfType(VALUE_DESCRIPTION_FORMAT_TYPE) {
                private IFormatter formatter;

                @Override
                protected IFormatter create(String patternStr) {
                    if (patternStr.trim().length() > 0) {
                        throw new IllegalArgumentException(
                                "ValueDescriptionFormatter doesn't support any patterns");
                    }
                    if (formatter == null) {
                        formatter = new ValueDescriptionFormatter();
                    }
                    return formatter;
                }
            };

    static IFormatterCreator getCreator() {
        return CREATOR;
    }

    /**
     * Returns the value's text unchanged when there is no metadata or the text is empty.
     */
    @Override
    public String format(Object valueObj, IFieldMetaData meta) {
        String value = valueObj.toString();
        if (meta == null || value == null || value.length() == 0) {
            return value;
        }

        //get full description of value
        String description = (String) meta.getValueDescription(value);

        // The whole value is looked up first; tokens are tried only when that fails and the value
        // contains a space. If any token lacks a description, the original value is returned
        // whole. For tokens A and B described as Alpha and Beta, the result is "Alpha; Beta".
        if ((description == null || description.toString().length() <= 0) && value.indexOf(" ") >= 0) {
            final StringBuilder result = new StringBuilder();
            final String[] tokens = UtilityFunctions.getTokens(value, " ");
            for (int i = 0; i < tokens.length; i++) {
                final Object oneValueDescription = meta.getValueDescription(tokens[i]);
                if (oneValueDescription == null || oneValueDescription.toString().length() <= 0) {
                    return value;
                }
                result.append(oneValueDescription.toString());
                if (i != tokens.length - 1) {
                    result.append("; ");
                }
            }
            return result.toString();
        }

        // An empty but non-null description for a value without spaces is returned as "", not as
        // the value.
        return description != null ? description.toString() : value;
    } // end format

}
