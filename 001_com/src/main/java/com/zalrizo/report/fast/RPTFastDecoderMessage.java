/*
 * Decodes one FAST message into either a full report record or a field update. setIdentity must
 * run first, since decodeHeaderExtension uses the identity to read the control bits and query
 * source id. For an initial state record it reads or derives the record id, registers it in the
 * template under that identity, and creates a mutable record; otherwise it looks the id up. Field
 * values then arrive through the set...ByFieldTag methods, which write into that record or, when
 * there is none, buffer tag/value pairs. onFinishedDecodingMessage turns the buffers into an
 * immutable update, or unregisters the id on removal, and clear() readies the instance for reuse.
 */
package com.zalrizo.report.fast;

import static com.zalrizo.report.fast.RPTFastConstants.*;

import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.codec.TypeCodec;
import com.zalrizo.protocol.fast.context.IFastDecoderContext;
import com.zalrizo.protocol.fast.diagnose.FastInputStream;
import com.zalrizo.protocol.fast.type.Type;
import com.zalrizo.protocol.fast.util.BitVector;
import com.zalrizo.report.record.IRPTMutableRecord;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTDefaultRecordUpdate;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.util.DoubleArrayList;
import com.zalrizo.util.IntArrayList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The instance is reused: every per-message field is mutable and reset by clear(), so it holds one
 * message at a time.
 */
public final class RPTFastDecoderMessage implements IRPTFastDecoderMessageFromReport
{
    /**
     * Supplies the field count for sizing, the record context, and the identity-to-record-id
     * dictionary used by register, lookup and unregister.
     */
    private final RPTFastMessageTemplate template;
    
    //Message state
    private final BitVector controlFlags = new BitVector(NUMBER_OF_CONTROL_BITS);
    
    //Update
    private final IntArrayList numericTags;
    /**
     * numericTags and numericValues are parallel lists, where entry i of each forms one updated
     * field. They are filled only while neither record nor update exists.
     */
    private final DoubleArrayList numericValues;
    
    /**
     * stringTags and stringValues are parallel in the same way as the numeric pair.
     */
    private final IntArrayList stringTags;
    private final List<String> stringValues;
    
    //Result
 
    private IRPTRecordUpdate update;
    /**
     * After a message finishes, at most one of record and update is set: record for an initial
     * state message, update for any other.
     */
    private IRPTMutableRecord record;
    
    private int recordAction; // used with IRPTRecord
    
    /**
     * Either a String decoded from the stream or a Long equal to the message identity.
     */
    private Object recordId;
    /**
     * Set by setIdentity and used as the key into the template dictionary.
     */
    private long identity;
    private long querySourceId;
    /**
     * Read only for initial state records with the requested-state bit set.
     */
    private long requestId;

    // constructor ---------------------------------------------------------------------------------------

    public RPTFastDecoderMessage(RPTFastMessageTemplate template)
    {
        this.template = template;
        
        // Each buffer is presized to the template field count, so an update touching every field
        // fits.
        numericTags = new IntArrayList(template.getFieldCount());
        numericValues = new DoubleArrayList(template.getFieldCount());
        
        stringTags = new IntArrayList(template.getFieldCount());
        stringValues = new ArrayList<String>(template.getFieldCount());
    }
    

