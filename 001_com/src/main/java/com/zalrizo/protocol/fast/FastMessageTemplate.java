package com.zalrizo.protocol.fast;

import com.zalrizo.protocol.fast.api.IFastListener;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.context.IFastDecoderContext;
import com.zalrizo.protocol.fast.context.IFastEncoderContext;
import com.zalrizo.protocol.fast.diagnose.FastInputStream;
import com.zalrizo.protocol.fast.diagnose.FastOutputStream;
import com.zalrizo.protocol.fast.diagnose.IFastEncoderMeasurement;
import com.zalrizo.protocol.fast.error.FastConstants;
import com.zalrizo.protocol.fast.error.FastException;
import com.zalrizo.protocol.fast.error.FastSessionResetException;
import com.zalrizo.protocol.fast.operator.Operator;
import com.zalrizo.protocol.fast.operator.OperatorCodec;
import com.zalrizo.protocol.fast.type.Type;
import com.zalrizo.protocol.fast.util.BitVectorBuilder;
import com.zalrizo.protocol.fast.util.BitVectorReader;
import com.zalrizo.util.AccessibleByteArrayOutputStream;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.map.IntToObjectHashMap;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This implementation provides a type-safe means for encoding fast messages.
 */
public class FastMessageTemplate {


    public static final int INVALID_INDEX = Integer.MIN_VALUE;

    /** Map of primitive field modelons, keyed by tag */
    protected final IntToObjectHashMap<PrimitiveFieldInstruction> fieldsByTag_ = new IntToObjectHashMap<PrimitiveFieldInstruction>();

    /** Map of primitive field modelons, keyed by name */
    protected final Map<String, PrimitiveFieldInstruction> fieldsByName_ = new HashMap<String, PrimitiveFieldInstruction>();

    /** List of all fields (no tag-grouping) */
    protected final List<PrimitiveFieldInstruction> fieldList_ = new ArrayList<PrimitiveFieldInstruction>();

    /**
     * Return an empty session handle list
     */
    protected static final ThreadLocal<List<IFastSessionHandle>> SessionHandlesHolders_ =
        new ThreadLocal<List<IFastSessionHandle>>() {
            @Override
            protected List<IFastSessionHandle> initialValue() {
                return new ArrayList<IFastSessionHandle>();
            }
        };

    /**
     * Provides the presence map builder for the current thread for encoding
     */
    protected final ThreadLocal<BitVectorBuilder> presenceMaps_ = new ThreadLocal<BitVectorBuilder>() {
        @Override
        protected BitVectorBuilder initialValue() {
            // Sized from the field count on first use per thread, so fields added after a thread
            // first encodes are not covered by its builder.
            return new BitVectorBuilder(getFieldCount());
        }
    };

    /** Provides the template index for the current thread for encoding */
    protected final ThreadLocal<int[]> templateIndicies_ = new ThreadLocal<int[]>(){
        @Override
        protected int[] initialValue() {
            // Also sized once per thread; encode writes at each field's template index, so all
            // fields must be added before any thread encodes.
            return new int[getFieldCount()];
        }
    };

    /** The dictionary */
    protected final IFastTemplateDictionary dictionary_;

    /** Name of this template */
    protected final String name_;

    /** Flag if this is the intialization template */
    protected volatile boolean isInitializationTemplate_;

    /** Flag if this template has been registered in a context */
    protected volatile boolean isRegistered_;

    /** ID used in selecting the appropriate decode method */
    protected volatile int templateId_ = -1;

    /** Number of double numeric fields */
    protected int numericDoubleFieldCount_;

    /** Number of long numeric fields */
    protected int numericLongFieldCount_;

    /** Number of String fields */
    protected int stringFieldCount_;

    /**
     * Constructs the fast message template.
     *
     * @param name_ The name of the template
     * @param fields_ The fields that this template is comprised of
     */
    public FastMessageTemplate(String name_, PrimitiveFieldInstruction... fields_) {
        this(-1, name_, fields_);
    }

    protected FastMessageTemplate(XMLData data)
    {
        this(data.getAttributeIntValue(ATTR_TEMPLATE_ID),
        data.getAttributeStringValue(ATTR_NAME),
        valueOfFields(data.getDocumentPart(CFG_FIELD_LIST, false)));
    }
    
