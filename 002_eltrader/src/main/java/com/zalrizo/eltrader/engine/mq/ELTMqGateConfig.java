/*
 * Holds the settings of one MQ gate: host, port, channel and queue manager, queue names,
 * encodings, handle modes, timing values, persister and XML controller data, and an array of
 * per-connection configurations. An instance is either built empty and filled field by field
 * through the protected setters, or built in one step from another IELTMqGateConfig by the
 * package-private copy constructor. Getters hand back the stored values and references directly.
 * getConnectionConfig looks a connection up by name in the array that addConnectionConfig grows.
 * toString renders the settings for logging, with the password masked.
 */
package com.zalrizo.eltrader.engine.mq;

import com.zalrizo.util.ArrayUtilityFunctions;
import com.zalrizo.util.crypt.CryptUtilities;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * NOT SYNCHRONIZED
 */
public class ELTMqGateConfig implements IELTMqGateConfig {

    private String host;                    // Global parameters
    /**
     * toString prints -1 as UNSPECIFIED_PORT instead of the number.
     */
    private int port = -1;                  // Default unspecified port
    private String channel;
    private String qManager;
    private String sslSocketFactory;
    /**
     * Starts as an immutable empty map, so toString can call isEmpty without a null check. The
     * setter replaces the reference rather than copying entries into it.
     */
    @Nonnull
	private Map<String, String> mqProperties = Collections.emptyMap();
    
    /**
     * The general encoding, plus optional overrides for the read and write queues on the next two
     * lines. This class only stores and prints them and never combines them.
     */
    private ELTMqEncoding encoding;
    private ELTMqEncoding readQueueEncoding;
    private ELTMqEncoding writeQueueEncoding;
    
    private ELTMqMessageFormat messageFormat;

    private String userId;
    /**
     * Holds the decrypted value when setUserPassword could decrypt its input, otherwise the text
     * as given. toString prints only a mask or null in its place.
     */
    private String userPassword;
    private String errorQueue;
    private String statusQueue;
    private String stateMessageFormat;
    /**
     * toString prints 0 as disabled and any other level as its number, e.g. 3 prints as 3.
     */
    private int mqTraceLevel;               // 0 - MQ tracing turned OFF

    private int readTimeoutInterval;
    private int writeRetryInterval;
    private int writeQueuePingInterval;
    /**
     * A value of 0 is treated by toString as an unset tag and printed as UNSPECIFIED_TAG.
     */
    private int mqPutTimestampTag;

    private int numOfReaderThreads = -1;    // Default unspecified

    /**
     * Sorted ascending when set through setExcludedTags, which sorts the caller's array in place.
     * The copy constructor stores the array exactly as it receives it.
     */
    private int[] excludedTags;
    private String timePrecisionSchemaId;

    private ELTMqHandleMode handleAppMessages;
    private ELTMqHandleMode handleAdminMessages;
    private ELTMqHandleMode publishConnectionState;
    private ELTMqHandleMode subscribeDirectly;
    private ELTMqHandleMode copyMqPutTimestamp;
    private ELTMqHandleMode stopReadersWhenConnectionIsDown;

    /**
     * Null until a constructor or the first addConnectionConfig supplies an array.
     * getConnectionConfigsCount and getConnectionConfig treat null as no connections.
     */
    private IELTMqConnectionConfig[] connectionConfigs;

    private String persisterImpl;
    private String persisterUrl;

    /**
     * Raw XML blocks kept unparsed by this class; toString prints their trimmed string form.
     */
    private XMLData readQueueMessageController;
    private XMLData writeQueueMessageController;
    private XMLData messageConverter;

    /**
     * Leaves every field at its declared default: port and reader threads at -1, an empty property
     * map, and the rest null or 0. Subclasses or package code then fill it through the setters.
     */
    protected ELTMqGateConfig() {
    }

