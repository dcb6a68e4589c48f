/*
 * Gathers static helpers for the report framework; the class holds no state of its own beyond a
 * timeout constant. Record and update accessors turn a field identifier into an index through the
 * record context, then read the numeric or string slot, so a missing field reads as NaN or null,
 * and the boolean, char and time converters interpret those values. Update externalization writes
 * counted (index, value) pairs, remapped through an optional helper, and the reader rebuilds them
 * in the same order. Report helpers find managers in the report system, resolve references, wire
 * listeners to sources while refusing subscription cycles, and block on a latch until a state
 * request's last state event arrives or the timeout passes.
 */
package com.zalrizo.report.util;

import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.IRPTReportInfo;
import com.zalrizo.report.IRPTReportManager;
import com.zalrizo.report.IRPTReportReference;
import com.zalrizo.report.IRPTReportSpec;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTBadClassException;
import com.zalrizo.report.RPTCompleteStateQuery;
import com.zalrizo.report.RPTConfigurationException;
import com.zalrizo.report.RPTDefs;
import com.zalrizo.report.RPTElementCreatorRegistry;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.RPTGroupEvent;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.RPTReportRegistrationException;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.chainreport.RPTChainReportSpec;
import com.zalrizo.report.fields.IRPTFieldMetaData;
import com.zalrizo.report.fields.processor.IRPTFieldProcessorRule;
import com.zalrizo.report.permissions.RPTSaveReportPermission;
import com.zalrizo.report.permissions.fieldprocessor.RPTFieldProcessorPermission;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTDefaultRecordUpdate;
import com.zalrizo.report.record.RPTRecordContextBuilder;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.record.RPTRecordExternalizationHelper;
import com.zalrizo.report.system.RPTSystem;
import com.zalrizo.report.table.IRPTTableMetaData;
import com.zalrizo.report.table.RPTTableElementSpec;
import com.zalrizo.report.table.query.RPTPermissionedTableStateQuery;
import com.zalrizo.report.tree.IRPTTreeMetaData;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.report.tree.event.RPTTreeEvent;
import com.zalrizo.report.tree.query.RPTPermissionedLevelNodeRecordsStateQuery;
import com.zalrizo.report.util.fields.RPTUnknownFieldException;
import com.zalrizo.report.util.importexport.IRPTAdvancedDataExporter;
import com.zalrizo.security.SecurityService;
import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.security.permissions.ParameterContainer;
import com.zalrizo.util.BaseFieldMetaData;
import com.zalrizo.util.BaseFieldsMetaData;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.INamed;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.metadata.IMetaData;
import com.zalrizo.util.metadata.MetaDataRegistry;
import com.zalrizo.util.value.Value;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Functions shared by the report framework: field access on records and updates by identifier,
 * record contexts and metadata, externalization of records and updates, reports looked up,
 * created and attached through the report managers of the report system, state events and
 * diagnostics.
 */
public class RPTUtilityFunctions {

	/**
	 * Longest wait for the last state event of a synchronous state request.
	 */
	private static final long STATE_SYNC_TIMEOUT_MILLIS = 60 * 1000L;

	/*-- field values ------------------------------------------------------------------*/

	/**
	 * Boolean fields hold the code of Value.YES or Value.NO.
	 */
	public static boolean convertNumericValueToBoolean(double value) {
		// NaN, the unset value, gives false. Any other value is narrowed to a char and compared
		// with Value.YES, so any code other than YES gives false, Value.NO included; 89.7 is
		// narrowed to char 89 before the comparison.
		return !Double.isNaN(value) && (char) value == Value.YES;
	}

	public static boolean convertNumericValueToBoolean(Number value) {
		// A null number counts as unset and gives false, just as NaN does in the double overload.
		return value != null && convertNumericValueToBoolean(value.doubleValue());
	}

	/**
	 * Char fields hold the char code; an unset value gives char 0.
	 */
	public static char convertNumericValueToChar(double value) {
		// The cast drops the fraction, so 65.9 gives char 65.
		return Double.isNaN(value) ? 0 : (char) value;
	}

	public static long convertNumericValueToTime(double value) {
		// Times are carried as doubles. The cast drops any fraction, and by Java's narrowing rule
		// NaN becomes 0, so an unset time reads as 0.
		return (long) value;
	}

	public static double getNumericFieldValueFromRecord(IRPTRecord record, Object fieldId) {
		// getFieldIndex gives a negative index for a field the context lacks; that case reads as
		// NaN, the same as an unset field, so callers cannot tell the two apart.
		int index = record.getRecordContext().getFieldIndex(fieldId);
		return index >= 0 ? record.getNumericFieldValueAt(index) : Double.NaN;
	}

	public static String getStringFieldValueFromRecord(IRPTRecord record, Object fieldId) {
		int index = record.getRecordContext().getFieldIndex(fieldId);
		// A missing field reads as null, the same as an unset string field.
		return index >= 0 ? record.getStringFieldValueAt(index) : null;
	}

	public static boolean getBooleanFieldValueFromRecord(IRPTRecord record, Object fieldId) {
		// A missing or unset field goes through NaN and gives false.
		return convertNumericValueToBoolean(getNumericFieldValueFromRecord(record, fieldId));
	}

	public static char getCharFieldValueFromRecord(IRPTRecord record, Object fieldId) {
		// A missing or unset field gives char 0.
		return convertNumericValueToChar(getNumericFieldValueFromRecord(record, fieldId));
	}

	public static long getTimeFieldValueFromRecord(IRPTRecord record, Object fieldId) {
		// A missing or unset field gives time 0.
		return convertNumericValueToTime(getNumericFieldValueFromRecord(record, fieldId));
	}

