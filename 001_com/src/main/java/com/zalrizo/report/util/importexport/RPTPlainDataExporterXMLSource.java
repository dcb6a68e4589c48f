/*
 * Writes report records as text, either through the base exporter's delimited output or, when the
 * config lists fixed column names, as space-padded fixed-width columns. In fixed-width mode,
 * writeHeader and writeFieldValues share a list of widths. buildFixedColumnWidths fills that list
 * once, on the first write, in the order of getFieldNames. Each cell value comes from getValue,
 * which reads the record's numeric or string value and then applies a configured value alias, the
 * metadata description or a number format pattern. Format helpers are built on demand for each
 * field id and cached in formatPatternHelpers; a field with no usable pattern falls back to the
 * helper of the default field for its type.
 */
package com.zalrizo.report.util.importexport;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.report.util.importexport.formathelpers.IRPTImportExportFormatPatternHelper;
import com.zalrizo.report.util.importexport.formathelpers.RPTImportExportFormatPatternHelperNotSupportedForFieldException;
import com.zalrizo.report.util.importexport.formathelpers.RPTImportExportFormatPatternHelperUtils;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.IntArrayList;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.ValueStyle;
import com.zalrizo.util.metadata.DefaultFields;
import com.zalrizo.util.value.Value;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

class RPTPlainDataExporterXMLSource extends RPTPlainDataExporter {

	//----------------------------------------------------------------------------
	//                             Variable definition
	//----------------------------------------------------------------------------
	
	protected IFieldsMetaData fieldsMetaData_;
    private IRPTImportExportConfig config;
    /**
     * Cache of format helpers keyed by field id. A null entry is stored deliberately, so a field
     * with no usable pattern is resolved only once instead of on every value.
     */
    private Map<String, IRPTImportExportFormatPatternHelper> formatPatternHelpers =
        new HashMap<String, IRPTImportExportFormatPatternHelper>();
    /**
     * Non-null only in fixed-width mode. This null test is what makes writeHeader and
     * writeFieldValues choose between padding and the base class output.
     */
    private IntArrayList fixedColumnWidths;
    /**
     * Guards buildFixedColumnWidths so widths are appended only once; a second pass would add a
     * second set of widths to the same list.
     */
    private boolean fixedColumnWidthsBuilt;

    //----------------------------------------------------------------------------
    //                             Constructors definition
    //----------------------------------------------------------------------------

	public RPTPlainDataExporterXMLSource(final IRPTImportExportConfig config, final boolean reportHasAttribute, 
			                             final IFieldsMetaData fieldsMetaData, final Map<String, String> userVariables) {
		// A header row is written when the config says PRESENT, or when it says AUTODETECT and the
		// report has an attribute; in every other case it is left out. A null field-name list
		// reaches the base class as an empty array.
		super(adjustConfigFieldNames(config), config.getSortingOrder(), config.getDelimiter(), 
		        config.getHeaderRowPresence() == IRPTImportExportConfig.HeaderRowPresence.PRESENT
				|| (config.getHeaderRowPresence() == IRPTImportExportConfig.HeaderRowPresence.AUTODETECT
						&& reportHasAttribute), userVariables);
		this.fieldsMetaData_ = fieldsMetaData;
		this.config = config;
		String[] fixedColumnNames = this.config.getFixedColumnNames();
		if (fixedColumnNames != null)
			this.fixedColumnWidths = new IntArrayList();
	}

	private void buildFixedColumnWidths() {
		String[] fixedColumnNames = this.config.getFixedColumnNames();
		if (fixedColumnNames != null && !fixedColumnWidthsBuilt) {
			fixedColumnWidthsBuilt = true;
			// Configured widths, matched to fixedColumnNames by array index.
			int[] fixedColumnWidths = this.config.getFixedColumnWidths();
			// Widths are kept in the same order as the exported field names, so writeHeader and
			// writeFieldValues can look them up by column position. They are built on first
			// write, once the base class has settled the field list.
			for (Object fname : getFieldNames()) {
				// A negative index means the field is not among the configured fixed columns.
				int index = UtilityFunctions.indexOfInArray(fname, fixedColumnNames);
				if (index >= 0)
					this.fixedColumnWidths.add(fixedColumnWidths[index]);
				else {
				    appendError("Fixed column width info is missed for field "+fname+". Used default.");
					// The fallback width is the name length plus one. For example, a field named
					// price gets width 6, which leaves one space after the name.
					this.fixedColumnWidths.add(fname.toString().length() + 1);					
				}
			}
		}
	}

