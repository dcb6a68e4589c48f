/*
 * Turns IRDRecord objects into FAST message fields and back: the record context goes through a
 * nested ObjectByIdSerializer, and field values go as one numeric and one string array. When
 * update flags are maintained, each record gets a numeric id. Within a session the first send of a
 * record carries all values, and later sends carry only the tags and values of fields flagged as
 * updated. The receiving side keeps one record object per id per session and applies such partial
 * updates to it. Decoding is stateful: prepare clears the buffers, processTag fills them field by
 * field, deserialize builds the record and clears them again, and the session handle set
 * beforehand selects the per-session maps.
 */
package com.zalrizo.protocol.fast.service.serializer;

import com.zalrizo.protocol.fast.IFastSessionHandle;
import com.zalrizo.protocol.fast.IFastSessionHandleAware;
import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.api.IFastMessageExtension;
import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.recorddata.IRDRecordContext;
import com.zalrizo.recorddata.RDInternalRecord;
import com.zalrizo.recorddata.RDRecord;
import com.zalrizo.util.DoubleArrayList;
import com.zalrizo.util.LongArrayList;
import com.zalrizo.util.map.lazy.HashMapFactory;
import com.zalrizo.util.map.lazy.IFactory;
import com.zalrizo.util.map.lazy.LazyMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

public class RDRecordSerializer implements IFastSessionHandleAware, IFastServiceParameterSerializer<IRDRecord>, IFastSessionHandleAwareChecker
{
    /**
     * Read once at class load; any property value other than "true" (case ignored) turns off ids
     * and partial updates for every record, whatever the record's own flag says.
     */
    private final static boolean maintainUpdateFlags = Boolean.parseBoolean(System.getProperty("RDRecordSerializer_MAINTAIN_UPDATE_FLAGS", "true"));
    
    /**
     * Creates each session's map of already-sent records; weak keys let an entry vanish once its
     * record is otherwise unreachable, without the session removing it.
     */
    private static class WeakHashMapFactory implements IFactory<IFastSessionHandle, Map<IRDRecord, Long>>
    {
        public Map<IRDRecord, Long> create(IFastSessionHandle key)
        {
            return new WeakHashMap<IRDRecord, Long>();
        }
    }
    
    /**
     * Static, so ids are drawn from one counter for all serializer instances and are never reused;
     * getAndIncrement makes the first id 0.
     */
    private final static AtomicLong idCounter = new AtomicLong();
    
    private ObjectByIdSerializer<IRDRecordContext> contextSerializer_ = new ObjectByIdSerializer<IRDRecordContext>("ContextId", new RDRecordContextSerializer(), RDRecordContextStorage.INSTANCE);
    /**
     * Sender-side id per record, shared by every session of this serializer: a lookup of a record
     * not yet present gets the next counter value from the factory, which is what getRecordId
     * relies on.
     */
    private Map<IRDRecord, Long> recordIds = Collections.synchronizedMap(LazyMap.decorate(new WeakHashMap<IRDRecord, Long>(), new IFactory<IRDRecord, Long>()
    {
        @Override
        public Long create(IRDRecord key) {
            return idCounter.getAndIncrement();
        }
    }));
    
    //TODO: specific session handle class?
    private Map<IFastSessionHandle, Map<IRDRecord, Long>> recordIdsBySession = Collections.synchronizedMap(LazyMap.decorate(new HashMap<IFastSessionHandle, Map<IRDRecord, Long>>(), new WeakHashMapFactory()));
    
    /**
     * Receiver-side records by id, with one HashMap per session created on first get; reusing the
     * stored record lets later partial updates land on the same object.
     */
    private Map<IFastSessionHandle, Map<Long, RDRecord>> recordsBySession_ = Collections.synchronizedMap(LazyMap.decorate(new HashMap<IFastSessionHandle, Map<Long, RDRecord>>(), HashMapFactory.<IFastSessionHandle, Long, RDRecord>Instance()));
    
    /**
     * Set through setFastSessionHandle and used by serialize and deserialize as the key into the
     * per-session maps, so it must be set before ids are sent or received.
     */
    private IFastSessionHandle sessionHandle;

    private int nameTag;
    private int parentNameTag;
    private int contextIndexTag;
    private int timestampTag;
    private int nanoTimestampTag;
    private int numericValuesTag;
    private int stringValuesTag;
    private int recordIdTag;
    private int changedTagsTag;

