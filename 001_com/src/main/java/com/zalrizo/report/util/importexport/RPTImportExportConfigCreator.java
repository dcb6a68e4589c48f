package com.zalrizo.report.util.importexport;

import com.zalrizo.report.util.RPTSortingCondition;
import com.zalrizo.util.ValueStyle;
import com.zalrizo.util.defaulting.rules.IDefaulterRulesContainer;
import com.zalrizo.util.xml.XMLData;

import java.util.Map;

/**
 * Class that can be used for constructing of the RPT import/export configurations.
 */
public class RPTImportExportConfigCreator implements IRPTImportExportConfigCreator {
	
	protected String delimiter_;
	protected Map<String, String> columnToFieldName_;
	protected Map<String, String> fieldToColumnName_;
	protected Map<String, IValueAliasesInfo> fieldToValueAliasesInfo_;
	protected String[] fieldNames_;
	protected String[] ignoredFieldNames_;
	protected RPTSortingCondition[] sortingOrder_;
	protected String[] fixedColumnNames_;
	protected int[] fixedColumnWidths_;
	protected boolean useFieldNamesAsColumnOrder_;
	protected boolean requireAllFieldNames_;
	protected boolean treatWarningsAsErrors_;
	protected boolean validateAllColumnNames_;
	protected IRPTImportExportConfig.HeaderRowPresence headerRowPresence_;
	protected IDefaulterRulesContainer defaulterRules_;
	protected Class<?> dataValidatorClass_;
	protected XMLData dataValidatorConfig_;
	protected String commentPrefix_;
	protected int maxNumberOfRecords_;
	protected String dirToMoveBadFilesTo_;	
	protected String dirToMoveGoodFilesTo_;	
	protected Map<String, ValueStyle> fieldNameToStyle_;
	protected Map<String, String> fieldNameToFormat_;
	
	/**
	 * Starts from the values of RPTImportExportConfig.EMPTY, so any setting not given explicitly
	 * keeps that config's value.
	 */
	public RPTImportExportConfigCreator() {
		set(RPTImportExportConfig.EMPTY);
	}
	
	/**
	 * Copies every setting from the given config except the max number of records, so a value set
	 * earlier for that field survives a call to set().
	 */
	public void set(IRPTImportExportConfig config) {
		headerRowPresence_ = config.getHeaderRowPresence();
		delimiter_ = config.getDelimiter();
		columnToFieldName_ = config.getColumnToFieldMapping();
		fieldToValueAliasesInfo_ = config.getFieldToAliasToValueMappings();
		fieldNameToStyle_ = config.getFieldNameToStyleMapping();
		fieldNameToFormat_ = config.getFieldNameToFormatMapping();
		fieldNames_ = config.getFieldNames();
		ignoredFieldNames_ = config.getIgnoredFieldNames();
		sortingOrder_ = config.getSortingOrder();
		fixedColumnNames_ = config.getFixedColumnNames();
		fixedColumnWidths_ = config.getFixedColumnWidths();
		useFieldNamesAsColumnOrder_ = config.useFieldNamesAsColumnOrder();
		requireAllFieldNames_ = config.areAllFieldNamesRequired();
		treatWarningsAsErrors_ = config.areWarningsTreatedAsErrors();
		validateAllColumnNames_ = config.shouldValidateAllColumnNames();
		defaulterRules_ = config.getDefaulterRules();
		dataValidatorClass_ = config.getDataValidatorClass();
		dataValidatorConfig_ = config.getDataValidatorConfig();
		commentPrefix_ = config.getCommentPrefix();
		dirToMoveBadFilesTo_ = config.getDirToMoveBadFilesTo();
		dirToMoveGoodFilesTo_ = config.getDirToMoveGoodFilesTo();
	}
	
	/**
	 * Builds a new config from the current field values on each call, so the creator can be
	 * changed and reused afterwards.
	 */
	public RPTImportExportConfig get() {
		return new RPTImportExportConfig(
				headerRowPresence_,
				delimiter_,
				columnToFieldName_,
				fieldToValueAliasesInfo_,
				fieldNameToStyle_,
				fieldNameToFormat_,
				fieldNames_,
				ignoredFieldNames_,
				sortingOrder_,
				fixedColumnNames_,
				fixedColumnWidths_,
				useFieldNamesAsColumnOrder_,
				requireAllFieldNames_,
				treatWarningsAsErrors_,
				validateAllColumnNames_,
				defaulterRules_,
				dataValidatorClass_,
				dataValidatorConfig_,
				commentPrefix_,
				maxNumberOfRecords_,
				dirToMoveBadFilesTo_,
				dirToMoveGoodFilesTo_
				);
	}

	public void setDelimiter(String delimiter_) {
		this.delimiter_ = delimiter_;
	}

