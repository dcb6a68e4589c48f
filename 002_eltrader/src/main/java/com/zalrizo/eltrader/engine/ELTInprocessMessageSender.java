/*
 * Wraps a message sender that is supplied later through setDelegate and forwards each send to it.
 * The stats reference is fetched from the registry once, in the constructor, but read on every
 * send. A present stats object makes the send convert the payload to a message and stamp its entry
 * time first. setDelegate must run before sendMessage, or each send throws
 * ELTConnectionUnknownException.
 */
package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.engine.stats.ELTConnectionStats;
import com.zalrizo.eltrader.engine.stats.ELTConnectionStatsRegistry;
import com.zalrizo.eltrader.message.ELTInvalidMessageException;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.util.PersistentStorageException;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Message sender for in-process subscribers; stamps the send entry time when
 * connection stats are enabled and delegates to the real sender.
 */
final class ELTInprocessMessageSender implements IELTMessageSender
{
    private final ELTConnectionName connectionName;
    private final AtomicReference<ELTConnectionStats> connectionStatsRef;
    
    /**
     * Volatile so a sender set on one thread is seen by sending threads without locking.
     */
    private volatile IELTMessageSender delegate;
    
    
    ELTInprocessMessageSender(ELTConnectionName connectionName)
    {
        this.connectionName = connectionName;
        this.connectionStatsRef = ELTConnectionStatsRegistry.getInstance().getConnectionStatsReference(this.connectionName);
    }

    /**
     * Set the real message sender to delegate to.
     * @param msgSender
     */
    void setDelegate(IELTMessageSender msgSender)
    {
        this.delegate = msgSender;
    }

    @Override
    public int sendMessage(Object msgObj) throws ELTConnectionUnknownException,
            ELTNotConnectedException, ELTInvalidMessageException,
            PersistentStorageException
    {
        ELTConnectionStats stats = getConnectionStats();
        // With no stats object, the payload goes to the delegate exactly as the caller passed it.
        if(stats != null)
        {
            // Conversion is needed here only because the timestamp can be set solely on an
            // ELTMessage.
            ELTMessage msg = ELTEngineUtil.convertToMessage(msgObj, 
                ELTEngineUtil.getProtocolVersion(this.connectionName));
            msg.setSendMessageEntryTimestamp(
                stats.getInProcessSendingTotalTimeRecord().makeTimeStamp());
            msgObj = msg;
        }
        
        // Reads the volatile field once, so the null check and the call below use the same sender
        // even if setDelegate runs at the same time.
        IELTMessageSender thisDelegate = this.delegate;
        if (thisDelegate == null)
        {
            // The message was already converted and stamped above, so a send that fails here has
            // still taken a timestamp.
            throw new ELTConnectionUnknownException(this.connectionName.getName());
        }
        return thisDelegate.sendMessage(msgObj);
    }
    
    /**
     * @return ELTConnectionStats for this connection.
     */
    private ELTConnectionStats getConnectionStats()
    {
        return this.connectionStatsRef.get();
    }

}
