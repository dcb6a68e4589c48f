/*
 * Defaulter actions that treat one field's text as a list of tokens. Operation.perform reads the
 * field named by the "field" attribute, splits its text with the "delimiter" attribute (default
 * ",;\t|"), passes the tokens to a subclass's execute, removes duplicates, joins the tokens back
 * with the same delimiter and writes the result using the field's metadata type. Add appends a
 * token, Remove drops the first match, Replace swaps every match, and Check raises a validation
 * error when a token is present. Attribute values are formatted with TextFormatter against the
 * current row on every run, and initialize must run before perform.
 */
package com.zalrizo.util.defaulting.actions;

import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.DefaulterValidationException;
import com.zalrizo.util.defaulting.IDefaulterCustomAction;
import com.zalrizo.util.defaulting.IDefaulterHelper;
import com.zalrizo.util.text.TextFormatter;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides various actions to process multi-valued field. Although separator between tokens should be single field may
 * hold multiple values
 */
public class MultiValueFieldActions
{

    /**
     * Checks if field value contains given value
     */
    public static class Check extends Operation
    {
        private static final String VALUE_ATTRIBUTE = "value";
        private static final String EXCEPT_ATTRIBUTE = "except";
        private static final String MESSAGE_ATTRIBUTE = "message";
        /**
         * Raw templates from the attributes; value is required, while except and message stay null
         * when absent.
         */
        private String value;
        private String except;
        private String message;

        @Override
        public void initialize(Object paramValue, XMLData advancedParams)
        {
            super.initialize(paramValue, advancedParams);
            value = advancedParams.getAttributeStringValue(VALUE_ATTRIBUTE, null);
            if (value == null)
            {
                throw new IllegalArgumentException("Value to check should be specified");
            }
            // Optional; when it is absent, valueToExcept stays null and the check always runs.
            except = advancedParams.getAttributeStringValue(EXCEPT_ATTRIBUTE, null);
            message = advancedParams.getAttributeStringValue(MESSAGE_ATTRIBUTE, null);
        }

        @Override
        protected String[] execute(IValueProvider rowContext, IFieldsMetaData fieldsMetaData, String[] tokens)
            throws DefaulterException
        {
            String valueToCheck = getValue(rowContext, fieldsMetaData, value);
            String valueToExcept = getValue(rowContext, fieldsMetaData, except);
            // An exception applies only when except is set and resolves to the checked value: if
            // both resolve to "A", the tokens come back unchanged even when "A" is in the list.
            if (valueToExcept != null && UtilityFunctions.eq(valueToCheck, valueToExcept))
                return tokens; // Exception
            int indexOf = UtilityFunctions.indexOfInArray(valueToCheck, tokens);
            if (indexOf >= 0)
            {
                // A configured message is formatted against the row as well; otherwise the default
                // text quotes the checked value.
                String messageToReport =
                        message != null ? getValue(rowContext, fieldsMetaData, message) : "List contains value \""
                                + valueToCheck + "\"";
                throw new DefaulterValidationException(messageToReport, true);
            }
            // Returning the tokens unchanged still lets perform remove duplicates and rewrite the
            // field.
            return tokens;
        }
    }

    /**
     * Add value given to the list of values
     */
    public static class Add extends Operation
    {
        private static final String VALUE_ATTRIBUTE = "value";
        private String value;

        @Override
        public void initialize(Object paramValue, XMLData advancedParams)
        {
            super.initialize(paramValue, advancedParams);
            value = advancedParams.getAttributeStringValue(VALUE_ATTRIBUTE, null);
            if (value == null)
            {
                throw new IllegalArgumentException("Value to add should be specified");
            }
        }

        @Override
        protected String[] execute(IValueProvider rowContext, IFieldsMetaData fieldsMetaData, String[] tokens)
        {
            // Add specified token
            int len = tokens.length;
            // The array is copied one slot longer, so ["a","b"] plus "c" gives ["a","b","c"]; a
            // token that is already present is left for the distinct pass in perform.
            String[] newTokens = new String[len + 1];
            System.arraycopy(tokens, 0, newTokens, 0, len);
            newTokens[len] = getValue(rowContext, fieldsMetaData, value);
            return newTokens;
        }
    }

    /**
     * Removes value from the list of values
     */
    public static class Remove extends Operation
    {
        private static final String VALUE_ATTRIBUTE = "value";
        private String value;

        @Override
        public void initialize(Object paramValue, XMLData advancedParams)
        {
            super.initialize(paramValue, advancedParams);
            value = advancedParams.getAttributeStringValue(VALUE_ATTRIBUTE, null);
            if (value == null)
            {
                throw new IllegalArgumentException("Value to remove should be specified");
            }
        }

