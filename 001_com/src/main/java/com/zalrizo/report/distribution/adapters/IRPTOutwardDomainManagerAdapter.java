/*
 * Declares the outward side of a domain manager adapter: creating, looking up and counting
 * reports, registering and unregistering reports, facade reports and assistants, and forwarding
 * state queries. Most calls take a UserTicket and may raise RPTAccessException or
 * RPTSecurityException, and the creation and registration calls add their own checked exceptions.
 * setTransaction hands the adapter an RPTUserTransaction without a ticket.
 */
package com.zalrizo.report.distribution.adapters;

import com.zalrizo.report.IRPTReportSpec;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.RPTReportRegistrationException;
import com.zalrizo.report.RPTSecurityException;
import com.zalrizo.report.distribution.domain.RPTAssistantRegistrationException;
import com.zalrizo.report.distribution.domain.RPTUserTransaction;
import com.zalrizo.util.IMiddlewareAdapter;
import com.zalrizo.util.UserTicket;

public interface IRPTOutwardDomainManagerAdapter extends IMiddlewareAdapter {

	public boolean canCreateReports();

	/**
	 * Creation can fail in four distinct ways (creation, registration, access, security), each
	 * with its own exception type, so callers can tell a failed build from a rejected
	 * registration.
	 */
	public String createReport(IRPTReportSpec reportSpec, UserTicket ticket)
			throws RPTReportCreationException,
			RPTReportRegistrationException, RPTAccessException,
			RPTSecurityException;

	public String getReport(String reportName, UserTicket ticket)
			throws RPTAccessException, RPTSecurityException;

	public int getRegisteredReportCount(UserTicket ticket)
			throws RPTAccessException, RPTSecurityException;

	public String[] getReportNames(UserTicket ticket)
			throws RPTAccessException, RPTSecurityException;

	public String getName();

	/**
	 * Unlike the other ticketed lookups this declares no checked exceptions, so implementations
	 * cannot report access or security failures through a throws clause.
	 */
	public IRPTReportSpec getFacadeReportSpec(String managerReportName,
			UserTicket ticket);

	public boolean isReportRegistered(String reportName, UserTicket ticket)
			throws RPTAccessException, RPTSecurityException;

	/**
	 * Links a report name to a manager report name and an element name, while its counterpart
	 * unregisterReport takes only a facade report name.
	 */
	public void registerReport(String reportName, String managerReportName,
			String elementName, UserTicket ticket)
			throws RPTReportRegistrationException, RPTAccessException,
			RPTSecurityException;

	public void unregisterReport(String facadeReportName, UserTicket ticket)
			throws RPTReportRegistrationException, RPTAccessException,
			RPTSecurityException;

	public void registerFacadeReport(IRPTReportSpec reportSpec,
			String managerReportName, UserTicket ticket)
			throws RPTReportRegistrationException,
			RPTAccessException, RPTSecurityException;

	public void unregisterFacadeReport(String managerReportName,
			UserTicket ticket) throws RPTReportRegistrationException,
			RPTAccessException, RPTSecurityException;

	public void registerAssistant(String reportName, String assistantName,
			UserTicket recipient) throws RPTAssistantRegistrationException,
			RPTAccessException, RPTSecurityException;

	public void unregisterAssistant(String reportName, UserTicket recipient)
			throws RPTAccessException, RPTSecurityException,
			RPTAssistantRegistrationException;

	/**
	 * The query carries no report name here, unlike the report adapter's requestState calls.
	 */
	public void requestState(IRPTStateQuery query, UserTicket ticket)
			throws RPTSecurityException, RPTAccessException;

	/**
	 * Takes no ticket and declares no exceptions; the transaction is handed to the adapter once
	 * instead of being passed with each call.
	 */
	public void setTransaction(RPTUserTransaction transaction);

}
