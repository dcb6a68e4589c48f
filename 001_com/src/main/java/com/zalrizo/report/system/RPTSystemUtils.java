/*
 * Static entry points for callers that work with reports by manager and report name. Report
 * creation, removal and linking look managers up through RPTSystem.getReportManager and then
 * reports by name, turning missing ones into exceptions. Every data request, subscription and
 * unsubscription goes through one shared subscription queue, so listeners added here must be
 * removed here. The table and tree helpers first build a permissioned state query, optionally
 * narrowed by a record context from positional parameters, and then either subscribe the listener
 * or make a one-time state request with it.
 */
package com.zalrizo.report.system;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTReconnectableEventListener;
import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.IRPTReportManager;
import com.zalrizo.report.IRPTReportReference;
import com.zalrizo.report.IRPTReportSpec;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.RPTReportAccessException;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.RPTReportInfo;
import com.zalrizo.report.RPTReportRegistrationException;
import com.zalrizo.report.RPTReportSubscriptionQueue;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTRecordEventContext;
import com.zalrizo.report.table.query.RPTPermissionedTableStateQuery;
import com.zalrizo.report.tree.query.RPTPermissionedLevelNodeRecordsStateQuery;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.report.util.xml.RPTXmlUtilityFunctions;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.xml.XMLData;

/**
 * Utility library class for working with reports.
 */
public class RPTSystemUtils
{
	private RPTSystemUtils () {}

	/**
	 * Single queue shared by every request and subscription method in this class, created once
	 * when the class loads.
	 */
	private static RPTReportSubscriptionQueue subscriptionQueue = new RPTReportSubscriptionQueue("System");

	/** Delegates to {@link com.zalrizo.report.IRPTReportManager#createReport(IRPTReportSpec)} of the appropriate report manager, after getting it from the system.
	 * @see com.zalrizo.report.system.RPTSystem#getReportManager(String) */
	public static final IRPTReport createReport(String reportManagerName, IRPTReportSpec reportSpec) throws RPTAccessException, RPTReportCreationException, RPTReportRegistrationException
	{
		IRPTReportManager manager = RPTSystem.getReportManager(reportManagerName);
		if (manager != null)
		{
			return manager.createReport(reportSpec);
		}
		// Reached only when no manager is registered under the name; the report spec is never
		// looked at.
		throw RPTAccessException.createCannotAccessManager(reportManagerName, null);
	}

	/** Requests the current state of the report through the subscription queue. */
	public static final void requestReportState(String reportManagerName, String reportName, IRPTStateQuery query, IRPTEventListener listener) throws RPTAccessException, RPTIllegalListenerException
	{
		subscriptionQueue.requestReportData(reportManagerName, reportName, query, listener);
	}

	/** Same as {@link #requestReportState(String, String, IRPTStateQuery, IRPTEventListener)}, with errors passed to the given handler. */
	public static final void requestReportState(String reportManagerName, String reportName, IRPTStateQuery query, IRPTEventListener listener, RPTReportSubscriptionQueue.IErrorHandler errorHandler) throws RPTAccessException, RPTIllegalListenerException
	{
		subscriptionQueue.requestReportData(reportManagerName, reportName, query, listener, errorHandler);
	}

	/** Subscribes the listener to the report data through the subscription queue. */
	public static final void addReportListener(String reportManagerName, String reportName, IRPTStateQuery query, IRPTEventListener listener) throws RPTAccessException, RPTIllegalListenerException
	{
		subscriptionQueue.subscribeForReportData(reportManagerName, reportName, query, listener);
	}

	/**
	 * Variant that passes failures from the subscription to the given handler.
	 */
	public static final void addReportListener(String reportManagerName, String reportName, IRPTStateQuery query, IRPTEventListener listener, RPTReportSubscriptionQueue.IErrorHandler errorHandler) throws RPTAccessException, RPTIllegalListenerException
	{
		subscriptionQueue.subscribeForReportData(reportManagerName, reportName, query, listener, errorHandler);
	}

