/*
 * Holds the settings for importing or exporting tabular files, either delimited or fixed-width.
 * These cover header handling, cell delimiters, field name lists, column-to-field renames,
 * per-field value aliases, export styles and format patterns, fixed column widths, defaulter
 * rules, an optional validator class and file-moving directories. Every constructor path ends in
 * initialize, which normalizes and checks the values; the XML constructor and readExternal first
 * parse a Config element in convertContentFromXML. convertToXML writes the same attributes and
 * child elements back, so writeExternal and readExternal serialize through an XML string.
 * getCorrectedInstance checks the names against field metadata and builds a new config through
 * RPTImportExportConfigCreator.
 */
package com.zalrizo.report.util.importexport;

import com.zalrizo.report.util.RPTSortingCondition;
import com.zalrizo.util.BadConfigFileException;
import com.zalrizo.util.DefaultEqualComparator;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEqualComparator;
import com.zalrizo.util.IExternalizable;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.ValueStyle;
import com.zalrizo.util.dataloader.Tokenizer;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.rules.IDefaulterRulesContainer;
import com.zalrizo.util.defaulting.xml.XMLDefaulterRulesContainerConverter;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Instances are filled only by initialize and offer no setters, so an altered copy is built
 * through RPTImportExportConfigCreator, as getCorrectedInstanceImpl does.
 */
public class RPTImportExportConfig implements IRPTImportExportConfig, IExternalizable {

	/**
	 * Shared default: autodetected header, a null delimiter that initialize turns into
	 * tab-or-comma, empty mappings, no field or column lists, every flag false, no rules or
	 * validator, and a record limit of 0, which convertToXML leaves out.
	 */
	public static final RPTImportExportConfig EMPTY = new RPTImportExportConfig(
			HeaderRowPresence.AUTODETECT, null,
			(Map<String, String>) Collections.EMPTY_MAP,
			(Map<String, IValueAliasesInfo>) Collections.EMPTY_MAP,
			(Map<String, ValueStyle>) Collections.EMPTY_MAP,
			(Map<String, String>) Collections.EMPTY_MAP, null, null, null,
			null, null, false, false, false, false, null, null, null, null, 0,
			null, null);

	/**
	 * Alternative root element accepted by convertFromXML when no Config element is found;
	 * convertToXML always writes Config.
	 */
	private static final String CFG_TARGET_IMPORTING_CONFIG_ELEMENT = "TargetImportingConfig";

	protected static final String CFG_CONFIG_ELEMENT = "Config";
	protected static final String CFG_FIELD_NAME_MAPPING_ELEMENT = "FieldNameMapping";
	protected static final String CFG_FIELD_VALUE_MAPPING_ELEMENT = "FieldValueMapping";
	protected static final String CFG_FIXED_COLUMNS_ELEMENT = "FixedColumns";
	protected static final String CFG_COLUMN_ELEMENT = "Column";
	protected static final String CFG_FIELD_ELEMENT = "Field";
	protected static final String CFG_VALUE_ELEMENT = "Value";
	protected static final String CFG_DATA_VALIDATOR_CONFIG_ELEMENT = "DataValidatorConfig";

	protected static final String CFG_DELIMITER_ATTR = "delimiter";
	protected static final String CFG_FIELD_NAMES_ATTR = "fieldNames";
	protected static final String CFG_IGNORED_FIELD_NAMES_ATTR = "ignoredFieldNames";
	protected static final String CFG_SORT_BY_FIELDS_ATTR = "sortByFields";
	protected static final String CFG_FIELD_NAMES_AS_COLUMN_ORDER_ATTR = "fieldNamesAsColumnOrder";
	protected static final String CFG_REQUIRE_ALL_FIELDNAMES_ATTR = "requireAllFieldNames";
	protected static final String CFG_TREAT_WARNINGS_AS_ERRORS_ATTR = "treatWarningsAsErrors";
	protected static final String CFG_VALIDATE_ALL_COLUMN_NAMES_ATTR = "validateAllColumnNames";

	protected static final String CFG_FIELD_NAME_ATTR = "fieldName";
	protected static final String CFG_COLUMN_NAME_ATTR = "columnName";
	protected static final String CFG_VALUE_ATTR = "value";
	protected static final String CFG_ALIAS_ATTR = "alias";

	protected static final String CFG_WIDTH_ATTR = "width";
	protected static final String CFG_STYLE_ATTR = "exportStyle";
	protected static final String CFG_FORMAT_PATTERN_ATTR = "formatPattern";
	protected static final String CFG_HEADER_ROW_PRESENT_ATTR = "headerRowPresent";
	protected static final String CFG_DATA_VALIDATOR_ATTR = "dataValidatorClass";
	protected static final String CFG_COMMENT_PREFIX_ATTR = "commentPrefix";
	protected static final String CFG_MAX_NUMBER_OF_RECORDS_ATTR = "maxNumberOfRecords";

	protected static final String CFG_DIR_TO_MOVE_BAD_FILES_TO_ATTR = "dirToMoveBadFilesTo";
	protected static final String CFG_DIR_TO_MOVE_GOOD_FILES_TO_ATTR = "dirToMoveGoodFilesTo";

	/**
	 * Separator for the fieldNames and ignoredFieldNames attribute lists, used both when writing
	 * and when splitting on read.
	 */
	protected static final String CFG_FILED_NAMES_DEILIMITER = ",";
	/**
	 * Two-character backslash-t text that stands for a tab inside the delimiter attribute; CFG_TAB
	 * below is the real tab character it is swapped with on write and on read.
	 */
	protected static final String CFG_TAB_REPRESENTATION = "\\t";
	protected static final String CFG_TAB = String.valueOf('\t');
	/**
	 * Each character is a separate cell delimiter, so this default splits on a tab or a comma;
	 * initialize falls back to it whenever the given delimiter is null or empty.
	 */
	private String delimiter = "\t,";

	private String dirToMoveBadFilesTo;
	private String dirToMoveGoodFilesTo;

	/**
	 * Keys are column names as they appear in the file, values are field names; initialize stores
	 * a trimmed, unmodifiable copy.
	 */
	private Map<String, String> columnToFieldMapping;

	/**
	 * Reverse of columnToFieldMapping, rebuilt by initialize; when several columns map to one
	 * field, the first pair met while iterating the hash map wins, so input order does not decide
	 * which column is kept.
	 */
	private Map<String, String> fieldToColumnMapping;
	/**
	 * These start out empty rather than null, so getValueStyle and getFormatPattern can answer
	 * before initialize has run.
	 */
	private Map<String, ValueStyle> fieldNameToStyleMapping = Collections
			.<String, ValueStyle> emptyMap();
	private Map<String, String> fieldNameToFormatMapping = Collections
			.<String, String> emptyMap();
	private Map<String, IValueAliasesInfo> fieldToAliasToValueMappings;
	private String[] fieldNames;
	private String[] ignoredFieldNames;
	private RPTSortingCondition[] sortingOrder;
	/**
	 * Parallel to fixedColumnWidths: entry i names the column whose width is fixedColumnWidths[i],
	 * and initialize makes both null together. A non-null value marks a fixed-width layout, for
	 * which convertToXML writes no delimiter.
	 */
	private String[] fixedColumnNames;
	private int[] fixedColumnWidths;
	private boolean useFieldNamesAsColumnOrder;
	private boolean areAllFieldNamesRequired;
	private boolean areWarningsTreatedAsErrors;
	private boolean shouldValidateAllColumnNames;
	private HeaderRowPresence headerRowPresence;
	private IDefaulterRulesContainer defaulterRules;
	private Class<?> dataValidatorClass;

