package com.zalrizo.report.record;

import com.zalrizo.util.string.SpecialStringTransformer;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * functions for transforming of records & recordcontexts string representation
 */
public class RPTRecordUtilityFunctions {
	
	/**
	 * Creates an empty mutable record for a parsed identifier token and target context.
	 */
	public static interface IRPTRecordFactory<TRPTRecord extends IRPTMutableRecord> {
		public TRPTRecord newRecord(String recordId, IRPTRecordContext context);
	}
	
	public static class RPTDefaultRecordFactory implements IRPTRecordFactory<RPTDefaultRecord> {
		public static final RPTDefaultRecordFactory INSTANCE = new RPTDefaultRecordFactory();

		@Override
		public RPTDefaultRecord newRecord(String recordId, IRPTRecordContext context) {
			return new RPTDefaultRecord(recordId, context);
		}
	}
	
	public static class RPTLongIdRecordFactory implements IRPTRecordFactory<RPTDefaultRecord> {
		public static final RPTLongIdRecordFactory INSTANCE = new RPTLongIdRecordFactory();

		@Override
		public RPTDefaultRecord newRecord(String recordId, IRPTRecordContext context) {
			// The identifier token must parse as a long, or NumberFormatException is thrown.
			return new RPTDefaultRecord(Long.valueOf(recordId), context);
		}
	}

	/**
	 * transformer applied to string field values when converting records to and from strings
	 */
	private static SpecialStringTransformer stringTransformer = new SpecialStringTransformer();

	/**
	 * Values are not escaped here; string values pass through stringTransformer, numeric ones are
	 * plain numbers.
	 */
	public final static char DELIMITER = '\t';
	public final static String DELIMITER_STR = "" + DELIMITER;

	/**
	 * converts recordcontext to string; each field is written as its identifier and its type (radix 36)
	 */
	public static String convertRecordContextToString(IRPTRecordContext context) {
		StringBuilder sb = new StringBuilder();
		for (int col = 0, colCnt = context.getFieldCount(); col < colCnt; col++) {
			sb.append(DELIMITER).append(context.getFieldIdentifierAt(col)).append(DELIMITER)
					.append(Integer.toString(context.getFieldTypeAt(col), 36));
		}
		return sb.toString();
	}

	/**
	 * converts column description string into recordcontext
	 */
	public static IRPTRecordContext convertStringToRecordContext(String contextStr) {
		// Limit -1 keeps trailing empty parts, so empty trailing values keep the part count
		// intact.
		String[] split = contextStr.split(DELIMITER_STR, -1);
		int partCount = split.length;
		assert partCount > 0 : partCount;
		if (!split[0].isEmpty()) {
			throw new IllegalArgumentException(
					"the first column should be empty, (actual=" + split[0] + ")");
		}
		// An empty first part plus pairs always makes an odd count; an even count means a pair is
		// incomplete.
		if (partCount % 2 == 0) {
			throw new IllegalArgumentException(
					"number of parts should be odd, (actual=" + partCount
							+ ", string=" + contextStr + ")");
		}
		RPTRecordContextBuilder builder = new RPTRecordContextBuilder();
		Set<String> columnNames = new HashSet<>();
		for (int colStart = 1; colStart < partCount; colStart += 2) {
			String columnName = split[colStart];
			if (!columnNames.add(columnName)) {
				throw new IllegalArgumentException(
						"every column should be unique (duplicate=" + columnName + ", at=" + colStart
								+ ", string=" + contextStr + ")");
			}
			int id = Integer.parseInt(split[colStart + 1], 36);
			builder.addField(columnName, id);
		}
		return builder.finish();
	}

	/**
	 * maps a field index of the second context to the index of the same field in the first context
	 */
	static int reindex(IRPTRecordContext first, IRPTRecordContext second, int indexInFirst) {
	    // Note the argument order: indexInFirst is an index in second, and the result is an index
	    // in first, negative when first lacks the field.
	    return first == second ? indexInFirst : first.getFieldIndex(second.getFieldIdentifierAt(indexInFirst));
	}