    /**
     * Copies each setting by calling the source's getters, so any implementation of the interface
     * can become this class. The tag array, property map, XML data and connection array are stored
     * as the getters return them; nothing is duplicated here.
     */
    ELTMqGateConfig(IELTMqGateConfig config) {
        this(config.getHost(),
                config.getPort(),
                config.getChannel(),
                config.getQManager(),
                config.getSSLSocketFactory(),
                config.getMqProperties(),
                config.getEncoding(),
                config.getReadQueueEncoding(),
                config.getWriteQueueEncoding(),
                config.getMessageFormat(),
                config.getUserId(),
                config.getUserPassword(),
                config.getErrorQueue(),
                config.getStatusQueue(),
                config.getStateMessageFormat(),
                config.getMqTraceLevel(),
                config.getReadTimeoutInterval(),
                config.getWriteRetryInterval(),
                config.getWriteQueuePingInterval(),
                config.getMqPutTimestampTag(),
                config.getNumOfReaderThreads(),
                config.getExcludedTags(),
                config.getTimePrecisionSchemaId(),
                config.getHandleAdminMessages(),
                config.getHandleAppMessages(),
                config.getPublishConnectionState(),
                config.getSubscribeDirectly(),
                config.copyMqPutTimestamp(),
                config.getStopReadersWhenConnectionIsDown(),
                config.getPersisterImpl(),
                config.getPersisterUrl(),
                config.getReadQueueMessageController(),
                config.getWriteQueueMessageController(),
                config.getMessageConverter(),
                config.getConnectionConfigs());
    }

    /**
     * Assigns every argument straight to its field, with no validation, no defaults and no
     * sorting. On this path excludedTags keeps whatever order it arrives in.
     */
    private ELTMqGateConfig(
    		String host, 
    		int port, 
    		String channel, 
    		String qManager, 
    		String sslSocketFactory, 
    		@Nonnull Map<String, String> mqProperties, 
    		ELTMqEncoding encoding, 
    		ELTMqEncoding readQueueEncoding, 
    		ELTMqEncoding writeQueueEncoding, 
    		ELTMqMessageFormat messageFormat, 
    		String userId, 
    		String userPassword, 
    		String errorQueue, 
    		String statusQueue, 
    		String stateMessageFormat, 
    		int mqTraceLevel, 
    		int readTimeoutInterval, 
    		int writeRetryInterval, 
    		int writeQueuePingInterval, 
    		int mqPutTimestampTag, 
    		int numOfReaderThreads, 
    		@Nonnull int[] excludedTags, 
    		@Nonnull String timePrecisionSchemaId, 
    		ELTMqHandleMode handleAdminMessages, 
    		ELTMqHandleMode handleAppMessages, 
    		ELTMqHandleMode publishConnectionState, 
    		ELTMqHandleMode subscribeDirectly, 
    		ELTMqHandleMode copyMqPutTimestamp, 
    		ELTMqHandleMode stopReadersWhenConnectionIsDown, 
    		String persisterImpl, 
    		String persisterUrl, 
    		XMLData readQueueMessageController, 
    		XMLData writeQueueMessageController, 
    		XMLData messageConverter,
    		IELTMqConnectionConfig[] connectionConfigs) 
    {
        this.host = host;
        this.port = port;
        this.channel = channel;
        this.qManager = qManager;
        this.sslSocketFactory = sslSocketFactory;
        this.mqProperties = mqProperties;
        this.encoding = encoding;
        this.readQueueEncoding = readQueueEncoding;
        this.writeQueueEncoding = writeQueueEncoding;
        this.messageFormat = messageFormat;
        this.userId = userId;
        this.userPassword = userPassword;
        this.errorQueue = errorQueue;
        this.statusQueue = statusQueue;
        this.stateMessageFormat = stateMessageFormat;
        this.mqTraceLevel = mqTraceLevel;
        this.readTimeoutInterval = readTimeoutInterval;
        this.writeRetryInterval = writeRetryInterval;
        this.writeQueuePingInterval = writeQueuePingInterval;
        this.mqPutTimestampTag = mqPutTimestampTag;
        this.numOfReaderThreads = numOfReaderThreads;
        this.excludedTags = excludedTags;
        this.timePrecisionSchemaId = timePrecisionSchemaId;
        this.handleAdminMessages = handleAdminMessages;
        this.handleAppMessages = handleAppMessages;
        this.publishConnectionState = publishConnectionState;
        this.subscribeDirectly = subscribeDirectly;
        this.copyMqPutTimestamp = copyMqPutTimestamp;
        this.stopReadersWhenConnectionIsDown = stopReadersWhenConnectionIsDown;
        this.persisterImpl = persisterImpl;
        this.persisterUrl = persisterUrl;
        this.readQueueMessageController = readQueueMessageController;
        this.writeQueueMessageController = writeQueueMessageController;
        this.messageConverter = messageConverter;
        this.connectionConfigs = connectionConfigs;
    }