	private XMLData dataValidatorConfig;
	private String commentPrefix;
	/**
	 * A value of 0 or less is left out of the XML by convertToXML and is read back as 0 when the
	 * attribute is missing.
	 */
	private int maxNumberOfRecords;

	/**
	 * Creates an unfilled instance; readExternal fills it through convertFromXML and initialize.
	 */
	public RPTImportExportConfig() {
		super();
	}

	public RPTImportExportConfig(HeaderRowPresence headerRowPresent,
			String cellsDelimeter, Map<String, String> columnToFieldNameMapping,
			Map<String, IValueAliasesInfo> fieldToValueAliasesInfo,
			Map<String, ValueStyle> fieldNameToStyle,
			Map<String, String> fieldNameToFormat, String[] fieldNames,
			String[] ignoredFieldNames, RPTSortingCondition[] sortingOrder,
			String[] fixedColumnNames, int[] fixedColumnWidths,
			boolean useFieldNamesAsColumnOrder, boolean areAllFieldNamesRequired,
			boolean areWarningsTreatedAsErrors,
			boolean shouldValidateAllColumnNames,
			IDefaulterRulesContainer defaulterRules, Class<?> dataValidatorClass,
			XMLData dataValidatorConfig, String commentPrefix,
			int maxNumberOfRecords, String dirToMoveBadFilesTo,
			String dirToMoveGoodFilesTo) {
		super();

		// All validation and normalization happens in initialize, which throws
		// NullPointerException or IllegalArgumentException for bad combinations.
		initialize(headerRowPresent, cellsDelimeter, columnToFieldNameMapping,
				fieldToValueAliasesInfo, fieldNameToStyle, fieldNameToFormat,
				fieldNames, ignoredFieldNames, sortingOrder, fixedColumnNames,
				fixedColumnWidths, useFieldNamesAsColumnOrder,
				areAllFieldNamesRequired, areWarningsTreatedAsErrors,
				shouldValidateAllColumnNames, defaulterRules, dataValidatorClass,
				dataValidatorConfig, commentPrefix, maxNumberOfRecords,
				dirToMoveBadFilesTo, dirToMoveGoodFilesTo);
	}

	public RPTImportExportConfig(XMLData config) throws XMLException,
			BadConfigFileException {
		super();

		// Parses the Config or TargetImportingConfig element and then runs initialize, so invalid
		// content fails here with XMLException or BadConfigFileException.
		convertFromXML(config);
	}

	@Override
	public boolean equals(Object otherCfg) {
		// Object.equals holds only for the same instance, which gives a quick true before the
		// field-by-field comparison.
		if (super.equals(otherCfg))
			return true;
		if (!(otherCfg instanceof RPTImportExportConfig))
			return false;

		RPTImportExportConfig cfg = (RPTImportExportConfig) otherCfg;
		if ((this.areAllFieldNamesRequired != cfg.areAllFieldNamesRequired)
				|| (this.areWarningsTreatedAsErrors != cfg.areWarningsTreatedAsErrors)
				|| (this.useFieldNamesAsColumnOrder != cfg.useFieldNamesAsColumnOrder)
				|| (this.shouldValidateAllColumnNames != cfg.shouldValidateAllColumnNames))
			return false;

		IEqualComparator comp = DefaultEqualComparator.getInstance();
		// Delimiter, column mapping, alias tables, validator class and comment prefix are compared
		// with the shared DefaultEqualComparator.
		if ((comp.isEqual(this.delimiter, cfg.delimiter) == false)
				|| (comp.isEqual(this.columnToFieldMapping,
						cfg.columnToFieldMapping) == false)
				|| (comp.isEqual(this.fieldToAliasToValueMappings,
						cfg.fieldToAliasToValueMappings) == false)
				|| (comp.isEqual(this.dataValidatorClass,
						cfg.dataValidatorClass) == false)
				|| (comp.isEqual(this.commentPrefix, cfg.commentPrefix) == false))
			return false;
		// Validator configs match when they are the same reference, including both null. Otherwise
		// this side must be non-null and equalsDocument must accept the other, so null here
		// against non-null there is unequal.
		if (this.dataValidatorConfig != cfg.dataValidatorConfig
				&& (this.dataValidatorConfig == null || false == this.dataValidatorConfig
						.equalsDocument(cfg.dataValidatorConfig)))
			return false;

		// Name arrays match ignoring case, so {"Price"} equals {"PRICE"}, while widths must match
		// exactly and in order.
		if (UtilityFunctions.equalsIgnoreCase(this.fieldNames, cfg.fieldNames) == false
				|| UtilityFunctions.equalsIgnoreCase(this.ignoredFieldNames,
						cfg.ignoredFieldNames) == false
				|| UtilityFunctions.equalsIgnoreCase(this.fixedColumnNames,
						cfg.fixedColumnNames) == false
				|| Arrays.equals(this.fixedColumnWidths, cfg.fixedColumnWidths) == false)
			return false;

		if (comp.isEqual(this.headerRowPresence, cfg.headerRowPresence) == false)
			return false;

		if (comp.isEqual(this.defaulterRules, cfg.defaulterRules) == false)
			return false;

		return true;
	}

	@Override
	public HeaderRowPresence getHeaderRowPresence() {
		return this.headerRowPresence;
	}

	@Override
	public String getDelimiter() {
		return this.delimiter;
	}

	@Override
	public String[] getFieldNames() {
		return this.fieldNames;
	}

	@Override
	public String[] getIgnoredFieldNames() {
		return this.ignoredFieldNames;
	}

	@Override
	public String[] getFixedColumnNames() {
		return this.fixedColumnNames;
	}

	@Override
	public int[] getFixedColumnWidths() {
		return this.fixedColumnWidths;
	}

	@Override
	public String getFieldName(String columnName) {
		// Tries the exact column name first, then ValueAliasesInfo.getIgnoringKeysCase over the
		// same map, and finally returns the column name unchanged; for example, an unmapped column
		// "Qty" comes back as "Qty".
		String fieldName = this.columnToFieldMapping.get(columnName);
		if (fieldName == null)
			fieldName = ValueAliasesInfo.getIgnoringKeysCase(columnName,
					this.columnToFieldMapping);

		return (fieldName != null) ? fieldName : columnName;
	}

	@Override
	public String getColumnName(String fieldName) {
		// Uses only the reverse map, with no case-insensitive fallback; an unmapped field name is
		// returned as its own column name.
		String columnName = this.fieldToColumnMapping.get(fieldName);
		return (columnName != null) ? columnName : fieldName;
	}

	@Override
	public RPTSortingCondition[] getSortingOrder() {
		return this.sortingOrder;
	}