    protected FastMessageTemplate(int id_, String name_, PrimitiveFieldInstruction... fields_) {
        this.name_ = name_;
        setId(id_);
        setFields(fields_);
        dictionary_ = createDictionary();
    }
    
    /**
     * Creates the message dictionary used by this template
     *
     * @return The message dictionary constructed for the template.
     */
    public final IFastTemplateDictionary createDictionary() {
        return new DefaultFastTemplateDictionary(this);
    }

    /** Get the count of fields */
    public final int getFieldCount() {
        return fieldList_.size();
    }

    /**
     * Gets the field modelon for the specified template index
     * @param templateIndex_ The index to get the field for
     * @return The modelon that matches
     */
    public final PrimitiveFieldInstruction getFieldByTemplateIndex(int templateIndex_) {
        return fieldList_.get(templateIndex_);
    }

    /**
     * Gets the field modelon for the specified tag
     * @param tag_ The tag to get the field for
     * @return The modelon that matches
     */
    public final PrimitiveFieldInstruction getFieldByTag(int tag_) {
        return fieldsByTag_.get(tag_);
    }

    /**
     * Gets the field modelon for the specified name
     * @param name_ The name to get the field for
     * @return The modelon that matches
     */
    public final PrimitiveFieldInstruction getFieldByName(String name_) {
        return fieldsByName_.get(name_);
    }

    int setId(int id) {
        templateId_ = id;
        
        return id;
    }
    
    /** True if already registered */
    public final boolean isRegistered() {
        return isRegistered_;
    }

    /**
     * Determine if this is the initialization template
     * @return True if this is the initialization template
     */
    public final boolean isIsInitializationTemplate() {
        return isInitializationTemplate_;
    }

    public final void setIsInitializationTemplate() {
        isInitializationTemplate_ = true;
    }

    /**
     * Set the registered flag for the template noting that it has been registered
     *  for use for decoding or encoding
     */
    final void setIsRegistered() {
        isRegistered_ = true;
    }

    /**
     * Set the fields for this group
     * @param fields_ The array of fields to set the group fields to
     */
    protected void setFields(PrimitiveFieldInstruction[] fields_) {
        for( PrimitiveFieldInstruction field : fields_ ) {
            addField(field);
        }
    }

    public void addField(PrimitiveFieldInstruction field)
    {
        if( null != field )
        {
            // Side effect, set the index
            field.setTemplateIndex(fieldList_.size());

            // The name map is updated before the list, so a duplicate name throws after replacing
            // the earlier entry in fieldsByName_ and after overwriting the new field's template
            // index.
            if( null != fieldsByName_.put(field.getName(), field) ) {
                throw new IllegalStateException("Field " + field.getName() + " is not unique within template " + getName());
            }

            fieldList_.add(field);
            // Tags are not checked for uniqueness; a later field with the same tag replaces the
            // earlier one for lookups by tag.
            fieldsByTag_.put(field.getTag(), field);

            Type t = field.getType();
            if( t.isDouble() ) {
                numericDoubleFieldCount_++;
            } else if( t.isLong() ) {
                numericLongFieldCount_++;
            } else {
                // Any type that is neither double nor long is counted as a string field.
                stringFieldCount_++;
            }
        }
    }

    /** Get the count of numeric fields. This is the total of double and long numerics. */
    public final int getNumericFieldCount() {
        return numericDoubleFieldCount_ + numericLongFieldCount_;
    }

    /** Get the count of fields that are of double numeric type */
    public final int getNumericDoubleFieldCount() {
        return numericDoubleFieldCount_;
    }

    /** Get the count of fields that are of long numeric type */
    public final int getNumericLongFieldCount() {
        return numericLongFieldCount_;
    }

    /** Get the count of fields that are of string type */
    public final int getStringFieldCount() {
        return stringFieldCount_;
    }

