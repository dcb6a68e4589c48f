/*
 * Runs a batch of persisting queries over one connection and one commit, logging and recording
 * each query that throws instead of stopping. Failed failover queries are kept in three sets by
 * kind and record ID. While any failed insert is recorded, execute asks shouldSkipQuery whether to
 * pass over updates and deletes for that record. Both execute and clearState are synchronized on
 * the instance, and the failed-ID sets are read only through synchronized getters. Timing and
 * query counts accumulate across calls and are reported through the diagnostics interface.
 */
package com.zalrizo.report.persistence.failover;

import com.zalrizo.report.persistence.query.IRPTReportPersistingQuery;
import com.zalrizo.report.persistence.query.IRPTReportPersistingQueryExecutor;
import com.zalrizo.report.persistence.query.IRPTReportPersistingQueryVisitor;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.diagnostics.IDiagnosable;
import com.zalrizo.util.xml.XMLData;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.concurrent.GuardedBy;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Executes failover queries (Insert, Update, Delete) and keeps track of the failed ones by their record ID.
 * A failed query is logged and does not stop the batch; all executed queries are committed together.
 *
 * While there are failed inserts, later Update and Delete queries for the same record ID are skipped.
 * A skipped Delete also drops the failed insert of its record. Insert queries are never skipped.
 */
@ThreadSafe
public class RPTFailoverPersistingDBQueryExecutor implements IRPTReportPersistingQueryExecutor, IDiagnosable{
    private String name = getClass().getSimpleName();
    /**
     * Set by uninitialize; once true, every later execute call returns at once.
     */
    private boolean uninitialized = false;
    /**
     * Mirrors whether failedToInsertIds is non-empty, so execute can skip the set lookup when
     * nothing has failed.
     */
    private boolean hasPendingInserts = false;
    @GuardedBy("this")
    private Set<Object> failedToInsertIds = new HashSet<Object>();
    @GuardedBy("this")
    private Set<Object> failedToUpdateIds = new HashSet<Object>();
    @GuardedBy("this")
    private Set<Object> failedToDeleteIds = new HashSet<Object>();
    /**
     * Counts every query handed to execute, skipped and failed ones included, since the whole
     * collection size is added.
     */
    private long processedQueryCount = 0;
    private long totalProcessingTime = 0;

    public void initialize(XMLData xmlData) {
        setName(xmlData.getAttributeStringValue("name", name));
        init();
    }

    public void setName(String name){
        this.name = name;
    }

    public void init(){
        GlobalSystem.getDiagnosticsCenter().registerDiagnosable(this);
    }

    /**
     * Executes the queries in a single transaction, skipping those that depend on failed inserts.
     *
     * @param reportPersistingQueries - list of queries to execute
     */
    public synchronized void execute(Collection<IRPTReportPersistingQuery> reportPersistingQueries) {
        if(uninitialized) return;
        Connection con = null;
        long startTime = System.currentTimeMillis();
        for (IRPTReportPersistingQuery query : reportPersistingQueries) {
			// A failed insert recorded earlier in this same loop already takes effect here, so an
			// update later in the same batch for that record is skipped too.
			if (hasPendingInserts && shouldSkipQuery(query)) continue;
        		
        	try {
        		// The connection comes from the first query that is not skipped, and only that
        		// connection is committed, so later queries are assumed to share it. If
        		// getConnection throws, that query is handled as failed and the next query tries
        		// again.
        		if (con == null)
        			con = query.getConnection(); // we need connection to commit changes
        		
                if(query.execute() == 0)
                    GlobalSystem.getLogFacility().warning().write("No rows were affected during query: " + query);
            } catch(SQLException ex) {
                GlobalSystem.getLogFacility().error().write("SQL Exception. Statement: " + query, ex);
                // Nothing is rolled back, so the work of the other queries in the batch is still
                // committed below.
                processFailedQuery(query);
            }
        }
        // all queries in the batch go to the single transaction. Commit it.
        try{
            if (con != null) {
            	con.commit();
            }
        } catch (SQLException ex) {
            GlobalSystem.getLogFacility().error().write(ex);
        }
        long duration = System.currentTimeMillis() - startTime;
        totalProcessingTime += duration;
        processedQueryCount += reportPersistingQueries.size();
    }

