/*
 * Stands in for a replica of a report. It keeps its own name and a spec fixed at construction, and
 * answers getName, getSpec and getRuntimeInfo locally without reaching the source report. State
 * requests, spec changes and any listener that is not an RPTReportProxy are refused with
 * RPTAccessException. Accepted listeners attach by connecting themselves to this manager and
 * report name. This proxy refuses to connect to, disconnect from or request state from other
 * reports.
 */
package com.zalrizo.report.distribution;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTElementStats;
import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTReportReference;
import com.zalrizo.report.IRPTReportRuntimeInfo;
import com.zalrizo.report.IRPTReportSpec;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.RPTReportRuntimeInfo;
import com.zalrizo.report.distribution.config.IRPTReportProxyConfigProvider;
import com.zalrizo.util.GlobalSystem;

/**
 * This is replicated report proxy.
 * In general it is the same as report proxy, except it caches report spec
 * and accepts only remote listeners.
 */

public class RPTReplicatedReportProxy extends RPTReportProxy {

	/**
	 * getName returns this field, so it must be set before the constructor's log message calls
	 * getName.
	 */
	private String reportName;

	/**
	 * getSpec returns this spec unchanged. It cannot be replaced later, because setSpec always
	 * throws.
	 */
	private IRPTReportSpec reportSpec;

	/**
	 * Creates a replicated report proxy given its name, domain manager name
	 * and cached report spec.
	 */
	public RPTReplicatedReportProxy(String reportName, String domainManagerName,
	                                IRPTReportProxyConfigProvider config, IRPTReportSpec spec)
		throws RPTCannotConnectException {
		// The superclass constructor receives only the manager name and config and may throw
		// RPTCannotConnectException; the report name is stored afterwards.
		super(domainManagerName, config);
		this.reportName = reportName;
		this.reportSpec = spec;

		GlobalSystem.getLogFacility().debug().write(new Object[] {"Replicated report proxy \"",
			getName(), "\" was created on domain manager \"", this.getManagerName(),
			"\""});
	}

	//
	// Implementation of the IRPTReport interface
	//

	public synchronized void requestState(IRPTEventListener listener, IRPTStateQuery stateQuery)
	throws RPTAccessException, RPTIllegalListenerException {
		// This always throws, whatever the listener or query, because state of a replica is to be
		// read locally.
		throw new RPTAccessException(new IllegalStateException("State on \"replica\" report should be gotten only locally"));
	}

	public String getName() {
		return reportName;
	}

	public IRPTReportRuntimeInfo getRuntimeInfo() {
		// A new info object is built on every call. It has a null first argument, a fixed location
		// text, this proxy's manager name as the only entry, and no report references.
		return new RPTReportRuntimeInfo(null,
		                                "Undefined location",
		                                new String[] {getManagerName()},
		                                IRPTReportReference.EMPTY_ARRAY);
	}

	/**
	 * Statistics are not available for replicated reports
	 * @return null
	 */
	public IRPTElementStats getStatistics() throws RPTAccessException {
		// Callers must handle a null result here.
		return null;
	}

	public IRPTElementSpec getSpec() throws RPTAccessException {
		return reportSpec;
	}

	public boolean setSpec(IRPTElementSpec spec) throws  RPTAccessException, RPTElementStructureException {
		throw new RPTAccessException(new UnsupportedOperationException("Spec on \"replica\" report should be changed only locally"));
	}


	//
	// Listener management, only remote listeners are allowed
	//

	public synchronized void removeListener(IRPTEventListener listener) throws RPTAccessException {
		// A null listener fails with IllegalArgumentException; any listener that is not an
		// RPTReportProxy fails with RPTAccessException.
		if (listener == null) {
			throw new IllegalArgumentException("Listener cannot be null");
		}

		if (!(listener instanceof RPTReportProxy)) {
			throw new RPTAccessException(new UnsupportedOperationException("The should be no one local listener for the \"replica\" reports. Only remote listeners are allowed."));
		}

		RPTReportProxy rptReportProxy = (RPTReportProxy) listener;
		// Removal is done by the listener disconnecting itself from this manager and report pair.
		rptReportProxy.disconnectFromReport(getManagerName(), getName());
	}

	public synchronized void addListener(IRPTEventListener listener, IRPTStateQuery query)
			throws RPTAccessException, RPTIllegalListenerException {
		if (listener == null) {
			throw new IllegalArgumentException("Listener cannot be null");
		}

		if (!(listener instanceof RPTReportProxy)) {
			throw new RPTAccessException(new UnsupportedOperationException("The should be no one local listener for the \"replica\" reports. Only remote listeners are allowed."));
		}

		// The cast cannot fail here, because non-proxy listeners were rejected just above.
		addListener((RPTReportProxy)listener, query);
	}

	protected void addListener(RPTReportProxy rptReportProxy, IRPTStateQuery query) throws RPTAccessException,
			RPTIllegalListenerException {
		// If the listener is itself an RPTReplicatedReportProxy, its own connectToReport override
		// throws, so one replica cannot be attached as a listener of another this way.
		rptReportProxy.connectToReport(getManagerName(), getName(), query);
	}


	/**
	 * Connecting to remote report instances is not supported for replicated reports.
	 */
	public void connectToReport(final String anotherManagerName, final String anotherReportName, IRPTStateQuery anotherStateQuery)
			throws RPTAccessException, RPTIllegalListenerException {
		// This throws, as do disconnectFromReport and requestStateFromReport below, so a replica
		// never reaches other report instances through these methods.
		throw new RPTAccessException(new UnsupportedOperationException("Do not have access to remote report instances."));
	}

	public void disconnectFromReport(final String anotherManagerName, final String anotherReportName)
			throws RPTAccessException {
		throw new RPTAccessException(new UnsupportedOperationException("Do not have access to remote report instances."));
	}

	public void requestStateFromReport(final String anotherManagerName, final String anotherReportName,
	                                   IRPTStateQuery anotherStateQuery)
			throws RPTAccessException, RPTIllegalListenerException {
		throw new RPTAccessException(new UnsupportedOperationException("Do not have access to remote report instances."));
	}


}