    /**
     * Encodes the message with this template and writes it to each of the sessions.
     * @param encoder_ The context to encode this message within.
     * @param message_ The message to encode
     * @param sessions_ The sessions to put the message to
     * @param initializeDictionary_ True if the dictionary needs to be reset
     * @param alwaysEncode_ True if always encode
     * @param reporter_ The measurement strategy for the write
     * @return The number of bytes written
     * @throws IOException If an IO error occurred during this write
     * @throws FastSessionResetException if a reset occurred
     */
    public int encode(
        IFastEncoderContext encoder_, 
        IFastMessage message_,
        Collection<IFastSessionHandle> sessions_, 
        boolean initializeDictionary_, 
        boolean alwaysEncode_,
        IFastEncoderMeasurement reporter_) throws FastException, IOException, FastSessionResetException {
        
        if( null == sessions_ ) {
            throw new IllegalArgumentException("Session list cannot be NULL");
        }
        if( sessions_.isEmpty() ) {
            throw new IllegalArgumentException("Session list cannot be empty");
        }

        if( ! encoder_.isRegistered(this) ) {
            throw new FastException("Cannot encode message: The template " + this + " has not been registered.", FastConstants.D9_TEMPLATE_NOT_REGISTERED);
        }

        // Get the output buffer so we avoid a lookup per message
        FastOutputStream output = encoder_.getMessageEncoderStorage();
        // Get the presence map
        BitVectorBuilder pmap = getMessagePresenceMapBuilder();
        try {
            int bytesSent = 0;

            // Encode the template ID, negated when the dictionary is reset
            if( initializeDictionary_ ) {
                // A negative template ID tells the receiver to clear its dictionary too; the
                // encoder clears its own copy before encoding fields so both sides restart from
                // the same state.
                bytesSent += output.encodeTemplateId(-getId());
            } else {
                bytesSent += output.encodeTemplateId(getId());
            }

            // Encode the message ID
            bytesSent += output.encodeMessageId(message_.getIdentifier());
            bytesSent += encodeHeaderExtension(output, encoder_, message_, sessions_);

            // Record the indicies into the template for this message
            int[] fieldIndexToMessageIndex = getTemplateIndicies();
            int tagCount = 0;
            for( int i = 0, l = message_.getValueCount(); i < l; i++ ) {
                int t = message_.getFieldTagAt( i );
                // Integer.MIN_VALUE marks an unused message slot and is skipped; the same value
                // marks an unmapped template index below.
                if( Integer.MIN_VALUE != t ) {
                    tagCount++;
                    PrimitiveFieldInstruction field = getFieldByTag( t );
                    if( null == field ) {
                        // Every tag set in the message must belong to this template; an unknown
                        // tag aborts the whole encode before any field bytes are written.
                        throw new IllegalStateException("Tag " + t + " does not map to a known field");
                    }
                    fieldIndexToMessageIndex[field.getTemplateIndex()] = i;
                }
            }

            // A message with no tags sends nothing at all, not even to sessions, and the header
            // bytes already in the buffer are discarded by the cleanup in finally.
            if( 0 == tagCount ) {
                // No fields set
                return 0;
            }

            if( initializeDictionary_ ) {
                getDictionary().encoderClear(message_);
            }

            // Encode all of the fields that have data
            int fieldBytesSent = 0;
            for( int i = 0; i < fieldIndexToMessageIndex.length; i++ ) {
                if( Integer.MIN_VALUE != fieldIndexToMessageIndex[i] ) {
                    int fieldBytesSentThis = getFieldByTemplateIndex(i).encode( output, message_, fieldIndexToMessageIndex[i], getDictionary(), alwaysEncode_ );
                    // A field that writes zero bytes (for example one its operator lets the
                    // decoder infer from the dictionary) leaves its presence map bit clear, so the
                    // decoder skips reading it.
                    if( 0 < fieldBytesSentThis ) {
                        pmap.set( i );
                        fieldBytesSent += fieldBytesSentThis;
                    }
                }
            }

            // If every present field was suppressed by its operator, nothing is sent, so no
            // header-only message reaches the sessions.
            if( 0 == fieldBytesSent ) {
                // No fields encoded into the message
                return 0;
            }

            // Update the bytes sent
            bytesSent += fieldBytesSent;

            // Encode the End Segment/Repeating Segment
            bytesSent += encodeTrailer(output, encoder_, message_, sessions_);

            // Check the encoded bytes size
            int bufferLimit = output.getLength();
            // A mismatch is only logged; the buffer length, not the computed count, decides how
            // many bytes go out.
            if( bufferLimit != bytesSent ) {
                GlobalSystem.getLogFacility().error().write(
                        "Buffer size does not match calculated bytes sent, bufferSize=" +
                        bufferLimit + ", calculatedSize=" + bytesSent );
            }

            // Make sure the buffer has anything to write
            if( 0 >= bufferLimit ) {
                // We can not write ANY bytes to ANY sessions
                return 0;
            }

            // Switch buffers completely now to the presence map. This is far easier than interleaving
            // pmap and raw data for writes.
            AccessibleByteArrayOutputStream pmapOutput = pmap.getConversionStream();
            // The presence map is built only after all fields are encoded because its bits depend
            // on which fields produced bytes; it goes to a separate stream and is handed to write
            // as a leading buffer rather than spliced into the field bytes.
            bytesSent += output.encodePresenceMap( pmapOutput, pmap.getBitVector() );

            return write( 
                    pmapOutput.getBuffer(), 
                    0, 
                    pmapOutput.getLength(), 
                    output.getBuffer(), 
                    0, 
                    bufferLimit, 
                    message_, 
                    sessions_, 
                    reporter_ 
                );
            
        } finally {
            // Reset temp holders to init state
            onFinishEncodingMessage(encoder_, message_);
            output.onFinishEncodingMessage();
            // The builder is per-thread and shared across messages, so it must be reset here; a
            // message must finish encoding before the same thread starts another.
            pmap.reset(getFieldCount());
        }
    }

