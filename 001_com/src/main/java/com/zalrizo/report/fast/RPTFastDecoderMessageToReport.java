/*
 * Decodes a FAST message bound for a report into either a new record or a field update.
 * decodeHeaderExtension reads the record action, then the record id type. A string id is either
 * read from the stream and stored in the template under the message identity, or fetched from that
 * store when flagged as not sent; any other type uses the identity itself. An inserted action
 * creates a mutable record that the set...ByFieldTag calls fill. Otherwise those calls buffer
 * tag/value pairs, and onFinishedDecodingMessage turns them into an immutable update unless the
 * action is a removal. setIdentity has to come before decodeHeaderExtension, and clear() readies
 * the instance for the next message.
 */
package com.zalrizo.report.fast;

import static com.zalrizo.report.fast.RPTFastConstants.*;

import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.codec.TypeCodec;
import com.zalrizo.protocol.fast.context.IFastDecoderContext;
import com.zalrizo.protocol.fast.diagnose.FastInputStream;
import com.zalrizo.protocol.fast.type.Type;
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
 * One instance is reused across messages, and clear() empties it between them.
 */
public final class RPTFastDecoderMessageToReport implements IRPTFastDecoderMessageToReport
{
    /**
     * Supplies the record context, the field count for sizing buffers, and the per-identity id
     * store used through put and get.
     */
    private final RPTFastReportAdapterMessageTemplate template;
    
    //Update
    private final IntArrayList numericTags;
    /**
     * numericTags and numericValues are parallel lists, and the string pair below works the same
     * way. They are filled only while neither record nor update is set.
     */
    private final DoubleArrayList numericValues;
    
    private final IntArrayList stringTags;
    private final List<String> stringValues;
    
    //Result
 
    private IRPTRecordUpdate update;
    private IRPTMutableRecord record;
    
    /**
     * Decoded first in every header; it also decides whether a new record is created and whether
     * an update is built.
     */
    private int recordAction; // used with IRPTRecord
    
    /**
     * A String from the stream or the template store, or a Long boxing the message identity.
     */
    private Object recordId;
    /**
     * Set by setIdentity before decoding, and used as the key into the template id store.
     */
    private long identity;
    
    // constructor ---------------------------------------------------------------------------------------