	//----------------------------------------------------------------------------
    //                             Static functions definition
    //----------------------------------------------------------------------------

    // if no field names have been specified, all fields will be exported
    protected static String[] adjustConfigFieldNames(final IRPTImportExportConfig config) {
        String[] fieldNames = config.getFieldNames();
        if (fieldNames == null) {
            fieldNames = EmptyArrays.STRING_ARRAY;
            GlobalSystem.getLogFacility().warning().write(
            		"Attribte \"fieldNames\" is not specified or empty -- exporting all fields");
        }
        return fieldNames;
    }

    //----------------------------------------------------------------------------
    //                                Functions definition
    //----------------------------------------------------------------------------

	protected void writeHeader(Writer out) throws IOException {
		// Columns are written back to back with no delimiter, so only the padding separates them.
		// The loop writes no line end.
		if (fixedColumnWidths != null) {
			buildFixedColumnWidths();
			int w = getFieldNames().size();
			for (int i = 0; i < w; i++) {
				// Uses the raw field name, not the configured column name that getFieldNameString
				// gives.
				String field = getFieldNames().get(i).toString();
				// Example: width 8 and name qty give filllen 5, so qty is followed by five spaces.
				// A width equal to the name length adds nothing.
				int filllen = fixedColumnWidths.get(i) - field.length();
				if (filllen > 0) {
					char[] pad = new char[filllen];
					Arrays.fill(pad, ' ');
					field = field + String.valueOf(pad);
				} else if (filllen < 0) {
					// A name longer than its width is kept whole, reported and followed by one
					// space, which pushes every later column to the right.
					appendError("The length of field name '"+field+"' is greater than fixed column width.");
					field = field + " ";
				}
				out.write(field);
			}
		} else {
			super.writeHeader(out);
		}
	}
	
	protected void writeFieldValues(IRPTRecord record, Writer out)
			throws IOException {
		if (fixedColumnWidths != null) {
			buildFixedColumnWidths();
			// Position i indexes both the context indices and the widths, so
			// getFieldContextIndices must follow the order of getFieldNames.
			int l = getFieldContextIndices().length;
			for (int i = 0; i < l; i++) {
				String value = preprocessStringBeforeWriting(getValue(record,
						getFieldContextIndices()[i]));
				// getValue returns null for a field that is missing from the record context; such
				// a field is written as an empty padded cell.
				if (value == null)
					value = "";
				int filllen = fixedColumnWidths.get(i) - value.length();
				if (filllen > 0) {
					char[] pad = new char[filllen];
					Arrays.fill(pad, ' ');
					value = value + String.valueOf(pad);
				} else if (filllen < 0) {
				    // As in writeHeader, an overlong value is written whole, followed by a single
				    // space.
				    appendError("The length of "+getFieldNames().get(i)+" field value '"+value+"' is greater than fixed column width.");
					value = value + " ";
				}
				out.write(value);
			}
		} else {
			super.writeFieldValues(record, out);
		}
	}
	
	/**
	 * Maps the field name at position i to the column name configured for it.
	 */
	protected String getFieldNameString(int i) {
		return config.getColumnName(getFieldNames().get(i).toString());
	}
	