    /**
     * Creates a message for use during decoding
     * @return The message to use during decoding
     */
    public IFastMessage createDecoderMessage() {
        return new DefaultFastMessage(this);
    }

    /**
     * Creates a message for use during encoding
     * @return The message to use during encoding
     */
    public IFastMessage createEncoderMessage() {
        return new DefaultFastMessage(this);
    }
    
    /**
     * Performs the encoding of the extended header.
     *  Default is no ext header.
     * @param stream_ The data receiver
     * @param context_ The encoder context to encode the data
     * @param message_ The message to encode
     * @param sessions_ The sessions to get encoded the data
     *
     * @return Number of bytes written
     *
     * @throws FastSessionResetException if a reset occurred
     * @throws IOException If an IO error occurred during this write
     * @throws FastException On error
     */
    protected int encodeHeaderExtension(
        FastOutputStream stream_, 
        IFastEncoderContext context_, 
        IFastMessage message_,
        Collection<IFastSessionHandle> sessions_) throws FastException, IOException, FastSessionResetException {

        return 0;
    }
    

    /**
     * Performs the encoding of the extended trailer.
     *  Default is no ext trailer.
     * @param stream_ The data receiver
     * @param context_ The encoder context to encode the data
     * @param message_ The message to encode
     * @param sessions_ The sessions to get encoded the data
     *
     * @return Number of bytes written
     *
     * @throws FastSessionResetException if a reset occurred
     * @throws IOException If an IO error occurred during this write
     * @throws FastException On error
     */
    protected int encodeTrailer(
        FastOutputStream stream_, 
        IFastEncoderContext context_, 
        IFastMessage message_,
        Collection<IFastSessionHandle> sessions_) throws FastException, IOException, FastSessionResetException {

        return 0;
    }

    /**
     * Called when the encoding of the message has finished
     * @param context_ The context
     * @param message_ The encoded message
     */
    protected void onFinishEncodingMessage(IFastEncoderContext context_, IFastMessage message_) {
        // Nothing additional, forget about it.
    }

