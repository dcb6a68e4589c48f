/*
 * Extends a FAST message template with report record handling. It holds the record context that
 * defines its fields, an index converter between positions in that context and in a complete
 * record, and a map from FAST message ids to record ids. It creates decoder and encoder messages
 * bound to itself. During encoding and decoding it hands the header extension and finish steps to
 * those messages, which call back into it to clear dictionary state or to map field indexes.
 * Record messages map template positions to complete-record positions when reading values, while
 * update messages map the other way to produce field tags.
 */
package com.zalrizo.report.fast;

import com.zalrizo.protocol.fast.FastMessageTemplate;
import com.zalrizo.protocol.fast.IFastSessionHandle;
import com.zalrizo.protocol.fast.PrimitiveFieldInstruction;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.context.IFastDecoderContext;
import com.zalrizo.protocol.fast.context.IFastEncoderContext;
import com.zalrizo.protocol.fast.diagnose.FastInputStream;
import com.zalrizo.protocol.fast.diagnose.FastOutputStream;
import com.zalrizo.protocol.fast.error.FastException;
import com.zalrizo.protocol.fast.error.FastSessionResetException;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTRecordContext;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.map.LongToObjectArrayMap;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.util.Collection;

/**
 * Provides all required RPT functionality at FAST level.
 *
 */
public class RPTFastMessageTemplate extends FastMessageTemplate
{
    /**
     * Read from a system property named after the class plus a .DEBUG suffix, and true only when
     * that property reads "true" in any case. It is volatile, so a change at runtime is seen by
     * every thread that logs.
     */
    public static volatile boolean DEBUG = Boolean.getBoolean(RPTFastMessageTemplate.class.getName()
            + ".DEBUG");
    /**
     * Contains FAST message id to RPT record id bindings.
     */
    private LongToObjectArrayMap<Object> registeredRecordIds;
    /**
     * RPT record context matching fields defined by template.
     */
    private final IRPTRecordContext recordContext;
    /**
     * Index converter depending on number of fields defined by {@link IRPTRecordContext context}.
     */
    private final IIndexConverter indexConverter;

    /**
     * Creates new instance.
     *
     * @param xmlData_ to get template from
     */
    protected RPTFastMessageTemplate(XMLData xmlData_)
    {
        // Every field instruction must be an RPTPrimitiveFieldInstruction, or the cast throws
        // ClassCastException. Each one fills the slot with its own index, so the reverse loop
        // order does not change the result. The fields then match the record one to one, which is
        // why the no-op converter is used.
        super(xmlData_);
        final Object[] rptIds = new Object[fieldList_.size()];
        final int[] rptTypes = new int[fieldList_.size()];
        for (int i = fieldList_.size() - 1; 0 <= i; i--)
        {
            final RPTPrimitiveFieldInstruction instruction
                    = (RPTPrimitiveFieldInstruction) fieldList_.get(i);
            rptIds[i] = instruction.getRptId();
            rptTypes[i] = instruction.getRptType();
        }
        this.recordContext = new RPTRecordContext(rptIds, rptTypes);
        this.indexConverter = new NoOpIndexConverter();
        this.registeredRecordIds = new LongToObjectArrayMap<Object>();
    }

    public RPTFastMessageTemplate(final String typeName, final PrimitiveFieldInstruction[] fields,
            final IRPTRecordContext context)
    {
        // With no restricted context, the complete context is used directly and indexes pass
        // through unchanged.
        this(typeName, fields, context, null);
    }

    public RPTFastMessageTemplate(final String typeName, final PrimitiveFieldInstruction[] fields,
            final IRPTRecordContext completeRecordContext, final IRPTRecordContext restrictedRecordContext)
    {
        super(typeName, fields);
        // A restricted context becomes the template's context, so getContext and every count
        // derived from it cover only the restricted fields. The converter relates those fields to
        // the complete record.
        if (null != restrictedRecordContext)
        {
            this.recordContext = restrictedRecordContext;
            indexConverter = new DefaultIndexConverter(completeRecordContext, restrictedRecordContext);
        }
        else
        {
            this.recordContext = completeRecordContext;
            this.indexConverter = new NoOpIndexConverter();
        }
    }