    public RPTFastDecoderMessageToReport(RPTFastReportAdapterMessageTemplate template)
    {
        this.template = template;
        
        // Buffers are presized to the template field count, so an update touching every field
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

        // 1. Record action
        recordAction = (int)fastIS.decode(FIELD_RECORD_ACTION, Type.UNSIGNED, TypeCodec.UINT);
        
        // 2. Record Id
        // 2a. Record Id type
        if (RPT_RECORD_ID_TYPE_STRING ==  fastIS.decode(FIELD_RPT_RECORD_ID_TYPE, Type.UNSIGNED, TypeCodec.UINT))
        {
            // 2b. Shall the string record Id be sent?
            if (0 < fastIS.decode(FIELD_RPT_RECORD_ID_SENT, Type.UNSIGNED, TypeCodec.UINT))
            {
                // A non-zero sent flag means the string is on the wire. It is stored under this
                // identity so later messages with flag 0 can omit it.
                recordId = fastIS.decode(FIELD_RPT_RECORD_ID_STRING, Type.ASCII, TypeCodec.ASCII);
                
                // put this record Id in the template dictionary
                template.put(getIdentifier(), recordId);
            }
            else // use cached value
            {
                // With flag 0, the id stored by an earlier message with the same identity is
                // reused, so that message must have been decoded first.
                recordId = template.get(getIdentifier());
            }
        }
        else // no recordID
        {
            // For any non-string id type, autoboxing turns the identity into a Long, e.g. identity
            // 42 gives recordId 42L.
            recordId = getIdentifier(); // long is used instead
        }

        // Only an insert gets a full record; every other action, removals included, leaves record
        // null.
        if (RPTRecordEvent.EVENT_RECORD_INSERTED == recordAction)
            record = new RPTDefaultRecord(recordId, template.getContext());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onFinishedDecodingMessage(IFastDecoderContext decoderContext, IFastMessage message)
    {
        // Removal is tested before the null-record check, so a removal never builds an update and
        // getUpdate() stays null.
        if (RPTRecordEvent.EVENT_RECORD_REMOVED == recordAction) // delete
        {
            template.decoderClearDictionary(this);
        }
        else if ( null == record)// we have update
        {
            // Buffered tags and values are passed as four parallel arrays in arrival order.
            update = new RPTDefaultRecordUpdate(recordId,
                    numericTags.toArray(new int[numericTags.size()]),
                    stringTags.toArray(new int[stringTags.size()]),
                    numericValues.toArray(new double[numericValues.size()]),
                    stringValues.toArray(new String[stringValues.size()]),
                    template.getContext()
                );
        }
    }

    
    @Override
    public final long getIdentifier()
    {
        return identity;
    }
    
    @Override
    public final void setIdentity(long identity)
    {
        // Must run before decodeHeaderExtension, which reads and writes the id store under this
        // value.
        this.identity = identity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getValueCount()
    {
        // Sum of numeric and string counts; it throws while no container is set.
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
        // Numeric values are all doubles here, so the count is 0 once a container exists.
        if (null == record && null == update)
        {
            throw new IllegalStateException("RPT data container is not yet set");
        }
        return 0;
    }

    @Override
    public final int getFieldTagAt(int fieldIndex)
    {
        // A full record uses its own positions as tags. An update maps each of its slots to the
        // record field index.
        if (null != record)
        {
            return fieldIndex;
        }
        else if (null != update)
        {        
            return update.getUpdatedFieldIndexInRecord(fieldIndex);
        }
        else
        {
            throw new IllegalStateException("RPT data container is not yet set");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getNumericValueCount()
    {
        // For a full record the count covers every numeric field of its context; for an update,
        // only those present in it.
        if (null != record)
        {
            return record.getRecordContext().getNumericFieldCount();
        }
        else if (null != update)
        {
            return update.getUpdatedNumericFieldCount();
        }
        else
        {
            throw new IllegalStateException("RPT data container is not yet set");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isFieldNumericAt(int fieldIndex)
    {
        if (null != record)
        {
            return record.getRecordContext().isFieldNumericAt(fieldIndex);
        }
        else if (null != update)
        {
            return update.isUpdatedFieldNumericAt(fieldIndex);
        }
        else
        {
            throw new IllegalStateException("RPT data container is not yet set");
        }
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
        {
            throw new IllegalStateException("RPT data container is not yet set");
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final double getNumericValueAt(int fieldIndex)
    {
        if (null != record)
        {
            return record.getNumericFieldValueAt(fieldIndex);
        }
        else if (null != update)
        {        
            return update.getUpdatedNumericFieldValueAt(fieldIndex);
        }
        else
        {
            throw new IllegalStateException("RPT data container is not yet set");
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final long getNumericLongValueAt(int fieldIndex)
    {
        // The cast truncates toward zero, e.g. 3.9 becomes 3.
        return (long)getNumericValueAt(fieldIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setNumericValueByFieldTag(int fieldIndex, long value)
    {
        // Widened to double; magnitudes above 2^53 may lose precision.
        setNumericValueByFieldTag(fieldIndex, (double)value);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void setNumericValueByFieldTag(int fieldIndexInRecord, double value)
    {
        // A record takes the value directly, a built update rejects it, and before either exists
        // the value is buffered for the update.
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
            // Tag and value are appended together to keep the lists aligned; repeated tags stay as
            // separate entries.
            numericTags.add(fieldIndexInRecord);
            numericValues.add(value);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getStringValueCount()
    {
        if (null != record)
        {
            return record.getRecordContext().getStringFieldCount();
        }
        else if (null != update)
        {
            return update.getUpdatedStringFieldCount();
        }
        else
        {
            throw new IllegalStateException("RPT data container is not yet set");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getStringValueAt(int index)
    {
        if (null != record)
        {
            return record.getStringFieldValueAt(index);
        }
        else if (null != update)
        {
            return update.getUpdatedStringFieldValueAt(index);
        }
        else
        {
            throw new IllegalStateException("RPT data container is not yet set");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setStringValueByFieldTag(int fieldIndexInRecord, String value)
    {
        // The same three states apply to strings as to numeric values.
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
        // recordAction is not reset here; decodeHeaderExtension overwrites it as its first step.
        numericTags.clear();
        numericValues.clear();
        
        stringTags.clear();
        stringValues.clear();
        
        recordId = null;
        // Dropping record and update makes the setters buffer again for the next message.
        record = null;
        update = null;
        
        // identity returns to 0, so setIdentity must run again before the next decode.
        identity = 0;
    }

    @Override
    public final IRPTRecordUpdate getUpdate()
    {
        // Stays null for inserts, removals, and until onFinishedDecodingMessage has run.
        return update;
    }

    @Override
    public final IRPTRecord getRecord()
    {
        return record;
    }

    @Override
    public final int getRecordAction()
    {
        return recordAction;
    }

    @Override
    public final RPTFastReportAdapterMessageTemplate getTemplate()
    {
        return template;
    }
}
