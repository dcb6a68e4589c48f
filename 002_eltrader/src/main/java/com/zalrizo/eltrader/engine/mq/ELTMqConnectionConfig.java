/*
 * Holds the settings of one MQ connection; the trailing field comments name the configuration
 * attribute each value comes from. The protected setters fill the fields at creation. Afterwards
 * each update* method copies a value from the gate-wide IELTMqGateConfig when the connection left
 * it unspecified, and sets the matching Inherited flag. "Unspecified" differs by type: -1 for the
 * three intervals and the reader-thread count, ELTMqHandleMode.UNSPECIFIED for modes, null or
 * empty for excluded tags and the time-precision schema id, and null for the XML blocks. Update
 * calls must come after the setters, or a later setter would overwrite an inherited value while
 * the flag still reads true.
 */
package com.zalrizo.eltrader.engine.mq;

import com.zalrizo.util.xml.XMLData;

import java.util.Arrays;

import javax.annotation.Nonnull;

public class ELTMqConnectionConfig implements IELTMqConnectionConfig {

    private String connectionName;                                                  // attribute 'name'
    /**
     * Raw bytes as configured; toString shows them through ELTMqUtils, or as UNSPECIFIED when
     * null.
     */
    private byte[] correlationId;                                                   // attribute 'correlationId'
    private ELTMqEncoding encoding;                                                 // attribute 'characterSet'
    private ELTMqEncoding readQueueEncoding;                                        // attribute 'readQueueCharacterSet'
    private ELTMqEncoding writeQueueEncoding;                                       // attribute 'writeQueueCharacterSet'
    private ELTMqMessageFormat messageFormat;                                       // attribute 'messageFormat'
    private String readQueue;                                                       // attribute 'readQueue'
    private String writeQueue;                                                      // attribute 'writeQueue'

    private ELTMqHandleMode handleAppMessages;                                      // attribute 'handleAppMessages'
    private ELTMqHandleMode handleAdminMessages;                                    // attribute 'handleAdminMessages'
    private ELTMqHandleMode publishConnectionState;                                 // attribute 'publishConnectionState'
    /**
     * Each Inherited flag turns true only when its update method copied the gate value; it is
     * never reset.
     */
    private boolean publishConnectionStateInherited;

    private ELTMqHandleMode subscribeDirectly;                                      // attribute 'subscribeDirectly'
    private boolean subscribeDirectlyInherited;

    private ELTMqHandleMode stopReadersWhenConnectionIsDown;                        // attribute 'stopReadersWhenConnectionIsDown'
    private boolean stopReadersWhenConnectionIsDownInherited;

    /**
     * Inheritance needs an explicit ELTMqDefs.UNSPECIFIED_TIMEOUT (-1). The int default of 0
     * counts as specified, so a field never set stays 0 and is not inherited.
     */
    private int readTimeoutInterval;                                                // attribute 'readTimeoutInterval'
    private boolean readTimeoutIntervalInherited;

    private int  writeRetryInterval;                                                // attribute 'writeRetryInterval'
    private boolean writeRetryIntervalInherited;

    private int writeQueuePingInterval;                                             // attribute 'writeQueuePingInterval'
    private boolean writeQueuePingIntervalInherited;

    private String persisterImpl;                                                   // attribute 'persisterImpl'
    private String persisterUrl;                                                    // attribute 'persisterUrl'

    /**
     * Inherited only when set to ELTMqHandleMode.UNSPECIFIED; if never set it stays null, which
     * the update method treats as specified. The same holds for the other mode fields.
     */
    private ELTMqHandleMode copyMqPutTimestamp;
    private boolean copyMqPutTimestampInherited;

