/*
 * Checks configuration names and mappings against field metadata and returns corrected copies.
 * correctFieldName is the core step: it trims a name and resolves it exactly or, failing that,
 * case-insensitively against the field ids taken in the constructor. The Verbose methods run that
 * step over name arrays, widths, maps or value aliases, drop what cannot be resolved, and append a
 * one-line message naming the rejects to an optional StringBuffer; passing null skips collection.
 * checkForAmbiguousValueDescriptions only reports and changes nothing.
 */
package com.zalrizo.report.util.importexport;

import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.IntArrayList;
import com.zalrizo.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class RPTImportExportConfigCorrector {
    private IFieldsMetaData fieldsMetaData;
    /**
     * Snapshot of all field ids, taken once in the constructor and used for case-insensitive
     * lookups.
     */
    private String[] allFieldIds;

    public RPTImportExportConfigCorrector(IFieldsMetaData fieldsMetaData) {
        this.fieldsMetaData = fieldsMetaData;
        allFieldIds = UtilityFunctions.toStringArray(fieldsMetaData.getAllFieldIds());
    }

    /**
     * Example: " Amount " becomes "Amount"; if that is not an exact id but "amount" is, "amount"
     * is returned; an unmatched name gives null. A name that is empty after trimming is returned
     * as an empty string, not null, so callers keep it.
     */
    public String correctFieldName(String s) {
        // Tries to find field name ignoring cases and returns correct name or null.
        s = s.trim();

        if (s.length() != 0 && fieldsMetaData.getFieldTagById(s) < 0) {
            s = findFieldNameIgnoreCase(s, allFieldIds);
        }

        return s;
    }

    public String[] correctFieldNamesVerbose(String[] fieldNames, String[] additionalFieldNames, StringBuffer loggedMessages, String noun) {
        // The list exists only when there is a buffer to report into, so the size check below is
        // guarded by the same null test.
        List<String> offendingFieldNames = null != loggedMessages ? new ArrayList<String>() : null;
        String[] res = correctFieldNames(fieldNames, additionalFieldNames, offendingFieldNames);

        // Example: noun "field" with rejects x and y appends "fields: 'x', 'y'." and a newline; a
        // single reject gets the noun without "s".
        if (null != loggedMessages && 0 != offendingFieldNames.size()) {
            loggedMessages.append(noun);
            if (offendingFieldNames.size() > 1)
                loggedMessages.append("s");
            loggedMessages.append(": ");
            appendQuotedList(offendingFieldNames, "'", loggedMessages);
            loggedMessages.append(".\n");
        }
        return res;
    }

    /**
     * Keeps input order. A name that fails correction but matches an additional name, ignoring
     * case, is kept in its original spelling, untrimmed; anything else is dropped and recorded
     * when a list is given, so the result can be shorter than the input.
     */
    private String[] correctFieldNames(String[] fieldNames, String[] additionalFieldNames, List<String> offendingFieldNames) {
        List<String> res = new ArrayList<String>(fieldNames.length);
        for (String fieldName : fieldNames) {
            String correctedFieldName = correctFieldName(fieldName);
            if (null != correctedFieldName) {
                res.add(correctedFieldName);
            } else if (additionalFieldNames != null &&
                    UtilityFunctions.indexOfInStringArrayIgnoreCase(fieldName, additionalFieldNames) >= 0) {
                res.add(fieldName);
            } else if (null != offendingFieldNames) {
                offendingFieldNames.add(fieldName);
            }
        }
        return res.toArray(new String[res.size()]);
    }

    /**
     * Applies the same keep-or-drop test as correctFieldNames to each name and keeps the width at
     * that index, so with the same inputs the returned widths line up with the corrected names.
     * Null names, null widths or unequal lengths throw IllegalArgumentException.
     */
    public int[] correctFixedColumnWidths(String[] fixedColumnNames, String[] additionalColumnNames, int[] fixedColumnWidths) {
        if (null != fixedColumnNames && null != fixedColumnWidths && fixedColumnNames.length == fixedColumnWidths.length) {
            IntArrayList res = new IntArrayList(fixedColumnNames.length);
            for (int i = 0; i != fixedColumnNames.length; ++i) {
                if (null != correctFieldName(fixedColumnNames[i]) ||
                        additionalColumnNames != null &&
                                UtilityFunctions.indexOfInStringArrayIgnoreCase(fixedColumnNames[i], additionalColumnNames) >= 0) {
                    res.add(fixedColumnWidths[i]);
                }
            }
            return res.toArray();

        } else if (null == fixedColumnNames) {
            throw new IllegalArgumentException("fixedColumnNames and fixedColumnWidths must be equal size valid arrays!");
        } else {
            throw new IllegalArgumentException("fixedColumnNames and fixedColumnWidths must be equal size valid arrays!");
        }
    }

    /**
     * Corrects keys and keeps values. The result is a HashMap, so source order is not kept, and if
     * two keys correct to the same field the one iterated last wins.
     */
    private <T> Map<String, T> correctFieldToObjectMapping(Map<String, T> source, List<String> invalidPairs) {
        Map<String, T> res = new HashMap<String, T>(source.size());

        for (Map.Entry<String, T> entry : source.entrySet()) {
            String field = correctFieldName(entry.getKey());
            if (null != field) {
                res.put(field, entry.getValue());
            } else if (null != invalidPairs) {
                invalidPairs.add(entry.getKey());
            }
        }

        return res;
    }

    /**
     * Mirror of the above: corrects the field names held as values and keeps keys, so distinct
     * keys never collide here.
     */
    private <T> Map<T, String> correctObjectToFieldMapping(Map<T, String> source, List<String> invalidPairs) {
        Map<T, String> res = new HashMap<T, String>(source.size());

        for (Map.Entry<T, String> entry : source.entrySet()) {
            String field = correctFieldName(entry.getValue());
            if (null != field) {
                res.put(entry.getKey(), field);
            } else if (null != invalidPairs) {
                invalidPairs.add(entry.getValue());
            }
        }

        return res;
    }

    /**
     * Same reporting pattern as correctFieldNamesVerbose, naming the rejected keys.
     */
    public <T> Map<String, T> correctFieldToObjectMappingVerbose(Map<String, T> source, StringBuffer loggedMessages, String noun) {
        List<String> invalidFieldNames = null != loggedMessages ? new ArrayList<String>() : null;
        Map<String, T> res = correctFieldToObjectMapping(source, invalidFieldNames);

        if (null != loggedMessages && 0 != invalidFieldNames.size()) {
            loggedMessages.append(noun);
            if (invalidFieldNames.size() > 1)
                loggedMessages.append("s");
            loggedMessages.append(": ");
            appendQuotedList(invalidFieldNames, "'", loggedMessages);
            loggedMessages.append(".\n");
        }
        return res;
    }

    /**
     * Same reporting pattern, naming the rejected field values.
     */
    public <T> Map<T, String> correctObjectToFieldMappingVerbose(Map<T, String> source, StringBuffer loggedMessages, String noun) {
        List<String> invalidFieldNames = null != loggedMessages ? new ArrayList<String>() : null;
        Map<T, String> res = correctObjectToFieldMapping(source, invalidFieldNames);

        if (null != loggedMessages && 0 != invalidFieldNames.size()) {
            loggedMessages.append(noun);
            if (invalidFieldNames.size() > 1)
                loggedMessages.append("s");
            loggedMessages.append(": ");
            appendQuotedList(invalidFieldNames, "'", loggedMessages);
            loggedMessages.append(".\n");
        }
        return res;
    }

    /**
     * Correction itself is delegated to the alias info, given this field's metadata; the message
     * lists rejected values in parentheses followed by the field, e.g. noun "value" gives "values
     * ('a', 'b') in value mapping(s) for field 'f'." and a newline.
     */
    public IValueAliasesInfo correctFieldValueAliasesVerbose(String fieldName, IValueAliasesInfo source, StringBuffer loggedMessages, String noun) {
        List<String> invalidValues = null != loggedMessages ? new ArrayList<String>() : null;
        IValueAliasesInfo res = source.getCorrectedInstance(fieldsMetaData.getFieldMetaDataById(fieldName), invalidValues);

        if (null != loggedMessages && 0 != invalidValues.size()) {
            loggedMessages.append(noun);
            if (invalidValues.size() > 1)
                loggedMessages.append("s");
            loggedMessages.append(" (");
            appendQuotedList(invalidValues, "'", loggedMessages);
            loggedMessages.append(") in value mapping(s) for field ").append("'").append(fieldName).append("'.").append("\n");
        }
        return res;
    }

    /**
     * Reports entries of source.getValues() for which the metadata counts more than one value with
     * that description, using the same message layout; the search runs even when the buffer is
     * null, and nothing is corrected.
     */
    public void checkForAmbiguousValueDescriptions(String fieldName, IValueAliasesInfo source, StringBuffer loggedMessages, String noun) {
        List<String> invalidValues = findAmbiguousValueDescriptions(fieldName, source);
        if (null != loggedMessages && 0 != invalidValues.size()) {
            loggedMessages.append(noun);
            if (invalidValues.size() > 1)
                loggedMessages.append("s");
            loggedMessages.append(" (");
            appendQuotedList(invalidValues, "'", loggedMessages);
            loggedMessages.append(") in value mapping(s) for field ").append("'").append(fieldName).append("'.").append("\n");
        }
    }

    /**
     * The field must be known to the metadata, or AssertionError is thrown. Fields without a value
     * list produce an empty result.
     */
    private List<String> findAmbiguousValueDescriptions(String fieldName, IValueAliasesInfo source) {
        IFieldMetaData fieldMetaData = fieldsMetaData.getFieldMetaDataById(fieldName);
        if (null == fieldMetaData)
            throw new AssertionError();
        List<String> res = new ArrayList<String>();
        if (fieldMetaData.hasValues()) {
            for (String value : source.getValues()) {
                if (fieldMetaData.getValueCountForDescription(value) > 1) {
                    res.add(value);
                }
            }
        }
        return res;
    }


    private static String findFieldNameIgnoreCase(String s, String[] allFieldIds) {
        int index = UtilityFunctions.indexOfInStringArrayIgnoreCase(s, allFieldIds);
        return index >= 0 ? allFieldIds[index] : null;
    }

    /**
     * Writes each item wrapped in the quote string, separated by comma and space.
     */
    private static <T> void appendQuotedList(Collection<T> strings, String quote, StringBuffer loggedMessages) {
        boolean first = true;
        for (Object string : strings) {
            if (!first)
                loggedMessages.append(", ");
            loggedMessages.append(quote).append(string).append(quote);
            first = false;
        }
    }
}
