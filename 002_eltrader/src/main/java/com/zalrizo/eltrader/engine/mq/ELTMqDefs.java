/*
 * Gathers the constants the MQ gate shares: sentinel values for unset settings, field names of
 * connection-state messages, and the element and attribute names read from the MQGate
 * configuration. It also holds the defaults for settings left out of the configuration. The
 * connection config's update methods and toString compare against or print several of these
 * constants. One default is read from a JVM system property once, when this class is initialized.
 */
package com.zalrizo.eltrader.engine.mq;

import com.zalrizo.eltrader.message.filter.ELTMessageFilterExpr;

/**
 * Index and name definitions used by MQ Gate
 */
public class ELTMqDefs {

    // --- General Defines of MQ messages -----------------------------------------------------

    public static final int    UNSPECIFIED_PORT                      = -1;
    /**
     * Compared by ELTMqConnectionConfig's update methods to decide whether the read timeout, write
     * retry and ping intervals come from the gate.
     */
    public static final int    UNSPECIFIED_TIMEOUT                   = -1;
    /**
     * Zero, since FIX tag numbers start at 1.
     */
    public static final int    UNSPECIFIED_FIX_TAG                   = 0;
    public static final int    DISABLE_MQ_TRACING                    = 0;
    /**
     * DFLT_WRITE_QUEUE_PING_INTERVAL is also 0, so pinging is off unless configured.
     */
    public static final int    DO_NOT_PING                           = 0;
    /**
     * ELTMqConnectionConfig.toString prints this value as UNSPECIFIED.
     */
    public static final int    DO_NOT_USE_DEDICATED_QM               = -1;

    /**
     * These names also appear as $(...) placeholders in DFLT_STATE_MESSAGE_FORMAT.
     */
    public static final String CONNECTION_NAME_MSG_FIELD           = "ConnectionName";
    public static final String STATE_MSG_FIELD                     = "State";
    public static final String STATE_CHANGE_MSG_FIELD              = "StateChangeTime";
    public static final String DESCRIPTION_MSG_FIELD               = "Description";

    /**
     * Valid trace levels are 1 to 5; DISABLE_MQ_TRACING (0) lies just below the range.
     */
    public static final int    MIN_MQ_TRACE_LEVEL                  = 1;
    public static final int    MAX_MQ_TRACE_LEVEL                  = 5;

    public static final String ERROR_QUEUE_ID                      = "error";
    public static final String STATUS_QUEUE_ID                     = "status";

    // --- General Defines of MQ configuration ---------------------------------------------------

    public static final String CFG_MQ_GATE                          = "MQGate";
    public static final String CFG_HOST                             = "host";
    public static final String CFG_PORT                             = "port";
    public static final String CFG_CHANNEL                          = "channel";
    public static final String CFG_Q_MANAGER                        = "qManager";
    public static final String CFG_SSL_SOCKET_FACTORY               = "sslSocketFactory";

    public static final String CFG_MQ_PROPERTY                      = "MQProperty";
    /**
     * Holds the same text as CFG_NAME; the element each appears on tells them apart.
     */
    public static final String CFG_MQ_PROPERTY_NAME                 = "name";
    public static final String CFG_MQ_PROPERTY_VALUE                = "value";

    public static final String CFG_USER_ID                          = "user";
    public static final String CFG_USER_PASSWORD                    = "password";

    public static final String CFG_MQ_TRACE_LEVEL                   = "mqTraceLevel";
    public static final String CFG_MQ_PUT_TIMESTAMP_TAG             = "mqPutTimestampTag";
    public static final String CFG_ERROR_QUEUE                      = "errorQueue";
    public static final String CFG_STATUS_QUEUE                     = "statusQueue";
    public static final String CFG_STATE_MESSAGE_FORMAT             = "stateMessageFormat";

    /**
     * Element name; ELTMqConnectionConfig.toString also uses it as the label of the connection
     * name.
     */
    public static final String CFG_CONNECTION                       = "Connection";
    public static final String CFG_NAME                             = "name";
    public static final String CFG_CORRELATION_ID                   = "correlationId";
    public static final String CFG_READ_QUEUE                       = "readQueue";
    public static final String CFG_STOP_READERS_WHEN_CONNECTION_IS_DOWN = "stopReadersWhenConnectionIsDown";
    public static final String CFG_WRITE_QUEUE                      = "writeQueue";
    public static final String CFG_WRITER_THREAD_DEDICATED_QM       = "writerThreadDedicatedQM";
    public static final String CFG_READ_TIMEOUT_INTERVAL            = "readTimeoutInterval";
    public static final String CFG_WRITE_RETRY_INTERVAL             = "writeRetryInterval";
    public static final String CFG_WRITE_QUEUE_PING_INTERVAL        = "writeQueuePingInterval";
    public static final String CFG_PERSISTER_IMPL                   = "persisterImpl";
    public static final String CFG_PERSISTER_URL                    = "persisterUrl";

    public static final String CFG_HANDLE_APP_MESSAGES              = "handleAppMessages";
    public static final String CFG_HANDLE_ADMIN_MESSAGES            = "handleAdminMessages";