    /**
     * Not inherited; ELTMqDefs.DO_NOT_USE_DEDICATED_QM (-1) is printed as UNSPECIFIED.
     */
    private int writerThreadDedicatedQM;                                            // attribute 'writerThreadDedicatedQM'
    /**
     * Unlike the interval fields, the -1 initializer here lets inheritance work even when no
     * setter is ever called.
     */
    private int numOfReaderThreads = -1;                                            // -1 means not set here
    private boolean numOfReaderThreadsInherited;
    /**
     * Sorted ascending by setExcludedTags; null or an empty array triggers inheritance from the
     * gate.
     */
    private int[] excludedTags;
    private boolean excludedTagsInherited;
    /**
     * Null or empty triggers inheritance.
     */
    private String timePrecisionSchemaId;
    private boolean timePrecisionSchemaIdInherited;
    /**
     * These three XML blocks are inherited only when null; an empty block set here still counts as
     * specified.
     */
    private XMLData readQueueMessageController;
    private boolean readQueueMessageControllerInherited;
    private XMLData writeQueueMessageController;
    private boolean writeQueueMessageControllerInherited;
    private XMLData messageConverter;
    private boolean messageConverterInherited;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  IELTMqConnectionConfig implementation
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    protected ELTMqConnectionConfig() {
    }

    @Override
    public ELTMqEncoding getEncoding() {
        return encoding;
    }

    @Override
    public ELTMqEncoding getReadQueueEncoding() {
        return readQueueEncoding;
    }

    @Override
    public ELTMqEncoding getWriteQueueEncoding() {
        return writeQueueEncoding;
    }

    @Override
    public ELTMqMessageFormat getMessageFormat() {
        return messageFormat;
    }

