/*
 * Mirrors record changes into a database table and passes events on down the chain. Insert,
 * remove, change and update actions from single record events and buffered record batches become
 * queries from the configured factory; they are collected in pendingQueries and handed to the
 * executor. Other events get whatever custom query the factory offers. The table and statements
 * are set up lazily when the first record arrives, using the first chain element's field metadata,
 * so the chain report must be known from an element-added event by then. During recovery, events
 * are forwarded without writing anything.
 */
package com.zalrizo.report.table.persisting;

import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTElementCreator;
import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAbstractElement;
import com.zalrizo.report.RPTAbstractElementCreator;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTGroupEvent;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.buffered.record.RPTBufferedRecordsEvent;
import com.zalrizo.report.chainreport.RPTChainReport;
import com.zalrizo.report.chainreport.RPTInternalChainReportEvent;
import com.zalrizo.report.persistence.query.IRPTReportPersistingQuery;
import com.zalrizo.report.persistence.query.IRPTReportPersistingQueryExecutor;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.table.RPTTableElementSpec;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.data.Database;
import com.zalrizo.util.data.SQLdb;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

public class RPTPersistingTableElement extends RPTAbstractElement<RPTPersistingTableElementSpec> {
    /**
     * Creator returned by getDefaultElementCreator; structure errors from the constructor are
     * rethrown as creation errors.
     */
    private static IRPTElementCreator<RPTPersistingTableElement, RPTPersistingTableElementSpec> elementCreator = new RPTAbstractElementCreator<RPTPersistingTableElement, RPTPersistingTableElementSpec>() {

        public Class<RPTPersistingTableElement> getElementClass() {
            return RPTPersistingTableElement.class;
        }

        public Class<RPTPersistingTableElementSpec> getElementSpecClass() {
            return RPTPersistingTableElementSpec.class;
        }

        public RPTPersistingTableElement createReportElement(RPTPersistingTableElementSpec spec) throws RPTReportCreationException {
            try {
                return new RPTPersistingTableElement(spec);
            } catch(RPTElementStructureException exc) {
                throw new RPTReportCreationException(exc);
            }
        }
    };
    
    /**
     * Set and cleared by chain report events; it locates the element that answers state requests
     * and the one whose spec supplies the column metadata.
     */
    private RPTChainReport chainReport; 
    
    private boolean recovering = false;
    /**
     * Becomes true only when the factory initializes without an exception; until then each new
     * record or update retries the setup.
     */
    private boolean tablesInitialized = false;
    private SQLdb sqlDb;
    private Connection connection;
    private IRPTPersistingTableQueryFactory queryFactory;
    private IRPTReportPersistingQueryExecutor queryExecutor;
    
    /**
     * Reused batch buffer, emptied after each executor call.
     */
    private Collection<IRPTReportPersistingQuery> pendingQueries = new ArrayList<IRPTReportPersistingQuery>();
    
    public RPTPersistingTableElement(RPTPersistingTableElementSpec spec) throws RPTElementStructureException { 
        super(spec); 
    }

    protected void applySpec(RPTPersistingTableElementSpec spec) {
        // A null failover database or connection fails element creation with
        // IllegalArgumentException.
        sqlDb = Database.getFailoverDB(spec.getDBAlias());
        if(sqlDb == null) {
            throw new IllegalArgumentException("Database configuration for alias: " + spec.getDBAlias() + " is either absent or incorrect");
        }
        
        connection = sqlDb.createConnection();
        if(connection == null) {
            throw new IllegalArgumentException("Could not connect to database " + spec.getDBAlias());
        } else {
            try {
                // With autocommit off, statements on this connection are not committed one by one;
                // the same connection is later given to the query factory.
                connection.setAutoCommit(false);
            } catch (SQLException exc) {
                throw new IllegalArgumentException(exc);
            }
        }
        
        queryFactory = spec.getQueryFactory();
        queryExecutor = spec.getQueryExecutor();
    }
    
    /**
     * Delegates to the second-to-last element of the chain, e.g. index 2 when the chain has four
     * elements; with no chain known, the request is dropped.
     */
    public synchronized void requestState(IRPTEventListener requestListener, IRPTStateQuery query) throws RPTIllegalListenerException, RPTAccessException {
        if(chainReport != null) {
            IRPTElement tableElement = chainReport.getReportElementAt(chainReport.getReportElementCount() - 2);
            if(tableElement != null) {
                tableElement.requestState(requestListener, query);
            }
        }
    }

    public void onRecoveryStarted() {
        recovering = true;
    }
    
    public void onRecoveryFinished() {
        recovering = false;
    }
    
    protected void clearState() {
    }

    public synchronized void processEvent(RPTEvent event) {
        if(event instanceof RPTInternalChainReportEvent) {
            RPTInternalChainReportEvent cre = (RPTInternalChainReportEvent) event;
            // Any chain action other than element-added clears the reference; chain events are
            // handled here and not passed to super.
            chainReport = cre.getAction() == RPTInternalChainReportEvent.ACTION_ELEMENT_ADDED? cre.getSourceChainReport() : null;
        } else {
            super.processEvent(event);
        }
    }
    
