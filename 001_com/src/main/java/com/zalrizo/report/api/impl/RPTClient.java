/*
 * Serves the client interface in-process by passing each call to the report system utilities or to
 * the report manager found for the space id. Record listeners are wrapped in
 * RPTRecordListenerAdapter. Subscriptions store that wrapper in a map keyed by the client
 * listener, so that unsubscribeFromReportData can find and remove the same wrapper. One-off data
 * requests use a wrapper that is never stored. Every method returning a long returns
 * UNKNOWN_ACTION_ID (-1). Each request runs under a ticket built from the global ticket with the
 * caller's user id.
 */
package com.zalrizo.report.api.impl;

import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTReconnectableEventListener;
import com.zalrizo.report.IRPTReportManager;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.api.IRPTClient;
import com.zalrizo.report.api.IRPTRecordListener;
import com.zalrizo.report.api.IRPTTableReportAdapter;
import com.zalrizo.report.config.xml.RPTXmlReportInfoLoader;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.system.RPTSystem;
import com.zalrizo.report.system.RPTSystemUtils;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.util.HashMap;
import java.util.Map;

public class RPTClient implements IRPTClient
{
	//-------------------------------------------------------------------------- Public constants

	public static final long UNKNOWN_ACTION_ID = -1L;

	//--------------------------------------------------------------------- Private terms

	private Map<IRPTRecordListener, IRPTReconnectableEventListener> listenerAdapters = new HashMap<IRPTRecordListener, IRPTReconnectableEventListener>();

	//--------------------------------------------------------------------- Protected methods

	protected static UserTicket getUserTicket(String userId)
	{
		// The global system ticket is recreated with the given user id, so the request runs on
		// behalf of that user.
		return UtilityFunctions.recreateWithAnotherUserId(GlobalSystem.getUserTicket(), userId);
	}

	//--------------------------------------------------------------------- Private methods

	
	private IRPTReconnectableEventListener wrapListener(IRPTRecordListener eventListener)
	{
		RPTRecordListenerAdapter adapter = new RPTRecordListenerAdapter(eventListener);
		// A second subscription with the same client listener replaces the earlier map entry, so
		// only the latest wrapper can be found when unsubscribing.
		listenerAdapters.put(eventListener, adapter);
		return adapter;
	}
	
	//--------------------------------------------------------------------- Public methods
	public boolean isReportAvailable(String spaceId, String reportName) throws RPTException
	{
		IRPTReportManager reportSpace = RPTSystem.getReportManager(spaceId);
		// An unknown space id gives false here rather than an exception, unlike createReport.
		if (null==reportSpace)
			return false;
		else
			return reportSpace.isReportRegistered(reportName);
	}

	public long requestTreeReportData(String userId,
									  String spaceId,
									  String reportName,
									  String treeId,
									  String selectedValue,
									  IRPTRecordListener eventListener) throws RPTException
	{
		// The adapter is not put in listenerAdapters, so unsubscribeFromReportData cannot find it
		// for this request.
		RPTSystemUtils.requestTreeReportState(
				getUserTicket(userId),
				spaceId,
				reportName,
				treeId,
				selectedValue,
				null,
				new RPTRecordListenerAdapter(eventListener)
		);
		return UNKNOWN_ACTION_ID;
	}

	public long requestTableReportData(String userId,
									   String spaceId,
									   String reportName,
									   String tableId,
									   IRPTRecordListener eventListener) throws RPTException
	{
		RPTSystemUtils.requestTableReportState(
				getUserTicket(userId),
				spaceId,
				reportName,
				tableId,
				null,
				new RPTRecordListenerAdapter(eventListener)
		);
		return UNKNOWN_ACTION_ID;
	}

	public long subscribeToTreeReportData(String userId,
										  String spaceId,
										  String reportName,
										  String parentKey,
										  String nodeKey,
										  IRPTRecordListener clientListener) throws RPTException {
		// Only nodeKey is passed on as the node to subscribe to; parentKey is not passed on.
		RPTSystemUtils.subscribeForTreeReportData(
				getUserTicket(userId),
				spaceId,
				reportName,
				nodeKey,
				null,
				wrapListener(clientListener)
		);
		return UNKNOWN_ACTION_ID;
	}

