/*
 * Adds one lookup to the outward domain manager adapter that returns a report's IRPTReportSpec by
 * name, taking a UserTicket.
 */
package com.zalrizo.report.distribution.adapters;

import com.zalrizo.report.IRPTReportSpec;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTSecurityException;
import com.zalrizo.util.UserTicket;

public interface IRPTOutwardReplicatedDomainManagerAdapter extends IRPTOutwardDomainManagerAdapter {

	public IRPTReportSpec getReportSpec(String name, UserTicket userTicket) throws RPTAccessException, RPTSecurityException;
}
