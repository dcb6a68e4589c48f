/*
 * Read-only view of one named MQ connection's settings: its queues, correlation id, encodings,
 * message format, timing intervals, handling modes, persister, reader threads and XML-configured
 * controllers or converter. Many settings come paired with an isXInherited flag, which reports
 * whether the value was taken from an enclosing level rather than set on the connection itself.
 * Handling modes are ELTMqHandleMode values, which ELTMqUtils.getActiveMode resolves against gate
 * and engine levels when they are UNSPECIFIED.
 */
package com.zalrizo.eltrader.engine.mq;

import com.zalrizo.util.xml.XMLData;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public interface IELTMqConnectionConfig {
    String getConnectionName();

    byte[] getCorrelationId();

    String getReadQueue();

    String getWriteQueue();

    ELTMqEncoding getEncoding();

    ELTMqEncoding getReadQueueEncoding();

    ELTMqEncoding getWriteQueueEncoding();

    ELTMqMessageFormat getMessageFormat();

    int getReadTimeoutInterval();

    boolean isReadTimeoutIntervalInherited();

    int getWriteRetryInterval();

    boolean isWriteRetryIntervalInherited();

    int getWriteQueuePingInterval();

    boolean isWriteQueuePingIntervalInherited();

    ELTMqHandleMode getHandleAppMessages();

    ELTMqHandleMode getHandleAdminMessages();

    ELTMqHandleMode getPublishConnectionState();

    boolean isPublishConnectionStateInherited();

    ELTMqHandleMode getSubscribeDirectly();

    boolean isSubscribeDirectlyInherited();

    ELTMqHandleMode getStopReadersWhenConnectionIsDown();

    boolean isStopReadersWhenConnectionIsDownInherited();

    String getPersisterImpl();

    String getPersisterUrl();

    ELTMqHandleMode copyMqPutTimestamp();

    boolean isCopyMqPutTimestampInherited();

    int getWriterThreadDedicatedQM();

    int getNumOfReaderThreads();

    boolean isNumOfReaderThreadsInherited();

    /**
     * Annotated non-null, so callers can iterate the excluded tags without a null check.
     */
    @Nonnull
    int[] getExcludedTags();

    boolean isExcludedTagsInherited();

    String getTimePrecisionSchemaId();

    boolean isTimePrecisionSchemaIdInherited();

    XMLData getReadQueueMessageController();

    boolean isReadQueueMessageControllerInherited();

    XMLData getWriteQueueMessageController();

    boolean isWriteQueueMessageControllerInherited();

    /**
     * May return null, so callers must check before using the converter configuration.
     */
    @CheckForNull
    XMLData getMessageConverter();

    boolean isMessageConverterInherited();
}