        @Override
        protected String[] execute(IValueProvider rowContext, IFieldsMetaData fieldsMetaData, String[] tokens)
        {
            // Remove first occurrence of specified token
            String tokenToRemove = getValue(rowContext, fieldsMetaData, value);
            // With no match the same array is returned, and perform still removes duplicates and
            // rewrites the field.
            int indexOf = UtilityFunctions.indexOfInArray(tokenToRemove, tokens);
            if (indexOf < 0)
            {
                return tokens;
            }
            int len = tokens.length;
            // A match exists here, so len is at least one and len - 1 is a valid capacity.
            List<String> list = new ArrayList<String>(len - 1);
            for (int i = 0; i < len; i++)
            {
                // Only the first matching index is skipped: removing "a" from ["a","b","a"] gives
                // ["b","a"].
                if (i != indexOf)
                {
                    list.add(tokens[i]);
                }
            }
            return list.toArray(new String[list.size()]);
        }
    }

    /**
     * Replaces value from the list,
     */
    public static class Replace extends Operation
    {
        private static final String FROM_ATTRIBUTE = "from";
        private static final String TO_ATTRIBUTE = "to";
        private String fromValue;
        private String toValue;

        @Override
        public void initialize(Object paramValue, XMLData advancedParams)
        {
            super.initialize(paramValue, advancedParams);
            fromValue = advancedParams.getAttributeStringValue(FROM_ATTRIBUTE, null);
            toValue = advancedParams.getAttributeStringValue(TO_ATTRIBUTE, null);
            // Both attributes are required; either one missing rejects the configuration.
            if (fromValue == null || toValue == null)
            {
                throw new IllegalArgumentException("Replace \"from\" and \"to\" parameters needs to be specified");
            }
        }

        @Override
        protected String[] execute(IValueProvider rowContext, IFieldsMetaData fieldsMetaData, String[] tokens)
        {
            String from = getValue(rowContext, fieldsMetaData, fromValue);
            String to = getValue(rowContext, fieldsMetaData, toValue);
            // Replace every matching token
            int len = tokens.length;
            // The tokens array is changed in place: replacing "a" with "c" in ["a","b","a"] gives
            // ["c","b","c"], which perform's distinct pass then reduces.
            for (int i = 0; i < len; i++)
            {
                if (from.equals(tokens[i]))
                {
                    tokens[i] = to;
                }
            }
            return tokens;
        }
    }

    /** Base implementation of all operations */
    private static abstract class Operation implements IDefaulterCustomAction
    {
        private static final String FIELD_ATTRIBUTE = "field";
        private static final String DELIMITER_ATTRIBUTE = "delimiter";
        /**
         * Set once by initialize; the same field is read and written on every perform.
         */
        private String fieldName;
        private String delimiter;

        @Override
        public void initialize(Object paramValue, XMLData advancedParams)
        {
            // Without a field there is nothing to read or write, so configuration fails early,
            // before any subclass attribute is checked.
            fieldName = advancedParams.getAttributeStringValue(FIELD_ATTRIBUTE, null);
            if (fieldName == null)
            {
                throw new IllegalArgumentException("Field name is null");
            }

            // Initialize tokenizer
            delimiter = advancedParams.getAttributeStringValue(DELIMITER_ATTRIBUTE, ",;\t|");
        }

        @Override
        public void perform(IDefaulterHelper defaulterHelper) throws DefaulterException
        {
            IFieldsMetaData fieldsMetaData = defaulterHelper.getFieldsMetaData();
            IFieldMetaData fieldMetaData = fieldsMetaData.getFieldMetaDataById(fieldName);
            Object object = defaulterHelper.getValue(fieldName);
            String[] tokens;
            // A field with no value becomes an empty token list, so Add on an empty field yields a
            // single token.
            if (object == null)
                tokens = EmptyArrays.STRING_ARRAY;
            else
                tokens = UtilityFunctions.getTokens(object.toString(), delimiter, true, true);
            // Execute operation
            tokens = execute(defaulterHelper, fieldsMetaData, tokens);
            // Remove duplicates
            tokens = UtilityFunctions.distinctArray(tokens);
            // Build back string
            String result = UtilityFunctions.arrayToString(delimiter, true, tokens);

            // The joined text is stored as a Value carrying the field's declared type.
            defaulterHelper.setValue(fieldName, new Value(result, fieldMetaData.getType()));
        }

        /**
         * Receives the current tokens and returns the list to store; it may return the same array
         * or a new one.
         */
        protected abstract String[] execute(IValueProvider rowContext, IFieldsMetaData fieldsMetaData, String[] tokens)
            throws DefaulterException;

        protected static String getValue(IValueProvider rowContext, IFieldsMetaData fieldsMetaData,
                String specifiedValue)
        {
            // A null template, such as an unset except or message, gives null instead of being
            // formatted.
            return specifiedValue != null ? TextFormatter.defaultFormat(specifiedValue, rowContext, fieldsMetaData)
                    : null;
        }
    }
}
