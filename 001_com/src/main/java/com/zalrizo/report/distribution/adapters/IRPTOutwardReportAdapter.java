package com.zalrizo.report.distribution.adapters;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTElementStats;
import com.zalrizo.report.IRPTReportRuntimeInfo;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.util.IMiddlewareAdapter;

/**
 * Class provide remote access to report elements.
 */
public interface IRPTOutwardReportAdapter extends IMiddlewareAdapter {
	
	/**
	 * Get the element's name. Note that name is not direct property of the element, it's its external 
	 * property which defines where element is located and how it can be accessed from remote side.
	 * @return element's name
	 */
	public String getName();
	
	/**
	 * Get element specification
	 * @return current specification of the element
	 * @throws RPTAccessException
	 */
	public IRPTElementSpec getSpec() throws RPTAccessException;

	/** 
	 * Set the element specification. The implementation
	 * may modify the specification before applying it to the element.
	 * @param spec
	 * @return true if spec is set to the element
	 * @throws RPTAccessException
	 * @throws RPTElementStructureException
	 */
	public boolean setSpec(IRPTElementSpec spec) throws RPTAccessException, RPTElementStructureException;
	
	public IRPTReportRuntimeInfo getRuntimeInfo() throws RPTAccessException;

	public IRPTElementStats getStatistics() throws RPTAccessException;
	
	public void connectToReport(String reportName, String path,
			IRPTStateQuery stateQuery) throws RPTAccessException, RPTIllegalListenerException;

	public void disconnectFromReport(String reportName, String path) throws RPTAccessException;

	public void requestStateFromReport(String reportName, String path,
			IRPTStateQuery stateQuery) throws RPTAccessException, RPTIllegalListenerException;
	
	/**
	 * Topic where the events for this query are published; clients subscribe to it before
	 * requesting state.
	 */
	public String getTopicNameForQuery(IRPTStateQuery query) throws RPTAccessException;
	
	/**
	 * clientEventContext is the context the client wants stamped on the events it receives.
	 */
	public void handShake(IRPTStateQuery query, String clientEventContext) throws RPTAccessException;
	
	/**
	 * Sets up and tears down the server-side connection that belongs to a query.
	 */
	public void initConnection(IRPTStateQuery query) throws RPTAccessException;
	
	public void uninitConnection(IRPTStateQuery query) throws RPTAccessException;
	
	/**
	 * stateScope chooses how much state is sent; its values come from the report API.
	 */
	public void requestState(String reportName, IRPTStateQuery stateQuery, int stateScope) throws RPTAccessException, RPTIllegalListenerException;
}
