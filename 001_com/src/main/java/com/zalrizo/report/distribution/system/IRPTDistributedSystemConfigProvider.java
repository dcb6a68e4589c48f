/*
 * Extends the system configuration provider so callers can list domain report manager names and
 * fetch one manager by name.
 */
package com.zalrizo.report.distribution.system;

import com.zalrizo.report.distribution.domain.IRPTDomainReportManager;
import com.zalrizo.report.system.IRPTSystemConfigProvider;

public interface IRPTDistributedSystemConfigProvider extends IRPTSystemConfigProvider
{
	public String[] getDomainReportManagerNames();
	public IRPTDomainReportManager getDomainReportManager(String name);

}
