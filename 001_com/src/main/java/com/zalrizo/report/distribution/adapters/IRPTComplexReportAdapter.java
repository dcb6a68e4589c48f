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
 * Report adapter used on the side that hosts a complex report, wrapping access to its element.
 */
public interface IRPTComplexReportAdapter extends IMiddlewareAdapter {
	
	/**
	 * Get the element's name. Note that name is not direct property of the element, it's its external 
	 * property which defines where element is located and how it can be accessed from remote side.
	 * @return element's name
	 */
	public String getName();
	
	public IRPTElementSpec getSpec() throws RPTAccessException;

	public boolean setSpec(IRPTElementSpec spec) throws RPTAccessException, RPTElementStructureException;
	
	public IRPTReportRuntimeInfo getRuntimeInfo() throws RPTAccessException;

	public IRPTElementStats getStatistics() throws RPTAccessException;
	
	/**
	 * Reports are addressed by name plus a path to an element inside them.
	 */
	public void connectToReport(String reportName, String path,
			IRPTStateQuery stateQuery) throws RPTAccessException, RPTIllegalListenerException;

	public void disconnectFromReport(String reportName, String path) throws RPTAccessException;

	public void requestStateFromReport(String reportName, String path,
			IRPTStateQuery stateQuery) throws RPTAccessException, RPTIllegalListenerException;

	/**
	 * stateScope chooses how much state is sent; its values come from the report API.
	 */
	public void requestState(IRPTStateQuery stateQuery, int stateScope) throws RPTAccessException, RPTIllegalListenerException;
	
	/**
	 * Starts and stops receiving events from connected reports.
	 */
	public void startListening() throws RPTAccessException;
	
	public void stopListening() throws RPTAccessException;
	
	public boolean isListening();

}