    @GuardedBy("this")
    private boolean shouldSkipQuery(IRPTReportPersistingQuery query) {
    	
    	// Queries that are not failover queries are never skipped.
    	if (query instanceof IRPTFailoverPersistingQuery) {
    		IRPTFailoverPersistingQuery failoverQuery = (IRPTFailoverPersistingQuery) query;
    		IRPTFailoverPersistingQuery.QueryType failoverQueryType = failoverQuery.getFailoverQueryType();

    		switch (failoverQueryType) {
    		case Insert:
    			return false;
    		case Delete:
    			Object failoverRecordId = failoverQuery.getFailoverRecordId();
    			// Example: an insert for ID 7 failed, so the set holds {7}. A delete for 7 removes
    			// it, returns true and is skipped, and hasPendingInserts drops to false if 7 was
    			// the only entry, so a later update for 7 runs again.
    			boolean remove = failedToInsertIds.remove(failoverRecordId);
    			if (remove) {
        			hasPendingInserts = failedToInsertIds.size() > 0;
    			}
    			return remove;
    		case Update:
    			failoverRecordId = failoverQuery.getFailoverRecordId();
    			// Unlike a delete, a skipped update leaves the record's failed insert in place.
    			return failedToInsertIds.contains(failoverRecordId);
    		}
    	}
    	return false;
	}

	@GuardedBy("this")
    protected void processFailedQuery(IRPTReportPersistingQuery reportPersistingQuery) {
        if (reportPersistingQuery instanceof IRPTFailoverPersistingQuery) {
            IRPTFailoverPersistingQuery failoverQuery = (IRPTFailoverPersistingQuery) reportPersistingQuery;
            IRPTFailoverPersistingQuery.QueryType failoverQueryType = failoverQuery.getFailoverQueryType();
            Object failoverRecordId = failoverQuery.getFailoverRecordId();
            switch (failoverQueryType) {
                case Insert:
                	failedToInsertIds.add(failoverRecordId);
        			hasPendingInserts = failedToInsertIds.size() > 0;
                    break;
                case Delete:
                	// Failed updates and deletes are only recorded for the getters; they play no
                	// part in skipping.
                	failedToDeleteIds.add(failoverRecordId);
                    break;
                case Update:
                	failedToUpdateIds.add(failoverRecordId);
                    break;
                default:
            }
        } else {
            GlobalSystem.getLogFacility().warning().write("Failed query " + reportPersistingQuery + " is not failover");
        }
    }

    public synchronized void clearState() {
        failedToInsertIds.clear();
        failedToUpdateIds.clear();
        failedToDeleteIds.clear();
        hasPendingInserts = false;
	}

    public synchronized Object[] getFailedToInsertRecordIds(){ return failedToInsertIds.toArray(); }
    public synchronized Object[] getFailedToUpdateRecordIds(){ return failedToUpdateIds.toArray(); }
    public synchronized Object[] getFailedToDeleteRecordIds(){ return failedToDeleteIds.toArray(); }

    public IRPTReportPersistingQueryExecutor unwrap() { return this; }
    public void uninitialize() { uninitialized = true; }
    public void visitQueries(IRPTReportPersistingQueryVisitor visitor) { }

    // IDiagnosable
	public String getName() {
		return name;
	}
	public String getDiagnosticMessage(boolean onlyIfFailed) {
		// No failure state is tracked here, so a request for failures only always gets null.
		if (onlyIfFailed) return null;

		// Speed is queries per millisecond, truncated to three decimals: 5000 queries over 2000 ms
		// give 2.5 q/ms, and a total time of zero gives 0.
		double averageProcessingSpeed = totalProcessingTime > 0 ? (double)processedQueryCount/(double)totalProcessingTime : 0;
        return "Total queries processed: " + processedQueryCount + ", " +
               "total time: " + (double)totalProcessingTime/1000.0 + " sec, " +
               "avg processing speed: " + ((int)(averageProcessingSpeed*1000.0))/1000.0 + " q/ms";
	}
	/**
	 * Queries are run at once rather than held, so the executor always reports itself empty with
	 * size zero.
	 */
	public boolean isEmpty() {
		return true;
	}
	public int getSize() {
		return 0;
	}
}