	public long subscribeToTreeReportData(String userId,
										  String spaceId,
										  String reportName,
										  String parentKey,
										  String nodeKey,
										  Object[] nodePath,
										  IRPTRecordListener clientListener) throws RPTException
	{
		// nodePath is not passed on, so this overload subscribes exactly as the one without a path
		// does.
		RPTSystemUtils.subscribeForTreeReportData(
				getUserTicket(userId),
				spaceId,
				reportName,
				nodeKey,
				null,
				wrapListener(clientListener)
		);
		return UNKNOWN_ACTION_ID;
	}

	public long subscribeToTableReportData(String userId,
										   String spaceId,
										   String reportName,
										   String tableStubId,
										   IRPTRecordListener clientListener) throws RPTException
	{
		// A null filter is passed here, whereas the overload below passes the caller's filter.
		RPTSystemUtils.subscribeForTableReportData(
				getUserTicket(userId),
				spaceId,
				reportName,
				tableStubId,
				null,
				wrapListener(clientListener)
		);
		return UNKNOWN_ACTION_ID;
	}

	public long subscribeToTableReportData(String userId,
										   String spaceId,
										   String reportName,
										   String tableStubId,
										   Object[] filter,
										   IRPTRecordListener clientListener) throws RPTException
	{
		RPTSystemUtils.subscribeForTableReportData(
				getUserTicket(userId),
				spaceId,
				reportName,
				tableStubId,
				filter,
				wrapListener(clientListener)
		);
		return UNKNOWN_ACTION_ID;
	}

	public long unsubscribeFromReportData(String userId,
										  String spaceId,
										  String reportName,
										  IRPTRecordListener clientListener) throws RPTException
	{
		// The entry is removed before the lookup result is checked, so a second unsubscribe with
		// the same listener finds nothing. It then only logs an error with a stack trace; no
		// exception reaches the caller.
		IRPTEventListener wrappedListener = listenerAdapters.remove(clientListener);
		if (wrappedListener==null)
		{
			GlobalSystem.getLogFacility().error().write("Listener " + clientListener + " is not registered", new Exception());
		}
		else
		{
			RPTSystemUtils.removeReportListener(spaceId, reportName, wrappedListener);
		}
		return UNKNOWN_ACTION_ID;
	}

	public IRPTTableReportAdapter getTableReportAdapter(String userId, String spaceId, String reportName, IRPTRecordContext context) throws RPTException
	{
		// userId is not used; the adapter is built from the space, report name and record context
		// alone.
		return new RPTTableReportAdapter(spaceId, reportName, context);
	}

	public long createReport(String userId,
							 String spaceId,
							 XMLData reportInfo) throws RPTException
	{
		IRPTReportManager manager = RPTSystem.getReportManager(spaceId);

		if (manager == null)
		{
			// A missing report manager is an error here, while removeReport ignores it.
			throw RPTAccessException.createReportManagerIsNotFound(spaceId);
		}
		// The XML is loaded into report info, a report is built from it, and the report is
		// registered with the space's manager.
		manager.registerReport(RPTUtilityFunctions.createReport(new RPTXmlReportInfoLoader().loadReportInfo(reportInfo)));
		return UNKNOWN_ACTION_ID;
	}

	public long createReport(String userId,
							 String spaceId,
							 String xmlSpec) throws RPTException
	{
		IRPTReportManager manager = RPTSystem.getReportManager(spaceId);

		if (manager == null)
		{
			throw RPTAccessException.createReportManagerIsNotFound(spaceId);
		}
		manager.registerReport(RPTUtilityFunctions.createReport(new RPTXmlReportInfoLoader().loadReportInfo(xmlSpec)));
		return UNKNOWN_ACTION_ID;
	}

	public long removeReport(String userId,
							 String spaceId,
							 String reportName) throws RPTException
	{
		IRPTReportManager manager = RPTSystem.getReportManager(spaceId);

		// With no manager for the space there is nothing to remove, and the call returns without
		// error.
		if (manager != null)
		{
			manager.unregisterReport(reportName);
		}
		return UNKNOWN_ACTION_ID;
	}
}
