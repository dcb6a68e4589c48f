/*
 * Read-only view of gate-wide MQ settings: how to reach the queue manager (host, port, channel,
 * SSL factory, credentials, extra properties), plus default encodings, formats, intervals and
 * handling modes. It also holds the collection of per-connection configurations, which can be
 * listed, counted or fetched by name.
 */
package com.zalrizo.eltrader.engine.mq;

import com.zalrizo.util.xml.XMLData;

import java.util.Map;

import javax.annotation.Nonnull;

public interface IELTMqGateConfig {
    String getHost();

    int getPort();

    String getChannel();

    String getQManager();

    String getSSLSocketFactory();

    /**
     * Annotated non-null, so callers need no null check on the extra MQ properties.
     */
    @Nonnull
    Map<String, String> getMqProperties();

    ELTMqEncoding getEncoding();

    ELTMqEncoding getReadQueueEncoding();

    ELTMqEncoding getWriteQueueEncoding();

    ELTMqMessageFormat getMessageFormat();

    String getUserId();

    String getUserPassword();

    String getErrorQueue();

    String getStatusQueue();

    String getStateMessageFormat();

    int getMqTraceLevel();

    int getReadTimeoutInterval();

    int getWriteRetryInterval();

    int getWriteQueuePingInterval();

    int getMqPutTimestampTag();

    int getNumOfReaderThreads();

    @Nonnull
    int[] getExcludedTags();

    /**
     * Unlike its counterpart on the connection config, the schema id is annotated non-null here.
     */
    @Nonnull
    String getTimePrecisionSchemaId();

    ELTMqHandleMode getHandleAppMessages();

    ELTMqHandleMode getHandleAdminMessages();

    ELTMqHandleMode getPublishConnectionState();

    ELTMqHandleMode getSubscribeDirectly();

    ELTMqHandleMode copyMqPutTimestamp();

    ELTMqHandleMode getStopReadersWhenConnectionIsDown();

    String getPersisterImpl();

    String getPersisterUrl();

    XMLData getReadQueueMessageController();

    XMLData getWriteQueueMessageController();

    XMLData getMessageConverter();

    int getConnectionConfigsCount();

    IELTMqConnectionConfig[] getConnectionConfigs();

    IELTMqConnectionConfig getConnectionConfig(String name);
}