    /** @return configured MQ host address */
    @Override
    public String getHost() {
        return host;
    }

    /** @return configured MQ port */
    @Override
    public int getPort() {
        // Returns -1 when no port was set.
        return port;
    }

    /**
     * @return configured MQ channel
     */
    @Override
    public String getChannel() {
        return channel;
    }

    /**
     * Returns name of a queue manager to which gate should connect.
     *
     * @return name of queue manager
     */
    @Override
    public String getQManager() {
        return qManager;
    }

    @Override
    public String getSSLSocketFactory() {
    	return sslSocketFactory;
    }
    
    @Nonnull
	@Override
	public Map<String, String> getMqProperties() {
	   // Returns the stored map itself, not a copy. It is the empty map from the field initializer
	   // unless setMqProperties or a constructor replaced it.
	   return mqProperties; 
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
    
    /** @return configured MQ user */
    @Override
    public String getUserId() {
        return userId;
    }

    /** @return configured MQ password */
    @Override
    public String getUserPassword() {
        return userPassword;
    }

    /**
     * This method returns configured MQ error queue.
     *
     * @return name of error queue
     */
    @Override
    public String getErrorQueue() {
        return errorQueue;
    }

    /**
     * This method returns configured status queue for particular gate.
     *
     * @return name of status queue
     */
    @Override
    public String getStatusQueue() {
        return statusQueue;
    }

    /**
     * Returns format of status messages.
     *
     * @return format of status message
     */
    @Override
    public String getStateMessageFormat() {
        return stateMessageFormat;
    }


    /** @return MQ trace level */
    @Override
    public int getMqTraceLevel() {
        return mqTraceLevel;
    }

    /** This method returns interval for a reading thread to
     * wait in case of receiving message timeout.
     *
     * @return time interval for reading thread to wait in case of receiving message timeout. */
    @Override
    public int getReadTimeoutInterval() {
        return readTimeoutInterval;
    }

    /**
     * @return interval for retrying message writing. */
    @Override
    public int getWriteRetryInterval() {
        return writeRetryInterval;
    }

    /**
     * @return interval at which the write queue connection is pinged.
     */
    @Override
    public int getWriteQueuePingInterval() {
        return writeQueuePingInterval;

    }

    /** @return tag substitute for replacement of current timestamp of message put to queue */
    @Override
    public int getMqPutTimestampTag() {
        return mqPutTimestampTag;
    }

    /**
     * Returns mode telling if messages of APPLICATION type should be processed by this gate.
     *
     * @return handle mode for application messages
     */
    @Override
    public ELTMqHandleMode getHandleAppMessages() {
        return handleAppMessages;
    }

    /**
     * Returns mode telling if messages of ADMIN type should be processed by this gate.
     *
     * @return handle mode for admin messages
     */
    @Override
    public ELTMqHandleMode getHandleAdminMessages() {
        return handleAdminMessages;
    }

    /**
     * Returns mode telling if connection state should be published.
     *
     * @return handle mode for publishing connection state
     */
    @Override
    public ELTMqHandleMode getPublishConnectionState() {
        return publishConnectionState;
    }

    /**
     * Returns mode telling if the gate should subscribe directly.
     *
     * @return subscribe mode
     */
    @Override
    public ELTMqHandleMode getSubscribeDirectly() {
        return subscribeDirectly;
    }
  
    /**
     * Returns mode telling if readers should be stopped when the connection is down.
     */
    @Override
    public ELTMqHandleMode getStopReadersWhenConnectionIsDown() {
    	return stopReadersWhenConnectionIsDown;
    }

    /**
     * Tells whether the MQ put timestamp should be copied to the tag
     * {@code mqPutTimestampTag} of the message.
     */
    @Override
    public ELTMqHandleMode copyMqPutTimestamp() {
        return copyMqPutTimestamp;
    }

    /**
     * Returns number of reading threads for this gate.
     *
     * @return number of reading threads, -1 if unspecified
     */
    @Override
    public int getNumOfReaderThreads() {
        return numOfReaderThreads;
    }

    @Nonnull
    @Override
    public int[] getExcludedTags() {
        // Returns the stored array itself, so a caller that changes its elements changes this
        // configuration. It stays null until a setter or constructor supplies one.
        return excludedTags;
    }

    /**
     * Returns ID of timestamp precision schema.
     *
     * @return ID of time precision schema
     */
    @Nonnull
    @Override
    public String getTimePrecisionSchemaId() {
        return timePrecisionSchemaId;
    }

    @Override
    public int getConnectionConfigsCount() {
        // A null array counts as zero connections, for example before any call to
        // addConnectionConfig.
        int count = 0;
        if (null != connectionConfigs) {
            count = connectionConfigs.length;
        }
        return count;
    }

    @Override
    public IELTMqConnectionConfig[] getConnectionConfigs() {
        // Returns the internal array, or null when no connections exist. addConnectionConfig later
        // swaps in a new array rather than changing this one.
        return connectionConfigs;
    }

    @Override
    public IELTMqConnectionConfig getConnectionConfig(String connectionName) {
        IELTMqConnectionConfig config = null;
        if (connectionConfigs != null) {
            int length = connectionConfigs.length;
            // Linear scan that stops at the first element whose name equals the argument, so with
            // duplicate names the earliest entry wins. Returns null when the array is null or
            // nothing matches.
            for (int index = 0; (config == null) && (index < length); ++index) {
                // equals is called on the stored name, so a null argument matches no entry whose
                // name is non-null.
                if (connectionConfigs[index].getConnectionName().equals(connectionName)) {
                    config = connectionConfigs[index];
                }
            }
        }
        return config;
    }

    @Override
    public String getPersisterImpl() {
        return persisterImpl;
    }

    @Override
    public String getPersisterUrl() {
        return persisterUrl;
    }

    @Override
    public XMLData getReadQueueMessageController() {
        return readQueueMessageController;
    }

    @Override
    public XMLData getWriteQueueMessageController() {
        return writeQueueMessageController;
    }

    @Override
    public XMLData getMessageConverter() {
        return messageConverter;
    }

    /**
     * Returns string representation of this gate configuration.
     *
     * @return string representation of configuration
     */
    @Override
    public String toString() {
        // The capacity is only a starting size; the builder grows as the many entries are
        // appended.
        StringBuilder builder = new StringBuilder(100);
        builder.append("[");
        {
            builder.append("host").append("='").append(getHost()).append("'; ");
            // The cast sends both branches of the conditional to append(Object), so e.g. 1414
            // prints as the number and -1 prints as UNSPECIFIED_PORT.
            builder.append("port").append("='").append((getPort() != -1) ? (Object) getPort() : "UNSPECIFIED_PORT").append("'; ");
            builder.append("channel").append("='").append(getChannel()).append("'; ");
            builder.append("qManager").append("='").append(getQManager()).append("'; ");
            builder.append("characterSet").append("='").append(getEncoding()).append("'; ");
            builder.append("readQueueCharacterSet").append("='").append(getReadQueueEncoding()).append("'; ");
            builder.append("writeQueueCharacterSet").append("='").append(getWriteQueueEncoding()).append("'; ");
            builder.append("messageFormat").append("='").append(getMessageFormat()).append("'; ");
            builder.append("user").append("='").append(getUserId()).append("'; ");
            // the password itself is masked
            builder.append("password").append("='").append(getUserPassword() != null ? "********" : null).append("'; ");
            builder.append("errorQueue").append("='").append(getErrorQueue()).append("'; ");
            builder.append("statusQueue").append("='").append(getStatusQueue()).append("'; ");
            builder.append("stateMessageFormat").append("='").append(getStateMessageFormat()).append("'; ");
            // Level 0 prints as disabled; any other level prints as its number.
            builder.append("mqTraceLevel").append("='").append(getMqTraceLevel() == 0 ? "disabled" : (Object) getMqTraceLevel()).append("'; ");
            builder.append("handleAppMessages").append("='").append(getHandleAppMessages()).append("'; ");
            builder.append("handleAdminMessages").append("='").append(getHandleAdminMessages()).append("'; ");
            builder.append("publishConnectionState").append("='").append(getPublishConnectionState()).append("'; ");
            builder.append("subscribeDirectly").append("='").append(getSubscribeDirectly()).append("'; ");
            builder.append("stopReadersWhenConnectionIsDown").append("='").append(getStopReadersWhenConnectionIsDown()).append("'; ");
            builder.append("readTimeoutInterval").append("='").append(getReadTimeoutInterval()).append("'; ");
            builder.append("writeRetryInterval").append("='").append(getWriteRetryInterval()).append("'; ");
            builder.append("numOfReaderThreads").append("='").append(getNumOfReaderThreads()).append("'; ");
            // Arrays.toString prints e.g. [35, 49], and prints null for a null array.
            builder.append("excludedTags").append("='").append(Arrays.toString(getExcludedTags())).append("'; ");
            builder.append("copyMqPutTimestamp").append("='").append(copyMqPutTimestamp()).append("'; ");
            int mqPutTimestampTag = getMqPutTimestampTag();
            // A tag of 0 prints as UNSPECIFIED_TAG; a set tag such as 52 prints as 52.
            builder.append("mqPutTimestampTag").append("='").append(mqPutTimestampTag != 0 ? (Object) mqPutTimestampTag : "UNSPECIFIED_TAG").append("'; ");
            builder.append("persisterImpl").append("='").append(getPersisterImpl()).append("'; ");
            builder.append("persisterUrl").append("='").append(getPersisterUrl()).append("'; ");
            // Each XML block is wrapped in brackets and left empty when absent, e.g.
            // ReadQueueMessageController: []; for a null controller.
            builder.append("ReadQueueMessageController").append(": [");
            if (getReadQueueMessageController() != null) {
                builder.append(getReadQueueMessageController().stringValue(false, false).trim());
            }
            builder.append("]; ");
            builder.append("WriteQueueMessageController").append(": [");
            if (getWriteQueueMessageController() != null) {
                builder.append(getWriteQueueMessageController().stringValue(false, false).trim());
            }
            builder.append("]; ");
            builder.append("MessageConverter").append(": [");
            if (getMessageConverter() != null) {
                builder.append(getMessageConverter().stringValue(false, false).trim());
            }
            builder.append("]; ");
            
            
            // Non-empty properties print as key=value pairs joined by commas inside brackets, e.g.
            // a=1 and b=2 give [a=1, b=2]; in the map's iteration order. An empty map prints
            // empty; instead.
            builder.append("MQProperty").append(": ").append(mqProperties.isEmpty() ? "empty; " :  
            		mqProperties.entrySet().stream().map(entry -> entry.getKey() + "=" + entry.getValue()).collect(Collectors.joining(", ", "[", "]; ")));
            
            // The list form of the array is appended only when at least one connection exists.
            // With none, the label is followed directly by the closing bracket.
            builder.append("Connection").append("s: ");
            if (getConnectionConfigsCount() > 0) {
                builder.append(ArrayUtilityFunctions.asList(connectionConfigs).toString());
            }
        }
        builder.append("]");
        return builder.toString();
    }

    protected void setHost(String host) {
        this.host = host;
    }

    protected void setPort(int port) {
        this.port = port;
    }

    protected void setChannel(String channel) {
        this.channel = channel;
    }

    protected void setQManager(String qManager) {
        this.qManager = qManager;
    }

    protected void setSSLSocketFactory(String sslSocketFactory) {
    	this.sslSocketFactory = sslSocketFactory;
    }
    
    /**
     * Stores the given map reference as it is, so later changes the caller makes to that map show
     * up in getMqProperties and toString.
     */
    protected void setMqProperties(@Nonnull Map<String, String> mqProperties) {
		this.mqProperties = mqProperties;
	}
    
    protected void setEncoding(ELTMqEncoding encoding) {
        this.encoding = encoding;
    }

	protected void setReadQueueEncoding(ELTMqEncoding readQueueEncoding) {
        this.readQueueEncoding = readQueueEncoding;
    }

	protected void setWriteQueueEncoding(ELTMqEncoding writeQueueEncoding) {
        this.writeQueueEncoding = writeQueueEncoding;
    }

    protected void setMessageFormat(ELTMqMessageFormat messageFormat) {
        this.messageFormat = messageFormat;
    }
    
    protected void setUserId(String userId) {
        this.userId = userId;
    }

    protected void setUserPassword(String userPassword) {
        // Tries to decrypt the argument first. If decryption throws any exception, the argument is
        // taken as plain text and stored unchanged. Either way, the stored value is what
        // getUserPassword later returns.
        try {
            this.userPassword = CryptUtilities.decryptString(userPassword);
        } catch (Exception e) {
            this.userPassword = userPassword;
        }
    }

    protected void setErrorQueue(String errorQueue) {
        this.errorQueue = errorQueue;
    }

    protected void setStatusQueue(String statusQueue) {
        this.statusQueue = statusQueue;
    }

    protected void setStateMessageFormat(String stateMessageFormat) {
        this.stateMessageFormat = stateMessageFormat;
    }

    protected void setMqTraceLevel(int mqTraceLevel) {
        this.mqTraceLevel = mqTraceLevel;
    }

    protected void setReadTimeoutInterval(int readTimeoutInterval) {
        this.readTimeoutInterval = readTimeoutInterval;
    }

    protected void setWriteRetryInterval(int writeRetryInterval) {
        this.writeRetryInterval = writeRetryInterval;
    }

    protected void setWriteQueuePingInterval(int writeQueuePingInterval) {
        this.writeQueuePingInterval = writeQueuePingInterval;
    }

    protected void setMqPutTimestampTag(int mqPutTimestampTag) {
        this.mqPutTimestampTag = mqPutTimestampTag;
    }

    protected void setNumOfReaderThreads(int numOfReaderThreads) {
        this.numOfReaderThreads = numOfReaderThreads;
    }

    protected void setExcludedTags(@Nonnull int[] excludedTags) {
        // Sorts the caller's array in place before storing it, so the caller sees its own array
        // reordered, e.g. {52, 35, 49} becomes {35, 49, 52}. A null argument makes Arrays.sort
        // throw NullPointerException.
        Arrays.sort(excludedTags);
        this.excludedTags = excludedTags;
    }

    protected void setTimePrecisionSchemaId(@Nonnull String timePrecisionSchemaId) {
        this.timePrecisionSchemaId = timePrecisionSchemaId;
    }

    protected void setHandleAppMessages(ELTMqHandleMode handleAppMessages) {
        this.handleAppMessages = handleAppMessages;
    }

    protected void setHandleAdminMessages(ELTMqHandleMode handleAdminMessages) {
        this.handleAdminMessages = handleAdminMessages;
    }

    protected void setStopReadersWhenConnectionIsDown(ELTMqHandleMode mode) {
        this.stopReadersWhenConnectionIsDown = mode;
    }

    protected void setPublishConnectionState(ELTMqHandleMode publishConnectionState) {
        this.publishConnectionState = publishConnectionState;
    }

    protected void setSubscribeDirectly(ELTMqHandleMode mode) {
        this.subscribeDirectly = mode;
    }

    protected void setCopyMqPutTimestamp(ELTMqHandleMode mode) {
        this.copyMqPutTimestamp = mode;
    }

    protected void addConnectionConfig(IELTMqConnectionConfig config) {
        // Builds a new array one slot longer, with the existing entries in order and the new one
        // last; e.g. 2 stored configs give an array of 3. Duplicate names and null entries are not
        // checked, and getConnectionConfig returns the earlier of two entries with the same name.
        List list = new ArrayList(getConnectionConfigsCount() + 1);
        int connectionConfigsCount = getConnectionConfigsCount();
        for (int index = 0; index < connectionConfigsCount; ++index) {
            list.add(connectionConfigs[index]);
        }
        list.add(config);
        IELTMqConnectionConfig[] configs = new IELTMqConnectionConfig[list.size()];
        list.toArray(configs);
        // The field is replaced by the new array, so an array returned earlier by
        // getConnectionConfigs keeps its old contents.
        connectionConfigs = configs;
    }

    protected void setPersisterImpl(String persisterImpl) {
        this.persisterImpl = persisterImpl;
    }

    protected void setPersisterUrl(String persisterUrl) {
        this.persisterUrl = persisterUrl;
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