	/**
	 * Sets mapping of the field names to column names. Not necessary
	 * to declare identical pair of field/column names. 
	 * @param fieldToColumnName mapping of the record field names to the column names
	 */
	public void setFieldToColumnName(Map<String, String> fieldToColumnName) {
		// Stored only in this creator; get() builds the config from the column-to-field mapping
		// instead.
		this.fieldToColumnName_ = fieldToColumnName;
	}

	public void setColumnToFieldName(Map<String, String> columnToFieldName) {
		this.columnToFieldName_ = columnToFieldName;
	}

	/**
	 * Sets mapping used in the case when import field has to be populated with
	 * numeric value/code rather than the string that represent that value/code.
	 * The value aliases info for each field name is reflected as pairs of the
	 * matching strings "alias=value".
	 * @param fieldToValueAliasesInfo info about the associations of several aliases
	 * 	to value for the RPT record field
	 */
	public void setFieldToAliasToValue(Map<String, IValueAliasesInfo> fieldToValueAliasesInfo) {
		this.fieldToValueAliasesInfo_ = fieldToValueAliasesInfo;
	}

	public void setFieldNames(String[] fieldNames) {
		this.fieldNames_ = fieldNames;
	}

	public void setIgnoredFieldNames(String[] ignoredFieldNames) {
		this.ignoredFieldNames_ = ignoredFieldNames;
	}

	public void setSortingOrder(RPTSortingCondition[] sortingOrder) {
		this.sortingOrder_ = sortingOrder;
	}

	public void setFixedColumnNames(String[] fixedColumnNames) {
		this.fixedColumnNames_ = fixedColumnNames;
	}

	/**
	 * Sets fixed column widths if user choose to use data file format with fixed column widths.
	 * @param fixedColumnWidths array of fixed column widths
	 */
	public void setFixedColumnWidths(int[] fixedColumnWidths) {
		// Widths are taken as given; nothing here checks that their count matches the fixed column
		// names.
		this.fixedColumnWidths_ = fixedColumnWidths;
	}

	public void setUseFieldNamesAsColumnOrder(boolean useFieldNamesAsColumnOrder) {
		this.useFieldNamesAsColumnOrder_ = useFieldNamesAsColumnOrder;
	}

	public void setRequireAllFieldNames(boolean requireAllFieldNames) {
		this.requireAllFieldNames_ = requireAllFieldNames;
	}

	public void setTreatWarningsAsErrors(boolean treatWarningsAsErrors) {
		this.treatWarningsAsErrors_ = treatWarningsAsErrors;
	}

	/**
	 * Sets flag that defines whether all column names found in the input data file
	 * must be validated, including values regarded as "ignored" (if such are specified)
	 * and headers that represent columns containing no data in every record (all
	 * the values in such  cells would be regarded as empty).
	 * @param value validate all column names
	 */
	public void setValidateAllColumnNames(boolean value) {
		this.validateAllColumnNames_ = value;
	}
	
	public void setHeaderRowPresence(IRPTImportExportConfig.HeaderRowPresence value) {
		this.headerRowPresence_ = value;
	}

	public void setDefaulterRules(IDefaulterRulesContainer defaulterRules) {
		this.defaulterRules_ = defaulterRules;
	}

	public void setDataValidatorClass(Class<?> dataValidatorClass) {
		this.dataValidatorClass_ = dataValidatorClass;
	}

	public void setDataValidatorConfig(XMLData dataValidatorConfig) {
		this.dataValidatorConfig_ = dataValidatorConfig;
	}

	public void setCommentPrefix(String commentPrefix) {
		this.commentPrefix_ = commentPrefix;
	}
	
	public void setFieldNameToStyle(Map<String, ValueStyle> value) {
		this.fieldNameToStyle_ = value;
	}
	
	public void setFieldNameToFormat(Map<String, String> value) {
		fieldNameToFormat_ = value;
	}
	
	/**
	 * Sets path to directory (in local file system) to which files are to be moved
	 * if their data validation fails.
	 * @param value path to directory (in local file system) to which files are to be moved if their data validation fails
	 */
	public void setDirToMoveBadFilesTo(String value) {
		dirToMoveBadFilesTo_ = value;
	}
	
	/**
	 * Sets path to directory (in local file system) to which files are to be moved
	 * if file data pass trough validation successfully.
	 * @param value path to directory (in local file system) to which files are to be moved if their data passed validation
	 */
	public void setDirToMoveGoodFilesTo(String value) {
		dirToMoveGoodFilesTo_ = value;
	}

	/**
	 * Throws on every call, so instances of this class cannot be used as keys in hash-based
	 * collections.
	 */
	public int hashCode() {
		throw new UnsupportedOperationException("hashCode not implemented");
	}
	/**
	 * Throws on every call, including a comparison with the same instance, so collection methods
	 * that compare elements will fail on it.
	 */
	public boolean equals(Object object) {
		throw new UnsupportedOperationException("equals not implemented");
		
	}
}