    /**
     * Write the buffer to the sessions
     * @param buffer_ The buffer to use in the write
     * @param start_ Start index of the buffer
     * @param length_ Length of the buffer
     * @param measurement_ The measurement strategy
     *
     * @return Number of bytes written
     *
     * @throws IOException If an IO error occurred during this write
     * @throws FastSessionResetException if a reset occurred
     */
    protected final int write(
        byte[] pmapBuffer_,
        int pmapStart_,
        int pmapLength_,
        byte[] buffer_,
        int start_,
        int length_,
        IFastMessage message_,
        Collection<IFastSessionHandle> sessions_,
        IFastEncoderMeasurement measurement_) throws IOException, FastSessionResetException {

        // Sessions that were reset during the write
        List<IFastSessionHandle> resets = getSessionHandlesHolder();
        try {
            // Each session is credited with presence map plus body length, so the returned total
            // is that length times the number of open sessions that accepted the write.
            int bufferLength = pmapLength_ + length_;
            int bytesSent = 0;
            measurement_.startWrite(bufferLength);
            for( IFastSessionHandle handle : sessions_ ) {
                IFastSession session = (IFastSession) handle;
                if( session.isOpen() ) {
                    try {
                        session.write(
                                pmapBuffer_,
                                pmapStart_,
                                pmapLength_,
                                buffer_,
                                start_,
                                length_);

                        bytesSent += bufferLength;
                    } catch(FastSessionResetException ex){
                        GlobalSystem.getLogFacility().warning().write(ex.getMessage());
                        resets.add( handle );
                    } catch (Throwable e) {
                        try {
                            if( e instanceof RuntimeException) {
                                // Runtime exceptions propagate at once, leaving later sessions
                                // unwritten and skipping finishWrite.
                                throw (RuntimeException) e;
                            }

                            // Close the failed session's stack
                            session.getProtocolStack().close();
                            if (e instanceof IOException) {
                                throw (IOException) e;
                            }
                            GlobalSystem.getLogFacility().error().write(e);
    
                        } catch (Throwable e2) {
                            // Checked exceptions get all the way back to the caller for cleanup
                            if( e instanceof IOException ) {
                                throw (IOException) e;
                            }
                            GlobalSystem.getLogFacility().error().write(e);
    
                            // Log the error
                            GlobalSystem.getLogFacility().error().write(e2);
                        }
                    }
                } else {
                    GlobalSystem.getLogFacility().warning().write("Unable to write message " + message_.getIdentifier() + " to closed session " + session);
                }
            }
            measurement_.finishWrite(bytesSent);

            if( ! resets.isEmpty() ) {
                // The exception carries every reset handle so the caller can deal with each one;
                // it is thrown only after finishWrite has recorded the bytes that did go out.
                throw new FastSessionResetException(resets.size() + " sessions overflowed and was reset", resets.toArray(new IFastSessionHandle[resets.size()]));
            }

            return bytesSent;
        } finally {
            // The list is a per-thread holder reused across calls, so it is cleared on every exit
            // to keep resets from leaking into the next write.
            resets.clear();
        }
    }

    /**
     * Decodes the FAST data.
     * This returns a template-based Fast Message
     *
     * @param in_ The input stream
     * @param context_ The context of the decoder
     * @param presenceMap_ The presence map vector
     * @param listener_ The listener to handle the decoded data representation
     * @param initializeDictionary_ Flag if the dictionary should be cleared
     *
     * @return The fully decoded message
     *
     * @throws IOException On read error
     */
    public IFastMessage decode(
        FastInputStream in_,
        IFastDecoderContext context_,
        BitVectorReader presenceMap_,
        IFastListener listener_,
        boolean initializeDictionary_ ) throws IOException {

        // Get the message (newly instantiated or cached if based on previous)
        IFastMessage message = getMessage(listener_, in_.decodeMessageId());

        if (initializeDictionary_) {
            // Reinitialize the dictionary if we need to regardless of field values
            getDictionary().decoderClear(message);
        }

        // Decode the header extension data
        decodeHeaderExtension(in_, context_, message);

        // Iterate over incoming fields
        for( PrimitiveFieldInstruction field : fieldList_ ) {
            // Fields are read strictly in template order, consuming one presence map bit each,
            // which must match the order encode set them.
            if( field.isPresent(presenceMap_) ) {
                field.decode( message, getDictionary(), in_);
            } else if( field.getOperator() == Operator.DICTIONARY ) {
                // A dictionary field missing from the stream takes its value from the dictionary
                // instead of being left unset.
                OperatorCodec.DICTIONARY.copyFromDictionary(field, message, getDictionary(), in_ );
            }
        }

        // Check that we don't have fields coming through that we are not supposed to send
        if( presenceMap_.hasMoreBitsSet() ) {
            Global.handleError(FastConstants.R8_PMAP_TOO_MANY_BITS, "The presence map " + presenceMap_ + " has too many bits for the group " + this);
        }

        // Decode the trailer data, Repeating/End Segment
        decodeTrailer(in_, context_, message);

        // Mark the end of the message
        onFinishedDecodingMessage(context_, message);

        return message;
    }

    /**
     * Returns the dictionary installed with this template
     * @return The dictionary
     */
    protected final IFastTemplateDictionary getDictionary() {
        return dictionary_;
    }

