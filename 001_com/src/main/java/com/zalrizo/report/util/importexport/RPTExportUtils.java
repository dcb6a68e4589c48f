/*
 * Turns field values into text lines for export. convertValue maps one value through aliases, the
 * value style and an optional format pattern; the convertData overloads join those strings into a
 * row, either delimited with quoting or padded to fixed column widths when the config lists fixed
 * columns; convertHeader builds the matching header line from the config's column names. All
 * methods are static and keep no state.
 */
package com.zalrizo.report.util.importexport;

import com.zalrizo.report.util.importexport.formathelpers.IRPTImportExportFormatPatternHelper;
import com.zalrizo.report.util.importexport.formathelpers.RPTImportExportFormatPatternHelperNotSupportedForFieldException;
import com.zalrizo.report.util.importexport.formathelpers.RPTImportExportFormatPatternHelperUtils;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.IStyledValueProvider;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.ValueStyle;
import com.zalrizo.util.map.OrderedMap;
import com.zalrizo.util.value.Value;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class RPTExportUtils {

    /**
     * Style-only conversion with no aliasing; delegates entirely to the provider.
     */
    public static String convertValue(String fieldName, Object value, ValueStyle style, IFieldsMetaData fieldsMetaData, IStyledValueProvider styledValueProvider) {
        return styledValueProvider.getStyledValue(fieldName, value, style, fieldsMetaData);
    }

    /**
     * Tries aliases at three stages and returns the first hit: the raw value's toString, the
     * styled string, then the styled string reformatted by a format pattern helper. If the helper
     * cannot be created or formatting throws IllegalArgumentException, that stage is skipped; if
     * formatting succeeds without an alias, the formatted string is returned instead of the styled
     * one. Example: with an alias for "1", Integer 1 returns that alias before any styling
     * happens.
     */
    public static String convertValue(String fieldName, Object value, IRPTImportExportConfig config, IFieldsMetaData fieldsMetaData, IStyledValueProvider styledValueProvider) {
        String aliasedValue;
        // Null values become an empty cell, so missing map entries export as blanks.
        if (value == null) {
            return "";
        }

        aliasedValue = config.getFieldValueAlias(fieldName, value.toString());
        if (aliasedValue != null) {
            return aliasedValue;
        }
        else {
            String strValue = convertValue(fieldName, value, config.getValueStyle(fieldName), fieldsMetaData, styledValueProvider);
            aliasedValue = config.getFieldValueAlias(fieldName, strValue);
            if (aliasedValue != null) {
                return aliasedValue;
            }
            else {
                String formatPattern = config.getFormatPattern(fieldName);
                if (formatPattern != null) {
                    IFieldMetaData fieldMetaData = fieldsMetaData.getFieldMetaDataById(fieldName);
                    IRPTImportExportFormatPatternHelper formatHelper = null;
                    try {
                        formatHelper = RPTImportExportFormatPatternHelperUtils.createFormatPatternHelper(fieldMetaData, formatPattern, false, false);
                    }
                    catch (RPTImportExportFormatPatternHelperNotSupportedForFieldException e) {
                    }
                    catch (IllegalArgumentException e) {
                    }

                    if (formatHelper != null) {
                        try {
                            strValue = formatHelper.format(Value.convertStringValueToNumeric(strValue, fieldMetaData.getType(), null));
                            aliasedValue = config.getFieldValueAlias(fieldName, strValue);
                            if (aliasedValue != null) {
                                return aliasedValue;
                            }
                        }
                        catch (IllegalArgumentException e) {
                        }
                    }
                }
                return strValue;
            }
        }
    }

    /**
     * Joins every entry in map order, quoting each value that contains the delimiter; no padding
     * or aliasing is applied.
     */
    public static String convertData(OrderedMap<String, Object> data, ValueStyle style, String delimiter, IFieldsMetaData fieldsMetaData, IStyledValueProvider styledValueProvider) {
        StringBuilder res = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, Object> valueEntry : data.entrySet()) {
            if (!first)
                res.append(delimiter);

            res.append(quoteIfContains(convertValue(valueEntry.getKey(),
                                                    valueEntry.getValue(),
                                                    style,
                                                    fieldsMetaData,
                                                    styledValueProvider),
                                       delimiter));
            first = false;
        }
        return res.toString();
    }

    /**
     * Produces one row in the order of config.getFieldNames(); returns an empty string and logs an
     * error when no field names are set. In fixed-column mode values are padded and written back
     * to back with no delimiter or quoting; otherwise they are quoted as needed and
     * delimiter-separated.
     */
    public static String convertData(Map<String, Object> data, IRPTImportExportConfig config, IFieldsMetaData fieldsMetaData, IStyledValueProvider styledValueProvider) {
        if (!hasFieldNames(config))
            return "";

        String[] fieldNames = config.getFieldNames();
        String delimiter = config.getDelimiter();
        StringBuilder res = new StringBuilder();
        boolean fixedColumns = config.getFixedColumnNames() != null;
        boolean first = true;

        for (String field : fieldNames) {

            String curVal;

            if (fixedColumns)
                curVal = padToColumnWidth(field, convertValue(field, data.get(field), config, fieldsMetaData, styledValueProvider), config);
            else
                curVal = quoteIfContains(convertValue(field, data.get(field), config, fieldsMetaData, styledValueProvider), delimiter);

            if (!fixedColumns && !first)
                res.append(delimiter);

            res.append(curVal);
            first = false;
        }
        return res.toString();
    }

    /**
     * Same row layout as the Map overload, but reads values through a provider and does not quote
     * values that contain the delimiter.
     */
    public static String convertData(IValueProvider<String, Object> dataProvider, IRPTImportExportConfig config, IFieldsMetaData fieldsMetaData, IStyledValueProvider styledValueProvider) {
        String[] fieldNames = config.getFieldNames();
        StringBuilder res = new StringBuilder();
        boolean first = true;

        for (String field : fieldNames) {
            String curVal = convertValue(field, dataProvider.getValue(field), config, fieldsMetaData, styledValueProvider);

            // The delimiter goes before every value except the first, and only when columns are
            // not fixed.
            if (config.getFixedColumnNames() != null)
                curVal = padToColumnWidth(field, curVal, config);
            else if (!first)
                res.append(config.getDelimiter());
            first = false;

            res.append(curVal);
        }
        return res.toString();
    }

    /**
     * Plain join of the given names with no quoting or padding.
     */
    public static String convertHeader(List<String> fieldNames, String delimiter ) {
        StringBuilder res = new StringBuilder();
        boolean first = true;

        for (String fieldName : fieldNames) {
            if (!first)
                res.append(delimiter);

            res.append(fieldName);
            first = false;
        }

        return res.toString();
    }

    /**
     * Header cells come from config.getColumnName for each configured field, laid out like
     * convertData rows: padded in fixed-column mode, delimiter-separated otherwise.
     */
    public static String convertHeader(Collection<String> fieldNames, IRPTImportExportConfig config) {
        if (!hasFieldNames(config))
            return "";

        StringBuilder res = new StringBuilder();
        boolean first = true;
        for (String field : config.getFieldNames()) {
            String curVal = config.getColumnName(field);

            if (config.getFixedColumnNames() != null)
                curVal = padToColumnWidth(field, curVal, config);
            else if (!first)
                res.append(config.getDelimiter());
            first = false;

            res.append(curVal);
        }
        
        return res.toString();
    }

    /**
     * Pads a value with spaces to the width stored at the same index as the column in
     * getFixedColumnNames. Example: width 8 and "abc" give diff 5, so "abc" plus five spaces. A
     * value already at or over the width gets a single space so neighbouring cells stay apart; it
     * is never truncated. Columns not listed are returned unchanged.
     */
    private static String padToColumnWidth(String column, String value, IRPTImportExportConfig config) {
        int index = UtilityFunctions.indexOfInArray(column, config.getFixedColumnNames());
        if (index >= 0) {
            int diff = config.getFixedColumnWidths()[index] - value.length();
            if (diff > 0) {
                char[] pad = new char[diff];
                Arrays.fill(pad, ' ');
                value += String.valueOf(pad);
            } else
                value += ' ';
        }
        return value;
    }

    /**
     * Checks for the whole delimiter string as a substring, not for each character: with a
     * delimiter of tab plus comma, "a,b" is left unquoted. Null passes through.
     */
    private static String quoteIfContains(String value, String chars) {
        if (value == null)
            return value;

        return value.indexOf(chars) >= 0
                ? '"' + value + '"'
                : value;
    }

    /**
     * Guard shared by the Map row builder and the config-based header builder.
     */
    private static boolean hasFieldNames(IRPTImportExportConfig config) {
        if (config.getFieldNames() == null) {
            GlobalSystem.getLogFacility().error().write("Field names (\"fieldNames\" parameter) should be specified in exporting format.");
            return false;
        }
        return true;
    }
}
