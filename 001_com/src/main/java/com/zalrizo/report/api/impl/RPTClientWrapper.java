/*
 * Forwards every IRPTClient call unchanged to the client given at construction. It returns that
 * client's results and lets its RPTExceptions propagate. No argument is checked or altered on the
 * way. The class is public and not final, so a subclass can override single methods and leave the
 * rest delegating.
 */
package com.zalrizo.report.api.impl;

import com.zalrizo.report.RPTException;
import com.zalrizo.report.api.IRPTClient;
import com.zalrizo.report.api.IRPTRecordListener;
import com.zalrizo.report.api.IRPTTableReportAdapter;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.util.xml.XMLData;

/**
 * <p>This wrapper delegates all calls to the underlying client.</p>
 */
public class RPTClientWrapper implements IRPTClient
{
	//-------------------------------------------------------------------- Private terms

	private final IRPTClient client;

	//----------------------------------------------------------------------- Public methods

	public RPTClientWrapper(IRPTClient client)
	{
		// The client is not checked for null; a null client makes every later call fail with a
		// NullPointerException.
		this.client = client;
	}

	//---------------------------------------------- Interface implementation - IRPTClient

	public boolean isReportAvailable(String spaceId, String reportName) throws RPTException
	{
		return client.isReportAvailable(spaceId, reportName);
	}

	public long requestTreeReportData(String userId, String spaceId, String reportName, String treeId, String selectedValue, IRPTRecordListener listener) throws RPTException
	{
		// The returned value is whatever the wrapped client returns; with RPTClient this is always
		// -1.
		return client.requestTreeReportData(userId, spaceId, reportName, treeId, selectedValue, listener);
	}

	public long requestTableReportData(String userId, String spaceId, String reportName, String tableId, IRPTRecordListener listener) throws RPTException
	{
		return client.requestTableReportData(userId, spaceId, reportName, tableId, listener);
	}

	public long subscribeToTreeReportData(String userId,
										  String spaceId,
										  String reportName,
										  String parentId,
										  String nodeValue,
										  IRPTRecordListener listener) throws RPTException
	{
		// parentId and nodeValue are passed in the positions of parentKey and nodeKey of the
		// wrapped client's method.
		return client.subscribeToTreeReportData(userId, spaceId, reportName, parentId, nodeValue, listener);
	}

	public long subscribeToTreeReportData(String userId, String spaceId, String reportName, String parentKey, String nodeKey, Object[] nodePath, IRPTRecordListener clientListener) throws RPTException
	{
		return client.subscribeToTreeReportData(userId, spaceId, reportName, parentKey, nodeKey, nodePath, clientListener);
	}

	public long subscribeToTableReportData(String userId, String spaceId, String reportName, String tableId, IRPTRecordListener listener) throws RPTException
	{
		return client.subscribeToTableReportData(userId, spaceId, reportName, tableId, listener);
	}

	public long subscribeToTableReportData(String userId, String spaceId, String reportName, String tableId, Object[] filter, IRPTRecordListener listener) throws RPTException
	{
		// The filter array is passed through as given, including null.
		return client.subscribeToTableReportData(userId, spaceId, reportName, tableId, filter, listener);
	}

	public long unsubscribeFromReportData(String userId, String spaceId, String reportName, IRPTRecordListener listener) throws RPTException
	{
		// The listener must be the same object that was passed to a subscribe call, because
		// RPTClient finds the wrapper by using the listener as a map key.
		return client.unsubscribeFromReportData(userId, spaceId, reportName, listener);
	}

	public IRPTTableReportAdapter getTableReportAdapter(String userId, String spaceId, String reportName, IRPTRecordContext context) throws RPTException
	{
		// userId and context reach the wrapped client unchanged; RPTClient ignores userId.
		return client.getTableReportAdapter(userId, spaceId, reportName, context);
	}

	public long createReport(String userId, String spaceId, XMLData reportInfo) throws RPTException
	{
		return client.createReport(userId, spaceId, reportInfo);
	}

	public long createReport(String userId, String spaceId, String xmlSpec) throws RPTException
	{
		return client.createReport(userId, spaceId, xmlSpec);
	}

	public long removeReport(String userId, String spaceId, String reportName) throws RPTException
	{
		return client.removeReport(userId, spaceId, reportName);
	}
}