    /**
     * Binds the RPT record id to the FAST message id.
     *
     * @param fastMsgId unique
     * @param rptId RPT object's identifier
     * @throws IllegalStateException if record id is <code>null</code>
     */
    final void register(long fastMsgId, Object rptId)
    {
        // A null record id is refused. A second registration for the same FAST id replaces the
        // first, and only the debug log shows this.
        if (null == rptId)
        {
            throw new IllegalStateException("RPT record id is null for FAST msg "
                    + fastMsgId);
        }
        else
        {
            final Object previous = registeredRecordIds.put(fastMsgId, rptId);
            if (DEBUG)
            {
                if (null == previous)
                {
                    GlobalSystem.getLogFacility().debug().write("Added RPT record id '"
                            + rptId + "' for FAST msg '" + fastMsgId + "'");
                }
                else
                {
                    GlobalSystem.getLogFacility().debug().write("Replaced RPT record id '"
                            + previous + "' with '" + rptId + "' for FAST msg '" + fastMsgId + "'");
                }
            }
        }
    }

    /**
     * Finds the registered RPT record id for the unique fast id.
     *
     * @param fastId unique identifier for FAST record
     * @return matching RPT id
     * @throws IllegalStateException if rpt id not found
     */
    final Object lookup(long fastId)
    {
        final Object rptId = registeredRecordIds.get(fastId);
        // lookup never returns null, because an unregistered id throws instead.
        if (null == rptId)
        {
            throw new IllegalStateException("No RPT record id registered for " + fastId);
        }
        else
        {
            return rptId;
        }
    }

    /**
     * Removes the RPT association for the FAST message id.
     *
     * @param fastId unique
     */
    final void unregister(long fastId)
    {
        // Removing an id that was never registered is not an error; the debug log then shows null
        // as the removed id.
        final Object previous = registeredRecordIds.remove(fastId);
        if (DEBUG)
        {
            GlobalSystem.getLogFacility().debug().write("Removed RPT record id '" + previous
                    + "' for FAST msg '" + fastId + "'");
        }
    }

    /**
     * Clears the state for latest updated FAST message.
     *
     * @param encoderMessage to clear
     */
    final void encoderClearDictionary(IFastMessage encoderMessage)
    {
        getDictionary().encoderClear(encoderMessage);
    }

    /**
     * Clears the state for latest updated FAST message.
     *
     * @param decoderMessage to clear
     */
    final void decoderClearDictionary(IFastMessage decoderMessage)
    {
        getDictionary().decoderClear(decoderMessage);
    }

    /**
     * Gets context.
     *
     * @return matching definitions
     */
    public final IRPTRecordContext getContext()
    {
        return recordContext;
    }

    public final int getIndexInCompleteRecord(final int indexInRestrictedRecord_)
    {
        return indexConverter.getIndexInCompleteRecord(indexInRestrictedRecord_);
    }

    public final int getIndexInRestrictedRecord(final int indexInCompleteRecord)
    {
        return indexConverter.getIndexInRestrictedRecord(indexInCompleteRecord);
    }

    /**
     * Each call creates a new message bound to this template.
     */
    public IFastMessage createDecoderMessage()
    {
        return new RPTFastDecoderMessage(this);
    }

    public IFastMessage createEncoderUpdateMessage()
    {
        return new RPTFastEncoderUpdateMessage(this);
    }

    public IFastMessage createEncoderRecordMessage()
    {
        return new RPTFastEncoderRecordMessage(this);
    }