	/**
	 * takes field `fieldIdx` from record `record`
	 * if fieldIdx is negative, returns empty
	 * 
	 * returns field value (string representation)
	 */
	static String fieldValue(IRPTRecordContext context,
			IRPTRecord record, int fieldIdx) {
		// A missing field and a NaN numeric value both become an empty string, and parseRecord
		// leaves empty parts unset.
		return (fieldIdx < 0) ? "" :
				context.isFieldNumericAt(fieldIdx) ?
				(Double.isNaN(record.getNumericFieldValueAt(fieldIdx))
				? "" : String.valueOf(record.getNumericFieldValueAt(fieldIdx))) :
						// string
						stringTransformer.forward(record.getStringFieldValueAt(fieldIdx));
	}

	/**
	 * converts record to string, use recordcontext of this record
	 * 
	 * first token is identifier
	 */
	public static String convertRecordToString(IRPTRecord record) {
		final IRPTRecordContext context = record.getRecordContext();
		return convertRecordToString(context, record);
	}

	/**
	 * converts record to string, use specified recordcontext
	 * 
	 * first token is identifier
	 */
	public static String convertRecordToString(
			IRPTRecordContext toUseContext, IRPTRecord record) {
		// The identifier is written untransformed, so it must not contain the delimiter.
		StringBuilder sb = new StringBuilder().append(record.getIdentifier());
		final IRPTRecordContext recordContext = record.getRecordContext();
		// Columns follow toUseContext order while values are read from the record's own context.
		for (int col = 0, colCnt = toUseContext.getFieldCount(); col < colCnt; col++) {
			int idx = reindex(recordContext, toUseContext, col);
			String value = fieldValue(recordContext, record, idx);
			sb.append(DELIMITER).append(value);
		}
		return sb.toString();
	}

	/**
	 * converts records to string list (use dedicated recordcontext, or the context of the first record if null)
	 */
	public static <R extends Collection<String>> R convertRecordsToStrings(
			IRPTRecordContext toUseContext, Collection<? extends IRPTRecord> recordList, final R destList) {
		// Empty input adds nothing, not even the header line.
		Iterator<? extends IRPTRecord> iterator = recordList.iterator();
		if (iterator.hasNext()) {
			IRPTRecord anyRecord = iterator.next();
			final IRPTRecordContext context = (toUseContext == null) ?
					anyRecord.getRecordContext() : toUseContext;

			// The first line is the context header that convertStringsToRecords expects as its
			// first string.
			destList.add(convertRecordContextToString(context));
			destList.add(convertRecordToString(context, anyRecord));
			while (iterator.hasNext()) {
				final IRPTRecord record = iterator.next();
				destList.add(convertRecordToString(context, record));
			}
		}
		return destList;
	}

	public static RPTDefaultRecord convertStringToRecord(
			IRPTRecordContext recordContext, String recordStr) {
    	// Here the string holds exactly the given context's fields, with no header line.
    	return parseRecord(recordContext, RPTDefaultRecordFactory.INSTANCE, makeIndices(recordContext, recordContext)
				, recordStr);
    }

	public static <R extends Collection<String>> R convertRecordsToStrings(
			Collection<? extends IRPTRecord> recordList, final R destList) {
		return convertRecordsToStrings(null, recordList, destList);
	}

	public static <R extends Collection<? super RPTDefaultRecord>> R convertStringsToRecords(
			Collection<String> strings, final R destList) {
		return convertStringsToRecords(
				(IRPTRecordContext) null, strings, destList);
	}

	public static <T extends IRPTMutableRecord, R extends Collection<? super T>> R convertStringsToRecords(
			IRPTRecordFactory<T> recordFactory, Collection<String> strings, final R destList) {
		return convertStringsToRecords(
				null, recordFactory, strings, destList);
	}

