package com.zalrizo.report.system.chainreport;

import com.zalrizo.report.system.IRPTElementSystemConfigProvider;

/**
 * The interface for system configuration, which
 * is used by reporting system for chain report elements
 * initialization. The object, which implements this interface
 * could be passed to <code>RPTChainReportSystem.initialize</code>
 * call for the specifying configuration for chain report element.
 * 
 * @see RPTChainReportSystem
 *
 */
public interface IRPTChainReportSystemConfigProvider extends IRPTElementSystemConfigProvider
{
}
