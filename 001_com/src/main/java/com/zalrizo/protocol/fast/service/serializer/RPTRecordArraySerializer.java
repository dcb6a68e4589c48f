/*
 * Sends an array of IRPTRecord objects in one message: an array of record identifiers, one shared
 * record context written through an id-based context serializer, and all field values packed into
 * one numeric and one string array in record order. Null elements travel as null identifiers and
 * contribute no values. Decoding follows the prepare, processTag, deserialize cycle. Deserialize
 * rebuilds an array of the element class captured in initialize and creates each record through
 * the overridable createRecord.
 */
package com.zalrizo.protocol.fast.service.serializer;

import com.zalrizo.protocol.fast.IFastSessionHandle;
import com.zalrizo.protocol.fast.IFastSessionHandleAware;
import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.api.IFastMessageExtension;
import com.zalrizo.report.record.IRPTMutableRecord;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.util.UtilityFunctions;

import java.lang.reflect.Array;

import javax.annotation.Nonnull;

public class RPTRecordArraySerializer<V> implements IFastSessionHandleAware, IFastServiceParameterSerializer<V[]>, IFastSessionHandleAwareChecker
{
    private IFastServiceParameterSerializer<Object[]> idArraySerializer_ = new IdArraySerializer();
    private ObjectByIdSerializer<IRPTRecordContext> contextSerializer_ = new ObjectByIdSerializer<IRPTRecordContext>("ContextId", new RPTRecordContextSerializer<IRPTRecordContext>(), RPTRecordContextStorage.INSTANCE);
    
    /**
     * Element class of the target array type; deserialize needs it because a generic V[] cannot be
     * created directly.
     */
    private Class<?> recordClass_;
    
    private int numericValuesTag;
    private int stringValuesTag;

    private double[] numericValues_;
    private String[] stringValues_;

    
    @SuppressWarnings("unchecked")
    @Override
    public void initialize(Class<V[]> type, IFastServiceTagProvider tagProvider) 
    {
        // For IRPTRecord[].class this stores IRPTRecord.class.
        recordClass_ = type.getComponentType();
        contextSerializer_.initialize(IRPTRecordContext.class, tagProvider);
        idArraySerializer_.initialize((Class<Object[]>)(Class<?>)Object[].class, tagProvider);
        numericValuesTag = tagProvider.getTag("NumericValues", FastFieldType.DOUBLE_ARRAY);
        stringValuesTag = tagProvider.getTag("StringValues", FastFieldType.UNICODE_ARRAY);
    }
    
    @Override
    public void setFastSessionHandle(IFastSessionHandle sessionHandle) {
        contextSerializer_.setFastSessionHandle(sessionHandle);
    }
    
    @Override
    public void onSessionClosed(IFastSessionHandle sessionHandle)
    {
        contextSerializer_.onSessionClosed(sessionHandle);
    }

    @Override
    public void checksAllSessionsAreRemoved() throws RuntimeException
    {
        contextSerializer_.checksAllSessionsAreRemoved();
    }

    @Override
    public void serialize(IFastMessage message, @Nonnull V[] array) 
    {
        Object[] recordIds = new Object[array.length];
        double[] numericValues = null;
        String[] stringValues = null;
        // An empty array, or one holding only nulls, sends no context and leaves both value arrays
        // null.
        if (array.length > 0) {
            IRPTRecordContext context = null;
            int numericIndex = 0;
            int stringIndex = 0;
            for (int i = 0; i < array.length; i++) {
                IRPTRecord record = (IRPTRecord)array[i];
                if (record != null) {
                    IRPTRecordContext recordContext = record.getRecordContext();
                    // The first non-null record fixes the context, which is serialized once; the
                    // value arrays get room for every slot, nulls included. With 3 slots, one of
                    // them null, and 2 numeric fields, the numeric array has 6 entries: the first
                    // 4 are filled and the rest stay 0.0.
                    if (context == null) {
                        context = recordContext;
                        contextSerializer_.serialize(message, context);
                        numericValues = new double[context.getNumericFieldCount() * array.length];
                        stringValues = new String[context.getStringFieldCount() * array.length];
                    }
                    else if (!UtilityFunctions.eq(recordContext, context)) {
                        throw new IllegalStateException("Records have different contexts (" + recordContext + " != " + context + ")");
                    }
                    // The identifier sits in the record's own slot, so a null slot keeps a null id
                    // and comes back as a null element.
                    recordIds[i] = record.getIdentifier();
                    // It is necessary to send all fields
                    for(int j = 0, N = context.getFieldCount(); j < N; j++) {
                        if (context.isFieldNumericAt(j)) {
                            numericValues[numericIndex++] = record.getNumericFieldValueAt(j);
                        }
                        else {
                            stringValues[stringIndex++] = record.getStringFieldValueAt(j);
                        }
                    }
                }
                // this is null record
            }
        }
        IFastMessageExtension messageExtension = ((IFastMessageExtension)message);
        idArraySerializer_.serialize(messageExtension, recordIds);
        messageExtension.setArrayValueByFieldTag(numericValuesTag, numericValues);
        messageExtension.setArrayValueByFieldTag(stringValuesTag, stringValues);
    }

