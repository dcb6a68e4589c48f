/*
 * Rewrites multi-value string values by splitting them on the configured delimiters and rejoining
 * the tokens with single spaces. Values of any other type pass through unchanged.
 */
package com.zalrizo.util.dataloader;

import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.value.Value;

/**
 * Postprocessor to process string multi value and replace all possible delimiters with space ' '
 */
public class MultivalueStringValuePostprocessor implements IValuePostprocessor {
    private final String delimiter;

    /**
     * 
     * @param delimiters
     *            delimiter string
     */
    public MultivalueStringValuePostprocessor(String delimiters) {
        this.delimiter = delimiters;
    }

    public Value postprocess(String fieldIdentifier, String fieldName, Value value) {
        if (value == null)
            return value;
        if (value.type() == Value.typeMultipleValueString) {
            String sValue = value.stringValue();
            if (sValue != null && !sValue.isEmpty()) {
                sValue = UtilityFunctions.arrayToString(UtilityFunctions.getTokens(sValue, delimiter), " ");
            }
            // The same Value object is modified in place and returned, so every holder of that
            // reference sees the new string. Null or empty strings are written back unchanged.
            value.setValue(sValue);
            return value;
        }
        else {
            return value;
        }
    }
}
