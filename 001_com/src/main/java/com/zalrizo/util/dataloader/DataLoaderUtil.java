package com.zalrizo.util.dataloader;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.value.Value;

import java.util.ArrayList;
import java.util.List;

public class DataLoaderUtil {

    /**
     * Not referenced below; the parser builds its own message inline.
     */
    private static final String INCORRECT_PREPROCESSOR_FORMAT_MESSAGE = "Incorrect customPreprocessor format. Expected: <fieldName1>[,<fieldName2...>]=<postprocessor class name>[;...] but got :";

    /**
     * Create value postprocess for trim spaces
     * 
     * @param trimFields
     *            spared comma list of fields to trim
     * @return trim value postprocessor or null if trimFields is empty
     */
    public static IValuePostprocessor createValueTrimPostprocessor(String trimFields) {
        // Null or blank input means no trimming, so no postprocessor is made.
        if (trimFields == null || trimFields.trim().isEmpty())
            return null;
        String[] trimmedFields = UtilityFunctions.getTokens(trimFields, ",", true, true);
        if (trimmedFields == null || trimmedFields.length == 0)
            return null;
        return new TrimStringValuePostprocessor(trimmedFields);
    }

    /**
     * Null entries are dropped; with none left the result is null rather than an empty compound,
     * so callers test for null instead of running a no-op.
     */
    public static IValuePostprocessor createCompoundPostprocessor(IValuePostprocessor... postprocessors) {
        List<IValuePostprocessor> ps = new ArrayList<IValuePostprocessor>();
        for (IValuePostprocessor p : postprocessors) {
            if (p != null)
                ps.add(p);
        }
        if (ps.isEmpty())
            return null;
        return new CompoundValuePostprocessor(ps);
    }

    /**
     * Create multi value string value postprocessor
     * 
     * @param isMultiValue
     *            indicate if string post-processing is required
     * @param delimitersStr
     *            string of delimiters, Examples: ",,/" or ",.-/"
     * @return initialized multi value string postprocessor or null if
     *         isMultiValue is false or delimitersStr is null or empty
     */
    public static IValuePostprocessor createMultivalueStringValuePostprocessor(boolean isMultiValue, String delimitersStr) {
        // The delimiter string is kept whole, so each character in it can serve as a separator.
        return isMultiValue && delimitersStr != null && !delimitersStr.isEmpty() ? new MultivalueStringValuePostprocessor(delimitersStr) : null;
    }

    /**
     * Parse customPreprocessor string and return a compound IValuePostprocessor
     * where first comma list of spared fields is delimited. Then equal sign
     * then class name of custom postprocessor. This class has to implement
     * ICustomValuePostprocessor
     * 
     * @param customPostprocessors
     *            string of custom post processors where map is
     *            "<comma list of spared fields>=<custom><custom.implementation.Here>"
     * @return compound IValuePostprocessor, or null if the string is empty or invalid
     */
    public static IValuePostprocessor parseCustomPostprocessors(String customPostprocessors) {
        // Example input: "a,b=x.Y;c=x.Z" gives two custom postprocessors, one for fields a and b
        // and one for c.
        if (customPostprocessors == null || customPostprocessors.isEmpty())
            return null;

        String[] postprocessors = UtilityFunctions.getTokens(customPostprocessors, ";", true, true);
        if (postprocessors == null || postprocessors.length == 0)
            return null;

        List<IValuePostprocessor> ps = new ArrayList<IValuePostprocessor>(postprocessors.length);
        for (String postprocessor : postprocessors) {
            String[] fieldsAndClassName = UtilityFunctions.getTokens(postprocessor, "=", true, true);
            // Any malformed entry rejects the whole string, not just that entry, and null is
            // returned.
            if (fieldsAndClassName == null || fieldsAndClassName.length != 2) {
                GlobalSystem.getLogFacility().error().write("Incorrect customPreprocessor format. Expected: <fieldName1>[,<fieldName2...>]=<postprocessor class name>[;...] but got :[" + postprocessor + "]" + customPostprocessors);
                return null;
            }
            String[] fields = UtilityFunctions.getTokens(fieldsAndClassName[0], ",", true, true);
            String className = fieldsAndClassName[1];
            try {
                // The class is created by name through reflection; any failure there is logged and
                // also rejects the whole string.
                Object instance = UtilityFunctions.createInstance(className);
                // The check is against ICustomValuePostprocessor, since setProcessedFields is
                // needed next.
                if (!(instance instanceof ICustomValuePostprocessor)) {
                    GlobalSystem.getLogFacility().error().write("Custom postprocessor class " + className + " not implemented " + IValuePostprocessor.class);
                    return null;
                }
                ICustomValuePostprocessor customPostprocessor = (ICustomValuePostprocessor) instance;
                customPostprocessor.setProcessedFields(fields);
                ps.add(customPostprocessor);

            }
            catch (Exception e) {
                GlobalSystem.getLogFacility().error().write("Incorrect custom postprocessor classname:" + className, e);
                return null;
            }
        }

        // Keeps the entries in string order; an empty list becomes null.
        return createCompoundPostprocessor(ps.toArray(new IValuePostprocessor[ps.size()]));
    }

    /**
     * Key order follows primaryKeys; fields unknown to the metadata are skipped, so the key can be
     * shorter than primaryKeys.
     */
    public static List<Object> generatePk(Value[] values, String[] primaryKeys, IRPTRecordContext metadata) {
        List<Object> primkeyKey = new ArrayList<Object>(primaryKeys.length);
        for (String pk : primaryKeys) {
            int pki = metadata.getFieldIndex(pk);
            if (pki >= 0) {
                if (values[pki] == null) {
                    primkeyKey.add(null);
                }
                else if (metadata.isFieldNumericAt(pki)) {
                    // Numeric keys are stored as Double, so 5 and 5.0 from different sources
                    // compare equal.
                    primkeyKey.add(values[pki].doubleValue());
                }
                else {
                    String v = values[pki].stringValue();
                    // Strings are trimmed so padded database values match unpadded ones.
                    primkeyKey.add(v == null ? null : v.trim());
                }

            }
        }
        return primkeyKey;

    }

    /**
     * Same key shape as the Value[] variant, but reads straight from a built record.
     */
    public static List<Object> generatePk(IRPTRecord record, Object[] primaryKeys) {
        List<Object> primkeyKey = new ArrayList<Object>(primaryKeys.length);
        for (Object pk : primaryKeys) {
            int pki = record.getRecordContext().getFieldIndex(pk);
            if (pki >= 0) {
                if (record.getRecordContext().isFieldNumericAt(pki)) {
                    primkeyKey.add(record.getNumericFieldValueAt(pki));
                }
                else {
                    String v = record.getStringFieldValueAt(pki);
                    primkeyKey.add(v == null ? null : v.trim());
                }

            }
        }
        return primkeyKey;

    }

}