    public static final String CFG_PUBLISH_CONNECTION_STATE         = "publishConnectionState";
    public static final String CFG_SUBSCRIBE_DIRECTLY               = "subscribeDirectly";
    public static final String CFG_COPY_MQ_PUT_TIMESTAMP            = "copyMqPutTimestamp";

    public static final String CFG_NUM_OF_READER_THREADS            = "numOfReaderThreads";

    public static final String CFG_CHARACTER_SET                    = "characterSet";
    public static final String CFG_READ_QUEUE_CHARACTER_SET         = "readQueueCharacterSet";
    public static final String CFG_WRITE_QUEUE_CHARACTER_SET        = "writeQueueCharacterSet";
    public static final String CFG_MESSAGE_FORMAT                   = "messageFormat";

    public static final String CFG_EXCLUDED_TAGS                    = "excludedTags";
    public static final String CFG_TIME_PRECISION_SCHEMA_ID         = "timePrecisionSchemaId";

    /**
     * Capitalized like Connection and MQProperty, these name nested XML blocks rather than
     * attributes, and toString prints their XML inside brackets.
     */
    public static final String CFG_READ_QUEUE_MESSAGE_CONTROLLER    = "ReadQueueMessageController";
    public static final String CFG_WRITE_QUEUE_MESSAGE_CONTROLLER   = "WriteQueueMessageController";
    public static final String CFG_MESSAGE_CONVERTER                = "MessageConverter";

    /**
     * Name of the JVM system property read for DFLT_STOP_READERS_WHEN_CONNECTION_IS_DOWN.
     */
    public static final String PARAM_STOP_READERS_WHEN_CONNECTION_IS_DOWN = "defaultStopReadersWhenConnectionIsDown";
    public static final String CFG_ENABLE_MQ_DEBUG                  = "enableMqDebug";

    // --- Default configuration settings --------------------------------------------------------

    public static final int                       DFLT_PORT                       = UNSPECIFIED_PORT;
    /**
     * Null means no user or password is configured by default.
     */
    public static final String                    DFLT_USER_ID                    = null;
    public static final String                    DFLT_USER_PASSWORD              = null;
    public static final int                       DFLT_MQ_TRACE_LEVEL             = DISABLE_MQ_TRACING;
    public static final boolean                   DFLT_COMMIT_SENDING             = true;
    public static final ELTMqHandleMode           DFLT_HANDLE_APP_MESSAGES        = ELTMqHandleMode.ON;
    public static final ELTMqHandleMode           DFLT_HANDLE_ADMIN_MESSAGES      = ELTMqHandleMode.OFF;
    public static final ELTMqHandleMode           DFLT_PUBLISH_CONNECTION_STATE   = ELTMqHandleMode.OFF;
    /**
     * Unlike the other mode defaults this stays UNSPECIFIED, so a connection that inherits it
     * still holds UNSPECIFIED.
     */
    public static final ELTMqHandleMode           DFLT_SUBSCRIBE_DIRECTLY         = ELTMqHandleMode.UNSPECIFIED;
    public static final ELTMqHandleMode           DFLT_COPY_MQ_PUT_TIMESTAMP      = ELTMqHandleMode.OFF;
    public static final int                       DFLT_READ_TIMEOUT_INTERVAL      = 3000;
    public static final int                       DFLT_WRITE_RETRY_INTERVAL       = 5000;

    public static final int                       DFLT_WRITE_QUEUE_PING_INTERVAL  = 0;

    /**
     * Evaluates to $(ConnectionName): $(State).
     */
    public static final String                    DFLT_STATE_MESSAGE_FORMAT       = "$(" + CONNECTION_NAME_MSG_FIELD + "): $(" + STATE_MSG_FIELD + ")";
    public static final int                       DFLT_NUM_OF_READER_THREADS      = 1;

    /**
     * Boolean.getBoolean returns true only when the property's text equals true, ignoring case;
     * for example -DdefaultStopReadersWhenConnectionIsDown=true. The value is fixed once, when the
     * class initializes.
     */
    public static final ELTMqHandleMode DFLT_STOP_READERS_WHEN_CONNECTION_IS_DOWN            // -DdefaultStopReadersWhenConnectionIsDown
        = ELTMqHandleMode.getMode(Boolean.getBoolean( PARAM_STOP_READERS_WHEN_CONNECTION_IS_DOWN));

    /**
     * These hold fully qualified class names, e.g.
     * com.zalrizo.eltrader.engine.mq.ELTDefaultMqMessageConverter for the default converter;
     * renaming or moving a class changes the string.
     */
    public static final String                    DFLT_QUEUE_MESSAGE_CONTROLLER_IMPL = ELTMessageFilterExpr.class.getName();
    public static final String                    DFLT_MESSAGE_CONVERTER_IMPL        = ELTDefaultMqMessageConverter.class.getName();
    /**
     * Names ELTFixmlOnlyMqMessageConverter, the converter for FIXML payloads.
     */
    public static final String                    FIXML_ONLY_MESSAGE_CONVERTER_IMPL  = ELTFixmlOnlyMqMessageConverter.class.getName();

}
