/*
 * Acts as the report manager proxy for a replicated domain manager. It cannot create reports;
 * calls to createReport always throw. It builds RPTReplicatedReportProxy objects for remote
 * reports, giving each a spec fetched through the outward adapter. Its outward adapter comes from
 * the replicated factory method. Its inward event listener passes events on only while no domain
 * registry is set.
 */
package com.zalrizo.report.distribution;

import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.IRPTReportSpec;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.RPTReportRegistrationException;
import com.zalrizo.report.RPTSecurityException;
import com.zalrizo.report.distribution.adapters.IRPTOutwardDomainManagerAdapter;
import com.zalrizo.report.distribution.adapters.IRPTOutwardReplicatedDomainManagerAdapter;
import com.zalrizo.report.distribution.config.IRPTReportManagerProxyConfigProvider;
import com.zalrizo.report.distribution.domain.IRPTDomainReportRegistry;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.configprovider.OutwardAdapterConfigProvider;

public class RPTReplicatedReportManagerProxy extends RPTReportManagerProxy {

	public RPTReplicatedReportManagerProxy(IRPTReportManagerProxyConfigProvider config) throws RPTCannotConnectException
	{
		super(config);
	}

	public RPTReplicatedReportManagerProxy(IRPTReportManagerProxyConfigProvider config,
	                                       IRPTDomainReportRegistry reportRegistry)
		throws RPTCannotConnectException {
		super(config, reportRegistry);
	}

	public synchronized IRPTReport createReport(IRPTReportSpec spec)
	                       throws RPTReportCreationException, RPTReportRegistrationException {

		throw RPTReportCreationException.createReplicatedManagerCannotCreateReports();
	}

	protected IRPTReport createReportByAccessInfo(String reportName, String accessInfo) throws RPTCannotConnectException {
		IRPTReport result = null;
		try {
			// The cast holds only if domainReportManager_ implements
			// IRPTOutwardReplicatedDomainManagerAdapter; otherwise a ClassCastException escapes.
			// The spec is fetched with the current user ticket.
			IRPTReportSpec spec = ((IRPTOutwardReplicatedDomainManagerAdapter) domainReportManager_).getReportSpec(reportName, GlobalSystem.getUserTicket());
			result = new RPTReplicatedReportProxy(reportName, getName(),
				config_.getReportProxyConfig(),
				spec);
		} catch (RPTSecurityException e) {
			// Security and access failures are both rethrown as RPTCannotConnectException, so
			// callers see one connection failure type.
			throw new RPTCannotConnectException(e);
		} catch (RPTAccessException e) {
			throw new RPTCannotConnectException(e);
		}
		return result;
	}

	public IRPTOutwardDomainManagerAdapter createOutwardDomainManagerAdapter(OutwardAdapterConfigProvider config)
		throws RPTCannotConnectException {
		return RPTAdaptersFactory.
			createOutwardReplicatedDomainReportManagerAdapter(config);
	}

	protected IRPTEventListener createInwardAdapterEventListener() {
		return new EventListener() {

			// Events reach the inherited EventListener handling only when domainRegistry_ is null.
			// Once a domain registry is present, this listener drops every inward event.
			public void processEvent(RPTEvent event) {
				if (domainRegistry_ == null) {
					super.processEvent(event);
				}
			}
		};
	}

}