    /**
     * Decoding buffers filled by processTag; prepare resets them to null or -1, and recordId_ at
     * -1 marks a message without a record id.
     */
    private String recordName_;
    private String parentRecordName_;
    private int contextIndex_;
    private long timestamp_;
    private long nanoTime_;
    private double[] numericValues_;
    private String[] stringValues_;
    private long recordId_;
    private long[] changedTags_;

    
    @Override
    public void initialize(Class<IRDRecord> type, IFastServiceTagProvider tagProvider) 
    {
        contextSerializer_.initialize(IRDRecordContext.class, tagProvider);
        nameTag = tagProvider.getTag("Name", FastFieldType.UNICODE);
        parentNameTag = tagProvider.getTag("ParentName", FastFieldType.UNICODE);
        contextIndexTag = tagProvider.getTag("ContextIndex", FastFieldType.UNSIGNED);
        timestampTag = tagProvider.getTag("Timestamp", FastFieldType.UNSIGNED);
        nanoTimestampTag = tagProvider.getTag("NanoTimestamp", FastFieldType.UNSIGNED);
        numericValuesTag = tagProvider.getTag("NumericValues", FastFieldType.DOUBLE_ARRAY);
        stringValuesTag = tagProvider.getTag("StringValues", FastFieldType.UNICODE_ARRAY);
        recordIdTag = tagProvider.getTag("RecordID", FastFieldType.UNSIGNED);
        changedTagsTag = tagProvider.getTag("ChangedTags", FastFieldType.UNSIGNED_ARRAY);
    }
    
    @Override
    public void setFastSessionHandle(IFastSessionHandle sessionHandle) {
        this.sessionHandle = sessionHandle;
        contextSerializer_.setFastSessionHandle(sessionHandle);
    }
    
    @Override
    public void onSessionClosed(IFastSessionHandle sessionHandle)
    {
        // Drops both received records and sent-record markers, so a later session with the same
        // handle starts again with full updates.
        recordsBySession_.remove(sessionHandle);
        recordIdsBySession.remove(sessionHandle);
        contextSerializer_.onSessionClosed(sessionHandle);
    }

    @Override
    public void checksAllSessionsAreRemoved() throws RuntimeException
    {
        // Any per-session entry left over means a session was used but never passed to
        // onSessionClosed.
        if (!recordsBySession_.isEmpty()) throw new RuntimeException();
        if (!recordIdsBySession.isEmpty()) throw new RuntimeException();
        contextSerializer_.checksAllSessionsAreRemoved();
    }

