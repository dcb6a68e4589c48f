/*
 * Pushes a report's record adds, updates and removes to a report manager over a FAST client
 * session. connect builds a FastClient whose listener assigner first writes a short handshake (the
 * value 1 and the adapter name) on the connection, then returns a listener that logs session
 * events. Each record call takes a per-thread encoder message, gives it a FAST message id from the
 * id provider, sends it and clears it. Closing the session, by disconnect or by the server, resets
 * the id provider and drops the client. A synchronous request is tracked by a completion flag and
 * error message guarded by the adapter's monitor, with waiters woken through notifyAll.
 */
package com.zalrizo.report.fast;

import com.zalrizo.protocol.IProtocolStack;
import com.zalrizo.protocol.IStreamBasedConnection;
import com.zalrizo.protocol.fast.DefaultFastMessage;
import com.zalrizo.protocol.fast.FastClient;
import com.zalrizo.protocol.fast.FastClientSession;
import com.zalrizo.protocol.fast.FastMessageProviderBase;
import com.zalrizo.protocol.fast.FastMessageTemplate;
import com.zalrizo.protocol.fast.IFastSessionHandle;
import com.zalrizo.protocol.fast.api.IFastClient;
import com.zalrizo.protocol.fast.api.IFastListener;
import com.zalrizo.protocol.fast.api.IFastListenerAssigner;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.codec.TypeCodec;
import com.zalrizo.protocol.fast.error.FastException;
import com.zalrizo.protocol.fast.error.FastSessionResetException;
import com.zalrizo.protocol.sockets.ITCPConnection;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class RPTFastReportClientAdapter implements IRPTFastRemoteReportAdapter, IRPTFastSynchronousRequestListener
{
    /** Thread-local FAST messages used by addRecord(), updateRecord() and removeRecord(). */
    protected final ThreadLocal<RPTFastEncoderAddRecordMessageToReport> addRecordMessages_;    
    protected final ThreadLocal<RPTFastEncoderUpdateMessageToReport> updateRecordMessages_;
    protected final ThreadLocal<RPTFastEncoderRmvRecordMessageToReport> rmvRecordMessages_;

    /**
     * Built once in the constructor, named from the source and report names; the only template the
     * FAST client is given.
     */
    protected final RPTFastReportAdapterMessageTemplate template_;
    /**
     * Chosen by idsOnly: a counter-based provider when all fields are copy-only, a per-key stable
     * mapping otherwise.
     */
    protected final IFastMessageIdProvider msgIdProvider_;
    protected final XMLData configData_;

    /** Current FAST client to the report manager. It is set when the adapter connects and
     * cleared when it disconnects or when FastMessageListener.onSessionClosed() is notified.
     */
    protected volatile IFastClient fastClient_;    
    
    /** Flag indicating whether the last sent synchronous client request has completed. */
    protected boolean isRequestCompleted_;
    
    /** Error message of the latest sent synchronous client request. */
    protected String errMsg_;

    /**
     * idsOnly is passed to the factory as copyOnly, so when true every field uses COPY and the
     * counter id provider is used; when false, numeric fields use DELTA and each non-Long
     * identifier keeps one id.
     */
    protected RPTFastReportClientAdapter(String sourceName, String reportName, IRPTRecordContext context,
        boolean idsOnly, XMLData configData)
    {
        final String managerName = sourceName;
        template_ = RPTFastMessageTemplateFactory.createReportAdapterTemplate(
            RPTFastUtils.createReportAdapterName(managerName, reportName),
            context, idsOnly);
        // Each thread lazily gets its own message on first get, so concurrent senders never fill
        // the same encoder message.
        addRecordMessages_ = new ThreadLocal<RPTFastEncoderAddRecordMessageToReport>()
        {
            @Override
            protected final RPTFastEncoderAddRecordMessageToReport initialValue()
            {
                return new RPTFastEncoderAddRecordMessageToReport(template_);
            }
        };
        updateRecordMessages_ = new ThreadLocal<RPTFastEncoderUpdateMessageToReport>()
        {
            @Override
            protected final RPTFastEncoderUpdateMessageToReport initialValue()
            {
                return new RPTFastEncoderUpdateMessageToReport(template_);
            }
        };
        rmvRecordMessages_ = new ThreadLocal<RPTFastEncoderRmvRecordMessageToReport>()
        {
            @Override
            protected final RPTFastEncoderRmvRecordMessageToReport initialValue()
            {
                return new RPTFastEncoderRmvRecordMessageToReport(template_);
            }
        };
        msgIdProvider_ = (idsOnly ? new FastMessageIdProviderForCopyOnlyFields() : 
            new FastMessageIdProviderForDictionaryFields());
        configData_ = configData;
    }
    
    public final RPTFastReportAdapterMessageTemplate getTemplate()
    {
        return template_;
    }
    
    @Override
    public final synchronized String getErrMsg()
    {
        return errMsg_;
    }
    
    /**
     * wait releases the monitor so setRequestCompleted can enter and set the flag; an interrupt is
     * swallowed and the loop waits again.
     */
    @Override
    public synchronized void waitForRequestToComplete()
    {
        while(!isRequestCompleted_)
        {
            try
            {
                wait();
            }
            catch(InterruptedException e)
            {
            }
        }
    }
    
    @Override
    public synchronized final void setRequestCompleted(String errMsg)
    {
        isRequestCompleted_ = true;
        errMsg_ = errMsg;
        notifyAll();
    }
    
    /**
     * Scans values from last to first and sets errMsg_ only when a tag 2 value is present,
     * otherwise the previous message stays; if tag 2 appears at indexes 1 and 4, index 1 is read
     * last and wins.
     */
    @Override
    public synchronized final void setRequestCompleted(IFastMessage requestResponseMsg)
    {
        isRequestCompleted_ = true;
        for(int i=requestResponseMsg.getValueCount()-1; 0<=i; --i)
        {
            final int fieldTag = requestResponseMsg.getFieldTagAt(i); 
            // tag 2 is the ErrorMsg field of the reply template
            if(2==fieldTag)
            {
                errMsg_ = requestResponseMsg.getStringValueAt(i);
            }
        }
        notifyAll();
    }

    @Override
    public final String getName()
    {
        return template_.getName();
    }

    /**
     * Only one client at a time: the assigner gets the client before open so the listener it
     * builds can compare against it, and fastClient_ is set only after open succeeds, so a failed
     * open leaves the adapter disconnected.
     */
    @Override
    public final synchronized void connect()
        throws Exception
    {
        if(null!=fastClient_)
        {
            throw new IllegalStateException("Report adapter " 
                + getName() + " must be fully disconnected first, before attempting to reconnect.");
        }
        final ListenerAssigner assigner = new ListenerAssigner();
        final IFastClient client = new FastClient(configData_,
            assigner,
            new FastMessageTemplate[]{template_});
        assigner.client_ = client;
        client.open();
        fastClient_ = client;
    }

    /**
     * clearSession runs in finally, so ids are reset and the client is dropped even if
     * closeSession throws; does nothing when not connected.
     */
    @Override
    public final synchronized void disconnect()
        throws Exception
    {
        if(null!=fastClient_)
        {
            try
            {
                fastClient_.closeSession();
            }
            finally
            {
                clearSession();
            }
        }
    }

    /**
     * The volatile field is read once into a local, so a concurrent disconnect cannot null it
     * between the check and the send.
     */
    @Override
    public final void addRecord(IRPTRecord record)
        throws FastException, FastSessionResetException, IOException
    {
        final IFastClient client = fastClient_;
        if(null==client)
        {
            throw new IllegalStateException("Report adapter " + getName() + " is not connected.");
        }
        final RPTFastEncoderAddRecordMessageToReport msg = addRecordMessages_.get();
        try
        {
            // The id provider may mark the message to also carry the record identifier string.
            msg.setIdentity(record, msgIdProvider_.getFastMsgId(record.getIdentifier(), msg));
            client.sendMessage(template_, msg, false, false);
        }
        finally
        {
            // Clearing in finally leaves the thread's reusable message empty even when sending
            // fails.
            msg.clear();
        }
    }

    /**
     * Same flow as addRecord, using the thread's update message and the update's record
     * identifier.
     */
    @Override
    public final void updateRecord(IRPTRecordUpdate recUpdate)
        throws FastException, FastSessionResetException, IOException
    {
        final IFastClient client = fastClient_;
        if(null==client)
        {
            throw new IllegalStateException("Report adapter " + getName() + " is not connected.");
        }
        final RPTFastEncoderUpdateMessageToReport msg = updateRecordMessages_.get();
        try
        {
            msg.setIdentity(recUpdate, msgIdProvider_.getFastMsgId(recUpdate.getIdentifier(), msg));
            client.sendMessage(template_, msg, false, false);
        }
        finally
        {
            msg.clear();
        }
    }

    /**
     * Same flow as addRecord, keyed only by the identifier being removed.
     */
    @Override
    public final void removeRecord(Object recordIdentifier)
        throws FastException, FastSessionResetException, IOException
    {
        final IFastClient client = fastClient_;
        if(null==client)
        {
            throw new IllegalStateException("Report adapter " + getName() + " is not connected.");
        }
        final RPTFastEncoderRmvRecordMessageToReport msg = rmvRecordMessages_.get();
        try
        {
            msg.setIdentity(recordIdentifier, msgIdProvider_.getFastMsgId(recordIdentifier, msg));
            client.sendMessage(template_, msg, false, false);
        }
        finally
        {
            msg.clear();
        }
    }

    /**
     * Compares with the client captured by the listener, so a close event from an earlier session
     * cannot clear a newer connection.
     */
    private synchronized void clearSessionIfCurrent(IFastClient client)
    {
        if(fastClient_ == client)
        {
            clearSession();
        }
    }

    private synchronized void clearSession()
    {
        msgIdProvider_.reset();
        fastClient_ = null;
    }

    /**
     * Provides FAST msg ids to individual records.
     */
    private interface IFastMessageIdProvider
    {
        long getFastMsgId(Object recId, RPTFastEncoderMessageToReport msg);
        void reset();
    }
    
    /**
     * Implementation of IFastMessageIdProvider for cases when all report fields are copy-only.
     * Long identifiers are used as they are; any other identifier gets the next counter value.
     * Used with the idsOnly constructor parameter.
     */
    private static class FastMessageIdProviderForCopyOnlyFields implements IFastMessageIdProvider
    {
        /**
         * Reset to 0, so the first id handed out after a reset is 1.
         */
        private final AtomicLong idCounter = new AtomicLong();

        @Override
        public long getFastMsgId(Object recId, RPTFastEncoderMessageToReport msg)
        {
            if(recId instanceof Long)
                return ((Long) recId).longValue();
            if(null == recId)
                throw new IllegalStateException("Report record identifier cannot be null");
            msg.setSendingRptRecordIdString();
            return idCounter.incrementAndGet();
        }

        @Override
        public void reset()
        {
            idCounter.set(0);
        }
    }

    /**
     * Implementation of IFastMessageIdProvider for cases when some report fields are dictionary-capable.
     * Each non-Long record identifier is mapped to a stable id that is assigned on first use.
     */
    private static class FastMessageIdProviderForDictionaryFields implements IFastMessageIdProvider
    {
        /**
         * Read without locking on the fast path; writes and lastId are guarded by this object's
         * monitor.
         */
        private final Map<Object, Long> idsByKey = new ConcurrentHashMap<Object, Long>();
        private long lastId;

        @Override
        public long getFastMsgId(Object recId, RPTFastEncoderMessageToReport msg)
        {
            if(recId instanceof Long)
                return ((Long) recId).longValue();
            if(null == recId)
                throw new IllegalStateException("Report record identifier cannot be null");
            Long idLong = idsByKey.get(recId);
            if(null == idLong)
            {
                synchronized(this)
                {
                    idLong = idsByKey.get(recId);
                    if(null == idLong)
                    {
                        idLong = Long.valueOf(++lastId);
                        idsByKey.put(recId, idLong);
                        msg.setSendingRptRecordIdString();
                    }
                }
            }
            return idLong.longValue();
        }

        @Override
        public synchronized void reset()
        {
            idsByKey.clear();
            lastId = 0;
        }
    }

    /**
     * Fast session client listener assigner.
     */
    private class ListenerAssigner implements IFastListenerAssigner
    {
        /**
         * Set by connect before open, and volatile so the thread that requests the listener sees
         * it.
         */
        private volatile IFastClient client_;

        @Override
        public final IFastListener getListener(IProtocolStack protocolStack)
            throws Exception
        {
            final OutputStream szOut =
                ((IStreamBasedConnection) protocolStack.getConnection()).getOutputStream();
            TypeCodec.UINT.encode(szOut, 1L);
            TypeCodec.ASCII.encode(szOut, RPTFastReportClientAdapter.this.getName());
            return new FastMessageListener(client_);
        }
    }

    /**
     * Listener to FAST server / report manager.
     */
    private class FastMessageListener extends FastMessageProviderBase implements IFastListener
    {
        private final IFastClient client_;

        FastMessageListener(IFastClient client)
        {
            client_ = client;
        }

        @Override
        public final void onSessionOpened(IFastSessionHandle session)
        {
            final Socket socket =
                ((ITCPConnection)((FastClientSession) session).getStreamBasedConnection()).getSocket();
            try
            {
                GlobalSystem.getLogFacility().info().write(new StringBuilder()
                    .append(RPTFastReportClientAdapter.this.getName()).append(" connected")
                    .append(", rmt=").append(socket.getRemoteSocketAddress())
                    .append(", lcl=").append(socket.getLocalSocketAddress())
                    .append(", sndBuf=").append(socket.getSendBufferSize())
                    .append(", rcvBuf=").append(socket.getReceiveBufferSize()));
            }
            catch(final SocketException e)
            {
                GlobalSystem.getLogFacility().error().write(e);
            }
        }

        @Override
        public final void onSessionClosed(IFastSessionHandle session)
        {
            GlobalSystem.getLogFacility().info().write(RPTFastReportClientAdapter.this.getName() + " session has closed");
            // A session closed by the server resets ids and clears the client just as an explicit
            // disconnect does, but only while that client is still the current one.
            clearSessionIfCurrent(client_);
        }

        @Override
        public void onMessageReceived(IFastMessage message, IFastSessionHandle session)
        {
            GlobalSystem.getLogFacility().warning().write(RPTFastReportClientAdapter.this.getName()
                + " received unexpected message " + message);
        }

        @Override
        public final IFastMessage obtainDecoderMessage(FastMessageTemplate template,
            long msgId)
        {
            final IFastMessage fastMsg = getThreadLocalDecoderMessage(template);
            ((DefaultFastMessage) fastMsg).setIdentity(msgId);
            return fastMsg;
        }
    }
}