	public static <R extends Collection<? super RPTDefaultRecord>> R convertStringsToRecords(
			IRPTRecordContext targetContext, Collection<String> strings, final R destList) {
		return convertStringsToRecords(targetContext, RPTDefaultRecordFactory.INSTANCE, strings, destList);
	}

	/**
	 * converts strings to records
	 * 
	 * uses dedicated targetContext if specified, else uses context from string
	 */
	public static <T extends IRPTMutableRecord, R extends Collection<? super T>> R convertStringsToRecords(
			IRPTRecordContext targetContext, IRPTRecordFactory<T> recordFactory, Collection<String> strings, final R destList) {
		Iterator<String> iterator = strings.iterator();
		if (iterator.hasNext()) {
			String firstStr = iterator.next();
			// The first string is always taken as the header, even when a targetContext is given.
			final IRPTRecordContext sourceContext = convertStringToRecordContext(firstStr);
			// parse record
			final int[] target2sourceIndexMap;
			IRPTRecordContext toUseContext = (targetContext == null) ?
					sourceContext : targetContext;
			// Entry col+1 holds the target index of source column col; columns the target lacks
			// map to a negative index and are skipped.
			target2sourceIndexMap = makeIndices(sourceContext, toUseContext);
			while (iterator.hasNext()) {
				final String recordStr = iterator.next();
				T record = parseRecord(toUseContext, recordFactory, target2sourceIndexMap, recordStr);
				destList.add(record);
			}
		}
		return destList;
	}

	/**
	 * parses string and returns record
	 * 
	 * uses specified context
	 */
	private static <T extends IRPTMutableRecord> T parseRecord(
			IRPTRecordContext toUseContext, IRPTRecordFactory<T> targetRecordFactory, int[] target2sourceIndexMap,
			String recordStr) {
		final String[] recordParts = recordStr.split(DELIMITER_STR, -1);
		// Parts must equal source field count plus one for the identifier, otherwise a
		// RuntimeException is thrown.
		checkSize(target2sourceIndexMap.length, recordParts);
		T record = targetRecordFactory.newRecord(
				recordParts[0], toUseContext);
		// field values
		for (int col = 1; col < target2sourceIndexMap.length; col++) {
			String part = recordParts[col];
			// field in target context
			int index = target2sourceIndexMap[col];
			if (index >= 0) {
				if (!part.isEmpty()) {
					final boolean fieldNumericAt = toUseContext.isFieldNumericAt(index);
					if (fieldNumericAt) {
						// Double.valueOf throws NumberFormatException on a non-numeric part.
						record.setNumericFieldValueAt(Double.valueOf(part), index);
					} else {
						record.setStringFieldValueAt(stringTransformer.reverse(part), index);
					}
				}
			}
		}
		return record;
	}

	/**
	 * checks that length of parts array is the same that target size of record
	 * throws otherwise
	 */
	static void checkSize(int targetSize, String[] parts) {
		if (targetSize != parts.length) {
			throw new RuntimeException(
					"size mismatch\n"
							+ "(record size = " + parts.length + ", expected = " + targetSize + ")\n"
							+ "record  = (" + Arrays.toString(parts) + ")\n"
			);
		}
	}

	/**
	 * creates indices of each field in sourceRecord in targetContext
	 * 
	 * the 0 index in indices is for recordIdentifier, which wont be comparable to source, so Integer.MIN_VALUE is used instead
	 */
	static int[] makeIndices(IRPTRecordContext sourceContext, IRPTRecordContext targetContext) {
		final int[] target2sourceIndexMap;
		// One slot more than the field count because slot 0 belongs to the identifier token.
		target2sourceIndexMap = new int[sourceContext.getFieldCount() + 1];
		target2sourceIndexMap[0] = Integer.MIN_VALUE;
		for (int col = 0; col < sourceContext.getFieldCount(); col++) {
			Object colIdentifier = sourceContext.getFieldIdentifierAt(col);
			// field in target context
			target2sourceIndexMap[col + 1] = targetContext.getFieldIndex(
					colIdentifier);
		}
		return target2sourceIndexMap;
	}

}