	@Override
	public String getFieldValueForAlias(String fieldName, String alias) {
		String value = null;
		// Looks up the field's alias table and asks it for the value behind the alias. When the
		// field has no table or the alias is unknown, the alias itself is returned, so unmapped
		// text passes through as the value.
		IValueAliasesInfo valsInfo = this.fieldToAliasToValueMappings
				.get(fieldName);
		if (valsInfo != null)
			value = valsInfo.getValue(alias);

		return (value != null) ? value : alias;
	}

	@Override
	public boolean useFieldNamesAsColumnOrder() {
		return this.useFieldNamesAsColumnOrder;
	}

	@Override
	public boolean areAllFieldNamesRequired() {
		return this.areAllFieldNamesRequired;
	}

	@Override
	public boolean shouldValidateAllColumnNames() {
		return this.shouldValidateAllColumnNames;
	}

	@Override
	public boolean areWarningsTreatedAsErrors() {
		return this.areWarningsTreatedAsErrors;
	}

	@Override
	public Map<String, String> getColumnToFieldMapping() {
		return this.columnToFieldMapping;
	}

	@Override
	public Map<String, IValueAliasesInfo> getFieldToAliasToValueMappings() {
		return this.fieldToAliasToValueMappings;
	}

	@Override
	public String getFieldValueAlias(String fieldName, String value) {
		// Unlike getFieldValueForAlias, this returns null rather than the input when the field has
		// no alias table.
		IValueAliasesInfo valAliases = this.fieldToAliasToValueMappings
				.get(fieldName);
		return (valAliases != null) ? valAliases.getAlias(value) : null;
	}

	@Override
	public IDefaulterRulesContainer getDefaulterRules() {
		return this.defaulterRules;
	}

	@Override
	public ValueStyle getValueStyle(String fieldName) {
		// Falls back to ValueStyle.VALUE when the map is null and when it has no entry or a null
		// entry for the field. convertContentFromXML stores null for Field elements without an
		// exportStyle, and those end up here as VALUE.
		ValueStyle style = (fieldNameToStyleMapping != null) ? fieldNameToStyleMapping
				.get(fieldName) : ValueStyle.VALUE;
		return (style != null) ? style : ValueStyle.VALUE;
	}

	@Override
	public String getFormatPattern(String fieldName) {
		return (fieldNameToFormatMapping != null) ? fieldNameToFormatMapping
				.get(fieldName) : null;
	}

	@Override
	public Class<?> getDataValidatorClass() {
		return this.dataValidatorClass;
	}

	@Override
	public XMLData getDataValidatorConfig() {
		return this.dataValidatorConfig;
	}

	@Override
	public String getCommentPrefix() {
		return this.commentPrefix;
	}

	@Override
	public int getMaxNumberOfRecords() {
		return this.maxNumberOfRecords;
	}

	@Override
	public String getDirToMoveBadFilesTo() {
		return this.dirToMoveBadFilesTo;
	}

	@Override
	public String getDirToMoveGoodFilesTo() {
		return this.dirToMoveGoodFilesTo;
	}

	@Override
	public XMLData convertToXML() {
		XMLData config = new XMLData();

		config.setDocumentRoot(config.createNewElement(CFG_CONFIG_ELEMENT));

		// AUTODETECT is expressed by omitting the attribute; convertContentFromXML maps a missing
		// headerRowPresent back to AUTODETECT, and true or false to PRESENT or NOT_PRESENT.
		if (this.headerRowPresence != HeaderRowPresence.AUTODETECT) {
			config.setAttributeValue(CFG_HEADER_ROW_PRESENT_ATTR,
					this.headerRowPresence == HeaderRowPresence.PRESENT);
		}

		// Real tab characters are written as the two-character backslash-t text, so the default
		// tab-comma delimiter is stored as backslash, t and comma, and convertContentFromXML
		// restores the tab.
		if (null == this.fixedColumnNames) {
			// Delimiter attribute is only supported if target is not a
			// fixed-width column file.
			config.setAttributeValue(CFG_DELIMITER_ATTR, this.delimiter
					.replace(CFG_TAB, CFG_TAB_REPRESENTATION));
		}

		if (null != this.fieldNames) {
			config.setAttributeValue(CFG_FIELD_NAMES_ATTR, UtilityFunctions
					.arrayToString(this.fieldNames, CFG_FILED_NAMES_DEILIMITER));
		}

		if (null != this.ignoredFieldNames) {
			config.setAttributeValue(CFG_IGNORED_FIELD_NAMES_ATTR,
					UtilityFunctions.arrayToString(getIgnoredFieldNames(),
							CFG_FILED_NAMES_DEILIMITER));
		}

		if (this.sortingOrder != null) {
			config.setAttributeValue(CFG_SORT_BY_FIELDS_ATTR,
					RPTSortingCondition.arrayToString(this.sortingOrder));
		}

		// The four flags are always written, even when false, so the XML states each of them
		// explicitly.
		config.setAttributeValue(CFG_FIELD_NAMES_AS_COLUMN_ORDER_ATTR,
				this.useFieldNamesAsColumnOrder);
		config.setAttributeValue(CFG_REQUIRE_ALL_FIELDNAMES_ATTR,
				this.areAllFieldNamesRequired);
		config.setAttributeValue(CFG_TREAT_WARNINGS_AS_ERRORS_ATTR,
				this.areWarningsTreatedAsErrors);
		config.setAttributeValue(CFG_VALIDATE_ALL_COLUMN_NAMES_ATTR,
				this.shouldValidateAllColumnNames);

		if (null != this.dataValidatorClass) {
			config.setAttributeValue(CFG_DATA_VALIDATOR_ATTR,
					this.dataValidatorClass.getName());
		}

		if (null != this.commentPrefix) {
			config.setAttributeValue(CFG_COMMENT_PREFIX_ATTR, this.commentPrefix);
		}

		if (maxNumberOfRecords > 0) {
			config.setAttributeValue(CFG_MAX_NUMBER_OF_RECORDS_ATTR,
					maxNumberOfRecords);
		}

		if (this.dirToMoveBadFilesTo != null)
			config.setAttributeValue(CFG_DIR_TO_MOVE_BAD_FILES_TO_ATTR,
					this.dirToMoveBadFilesTo);

		if (this.dirToMoveGoodFilesTo != null)
			config.setAttributeValue(CFG_DIR_TO_MOVE_GOOD_FILES_TO_ATTR,
					this.dirToMoveGoodFilesTo);

		// Each pair becomes a Field child with columnName and fieldName attributes under
		// FieldNameMapping; an empty map writes no section at all.
		if (!this.columnToFieldMapping.isEmpty()) {
			XMLData fieldNameMapping = new XMLData();
			fieldNameMapping.setDocumentRoot(fieldNameMapping
					.createNewElement(CFG_FIELD_NAME_MAPPING_ELEMENT));
			for (Entry<String, String> e : this.columnToFieldMapping.entrySet()) {
				XMLData mapping = new XMLData();
				mapping.setDocumentRoot(mapping.createNewElement(CFG_FIELD_ELEMENT));
				mapping.setAttributeValue(CFG_COLUMN_NAME_ATTR, e.getKey());
				mapping.setAttributeValue(CFG_FIELD_NAME_ATTR, e.getValue());
				fieldNameMapping.addData(mapping);
			}
			config.addData(fieldNameMapping);
		}

		// A field appears once in FieldValueMapping if it has aliases, a style or a format pattern
		// in any of the three maps; because the keys are merged in a HashSet, the order of the
		// Field elements is not fixed.
		if (!this.fieldToAliasToValueMappings.isEmpty()
				|| !fieldNameToStyleMapping.isEmpty()
				|| !fieldNameToFormatMapping.isEmpty()) {
			Set<String> keys = new HashSet<String>();
			keys.addAll(this.fieldToAliasToValueMappings.keySet());
			keys.addAll(fieldNameToStyleMapping.keySet());
			keys.addAll(fieldNameToFormatMapping.keySet());

			XMLData valueMapping = new XMLData();
			valueMapping.setDocumentRoot(valueMapping
					.createNewElement(CFG_FIELD_VALUE_MAPPING_ELEMENT));
			for (String alias : keys) {
				XMLData mapping = new XMLData();
				mapping.setDocumentRoot(mapping.createNewElement(CFG_FIELD_ELEMENT));
				// The loop variable holds a field name, written as the name attribute that
				// convertContentFromXML reads back as the field.
				mapping.setAttributeValue("name", alias);
				ValueStyle style = fieldNameToStyleMapping.get(alias);
				if (style != null)
					mapping.setAttributeValue(CFG_STYLE_ATTR, style.name());
				String formatPattern = fieldNameToFormatMapping.get(alias);
				if (formatPattern != null)
					mapping.setAttributeValue(CFG_FORMAT_PATTERN_ATTR,
							formatPattern);
				IValueAliasesInfo valsInfo = this.fieldToAliasToValueMappings
						.get(alias);
				// The alias table writes its own content into this Field element; on read, a
				// ValueAliasesInfo is created only when Value children exist.
				if (valsInfo != null)
					valsInfo.convertToXML(mapping);
				valueMapping.addData(mapping);
			}
			config.addData(valueMapping);
		}

		if (null != this.fixedColumnNames) {
			XMLData fixedColumnsConfig = new XMLData();

			fixedColumnsConfig.setDocumentRoot(fixedColumnsConfig
					.createNewElement(CFG_FIXED_COLUMNS_ELEMENT));

			// Relies on fixedColumnWidths having the same length as fixedColumnNames, which
			// initialize enforces, so index i is valid in both.
			for (int i = 0; i != this.fixedColumnNames.length; ++i) {
				XMLData fixedColumnSpecs = new XMLData();

				fixedColumnSpecs.setDocumentRoot(fixedColumnSpecs
						.createNewElement(CFG_COLUMN_ELEMENT));
				fixedColumnSpecs.setAttributeValue("name",
						this.fixedColumnNames[i]);
				fixedColumnSpecs.setAttributeValue(CFG_WIDTH_ATTR,
						this.fixedColumnWidths[i]);

				fixedColumnsConfig.addData(fixedColumnSpecs);
			}

			config.addData(fixedColumnsConfig);
		}

		// Rules are written under a Defaults element only when at least one exists, which matches
		// convertContentFromXML dropping an empty rule set to null.
		if (null != this.defaulterRules && 0 != this.defaulterRules.getRuleCount()) {
			XMLData defaultsSectionData = new XMLData();

			defaultsSectionData.setDocumentRoot(defaultsSectionData
					.createNewElement("Defaults"));

			XMLDefaulterRulesContainerConverter.getSharedInstance().convertToXMLData(
					this.defaulterRules, defaultsSectionData);

			config.addData(defaultsSectionData);
		}

		// The validator config was taken on read as the whole DataValidatorConfig part, so it is
		// appended unchanged to reproduce that child.
		if (null != this.dataValidatorConfig)
			config.addData(this.dataValidatorConfig);

		return config;
	}

