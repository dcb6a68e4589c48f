package com.zalrizo.report.util.importexport;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.tree.event.RPTTreeEvent;
import com.zalrizo.report.util.RPTRecordComparator;
import com.zalrizo.report.util.RPTSortingCondition;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.IntArrayList;
import com.zalrizo.util.value.Value;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Collects the records of a report, sorts them once the last state event arrives, and writes each
 * one as a delimited line.
 */
class RPTPlainDataExporter implements IRPTAdvancedDataExporter {
	protected static final String NaN_STR = "NaN";

	protected static Map<String, String> DFLT_REPLACEMENTS_MAP; // default map for string processing
	
	protected static final char DEFAULT_DELIMITER = ',';

	protected static final String LINE_SEPARATOR = System.getProperty( "line.separator", "\n" );
	
	private List<Object> fieldIdentifiers = new ArrayList<Object>();
	private int[] fieldContextIndices = null;
	private List<String> errorMessages = new ArrayList<String>();
	private int recordsExported = 0;	
	protected char delimiter_;
	protected boolean isHeaderNeeds_;
	protected Map<String, String> replacementsMap_;
	protected RPTSortingCondition[] sortConditions_;
	protected List<IRPTRecord> recordsList_;

	// creates the exporter for the defined set of fields
	public RPTPlainDataExporter(final String[] fieldNames, RPTSortingCondition[] sortConditions, String delimiter, boolean isHeaderNeeds, final Map<String, String> replacementsMap) {
		// Only the first character of the delimiter is used; a null or empty delimiter gives a
		// comma.
		delimiter_ = ( delimiter == null || delimiter.isEmpty() ) ? DEFAULT_DELIMITER : delimiter.charAt( 0 );
		isHeaderNeeds_ = isHeaderNeeds;
		for (int i = 0; i < fieldNames.length; i++) {
			// Field names are trimmed, so " a " and "a" refer to the same field.
			fieldIdentifiers.add(fieldNames[i].trim()) ;
		}
		replacementsMap_ = replacementsMap;
		
		sortConditions_ = sortConditions;
	}
	
	public void printStat(Writer statWriter) throws IOException {
		for( String errMsg: errorMessages ) {
			statWriter.write( errMsg );
			statWriter.write( LINE_SEPARATOR );
		}
		statWriter.write( recordsExported + " records were exported." + LINE_SEPARATOR );
		statWriter.flush();
	}
	
	public void exportEventData(RPTEvent event, Writer writer_) throws IOException {
		IRPTRecord rec = null;
		
		if( event instanceof RPTTreeEvent) {
			rec = ((RPTTreeEvent) event).getSubtreeRoot();
		} else if (event instanceof RPTRecordEvent) {
			rec = ((RPTRecordEvent) event).getNewRecord();
		}
		
		// The rec value is null for any other event type, so that case fails here.
		initFieldsFromContext(writer_, rec.getRecordContext());

		if (recordsList_ == null) 
			recordsList_ = new ArrayList<IRPTRecord>(10);
		recordsList_.add(rec);
	}

	public void onLastStateEventReceived(Writer writer) throws IOException {
		if (recordsList_ == null) 
			return;
		
        // The sort conditions are the ones already checked against the record context in
        // initFieldsFromContext.
        Collections.sort(recordsList_, new RPTRecordComparator(sortConditions_));

        for(IRPTRecord record : recordsList_) {
            writeFieldValues(record, writer);
            writer.write(LINE_SEPARATOR);
            writer.flush();
            recordsExported++;
        }
        // Clearing the buffer means a second last state event writes nothing again.
        recordsList_.clear();
	}

	protected List<Object> getFieldNames() {
		return fieldIdentifiers;
	}

	protected int[] getFieldContextIndices() {
		return fieldContextIndices;
	}
	
	private void initFieldsFromContext(Writer writer, IRPTRecordContext ctx) throws IOException {
		// The field indices are resolved only once, from the first record's context, and that
		// context is used for every later record.
		if (fieldContextIndices == null) {
			// If no field identifiers were given, all fields of the record context are exported.
			final boolean noFieldIdsAdded = fieldIdentifiers.isEmpty();

			if (noFieldIdsAdded) {
				// Numeric and string field counts are added, so this assumes the context indexes
				// all fields in 0..count-1.
				final int numFields = ctx.getNumericFieldCount() + ctx.getStringFieldCount();
				for (int idx = 0; idx < numFields; ++idx) {
					fieldIdentifiers.add(ctx.getFieldIdentifierAt(idx));
				}
			}
			
			IntArrayList idxList = new IntArrayList();
			for (Iterator<Object> iter = fieldIdentifiers.iterator(); iter.hasNext();) {
				Object nm = iter.next();
				int idx = ctx.getFieldIndex(nm);
				if (idx >= 0) {
					idxList.add(idx);
				} else {
					// Unknown fields are removed so that the header names stay in line with the
					// resolved indices.
					iter.remove();
					appendError("Field name '" + nm + "' not found in report");
				}
			}
			
			fieldContextIndices = idxList.toArray();
			
			if (sortConditions_ != null && sortConditions_.length > 0) {
                List<RPTSortingCondition> validSortCondsList = new ArrayList<RPTSortingCondition>(sortConditions_.length);

                // check sort order conditions for the validity and ignore non-valid definitions
                for(RPTSortingCondition cond : sortConditions_) {
                    if (ctx.getFieldIndex(cond.getFieldName()) >= 0) {
                        validSortCondsList.add(cond);
                    } else {
                        appendError("Sort-by field name '" + cond.getFieldName() + "' not found in report -- ignoring");
                    }
                }

                // The array is replaced only when some condition was dropped, so the caller's
                // array stays in use otherwise.
                if (sortConditions_.length != validSortCondsList.size()) {
                    sortConditions_ = validSortCondsList.toArray(new RPTSortingCondition[validSortCondsList.size()]);
                }
            }
			
			// The header is written at the time the first record arrives, before any record line,
			// because lines are written only later.
			if (isHeaderNeeds_) {
				writeHeader(writer);
				writer.write(LINE_SEPARATOR);
				writer.flush();
			}
		}
	}
	
