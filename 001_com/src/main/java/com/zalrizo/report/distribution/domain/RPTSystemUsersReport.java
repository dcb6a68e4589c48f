/*
 * Keeps an in-memory table of system usage rows (registrations, listens, connections) built from
 * RPTUserTransaction objects passed to setTransaction. Each inserted or changed row is published
 * as a record event. Alongside the rows it keeps per-report listener info: who listens, and since
 * when the report has been unused. getTimeInSecondsTheReportWasNotUsed, getRegisteredReportNames
 * and getUsersOfReport read that info. A report gets listener info only through a
 * REPORT_IS_REGISTERED transaction, so listen and connect transactions for an unregistered name
 * still add rows but update no info. The record and event contexts are static and shared by all
 * instances, and rows are never removed.
 */
package com.zalrizo.report.distribution.domain;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.RPTAbstractReport;
import com.zalrizo.report.RPTCompleteStateQuery;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.chainreport.RPTChainReportSpec;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordHolder;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTRecordContext;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.record.RPTRecordEventContext;
import com.zalrizo.report.table.RPTTableElementSpec;
import com.zalrizo.report.util.IRPTMetaInfoContainer;
import com.zalrizo.util.UserTicket;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RPTSystemUsersReport extends RPTAbstractReport implements IRPTRecordHolder
{
    /**
     * Built lazily by getOrCreateRecordContext and shared by every record and event of every
     * instance.
     */
    private static RPTRecordContext recordContext = null;
    private static IRPTEventContext eventContext;

    /**
     * Field indexes into each record. They must match the order of the metas array in
     * getOrCreateRecordContext. The ninth column, Source Report at index 8, has no constant here
     * and is never set by createRecord.
     */
    private static final int
        USER_FIELD = 0,
        HOST_FIELD = 1,
        ACTION_FIELD = 2,
        REPORT_FIELD = 3,
        TIME_FIELD = 4,
        END_TIME_FIELD = 5,
        LOCATION_FIELD = 6,
        SESSION_ID_FIELD = 7;

    private static final String REPORT_TITLE = "System Usage Report";
    private static final String USER_COLUMN = "User";
    private static final String HOST_COLUMN = "Host";
    private static final String SESSION_ID_COLUMN = "SessionId";
    private static final String REPORT_COLUMN = "Report";
    private static final String SOURCE_REPORT_COLUMN = "Source Report";
    private static final String TIME_COLUMN = "Time";
    private static final String END_TIME_COLUMN = "End Time";
    private static final String LOCATION_COLUMN = "Report Location";
    private static final String ACTION_COLUMN = "Action";
    private static final String LISTEN_ACTION = "Listen";
    private static final String REGISTERED_ACTION = "Registered";
    private static final String UNREGISTERED_ACTION = "Unregistered";
    
    private static final String CONNECTED_ACTION = "Connected";
    private static final String DISCONNECTED_ACTION = "Disconnected";
    
    private static final String FIELDS_DESCRIPTION =
        "System usage table report fields";

    /**
     * metas and types are parallel arrays, so column i has type code types[i]. The two time
     * columns share a code that differs from the other columns, which matches createRecord writing
     * them with setNumericFieldValueAt.
     */
    private static RPTRecordContext getOrCreateRecordContext()
    {
        if (recordContext == null)
        {
            Object metas[] =
            {
                USER_COLUMN,
                HOST_COLUMN,
                ACTION_COLUMN,
                REPORT_COLUMN,
                TIME_COLUMN,
                END_TIME_COLUMN,
                LOCATION_COLUMN,
                SESSION_ID_COLUMN,
                SOURCE_REPORT_COLUMN
            };
            int types[] =
            {
                3,
                3,
                3,
                3,
                7,
                7,
                3,
                3,
                3
            };
            recordContext = new RPTRecordContext(metas, types);
        }
        return recordContext;
    }

    private static IRPTEventContext getOrCreateEventContext()
    {
        if (eventContext == null)
            eventContext = new RPTRecordEventContext(getOrCreateRecordContext());
        return eventContext;
    }

    /**
     * Per-report usage state. Listeners are UserTickets from listen transactions or the subjects
     * of connect transactions. unusedSince is null while the report has at least one listener and
     * otherwise holds the moment it became unused.
     */
    private static class ReportListenersInfo
    {
        private List listeners = new ArrayList();
        private Date unusedSince = null;
        
        protected ReportListenersInfo(){};

        /**
         * Duplicates, compared by equals, are not added twice, but unusedSince is cleared even for
         * a duplicate.
         */
        protected void onListenerAdded(Object listener)
        {
            if (indexOfListener(listener) == -1) listeners.add(listener);
            unusedSince = null;
        }
        
        /**
         * Starts the unused clock when the report is registered, before anyone listens.
         */
        protected void onReportRegistred()
        {
            unusedSince = new Date();
        }
        
        /**
         * The clock restarts only when the last listener leaves; removing an unknown listener
         * changes nothing.
         */
        protected void onListenerRemoved(Object listener)
        {
            int i = indexOfListener(listener);
            
            if (i != -1)
            {
                listeners.remove(i);
                if (listeners.size() == 0)
                {
                    unusedSince = new Date();
                }
            }
        }
        
        /**
         * Linear search that calls equals on the argument, so the listener passed in must be
         * non-null.
         */
        private int indexOfListener(Object listener)
        {
            int result = -1;
            for (int i = 0; i < listeners.size(); i++)
            {
                if (listener.equals(listeners.get(i)))
                {
                    result = i;
                    break;
                }
            }
            
            return result;
        }
    }
    
    /**
     * Rows in insertion order; getReportOwner relies on this by scanning from the end.
     */
    private List records;

    
    // Map of report names to their ReportListenersInfo.
    private Map reportListeners = new HashMap(11);

    // System Usage Report specification.
    private IRPTElementSpec spec = new RPTChainReportSpec(REPORT_TITLE, new IRPTElementSpec[]
    {
        new RPTTableElementSpec(new Object[]
        {
            REPORT_COLUMN,
            USER_COLUMN,
            HOST_COLUMN,
            ACTION_COLUMN,
            LOCATION_COLUMN,
            TIME_COLUMN,
            END_TIME_COLUMN
        }, 
        FIELDS_DESCRIPTION, 
        null)
    });
    
    /**
     * Package-private; it also tags the spec with the systemReport meta value so it can be told
     * apart from ordinary reports.
     */
    RPTSystemUsersReport()
    {
        records = new ArrayList();
        ((IRPTMetaInfoContainer)spec).setMetaValue("systemReport", Boolean.TRUE);
    }

    @Override
    public IRPTEventContext getEventContext()
    {
        return getOrCreateEventContext();
    }

    @Override
    public void wasRegisteredOnManager(String managerName)
    {
        super.wasRegisteredOnManager(managerName);
    }

    @Override
    public IRPTElementSpec getSpec()
    {
        return spec;
    }

    /**
     * Always refuses: the spec is fixed at construction.
     */
    @Override
    public boolean setSpec(IRPTElementSpec spec)
    {
        return false;
    }

    @Override
    public String getName()
    {
        return REPORT_TITLE;
    }
    
    @Override
    protected void processCustomEvent(RPTEvent event)
    {
        // No custom events to process.
    }
    
    /**
     * Replays every row as one insert event, wrapped in a single state event. With no rows, the
     * state event carries an empty array.
     */
    @Override
    protected RPTStateEvent[] createFullStateEventFlow(RPTCompleteStateQuery query)
    {
        RPTEvent[] events = new RPTEvent[records.size()];

        for (int i = 0; i < records.size(); i++)
        {
            events[i] =
                new RPTRecordEvent(
                    this,
                    getEventContext(),
                    RPTRecordEvent.EVENT_RECORD_INSERTED,
                    (IRPTRecord) (records.get(i)),
                    false);
            events[i].setEventContext(getEventContext());
        }

        return new RPTStateEvent[] { new RPTStateEvent(this, events, query, false)};
    }

    /**
     * Dispatches on the transaction type. It is synchronized so that rows and listener info change
     * together. A row counts as open while its end time reads NaN, since createRecord never sets
     * an end time.
     */
    protected synchronized void setTransaction(RPTUserTransaction transaction)
    {
        // A transaction without a user matches against an empty session id, which is also what
        // createRecord stores for it.
        String sessionId =
            ((transaction.getUser() != null) ? transaction.getUser().getSessionId() : "");
        String reportName;
        boolean foundReport;

        // When a user stops listening, close off its open "Listen" row for the report.
        if (transaction.getType() == RPTUserTransaction.STOP_LISTENING_REPORT)
        {
            reportName = (String)transaction.getSubject();

            // Closes only the first open Listen row of this session for this report, by setting
            // its end time.
            for (int i = 0; i < records.size(); i++)
            {
                RPTDefaultRecord record = (RPTDefaultRecord) (records.get(i));
                String currentSessionId = record.getStringFieldValueAt(SESSION_ID_FIELD);
                String currentReportName = record.getStringFieldValueAt(REPORT_FIELD);
                double currentEndTime = record.getNumericFieldValueAt(END_TIME_FIELD);
                String currentAction = record.getStringFieldValueAt(ACTION_FIELD);

                if (currentSessionId.equals(sessionId)
                    && currentReportName.equals(reportName)
                    && Double.isNaN(currentEndTime)
                    && currentAction.equals(LISTEN_ACTION))
                {
                    record.setNumericFieldValueAt(transaction.getTime().getTime(), END_TIME_FIELD);
    
                    // Listener info is updated only when an open row was found, so a stop with no
                    // open row changes nothing and fires nothing.
                    ReportListenersInfo listenerInfo = (ReportListenersInfo) reportListeners.get(transaction.getSubject());
                    if (listenerInfo != null) listenerInfo.onListenerRemoved(transaction.getUser());
                    
                    fireRPTEvent(
                        new RPTRecordEvent(
                            this,
                            getEventContext(),
                            RPTRecordEvent.EVENT_RECORD_CHANGED,
                            record,
                            false));
                        
                    break;
                }
            }

            // If we're adding a listener, then indicate that (unless handled already).
        }
        else if (transaction.getType() == RPTUserTransaction.START_LISTENING_REPORT)
        {
            reportName = (String)transaction.getSubject();
            foundReport = false;

            // A second start from the same session for a report it already listens to adds no row
            // and fires no event. For example, session s1 starting A twice gives one row; a stop
            // closes it, and a later start adds a new row.
            for (int i = 0; i < records.size(); i++)
            {
                IRPTRecord record = (IRPTRecord) (records.get(i));

                if (record.getStringFieldValueAt(SESSION_ID_FIELD).equals(sessionId)
                    && record.getStringFieldValueAt(REPORT_FIELD).equals(reportName)
                    && Double.isNaN(record.getNumericFieldValueAt(END_TIME_FIELD))
                    && record.getStringFieldValueAt(ACTION_FIELD).equals(LISTEN_ACTION))
                {
                    foundReport = true;

                    break;
                }
            }

            if (foundReport == false)
            {
                ReportListenersInfo listenerInfo = (ReportListenersInfo) reportListeners.get(transaction.getSubject());
                
                if (listenerInfo != null) listenerInfo.onListenerAdded(transaction.getUser());

                IRPTRecord record = createRecord(transaction);
                records.add(record);
                fireRPTEvent(
                    new RPTRecordEvent(
                        this,
                        getEventContext(),
                        RPTRecordEvent.EVENT_RECORD_INSERTED,
                        record,
                        false));
            }
        }
        else if (transaction.getType() == RPTUserTransaction.REPORT_IS_REGISTERED)
        {
            // Registration always adds a row and puts fresh listener info, which replaces any
            // earlier info for that name and drops its listeners, and it starts the unused clock.
            IRPTRecord record = createRecord(transaction);

            records.add(record);
            
            ReportListenersInfo listenerInfo = new ReportListenersInfo();
            reportListeners.put(transaction.getSubject(), listenerInfo);
            listenerInfo.onReportRegistred();
            
            fireRPTEvent(
                new RPTRecordEvent(
                    this,
                    getEventContext(),
                    RPTRecordEvent.EVENT_RECORD_INSERTED,
                    record,
                    false));
                    
        }
        else if (transaction.getType() == RPTUserTransaction.REPORT_IS_UNREGISTERED)
        {
            reportName = (String)transaction.getSubject();
            
            // Unlike the stop case, this closes every open Listen row for the report, whatever the
            // session, and fires a change event for each.
            for (int i = 0; i < records.size(); i++)
            {
                RPTDefaultRecord record = (RPTDefaultRecord) (records.get(i));
                String currentReportName = record.getStringFieldValueAt(REPORT_FIELD);
                String currentAction = record.getStringFieldValueAt(ACTION_FIELD);
                double currentEndTime = record.getNumericFieldValueAt(END_TIME_FIELD);

                if (currentReportName.equals(reportName)
                    && currentAction.equals(LISTEN_ACTION)
                    && Double.isNaN(currentEndTime))
                {
                    record.setNumericFieldValueAt(transaction.getTime().getTime(), END_TIME_FIELD);
                    fireRPTEvent(
                        new RPTRecordEvent(
                            this,
                            getEventContext(),
                            RPTRecordEvent.EVENT_RECORD_CHANGED,
                            record,
                            false));
                }
            }
            // After dropping the report's own info, it also removes the report name as a listener
            // from every remaining report, which undoes CONNECT_REPORTS entries where this name
            // was the connecting subject.
            reportListeners.remove(transaction.getSubject());
            for (Iterator it = reportListeners.values().iterator(); it.hasNext();)
            {
                ReportListenersInfo listenerInfo = (ReportListenersInfo)it.next();
                listenerInfo.onListenerRemoved(transaction.getSubject());
            }

            // The Unregistered row is added after the Listen rows are closed, so it is the newest
            // row for the report.
            IRPTRecord record = createRecord(transaction);

            records.add(record);
            fireRPTEvent(
                new RPTRecordEvent(
                    this,
                    getEventContext(),
                    RPTRecordEvent.EVENT_RECORD_INSERTED,
                    record,
                    false));
        }
        else if (transaction.getType() == RPTUserTransaction.CONNECT_REPORTS
                    || transaction.getType() == RPTUserTransaction.DISCONNECT_REPORTS)
        {
            // The connected report (second subject) gains or loses the connecting subject as a
            // listener. A row is added either way, even when that report has no listener info.
            ReportListenersInfo listenerInfo = (ReportListenersInfo) reportListeners.get(transaction.getSecondSubject());
            
            if (listenerInfo != null)
                if (transaction.getType() == RPTUserTransaction.CONNECT_REPORTS)
                {
                    listenerInfo.onListenerAdded(transaction.getSubject());
                }
                else
                {
                    //  DISCONNECT_REPORTS
                    listenerInfo.onListenerRemoved(transaction.getSubject());                    
                }

            IRPTRecord record = createRecord(transaction);
            records.add(record);
            fireRPTEvent(
                new RPTRecordEvent(
                    this,
                    getEventContext(),
                    RPTRecordEvent.EVENT_RECORD_INSERTED,
                    record,
                    false));            
        }
        return;
    }

    /**
     * Missing users become empty strings. Action defaults to Listen, which covers
     * START_LISTENING_REPORT, the only listen type setTransaction passes here. The record id joins
     * the session id, the numeric type, the report name and the Date's toString with "::", for
     * example "s1::2::A::" followed by the time for a registration. The subject is cast to String,
     * so connect transactions must use a String subject.
     */
    private IRPTRecord createRecord(RPTUserTransaction transaction) 
    {
        String userId = ((transaction.getUser() != null) ? transaction.getUser().getUserId() : "");
        String host = ((transaction.getUser() != null) ? transaction.getUser().getHostId() : "");
        String sessionId = ((transaction.getUser() != null) ? transaction.getUser().getSessionId() : "");
        double time = transaction.getTime().getTime();
        String reportName = (String) transaction.getSubject();
        String action = LISTEN_ACTION;
        
        if(transaction.getType() == RPTUserTransaction.REPORT_IS_REGISTERED)
        {
            action = REGISTERED_ACTION;
        }else if(transaction.getType() == RPTUserTransaction.REPORT_IS_UNREGISTERED)
        {
            action = UNREGISTERED_ACTION;
        }else if(transaction.getType() == RPTUserTransaction.CONNECT_REPORTS)
        {
            action = CONNECTED_ACTION;
        }else if(transaction.getType() == RPTUserTransaction.DISCONNECT_REPORTS)
        {
            action = DISCONNECTED_ACTION;
        }
        
        RPTDefaultRecord record = new RPTDefaultRecord(sessionId+"::"+
        		transaction.getType()+"::"+reportName+"::"+ transaction.getTime(),getOrCreateRecordContext());

        record.setStringFieldValueAt(userId, USER_FIELD);
        record.setStringFieldValueAt(host, HOST_FIELD);
        record.setStringFieldValueAt(action, ACTION_FIELD);
        record.setStringFieldValueAt(reportName, REPORT_FIELD);
        record.setNumericFieldValueAt(time, TIME_FIELD);
        record.setStringFieldValueAt(transaction.getProcessIdentifier(), LOCATION_FIELD);
        record.setStringFieldValueAt(sessionId, SESSION_ID_FIELD);

        return record;
    }

    /**
     * Whole seconds since unusedSince, truncated by integer division: an idle span of 90500 ms
     * gives 90. It returns 0 for an unknown report or one that has listeners.
     */
    protected synchronized long getTimeInSecondsTheReportWasNotUsed(String reportName)
    {
        long result = 0;
        ReportListenersInfo listenersInfo = (ReportListenersInfo) reportListeners.get(reportName);
        if (listenersInfo != null && listenersInfo.unusedSince != null)
        {
            Date now = new Date();
            result = (now.getTime() - listenersInfo.unusedSince.getTime()) / 1000;
        }
        
        return result;
    }
    
    /**
     * The keys of reportListeners: reports registered and not unregistered since.
     */
    protected synchronized String[] getRegisteredReportNames()
    {
        String[] result = new String[reportListeners.size()];
        reportListeners.keySet().toArray(result);
        return result;
    }
    
    /**
     * Scans from newest to oldest, so the user on the latest Registered row for the report is
     * returned; null if none is found.
     */
    protected synchronized String getReportOwner(String reportName)
    {
        String result = null;

        for(int i = records.size()-1; i >=0 ; i--)
        {
            IRPTRecord curRecord = (IRPTRecord)(records.get(i));
            String curReportName = curRecord.getStringFieldValueAt(REPORT_FIELD);
            String curAction = curRecord.getStringFieldValueAt(ACTION_FIELD);
            if (curReportName.equals(reportName) && curAction == REGISTERED_ACTION)
            {
                result = curRecord.getStringFieldValueAt(USER_FIELD);
                break;
            }
        }
        return result;
    }
    
    /**
     * Only UserTicket listeners are returned, so connected reports are left out. It returns null,
     * not an empty array, for a report with no listener info.
     */
    protected synchronized UserTicket[] getUsersOfReport(String reportName)
    {
        UserTicket[] result = null;
        
        ReportListenersInfo listeners = (ReportListenersInfo) reportListeners.get(reportName);        
        if (listeners != null && listeners.listeners != null)
        {
            List resultList = new ArrayList();
            for(int i = 0; i < listeners.listeners.size(); i++)
            {
                if (listeners.listeners.get(i) instanceof UserTicket)
                {
                    resultList.add(listeners.listeners.get(i));    
                }                
            }
            
            result = new UserTicket[resultList.size()];
            resultList.toArray(result);
        }

        return result;
    }
    
    /**
     * Sets the shared event context on every record event before passing it on, including events
     * built elsewhere.
     */
    @Override
    protected void fireRPTEvent(RPTEvent event)
    {
        if (event instanceof RPTRecordEvent)
            event.setEventContext(getEventContext());
        super.fireRPTEvent(event);
    }

    @Override
    public int getRecordCount()
    {
        return records.size();
    }

    /**
     * Returns an iterator over the live row list, not over a copy.
     */
    @Override
    public Iterator<IRPTRecord> iterator()
    {
        return records.iterator();
    }
}
