/*
 * Sends one IRPTRecord as its identifier, its context written through an id-based context
 * serializer, and its field values packed by kind into a numeric and a string array in field
 * order. Decoding follows the prepare, processTag, deserialize cycle. processTag hands each tag
 * first to the id serializer, then to the context serializer, and otherwise keeps the two value
 * arrays. deserialize checks those arrays against the context before filling a record made by the
 * overridable createRecord.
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

import javax.annotation.Nonnull;

public class RPTRecordSerializer implements IFastSessionHandleAware, IFastServiceParameterSerializer<IRPTRecord>, IFastSessionHandleAwareChecker
{
    private IFastServiceParameterSerializer<Object> idSerializer_ = new IdSerializer();
    private ObjectByIdSerializer<IRPTRecordContext> contextSerializer_ = new ObjectByIdSerializer<IRPTRecordContext>("ContextId", new RPTRecordContextSerializer<IRPTRecordContext>(), RPTRecordContextStorage.INSTANCE);

    private int numericValuesTag;
    private int stringValuesTag;

    /**
     * Decoding buffers; prepare resets them to null.
     */
    private double[] numericValues_;
    private String[] stringValues_;

    
    @Override
    public void initialize(Class<IRPTRecord> type, IFastServiceTagProvider tagProvider) 
    {
        idSerializer_.initialize(Object.class, tagProvider);
        contextSerializer_.initialize(IRPTRecordContext.class, tagProvider);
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
    public void serialize(IFastMessage message, @Nonnull IRPTRecord record) 
    {
        IRPTRecordContext context = record.getRecordContext();
        idSerializer_.serialize(message, record.getIdentifier());
        contextSerializer_.serialize(message, context);
        // Both arrays are sized from the context's counts; for fields N,S,N the numeric array gets
        // [v0, v2] and the string array [v1].
        double[] numericValues = new double[context.getNumericFieldCount()];
        String[] stringValues = new String[context.getStringFieldCount()];
        int numericIndex = 0;
        int stringIndex = 0;
        // It is necessary to send all fields
        for(int j = 0, N = context.getFieldCount(); j < N; j++) {
            if (context.isFieldNumericAt(j)) {
                numericValues[numericIndex++] = record.getNumericFieldValueAt(j);
            }
            else {
                stringValues[stringIndex++] = record.getStringFieldValueAt(j);
            }
        }
        IFastMessageExtension messageExtension = ((IFastMessageExtension)message);
        messageExtension.setArrayValueByFieldTag(numericValuesTag, numericValues);
        messageExtension.setArrayValueByFieldTag(stringValuesTag, stringValues);
    }

    @Override
    public void prepare() {
        idSerializer_.prepare();
        contextSerializer_.prepare();
        numericValues_ = null;
        stringValues_ = null;
    }

    @Override
    public boolean processTag(IFastMessage message, int fieldPosition, int tag)
    {
        // The nested serializers see each tag first, so their tags win over the value tags here;
        // false means no part of this record uses the tag.
        if (idSerializer_.processTag(message, fieldPosition, tag)) return true;
        if (contextSerializer_.processTag(message, fieldPosition, tag)) return true;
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

    @Override
    public IRPTRecord deserialize() 
    {
        // The numeric array's presence marks a record in the message, so even a zero-length array
        // counts; without it null is returned and the buffers are left as they are.
        if (numericValues_ == null) return null;
        IRPTRecordContext context = contextSerializer_.deserialize();
        // Both arrays must match the context's counts exactly, which also makes the loop below
        // cover every field index once.
        if (context == null || stringValues_ == null
                || numericValues_.length != context.getNumericFieldCount()
                || stringValues_.length != context.getStringFieldCount()) {
            throw new IllegalArgumentException("Field values do not match the record context");
        }
        // Use factory?
        IRPTMutableRecord record = createRecord(context, idSerializer_.deserialize());
        int numericIndex = 0;
        int stringIndex = 0;
        // Field i takes the next value of its kind; these setters take the value first and the
        // index second.
        for (int i = 0; i < numericValues_.length + stringValues_.length; i++) {
            if (context.isFieldNumericAt(i)) {
                record.setNumericFieldValueAt(numericValues_[numericIndex++], i);
            }
            else {
                record.setStringFieldValueAt(stringValues_[stringIndex++], i);
            }
        }
        // Clears the id, context and value buffers for the next message.
        prepare();
        return record;
    }
    
    /**
     * Creates a new RPT record -- this method is invoked in the process of deserialization of the records.
     * <p>
     * This method could be overridden by a derived class if a different record class should be used.
     * 
     * @param context the record context
     * @param id the identifier of the record
     * @return a new record object of type {@link RPTDefaultRecord}
     */
    protected RPTDefaultRecord createRecord(IRPTRecordContext context, Object id)
    {
        return new RPTDefaultRecord(id, context);
    }
}
