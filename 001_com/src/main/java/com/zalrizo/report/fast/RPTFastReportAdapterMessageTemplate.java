/*
 * Defines the FAST message template for one report adapter, pairing its field instructions with
 * the record context that describes the report's fields. Decoder messages it creates are
 * RPTFastDecoderMessageToReport instances bound to it. The template's header-extension and
 * end-of-message hooks are forwarded to the message object, cast to the report encoder or decoder
 * message type. A map from FAST message id to record identifier is filled through put and dropped
 * when the decoder dictionary for a message is cleared.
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
import com.zalrizo.util.map.LongToObjectArrayMap;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.util.Collection;

public final class RPTFastReportAdapterMessageTemplate extends FastMessageTemplate
{
    /**
     * Either supplied by the caller or rebuilt from the configured field instructions.
     */
    private final IRPTRecordContext recordContext;

    /** FAST message id to object map holding matching record identifiers.
     * Entries are removed when the decoder dictionary is cleared for a message.
     */
    private LongToObjectArrayMap<Object> objectMap;

    /**
     * Creates the template from configuration and rebuilds the record context from its field instructions.
     * @param configData template configuration
     */

    protected RPTFastReportAdapterMessageTemplate(XMLData configData)
    {
        // After super parses the configuration, every entry in fieldList_ must be an
        // RPTPrimitiveFieldInstruction, or the cast below throws ClassCastException; slot i of
        // both arrays matches field i.
        super(configData);
        final Object[] rptIdentifiers = new Object[fieldList_.size()];
        final int[] rptTypes = new int[fieldList_.size()];
        for(int i=fieldList_.size()-1; 0<=i; --i)
        {
            final RPTPrimitiveFieldInstruction fieldInst = (RPTPrimitiveFieldInstruction) fieldList_.get(i);
            rptIdentifiers[i] = fieldInst.getRptId();
            rptTypes[i] = fieldInst.getRptType();
        }
        objectMap = new LongToObjectArrayMap<Object>();
        recordContext = new RPTRecordContext(rptIdentifiers, rptTypes);
    }

    /**
     * The given context is kept as it is, not rebuilt from the fields.
     */
    public RPTFastReportAdapterMessageTemplate(String name, PrimitiveFieldInstruction[] fields,
        IRPTRecordContext recordContext)
    {
        super(name, fields);
        this.recordContext = recordContext;
    }

    /**
     * Stores the record identifier for a FAST message id, for later lookup through get.
     */
    final void put(long fastId, Object rptId)
    {
        objectMap.put(fastId, rptId);
    }

    final Object get(long fastId)
    {
        return objectMap.get(fastId);
    }

    final void encoderClearDictionary(IFastMessage fastMsg)
    {
        getDictionary().encoderClear(fastMsg);
    }

    /**
     * Besides the shared dictionary, the id mapping is dropped, so a later get for the same
     * message id cannot return the old record identifier; the encoder side keeps no such map.
     */
    final void decoderClearDictionary(IFastMessage fastMsg)
    {
        getDictionary().decoderClear(fastMsg);
        objectMap.remove(fastMsg.getIdentifier());
    }

    public final IRPTRecordContext getContext()
    {
        return recordContext;
    }

    @Override
    public final IFastMessage createDecoderMessage()
    {
        return new RPTFastDecoderMessageToReport(this);
    }

    @Override
    protected final int encodeHeaderExtension(FastOutputStream fastOutStream, IFastEncoderContext fastEncoderContext,
        IFastMessage fastMessage, Collection<IFastSessionHandle> sessionsToWriteTo)
        throws FastException, IOException, FastSessionResetException
    {
        // Every message encoded with this template must be an RPTFastEncoderMessageToReport; the
        // message itself writes the extension and returns the value passed back to the encoder.
        final RPTFastEncoderMessageToReport rptMsg = (RPTFastEncoderMessageToReport) fastMessage;
        return rptMsg.encodeHeaderExtension(fastOutStream);
    }

    @Override
    protected final void onFinishEncodingMessage(IFastEncoderContext fastEncoderContext, IFastMessage fastMessage)
    {
        final RPTFastEncoderMessageToReport rptMsg = (RPTFastEncoderMessageToReport) fastMessage;
        rptMsg.onFinishEncodingMessage(fastEncoderContext, fastMessage);
    }

    @Override
    protected final void decodeHeaderExtension(FastInputStream in, IFastDecoderContext fastDecoderContext,
        IFastMessage fastMessage)
        throws IOException
    {
        // Decoding only relies on the IRPTFastDecoderMessage interface, not on a concrete message
        // class.
        final IRPTFastDecoderMessage rptMsg = (IRPTFastDecoderMessage) fastMessage;
        rptMsg.decodeHeaderExtension(in);
    }

    @Override
    protected final void onFinishedDecodingMessage(IFastDecoderContext fastDecoderContext, IFastMessage fastMessage)
    {
        final IRPTFastDecoderMessage rptMsg = (IRPTFastDecoderMessage) fastMessage;
        rptMsg.onFinishedDecodingMessage(fastDecoderContext, fastMessage);
    }
}