    /**
     * Get the message to use in decoding
     * @param listener_ The message listener
     * @param identifier_ The message identifier
     * @return The message to decode into
     */
    protected IFastMessage getMessage(IFastListener listener_, long identifier_) {
        return listener_.obtainDecoderMessage(this, identifier_);
    }

    /**
     * Gets the presence map builder for the current thread.
     * The builder is reused by resetting it after each encoding.
     * <p>
     * Note that a message must be fully encoded before a new one can be accepted.
     * 
     * @return An internal converter to the bit vector
     */
    protected final BitVectorBuilder getMessagePresenceMapBuilder() {
        return presenceMaps_.get();
    }

    /**
     * Gets the holder that should be used through out the send chain. This provides
     * a way to share limited objects during the send chain in a thread-safe manner to
     * avoid a new object constructor whenever possible.
     *
     * <p>
     * The list returned from this method is already cleared when passed into this method.
     *
     * @return The list that is used throughout the send chain
     */
    protected final List<IFastSessionHandle> getSessionHandlesHolder() {
        return SessionHandlesHolders_.get();
    }

    /**
     * Reset the template index information for all fields.
     * @return The template index to message index map for the current thread.
     */
    protected final int[] getTemplateIndicies() {

        int[] fieldIndexToMessageIndex = templateIndicies_.get();

        // Clear the index map
        for( int i = fieldIndexToMessageIndex.length-1; 0 <= i; i-- ) {
            // Mark as unknown
            fieldIndexToMessageIndex[i] = Integer.MIN_VALUE;
        }
        return fieldIndexToMessageIndex;
    }


    /**
     * Called before the field decoding to allow handling extension header data
     * @param in_ The data source
     * @param context_ The context of the decoder
     * @param message_ The message used in the decode
     * @throws IOException On error reading data
     */
    protected void decodeHeaderExtension(FastInputStream in_, IFastDecoderContext context_, IFastMessage message_) throws IOException {
        // No special code here
    }

    /**
     * Called after the fields and before {@linkplain #onFinishedDecodingMessage(com.zalrizo.protocol.fast.context.IFastDecoderContext, com.zalrizo.protocol.fast.api.IFastMessage) } to allow handling of extended trailer
     * @param in_ The data source
     * @param context_ The context of the decoder
     * @param message_ The message used in the decode
     * @throws IOException On error reading data
     */
    protected void decodeTrailer(FastInputStream in_, IFastDecoderContext context_, IFastMessage message_) throws IOException {
        // Noop
    }

    /**
     * Called to mark the message decoding as completed
     * @param context_ The context of the decoder
     * @param message_ The message just decoded
     */
    protected void onFinishedDecodingMessage(IFastDecoderContext context_, IFastMessage message_) {
        // Nothing more to do
    }

    /** Is equals based on the template ID only */
    @Override
    public boolean equals(Object obj) {
        if( this == obj ) {
            return true;
        }
        // Equality and hashCode use only the template ID, so two templates with different names or
        // fields but the same ID are equal, and the ID should not change while the template sits
        // in a hash-based collection.
        return (obj instanceof FastMessageTemplate) &&
            (((FastMessageTemplate)obj).templateId_ == templateId_);
    }

    /** get the name of the template */
    public final String getName() {
        return name_;
    }

    /** @see Object#toString() */
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("\nTemplate ");
        str.append("id=").append(getId());
        str.append(", name=").append(getName());
        str.append(", impl=").append(getClass().getName());
        str.append("\n");
        for( PrimitiveFieldInstruction instr : fieldList_ ) {
            str.append("    ").append(instr).append("\n");
        }