    @Override
    public void serialize(IFastMessage message, @Nonnull IRDRecord record) {
        IRDRecordContext context = record.getContext();
        contextSerializer_.serialize(message, context);
        IFastMessageExtension messageExtension = ((IFastMessageExtension)message);
        messageExtension.setStringValueByFieldTag(nameTag, record.getName());
        messageExtension.setStringValueByFieldTag(parentNameTag, record.getParentRecordName());
        messageExtension.setNumericValueByFieldTag(contextIndexTag, record.getContextIndex());
        messageExtension.setNumericValueByFieldTag(timestampTag, record.getTimestamp());
        // Records that are not RDRecord have no nano time of their own, so their timestamp is
        // scaled by 1,000,000; a timestamp of 1500 is sent as 1,500,000,000.
        messageExtension.setNumericValueByFieldTag(nanoTimestampTag, record instanceof RDRecord ? ((RDRecord)record).getNanoTime() : record.getTimestamp() * 1000000L);
        boolean fullUpdate = true;
        // Both the global property and the record's own flag must be on; otherwise no id is sent,
        // every send is full, and the receiver decodes it into a fresh RDRecord.
        if (maintainUpdateFlags && record.isMaintainUpdateFlags()) {
            // The outer lazy map creates this session's map on first use, but the inner map is a
            // plain WeakHashMap, so a null id means this session has not sent the record yet.
            Map<IRDRecord, Long> map = recordIdsBySession.get(sessionHandle);
            Long id = map.get(record);
            if (id == null) {
                // First time the record is sent in this session: full update
                id = getRecordId(record);
                map.put(record, id);
            }
            else {
                // This is updating an existing record
                fullUpdate = false;
            }
            // The id is also sent on the first, full send so the receiver can file the record
            // under it for later partial updates.
            message.setNumericValueByFieldTag(recordIdTag, id.longValue());
        }
        if (fullUpdate) {
            // It is necessary to send all fields
            double[] numericValues = new double[context.getNumericFieldCount()];
            String[] stringValues = new String[context.getStringFieldCount()];
            int numericIndex = 0;
            int stringIndex = 0;
            // Values are packed by kind in field order: for fields N,S,N the numeric array is [v0,
            // v2] and the string array [v1], and the receiver restores positions from the same
            // context.
            for(int i = 0, N = context.getFieldCount(); i < N; i++) {
                if (context.isFieldNumericAt(i)) {
                    numericValues[numericIndex++] = record.getNumericFieldValueAt(i);
                }
                else {
                    stringValues[stringIndex++] = record.getStringFieldValueAt(i);
                }
            }
            messageExtension.setArrayValueByFieldTag(numericValuesTag, numericValues);
            messageExtension.setArrayValueByFieldTag(stringValuesTag, stringValues);
        }
        else {
            // Only fields whose update flag is set are sent; if tags 10 (numeric) and 12 (string)
            // changed, changedTags is [10, 12], the numeric array is [v10] and the string array is
            // [v12].
            LongArrayList changedTags = new LongArrayList();
            DoubleArrayList numericValues = new DoubleArrayList();
            // Created only once a string field has changed, so the string array is left out when
            // none did, and the receiver then counts its length as 0.
            List<String> stringValues = null;
            for(int i = 0, N = context.getFieldCount(); i < N; i++) {
                long fieldTag = context.getFieldTagAt(i);
                // The update flag is looked up by the field tag narrowed to int, not by field
                // index.
                if (record.isFieldUpdated(((int)fieldTag))) {
                    changedTags.add(fieldTag);
                    if (context.isFieldNumericAt(i)) {
                        numericValues.add(record.getNumericFieldValueAt(i));
                    }
                    else {
                        if (stringValues == null) {
                            stringValues = new ArrayList<String>();
                        }
                        stringValues.add(record.getStringFieldValueAt(i));
                    }
                }
            }
            // ChangedTags is written even when empty, because deserialize treats its presence, not
            // its length, as the mark of a partial update.
            messageExtension.setArrayValueByFieldTag(changedTagsTag, changedTags.toArray());
            messageExtension.setArrayValueByFieldTag(numericValuesTag, numericValues.toArray());
            if (stringValues != null) {
                messageExtension.setArrayValueByFieldTag(stringValuesTag, stringValues.toArray(new String[stringValues.size()]));
            }
        }
    }

    private long getRecordId(IRDRecord record)
    {
        return recordIds.get(record);
    }

    @Override
    public void prepare() {
        contextSerializer_.prepare();
        recordName_ = null;
        parentRecordName_ = null;
        contextIndex_ = -1;
        timestamp_ = -1;
        nanoTime_ = -1;
        numericValues_ = null;
        stringValues_ = null;
        recordId_ = -1;
        changedTags_ = null;
    }

    @Override
    public boolean processTag(IFastMessage message, int fieldPosition, int tag)
    {
        // Context tags are offered to the nested serializer first; false means neither it nor this
        // serializer uses the tag.
        if (contextSerializer_.processTag(message, fieldPosition, tag)) return true;
        if (tag == nameTag) {
            recordName_ = message.getStringValueAt(fieldPosition);
            return true;
        }
        if (tag == parentNameTag) {
            parentRecordName_ = message.getStringValueAt(fieldPosition);
            return true;
        }
        if (tag == contextIndexTag) {
            contextIndex_ = (int)message.getNumericLongValueAt(fieldPosition);
            return true;
        }
        if (tag == timestampTag) {
            timestamp_ = message.getNumericLongValueAt(fieldPosition);
            return true;
        }
        if (tag == nanoTimestampTag) {
            nanoTime_ = message.getNumericLongValueAt(fieldPosition);
            return true;
        }
        if (tag == numericValuesTag) {
            numericValues_ = ((IFastMessageExtension)message).getDoubleArrayValueAt(fieldPosition);
            return true;
        }
        if (tag == stringValuesTag) {
            stringValues_ = ((IFastMessageExtension)message).getStringArrayValueAt(fieldPosition);
            return true;
        }
        if (tag == changedTagsTag) {
            changedTags_ = ((IFastMessageExtension)message).getLongArrayValueAt(fieldPosition);
            return true;
        }
        if (tag == recordIdTag) {
            recordId_ = message.getNumericLongValueAt(fieldPosition);
            return true;
        }
        return false;
    }