	protected String getValue(IRPTRecord record, int ctxFieldIndex) {
		String value = null;
		// A negative index means the field is absent from this record's context, and the result
		// stays null.
		if (ctxFieldIndex >= 0) {
			IRPTRecordContext recordContext = record.getRecordContext();
			String fieldId = recordContext.getFieldIdentifierAt(ctxFieldIndex).toString();
			boolean isNumeric = recordContext.isFieldNumericAt(ctxFieldIndex);

			if (isNumeric) {
				double dv = record.getNumericFieldValueAt(ctxFieldIndex);
				// NaN becomes an empty string unless an alias is configured for the literal NaN.
				// In that case it is converted like any other number, so the alias lookups below
				// can replace it.
				if (Double.isNaN(dv)
						&& (config.getFieldValueAlias(fieldId, "NaN") == null))
					value = "";
				else
				value = Value.convertNumericValueToString(dv, recordContext.getFieldTypeAt(ctxFieldIndex),
						null, false, false);
			} else {
				// A string field that is not set in the record yields an empty string rather than
				// its stored value.
				value = RPTUtilityFunctions.isFieldSetInRecordAt(record, ctxFieldIndex) ?
						record.getStringFieldValueAt(ctxFieldIndex) : "";
			}

			IFieldMetaData fm = fieldsMetaData_.getFieldMetaDataById(fieldId);
			// Without metadata only the value alias can apply; description style and format
			// patterns are skipped.
			if (fm == null) {
				GlobalSystem.getLogFacility().warning().write("Metadata for field " + fieldId + " is not found");
				String fval = config.getFieldValueAlias(fieldId, value);
				if (fval != null)
					value = fval;
			} else {
				ValueStyle vstyle = config.getValueStyle(fieldId);
				// Precedence: an alias of the raw value wins, then DESCRIPTION style, then the
				// numeric format pattern. Only one of these branches runs.
				String falias = config.getFieldValueAlias(fieldId, value);
				if (falias != null)
					value = falias;
				else
				if (vstyle == ValueStyle.DESCRIPTION) {
					// The description is then aliased as well, so an alias may be keyed by the
					// description text.
					value = getDescriptionOrValue(value, fm);
					String fval = config.getFieldValueAlias(fieldId, value);
					if (fval != null)
						value = fval;
				} else 
				if (isNumeric) {
					IRPTImportExportFormatPatternHelper formatHelper =
						getFormatPatternHelper(fieldId, fm);
					if (formatHelper != null) {
						// The double is read again because the helper formats the number, not the
						// converted string. NaN gives an empty cell, and its alias is looked up
						// under NaN_STR.
						final double dv = record.getNumericFieldValueAt(ctxFieldIndex);
						value = (!Double.isNaN(dv)) ? formatHelper.format(dv) : "";
						String fval = config.getFieldValueAlias(fieldId,
								(!Double.isNaN(dv)) ? value : RPTPlainDataExporter.NaN_STR);
						if (fval != null)
							value = fval;
					}
				}
			}
		}
		return value;
	}
    
    private IRPTImportExportFormatPatternHelper getFormatPatternHelper(String fieldId, IFieldMetaData fm) {
    	IRPTImportExportFormatPatternHelper formatPatternHelper;
    	// Uses containsKey rather than a null check, so a cached null helper counts as already
    	// resolved.
    	if (formatPatternHelpers.containsKey(fieldId)) {
        	formatPatternHelper = formatPatternHelpers.get(fieldId);
        } else {
            formatPatternHelper = buildFormatPatternHelper(fieldId, fm);
            if (formatPatternHelper == null) {
                // The field has no pattern of its own, so this falls back to the default field for
                // its metadata type, whose helper is built once and shared. For example, two
                // numeric fields of the same type without patterns both get that default field's
                // helper, or both get null.
                String defaultFieldNameByType = DefaultFields.getDefaultFieldNameByType(fm.getType());
                if (!formatPatternHelpers.containsKey(defaultFieldNameByType))
                    formatPatternHelpers.put(defaultFieldNameByType, buildFormatPatternHelper(
                        defaultFieldNameByType, DefaultFields.getDefaultFieldMetadata(defaultFieldNameByType)));
                formatPatternHelper = formatPatternHelpers.get(defaultFieldNameByType);
            }
            formatPatternHelpers.put(fieldId, formatPatternHelper);
        }
        return formatPatternHelper;
    }

	private String getDescriptionOrValue(String value, IFieldMetaData fm) {
		Object dvalue = fm.getValueDescription(value); 
		// The description replaces the value only when it maps back to exactly one value, so a
		// description shared by several values keeps the raw value.
		return (dvalue != null  &&  fm.getValueCountForDescription(dvalue) == 1) ? dvalue.toString() : value;
	}

    private IRPTImportExportFormatPatternHelper buildFormatPatternHelper(String fieldId, IFieldMetaData fm) {
        // A missing pattern, or one that fails to build, gives null, which getFormatPatternHelper
        // takes as the cue to try the type default.
        String formatPattern = config.getFormatPattern(fieldId);
        if (formatPattern != null) {
            try {
            	return RPTImportExportFormatPatternHelperUtils.createFormatPatternHelper(fm, formatPattern,
                        false, false);
            } catch (RuntimeException e) {
                // An unsupported field type and a malformed pattern produce different warnings. In
                // both cases the pattern is skipped and null is returned.
                String wrnText = e instanceof RPTImportExportFormatPatternHelperNotSupportedForFieldException
                    ? "Pattern '" + formatPattern + "' for field '" + fieldId + 
                    	"' is ignored (field type is not applicable)."
                    : "Invalid pattern '" + formatPattern + "' for field '" + fieldId + "': " + e.getMessage();
                GlobalSystem.getLogFacility().warning().write(wrnText);
            }
        }
        return null;
    }
}