        return str.toString();
    }

    /** Get the template id. This value is used to identify the group during decoding */
    public int getId()
    {
        return templateId_;
    }

    /** Equals is based on identifier so hashcode is based on identifier */
    @Override
    public int hashCode() {
        return templateId_;
    }

    public XMLData toXMLData() {
        return toXMLData(XMLData.valueOf(new StringBuilder("<?xml version=\"1.0\"?>\n").append("<").append(CFG_MESSAGE_TEMPLATE).append("/>").toString()));
    }

    /**
     * Write out the configuration data for this template
     * @param partEnvelope_ The element to write the configuration into
     * @return The configuration data for this message
     */
    public XMLData toXMLData(XMLData partEnvelope_)
    {
        // The impl attribute is written only for subclasses; valueOf defaults to this class when
        // it is absent, so the round trip restores the same class.
        if( ! FastMessageTemplate.class.getName().equals(getClass().getName()) ) {
            partEnvelope_.setAttributeValue(ATTR_IMPL, getClass().getName());
        }

        partEnvelope_.setAttributeValue(ATTR_TEMPLATE_ID, getId());
        partEnvelope_.setAttributeValue(ATTR_NAME, getName());

        // Add the additional data
        addFieldData(partEnvelope_);

        return partEnvelope_;
    }

    protected XMLData addFieldData(XMLData partEnvelope_)
    {
        XMLData fieldList = XMLData.valueOf(new StringBuilder("<?xml version=\"1.0\"?>\n").append("<").append(CFG_FIELD_LIST).append("/>").toString());
        for( PrimitiveFieldInstruction modelon : fieldList_ )
        {
            fieldList.addData( modelon.toXMLData() );
        }
        partEnvelope_.addData(fieldList);

        return partEnvelope_;
    }

    protected static PrimitiveFieldInstruction[] valueOfFields(XMLData partEnvelope_)
    {
        if( null == partEnvelope_ ) {
            // A null field list is passed on to setFields, whose loop would fail on it, so a
            // template configuration needs a FieldList element.
            return null;
        }

        ISizedIterator itr = partEnvelope_.getDocumentPartsByTagName(CFG_FIELD);

        // Prepare the return list
        PrimitiveFieldInstruction[] fieldList =
            new PrimitiveFieldInstruction[ itr.size() ];

        // Fields are stored in document order, which becomes their template index order.
        for( int i = 0; itr.hasNext(); i++ ) {
            fieldList[i] = PrimitiveFieldInstruction.valueOf((XMLData) itr.next());
        }

        return fieldList;
    }

    //Constants
    public static final String CFG_MESSAGE_TEMPLATE = "MessageTemplate";
    public static final String ATTR_TEMPLATE_ID = "id";
    public static final String ATTR_NAME = "name";
    public static final String ATTR_IMPL = "impl";
    public static final String CFG_FIELD_LIST = "FieldList";
    public static final String CFG_FIELD = "Field";

    private static final Class<?>[] constructorParameterTypes = { XMLData.class };
    public static final FastMessageTemplate valueOf(XMLData partEnvelope_)
    {
        String className = partEnvelope_.getAttributeStringValue(ATTR_IMPL, FastMessageTemplate.class.getName());

        Constructor<?> ctor;
        try {
            Class<?> clazz = Class.forName(className);
            ctor = clazz.getDeclaredConstructor(constructorParameterTypes);

            // Subclass XML constructors are protected, so access must be forced before reflective
            // construction.
            ctor.setAccessible(true);

            FastMessageTemplate template = (FastMessageTemplate) ctor.newInstance(partEnvelope_);

            return template;

        } catch (ClassNotFoundException ex) {
            GlobalSystem.getLogFacility().error().write(ex);
            throw new IllegalStateException("Cannot find " + FastMessageTemplate.class.getName() + " implementation " + className);

        } catch( NoSuchMethodException ex ) {
            GlobalSystem.getLogFacility().error().write(ex);
            // The constructor taking XMLData may have any access level because setAccessible is
            // applied; it only has to be declared on the named class itself.
            throw new IllegalStateException(className + " does not have a public constructor which takes " + Arrays.asList(constructorParameterTypes));

        } catch( InvocationTargetException ex ) {
            GlobalSystem.getLogFacility().error().write(ex);
            throw new IllegalStateException(className + " constructor which takes " + Arrays.asList(constructorParameterTypes) + " has failed");

        } catch( IllegalAccessException ex ) {
            GlobalSystem.getLogFacility().error().write(ex);
            throw new IllegalStateException(className + " constructor which takes " + Arrays.asList(constructorParameterTypes) + " must be public");

        } catch( InstantiationException ex ) {
            GlobalSystem.getLogFacility().error().write(ex);
            throw new IllegalStateException("Unable to instantiate " + className + " implementation of " + FastMessageTemplate.class.getName());
        }
    }

}