    protected void processSingleEvent(RPTEvent event) {
        // Nothing is written during recovery, but the event still moves down the chain.
        if(recovering) {
            fireRPTEvent(event);
            return;
        }
        
        if(event instanceof RPTGroupEvent) {
            RPTGroupEvent groupEvent = (RPTGroupEvent) event;
            int count = groupEvent.getEventCount();
            for(int i = 0; i < count; ++i) {
                // Each sub-event goes back through processEvent, so it gets the recovery check and
                // is forwarded on its own. The group event itself is not forwarded again.
                processEvent(groupEvent.getEventAt(i));
            }
            return;
        } else {
            if(event instanceof RPTBufferedRecordsEvent) {
                RPTBufferedRecordsEvent bufferedRecordsEvent = (RPTBufferedRecordsEvent) event;
                IRPTRecord[] records = bufferedRecordsEvent.getRecords();
                int[] actions = bufferedRecordsEvent.getActions();
                
                // Records and actions are paired by index, so the records array must be at least
                // as long as the actions array.
                for(int i = 0; i < actions.length; ++i) {
                    IRPTReportPersistingQuery query = createQueryForAction(records[i], actions[i]);
                    if(query != null) {
                        pendingQueries.add(query);
                    }
                }
                
                // Record updates are queued after the per-record actions, so the whole batch goes
                // to the executor in one call, in that order.
                IRPTRecordUpdate[] updates = bufferedRecordsEvent.getRecordUpdates();
                for (int j = 0, updatesLength = updates.length; j < updatesLength; j++) {
                    IRPTRecordUpdate update = updates[j];
                    IRPTReportPersistingQuery query = createQueryForUpdate(update);
                    if(query != null) {
                        pendingQueries.add(query);
                    }
                }
                
                if (!pendingQueries.isEmpty()) {
                    queryExecutor.execute(pendingQueries);
                    pendingQueries.clear();
                }
            } else {
                if(event instanceof RPTRecordEvent) {
	                RPTRecordEvent cre = (RPTRecordEvent) event;
	                int cae = cre.getAction();
	                // actions 2 and 3 are record updates
	                IRPTReportPersistingQuery query = (cae == 2 || cae == 3)? createQueryForUpdate(cre.getRecordUpdate()) : createQueryForAction(cre.getNewRecord(), cae);
	                if(query != null) {
                        pendingQueries.add(query);
	                    queryExecutor.execute(pendingQueries);
	                    pendingQueries.clear();
	                }
	            } else {
	                // Other events may still yield a query; the default factory returns null, so
	                // they are only forwarded.
	                IRPTReportPersistingQuery query = queryFactory.createCustomEventQuery(event);
	                if(query != null) {
                        pendingQueries.add(query);
	                    queryExecutor.execute(pendingQueries);
	                    pendingQueries.clear();
	                }
	            }
            }
        }
        // Forwarding happens after this event's queries were handed to the executor.
        fireRPTEvent(event);
    }
    
    private IRPTReportPersistingQuery createQueryForAction(IRPTRecord record, int action) {
        // Lazy setup takes the table layout from the first record's context.
        if(!tablesInitialized) {
            initializeDatabaseTables(record.getRecordContext());
        }
        
        switch(action) {
            case RPTRecordEvent.EVENT_RECORD_INSERTED:
                return queryFactory.createInsertQuery(record);
                
            case RPTRecordEvent.EVENT_RECORD_REMOVED:
                return queryFactory.createDeleteQuery(record);
                
            case RPTRecordEvent.EVENT_RECORD_CHANGED:
            case RPTRecordEvent.EVENT_RECORD_UPDATED:
                return queryFactory.createUpdateQuery(record);
            
            default:
                // The new Exception only supplies a stack trace for the log; unsupported actions
                // return null and the caller skips them.
                GlobalSystem.getLogFacility().error().write("Event action " + action + " is not supported", new Exception());
                return null;
        }
    }

    private IRPTReportPersistingQuery createQueryForUpdate(IRPTRecordUpdate update) {
    	if(!tablesInitialized) {
    		initializeDatabaseTables(update.getRecordContext());
    	}
        return queryFactory.createUpdateQuery(update);
    }

    protected void initializeDatabaseTables(IRPTRecordContext recordContext) {
        try {
            // Element 0 of the chain must have an RPTTableElementSpec, whose field metadata
            // describes the columns.
            IRPTElement tableElement = chainReport.getReportElementAt(0);
            queryFactory.initialize(sqlDb, connection, spec_.getTable(), recordContext, ((RPTTableElementSpec) tableElement.getSpec()).getTableMetaData().getFieldsMetaData());
            tablesInitialized = true;
        } catch (SQLException exc) {
            GlobalSystem.getLogFacility().error().write(exc);
        } catch (RPTAccessException exc) {
            GlobalSystem.getLogFacility().error().write(exc);
        }
    }
    
    protected IRPTEventContext createEventContext() { return null; }
    
    public static IRPTElementCreator<RPTPersistingTableElement, RPTPersistingTableElementSpec> getDefaultElementCreator() {
      return elementCreator;
    }
}