	/**
	 * Method for writing an original header of report fields names
	 * @param writer	the report writer
	 */
	protected void writeHeader(Writer writer) throws IOException {
		int n = fieldIdentifiers.size();
		for (int idx = 0; idx < n; ++idx) {
			writer.write(getFieldNameString(idx));
			if (idx + 1 < n) {
				// No delimiter is written after the last name, so a line holds n-1 delimiters for
				// n fields.
				writer.write(delimiter_);
			}
		}
	}
	
	/** Callback that uses context specific methods to retrieve string representation of
	 * field name at specified index
	 * @param idx the number of field name to retrieve
	 * @return string representation of field name.
	 */
	protected String getFieldNameString(int idx) {
		return fieldIdentifiers.get(idx).toString();
	}

	/** Callback that uses context specific methods to retrieve string representation of
	 * field value at specified index        
	 * @param rec current report record
	 * @param iFld index of field to retrieve (a negative index gives null)
	 * @return string representation of field value.
	 */
	protected String getValue(IRPTRecord rec, int iFld) {
        String value = null;
        // An unset field gives null, which is written as an empty cell.
        if(iFld >= 0 && 
           RPTUtilityFunctions.isFieldSetInRecordAt(rec, iFld)) {
            if(rec.getRecordContext().isFieldNumericAt(iFld)) {
            	// convert any field of numeric type into the string representation
                double v = rec.getNumericFieldValueAt(iFld); 
                value = Value.convertNumericValueToString(v, rec.getRecordContext().getFieldTypeAt(iFld), null, false, false);
            }
            else {
                // it is already a string, so no conversion is needed
                value = rec.getStringFieldValueAt(iFld); 
            }
        }
		return value;
	}
	/**
	 * Method for writing a list of the field values for the certain record.
	 * @param rec the report row
	 * @param writer the report writer
	 */
	protected void writeFieldValues(IRPTRecord rec, Writer writer) throws IOException {
        int n = fieldContextIndices.length;
        for(int iFld = 0; iFld < n; iFld++) {
			// Replacements run before the delimiter check, so the default map turns commas into
			// ";" and a value with a comma is not quoted.
			String value = preprocessStringBeforeWriting( getValue(rec, fieldContextIndices[iFld]) );
			if( value != null ) {
				// If the string contains the field delimiter character,
				// it is enclosed in the double quotes
				boolean containsDelimiter = (value.indexOf(delimiter_) >= 0);
				// Quoting only wraps the value; embedded quotes are not escaped, which is why the
				// default map turns them into single quotes.
				if( containsDelimiter )
					value = '"' + value + '"';
				writer.write(value);
			}
			if( iFld + 1 < n ) {
				writer.write( delimiter_ );
			}
		}
	}	
	
	/**
	 * Inserts the occurred error message in the list of errors
	 * @param msg the occurred error
	 */
	protected void appendError(String msg) {
        // Duplicate messages are dropped, so the same missing field is reported only once.
        if(!errorMessages.contains(msg))
            errorMessages.add(msg);
	}

	/**
	 * Allows to make some preliminary manipulations with the string before writing it into the CSV file
	 * For instance, each string field should not contain neither the quotes nor commas.
	 * @param s_ the String to be processed
	 * @return the final String
	 */
	protected String preprocessStringBeforeWriting( String s_ ) {
		// Null and empty strings are returned unchanged.
		if( s_ == null || s_.isEmpty() ) return s_;
		if( replacementsMap_ == null )
			replacementsMap_ = getDefaultReplacementsMap();
		for( Map.Entry<String, String> entry: replacementsMap_.entrySet() ) {
			String key = entry.getKey();
			// Null or empty keys are skipped, and a null replacement removes the key text.
			if( key != null && !key.isEmpty() ) {
				String s = entry.getValue();
				if( s == null )
					s = "";
				// Replacements are applied one after another in HashMap order, so a replacement
				// text can itself be replaced by a later entry.
				s_ = s_.replace( key, s );
			}
		}
		return s_;
	}
	
	protected static Map<String, String> getDefaultReplacementsMap() {
		// Lazy creation under the class lock means concurrent first calls build the map only once.
		synchronized( RPTPlainDataExporter.class ) {
			if( DFLT_REPLACEMENTS_MAP == null ) {
				DFLT_REPLACEMENTS_MAP = new HashMap<String, String>( 4 );
				DFLT_REPLACEMENTS_MAP.put( ",", ";" );
				DFLT_REPLACEMENTS_MAP.put( "\"", "'" );
				DFLT_REPLACEMENTS_MAP.put( "\t", " " );
				// The platform line separator is replaced, so with the default map a value never
				// breaks a line.
				DFLT_REPLACEMENTS_MAP.put( LINE_SEPARATOR, " " );
			}
		}
		return DFLT_REPLACEMENTS_MAP;
	}
	
}
