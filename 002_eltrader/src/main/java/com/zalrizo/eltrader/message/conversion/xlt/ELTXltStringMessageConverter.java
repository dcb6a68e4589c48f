/*
 * Writes ELT message bodies as tab-separated text, with one row per message and one column per
 * requested field key, plus an optional header row of field names. Only the partial conversion
 * produces output. The full conversions in both directions return null and report themselves
 * unsupported.
 */
package com.zalrizo.eltrader.message.conversion.xlt;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.conversion.IELTStringMessageConverter;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.util.FieldsMetaData;

/**
 * Tab separated lines.
 * Each line corresponds to one ELTMessage body.
 * Partial tree.
 * Accepts field keys.
 */
public class ELTXltStringMessageConverter implements IELTStringMessageConverter {

    private final String typeName = "xlt";
    
    private final String rowSeparator = "\n";
    
    private final String columnSeparator = "\t";

    /**
     * When true, convertPartialToString starts with one header row that names each key's field,
     * taken from the protocol's field metadata; it is false by default.
     */
    private boolean storeColumnHeaders = false;

    
//  ------ Converter Type Methods ------
    
    public Object getType() {
        return typeName;
    }
    
//  ------ String -> ELTMessage[] Methods ------

    public ELTMessage[] convertFromString(String str) {
        // No parsing is done here: this always returns null, and doesSupportFromString reports
        // false so callers can check before calling.
        return null;
    }

    public boolean doesSupportFromString() {
        return false;
    }

//  ------ ELTMessage[] -> String Methods ------

    public String convertToString(ELTMessage[] messages) {
        return null;
    }

    public boolean doesSupportToString() {
        return false;
    }

//  ------ Partially convert message bodies to sting ------
    
    public String convertPartialToString(ELTMessage[] messages, int[] keys) {
        ELTFieldGroup[] groups = new ELTFieldGroup[messages.length];
        for (int i = 0; i < messages.length; i++) {
            groups[i] = messages[i].getFields();
        }

        String s = "";
        // The header row joins the names with tabs and always ends with a newline, so with headers
        // on and no messages the result is just the header line plus a newline.
        if (isStroreColumnHeaders()) {
            FieldsMetaData ftd = ELTSystem.protocol().getFieldsMetaData();
            for (int i = 0; i < keys.length; i++) {
                s += ftd.getFieldName(keys[i]);
                if (i + 1 < keys.length)
                    s += columnSeparator;
            }
            s += rowSeparator;
        }
        
        // Each message becomes one row with one cell per key, and an unset field leaves its cell
        // empty; rows are joined by newlines with no trailing separator, so keys a and b over two
        // messages, where the second lacks b, give a1, tab, b1, newline, a2, tab.
        for (int i = 0; i < groups.length; i++) {
            for (int j = 0; j < keys.length; j++) {
                ELTValue value = groups[i].getFieldValueIfSet(keys[j]);
                if (value != null)
                    s += value;
                if (j + 1 < keys.length)
                    s += columnSeparator;
            }
            if (i + 1 < groups.length)
                s += rowSeparator;
        }
        return s;
    }

    public boolean doesSupportPartialToString() {
        return true;
    }

//  ------ User parameters ------
    
    public boolean isStroreColumnHeaders() {
        return storeColumnHeaders;
    }

    public void setStroreColumnHeaders(boolean storeColumnHeaders) {
        this.storeColumnHeaders = storeColumnHeaders;
    }

}