	public static boolean isFieldNumeric(IRPTRecord record, Object fieldId) {
		IRPTRecordContext context = record.getRecordContext();
		int index = context.getFieldIndex(fieldId);
		// The type is checked only for a valid index, so a field the context lacks counts as not
		// numeric.
		return index >= 0 && context.isFieldNumericAt(index);
	}

	/**
	 * A numeric field is set when it is not NaN, a string field when it is not null.
	 */
	public static boolean isFieldSetInRecordAt(IRPTRecord record, int index) {
		// The index is a position in the record's own context and must be in range; no identifier
		// lookup happens here.
		if (record.getRecordContext().isFieldNumericAt(index)) {
			return !Double.isNaN(record.getNumericFieldValueAt(index));
		}
		return record.getStringFieldValueAt(index) != null;
	}

	public static boolean isFieldSetInRecord(IRPTRecord record, Object fieldId) {
		int index = record.getRecordContext().getFieldIndex(fieldId);
		// The index is checked first, because isFieldSetInRecordAt expects a valid position.
		return index >= 0 && isFieldSetInRecordAt(record, index);
	}

	/**
	 * The value of the field with its type; null when the record has no such field.
	 */
	public static Value getFieldValue(IRPTRecord record, Object fieldId) {
		IRPTRecordContext context = record.getRecordContext();
		int index = context.getFieldIndex(fieldId);
		if (index < 0) {
			return null;
		}
		// The Value takes the field's type from the context. The numeric or string slot is then
		// chosen by that same context, so the type and the stored value agree.
		Value value = new Value(context.getFieldTypeAt(index));
		if (context.isFieldNumericAt(index)) {
			value.setValue(record.getNumericFieldValueAt(index));
		} else {
			value.setValue(record.getStringFieldValueAt(index));
		}
		return value;
	}

	/*-- record updates: index is the position among the updated fields ---------------*/

	public static int getUpdatedFieldIndexAt(IRPTRecordUpdate update, int index) {
		// Maps a position among the updated fields to the field's index in the record context; the
		// two methods below use that index to read the type and the identifier.
		return update.getUpdatedFieldIndexInRecord(index);
	}

	public static int getUpdatedFieldTypeAt(IRPTRecordUpdate update, int index) {
		return update.getRecordContext().getFieldTypeAt(update.getUpdatedFieldIndexInRecord(index));
	}

	public static Object getUpdatedFieldIdentifierAt(IRPTRecordUpdate update, int index) {
		return update.getRecordContext().getFieldIdentifierAt(update.getUpdatedFieldIndexInRecord(index));
	}

	/**
	 * The position of the field among the updated fields, or -1 when it is not updated.
	 */
	public static int getUpdatedFieldIndex(IRPTRecordUpdate update, Object fieldId) {
		// The identifier is first resolved to its record index. The loop then compares record
		// indices, not identifiers. Example: an update that changes record fields 4 and 7 has
		// positions 0 and 1, so the field at record index 7 gives 1.
		int fieldIndex = update.getRecordContext().getFieldIndex(fieldId);
		if (fieldIndex >= 0) {
			// Positions cover the numeric and the string updated fields together, so the loop
			// bound is the sum of the two counts.
			int count = update.getUpdatedNumericFieldCount() + update.getUpdatedStringFieldCount();
			for (int i = 0; i < count; i++) {
				if (update.getUpdatedFieldIndexInRecord(i) == fieldIndex) {
					return i;
				}
			}
		}
		return -1;
	}

	public static boolean getUpdatedBooleanFieldValueAt(IRPTRecordUpdate update, int index) {
		// The index is a position among the updated fields and should name a numeric one.
		return convertNumericValueToBoolean(update.getUpdatedNumericFieldValueAt(index));
	}

	public static char getUpdatedCharFieldValueAt(IRPTRecordUpdate update, int index) {
		return convertNumericValueToChar(update.getUpdatedNumericFieldValueAt(index));
	}

	public static long getUpdatedTimeFieldValueAt(IRPTRecordUpdate update, int index) {
		return convertNumericValueToTime(update.getUpdatedNumericFieldValueAt(index));
	}

	/**
	 * Whether the update changes a field the client sees; without a helper any updated field
	 * counts.
	 */
	public static boolean isAnythingUpdated(IRPTRecordUpdate update, RPTRecordExternalizationHelper helper) {
		// With a helper, an update whose changes all fall outside the client's limited fields
		// counts as no change, even when count is positive.
		int count = update.getUpdatedNumericFieldCount() + update.getUpdatedStringFieldCount();
		if (helper == null) {
			return count > 0;
		}
		for (int i = 0; i < count; i++) {
			// The helper maps a record index to an index in the client's limited context; a
			// negative result means the client does not receive that field. The first visible
			// field ends the scan.
			if (helper.getCachedLimitedFieldIndex(update.getUpdatedFieldIndexInRecord(i)) >= 0) {
				return true;
			}
		}
		return false;
	}

	/*-- externalization -------------------------------------------------------------*/

	public static void writeRecord(ObjectOutput out, IRPTRecord record) throws IOException {
		writeRecord(out, record, null);
	}

	/**
	 * Writes the record in the form RPTDefaultRecord reads, limited to the fields the helper
	 * allows.
	 */
	public static void writeRecord(ObjectOutput out, IRPTRecord record, RPTRecordExternalizationHelper helper) throws IOException {
		// Any other record type is wrapped in a new RPTDefaultRecord built from its identifier,
		// its context and the record itself, so a single write path serves every record.
		RPTDefaultRecord defaultRecord = record instanceof RPTDefaultRecord
			? (RPTDefaultRecord) record
			: new RPTDefaultRecord(record.getIdentifier(), record.getRecordContext(), record);
		defaultRecord.writeExternal(out, helper);
	}

	/**
	 * Reads a record written by writeRecord; it gets its context from the event it comes with.
	 */
	public static IRPTRecord readRecord(ObjectInput in, StringBuilder sb) throws IOException, ClassNotFoundException {
		RPTDefaultRecord record = new RPTDefaultRecord();
		record.readExternal(in, sb);
		return record;
	}