    /**
     * {@inheritDoc}
     */
    @Override
    public final void decodeHeaderExtension(FastInputStream fastIS) throws IOException
    {
        // 1. Control flags (modifies the bit vector)
        fastIS.decode("CtrlFlags", Type.BIT_VECTOR, TypeCodec.BIT_VECTOR, controlFlags);

        // 2. Query source Id
        querySourceId = fastIS.decode("QuerySrcId", Type.UNSIGNED, TypeCodec.UINT);
        
        // 3. Record Id - only sent with the initial state record,
        //    otherwise it is looked up in the template dictionary
        if (isInitialStateRecord())
        {
            // Bit 3 set means the string id travels in the stream. Clear means the identity itself
            // is the id, e.g. identity 42 gives recordId Long 42.
            if (isRptRecIdIncluded()) // string
                recordId = fastIS.decode(FIELD_RPT_RECORD_ID_STRING, Type.ASCII, TypeCodec.ASCII);
            else
                recordId = new Long(getIdentifier());
            
            // store record id in dictionary for later usage
            template.register(getIdentifier(), recordId);

            // A requested-state record carries a request id instead of a record action, so
            // recordAction keeps its cleared value.
            if (isRequestedState()) // prepare IRPTRecord object
            {
                requestId = fastIS.decode(FIELD_REQUEST_ID, Type.UNSIGNED, TypeCodec.UINT);
                
                // use RPT record context as a resource
                record = new RPTDefaultRecord(recordId, template.getContext());
            }
            else
            {
                // The unsigned value is decoded as a long and narrowed to int.
                recordAction = (int)fastIS.decode(FIELD_RECORD_ACTION, Type.UNSIGNED, TypeCodec.UINT);
                if (0 <= getRecordAction())
                {
                    // use RPT record context as a resource
                    record = new RPTDefaultRecord(recordId, template.getContext());
                }
            }
        }
        else
        {
            // Non-initial messages carry no id, so the one registered by the initial state message
            // is reused. record stays null, so these messages become updates.
            recordId = template.lookup(getIdentifier());
        }
    }
    
    /**
     * Valid after decodeHeaderExtension, which reads it second.
     */
    final long getQuerySourceId()
    {
        return querySourceId;
    }

    /**
     * Package-private views of control bits 1, 2 and 4, meaningful only after
     * decodeHeaderExtension has filled the bit vector.
     */
    final boolean isRequestedState()    { return controlFlags.isSet(CTRL_BIT_INDEX_REQUESTED_STATE); }
    final boolean isRequestCompleted()  { return controlFlags.isSet(CTRL_BIT_INDEX_REQUEST_COMPLETED); }
    final boolean isFilteredOut()       { return controlFlags.isSet(CTRL_BIT_INDEX_IS_FILTERED_OUT); }
    
    private final boolean isInitialStateRecord() { return controlFlags.isSet(CTRL_BIT_INDEX_IS_INITIAL_STATE_RECORD); }    
    private final boolean isRptRecIdIncluded()   { return controlFlags.isSet(CTRL_BIT_INDEX_IS_RPT_REC_ID_INCLUDED); }
    
    
    @Override
    public final long getIdentifier()
    {
        return identity;
    }
    
