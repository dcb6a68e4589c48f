/*
 * Gives chain report initialization a provider that can be built from XML like the other element
 * systems, while keeping every setting of its default base provider.
 */
package com.zalrizo.report.system.chainreport.xml;

import com.zalrizo.report.system.RPTDefaultElementSystemConfigProvider;
import com.zalrizo.report.system.chainreport.IRPTChainReportSystemConfigProvider;
import com.zalrizo.util.xml.XMLData;

public class RPTXmlChainReportSystemConfigProvider extends RPTDefaultElementSystemConfigProvider
                                                   implements IRPTChainReportSystemConfigProvider
{
	public RPTXmlChainReportSystemConfigProvider(XMLData xml)
	{
		// No settings are read from the configuration
	}
}