    protected final int encodeHeaderExtension(FastOutputStream outputStream, IFastEncoderContext encoderContext,
            IFastMessage encoderMessage, Collection<IFastSessionHandle> encoderSessions) throws FastException, IOException,
            FastSessionResetException
    {
        // Encoder messages passed here must be RPTFastEncoderMessage instances, as created by the
        // factory methods above, or the cast throws ClassCastException.
        return ((RPTFastEncoderMessage)encoderMessage).encodeHeaderExtension(outputStream);
    }

    protected final void onFinishEncodingMessage(IFastEncoderContext encoderContext, IFastMessage encoderMessage)
    {
        ((RPTFastEncoderMessage)encoderMessage).onFinishEncodingMessage(encoderContext,
                encoderMessage);
    }

    /**
     * Decoder messages must implement IRPTFastDecoderMessageFromReport, or the cast throws
     * ClassCastException.
     */
    protected final void decodeHeaderExtension(FastInputStream inputStream,
            IFastDecoderContext decoderContext, IFastMessage decoderMessage)
    throws IOException
    {
        ((IRPTFastDecoderMessageFromReport)decoderMessage).decodeHeaderExtension(inputStream);
    }

    protected final void onFinishedDecodingMessage(IFastDecoderContext decoderContext, IFastMessage decoderMessage)
    {
        ((IRPTFastDecoderMessageFromReport)decoderMessage).onFinishedDecodingMessage(decoderContext,
                decoderMessage);
    }

    //------------------------------------------------------------------------

    private interface IIndexConverter
    {
        public int getIndexInCompleteRecord(final int indexInRestrictedRecord_);

        public int getIndexInRestrictedRecord(final int indexInCompleteRecord);
    }

    /**
     * Used when the template's fields are the record's fields, so a position means the same on
     * both sides.
     */
    private static class NoOpIndexConverter
    implements IIndexConverter
    {
        public final int getIndexInCompleteRecord(final int indexInRestrictedRecord_)
        {
            return indexInRestrictedRecord_;
        }

        public final int getIndexInRestrictedRecord(final int indexInCompleteRecord)
        {
            return indexInCompleteRecord;
        }
    }

    /**
     * Keeps two lookup tables so that each mapping is a single array read. An index outside a
     * table's range throws ArrayIndexOutOfBoundsException.
     */
    private static class DefaultIndexConverter
    implements IIndexConverter
    {
        private final int[] completeIndexes;
        private final int[] restrictedIndexes;

        private DefaultIndexConverter(final IRPTRecordContext completeRecordContext,
                final IRPTRecordContext restrictedRecordContext)
        {
            // Taking getFieldIndex as a field's position, a complete record A, B, C, D restricted
            // to B, D gives completeIndexes [1, 3].
            final int length = restrictedRecordContext.getNumericFieldCount()
                    + restrictedRecordContext.getStringFieldCount();
            completeIndexes = new int[length];
            for (int i = 0; i < length; i++)
            {
                final Object rptId = restrictedRecordContext.getFieldIdentifierAt(i);
                completeIndexes[i] = completeRecordContext.getFieldIndex(rptId);
            }
            //reverse
            final int len2 = completeRecordContext.getNumericFieldCount()
                    + completeRecordContext.getStringFieldCount();
            // The reverse table covers every complete field, so in the example it holds 0 for B
            // and 1 for D. A field missing from the restricted context gets whatever getFieldIndex
            // returns for an id it does not hold.
            restrictedIndexes = new int[len2];
            for (int i = 0; i < len2; i++)
            {
                final Object rptId = completeRecordContext.getFieldIdentifierAt(i);
                restrictedIndexes[i] = restrictedRecordContext.getFieldIndex(rptId);
            }
        }

        public final int getIndexInCompleteRecord(final int indexInRestrictedRecord_)
        {
            return completeIndexes[indexInRestrictedRecord_];
        }

        public final int getIndexInRestrictedRecord(final int indexInCompleteRecord)
        {
            return restrictedIndexes[indexInCompleteRecord];
        }
    }
}
