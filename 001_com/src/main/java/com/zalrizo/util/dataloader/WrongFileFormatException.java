/*
 * Signals a badly formatted input file and carries named parameters in a map that is exposed
 * through getValueProvider. Each factory except createWrongFileFormatException passes a resource
 * key as the message and stores the values that key needs, such as field name, line number or
 * counts. createWrongFileFormatException instead returns an anonymous subclass whose getMessage
 * builds the whole English text from its two arguments.
 */
package com.zalrizo.util.dataloader;

import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.InfraException;

import java.util.HashMap;
import java.util.Map;

public class WrongFileFormatException extends InfraException {
    private static final long serialVersionUID = 1L;
    /**
     * Keys under which the factories store message parameters; the line-number and
     * total-line-count keys are public so that other code can read them back with getValue.
     */
    protected static final String FIELD_NAME_VALUE_KEY = "fieldName";
    protected static final String FIELD_VALUE_VALUE_KEY = "fieldValue";
    protected static final String FIELD_NAMES_COUNT_VALUE_KEY = "fieldNamesCount";
    protected static final String VALUES_COUNT_VALUE_KEY = "valuesCount";
    public static final String LINE_NUMBER_VALUE_KEY = "lineNumber";
    public static final String TOTAL_LINES_COUNT_VALUE_KEY = "totalLinesCount";
    private static final String MAX_RECORDS_NUMBER_VALUE_KEY = "maxRecordsNumber";
    protected static final String FIELD_IS_NOT_FOUND_RESOURCE_KEY = "FieldIsNotFound";
    protected static final String FIELD_VALUE_CANNOT_BE_PARSED = "FieldValueCannotBeParsed";
    protected static final String AT_LEAST_ONE_FIELD_IS_REQUIRED_RESOURCE_KEY = "AtLeastOneFieldIsRequired";
    public static final String VALUES_COUNT_SHOULD_BE_THE_SAME_AS_FIELD_NAMES_ONE_RESOURCE_KEY = "ValuesCountShouldBeTheSameAsFieldNamesOne";
    private static final String NUMBER_OF_RECORDS_IS_TOO_BIG_RESOURCE_KEY = "NumberOfRecordsIsTooBig";

    /**
     * Parameters are stored as given, so most are strings, but maxRecordsNumber is held as an
     * Integer.
     */
    private Map<Object, Object> values = new HashMap<Object, Object>();

    protected WrongFileFormatException() {
        super();
    }

    protected WrongFileFormatException(String message) {
        super(message);
    }

    public static WrongFileFormatException createWrongFileFormatException(String fieldName, String message) {
        // Built with the no-argument constructor, so the text comes only from getMessage: for
        // "a.csv" and "Bad header." the message is "Format of file a.csv is wrong. Bad header."
        return new WrongFileFormatException() {
            private static final long serialVersionUID = 1L;

            @Override
            public String getMessage() {
                return "Format of file " + fieldName + " is wrong. " + message;
            }

        };
    }

    public static WrongFileFormatException createFieldIsNotFoundException(String fieldName) {
        WrongFileFormatException e = new WrongFileFormatException(FIELD_IS_NOT_FOUND_RESOURCE_KEY);
        e.addValue(FIELD_NAME_VALUE_KEY, fieldName);
        return e;
    }

    public static WrongFileFormatException createFieldValueCannotBeParsedException(String fieldName, String fieldValue, int lineNumber) {
        WrongFileFormatException e = new WrongFileFormatException(FIELD_VALUE_CANNOT_BE_PARSED);
        e.addValue(FIELD_NAME_VALUE_KEY, fieldName);
        e.addValue(FIELD_VALUE_VALUE_KEY, fieldValue);
        e.addValue(LINE_NUMBER_VALUE_KEY, String.valueOf(lineNumber));
        return e;
    }

    public static WrongFileFormatException createAtLeastOneFieldIsRequiredException() {
        return new WrongFileFormatException(AT_LEAST_ONE_FIELD_IS_REQUIRED_RESOURCE_KEY);
    }

    /**
     * The two counts arrive as strings and are stored unchanged, while both line figures go
     * through String.valueOf, so 7 becomes "7".
     */
    public static WrongFileFormatException createValuesCountShouldBeTheSameAsFieldNamesOneException(String fieldNamesCount, String valuesCount, int lineNumber, int totalLinesCount) {
        WrongFileFormatException e = new WrongFileFormatException(VALUES_COUNT_SHOULD_BE_THE_SAME_AS_FIELD_NAMES_ONE_RESOURCE_KEY);
        e.addValue(FIELD_NAMES_COUNT_VALUE_KEY, fieldNamesCount);
        e.addValue(VALUES_COUNT_VALUE_KEY, valuesCount);
        e.addValue(LINE_NUMBER_VALUE_KEY, String.valueOf(lineNumber));
        e.addValue(TOTAL_LINES_COUNT_VALUE_KEY, String.valueOf(totalLinesCount));
        return e;
    }

    public static WrongFileFormatException createNumberOfRecordsIsTooBigException(int maxRecordsNumber) {
        WrongFileFormatException e = new WrongFileFormatException(NUMBER_OF_RECORDS_IS_TOO_BIG_RESOURCE_KEY);
        // Autoboxed to an Integer, unlike the other factories, which store strings.
        e.addValue(MAX_RECORDS_NUMBER_VALUE_KEY, maxRecordsNumber);
        return e;
    }

    /**
     * Adding a key a second time replaces its earlier value.
     */
    public void addValue(Object key, Object value) {
        values.put(key, value);
    }

    public Object getValue(Object key) {
        return values.get(key);
    }

    @Override
    protected IValueProvider getValueProvider() {
        // Creates a new provider on each call that reads this instance's map directly, so values
        // added later are still visible.
        return new IValueProvider() {
            @Override
            public Object getValue(Object key) {
                return WrongFileFormatException.this.getValue(key);
            }
        };
    }
}
