package com.zalrizo.report.distribution.adapters.eventservice;

import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTIllegalListenerException;

/**
 * Class provide access to elements of inward adapters that may be needed for adapter to control the state update. 
 */
public interface IRPTESRequestUpdateProvider {

	void requestState(String reportName, IRPTStateQuery query, int mode) throws RPTAccessException, RPTIllegalListenerException;
	
	/**
	 * Passes the topic name of a client's connection attempt to the adapter.
	 */
	void handShake(String topic);
}