	/** Unsubscribes the listener from the report data through the subscription queue. */
	public static final void removeReportListener(String reportManagerName, String reportName, IRPTEventListener listener) throws RPTAccessException
	{
		subscriptionQueue.unsubscribeFromReportData(reportManagerName, reportName, listener);
	}

	/** Unregisters and disconnects the named report of the given report manager.
	 * @see com.zalrizo.report.system.RPTSystem#getReportManager(String) */
	public static void removeReport(String reportManagerName, String reportName) throws RPTAccessException, RPTIllegalListenerException, RPTReportRegistrationException
	{
		IRPTReportManager manager = RPTSystem.getReportManager(reportManagerName);
		if (manager != null)
		{
			// The manager is checked before the report, so an unknown manager raises
			// RPTAccessException and an unknown report in a known manager raises
			// RPTReportAccessException.
			IRPTReport report = manager.getReport(reportName);
			if (report != null)
			{
				RPTUtilityFunctions.unregisterAndDisconnectReport(manager, report);
			}
			else
			{
				throw new RPTReportAccessException(reportName, reportManagerName);
			}
		}
		else
		{
			throw RPTAccessException.createCannotAccessManager(reportManagerName, null);
		}
	}

	/** Attaches the display report to the source report for the given query.
	 * @see com.zalrizo.report.system.RPTSystem#getReportManager(String) */
	public static void linkReportToSource(String displayName, String displayOriginatorId, String sourceName, String sourceOriginatorId, IRPTStateQuery query) throws RPTAccessException, RPTIllegalListenerException, RPTReportAccessException
	{
		// Managers are looked up by the originator ids, not by report names. If either manager is
		// missing the method returns without linking and without throwing; only a missing display
		// or source report is raised as an exception.
		IRPTReportManager displayReportManager = RPTSystem.getReportManager(displayOriginatorId);
		if (displayReportManager != null)
		{
			IRPTReport displayReport = displayReportManager.getReport(displayName);
			if (displayReport != null)
			{
				IRPTReportManager sourceManager = RPTSystem.getReportManager(sourceOriginatorId);
				if (sourceManager != null)
				{
					IRPTReport sourceReport = sourceManager.getReport(sourceName);
					if (sourceReport != null)
					{
						// The single source is wrapped in a one-element array because the attach
						// helper takes an array of sources.
						RPTUtilityFunctions.attachReportToSources(displayReport, new IRPTReport[]{sourceReport}, query);
					}
					else
					{
						throw new RPTReportAccessException(sourceName, sourceOriginatorId);
					}
				}
			}
			else
			{
				throw new RPTReportAccessException(displayName, displayOriginatorId);
			}
		}
	}

	public static void createAndConnectReport(String requestorOriginatorId, String reportSpec) throws RPTException, RPTAccessException
	{
		// The same string is read twice: once into an element spec and once as XML for the report
		// reference list.
		IRPTElementSpec elementSpec = RPTSystem.convertStringToElementSpec(reportSpec);
		if (elementSpec != null)
		{
			IRPTReportReference[] references = RPTXmlUtilityFunctions.loadReportReferenceList(XMLData.valueOf(reportSpec), false);
			if (references != null)
			{
				// The spec is cast to IRPTReportSpec, so a string describing a non-report element
				// fails here with ClassCastException rather than RPTReportCreationException.
				RPTReportInfo reportInfo = new RPTReportInfo((IRPTReportSpec)elementSpec, references);
				if (reportInfo != null)
				{
					// The requestor id becomes the only entry of the originator array passed on to
					// the create helper.
					RPTUtilityFunctions.createReport(new String[]{ requestorOriginatorId }, reportInfo);
					return;
				}
			}
			// A null reference list and a null element spec both end in the same
			// RPTReportCreationException, with no detail.
			throw new RPTReportCreationException();
		}
		throw new RPTReportCreationException();
	}

