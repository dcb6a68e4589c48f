/*
 * Contract for the application administrator. Component operators register or recover with XML
 * operator data, report readiness or unavailability, and unregister. Clients look up operators,
 * their data and ready states, read the server time, resolve numeric ids to handles and force a
 * ping round. Every method may throw CannotConnectException, and handle-based lookups also throw
 * OperatorNotFoundException.
 */
package com.zalrizo.appadmin;

import com.zalrizo.appadmin.exception.OperatorNotFoundException;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.xml.XMLData;

public interface IAppAdmin
{
	public static final String RECOVERY_NAME = "AppAdmin";
	public static final String APPADMIN_TOPIC = "activity";
	public static final String APPADMIN_TOPIC_NAMESPACE = "appAdmin";
	public static final String CFG_USE_DEFAULT = "useDefault";

	public XMLData registerComponentOperator(IComponentOperator theOperator,
															XMLData operatorData)
																					 throws CannotConnectException;

	public XMLData recoverComponentOperator(IComponentOperator theOperator, XMLData operatorData)
																								 throws
																									 CannotConnectException;

	/**
	 * The ready state arrives as XMLData, matching the attribute layout that
	 * ComponentReadyState.toXMLData writes.
	 */
	public void notifyComponentOperatorIsReady(String operatorHandle, XMLData xmlReadyState)
																										 throws
																											 CannotConnectException;

	public void notifyComponentOperatorIsUnavailable(String operatorHandle)
																																				throws
																																					CannotConnectException;
																																					
	public void unregisterComponentOperator(String operatorHandle) throws CannotConnectException;

	public IComponentOperator getComponentOperator(String operatorHandle)
																																				throws
																																					CannotConnectException, 
																																					OperatorNotFoundException;

	public String[] getComponentOperatorList() throws CannotConnectException;
																																					

	public ComponentOperatorData[] getComponentOperatorDataList() throws CannotConnectException;
																																					

	public ComponentOperatorData getComponentOperatorData(String operatorHandle)
																																				throws
																																					CannotConnectException, 
																																					OperatorNotFoundException; 
	public ComponentReadyState[] getComponentReadyStateList()
																																				throws
																																					CannotConnectException;
	public long getServerTime() throws CannotConnectException;
	public String getComponentOperatorHandle(int numericId) throws CannotConnectException, OperatorNotFoundException;
	public int forcePingComponents() throws CannotConnectException;
}