    @Override
    public String getConnectionName() {
        return connectionName;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    @Override
    public byte[] getCorrelationId() {
        return correlationId;
    }

    @Override
    public String getReadQueue() {
        return readQueue;
    }

    @Override
    public String getWriteQueue() {
        return writeQueue;
    }

    @Override
    public ELTMqHandleMode getHandleAppMessages() {
        return handleAppMessages;
    }

    @Override
    public ELTMqHandleMode getHandleAdminMessages() {
        return handleAdminMessages;
    }

    @Override
    public ELTMqHandleMode getPublishConnectionState() {
        return publishConnectionState;
    }

    @Override
    public ELTMqHandleMode getSubscribeDirectly() {
        return subscribeDirectly;
    }

    @Override
    public ELTMqHandleMode getStopReadersWhenConnectionIsDown() {
        return stopReadersWhenConnectionIsDown;
    }

    @Override
    public int getReadTimeoutInterval() {
        return readTimeoutInterval;
    }

    @Override
    public boolean isReadTimeoutIntervalInherited() {
        return readTimeoutIntervalInherited;
    }

    @Override
    public int getWriteRetryInterval() {
        return writeRetryInterval;
    }

    @Override
    public boolean isWriteRetryIntervalInherited() {
        return writeRetryIntervalInherited;
    }

    @Override
    public int getWriteQueuePingInterval() {
        return writeQueuePingInterval;
    }

    @Override
    public boolean isWriteQueuePingIntervalInherited() {
        return writeQueuePingIntervalInherited;
    }

    @Override
    public boolean isPublishConnectionStateInherited() {
        return publishConnectionStateInherited;
    }

    @Override
    public boolean isSubscribeDirectlyInherited() {
        return subscribeDirectlyInherited;
    }

    @Override
    public boolean isCopyMqPutTimestampInherited() {
        return copyMqPutTimestampInherited;
    }

    @Override
    public boolean isStopReadersWhenConnectionIsDownInherited() {
        return stopReadersWhenConnectionIsDownInherited;
    }

    @Override
    public String getPersisterImpl() {
        return persisterImpl;
    }

    @Override
    public String getPersisterUrl() {
        return persisterUrl;
    }

    /**
     * Kept without the get prefix; the gate config uses the same name, and
     * updateCopyMqPutTimestamp calls it there.
     */
    @Override
    public ELTMqHandleMode copyMqPutTimestamp() {
        return copyMqPutTimestamp;
    }

    @Override
    public int getWriterThreadDedicatedQM() {
        return writerThreadDedicatedQM;
    }

    @Override
    public XMLData getReadQueueMessageController() {
        return readQueueMessageController;
    }

    @Override
    public boolean isReadQueueMessageControllerInherited() {
        return readQueueMessageControllerInherited;
    }

    @Override
    public XMLData getWriteQueueMessageController() {
        return writeQueueMessageController;
    }

    @Override
    public boolean isWriteQueueMessageControllerInherited() {
        return writeQueueMessageControllerInherited;
    }

    @Override
    public XMLData getMessageConverter() {
        return messageConverter;
    }

    @Override
    public boolean isMessageConverterInherited() {
        return messageConverterInherited;
    }

    /**
     * Renders the settings as one bracketed line of name='value' pairs, using the ELTMqDefs
     * attribute names as labels. The three XML blocks come last, each as trimmed XML text inside
     * name: [ ... ]. writeQueuePingInterval, timePrecisionSchemaId and the Inherited flags are not
     * printed.
     */
    @Override
    public String toString() {
        // 100 is only the starting capacity; the builder grows as needed.
        StringBuilder sb = new StringBuilder(100);

        sb.append( "[");
        sb.append( ELTMqDefs.CFG_CONNECTION);
        sb.append( "='");
        sb.append( getConnectionName());
        sb.append( "'; ");
        sb.append( ELTMqDefs.CFG_CORRELATION_ID);
        sb.append( "='");
        // ELTMqUtils is only called for a non-null id.
        sb.append( getCorrelationId() == null ? "UNSPECIFIED" : ELTMqUtils.correlationIdToString( getCorrelationId()));
        sb.append( "'; ");
        sb.append( ELTMqDefs.CFG_CHARACTER_SET);
        sb.append( "='");
        sb.append( getEncoding());
        sb.append( "'; ");
        sb.append( ELTMqDefs.CFG_READ_QUEUE_CHARACTER_SET);
        sb.append( "='");
        sb.append( getReadQueueEncoding());
        sb.append( "'; ");
        sb.append( ELTMqDefs.CFG_WRITE_QUEUE_CHARACTER_SET);
        sb.append( "='");
        sb.append( getWriteQueueEncoding());
        sb.append( "'; ");
        sb.append( ELTMqDefs.CFG_MESSAGE_FORMAT);
        sb.append( "='");
        sb.append( getMessageFormat());
        sb.append( "'; ");
        sb.append( ELTMqDefs.CFG_READ_QUEUE);
        sb.append( "='");
        sb.append( getReadQueue());
        sb.append( "'; ");
        sb.append( ELTMqDefs.CFG_WRITE_QUEUE);
        sb.append( "='");
        sb.append( getWriteQueue());
        sb.append( "'; ");
        sb.append( ELTMqDefs.CFG_HANDLE_APP_MESSAGES);
        sb.append( "='");
        sb.append( getHandleAppMessages());
        sb.append( "'; ");
        sb.append( ELTMqDefs.CFG_HANDLE_ADMIN_MESSAGES);
        sb.append( "='");
        sb.append( getHandleAdminMessages());
        sb.append( "'; ");
        sb.append( ELTMqDefs.CFG_PUBLISH_CONNECTION_STATE);
        sb.append( "='");
        sb.append( getPublishConnectionState());
        sb.append( "'; ");
        sb.append( ELTMqDefs.CFG_SUBSCRIBE_DIRECTLY);
        sb.append( "='");
        sb.append( getSubscribeDirectly());
        sb.append( "'; ");
        sb.append( ELTMqDefs.CFG_STOP_READERS_WHEN_CONNECTION_IS_DOWN);
        sb.append( "='");
        sb.append( getStopReadersWhenConnectionIsDown());
        sb.append( "'; ");
        sb.append( ELTMqDefs.CFG_READ_TIMEOUT_INTERVAL);
        sb.append( "='");
        sb.append( getReadTimeoutInterval());
        sb.append( "'; ");
        sb.append( ELTMqDefs.CFG_WRITE_RETRY_INTERVAL);
        sb.append( "='");
        sb.append( getWriteRetryInterval());
        sb.append( "'; ");
        sb.append( ELTMqDefs.CFG_PERSISTER_IMPL);
        sb.append( "='");
        sb.append( getPersisterImpl());
        sb.append( "'; ");
        sb.append( ELTMqDefs.CFG_PERSISTER_URL);
        sb.append( "='");
        sb.append( getPersisterUrl());
        sb.append( "'; ");
        sb.append( ELTMqDefs.CFG_NUM_OF_READER_THREADS);
        sb.append( "='");
        sb.append( getNumOfReaderThreads());
        sb.append( "'; ");
        sb.append( ELTMqDefs.CFG_EXCLUDED_TAGS);
        sb.append( "='");
        // Arrays.toString gives e.g. [35, 49] for a sorted array and the text null when no array
        // is stored.
        sb.append( Arrays.toString( getExcludedTags()));
        sb.append( "'; ");
        sb.append( ELTMqDefs.CFG_COPY_MQ_PUT_TIMESTAMP);
        sb.append( "='");
        sb.append( copyMqPutTimestamp());
        sb.append( "'; ");
        sb.append( ELTMqDefs.CFG_WRITER_THREAD_DEDICATED_QM);
        sb.append( "='");
        // For example, 2 prints as 2, while ELTMqDefs.DO_NOT_USE_DEDICATED_QM (-1) prints as
        // UNSPECIFIED.
        sb.append( getWriterThreadDedicatedQM() != ELTMqDefs.DO_NOT_USE_DEDICATED_QM
                    ? getWriterThreadDedicatedQM()
                    : "UNSPECIFIED");
        sb.append( "'; ");
        sb.append( ELTMqDefs.CFG_READ_QUEUE_MESSAGE_CONTROLLER);
        sb.append( ": [");
        // A null block leaves the brackets empty: ReadQueueMessageController: [].
        if( getReadQueueMessageController() != null) {
            sb.append( getReadQueueMessageController().stringValue( false, false).trim());
        }
        sb.append( "]; ");
        sb.append( ELTMqDefs.CFG_WRITE_QUEUE_MESSAGE_CONTROLLER);
        sb.append( ": [");
        if( getWriteQueueMessageController() != null) {
            sb.append( getWriteQueueMessageController().stringValue( false, false).trim());
        }
        sb.append( "]");
        sb.append( ELTMqDefs.CFG_MESSAGE_CONVERTER);
        sb.append( ": [");
        if( messageConverter != null) {
            sb.append( messageConverter.stringValue( false, false).trim());
        }
        sb.append( "]; ");
        // Closes the bracket opened at the start.
        sb.append( "]");

        return sb.toString();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Inheritance
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public void updateReadTimeoutInterval( IELTMqGateConfig config) {

        // For example, -1 here under a gate value of 3000 becomes 3000 with the flag set. A second
        // call changes nothing unless the gate value is itself -1, in which case the flag is set
        // again.
        if( ELTMqDefs.UNSPECIFIED_TIMEOUT == readTimeoutInterval) {
            setReadTimeoutInterval( config.getReadTimeoutInterval());
            readTimeoutIntervalInherited = true;
        }
    }

    public void updateWriteRetryInterval( IELTMqGateConfig config) {

        // Same -1 rule as the read timeout; any other value, including 0, is kept.
        if( ELTMqDefs.UNSPECIFIED_TIMEOUT == writeRetryInterval) {
            setWriteRetryInterval( config.getWriteRetryInterval());
            writeRetryIntervalInherited = true;
        }
    }

    public void updateWriteQueuePingInterval( IELTMqGateConfig config) {

        // Same -1 rule; an explicit 0 here is kept and not replaced by the gate value.
        if( ELTMqDefs.UNSPECIFIED_TIMEOUT == writeQueuePingInterval) {
            setWriteQueuePingInterval( config.getWriteQueuePingInterval());
            writeQueuePingIntervalInherited = true;
        }
    }

    public void updatePublishConnectionState( IELTMqGateConfig config) {

        // Only an explicit UNSPECIFIED inherits; a null field is left alone.
        if( publishConnectionState == ELTMqHandleMode.UNSPECIFIED) {
            setPublishConnectionState( config.getPublishConnectionState());
            publishConnectionStateInherited = true;
        }
    }

    public void updateSubscribeDirectly( IELTMqGateConfig config) {

        if( subscribeDirectly == ELTMqHandleMode.UNSPECIFIED) {
            setSubscribeDirectly( config.getSubscribeDirectly());
            subscribeDirectlyInherited = true;
        }
    }

    public void updateCopyMqPutTimestamp( IELTMqGateConfig config) {

        if( copyMqPutTimestamp == ELTMqHandleMode.UNSPECIFIED) {
            setCopyMqPutTimestamp( config.copyMqPutTimestamp());
            copyMqPutTimestampInherited = true;
        }
    }

    public void updateNumOfReaderThreads( IELTMqGateConfig config) {

        // Works on the field's -1 initializer, so a connection that never configured the thread
        // count always takes the gate's count.
        if( numOfReaderThreads == -1) {
            setNumOfReaderThreads( config.getNumOfReaderThreads());
            numOfReaderThreadsInherited = true;
        }
    }

    public void updateExcludedTags( IELTMqGateConfig config) {

        // setExcludedTags sorts the gate's array in place and stores that same array, so the gate
        // and this connection then hold one shared, sorted array. If the gate returns null,
        // Arrays.sort throws NullPointerException.
        if( excludedTags == null || excludedTags.length == 0) {
            setExcludedTags( config.getExcludedTags());
            excludedTagsInherited = true;
        }
    }

    public void updateTimePrecisionSchemaId( IELTMqGateConfig config) {

        // An empty string counts as unspecified as well as null.
        if( timePrecisionSchemaId == null || timePrecisionSchemaId.isEmpty()) {
            setTimePrecisionSchemaId( config.getTimePrecisionSchemaId());
            timePrecisionSchemaIdInherited = true;
        }
    }

    public void updateStopReadersWhenConnectionIsDown( IELTMqGateConfig config) {

        if( stopReadersWhenConnectionIsDown == ELTMqHandleMode.UNSPECIFIED) {
            setStopReadersWhenConnectionIsDown( config.getStopReadersWhenConnectionIsDown());
            stopReadersWhenConnectionIsDownInherited = true;
        }
    }

    public void updateReadQueueMessageController( IELTMqGateConfig config) {

        // Only null inherits; the gate's value may itself be null, which still sets the flag.
        if( readQueueMessageController == null) {
            setReadQueueMessageController( config.getReadQueueMessageController());
            readQueueMessageControllerInherited = true;
        }
    }

    public void updateWriteQueueMessageController( IELTMqGateConfig config) {

        if( writeQueueMessageController == null) {
            setWriteQueueMessageController( config.getWriteQueueMessageController());
            writeQueueMessageControllerInherited = true;
        }
    }

    public void updateMessageConverter(IELTMqGateConfig config) {

        if( messageConverter == null) {
            setMessageConverter( config.getMessageConverter());
            messageConverterInherited = true;
        }
    }

    /**
     * -1 means neither configured nor yet inherited.
     */
    @Override
    public int getNumOfReaderThreads() {
        return numOfReaderThreads;
    }

    @Override
    public @Nonnull int[] getExcludedTags() {
        // Returns the stored sorted array itself, not a copy.
        return excludedTags;
    }

	@Override
	public @Nonnull String getTimePrecisionSchemaId() {
		return timePrecisionSchemaId;
	}

    @Override
    public boolean isNumOfReaderThreadsInherited() {
        return numOfReaderThreadsInherited;
    }

    @Override
    public boolean isExcludedTagsInherited() {
        return excludedTagsInherited;
    }

	@Override
	public boolean isTimePrecisionSchemaIdInherited() {
		return timePrecisionSchemaIdInherited;
	}

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  setters set* should be called only during creation
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    protected void setConnectionName( String connectionName) {
        // The setters only assign; none validates its input. They are protected, so only
        // subclasses and this package can call them.
        this.connectionName = connectionName;
    }

    protected void setCorrelationId( byte[] correlationId) {
        this.correlationId = correlationId;
    }

    protected void setEncoding( ELTMqEncoding encoding) {
        this.encoding = encoding;
    }

    protected void setReadQueueEncoding( ELTMqEncoding encoding) {
        this.readQueueEncoding = encoding;
    }

    protected void setWriteQueueEncoding( ELTMqEncoding encoding) {
        this.writeQueueEncoding = encoding;
    }

    protected void setMessageFormat( ELTMqMessageFormat messageFormat) {
        this.messageFormat = messageFormat;
    }

    protected void setReadQueue( String readQueue) {
        this.readQueue = readQueue;
    }

    protected void setWriteQueue( String writeQueue) {
        this.writeQueue = writeQueue;
    }

    protected void setHandleAppMessages( ELTMqHandleMode handleAppMessages) {
        this.handleAppMessages = handleAppMessages;
    }

    protected void setHandleAdminMessages( ELTMqHandleMode handleAdminMessages) {
        this.handleAdminMessages = handleAdminMessages;
    }

    protected void setPublishConnectionState( ELTMqHandleMode publishConnectionState) {
        this.publishConnectionState = publishConnectionState;
    }

    protected void setSubscribeDirectly( ELTMqHandleMode subscribeDirectly) {
        this.subscribeDirectly = subscribeDirectly;
    }

    protected void setStopReadersWhenConnectionIsDown( ELTMqHandleMode stopReadersWhenConnectionIsDown) {
        this.stopReadersWhenConnectionIsDown = stopReadersWhenConnectionIsDown;
    }

    protected void setReadTimeoutInterval( int readTimeoutInterval) {
        this.readTimeoutInterval = readTimeoutInterval;
    }

    protected void setWriteRetryInterval( int writeRetryInterval) {
        this.writeRetryInterval = writeRetryInterval;
    }

    protected void setWriteQueuePingInterval( int writeQueuePingInterval) {
        this.writeQueuePingInterval = writeQueuePingInterval;
    }

    protected void setPersisterImpl( String persisterImpl) {
        this.persisterImpl = persisterImpl;
    }

    protected void setPersisterUrl( String persisterUrl) {
        this.persisterUrl = persisterUrl;
    }

    protected void setCopyMqPutTimestamp( ELTMqHandleMode copyMqPutTimestamp) {
        this.copyMqPutTimestamp = copyMqPutTimestamp;
    }

    protected void setWriterThreadDedicatedQM( int writerThreadDedicatedQM) {
        this.writerThreadDedicatedQM = writerThreadDedicatedQM;
    }

    protected void setNumOfReaderThreads( int numOfReaderThreads) {
        this.numOfReaderThreads = numOfReaderThreads;
    }

    protected void setExcludedTags( @Nonnull int[] value) {
        // Sorts the caller's array in place and keeps it; for example {52, 10, 35} becomes {10,
        // 35, 52} in the caller's array too.
        Arrays.sort( value);
        this.excludedTags = value;
    }

	protected void setTimePrecisionSchemaId( @Nonnull String value) {
        // Stored as given; an empty value is later treated as unspecified by
        // updateTimePrecisionSchemaId.
        this.timePrecisionSchemaId = value;
    }

    protected void setReadQueueMessageController(XMLData readQueueMessageController) {
        this.readQueueMessageController = readQueueMessageController;
    }

    protected void setWriteQueueMessageController(XMLData writeQueueMessageController) {
        this.writeQueueMessageController = writeQueueMessageController;
    }

    protected void setMessageConverter(XMLData messageConverter) {
        this.messageConverter = messageConverter;
    }
}
