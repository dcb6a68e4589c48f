/*
 * Declares the write side matching IRPTImportExportConfig: get returns a configuration and set
 * loads one, while the setters cover the same properties the config exposes through its getters.
 * Field-to-column and column-to-field maps are set separately.
 */
package com.zalrizo.report.util.importexport;

import com.zalrizo.report.util.RPTSortingCondition;
import com.zalrizo.util.ValueStyle;
import com.zalrizo.util.defaulting.rules.IDefaulterRulesContainer;
import com.zalrizo.util.xml.XMLData;

import java.util.Map;

public interface IRPTImportExportConfigCreator {

    /**
     * get and set exchange a whole configuration with this creator.
     */
    IRPTImportExportConfig get();
    void set(IRPTImportExportConfig config);

    void setDelimiter(String delimiter);

    void setFieldToColumnName(Map<String, String> fieldToColumnName);
    void setColumnToFieldName(Map<String, String> columnToField);
    void setFieldToAliasToValue(Map<String, IValueAliasesInfo> fieldToAliasToValue);

    void setFieldNames(String[] fieldNames);
    void setIgnoredFieldNames(String[] fieldsToIgnore);

    void setSortingOrder(RPTSortingCondition[] sortingOrder);

    /**
     * RPTExportUtils pads a column using the width at the same index as its name, and the
     * corrector rejects arrays of different lengths, so these two arrays must be set in step.
     */
    void setFixedColumnNames(String[] fixedColumnNames);
    void setFixedColumnWidths(int[] fixedColumnWidths);

    void setUseFieldNamesAsColumnOrder(boolean useFieldNamesAsColumnOrder);
    void setRequireAllFieldNames(boolean requireAllFieldNames);
    void setTreatWarningsAsErrors(boolean treatWarningsAsErrors);
    void setValidateAllColumnNames(boolean validateAllColumnNames);
    void setHeaderRowPresence(IRPTImportExportConfig.HeaderRowPresence headerRowPresence);

    void setDefaulterRules(IDefaulterRulesContainer defaulterRules);

    void setDataValidatorClass(Class<?> dataValidatorClass);
    void setDataValidatorConfig(XMLData dataValidatorConfig);

    void setCommentPrefix(String commentPrefix);

    void setFieldNameToStyle(Map<String, ValueStyle> fieldNameToStyleMapping);

    void setFieldNameToFormat(Map<String, String> fieldNameToFormat);

    void setDirToMoveBadFilesTo(String dirToMoveBadFilesTo);

    void setDirToMoveGoodFilesTo(String dirToMoveGoodFilesTo);

}
