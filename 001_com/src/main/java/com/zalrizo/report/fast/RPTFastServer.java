/*
 * Receives admin requests over a FAST server, reads their tagged fields into a command, and either
 * serves report state from query sources shared by report name, report id and query, or sets up
 * named report adapters that later connections can bind to. Each new connection first sends an
 * unsigned integer, which ListenerAssigner reads to choose between this server and a registered
 * adapter. Replies are built in a per-thread reusable admin response message and sent to a
 * one-element per-thread session list, and send clears the message afterwards. The querySources
 * and reportAdapters maps are shared across threads and guarded by synchronizing on each map.
 * Timing of request, record and update handling goes through a measurement object that
 * DiagnosticControl swaps between an accumulator and a no-op.
 */
package com.zalrizo.report.fast;

import com.zalrizo.protocol.IProtocolStack;
import com.zalrizo.protocol.IStreamBasedConnection;
import com.zalrizo.protocol.fast.DefaultFastMessage;
import com.zalrizo.protocol.fast.FastMessageTemplate;
import com.zalrizo.protocol.fast.FastServer;
import com.zalrizo.protocol.fast.IFastSessionHandle;
import com.zalrizo.protocol.fast.api.IFastListener;
import com.zalrizo.protocol.fast.api.IFastListenerAssigner;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.api.IFastServer;
import com.zalrizo.protocol.fast.codec.TypeCodec;
import com.zalrizo.protocol.fast.diagnose.FastCmdHandler;
import com.zalrizo.protocol.fast.diagnose.FastTraceLevel;
import com.zalrizo.protocol.fast.diagnose.IFastApplicationDiagnosticControl;
import com.zalrizo.protocol.fast.error.FastException;
import com.zalrizo.protocol.fast.error.FastSessionResetException;
import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTRecordEventContext;
import com.zalrizo.report.table.query.RPTPermissionedTableStateQuery;
import com.zalrizo.report.tree.query.RPTPermissionedLevelNodeRecordsStateQuery;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.execstats.ExecStatsRecord;
import com.zalrizo.util.execstats.ExecStatsRecordNanos;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class RPTFastServer extends RPTFastMessageProvider implements IFastListener
{
    /**
     * Per-thread scratch list that sendReply uses to pass its single target session to send
     * without allocating a list per reply; it is cleared before it is filled and again in a
     * finally block.
     */
    private static final ThreadLocal<List<IFastSessionHandle>> threadSessionHandles = new ThreadLocal<List<IFastSessionHandle>>()
    {
        @Override
        protected List<IFastSessionHandle> initialValue()
        {
            return new ArrayList<IFastSessionHandle>();
        }
    };    
    
    /**
     * Per-thread scratch list that sendTemplate fills with its one template, because sendTemplates
     * takes a list; it is emptied in sendTemplate's finally block.
     */
    private static final ThreadLocal<List<FastMessageTemplate>> threadTemplates = new ThreadLocal<List<FastMessageTemplate>>()
    {
        @Override
        protected List<FastMessageTemplate> initialValue()
        {
            return new ArrayList<FastMessageTemplate>();
        }
    };    
    
    private final IFastServer fastServer;
    
    /**
     * Holds which measurement implementation is active; getStatsMeasure reads through it on every
     * request.
     */
    private final DiagnosticControl diagnosticControl;
    
    private final FastMessageTemplate adminResponseTemplate;
    
    /**
     * Per-thread message bound to adminResponseTemplate and reused by every sendReply on that
     * thread; send clears it after each attempt, so optional fields such as the error text do not
     * carry over into the next reply.
     */
    private final ThreadLocal<IFastMessage> adminResponseMessage;
    
    private final FastMessageTemplate rptAdminTemplate;
    
    /**
     * Per-thread message for the rpt admin template, handed out by getReusableRptAdminMessage;
     * callers fill it and pass it to sendRptAdmin, whose send clears it.
     */
    private final ThreadLocal<IFastMessage> reusableRptAdminMessage;
    
    /**
     * Query sources keyed by report name, report id and query, so equal requests from several
     * sessions share one source. Commands 1 and 2 create entries. Command 3 removes an entry when
     * removeReportListener returns true, and onSessionClosed removes one when
     * onSessionDisconnected returns true. No other code here removes entries.
     */
    private final Map<QuerySourceKey, RPTFastReportQuerySource> querySources = new HashMap<QuerySourceKey,RPTFastReportQuerySource>();
    
    /**
     * Adapters keyed by the name from RPTFastUtils.createReportAdapterName. Command 5 creates
     * them, ListenerAssigner looks them up, and removeReportAdapter removes them.
     */
    private final Map<String, IRPTFastReportServerAdapter> reportAdapters = new HashMap<String,IRPTFastReportServerAdapter>();
    
    /**
     * Each thread-local's initialValue reads its template field only when a thread first calls
     * get, so the template assignments only have to happen before the first message is used.
     */
    public RPTFastServer(XMLData fastServerConfiguration) throws Exception
    {
        super();
        
        // Define message templates required by server functions.
        this.adminResponseTemplate = RPTFastMessageTemplateFactory.createAdminResponseTemplates();
        this.adminResponseMessage = new ThreadLocal<IFastMessage>()
        {
            @Override
            protected IFastMessage initialValue()
            {
                return new DefaultFastMessage(RPTFastServer.this.adminResponseTemplate);
            }
        };
        
        this.rptAdminTemplate = RPTFastMessageTemplateFactory.createRptAdminTemplate();
        this.reusableRptAdminMessage = new ThreadLocal<IFastMessage>()
        {
            @Override
            protected IFastMessage initialValue()
            {
                return new DefaultFastMessage(RPTFastServer.this.rptAdminTemplate);
            }
        };
        
        // The server is given both templates and a ListenerAssigner, which picks the listener for
        // each new connection.
        this.fastServer = new FastServer(fastServerConfiguration, new ListenerAssigner(), new FastMessageTemplate[]{this.adminResponseTemplate, this.rptAdminTemplate});
        // Constructing the control registers it with FastCmdHandler, so diagnostic commands can
        // switch statistics on and off from this point.
        this.diagnosticControl = new DiagnosticControl();
    }
    
    public final void open() throws Exception
    {
        this.fastServer.open();
    }
    
    public final IFastServer getFastServer()
    {
        return this.fastServer;
    }
    
    /**
     * The isOpen check means calling close before open, or calling it twice, does not call
     * closeServer again.
     */
    public final void close()
    {
        if (this.fastServer.isOpen())
        {
            this.fastServer.closeServer();
        }
    }

    /**
     * No per-session state is set up on open; a session only enters the query sources when it
     * sends a command 1 or 2 request.
     */
    @Override
    public final void onSessionOpened(IFastSessionHandle sessionHandle)
    {
    }

    /**
     * Tells each query source that the session is gone and drops every source whose
     * onSessionDisconnected returns true, logging each removal. The whole pass holds the map lock,
     * so no source can be created or looked up during it.
     */
    @Override
    public final void onSessionClosed(IFastSessionHandle sessionHandle)
    {
        synchronized (this.querySources)
        {
            if (this.querySources.isEmpty())
            {
                return;
            }
            
            // An explicit iterator is used so that iter.remove can delete entries during the loop;
            // removing through the map inside a for-each would throw
            // ConcurrentModificationException.
            for (Iterator<Map.Entry<QuerySourceKey, RPTFastReportQuerySource>> iter = this.querySources.entrySet().iterator(); iter.hasNext(); )
            {
                RPTFastReportQuerySource source = iter.next().getValue();
                if (source.onSessionDisconnected(sessionHandle))
                {
                    iter.remove();
                    GlobalSystem.getLogFacility().info().write(source.toString() + " removed because all sessions have disconnected.");
                }
            }
        }
    }

    /**
     * Decodes the message by field tag: 0 command, 1 report name, 2 report id, 3 level node id, 4
     * filter expression, 5 metadata id, 6 comma-separated child field names, 7 user, 8 host. Other
     * tags are ignored, and a tag that appears twice keeps its last value. Any Throwable becomes a
     * final error reply, and the decoded message is handed back in the finally block on every
     * path.
     */
    @Override
    public final void onMessageReceived(
            IFastMessage        message,
            IFastSessionHandle  sessionHandle)
    {
        try
        {
            // The request timer starts on this thread; sendReply on the same thread closes it
            // through finishRequestAndStartReply and finishReply.
            getStatsMeasure().startRequest();
            
            String reportName = null;
            String reportId = null;
            int command = 0;
            String levelNodeId = null;
            String filterExpression = null;
            String metadataId = null;
            String[] childFieldNames = null;
            String user = null;
            String host = null;
            int fieldCount = message.getValueCount();
            for (int idx = 0; idx < fieldCount; idx++)
            {
                int fieldTag = message.getFieldTagAt(idx);
                if (0 == fieldTag)
                {
                    // The value is read as a long and narrowed to int. A message without tag 0
                    // keeps command 0 and falls into the default branch as an unknown command.
                    command = (int) message.getNumericLongValueAt(idx);
                }
                else if (1 == fieldTag)
                {
                    reportName = message.getStringValueAt(idx);
                }
                else if (2 == fieldTag)
                {
                    reportId = message.getStringValueAt(idx);
                }
                else if (3 == fieldTag)
                {
                    levelNodeId = message.getStringValueAt(idx);
                }
                else if (4 == fieldTag)
                {
                    filterExpression = message.getStringValueAt(idx);
                }
                else if (5 == fieldTag)
                {
                    metadataId = message.getStringValueAt(idx);
                }
                else if (6 == fieldTag)
                {
                    // String.split drops trailing empty strings, so "a,b," gives ["a","b"], while
                    // an empty string gives [""] with length 1.
                    childFieldNames = message.getStringValueAt(idx).split(",");
                }
                else if (7 == fieldTag)
                {
                    user = message.getStringValueAt(idx);
                }
                else if (8 == fieldTag)
                {
                    host = message.getStringValueAt(idx);
                }
            }
            
            // Command 1 asks the source for report state through requestReportState, 2 adds a
            // report listener, 3 removes one, 4 asks whether the report is local, and 5 creates a
            // report adapter.
            switch (command)
            {
            case 1:
            case 2:
            {
                // The last argument is true for command 2 and false for command 1; only the table
                // query without a level node id uses it.
                IRPTStateQuery query = createStateQuery(
                        levelNodeId,
                        filterExpression,
                        childFieldNames,
                        metadataId,
                        user,
                        host,
                        1 != command);
                // Because the key compares queries with equals, two sessions sending equal report,
                // id and query parameters reach the same source.
                QuerySourceKey key = new QuerySourceKey(reportName, reportId, query);
                // With create true, a command 1 request also leaves its source in the map, where
                // it stays until a command 3 or a session close removes it.
                RPTFastReportQuerySource source = getQuerySource(key, true);
                if (1 == command)
                {
                    source.requestReportState(reportName, reportId, query, sessionHandle, message.getIdentifier());
                }
                else
                {
                    source.addReportListener(reportName, reportId, query, sessionHandle, message.getIdentifier());
                }
            } break;
            case 3:
            {
                // Here 1 != command is always true, so suppressSourceErrors matches the command 2
                // query built from the same fields, and the key can equal the one under which that
                // subscription was stored.
                IRPTStateQuery query = createStateQuery(
                        levelNodeId,
                        filterExpression,
                        childFieldNames,
                        metadataId,
                        user,
                        host,
                        1 != command);
                QuerySourceKey key = new QuerySourceKey(reportName, reportId, query);
                // Lookup only: unsubscribing from a source that does not exist gets a plain final
                // reply with no error.
                RPTFastReportQuerySource source = getQuerySource(key, false);
                if (null == source)
                {
                    this.sendReply(sessionHandle, message.getIdentifier(), -1L, true);
                }
                else
                {
                    // When removeReportListener returns true, the entry is taken out of the map
                    // under its lock and the removal is logged.
                    if (source.removeReportListener(sessionHandle, message.getIdentifier()))
                    {
                        synchronized (this.querySources)
                        {
                            this.querySources.remove(key);
                        }
                        GlobalSystem.getLogFacility().info().write("Removed query source " + source.toString());
                    }
                }
            } break;
            case 4:
            {
                try
                {
                    IRPTReport report = RPTUtilityFunctions.getReport(reportName, reportId);
                    // hasReportState is true only when the report exists and isLocalReport accepts
                    // it; a missing report gives false.
                    this.sendReply(sessionHandle, message.getIdentifier(), -1L, true, (null != report && RPTUtilityFunctions.isLocalReport(report)), null);
                }
                catch (RPTAccessException e)
                {
                    // An access failure is answered as "no report state" rather than as an error
                    // reply.
                    this.sendReply(sessionHandle, message.getIdentifier(), -1L, true, false, null);
                }
            } break;
            case 5:
            {
                String adapterName = RPTFastUtils.createReportAdapterName(reportName, reportId);
                // The check and the insert happen under one lock, so concurrent command 5 requests
                // for the same name create only one adapter. The reply is the same whether the
                // adapter was new or already existed.
                synchronized (this.reportAdapters)
                {
                    IRPTFastReportServerAdapter adapter = this.reportAdapters.get(adapterName);
                    if (null == adapter)
                    {
                        adapter = new RPTFastReportServerAdapter(this, adapterName, reportName, reportId);
                        this.reportAdapters.put(adapterName, adapter);
                    }
                }
                this.sendReply(sessionHandle, message.getIdentifier(), -1L, true);
            } break;
            default:
            {
                // The same text goes to the log and back to the client as the error of a final
                // reply.
                String errorMessage = "Request " + message.getIdentifier() + " has unknown command " + command;
                GlobalSystem.getLogFacility().error().write(errorMessage);
                this.sendReply(sessionHandle, message.getIdentifier(), -1L, true, errorMessage);
            } break;
            }
        }
        catch (Throwable e)
        {
            // Failures from query creation, source lookup or the source calls are logged and
            // returned as a final reply carrying the exception's localized message.
            GlobalSystem.getLogFacility().error().write(e);
            this.sendReply(sessionHandle, message.getIdentifier(), -1L, true, e.getLocalizedMessage());
        }
        finally
        {
            // Runs after any reply has been sent, including on the error path.
            this.onFinishedProcessingDecodedMessage(message);
        }
    }
    
    /**
     * Removal is by the adapter's own name; later connections that ask ListenerAssigner for that
     * name get an IllegalStateException.
     */
    final void removeReportAdapter(IRPTFastReportServerAdapter adapter)
    {
        synchronized (this.reportAdapters)
        {
            this.reportAdapters.remove(adapter.getName());
        }
    }
    
    /**
     * Sends a reply with no error text and without the report-state flag.
     */
    public void sendReply(
            IFastSessionHandle sessionHandle,
            long requestIdentifier,
            long associatedIdentifier,
            boolean finalReply)
    {
        this.sendReply(sessionHandle, requestIdentifier, associatedIdentifier, finalReply, null);
    }
    
    public void sendReply(
            IFastSessionHandle  sessionHandle,
            long                requestIdentifier,
            long                associatedIdentifier,
            boolean             finalReply,
            String              error)
    {
        sendReply(sessionHandle, requestIdentifier, associatedIdentifier, finalReply, false, error);
    }
    
    /**
     * Sets tag 0 to the request id, tag 1 only when associatedIdentifier is positive, tag 2 only
     * when error is non-null, tag 3 to 1 when finalReply is set, and tag 4 to 1 when
     * hasReportState is set. For example, sendReply(h, 42, -1, true) sets only tag 0 to 42 and tag
     * 3 to 1, which is why callers pass -1 to leave tag 1 out.
     */
    public void sendReply(
            IFastSessionHandle  sessionHandle,
            long                requestIdentifier,
            long                associatedIdentifier,
            boolean             finalReply,
            boolean             hasReportState,
            String              error)
    {
        List<IFastSessionHandle> sessionHandles = threadSessionHandles.get();
        IFastMessage responseMessage = this.adminResponseMessage.get();
        try
        {
            responseMessage.setNumericValueByFieldTag(0, requestIdentifier);
            if (0L < associatedIdentifier)
            {
                responseMessage.setNumericValueByFieldTag(1, associatedIdentifier);
            }
            if (null != error)
            {
                responseMessage.setStringValueByFieldTag(2, error);
            }
            if (finalReply)
            {
                responseMessage.setNumericValueByFieldTag(3, 1L);
            }
            if (hasReportState)
            {
                responseMessage.setNumericValueByFieldTag(4, 1L);
            }
            // Clearing first guarantees the list holds exactly this session, even if an earlier
            // use on the thread left entries behind.
            sessionHandles.clear();
            sessionHandles.add(sessionHandle);
            // Request processing time ends here; reply time runs until finishReply, after the
            // message has been written.
            this.getStatsMeasure().finishRequestAndStartReply();
            // send clears responseMessage in its finally block, so this thread's reusable message
            // starts empty on the next reply.
            this.send(this.adminResponseTemplate, responseMessage, sessionHandles, false, false);
            this.getStatsMeasure().finishReply();
        }
        finally
        {
            sessionHandles.clear();
        }
    }
    
    /**
     * The returned message belongs to the calling thread and is cleared by sendRptAdmin, so fill
     * it and send it on the same thread.
     */
    public final IFastMessage getReusableRptAdminMessage()
    {
        return this.reusableRptAdminMessage.get();
    }

    public void sendRptAdmin(
            IFastMessage            message,
            List<IFastSessionHandle> sessionHandles)
    {
        this.send(this.rptAdminTemplate, message, sessionHandles, false, false);
    }

    /**
     * Failures are logged, not thrown, so callers cannot tell whether the message went out. The
     * message is cleared on every path, which is what lets the per-thread reusable messages be
     * filled again.
     */
    public void send(
            FastMessageTemplate template,
            IFastMessage messageToSend,
            List<IFastSessionHandle> sessionHandles,
            boolean flush,
            boolean optimizeForSize)
    {
        try
        {
            this.fastServer.sendMessage(template, messageToSend, sessionHandles , flush, optimizeForSize);
        }
        catch (FastSessionResetException e)
        {
            // A session reset is logged as a buffer overflow, and each session listed in the
            // exception is logged as disconnected.
            GlobalSystem.getLogFacility().warning().write("Buffer overflow while writing {" + messageToSend + "} " + e.getLocalizedMessage());
            if (null != e.getAffectedSessions() &&
                    0 < e.getAffectedSessions().length)
            {
                for (IFastSessionHandle affectedSession : e.getAffectedSessions())
                {
                    GlobalSystem.getLogFacility().warning().write("Disconnected session {" + affectedSession + "} due to buffer overflow.");
                }
            }
        }
        catch (FastException e)
        {
            GlobalSystem.getLogFacility().error().write(e);
        }
        catch (IOException e)
        {
            GlobalSystem.getLogFacility().error().write(e);
        }
        finally
        {
            messageToSend.clear();
        }
    }
    
    /**
     * Returns true only when registerTemplate completes. A session reset, another FastException or
     * an IOException is logged, and the method returns false.
     */
    public boolean registerTemplate(FastMessageTemplate			template,
                                    List<IFastSessionHandle>	recipients)
    {
        try
        {
            this.fastServer.registerTemplate(template, recipients);
            return true;
        }
        catch (FastSessionResetException e)
        {
            GlobalSystem.getLogFacility().warning().write("Buffer overflow while registering template {" + template.getName() + "} with id {" +
                        template.getId() + "} " + e.getLocalizedMessage());
            if (null != e.getAffectedSessions() &&
                    0 < e.getAffectedSessions().length)
            {
                for (IFastSessionHandle affectedSession : e.getAffectedSessions())
                {
                    GlobalSystem.getLogFacility().warning().write("Disconnected session {" + affectedSession + "} due to buffer overflow.");
                }
            }
            GlobalSystem.getLogFacility().warning().write(e.getMessage());
        }
        catch (FastException e)
        {
            GlobalSystem.getLogFacility().error().write(e);
        }
        catch (IOException e)
        {
            GlobalSystem.getLogFacility().error().write(e);
        }
        return false;
    }
    
    /**
     * Returns true only when sendTemplates completes; on failure the error is logged and false is
     * returned. The thread's list is cleared in finally, so the next call on the thread starts
     * with an empty list.
     */
    public boolean sendTemplate(
                    FastMessageTemplate template,
                    List<IFastSessionHandle> recipients)
    {
        List<FastMessageTemplate> templates = threadTemplates.get();
        templates.add(template);
        
        try
        {
            this.fastServer.sendTemplates(templates, recipients);
            return true;
        }
        catch (FastSessionResetException e)
        {
            GlobalSystem.getLogFacility().warning().write("Buffer overflow while sending template {" + template.getName() + "} with id {" +
                    template.getId() + "} " + e.getLocalizedMessage());
            if (null != e.getAffectedSessions() &&
                    0 < e.getAffectedSessions().length)
            {
                for (IFastSessionHandle affectedSession : e.getAffectedSessions())
                {
                    GlobalSystem.getLogFacility().warning().write("Disconnected session {" + affectedSession + "} due to buffer overflow.");
                }
            }
            GlobalSystem.getLogFacility().warning().write(e.getMessage());
        }
        catch (FastException e)
        {
            GlobalSystem.getLogFacility().error().write(e);
        }
        catch (IOException e)
        {
            GlobalSystem.getLogFacility().error().write(e);
        }
        finally
        {
            templates.clear();
        }
        return false;
    }
    
    /**
     * Lookup and optional creation happen under one lock, so concurrent subscribe requests with
     * equal keys get the same source. With create false, a missing key returns null.
     */
    private RPTFastReportQuerySource getQuerySource(
            QuerySourceKey  key,
            boolean         create) throws RPTAccessException
    {
        synchronized (this.querySources)
        {
            RPTFastReportQuerySource source = this.querySources.get(key);
            if (null == source && create)
            {
                source = new RPTFastReportQuerySource(this, key.reportName, key.reportId, key.query);
                GlobalSystem.getLogFacility().info().write("Creating " + source.toString());
                this.querySources.put(key, source);
            }
            return source;
        }
    }
    
    /**
     * Builds the query that the source key and the source use. With no level node id it builds a
     * permissioned table query, which is the only one given suppressSourceErrors; otherwise it
     * builds a level-node records query. When child field names are given, the query is derived
     * with a record event context built from metadataId and those names.
     */
    private static IRPTStateQuery createStateQuery(
            String      levelNodeId,
            String      filterExpression,
            String[]    childFieldNames,
            String      metadataId,
            String      user,
            String      host,
            boolean     suppressSourceErrors) throws RPTException
    {
        if (null == filterExpression || 0 == filterExpression.length())
        {
            // A null or empty filter is replaced by the constant expression 1=1, so queries
            // without a filter still get a non-empty expression and produce equal inputs.
            filterExpression = "1=1";
        }
        
        IRPTStateQuery query;
        // 0 >= length can only hold for an empty string here, so this branch covers null or empty.
        if (null == levelNodeId ||
                0 >= levelNodeId.length())
        {
            query = new RPTPermissionedTableStateQuery(filterExpression, metadataId, suppressSourceErrors, new UserTicket(user, host));
        }
        else
        {
            query = new RPTPermissionedLevelNodeRecordsStateQuery(levelNodeId, filterExpression, metadataId, new UserTicket(user, host));
        }
        
        if (null != childFieldNames && 0 < childFieldNames.length)
        {
            IRPTRecordContext context = RPTUtilityFunctions.createRecordContext(metadataId, childFieldNames);
            query = query.deriveWithContext(new RPTRecordEventContext(context));
        }
        return query;
    }
    
    /**
     * Map key for query sources. The hash is computed once in the constructor, so reportName,
     * reportId and query must be non-null there, or construction throws NullPointerException.
     * equals casts its argument directly, so it expects only other QuerySourceKey instances, which
     * is all the querySources map ever holds.
     */
    private static class QuerySourceKey
    {
        private final String reportName;
        
        private final String reportId;
        
        private final IRPTStateQuery query;
        
        private final int hash;
        
        private QuerySourceKey(String reportName, String reportId, IRPTStateQuery query)
        {
            this.reportName = reportName;
            this.reportId = reportId;
            this.query = query;
            // XOR of the three hashes gives equal keys equal hashes; caching is valid because all
            // three fields are final.
            this.hash = this.reportName.hashCode() ^ this.reportId.hashCode() ^ this.query.hashCode();
        }
        
        @Override
        public final int hashCode()
        {
            return this.hash;
        }
        
        @Override
        public final boolean equals(Object object)
        {
            if (this == object)
            {
                return true;
            }
            
            QuerySourceKey other = (QuerySourceKey) object;
            return this.reportName.equals(other.reportName) &&
                    this.reportId.equals(other.reportId) &&
                    this.query.equals(other.query);
        }
    }
    
    /**
     * Runs when a new connection arrives and reads from its raw input stream: an unsigned integer
     * specifier, then, if it is 1, an ASCII adapter name. A specifier of 1 binds the connection to
     * that adapter, and an unknown name throws IllegalStateException. Any other value binds it to
     * this server. The lookup holds the reportAdapters lock so it cannot interleave with command 5
     * or removeReportAdapter.
     */
    private class ListenerAssigner implements IFastListenerAssigner
    {
        @Override
        public final IFastListener getListener(IProtocolStack protocolStack) throws Exception
        {
            // Assumes the connection is stream based; any other type fails the cast with
            // ClassCastException.
            IStreamBasedConnection connection = (IStreamBasedConnection) protocolStack.getConnection();
            InputStream input = connection.getInputStream();
            int specifier = (int)TypeCodec.UINT.decode(input);
            if (1 == specifier)
            {
                String adapterName = TypeCodec.ASCII.decode(input);
                synchronized (RPTFastServer.this.reportAdapters)
                {
                    // The map holds IRPTFastReportServerAdapter values, so this cast requires the
                    // stored adapter to also implement IFastListener.
                    IFastListener listener = (IFastListener) RPTFastServer.this.reportAdapters.get(adapterName);
                    if (null == listener)
                    {
                        throw new IllegalStateException("Report adapter " + adapterName + " does not exist.");
                    }
                    return listener;
                }
            }
            else
            {
                return RPTFastServer.this;
            }
        }
    }
    
    /**
     * Per-thread timestamps for one measured phase; startTime 0 means no measurement is pending on
     * that thread.
     */
    private static class MeasurementHolder
    {
        private long startTime;
        private long endTime;
    }
    
    /**
     * Times three phases (request, record and update), each in two parts: processing from start to
     * the middle stamp, then sending from the middle stamp to the finish call. Each finish method
     * records both durations only when the phase started after resetTime, and then zeroes
     * startTime.
     */
    private static class PerformanceMeasurementAccumulator implements IRPTFastServerMeasurement
    {
        private final ThreadLocal<MeasurementHolder> requestHolder = new ThreadLocal<MeasurementHolder>()
        {
            @Override
            protected final MeasurementHolder initialValue()
            {
                return new MeasurementHolder();
            }
        };
        
        private final ThreadLocal<MeasurementHolder> recordHolder = new ThreadLocal<MeasurementHolder>()
        {
            @Override
            protected final MeasurementHolder initialValue()
            {
                return new MeasurementHolder();
            }
        };
        
        private final ThreadLocal<MeasurementHolder> updateHolder = new ThreadLocal<MeasurementHolder>()
        {
            @Override
            protected final MeasurementHolder initialValue()
            {
                return new MeasurementHolder();
            }
        };
        
        private final ExecStatsRecordNanos requestProcessingStats = ExecStatsRecord.createNanosRecord("Request processing", this);
        private final ExecStatsRecordNanos requestReplyStats = ExecStatsRecord.createNanosRecord("Request reply", this);
        private final ExecStatsRecordNanos recordProcessingStats = ExecStatsRecord.createNanosRecord("Record processing", this);
        private final ExecStatsRecordNanos recordSendStats = ExecStatsRecord.createNanosRecord("Record send", this);
        private final ExecStatsRecordNanos updateProcessingStats = ExecStatsRecord.createNanosRecord("Update processing", this);
        private final ExecStatsRecordNanos updateSendStats = ExecStatsRecord.createNanosRecord("Update send", this);
        
        private long resetTime;
        
        public PerformanceMeasurementAccumulator()
        {
        }

        @Override
        public void startRequest()
        {
            this.requestHolder.get().startTime = this.requestProcessingStats.makeTimeStamp();
        }

        @Override
        public void finishRequestAndStartReply()
        {
            MeasurementHolder holder = this.requestHolder.get();
            // The middle stamp is taken only when a start is pending, so a reply without a
            // preceding startRequest on this thread records nothing.
            if (0L < holder.startTime)
            {
                holder.endTime = this.requestReplyStats.makeTimeStamp();
            }
        }

        @Override
        public final void finishReply()
        {
            // The end timestamp is taken before entering the lock, so time spent waiting for the
            // lock is not counted as reply time.
            long now = this.requestProcessingStats.makeTimeStamp();
            synchronized (this)
            {
                MeasurementHolder holder = this.requestHolder.get();
                // resetTime starts at 0, so an idle holder with startTime 0 is never counted. For
                // example, a request started at 100 that finishes after a reset at 150 fails 150 <
                // 100 and is discarded.
                if (this.resetTime < holder.startTime)
                {
                    this.requestProcessingStats.processMeasurement(holder.endTime - holder.startTime);
                    this.requestReplyStats.processMeasurement(now - holder.endTime);
                    // Zeroing marks the holder idle, so a second finishReply on this thread
                    // records nothing.
                    holder.startTime = 0L;
                }
            }
        }

        @Override
        public void startRecord()
        {
            this.recordHolder.get().startTime = this.recordProcessingStats.makeTimeStamp();
        }

        @Override
        public void finishRecordAndStartSend()
        {
            // Same pattern as finishRequestAndStartReply, applied to the record phase.
            MeasurementHolder holder = this.recordHolder.get();
            if (0L < holder.startTime)
            {
                holder.endTime = this.recordSendStats.makeTimeStamp();
            }
        }

        @Override
        public final void finishSendRecord()
        {
            long now = this.requestProcessingStats.makeTimeStamp();
            synchronized (this)
            {
                // Same pattern as finishReply: record phases that began before the last reset or
                // stop are dropped.
                MeasurementHolder holder = this.recordHolder.get();
                if (this.resetTime < holder.startTime)
                {
                    this.recordProcessingStats.processMeasurement(holder.endTime - holder.startTime);
                    this.recordSendStats.processMeasurement(now - holder.endTime);
                    holder.startTime = 0L;
                }
            }
        }

        @Override
        public void startUpdate()
        {
            this.updateHolder.get().startTime = this.updateProcessingStats.makeTimeStamp();
        }

        @Override
        public void finishUpdateAndStartSend()
        {
            // Same pattern as finishRequestAndStartReply, applied to the update phase.
            MeasurementHolder holder = this.updateHolder.get();
            if (0L < holder.startTime)
            {
                holder.endTime = this.updateSendStats.makeTimeStamp();
            }
        }

        @Override
        public final void finishSendUpdate()
        {
            long now = this.requestProcessingStats.makeTimeStamp();
            synchronized (this)
            {
                // Same pattern as finishReply, applied to the update phase.
                MeasurementHolder holder = this.updateHolder.get();
                if (this.resetTime < holder.startTime)
                {
                    this.updateProcessingStats.processMeasurement(holder.endTime - holder.startTime);
                    this.updateSendStats.processMeasurement(now - holder.endTime);
                    holder.startTime = 0L;
                }
            }
        }

        /**
         * Moves resetTime forward and clears all six statistics. Because the finish methods lock
         * the same object, no measurement is added partway through a reset.
         */
        @Override
        public final synchronized void reset()
        {
            this.resetTime = this.requestProcessingStats.makeTimeStamp();
            this.requestProcessingStats.reset();
            this.requestReplyStats.reset();
            this.recordProcessingStats.reset();
            this.recordSendStats.reset();
            this.updateProcessingStats.reset();
            this.updateSendStats.reset();
        }

        /**
         * Only moves resetTime, so measurements already in progress are discarded while the
         * accumulated statistics stay readable.
         */
        @Override
        public final synchronized void stop()
        {
            this.resetTime = this.requestProcessingStats.makeTimeStamp();
        }

        /**
         * Appends the six statistics in a fixed order: request, record, then update, each as
         * processing followed by send.
         */
        @Override
        public final synchronized void reportState(
                StringBuilder   strBuf,
                String          pref,
                boolean         detailed)
        {
            strBuf.append(this.requestProcessingStats.reportState(pref, detailed));
            strBuf.append(this.requestReplyStats.reportState(pref, detailed));
            strBuf.append(this.recordProcessingStats.reportState(pref, detailed));
            strBuf.append(this.recordSendStats.reportState(pref, detailed));
            strBuf.append(this.updateProcessingStats.reportState(pref, detailed));
            strBuf.append(this.updateSendStats.reportState(pref, detailed));
        }
    }
    
    /**
     * Active while statistics are off, so the timing hooks in the request path do nothing;
     * reportState writes a single line.
     */
    private static class NoOpPerformanceMeasurement implements IRPTFastServerMeasurement
    {
        public NoOpPerformanceMeasurement()
        {
        }

        @Override
        public void startRequest()
        {
        }

        @Override
        public void finishRequestAndStartReply()
        {
        }

        @Override
        public void finishReply()
        {
        }

        @Override
        public void startRecord()
        {
        }

        @Override
        public void finishRecordAndStartSend()
        {
        }

        @Override
        public void finishSendRecord()
        {
        }

        @Override
        public void startUpdate()
        {
        }

        @Override
        public void finishUpdateAndStartSend()
        {
        }

        @Override
        public void finishSendUpdate()
        {
        }

        @Override
        public void reset()
        {
        }

        @Override
        public void stop()
        {
        }

        @Override
        public void reportState(
                StringBuilder   strBuf,
                String          prefix,
                boolean         detailed)
        {
            strBuf.append(prefix).append("Statistics not active\n");
        }
    }
    
    /**
     * Returns whichever implementation is active at the time of the call. A request started while
     * statistics were off and finished after they were switched on has startTime 0 in the
     * accumulator, so it is not counted.
     */
    protected final IRPTFastServerMeasurement getStatsMeasure()
    {
        return this.diagnosticControl.getStatsMeasure();
    }
    
    /**
     * Switches statistics and trace level in response to FastCmdHandler commands. The fields are
     * volatile, so a switch made on the diagnostic thread is seen by request threads at their next
     * getStatsMeasure call.
     */
    private static class DiagnosticControl implements IFastApplicationDiagnosticControl
    {
        private volatile IRPTFastServerMeasurement accumulator;
        
        private volatile IRPTFastServerMeasurement noOpMeasurement;
        
        private volatile IRPTFastServerMeasurement activeMeasurement;
        
        private volatile FastTraceLevel traceLevel;
        
        private DiagnosticControl()
        {
            this.traceLevel = FastTraceLevel.OFF;
            this.accumulator = new PerformanceMeasurementAccumulator();
            this.noOpMeasurement = new NoOpPerformanceMeasurement();
            this.activeMeasurement = this.noOpMeasurement;
            
            FastCmdHandler.register(this);
        }
        
        public final IRPTFastServerMeasurement getStatsMeasure()
        {
            return this.activeMeasurement;
        }

        @Override
        public final void reportState(
                StringBuilder   strBuf,
                String          prefix,
                boolean         detailed)
        {
            // Reports only the active implementation, so with statistics off it writes the no-op
            // line even if the accumulator holds data.
            this.activeMeasurement.reportState(strBuf, prefix, detailed);
        }

        @Override
        public final void startStatsMesurements()
        {
            // Switching on does not reset the accumulator, so totals from an earlier run remain
            // unless resetStatsMeasurements is called.
            this.activeMeasurement = this.accumulator;
        }

        @Override
        public final void setTraceLevel(FastTraceLevel traceLevelToSet)
        {
            this.traceLevel = traceLevelToSet;
        }

        @Override
        public final void stopStatsMeasurements()
        {
            // Switches to the no-op first, then stops the accumulator; phases still in progress
            // are dropped by the resetTime check when they finish.
            this.activeMeasurement = this.noOpMeasurement;
            this.accumulator.stop();
        }

        @Override
        public final void resetStatsMeasurements()
        {
            // Applies to the accumulator whether or not it is currently active.
            this.accumulator.reset();
        }

        @Override
        public final FastTraceLevel getTraceLevel()
        {
            return this.traceLevel;
        }

        @Override
        public final String toString()
        {
            return "RPTFastServer";
        }

        @Override
        public void runTest(String[] args)
        {
        }
    }
}