	/**
	 * Writes the identifier, then the updated numeric fields and the updated string fields as
	 * (index in the client's context, value), leaving out the fields the helper does not allow.
	 */
	public static void writeRecordUpdate(ObjectOutput out, IRPTRecordUpdate update, RPTRecordExternalizationHelper helper) throws IOException {
		// The identifier comes first because readRecordUpdate reads it first; the two methods must
		// keep the same order.
		out.writeObject(update.getIdentifier());
		int count = update.getUpdatedNumericFieldCount() + update.getUpdatedStringFieldCount();
		int[] indices = new int[count];
		int numericCount = 0;
		int stringCount = 0;
		// The first pass maps each updated field to its target index and counts the numeric and
		// string fields that survive, because each count is written before its pairs. Example:
		// record fields 2 (numeric), 5 (string) and 9 (numeric), with the helper mapping 2→0,
		// 5→-1, 9→3, give numericCount 2 and stringCount 0.
		for (int i = 0; i < count; i++) {
			int fieldIndex = update.getUpdatedFieldIndexInRecord(i);
			indices[i] = helper != null ? helper.getCachedLimitedFieldIndex(fieldIndex) : fieldIndex;
			if (indices[i] >= 0) {
				if (update.isUpdatedFieldNumericAt(i)) {
					numericCount++;
				} else {
					stringCount++;
				}
			}
		}
		// Counts are written as shorts, to match the readShort calls in readRecordUpdate.
		out.writeShort(numericCount);
		// The second pass writes the surviving numeric fields in update order; in the example
		// above that is (0, value) then (3, value).
		for (int i = 0; i < count; i++) {
			if (indices[i] >= 0 && update.isUpdatedFieldNumericAt(i)) {
				out.writeInt(indices[i]);
				out.writeDouble(update.getUpdatedNumericFieldValueAt(i));
			}
		}
		out.writeShort(stringCount);
		// The third pass writes the surviving string fields as index followed by the string,
		// through UtilityFunctions.writeString.
		for (int i = 0; i < count; i++) {
			if (indices[i] >= 0 && !update.isUpdatedFieldNumericAt(i)) {
				out.writeInt(indices[i]);
				UtilityFunctions.writeString(out, update.getUpdatedStringFieldValueAt(i));
			}
		}
	}

	/**
	 * Reads an update written by writeRecordUpdate; it gets its context from the event it comes
	 * with.
	 */
	public static RPTDefaultRecordUpdate readRecordUpdate(ObjectInput in, StringBuilder sb) throws IOException, ClassNotFoundException {
		Object identifier = in.readObject();
		// Reads in the writer's order: the numeric count and its (int index, double) pairs, then
		// the string count and its (int index, string) pairs.
		int numericCount = in.readShort();
		int[] numericIndices = new int[numericCount];
		double[] numericValues = new double[numericCount];
		for (int i = 0; i < numericCount; i++) {
			numericIndices[i] = in.readInt();
			numericValues[i] = in.readDouble();
		}
		int stringCount = in.readShort();
		int[] stringIndices = new int[stringCount];
		String[] stringValues = new String[stringCount];
		for (int i = 0; i < stringCount; i++) {
			stringIndices[i] = in.readInt();
			stringValues[i] = UtilityFunctions.readString(in, sb);
		}
		// The indices are the ones written, so they refer to the client's limited context when a
		// helper was used. The numeric and string arrays stay apart, and the last constructor
		// argument is null.
		return new RPTDefaultRecordUpdate(identifier, numericIndices, stringIndices, numericValues, stringValues, null);
	}

	/*-- text ------------------------------------------------------------------------*/

	public static String generateRecordTextRepresentation(IRPTRecord record) {
		return generateRecordTextRepresentation(record, null, false);
	}

	public static String generateRecordTextRepresentation(IRPTRecord record, Object indent, boolean multiLine) {
		return generateRecordTextRepresentation(new StringBuilder(), record, indent, multiLine).toString();
	}

	public static StringBuilder generateRecordTextRepresentation(StringBuilder sb, IRPTRecord record, Object indent, boolean multiLine) {
		return generateRecordTextRepresentation(sb, record, indent, multiLine, false);
	}

	/**
	 * Appends "identifier=...; field=value; ..." to the builder; multi-line puts each field on a
	 * line of its own after the indent. Fields that are not set are left out unless asked for.
	 */
	public static StringBuilder generateRecordTextRepresentation(StringBuilder sb, IRPTRecord record, Object indent,
			boolean multiLine, boolean withUnsetFields) {
		// A null indent gives an empty prefix, so multi-line output starts each field at the
		// beginning of its line.
		String prefix = indent != null ? indent.toString() : "";
		sb.append("identifier=").append(record.getIdentifier());
		IRPTRecordContext context = record.getRecordContext();
		// Without a context only the identifier is written.
		if (context == null) {
			return sb;
		}
		for (int i = 0, count = context.getFieldCount(); i < count; i++) {
			// Example: with field A numeric 1.5 and field B a null string, the default output is
			// "identifier=r1; A=1.5"; asking for unset fields gives "identifier=r1; A=1.5;
			// B=null".
			if (!withUnsetFields && !isFieldSetInRecordAt(record, i)) {
				continue;
			}
			// The separator goes before each field, so single-line output never ends with one.
			sb.append(multiLine ? "\n" + prefix : "; ");
			sb.append(context.getFieldIdentifierAt(i)).append('=');
			if (context.isFieldNumericAt(i)) {
				// Numbers use StringBuilder's double form, so an unset numeric field shown on
				// request appears as NaN.
				sb.append(record.getNumericFieldValueAt(i));
			} else {
				sb.append(record.getStringFieldValueAt(i));
			}
		}
		return sb;
	}

