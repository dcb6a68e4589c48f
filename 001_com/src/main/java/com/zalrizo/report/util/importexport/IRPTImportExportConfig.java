/*
 * Declares the read side of an import/export configuration: header-row handling, a delimiter,
 * field and column name lists and mappings, value aliases, styles and format patterns, fixed
 * column layout, validation flags, defaulter rules and file directories. RPTExportUtils reads it
 * when writing rows and headers, and a paired creator interface sets the same properties.
 * getCorrectedInstance is the hook for producing a copy checked against field metadata.
 */
package com.zalrizo.report.util.importexport;

import com.zalrizo.report.util.RPTSortingCondition;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.ValueStyle;
import com.zalrizo.util.defaulting.rules.IDefaulterRulesContainer;
import com.zalrizo.util.xml.XMLData;

import java.util.Map;

public interface IRPTImportExportConfig {

    public enum HeaderRowPresence {
        PRESENT,
        NOT_PRESENT,
        AUTODETECT;

        /**
         * Returns lower-case labels; the default branch is reached only if a constant is added
         * without a matching case, and then it fails loudly with AssertionError.
         */
        public String toString() {
            String result;
            switch (this) {
                case PRESENT:     result = "present"; break;
                case NOT_PRESENT: result = "not present"; break;
                case AUTODETECT:  result = "autodetect"; break;
                default:          throw new AssertionError("Unknown enumeration member: " + super.toString());
            }
            return result;
        }
    }

    /**
     * Two-character string, a tab followed by a comma.
     */
    static final String DEFAULT_DELIMITER = "\t,";


    HeaderRowPresence getHeaderRowPresence();

    String getDelimiter();


    String[] getFieldNames();

    String[] getIgnoredFieldNames();

    String getFieldName(String columnName);

    RPTSortingCondition[] getSortingOrder();


    String getColumnName(String fieldName);

    String getFieldValueForAlias(String fieldName, String alias);

    String getFieldValueAlias(String fieldName, String value);

    ValueStyle getValueStyle(String fieldName);

    String getFormatPattern(String fieldName);

    String getDirToMoveBadFilesTo();

    String getDirToMoveGoodFilesTo();

    String[] getFixedColumnNames();

    int[] getFixedColumnWidths();


    boolean useFieldNamesAsColumnOrder();

    boolean areWarningsTreatedAsErrors();

    boolean areAllFieldNamesRequired();

    boolean shouldValidateAllColumnNames();

    
    IDefaulterRulesContainer getDefaulterRules();

    XMLData getDataValidatorConfig();

    Class<?> getDataValidatorClass();

    String getCommentPrefix();


    Map<String, String> getColumnToFieldMapping();

    Map<String, IValueAliasesInfo> getFieldToAliasToValueMappings();

    Map<String, ValueStyle> getFieldNameToStyleMapping();

    Map<String, String> getFieldNameToFormatMapping();


    /**
     * Takes field metadata and a StringBuffer to which warning text can be appended.
     */
    IRPTImportExportConfig getCorrectedInstance(IFieldsMetaData fieldsMetaData, StringBuffer warningMessages);

    // same as above, only without warnings.
    IRPTImportExportConfig getCorrectedInstance(IFieldsMetaData fieldsMetaData);


    int getMaxNumberOfRecords();

    XMLData convertToXML();

    IRPTImportExportConfigCreator getConfigCreator();

}