    /**
     * Must be called before decodeHeaderExtension, which registers or looks up the record id under
     * this value.
     */
    @Override
    public final void setIdentity(long identity)
    {
        this.identity = identity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final long getRequestId()
    {
        return requestId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onFinishedDecodingMessage(IFastDecoderContext decoderContext, IFastMessage message)
    {
        // A null record means a non-initial message, so the buffered pairs become an update.
        if (null == record)// we have update
        {
            // Tags and values are passed as four parallel arrays in the order the setters received
            // them.
            update = new RPTDefaultRecordUpdate(recordId,
                    numericTags.toArray(new int[numericTags.size()]),
                    stringTags.toArray(new int[stringTags.size()]),
                    numericValues.toArray(new double[numericValues.size()]),
                    stringValues.toArray(new String[stringValues.size()]),
                    template.getContext()
                );
        }
        else if (RPTRecordEvent.EVENT_RECORD_REMOVED == recordAction) // delete - note that update is not set in this case
        {
            // Removal applies only to messages that created a record. The registered id for this
            // identity is dropped, and the template then clears its decoder dictionary for this
            // message.
            template.unregister(identity);
            template.decoderClearDictionary(this);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final IRPTRecordUpdate getUpdate()
    {
        // Stays null for record messages and until onFinishedDecodingMessage has run.
        return update;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final IRPTRecord getRecord()
    {
        return record;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final int getRecordAction()
    {
        return recordAction;
    }
    

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getValueCount()
    {
        // Sum of the numeric and string counts; like them, it throws IllegalStateException while
        // no container is set.
        return getNumericValueCount() + getStringValueCount();
    }
    
    @Override
    public final int getDoubleValueCount()
    {
        return getNumericValueCount();
    }
    
    @Override
    public final int getLongValueCount()
    {
        // All numeric values are doubles here, so the count is 0, but the call still fails before
        // a container exists.
        if (null == record && null == update)
            throw new IllegalStateException("RPT data container is not yet set");
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getNumericValueCount()
    {
        // For a full record the count covers every numeric field of its context; for an update it
        // covers only the fields present in it.
        if (null != record)
            return record.getRecordContext().getNumericFieldCount();
        else if (null != update)
            return update.getUpdatedNumericFieldCount();
        else
            throw new IllegalStateException("RPT data container is not yet set");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getStringValueCount()
    {
        if (null != record)
            return record.getRecordContext().getStringFieldCount();
        else if (null != update)
            return update.getUpdatedStringFieldCount();
        else
            throw new IllegalStateException("RPT data container is not yet set");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isFieldNumericAt(int fieldIndex)
    {
        if (null != record)
            return record.getRecordContext().isFieldNumericAt(fieldIndex);
        else if (null != update)
            return update.isUpdatedFieldNumericAt(fieldIndex);
        else
            throw new IllegalStateException("RPT data container is not yet set");
    }
    
    @Override
    public final boolean isFieldNumericDoubleAt(int fieldIndex)
    {
        return isFieldNumericAt(fieldIndex);
    }
    
    @Override
    public final boolean isFieldNumericLongAt(int fieldIndex)
    {
        if (null == record && null == update)
            throw new IllegalStateException("RPT data container is not yet set");
        return false;
    }

    @Override
    public final int getFieldTagAt(int fieldIndex)
    {
        // For a full record the index is already the record position. For an update, the update
        // maps its own slot back to the record field index.
        if (null != record)
            return fieldIndex;
        else if (null != update)
            return update.getUpdatedFieldIndexInRecord(fieldIndex);
        else
            throw new IllegalStateException("RPT data container is not yet set");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final double getNumericValueAt(int fieldIndex)
    {
        if (null != record)
            return record.getNumericFieldValueAt(fieldIndex);
        else if (null != update)
            return update.getUpdatedNumericFieldValueAt(fieldIndex);
        else
            throw new IllegalStateException("RPT data container is not yet set");
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final long getNumericLongValueAt(int fieldIndex)
    {
        // The cast truncates toward zero, e.g. 3.9 becomes 3 and -3.9 becomes -3.
        return (long)getNumericValueAt(fieldIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getStringValueAt(int fieldIndex)
    {
        if (null != record)
            return record.getStringFieldValueAt(fieldIndex);
        else if (null != update)
            return update.getUpdatedStringFieldValueAt(fieldIndex);
        else
            throw new IllegalStateException("RPT data container is not yet set");
    }
    
    
    @Override
    public final void setNumericValueByFieldTag(int fieldIndexInRecord, long value)
    {
        // The long is widened to double; magnitudes above 2^53 may lose precision.
        setNumericValueByFieldTag(fieldIndexInRecord, (double)value);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void setNumericValueByFieldTag(int fieldIndexInRecord, double value)
    {
        // Three states: a record takes the value directly, a finished update rejects it, and
        // before either exists the value is buffered.
        if (null != record)
        {
            record.setNumericFieldValueAt(value, fieldIndexInRecord);
        }
        else if (null != update)
        {
            throw new IllegalStateException("RPT update is immutable");
        }
        else
        {
            // Tag and value are appended together to keep the lists aligned. A repeated tag is
            // kept as a separate entry.
            numericTags.add(fieldIndexInRecord);
            numericValues.add(value);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setStringValueByFieldTag(int fieldIndexInRecord, String value)
    {
        if (null != record)
        {
            record.setStringFieldValueAt(value, fieldIndexInRecord);
        }
        else if (null != update)
        {
            throw new IllegalStateException("RPT update is immutable");
        }
        else
        {
            this.stringTags.add(fieldIndexInRecord);
            this.stringValues.add(value);
        }        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void clear()
    {
        // Resets only the flags, buffers, references and record action. requestId keeps its old
        // value until the next decode overwrites it.
        controlFlags.reset(NUMBER_OF_CONTROL_BITS);
        // Together with the steps below, this leaves each reset field with the value it had after
        // construction.
        recordAction = 0;
        
        numericTags.clear();
        numericValues.clear();
        
        stringTags.clear();
        stringValues.clear();
        
        // Dropping record and update makes the setters buffer again for the next message.
        recordId = null;
        record = null;
        update = null;
        
        querySourceId = 0;
        // identity returns to 0, so setIdentity must run again before the next
        // decodeHeaderExtension.
        identity = 0;
    }
}