    @Override
    public IRDRecord deserialize() {
        // A message without a name holds no record; null is returned and the buffers are left as
        // they are.
        if (recordName_ == null) return null;
        IRDRecordContext context = contextSerializer_.deserialize();
        // Validation runs before any lookup, so a malformed message neither creates nor changes a
        // session record.
        checkFieldValues(context);
        RDRecord record;
        // With an id, the session's record for that id is reused, or created as an
        // RDInternalRecord, so a caller holding it sees later partial updates.
        if (recordId_ >= 0) {
            Map<Long, RDRecord> map = recordsBySession_.get(sessionHandle);
            record = map.get(recordId_);
            if (record == null) {
                map.put(recordId_, record = new RDInternalRecord());
            }
        }
        else {
            record = new RDRecord();
        }
        record.initialize(contextIndex_, context); // TODO: reuse
        record.setName(recordName_);
        record.setParentRecordName(parentRecordName_);
        record.setTimestamp(timestamp_);
        record.setNanoTime(nanoTime_);
        if (changedTags_ == null) {
            int numericIndex = 0;
            int stringIndex = 0;
            // checkFieldValues has made both lengths equal the context's counts, so this walks
            // every field index once, taking the next value of the matching kind.
            for (int i = 0; i < numericValues_.length + stringValues_.length; i++) {
                if (context.isFieldNumericAt(i)) {
                    record.setNumericFieldValueAt(i, numericValues_[numericIndex++]);
                }
                else {
                    record.setStringFieldValueAt(i, stringValues_[stringIndex++]);
                }
            }
        }
        else {
            ((RDInternalRecord)record).clearUpdateFlags();
            int numericIndex = 0;
            int stringIndex = 0;
            // Each changed tag is mapped back to a field index through the context, and values are
            // taken from the packed arrays in tag order, so only the listed fields change.
            for (long encodedTag : changedTags_) {
                int fieldTag = (int)encodedTag;
                int index = context.getFieldIndex(fieldTag);
                if (context.isFieldNumericAt(index)) {
                    record.setNumericFieldValueAt(index, numericValues_[numericIndex++]);
                }
                else {
                    record.setStringFieldValueAt(index, stringValues_[stringIndex++]);
                }
            }
        }
        // Also clears the nested context serializer, so the next message starts from empty
        // buffers.
        prepare();
        return record;
    }

    /**
     * Full update: both arrays must be present, with lengths equal to the context's counts.
     * Partial update: a record id is required, every tag must resolve to an index inside the
     * context, and each array must hold at least as many values as changed fields of its kind. For
     * example, two numeric tags and one string tag need a numeric length of at least 2 and a
     * string length of at least 1, a missing array counting as 0.
     */
    private void checkFieldValues(IRDRecordContext context)
    {
        if (context == null) {
            throw new IllegalArgumentException("Record context is missing");
        }
        if (changedTags_ == null) {
            if (numericValues_ == null || stringValues_ == null
                    || numericValues_.length != context.getNumericFieldCount()
                    || stringValues_.length != context.getStringFieldCount()) {
                throw new IllegalArgumentException("Field values do not match the record context");
            }
            return;
        }
        if (recordId_ < 0) {
            throw new IllegalArgumentException("Record update without record id");
        }
        int numericLength = numericValues_ == null ? 0 : numericValues_.length;
        int stringLength = stringValues_ == null ? 0 : stringValues_.length;
        int fieldCount = context.getFieldCount();
        int numericCount = 0;
        int stringCount = 0;
        for (long encodedTag : changedTags_) {
            int index = context.getFieldIndex((int)encodedTag);
            if (index < 0 || index >= fieldCount) {
                throw new IllegalArgumentException("Unknown field tag " + encodedTag);
            }
            if (context.isFieldNumericAt(index)) {
                numericCount++;
            }
            else {
                stringCount++;
            }
        }
        if (numericCount > numericLength || stringCount > stringLength) {
            throw new IllegalArgumentException("Field values do not match the changed tags");
        }
    }
}
