/*
 * Wraps an RPTFacadeReport and forwards report calls to it, pairing it with the manager name given
 * at construction. Listeners that are RPTReportProxy objects are not registered on the facade;
 * they are asked to connect or disconnect themselves using this proxy's manager name and the
 * facade's report name. All other listeners are added to or removed from the facade report
 * directly. processEvent has an empty body, so events handed to this proxy are discarded.
 */
package com.zalrizo.report.distribution;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTElementStats;
import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.IRPTReportRuntimeInfo;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.facade.RPTFacadeReport;

public class RPTFacadeReportProxy implements IRPTReport {

    private RPTFacadeReport sourceReport;

    private String managerName;

	public RPTFacadeReportProxy(RPTFacadeReport sourceReport, String managerName) {
		this.sourceReport = sourceReport;
		this.managerName = managerName;
	}

	public RPTFacadeReport getSourceReport() {
		return sourceReport;
	}

	public synchronized void requestState(IRPTEventListener listener,
			IRPTStateQuery query) throws RPTAccessException,
			RPTIllegalListenerException {
		sourceReport.requestState(listener, query);
	}

	public IRPTEventContext getEventContext() {
		return sourceReport.getEventContext();
	}

	public String getName() {
		return sourceReport.getName();
	}

	public IRPTReportRuntimeInfo getRuntimeInfo() {
		return sourceReport.getRuntimeInfo();
	}

	public IRPTElementStats getStatistics() throws RPTAccessException {
		return sourceReport.getStatistics();
	}

	public IRPTElementSpec getSpec() throws RPTAccessException {
		return sourceReport.getSpec();
	}

	public boolean setSpec(IRPTElementSpec spec) throws RPTAccessException,
			RPTElementStructureException {
		return sourceReport.setSpec(spec);
	}

	public void processEvent(RPTEvent event) {
	}

	/**
	 * A null listener fails with IllegalArgumentException before the type check. A proxy listener
	 * is told to disconnect itself from this manager and report pair, so the facade is not touched
	 * for it.
	 */
	public synchronized void removeListener(IRPTEventListener listener) throws RPTAccessException {
		if (listener == null) {
			throw new IllegalArgumentException("Listener cannot be null");
		}
		if (!(listener instanceof RPTReportProxy)) {
			sourceReport.removeListener(listener);
		} else {
			RPTReportProxy rptReportProxy = (RPTReportProxy) listener;
			rptReportProxy.disconnectFromReport(this.getManagerName(), this.getName());
		}
	}

	/**
	 * The dispatch matches removeListener. A proxy listener goes through the protected overload,
	 * which a subclass can override to change how remote listeners attach.
	 */
	public synchronized void addListener(IRPTEventListener listener, IRPTStateQuery query)
			throws RPTAccessException, RPTIllegalListenerException {
		if (listener == null) {
			throw new IllegalArgumentException("Listener cannot be null");
		}
		if (!(listener instanceof RPTReportProxy)) {
			sourceReport.addListener(listener, query);
		} else {
			addListener((RPTReportProxy)listener, query);
		}
	}

	protected void addListener(RPTReportProxy rptReportProxy, IRPTStateQuery query) throws RPTAccessException,
			RPTIllegalListenerException {
		// The connection starts from the listener's side, passing this proxy's manager name, the
		// facade's name and the query.
		rptReportProxy.connectToReport(this.getManagerName(), this.getName(), query);
	}

	public String getManagerName() {
		return managerName;
	}
}