	@Override
	public String toString() {
		// Builds a multi-line, human-readable dump; 2048 is only the initial capacity.
		StringBuilder buf = new StringBuilder(2048);
		buf.append("Header row presence: ").append(this.headerRowPresence);
		buf.append("\nField names: ").append(
				UtilityFunctions.arrayToString(this.fieldNames, ", "));
		buf.append("\nIgnored field names: ").append(
				UtilityFunctions.arrayToString(this.ignoredFieldNames, ", "));
		buf.append("\nSort by fields: ").append(
				(this.sortingOrder != null) ? RPTSortingCondition
						.arrayToString(this.sortingOrder) : "<default>");
		buf.append("\nDelimeter characters: ");
		appendDelimiterDescription(buf);
		buf.append("\nUse field names as column order: ").append(
				this.useFieldNamesAsColumnOrder);
		buf.append("\nRequire all field names: ").append(
				this.areAllFieldNamesRequired);
		buf.append("\nTreat warnings as errors: ").append(
				this.areWarningsTreatedAsErrors);
		buf.append("\nValidate all column names: ").append(
				this.shouldValidateAllColumnNames);
		buf.append("\nFixed column order: ");
		if (null == this.fixedColumnNames) {
			// The cast selects append(String), which writes the text "null" when there is no
			// fixed-width layout.
			buf.append((String)null);
		} else {
			// Prints name:width pairs; for example, names {"Id","Name"} with widths {5,20} give
			// "Id:5, Name:20".
			for (int i = 0; i < this.fixedColumnNames.length; i++) {
				if (i > 0)
					buf.append(", ");
				buf.append(this.fixedColumnNames[i]).append(":")
						.append(this.fixedColumnWidths[i]);
			}
		}
		buf.append("\nColumn to field name mapping: ").append(
				this.columnToFieldMapping);
		buf.append("\nField values mapping: ").append(
				this.fieldToAliasToValueMappings);
		// The rule text comes from the overridable rulesToString, so subclasses can change this
		// section.
		buf.append(rulesToString());
		buf.append("\nData validator class: ").append(
				this.dataValidatorClass == null ? null : this.dataValidatorClass
						.getCanonicalName());
		buf.append("\nData validator config: ").append(this.dataValidatorConfig);
		buf.append("\nComment prefix: ").append(this.commentPrefix);
		buf.append("\nMax number of rows: ").append(this.maxNumberOfRecords);
		return buf.toString();
	}

	@Override
	public RPTImportExportConfig getCorrectedInstance(
			IFieldsMetaData fieldsMetaData) {
		// This form passes null as the error buffer to getCorrectedInstanceImpl, while the
		// two-argument form insists on a buffer to collect messages in.
		if (null == fieldsMetaData)
			throw new NullPointerException("fieldsMetaData cannot be null!");

		return getCorrectedInstanceImpl(fieldsMetaData, null);
	}

	@Override
	public RPTImportExportConfig getCorrectedInstance(
			IFieldsMetaData fieldsMetaData, StringBuffer errorBuffer) {
		if (null == fieldsMetaData)
			throw new NullPointerException("fieldsMetaData cannot be null!");
		if (null == errorBuffer)
			throw new NullPointerException("errorBuffer cannot be null!");

		return getCorrectedInstanceImpl(fieldsMetaData, errorBuffer);
	}