	public static String recordToString(IRPTRecord record) {
		// A null record prints as the text "null" instead of failing.
		return record == null ? "null" : generateRecordTextRepresentation(record);
	}

	/**
	 * Puts the indent in front of every line of the text.
	 */
	public static String indentString(String text, String indent) {
		// The capacity is only an initial hint; the builder grows when there are several newlines.
		StringBuilder sb = new StringBuilder(text.length() + indent.length());
		// The indent is put at the start and after each newline. Example: "a\nb" with "  " gives "
		// a\n  b", and a text that ends with a newline ends with a bare indent.
		sb.append(indent);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			sb.append(c);
			if (c == '\n') {
				sb.append(indent);
			}
		}
		return sb.toString();
	}

	public static String getDiagnosticMessagePrefix(Object processor) {
		StringBuilder sb = new StringBuilder("[");
		sb.append(UtilityFunctions.getObjectClassName(processor));
		// The identity hash is used rather than hashCode, so objects that override hashCode still
		// print distinct tags. The text has the form [name@hex] plus a quoted name for INamed
		// processors, where the name part is what UtilityFunctions.getObjectClassName returns.
		sb.append('@').append(Integer.toHexString(System.identityHashCode(processor)));
		if (processor instanceof INamed) {
			sb.append(" \"").append(((INamed) processor).getName()).append('"');
		}
		return sb.append(']').toString();
	}

	public static String getDiagnosticMessageAboutEventProcessing(Object processor, RPTEvent event) {
		// A null event is printed as null, so the message can still be built.
		return getDiagnosticMessagePrefix(processor) + " processes " + (event != null ? event.toString(1) : "null");
	}

	/*-- field identifiers and metadata -----------------------------------------------*/

	/**
	 * The first identifier met twice, or null.
	 */
	public static Object getDuplicatedFieldId(Object[] fieldIds) {
		if (fieldIds != null) {
			Set<Object> seen = new HashSet<Object>();
			for (Object fieldId : fieldIds) {
				// HashSet.add returns false for a repeated element under equals and hashCode.
				// Example: {"a","b","a","b"} gives "a". A null identifier repeated also yields
				// null, which looks the same as no duplicate.
				if (!seen.add(fieldId)) {
					return fieldId;
				}
			}
		}
		return null;
	}

	/**
	 * The indices after the given one that hold the same identifier.
	 */
	public static int[] getDuplicatedFieldIndices(int index, Object[] fieldIds) {
		int count = 0;
		// The array is sized to the whole input as an upper bound and trimmed afterwards.
		int[] found = new int[fieldIds.length];
		// Only positions after index are scanned, so earlier copies are not reported, and entries
		// are compared with UtilityFunctions.eq. Example: ids {x,y,x,x} give {2,3} for index 0 and
		// {3} for index 2.
		for (int j = index + 1; j < fieldIds.length; j++) {
			if (UtilityFunctions.eq(fieldIds[index], fieldIds[j])) {
				found[count++] = j;
			}
		}
		int[] result = new int[count];
		System.arraycopy(found, 0, result, 0, count);
		return result;
	}

	/**
	 * The identifiers of the fields marked as frontend (user) fields.
	 */
	public static Object[] getFrontendFieldIds(IFieldsMetaData fieldsMetaData) {
		return getFieldIds(fieldsMetaData, true);
	}

	public static Object[] getBackendFieldIds(IFieldsMetaData fieldsMetaData) {
		return getFieldIds(fieldsMetaData, false);
	}

	private static Object[] getFieldIds(IFieldsMetaData fieldsMetaData, boolean frontend) {
		List<Object> result = new ArrayList<Object>();
		for (IFieldMetaData fmd : fieldsMetaData.getAllFieldMetaDatas()) {
			// A field counts as frontend only when its metadata is IRPTFieldMetaData with the
			// frontend flag set. Plain IFieldMetaData always goes to the backend list, so the two
			// lists together cover every field, each field exactly once.
			boolean isFrontend = fmd instanceof IRPTFieldMetaData && ((IRPTFieldMetaData) fmd).isFrontendField();
			if (isFrontend == frontend) {
				result.add(fmd.getIdentifier());
			}
		}
		return result.toArray();
	}

	public static IRPTRecordContext createRecordContext(IFieldsMetaData fieldsMetaData) throws RPTException {
		return new RPTRecordContextBuilder().addFieldsFromFieldsMetaData(fieldsMetaData).finish();
	}

	/**
	 * A context of the given fields, in their order; an identifier the metadata lacks is an error.
	 */
	public static IRPTRecordContext createRecordContext(IFieldsMetaData fieldsMetaData, Object[] fieldIds) throws RPTException {
		RPTRecordContextBuilder builder = new RPTRecordContextBuilder();
		// The order of fieldIds sets the field indices in the new context. The first unknown
		// identifier throws, so no context is returned for a partial list.
		for (Object fieldId : fieldIds) {
			IFieldMetaData fmd = fieldsMetaData.getFieldMetaDataById(fieldId);
			if (fmd == null) {
				throw new RPTUnknownFieldException(fieldId, fieldsMetaData.getName());
			}
			builder.addField(fieldId, fmd.getType());
		}
		return builder.finish();
	}

	public static IRPTRecordContext createRecordContext(Object metaDataId, Object[] fieldIds) throws RPTException {
		IMetaData metaData = MetaDataRegistry.getInstance().getMetaData(metaDataId);
		// An unregistered metadata identifier is reported as a configuration error, using its
		// string form.
		if (metaData == null) {
			throw RPTConfigurationException.createUnknownMetaDataName(String.valueOf(metaDataId));
		}
		return createRecordContext(metaData.getFieldsMetaData(), fieldIds);
	}

	/**
	 * The fields of the first context that the second one has too.
	 */
	public static IRPTRecordContext createIntersectionRecordContext(IRPTRecordContext context1, IRPTRecordContext context2) {
		RPTRecordContextBuilder builder = new RPTRecordContextBuilder();
		// Order and types come from context1, and the types in context2 are ignored. Example:
		// context1 (a,b,c) with context2 (c,a) gives (a,c).
		for (int i = 0, count = context1.getFieldCount(); i < count; i++) {
			Object fieldId = context1.getFieldIdentifierAt(i);
			if (context2.getFieldIndex(fieldId) >= 0) {
				builder.addField(fieldId, context1.getFieldTypeAt(i));
			}
		}
		return builder.finish();
	}

	public static BaseFieldsMetaData createMetaData(IRPTRecordContext context) {
		BaseFieldsMetaData metaData = new BaseFieldsMetaData();
		// Each field of the context becomes a BaseFieldMetaData with its identifier and type, in
		// context order.
		for (int i = 0, count = context.getFieldCount(); i < count; i++) {
			metaData.addFieldMetaData(new BaseFieldMetaData(context.getFieldIdentifierAt(i), context.getFieldTypeAt(i)));
		}
		return metaData;
	}

	public static String[] getTableMetaDataNames() {
		// The identifiers of registered table metadata, returned as strings.
		return UtilityFunctions.objectArrayToStringArray(
			MetaDataRegistry.getInstance().getAllMetaDataIdentifiersByClass(IRPTTableMetaData.class));
	}

	public static String[] getTreeMetaDataNames() {
		// The identifiers of registered tree metadata, returned as strings.
		return UtilityFunctions.objectArrayToStringArray(
			MetaDataRegistry.getInstance().getAllMetaDataIdentifiersByClass(IRPTTreeMetaData.class));
	}

	/**
	 * The metadata of a table or tree spec, or of the last such spec in a chain; null for others.
	 */
	public static Object getMetaDataIdByReportSpec(IRPTElementSpec spec) {
		if (spec instanceof RPTChainReportSpec) {
			RPTChainReportSpec chain = (RPTChainReportSpec) spec;
			// The scan runs from the last element backwards and recurses, so nested chains are
			// searched too, and the first hit from the end wins. Example: a chain of [table T,
			// tree R, other] gives R's tree metadata.
			for (int i = chain.getElementSpecCount() - 1; i >= 0; i--) {
				Object id = getMetaDataIdByReportSpec(chain.getElementSpecAt(i));
				if (id != null) {
					return id;
				}
			}
			return null;
		}
		if (spec instanceof RPTTableElementSpec) {
			return ((RPTTableElementSpec) spec).getTableMetaDataIdentifier();
		}
		if (spec instanceof RPTTreeElementSpec) {
			return ((RPTTreeElementSpec) spec).getTreeMetaDataIdentifier();
		}
		return null;
	}

	public static Object[] getRecordIDs(Collection<?> records) {
		Object[] ids = new Object[records.size()];
		int i = 0;
		for (Object record : records) {
			// Every element must be an IRPTRecord, or the cast throws. The identifiers follow the
			// collection's iteration order.
			ids[i++] = ((IRPTRecord) record).getIdentifier();
		}
		return ids;
	}

	/*-- reports ---------------------------------------------------------------------*/

	public static Object createObjectByReflection(String className) throws RPTBadClassException {
		try {
			// getDeclaredConstructor finds the no-argument constructor. Any failure, from an
			// unknown class to a missing or inaccessible constructor or a throwing one, is wrapped
			// in RPTBadClassException.
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new RPTBadClassException(e);
		}
	}

	/**
	 * The report registered under the name in the named manager, or null when it has none.
	 */
	public static IRPTReport getReport(String managerName, String reportName) throws RPTAccessException {
		IRPTReportManager manager = RPTSystem.getReportManager(managerName);
		// A missing manager throws, but a manager without the report gives null; callers handle
		// the two cases differently.
		if (manager == null) {
			throw RPTAccessException.createReportManagerIsNotFound(managerName);
		}
		return manager.getReport(reportName);
	}

	/**
	 * The referenced report from the first of its managers that has it, or null.
	 */
	public static IRPTReport findReport(IRPTReportReference reference) throws RPTAccessException {
		String[] managerNames = reference.getManagersReportIsRegisteredWith();
		if (managerNames != null) {
			// Managers are tried in their listed order. A name with no manager in the report
			// system is skipped rather than failing the lookup.
			for (String managerName : managerNames) {
				IRPTReportManager manager = RPTSystem.getReportManager(managerName);
				IRPTReport report = manager != null ? manager.getReport(reference.getReportName()) : null;
				if (report != null) {
					return report;
				}
			}
		}
		return null;
	}

	/**
	 * The referenced reports; one that cannot be found fails the lookup.
	 */
	public static IRPTReport[] findReports(IRPTReportReference[] references) throws RPTAccessException {
		// A null array gives an empty result.
		IRPTReport[] reports = new IRPTReport[references != null ? references.length : 0];
		for (int i = 0; i < reports.length; i++) {
			reports[i] = findReport(references[i]);
			if (reports[i] == null) {
				String[] managers = references[i].getManagersReportIsRegisteredWith();
				// The error names the first listed manager, or null when the reference lists none.
				throw RPTAccessException.createReportIsNotFound(managers != null && managers.length > 0 ? managers[0] : null,
					references[i].getReportName());
			}
		}
		return reports;
	}

	public static <T extends IRPTElementSpec> T getElementSpec(String managerName, String reportName, Class<T> specClass) throws RPTAccessException {
		IRPTReport report = getReport(managerName, reportName);
		if (report == null) {
			throw RPTAccessException.createReportIsNotFound(managerName, reportName);
		}
		IRPTElementSpec spec = report.getSpec();
		// The report's own spec wins when it has the requested class; otherwise a chain yields its
		// last element of that class, and any other spec gives null.
		if (specClass.isInstance(spec)) {
			return specClass.cast(spec);
		}
		if (spec instanceof RPTChainReportSpec) {
			return ((RPTChainReportSpec) spec).findLastElementSpecOfClass(specClass);
		}
		return null;
	}

	/**
	 * A report is local when it lives in this process.
	 */
	public static boolean isLocalReport(IRPTReport report) throws RPTAccessException {
		// Compares this process's handle with the report's runtime location through
		// UtilityFunctions.eq.
		return UtilityFunctions.eq(GlobalSystem.getProcessHandle(), report.getRuntimeInfo().getReportLocation());
	}

	public static boolean isSystemReport(IRPTReportSpec spec) {
		// Only a meta value equal to Boolean.TRUE marks a system report; a missing value or any
		// other value does not.
		return spec != null && Boolean.TRUE.equals(spec.getMetaValue(IRPTReportSpec.META_KEY_SYSTEM_REPORT));
	}

	/**
	 * Whether the current user may save the structure (spec) of the referenced report.
	 */
	public static boolean canSaveReportStructure(IRPTReportReference reference) {
		ParameterContainer container = (ParameterContainer) RPTSaveReportPermission.createEmptyParameterContainer();
		// The report name goes into the permission's parameter container, and the check runs
		// against the current user's ticket.
		container.setParameterValue(RPTSaveReportPermission.NOT_ALLOW_SAVE_REPORTS_PARAM_ID, reference.getReportName());
		return SecurityService.checkPermission(GlobalSystem.getUserTicket(), "*", RPTSaveReportPermission.PERMISSION_ID, container);
	}

	/**
	 * A report may not listen to itself, nor to a report that (through its sources) listens to it.
	 */
	public static void checkPossibleReportSubscription(IRPTReport listener, IRPTReport source)
		throws RPTIllegalListenerException, RPTAccessException {
		// Self-subscription is refused with a one-name exception. A cycle is refused with a
		// two-name one: when the source already takes events, directly or through its own sources,
		// from the listener, subscribing would close a loop.
		if (listener == source) {
			throw new RPTIllegalListenerException(source.getName());
		}
		if (dependsOn(source, listener, new HashSet<IRPTReport>())) {
			throw new RPTIllegalListenerException(source.getName(), listener.getName());
		}
	}

	private static boolean dependsOn(IRPTReport report, IRPTReport candidateSource, Set<IRPTReport> visited) throws RPTAccessException {
		// The visited set makes each report be expanded once, so shared sources and any existing
		// loop still end the search.
		if (!visited.add(report)) {
			return false;
		}
		IRPTReportReference[] references = report.getRuntimeInfo().getSourceReportReferences();
		if (references != null) {
			for (IRPTReportReference reference : references) {
				// A depth-first walk over source references; references that cannot be found are
				// skipped.
				IRPTReport source = findReport(reference);
				if (source != null && (source == candidateSource || dependsOn(source, candidateSource, visited))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Subscribes the listener to every referenced report with the reference's own query.
	 */
	public static void attachReportToSources(IRPTEventListener listener, IRPTReportReference[] references)
		throws RPTAccessException, RPTIllegalListenerException {
		// All references are resolved first, so a missing source fails before any subscription is
		// made.
		IRPTReport[] sources = findReports(references);
		for (int i = 0; i < sources.length; i++) {
			IRPTStateQuery query = references[i].getStateQuery();
			// A reference without its own query subscribes with the default complete state query.
			sources[i].addListener(listener, query != null ? query : RPTCompleteStateQuery.getDefaultInstance());
		}
	}

	/**
	 * Subscribes the listener to every referenced report with the query; a refused subscription
	 * means the listener cannot start listening.
	 */
	public static void attachReportToSources(IRPTEventListener listener, IRPTReportReference[] references, IRPTStateQuery query)
		throws RPTAccessException {
		try {
			// The refusal is rethrown as an access error naming the listener (its INamed name or
			// String.valueOf) and every source report name, with the original exception attached.
			attachReportToSources(listener, findReports(references), query);
		} catch (RPTIllegalListenerException e) {
			String[] sourceNames = new String[references.length];
			for (int i = 0; i < references.length; i++) {
				sourceNames[i] = references[i].getReportName();
			}
			throw RPTAccessException.createReportCannotStartListening(
				listener instanceof INamed ? ((INamed) listener).getName() : String.valueOf(listener), sourceNames, e);
		}
	}

	public static void attachReportToSources(IRPTEventListener listener, IRPTReport[] sources, IRPTStateQuery query)
		throws RPTAccessException, RPTIllegalListenerException {
		// Every source gets the same query, in array order.
		for (IRPTReport source : sources) {
			source.addListener(listener, query);
		}
	}

	/**
	 * Unsubscribes the listener from the referenced reports that can still be found.
	 */
	public static void detachReportFromSources(IRPTEventListener listener, IRPTReportReference[] references)
		throws RPTAccessException, RPTIllegalListenerException {
		// A null array does nothing, and references that can no longer be found are skipped, so
		// detaching tolerates sources that are already gone.
		if (references != null) {
			for (IRPTReportReference reference : references) {
				IRPTReport source = findReport(reference);
				if (source != null) {
					source.removeListener(listener);
				}
			}
		}
	}

	public static void detachReportFromItsSources(IRPTReport report) throws RPTAccessException, RPTIllegalListenerException {
		// The report is its own listener, so it is removed from each source it names in its
		// runtime info.
		detachReportFromSources(report, report.getRuntimeInfo().getSourceReportReferences());
	}

	public static void unregisterAndDisconnectReport(IRPTReportManager manager, IRPTReport report)
		throws RPTAccessException, RPTIllegalListenerException, RPTReportRegistrationException {
		// Detaching comes before unregistering, while the report's source references are still
		// readable.
		detachReportFromItsSources(report);
		manager.unregisterReport(report.getName());
	}

	/**
	 * Creates the report of the spec and attaches it to its sources; it is not registered.
	 */
	public static IRPTReport createReport(IRPTReportInfo reportInfo) throws RPTException {
		IRPTElement element = RPTElementCreatorRegistry.getInstance().createReportElement(reportInfo.getReportSpec());
		// The registry builds an element from the spec. One that is not a report fails, naming the
		// expected interface and the spec's class.
		if (!(element instanceof IRPTReport)) {
			throw new RPTReportCreationException(new RPTBadClassException(IRPTReport.class.getName(),
				reportInfo.getReportSpec().getClass().getName()));
		}
		IRPTReport report = (IRPTReport) element;
		IRPTReportReference[] references = reportInfo.getSourceReportReferences();
		if (references != null) {
			attachReportToSources(report, references);
		}
		return report;
	}

	public static IRPTReport createReport(String[] managerNames, IRPTReportInfo reportInfo) throws RPTException {
		return createReport(managerNames, reportInfo, false);
	}

	/**
	 * Creates the report, attached to its sources, and registers it in the named managers. Created
	 * by manager, the first manager creates it (a domain manager proxy has it created in the
	 * domain); else it is created here and registered.
	 */
	public static IRPTReport createReport(String[] managerNames, IRPTReportInfo reportInfo, boolean createByManager) throws RPTException {
		// Every manager is resolved before anything is created, so an unknown name fails without
		// leaving a report behind.
		IRPTReportManager[] managers = new IRPTReportManager[managerNames.length];
		for (int i = 0; i < managers.length; i++) {
			managers[i] = RPTSystem.getReportManager(managerNames[i]);
			if (managers[i] == null) {
				throw RPTAccessException.createReportManagerIsNotFound(managerNames[i]);
			}
		}
		IRPTReport report;
		int first = 0;
		// When the manager creates the report, the sources are attached here. Registration then
		// starts at index 1, skipping the manager that created it; with no managers, the report is
		// created locally and registered nowhere.
		if (createByManager && managers.length > 0) {
			report = managers[0].createReport(reportInfo.getReportSpec());
			IRPTReportReference[] references = reportInfo.getSourceReportReferences();
			if (references != null) {
				attachReportToSources(report, references);
			}
			first = 1;
		} else {
			report = createReport(reportInfo);
		}
		for (int i = first; i < managers.length; i++) {
			managers[i].registerReport(report);
		}
		return report;
	}

	/*-- queries and states ----------------------------------------------------------*/

	/**
	 * Permissioned query of the table report's records that satisfy the projection expression.
	 */
	public static IRPTStateQuery createTableStateQuery(UserTicket userTicket, String reportManagerId, String reportName, String projectionName)
		throws RPTException {
		// A report with no table spec, either its own or in its chain, is reported as not found. A
		// null projection becomes the empty string.
		RPTTableElementSpec spec = getElementSpec(reportManagerId, reportName, RPTTableElementSpec.class);
		if (spec == null) {
			throw RPTAccessException.createReportIsNotFound(reportManagerId, reportName);
		}
		return new RPTPermissionedTableStateQuery(projectionName != null ? projectionName : "", spec.getTableMetaDataIdentifier(), userTicket);
	}

	/**
	 * Permissioned query of the tree report's node records on the level named by the tree state,
	 * satisfying the projection expression.
	 */
	public static IRPTStateQuery createTreeStateQuery(UserTicket userTicket, String reportManagerId, String reportName, String projectionName,
		String treeStateName) throws RPTException {
		RPTTreeElementSpec spec = getElementSpec(reportManagerId, reportName, RPTTreeElementSpec.class);
		if (spec == null) {
			throw RPTAccessException.createReportIsNotFound(reportManagerId, reportName);
		}
		// A null tree state name picks the last of the spec's grouper identifiers; for grouper ids
		// {region, desk, trader} that is trader.
		Object levelId = treeStateName != null ? treeStateName : spec.getGrouperIds()[spec.getGrouperIds().length - 1];
		return new RPTPermissionedLevelNodeRecordsStateQuery(levelId, projectionName != null ? projectionName : "",
			spec.getTreeMetaDataIdentifier(), userTicket);
	}

	/**
	 * Wraps the events into one state event answering the query.
	 */
	public static RPTStateEvent[] convertEventsToStateEvents(Object source, IRPTStateQuery query, List events, boolean volatileData) {
		// The list must hold only RPTEvent objects, or toArray throws ArrayStoreException. Every
		// event goes into a single state event for the query.
		RPTEvent[] eventArray = (RPTEvent[]) events.toArray(new RPTEvent[events.size()]);
		return new RPTStateEvent[] { new RPTStateEvent(source, eventArray, query, true, true, volatileData) };
	}

	/**
	 * Hands every event of the group to the listener, in order.
	 */
	public static void processGroupEvent(IRPTEventListener listener, RPTGroupEvent event) {
		// Nested group events are handed over whole; the listener has to expand them itself, as
		// the listeners in requestStateSync and export do.
		for (int i = 0, count = event.getEventCount(); i < count; i++) {
			listener.processEvent(event.getEventAt(i));
		}
	}

	public static IRPTRecord[] requestStateSync(String reportName, String managerName, IRPTStateQuery query)
		throws RPTException, InterruptedException {
		IRPTReport report = getReport(managerName, reportName);
		// The lookup by name throws when there is no such report, instead of passing null on.
		if (report == null) {
			throw RPTAccessException.createReportIsNotFound(managerName, reportName);
		}
		return requestStateSync(report, query);
	}

	/**
	 * Requests the report's state and waits for its last state event; returns the records of its
	 * record events and the subtree roots of its tree events.
	 */
	public static IRPTRecord[] requestStateSync(IRPTReport report, IRPTStateQuery query) throws RPTException, InterruptedException {
		// The list is locked on each access because events may arrive on another thread than the
		// waiting caller.
		final List<IRPTRecord> records = new ArrayList<IRPTRecord>();
		final CountDownLatch done = new CountDownLatch(1);
		IRPTEventListener listener = new IRPTEventListener() {
			public void processEvent(RPTEvent event) {
				if (event instanceof RPTGroupEvent) {
					// Group events are expanded through this same listener, so records nested at
					// any depth are collected. A group event that is also a state event is
					// expanded before its last flag is checked, so its contents are collected
					// before the latch opens.
					processGroupEvent(this, (RPTGroupEvent) event);
				} else if (event instanceof RPTRecordEvent) {
					synchronized (records) {
						records.add(((RPTRecordEvent) event).getNewRecord());
					}
				} else if (event instanceof RPTTreeEvent) {
					synchronized (records) {
						records.add(((RPTTreeEvent) event).getSubtreeRoot());
					}
				}
				// Only the state event flagged last opens the latch. Example: a last state event
				// holding two record events adds two records and then releases the wait.
				if (event instanceof RPTStateEvent && ((RPTStateEvent) event).isLast()) {
					done.countDown();
				}
			}
		};
		// A null query is replaced by the default complete state query.
		report.requestState(listener, query != null ? query : RPTCompleteStateQuery.getDefaultInstance());
		// On timeout a warning is logged and the records gathered so far are returned.
		if (!done.await(STATE_SYNC_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
			GlobalSystem.getLogFacility().warning().write("State of report \"" + report.getName() + "\" is not complete");
		}
		synchronized (records) {
			return records.toArray(new IRPTRecord[records.size()]);
		}
	}

	/**
	 * Writes the title, the report's state through the exporter, then the footer.
	 */
	public static void export(final Writer writer, IRPTReport report, String titleText, String footerText,
		final IRPTAdvancedDataExporter exporter, String encoding) throws RPTAccessException, IOException {
		if (titleText != null) {
			writer.write(titleText);
			// The line separator comes from the system property, with "\n" as fallback.
			writer.write(System.getProperty("line.separator", "\n"));
		}
		// One-element holder so the anonymous listener can hand an IOException back to the caller;
		// a later failure replaces an earlier one.
		final IOException[] failure = new IOException[1];
		final CountDownLatch done = new CountDownLatch(1);
		IRPTEventListener listener = new IRPTEventListener() {
			public void processEvent(RPTEvent event) {
				try {
					if (event instanceof RPTGroupEvent) {
						processGroupEvent(this, (RPTGroupEvent) event);
						// The exporter is told about the last state event after the event's
						// contents have been exported.
						if (event instanceof RPTStateEvent && ((RPTStateEvent) event).isLast()) {
							exporter.onLastStateEventReceived(writer);
						}
					} else {
						// Non-group events go straight to the exporter.
						exporter.exportEventData(event, writer);
					}
				} catch (IOException e) {
					failure[0] = e;
				}
				// The latch is released even after a write failure, so the caller stops waiting
				// and can throw the failure.
				if (event instanceof RPTStateEvent && ((RPTStateEvent) event).isLast()) {
					done.countDown();
				}
			}
		};
		try {
			report.requestState(listener, RPTCompleteStateQuery.getDefaultInstance());
		} catch (RPTIllegalListenerException e) {
			// A refused listener is rethrown as an access error.
			throw new RPTAccessException(e);
		}
		try {
			if (!done.await(STATE_SYNC_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
				GlobalSystem.getLogFacility().warning().write("State of report \"" + report.getName() + "\" is not complete");
			}
		} catch (InterruptedException e) {
			// The interrupt flag is restored before the interruption is turned into an
			// InterruptedIOException, so callers can still see it.
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted while exporting report \"" + report.getName() + "\"");
		}
		if (failure[0] != null) {
			// The stored failure is thrown after the wait, so the footer is not written.
			throw failure[0];
		}
		if (footerText != null) {
			writer.write(footerText);
			writer.write(System.getProperty("line.separator", "\n"));
		}
		// The writer is flushed but left open; the caller owns it.
		writer.flush();
	}

	/**
	 * The field processing rule that the current user's field processor permission gives for the
	 * records coming from the source report, on the level (empty for tables).
	 */
	public static IRPTFieldProcessorRule getFieldProcessingRuleForSource(Object source, String levelId, boolean isSource) {
		BasePermission permission = SecurityService.getGrantedPermission(GlobalSystem.getUserTicket(), "*", RPTDefs.PERMISSION_FIELD_PROCESSOR);
		// Without a granted permission of this class, or with a source that is not a report, there
		// is no rule.
		if (!(permission instanceof RPTFieldProcessorPermission) || !(source instanceof IRPTReport)) {
			return null;
		}
		IRPTReport report = (IRPTReport) source;
		String[] managerNames = null;
		try {
			managerNames = report.getRuntimeInfo().getManagersReportIsRegisteredWith();
		} catch (RPTAccessException e) {
			// A failure to read the managers is logged, and the lookup falls back to a null
			// manager name.
			GlobalSystem.getLogFacility().error().write(e);
		}
		if (managerNames == null || managerNames.length == 0) {
			// A single null manager name makes the rule lookup still run once.
			managerNames = new String[] { null };
		}
		// The first manager that yields a rule wins, in the report's manager order.
		for (String managerName : managerNames) {
			IRPTFieldProcessorRule rule = ((RPTFieldProcessorPermission) permission).getFieldProcessorRule(managerName,
				report.getName(), levelId, isSource);
			if (rule != null) {
				return rule;
			}
		}
		return null;
	}
}
