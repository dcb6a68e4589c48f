package com.zalrizo.report.api;

import com.zalrizo.report.RPTException;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.util.xml.XMLData;

/**
 * Interface for client accessing Report Provider.
 *
 * Most methods in the interface take the following parameters:
 * <p><ul>
 *	<li>userId - id of user behalf which request is issued.
 *  <li>spaceId - report space id within the report provider
 * 	<li>reportId - report name within a set of report provided by the report space.
 * </ul></p>
 */

public interface IRPTClient
{
	/**
	 * Performs query to check if report is available in the report space.
	 *
	 * @param spaceId report space id
	 * @param reportName report name
	 * @return true, if report is available
	 * @throws RPTException in case of report errors
	 */
	boolean isReportAvailable(String spaceId, String reportName) throws RPTException;

	/**
	 * Sends request to the report provider for generating report.
	 *
	 * @param userId        user id
	 * @param spaceId       report space id
	 * @param reportName    report name
	 * @param treeId        report id
	 * @param selectedValue tree selected value
	 * @param eventListener event listener
	 * @return action id
	 * @throws RPTException in case of report errors
	 */
	long requestTreeReportData(String userId,
							   String spaceId,
							   String reportName,
							   String treeId,
							   String selectedValue,
							   IRPTRecordListener eventListener) throws RPTException;

	/**
	 * Sends request to the report provider to get table report data.
	 *
	 * @param userId         user id
	 * @param spaceId        report space id
	 * @param reportName     report name
	 * @param tableId        table id
	 * @param recordListener the record listener
	 * @return >= 0 action id, -1 if request return synchronously with positive response
	 * @throws RPTException in case of report errors
	 */
	long requestTableReportData(String userId,
								String spaceId,
								String reportName,
								String tableId,
								IRPTRecordListener recordListener) throws RPTException;

	/**
	 * Sends request to the report provider to subscribe on tree report event source for data.
	 *
	 * @param userId          user id
	 * @param spaceId         report space id
	 * @param reportName      report name
	 * @param parentKey       parent key
	 * @param nodeKey         node key
	 * @param clientListenerr some client listener
	 * @return >= 0 action id, -1 if request return synchronously with positive response
	 * @throws RPTException in case of report errors
	 */
	long subscribeToTreeReportData(String userId,
								   String spaceId,
								   String reportName,
								   String parentKey,
								   String nodeKey,
								   IRPTRecordListener clientListenerr) throws RPTException;

	/**
	 * Sends request to the report provider to subscribe on tree report event source for data.
	 *
	 * @param userId
	 * @param spaceId
	 * @param reportName
	 * @param parentKey
	 * @param nodeKey
	 * @param nodePath
	 * @param clientListener
	 * @return >= 0 action id, -1 if request return synchronously with positive response
	 * @throws RPTException in case of report errors
	 */
	long subscribeToTreeReportData(String userId,
								   String spaceId,
								   String reportName,
								   String parentKey,
								   String nodeKey,
								   Object[] nodePath,
								   IRPTRecordListener clientListener) throws RPTException;

	/**
	 * Sends request to the report provider to subscribe on table event source for data.
	 * @param userId
	 * @param spaceId
	 * @param reportName
	 * @param tableStubId
	 * @param eventListener
	 * @return >= 0 action id, -1 if request return synchronously with positive response
	 */
	long subscribeToTableReportData(String userId,
									String spaceId,
									String reportName,
									String tableStubId,
									IRPTRecordListener eventListener) throws RPTException;

	/**
	 * Sends request to the report provider to subscribe on table event source for data.
	 * @param userId
	 * @param spaceId
	 * @param reportName
	 * @param tableStubId
	 * @param filter
	 * @param eventListener
	 * @return >= 0 action id, -1 if request return synchronously with positive response
	 */
	long subscribeToTableReportData(String userId,
									String spaceId,
									String reportName,
									String tableStubId,
									Object[] filter,
									IRPTRecordListener eventListener) throws RPTException;


	/**
	 * <p>
	 * Removes the subscription of the given listener.
	 * </p>
	 *
	 * @param userId
	 * @param spaceId
	 * @param reportName
	 * @param eventListener
	 * @return >=0 same action id that was returned by the subscription request, -1 otherwise
	 * @throws RPTException in case of disconnection errors
	 */
	long unsubscribeFromReportData(String userId,
								   String spaceId,
								   String reportName,
								   IRPTRecordListener eventListener) throws RPTException;

	/**
	 * Retrieves an adapter for writing to a table report.
	 * @param userId
	 * @param spaceId
	 * @param reportName
	 * @param context
	 * @return the table report adapter
	 * @throws RPTException
	 */
	IRPTTableReportAdapter getTableReportAdapter(String userId,
												 String spaceId,
												 String reportName,
												 IRPTRecordContext context) throws RPTException;

	/**
	 * Create new report.
	 *
	 * @param userId
	 * @param spaceId
	 * @param reportInfo
	 * @return >= 0 action id, -1 if request return synchronously with positive response
	 * @throws RPTException in case of report errors
	 */
	long createReport(String userId,
					  String spaceId,
					  XMLData reportInfo) throws RPTException;

	/**
	 * Create new report.
	 *
	 * @param userId
	 * @param spaceId
	 * @param xmlSpec
	 * @return >= 0 action id, -1 if request return synchronously with positive response
	 * @throws RPTException in case of report errors
	 */
	long createReport(String userId,
					  String spaceId,
					  String xmlSpec) throws RPTException;

	/**
	 * Removes report.
	 *
	 * @param userId
	 * @param spaceId
	 * @param reportName
	 * @return >= 0 action id, -1 if request return synchronously with positive response
	 * @throws RPTException in case of report errors
	 */
	long removeReport(String userId,
					  String spaceId,
					  String reportName) throws RPTException;
}
