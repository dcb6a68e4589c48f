/*
 * Auditor configuration with no settings beyond the base; it creates DefaultAuditor instances.
 */
package com.zalrizo.util.audit.defaults;

import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.util.audit.AuditorConfigSpecBase;
import com.zalrizo.util.audit.IAuditor;
import com.zalrizo.util.xml.XMLData;

public class DefaultAuditorConfigSpec
	extends AuditorConfigSpecBase
{

	public DefaultAuditorConfigSpec()
	{
	}

	public DefaultAuditorConfigSpec(XMLData xmlData)
	{
		super(xmlData);
	}

	protected DefaultAuditorConfigSpec(DefaultAuditorConfigSpec origin)
	{
		super(origin);
	}

	public IAuditor createAuditor()
		throws RPTElementStructureException, RPTAccessException
	{
		// Each auditor is built from a fresh clone made by the copy constructor, so it does not
		// share this spec object.
		return new DefaultAuditor((DefaultAuditorConfigSpec)clone());
	}

	public Object clone()
	{
		return new DefaultAuditorConfigSpec(this);
	}
}
