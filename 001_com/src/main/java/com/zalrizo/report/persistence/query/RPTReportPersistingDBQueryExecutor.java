/*
 * Runs a batch of persisting queries on the first query's connection and commits them as one
 * transaction. The first SQLException rolls the whole batch back and closes the executor for good,
 * after which every execute call does nothing; uninitialize closes it the same way. Timing and
 * query counts are kept only for committed batches and are reported through the diagnostics
 * interface.
 */
package com.zalrizo.report.persistence.query;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.diagnostics.IDiagnosable;
import com.zalrizo.util.xml.XMLData;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

public class RPTReportPersistingDBQueryExecutor implements IRPTReportPersistingQueryExecutor, IDiagnosable {
    private String name = getClass().getSimpleName();
    private boolean closed = false;
    private boolean failed = false;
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

    public void execute(Collection<IRPTReportPersistingQuery> reportPersistingQueries) {
        if(closed) return;
        long startTime = 0;
        // Holds the query being run, or the text COMMIT while committing, so the error log names
        // the statement that failed.
        Object currentQuery = null;
        Connection con = null;

        try {
        	startTime = System.currentTimeMillis();
            for (IRPTReportPersistingQuery query : reportPersistingQueries) {
            	currentQuery = query;
            	// Only this connection is committed or rolled back, so all queries in the batch
            	// are assumed to share it.
            	if (con == null)
            		con = query.getConnection(); // we need connection to commit changes
            	
                if(query.execute() == 0)
                    GlobalSystem.getLogFacility().warning().write("No rows were affected during query: " + currentQuery);
            }
            // all queries in the batch go to the single transaction. Commit it.
            if (con != null) {
            	currentQuery = "COMMIT";
            	con.commit();
            }
            currentQuery = null;
            long duration = System.currentTimeMillis() - startTime;
            totalProcessingTime += duration;
            processedQueryCount += reportPersistingQueries.size();
            
        } catch(SQLException ex) {
        	// From here on this executor runs no further batch.
        	closed = true;
        	failed = true;
            GlobalSystem.getLogFacility().error().write("SQL Exception. Statement: " + currentQuery);
            GlobalSystem.getLogFacility().error().write(ex);
            try {
                if(con != null) con.rollback();
            } catch (SQLException ex1) {
                GlobalSystem.getLogFacility().error().write("SQL Exception while rollback");
                GlobalSystem.getLogFacility().error().write(ex1);
            }
        }
    }

    public IRPTReportPersistingQueryExecutor unwrap() { return this; }
    public void uninitialize() { closed = true; }
    public void visitQueries(IRPTReportPersistingQueryVisitor visitor) { }

    // IDiagnosable
	public String getName() {
		return name;
	}
	public String getDiagnosticMessage(boolean onlyIfFailed) {
		// Reading the message clears the failed flag, so a failure is reported only by the first
		// call after it; with onlyIfFailed set, later calls return null until another failure.
		boolean wasFailed = failed;
		failed = false;
		if (onlyIfFailed && !wasFailed) return null;

		// Queries per millisecond, truncated to three decimals; for instance 900 queries over 400
		// ms give 2.25, and zero recorded time gives 0.
		double averageProcessingSpeed = totalProcessingTime > 0 ? (double)processedQueryCount/(double)totalProcessingTime : 0;
        return (wasFailed ? "Last query failed. " : "") +
        	   "Total queries processed: " + processedQueryCount + ", " +
               "total time: " + (double)totalProcessingTime/1000.0 + " sec, " +
               "avg processing speed: " + ((int)(averageProcessingSpeed*1000.0))/1000.0 + " q/ms";
	}
	public boolean isEmpty() {
		return true;
	}
	public int getSize() {
		return 0;
	}
}