    @Override
    public void prepare() {
        contextSerializer_.prepare();
        idArraySerializer_.prepare();
        numericValues_ = null;
        stringValues_ = null;
    }

    @Override
    public boolean processTag(IFastMessage message, int fieldPosition, int tag)
    {
        if (contextSerializer_.processTag(message, fieldPosition, tag)) return true;
        if (idArraySerializer_.processTag(message, fieldPosition, tag)) return true;
        if (tag == numericValuesTag) {
            numericValues_ = ((IFastMessageExtension)message).getDoubleArrayValueAt(fieldPosition);
            return true;
        }
        if (tag == stringValuesTag) {
            stringValues_ = ((IFastMessageExtension)message).getStringArrayValueAt(fieldPosition);
            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public V[] deserialize() 
    {
        V[] result = null;
        Object[] array = idArraySerializer_.deserialize();
        if (array == null) {
            return null;
        }
        //Check if null check here rather than inside the loop?
        IRPTRecordContext context = null;
        // Every slot starts null; only slots with a non-null id receive a record.
        result = (V[])Array.newInstance(recordClass_, array.length);
        int numericIndex = 0;
        int stringIndex = 0;
        int numericCount = -1;
        int stringCount = -1;
        for(int i = 0; i < result.length; i++) {
            Object id = array[i];
            if (id != null) {
                // The context is decoded only when the first non-null id is met, so an all-null
                // array needs none.
                if (context == null) {
                    context = contextSerializer_.deserialize();
                    if (context == null) {
                        throw new IllegalArgumentException("Record context is missing");
                    }
                    numericCount = context.getNumericFieldCount();
                    stringCount = context.getStringFieldCount();
                }
                // Before each record, the remaining values must cover one full record of each
                // kind: at numericIndex 4 with 2 numeric fields, a numeric array of length 6
                // passes and one of length 5 is rejected.
                int numericLength = numericValues_ == null ? 0 : numericValues_.length;
                int stringLength = stringValues_ == null ? 0 : stringValues_.length;
                if (numericIndex + numericCount > numericLength || stringIndex + stringCount > stringLength) {
                    throw new IllegalArgumentException("Field values do not match the record context");
                }
                //FIXME: figure out a generic factory, RPTRecordFactory.newRecordFromContext(i, id, context)?
                IRPTMutableRecord record = createRecord(i, id, context);
                result[i] = (V)record;
                // Field j takes the next value of its kind, mirroring the packing in serialize;
                // these setters take the value first and the index second.
                for (int j = 0; j < numericCount + stringCount; j++) {
                    if (context.isFieldNumericAt(j)) {
                        record.setNumericFieldValueAt(numericValues_[numericIndex++], j);
                    }
                    else {
                        record.setStringFieldValueAt(stringValues_[stringIndex++], j);
                    }
                }
                
            }
        }
        // Resets the nested id and context serializers and the value buffers for the next message.
        prepare();
        return result;
    }
    
    /**
     * Creates a new RPT record -- this method is invoked in the process of deserialization of a group of records.
     * <p>
     * This method could be overridden by a derived class if a different record class should be used.
     * 
     * @param i the index of the record in the array of records
     * @param id the identifier of the record
     * @param context the record context
     * @return a new record object of type {@link IRPTMutableRecord}
     */
    protected IRPTMutableRecord createRecord(int i, @Nonnull Object id, IRPTRecordContext context)
    {
        return new RPTDefaultRecord(id, context);
    }

}