	@Override
	public RPTImportExportConfigCreator getConfigCreator() {
		// getCorrectedInstanceImpl obtains its builder from here, so a subclass can supply its own
		// creator.
		return new RPTImportExportConfigCreator();
	}

	@Override
	public Map<String, ValueStyle> getFieldNameToStyleMapping() {
		// These are read-only views over the stored maps, not copies, so later changes to the
		// underlying maps show through.
		return Collections.unmodifiableMap(fieldNameToStyleMapping);
	}

	@Override
	public Map<String, String> getFieldNameToFormatMapping() {
		return Collections.unmodifiableMap(fieldNameToFormatMapping);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// Delegates with a fresh StringBuilder, which is handed on to UtilityFunctions.readString.
		readExternal(in, new StringBuilder());
	}

	@Override
	public void readExternal(ObjectInput in, StringBuilder buffer)
			throws IOException, ClassNotFoundException {
		try {
			// Reads the XML text written by writeExternal, parses it and reruns convertFromXML on
			// this instance. Any failure, including validation errors from initialize, is rethrown
			// wrapped in IOException.
			convertFromXML(XMLData.valueOf(UtilityFunctions.readString(in, buffer)));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Serializes as the XML string from convertToXML, so a round trip keeps exactly what
		// convertToXML writes.
		UtilityFunctions.writeString(out, convertToXML().toString());
	}

	protected void convertFromXML(XMLData config) throws XMLException,
			BadConfigFileException {
		// Accepts either Config or TargetImportingConfig as the section to read; when neither is
		// found, the error names Config.
		XMLData configData = config.getDocumentPart(CFG_CONFIG_ELEMENT, true);

		if (configData == null)
			configData = config.getDocumentPart(CFG_TARGET_IMPORTING_CONFIG_ELEMENT,
					true);

		if (configData == null) {
			throw XMLException.createElementNotFound(CFG_CONFIG_ELEMENT);
		}

		convertContentFromXML(configData);
	}

	protected void convertContentFromXML(XMLData configData) throws XMLException,
			BadConfigFileException {
		// The attribute defaults to tab-comma, and each backslash-t pair in the text becomes a
		// real tab, so XML text of backslash, t and semicolon yields a tab followed by a
		// semicolon.
		String cellsDelimeter = configData.getAttributeStringValue(
				CFG_DELIMITER_ATTR, "\t,").replace(CFG_TAB_REPRESENTATION,
				CFG_TAB);
		String fieldNamesStr = configData
				.getAttributeStringValue(CFG_FIELD_NAMES_ATTR, "");
		// A missing fieldNames attribute yields an empty string, and a split with no names is
		// turned into null below.
		String[] fieldNames = Tokenizer.split(fieldNamesStr,
				CFG_FILED_NAMES_DEILIMITER);
		if (fieldNames.length == 0)
			fieldNames = null;

		String[] ignoredFieldNames = configData
				.getAttributeArrayValue(CFG_IGNORED_FIELD_NAMES_ATTR,
						CFG_FILED_NAMES_DEILIMITER, true, null);

		String orderStr = configData.getAttributeStringValue(
				CFG_SORT_BY_FIELDS_ATTR, null);
		// A missing sortByFields attribute gives null here, which is passed to
		// parseSortingConditionString with null as its second argument; initialize stores null for
		// an empty result.
		RPTSortingCondition[] sortingConditions = RPTSortingCondition
				.parseSortingConditionString(orderStr, null);

		boolean useFieldNamesAsColumnOrder = configData.getAttributeBooleanValue(
				CFG_FIELD_NAMES_AS_COLUMN_ORDER_ATTR, false);
		boolean areAllFieldNamesRequired = configData.getAttributeBooleanValue(
				CFG_REQUIRE_ALL_FIELDNAMES_ATTR, false);
		boolean areWarningsTreatedAsErrors = configData.getAttributeBooleanValue(
				CFG_TREAT_WARNINGS_AS_ERRORS_ATTR, false);
		boolean shouldValidateAllColumnNames = configData.getAttributeBooleanValue(
				CFG_VALIDATE_ALL_COLUMN_NAMES_ATTR, false);

		XMLData fieldNameMapping = configData.getDocumentPart(
				CFG_FIELD_NAME_MAPPING_ELEMENT, true);

		// Starts empty, so a config without FieldNameMapping still hands initialize the non-null
		// map it requires.
		Map<String, String> fieldNameMappings = new HashMap<String, String>();
		if (null != fieldNameMapping) {
			ISizedIterator<XMLData> nameMappingIt = fieldNameMapping
					.getDocumentPartsByTagName(CFG_FIELD_ELEMENT);
			// Both attributes are mandatory on each Field, and a missing one throws XMLException
			// naming the attribute and element. A repeated column name is logged and skipped by
			// putOnce, which keeps the first mapping.
			fieldNameMappings = new HashMap<String, String>(nameMappingIt.size());
			while (nameMappingIt.hasNext()) {
				XMLData nameMappingData = nameMappingIt.next();
				String fieldName = nameMappingData.getAttributeStringValue(
						CFG_FIELD_NAME_ATTR, null);
				if (null == fieldName)
					throw new XMLException(CFG_FIELD_NAME_ATTR, CFG_FIELD_ELEMENT);

				String columnName = nameMappingData.getAttributeStringValue(
						CFG_COLUMN_NAME_ATTR, null);
				if (null == columnName)
					throw new XMLException(CFG_COLUMN_NAME_ATTR, CFG_FIELD_ELEMENT);
				putOnce(fieldNameMappings, columnName, fieldName,
						"column-to-field mapping");
			}
		}

		Map<String, ValueStyle> fieldNameToStyleMap = new HashMap<String, ValueStyle>();
		Map<String, String> fieldNameToFormatMap = new HashMap<String, String>();
		XMLData valueMapping = configData.getDocumentPart(
				CFG_FIELD_VALUE_MAPPING_ELEMENT, true);
		// Same pattern as the name mapping: the maps default to empty, so initialize always
		// receives non-null maps.
		Map<String, IValueAliasesInfo> mapAliasesInfo = new HashMap<String, IValueAliasesInfo>();
		if (null != valueMapping) {
			ISizedIterator<XMLData> valMappingIt = valueMapping
					.getDocumentPartsByTagName(CFG_FIELD_ELEMENT);
			mapAliasesInfo = new HashMap<String, IValueAliasesInfo>(valMappingIt
					.size());
			while (valMappingIt.hasNext()) {
				XMLData valMappingData = valMappingIt.next();
				String fieldName = valMappingData.getAttributeStringValue(
						"name", null);
				if (fieldName == null)
					throw new XMLException("name", CFG_FIELD_ELEMENT);
				ISizedIterator<XMLData> valueIt = valMappingData
						.getDocumentPartsByTagName(CFG_VALUE_ELEMENT);
				// An alias table is created only when the Field has Value children, so a Field
				// with just a style or format adds no alias entry.
				if (valueIt.size() > 0) {
					putOnce(mapAliasesInfo, fieldName, new ValueAliasesInfo(
							valMappingData), "value mapping(s) for field");
				}
				String styleStr = valMappingData.getAttributeStringValue(
						CFG_STYLE_ATTR, null);
				ValueStyle style = null;
				if (styleStr != null)
					try {
						// Style text is upper-cased before the enum lookup, so exportStyle="value"
						// maps to ValueStyle.VALUE; an unknown name fails and is rethrown as
						// XMLException.
						style = ValueStyle.valueOf(styleStr.toUpperCase());
					} catch (Exception e) {
						throw new XMLException(e);
					}
				// Stored even when null; getValueStyle treats a null entry as VALUE.
				fieldNameToStyleMap.put(fieldName, style);
				String formatPattern = valMappingData.getAttributeStringValue(
						CFG_FORMAT_PATTERN_ATTR, null);
				if (formatPattern != null) {
					fieldNameToFormatMap.put(fieldName, formatPattern);
				}
			}
		}

		XMLData fixedColumnsConfig = configData.getDocumentPart(
				CFG_FIXED_COLUMNS_ELEMENT, true);

		String[] fixedColumnNames = null;
		int[] fixedColumnWidths = null;

		if (fixedColumnsConfig != null) {
			ISizedIterator<XMLData> fixedColumnsIt = fixedColumnsConfig
					.getDocumentPartsByTagName(CFG_COLUMN_ELEMENT);
			// Both arrays are sized from the iterator's count and filled in document order, so the
			// i-th Column element supplies name i and width i.
			fixedColumnNames = new String[fixedColumnsIt.size()];
			fixedColumnWidths = new int[fixedColumnsIt.size()];

			for (int i = 0; i < fixedColumnNames.length; ++i) {
				XMLData fixedColumnData = fixedColumnsIt.next();
				String column = fixedColumnData.getAttributeStringValue(
						"name", null);

				if (column == null)
					throw new XMLException("name", CFG_COLUMN_ELEMENT);

				// -1 serves as the not-present default, so a missing width, or one written as -1,
				// raises the missing-attribute XMLException. Any other value below 1, such as 0,
				// raises BadConfigFileException "column width 0 is illegal".
				int width = fixedColumnData.getAttributeIntegerValue(CFG_WIDTH_ATTR,
						-1);
				if (width == -1)
					throw new XMLException(CFG_WIDTH_ATTR, CFG_COLUMN_ELEMENT);

				if (width < 1) {
					// zero-width columns are not supported
					throw new BadConfigFileException("column width " + width
							+ " is illegal");
				}

				fixedColumnNames[i] = column;
				fixedColumnWidths[i] = width;
			}
		}

		XMLData defaultsSectionData = configData.getDocumentPart(
				"Defaults", false);

		IDefaulterRulesContainer preInstrumentResolvingDefaulterRules = null;

		// The shared XMLDefaulterRulesContainerConverter turns the Defaults section into rules,
		// with null as its first argument. A rule set with no rules becomes null, and a
		// DefaulterException is logged with the section text and rethrown as XMLException.
		if (defaultsSectionData != null) {
			try {
				preInstrumentResolvingDefaulterRules = XMLDefaulterRulesContainerConverter
						.getSharedInstance().convertFromXMLData(null,
								defaultsSectionData);
				if (0 == preInstrumentResolvingDefaulterRules.getRuleCount()) {
					preInstrumentResolvingDefaulterRules = null;
				}
			} catch (DefaulterException e) {
				GlobalSystem
						.getLogFacility()
						.error()
						.write(
								"Unable to create pre instrument resolving defaulter rules from provided config: "
										+ defaultsSectionData.stringValue(false));
				throw new XMLException(e);
			}
		}

		String headerRowPresentValue = configData.getAttributeStringValue(
				CFG_HEADER_ROW_PRESENT_ATTR, null);

		HeaderRowPresence headerRowPresence;

		// true and false are matched ignoring case; any other text, such as "yes", falls back to
		// AUTODETECT with a warning instead of failing.
		if (null == headerRowPresentValue)
			headerRowPresence = HeaderRowPresence.AUTODETECT;
		else if (headerRowPresentValue.equalsIgnoreCase("true"))
			headerRowPresence = HeaderRowPresence.PRESENT;
		else if (headerRowPresentValue.equalsIgnoreCase("false"))
			headerRowPresence = HeaderRowPresence.NOT_PRESENT;
		else {
			headerRowPresence = HeaderRowPresence.AUTODETECT;

			GlobalSystem.getLogFacility().warning().write(
					MessageFormat.format("Found bad value ''{0}'' for attribute: "
							+ "''{1}''", headerRowPresentValue,
							CFG_HEADER_ROW_PRESENT_ATTR));
		}

		Class<?> dataValidatorClass = null;

		String dataValidatorClassName = configData.getAttributeStringValue(
				CFG_DATA_VALIDATOR_ATTR, null);
		// The validator class is loaded by name, and any load failure becomes
		// BadConfigFileException; initialize then also checks that the class can be instantiated.
		if (dataValidatorClassName != null)
			try {
				dataValidatorClass = Class.forName(dataValidatorClassName);
			} catch (Exception e) {
				throw new BadConfigFileException(e);
			}

		// For fixed-width layouts the delimiter is replaced by an empty string, which initialize
		// turns back into tab-comma, so a fixed-width config never keeps a delimiter taken from
		// the XML.
		initialize(headerRowPresence,
				(null == fixedColumnNames) ? cellsDelimeter : "",
				fieldNameMappings, mapAliasesInfo, fieldNameToStyleMap,
				fieldNameToFormatMap, fieldNames, ignoredFieldNames,
				sortingConditions, fixedColumnNames, fixedColumnWidths,
				useFieldNamesAsColumnOrder, areAllFieldNamesRequired,
				areWarningsTreatedAsErrors, shouldValidateAllColumnNames,
				preInstrumentResolvingDefaulterRules, dataValidatorClass,
				configData.getDocumentPart(CFG_DATA_VALIDATOR_CONFIG_ELEMENT, true),
				configData.getAttributeStringValue(CFG_COMMENT_PREFIX_ATTR, null),
				configData.getAttributeIntValue(CFG_MAX_NUMBER_OF_RECORDS_ATTR, 0),
				configData.getAttributeStringValue(CFG_DIR_TO_MOVE_BAD_FILES_TO_ATTR,
						null),
				configData.getAttributeStringValue(CFG_DIR_TO_MOVE_GOOD_FILES_TO_ATTR,
						null));
	}

	protected void initialize(HeaderRowPresence headerRowPresent,
			String cellsDelimeter, Map<String, String> fieldNameToColumn,
			Map<String, IValueAliasesInfo> fieldToValueAliasesInfo,
			Map<String, ValueStyle> fieldNameToStyle,
			Map<String, String> fieldNameToFormat, String[] fieldNames,
			String[] ignoredFieldNames, RPTSortingCondition[] sortingOrder,
			String[] fixedColumnNames, int[] fixedColumnWidths,
			boolean useFieldNamesAsColumnOrder, boolean areAllFieldNamesRequired,
			boolean areWarningsTreatedAsErrors,
			boolean shouldValidateAllColumnNames,
			IDefaulterRulesContainer defaulterRules, Class<?> dataValidatorClass,
			XMLData dataValidatorConfig, String commentPrefix,
			int maxNumberOfRecords, String dirToMoveBadFilesTo,
			String dirToMoveGoodFilesTo) {
		// Empty arrays are turned into null first, so every later check and getter sees absent
		// lists as null and never as zero-length arrays.
		if (UtilityFunctions.isEmpty(fieldNames))
			fieldNames = null;

		if (UtilityFunctions.isEmpty(ignoredFieldNames))
			ignoredFieldNames = null;

		if (UtilityFunctions.isEmpty(fixedColumnNames))
			fixedColumnNames = null;

		if (areWidthsEmpty(fixedColumnWidths))
			fixedColumnWidths = null;

		if (null == headerRowPresent)
			throw new NullPointerException("headerRowPresent cannot be null");

		if (null == fieldNameToColumn)
			throw new NullPointerException("fieldNameToColumn cannot be null");

		if (null == fieldToValueAliasesInfo)
			throw new NullPointerException(
					"fieldToValueAliasesInfo cannot be null");

		if (null == fieldNameToStyle)
			throw new NullPointerException("fieldNameToStyle cannot be null");

		if (null == fieldNameToFormat)
			throw new NullPointerException("fieldNameToFormat cannot be null");

		// Names and widths must be both present or both absent, and of equal length; for example,
		// two names with three widths are rejected, and the message shows both arrays.
		if (((null == fixedColumnNames) != (null == fixedColumnWidths))
				|| ((null != fixedColumnNames) && (fixedColumnNames.length != fixedColumnWidths.length)))
			throw new IllegalArgumentException(
					"fixed column names and fixed column widths should have equal size; fixed column names: "
							+ UtilityFunctions.objectArrayToString(fixedColumnNames)
							+ ", fixed column widths: "
							+ UtilityFunctions.intArrayToString(fixedColumnWidths));

		// Ordering columns by field names needs field names. Requiring all field names is allowed
		// when either field names or a fixed-width layout supplies them. Both failures are
		// reported as NullPointerException.
		if (null == fieldNames && useFieldNamesAsColumnOrder)
			throw new NullPointerException(
					"fieldNamesAsColumnOrder cannot be \"true\" while fieldNames is empty.");

		if (null == fieldNames && null == fixedColumnNames
				&& areAllFieldNamesRequired)
			throw new NullPointerException(
					"requireAllFieldNames cannot be \"true\" while fieldNames is empty.");

		if (null != dataValidatorClass) {
			try {
				// Creates one throwaway instance only to prove that newInstance can build the
				// class, which needs an accessible no-argument constructor; any failure becomes
				// IllegalArgumentException.
				dataValidatorClass.newInstance();
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
		}

		// null means no comment prefix at all, while an empty prefix is refused.
		if (null != commentPrefix && commentPrefix.length() == 0) {
			throw new IllegalArgumentException("Comment prefix cannot be empty");
		}

		this.headerRowPresence = headerRowPresent;
		this.delimiter = (cellsDelimeter == null || cellsDelimeter.length() == 0) ? "\t,"
				: cellsDelimeter;
		// Keys and values are trimmed, so " Px " mapped to " Price" becomes Px mapped to Price; if
		// trimming makes two keys equal, putOnce logs the second and keeps only one.
		this.columnToFieldMapping = trimColumnToFieldMapping(fieldNameToColumn);
		this.fieldToColumnMapping = new HashMap<String, String>();
		// Builds the reverse lookup used by getColumnName from the trimmed map.
		for (Entry<String, String> entry : this.columnToFieldMapping.entrySet()) {
			if (!this.fieldToColumnMapping.containsKey(entry.getValue())) {
				this.fieldToColumnMapping.put(entry.getValue(), entry.getKey());
			}
		}
		this.fieldToAliasToValueMappings = fieldToValueAliasesInfo;
		// Runs after columnToFieldMapping is set, because the duplicate check also looks up each
		// name as a column and tests its mapped field against the same list.
		checkNoDuplicateFields(fieldNames, "field name(s)",
				this.columnToFieldMapping);
		this.fieldNames = fieldNames;
		this.ignoredFieldNames = ignoredFieldNames;
		this.sortingOrder = (!UtilityFunctions.isEmpty(sortingOrder)) ? sortingOrder
				: null;
		this.fixedColumnNames = fixedColumnNames;
		checkNoDuplicateFields(fixedColumnNames, "column name(s)",
				this.columnToFieldMapping);
		this.fixedColumnWidths = fixedColumnWidths;
		this.useFieldNamesAsColumnOrder = useFieldNamesAsColumnOrder;
		this.areAllFieldNamesRequired = areAllFieldNamesRequired;
		this.areWarningsTreatedAsErrors = areWarningsTreatedAsErrors;
		this.shouldValidateAllColumnNames = shouldValidateAllColumnNames;
		this.fieldNameToStyleMapping = fieldNameToStyle;
		this.fieldNameToFormatMapping = fieldNameToFormat;
		this.dataValidatorClass = dataValidatorClass;
		this.dataValidatorConfig = dataValidatorConfig;
		// An empty rule set is not stored; defaulterRules is assigned only when it holds at least
		// one rule.
		if (null != defaulterRules && 0 != defaulterRules.getRuleCount())
			this.defaulterRules = defaulterRules;
		this.commentPrefix = commentPrefix;
		this.maxNumberOfRecords = maxNumberOfRecords;
		// Directory paths are trimmed, and a blank path is stored as null, so a value of only
		// spaces means no move.
		if (dirToMoveBadFilesTo != null) {
			dirToMoveBadFilesTo = dirToMoveBadFilesTo.trim();
			if (dirToMoveBadFilesTo.length() == 0) {
				dirToMoveBadFilesTo = null;
			}
		}
		this.dirToMoveBadFilesTo = dirToMoveBadFilesTo;
		if (dirToMoveGoodFilesTo != null) {
			dirToMoveGoodFilesTo = dirToMoveGoodFilesTo.trim();
			if (dirToMoveGoodFilesTo.length() == 0) {
				dirToMoveGoodFilesTo = null;
			}
		}
		this.dirToMoveGoodFilesTo = dirToMoveGoodFilesTo;
	}

	protected RPTImportExportConfig getCorrectedInstanceImpl(
			IFieldsMetaData fieldsMetaData, StringBuffer errorBuffer) {
		// Works against the supplied field metadata; errorBuffer is null when called from the
		// one-argument getCorrectedInstance.
		RPTImportExportConfigCorrector correct = new RPTImportExportConfigCorrector(
				fieldsMetaData);

		String[] correctFieldNames = null;

		// Field names are corrected with the ignored names passed along, and problems are reported
		// under "Incorrect field name".
		if (null != this.fieldNames)
			correctFieldNames = correct.correctFieldNamesVerbose(this.fieldNames,
					this.ignoredFieldNames, errorBuffer, "Incorrect field name");

		String[] correctIgnoredFieldNames = this.ignoredFieldNames;
		// Ignored names are corrected against themselves with no error buffer and no message
		// prefix.
		if (null != this.ignoredFieldNames)
			correctIgnoredFieldNames = correct.correctFieldNamesVerbose(
					this.ignoredFieldNames, this.ignoredFieldNames, null, null);

		String[] correctFixedColumnNames = null;
		int[] correctFixedColumnWidths = null;

		// Widths are corrected from the original column names, not the corrected ones, using the
		// same ignored names.
		if (null != this.fixedColumnNames) {
			correctFixedColumnNames = correct.correctFieldNamesVerbose(
					this.fixedColumnNames, this.ignoredFieldNames, errorBuffer,
					"Incorrect fixed column name");
			correctFixedColumnWidths = correct.correctFixedColumnWidths(
					this.fixedColumnNames, this.ignoredFieldNames,
					this.fixedColumnWidths);
		}

		// Both mappings go through the corrector with their own message prefixes, and the results
		// replace the originals in the new config.
		Map<String, String> correctColumnToField = correct
				.correctObjectToFieldMappingVerbose(this.columnToFieldMapping,
						errorBuffer, "Column-to-field mapping(s) for incorrect field");

		Map<String, IValueAliasesInfo> correctFieldToAlias = correct
				.correctFieldToObjectMappingVerbose(
						this.fieldToAliasToValueMappings, errorBuffer,
						"Value mapping(s) for incorrect field");

		Set<String> keysToRemove = new HashSet<String>();

		// Each field's alias table is corrected and written back into the corrected map. Tables
		// left empty are collected for removal, and non-empty ones are checked for ambiguous value
		// descriptions.
		for (Map.Entry<String, IValueAliasesInfo> e : correctFieldToAlias
				.entrySet()) {
			String fieldName = e.getKey();
			IValueAliasesInfo valueAliasesInfo = correct
					.correctFieldValueAliasesVerbose(fieldName, e.getValue(),
							errorBuffer, "Incorrect value");

			if (valueAliasesInfo.isEmpty())
				keysToRemove.add(fieldName);
			else {
				e.setValue(valueAliasesInfo);
				correct.checkForAmbiguousValueDescriptions(fieldName, e.getValue(),
						errorBuffer, "Ambiguous value description");
			}
		}

		// Removal waits until the loop ends, so the map is not changed while its entry set is
		// being iterated.
		if (keysToRemove.size() > 0) {
			for (String key : keysToRemove) {
				correctFieldToAlias.remove(key);
			}
		}

		// The creator starts from all of this config's settings through set(this); the corrected
		// pieces then replace their originals, and get() builds the new instance.
		RPTImportExportConfigCreator rowsCreator = getConfigCreator();

		rowsCreator.set(this);
		rowsCreator.setColumnToFieldName(correctColumnToField);
		rowsCreator.setFieldNames(correctFieldNames);
		rowsCreator.setFieldToAliasToValue(correctFieldToAlias);
		rowsCreator.setIgnoredFieldNames(correctIgnoredFieldNames);
		rowsCreator.setFixedColumnNames(correctFixedColumnNames);
		rowsCreator.setFixedColumnWidths(correctFixedColumnWidths);

		return rowsCreator.get();
	}

	/**
	 * Overridable, so subclasses can describe their rules differently in toString.
	 */
	protected String rulesToString() {
		return "\nDefaulter rules container: " + this.defaulterRules;
	}

	private void appendDelimiterDescription(StringBuilder buf) {
		for (int i = 0; i < this.delimiter.length(); i++) {
			if (i > 0)
				buf.append(", ");

			switch (this.delimiter.charAt(i)) {
			case ',':
				buf.append("COMMA");
				break;
			case '\t':
				buf.append("TAB");
				break;
			case ' ':
				buf.append("SPACE");
				break;
			default:
				char c = this.delimiter.charAt(i);
				buf.append("'").append(c).append("'").append("(\\u");
				// The Formatter writes straight into buf, appending the zero-padded hex code
				// between the parentheses.
				new Formatter(buf).format("%04x", (int) c);
				buf.append(")");
			}
		}
	}

	/**
	 * Null and zero-length width arrays both count as empty.
	 */
	private static boolean areWidthsEmpty(int[] widths) {
		return widths == null || widths.length == 0;
	}

	private static void checkNoDuplicateFields(String[] fieldNames,
			String varname, Map<String, String> columnToField) {
		// Checks a name list for case-insensitive repeats and for names whose column mapping
		// points at another name in the same list; empty names are skipped.
		if (null == fieldNames)
			return;

		Set<String> duplicates = new HashSet<String>();

		for (int i = 0; i < fieldNames.length; ++i) {
			String fieldName = fieldNames[i];

			if (fieldName.isEmpty())
				continue;

			// blank the current entry so the lookups only find other occurrences
			fieldNames[i] = null;

			// The current slot is null during both lookups and restored afterwards, so the
			// caller's array ends unchanged. For example, {"Px","Price"} with Px mapped to Price
			// reports "Price (mapped from Px)", and {"Id","ID"} reports both names.
			if (0 <= UtilityFunctions.indexOfInStringArrayIgnoreCase(fieldName,
					fieldNames)) {
				duplicates.add(fieldName);
			}

			String mappedFieldName = columnToField.get(fieldName);

			if (null != mappedFieldName
					&& 0 <= UtilityFunctions.indexOfInStringArrayIgnoreCase(
							mappedFieldName, fieldNames)) {
				duplicates.add(mappedFieldName + " (mapped from " + fieldName + ")");
			}

			fieldNames[i] = fieldName;
		}

		// All duplicates are collected before failing, so one IllegalArgumentException lists every
		// repeat.
		if (false == duplicates.isEmpty()) {
			throw new IllegalArgumentException("found duplicate " + varname + ": "
					+ UtilityFunctions.listToString(duplicates, ", ", null));
		}
	}

	private static Map<String, String> trimColumnToFieldMapping(
			Map<String, String> columnToFieldMapping) {
		// The result is read-only; initialize stores it as columnToFieldMapping.
		Map<String, String> res = new HashMap<String, String>(columnToFieldMapping
				.size());

		for (Entry<String, String> entry : columnToFieldMapping.entrySet()) {
			putOnce(res, entry.getKey().trim(), entry.getValue().trim(),
					"column-to-field mapping");
		}

		return Collections.unmodifiableMap(res);
	}

	/**
	 * Inserts only when the key is absent and returns true. Otherwise it keeps the first value,
	 * returns false and logs a warning such as "Rejecting column-to-field mapping 'Px' -> 'Cost'
	 * as 'Px' is already mapped to 'Price'!". The new value is left out of the message when it is
	 * a Map.
	 */
	private static <Key, Value> boolean putOnce(Map<Key, Value> map, Key key,
			Value value, String description) {
		boolean res = false;
		if (!map.containsKey(key)) {
			map.put(key, value);
			res = true;
		} else {
			StringBuffer msg = new StringBuffer(128);
			msg.append("Rejecting ").append(description).append(" '").append(key);
			if (!(value instanceof Map)) {
				msg.append("' -> '").append(value).append("'");
			}
			msg.append(" as ").append("'").append(key).append("'").append(
					" is already mapped to ").append("'").append(map.get(key)).append(
					"'!");
			GlobalSystem.getLogFacility().warning().write(msg);
		}
		return res;
	}
}