	public static void subscribeForTreeReportData(UserTicket userTicket, String reportManagerId, String reportName, String projectionName, String treeStateName, IRPTReconnectableEventListener listener) throws RPTException
	{
		// No parameters, so the query gets no record context.
		subscribeForTreeReportData(userTicket, reportManagerId, reportName, projectionName, treeStateName, null, listener);
	}

	public static void subscribeForTreeReportData(UserTicket userTicket, String reportManagerId, String reportName, String projectionName, String treeStateName, Object[] parameters, IRPTReconnectableEventListener listener) throws RPTException
	{
		addReportListener(reportManagerId, reportName, buildTreeStateQuery(userTicket, reportManagerId, reportName, projectionName, treeStateName, parameters), listener);
	}

	private static IRPTStateQuery buildTreeStateQuery (UserTicket userTicket, String reportManagerId, String reportName, String projectionName, String treeStateName, Object[] parameters)
		throws RPTException
	{
		// Positional parameters narrow the query only when at least one is given; null and an
		// empty array both return the base query unchanged. Otherwise the query is cast to
		// RPTPermissionedLevelNodeRecordsStateQuery to get the tree fields metadata id, the
		// parameters are turned into a record context against it, and a derived query carrying
		// that context replaces the original.
		IRPTStateQuery query = RPTUtilityFunctions.createTreeStateQuery(userTicket, reportManagerId, reportName, projectionName, treeStateName);
		if (parameters != null && parameters.length > 0)
		{
			IRPTRecordContext recordContext = RPTUtilityFunctions
				.createRecordContext(((RPTPermissionedLevelNodeRecordsStateQuery)query).getTreeFieldsMetaDataId(), parameters);
			query = query.deriveWithContext(new RPTRecordEventContext(recordContext));
		}
		return query;
	}

	public static void subscribeForTableReportData(UserTicket userTicket, String reportManagerId, String reportName, String projectionName, IRPTReconnectableEventListener listener) throws RPTException
	{
		subscribeForTableReportData(userTicket, reportManagerId, reportName, projectionName, null, listener);
	}

	public static void subscribeForTableReportData(UserTicket userTicket, String reportManagerId, String reportName, String projectionName, Object[] parameters, IRPTReconnectableEventListener listener) throws RPTException
	{
		// The query is built before subscribing, so a failure while creating it throws
		// RPTException and no listener is added.
		addReportListener(reportManagerId, reportName, buildTableStateQuery(userTicket, reportManagerId, reportName, projectionName, parameters), listener);
	}

	private static IRPTStateQuery buildTableStateQuery (UserTicket userTicket, String reportManagerId, String reportName, String projectionName, Object[] parameters)
		throws RPTException
	{
		// Same shape as the tree builder, but the cast is to RPTPermissionedTableStateQuery and
		// its metadata id is used for the record context.
		IRPTStateQuery query = RPTUtilityFunctions.createTableStateQuery(userTicket, reportManagerId, reportName, projectionName);
		if (parameters != null && parameters.length > 0)
		{
			IRPTRecordContext recordContext = RPTUtilityFunctions
				.createRecordContext(((RPTPermissionedTableStateQuery)query).getMetaDataId(), parameters);
			query = query.deriveWithContext(new RPTRecordEventContext(recordContext));
		}
		return query;
	}


	public static void requestTableReportState(UserTicket userTicket, String reportManagerId, String reportName, String projectionName, Object[] parameters, IRPTReconnectableEventListener listener) throws RPTException
	{
		// Uses the queue's request path instead of its subscribe path, through the overload that
		// passes no error handler.
		requestReportState(reportManagerId, reportName, buildTableStateQuery(userTicket, reportManagerId, reportName, projectionName, parameters),
			listener);
	}

	public static void requestTreeReportState(UserTicket userTicket, String reportManagerId, String reportName, String projectionName, String treeStateName, Object[] parameters, IRPTReconnectableEventListener listener) throws RPTException
	{
		// Tree counterpart of the table request above, building the query with the tree state
		// name.
		requestReportState(reportManagerId, reportName, buildTreeStateQuery(userTicket, reportManagerId, reportName, projectionName, treeStateName, parameters),
			listener);
	}
}
