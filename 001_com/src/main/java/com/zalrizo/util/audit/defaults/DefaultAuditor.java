/*
 * Auditor that logs each record as its text representation at info level, keeping its own typed
 * reference to the config spec alongside the base class.
 */
package com.zalrizo.util.audit.defaults;

import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.audit.AuditorBase;
import com.zalrizo.util.audit.IAuditorConfigSpec;

public class DefaultAuditor
	extends AuditorBase
{

	protected DefaultAuditorConfigSpec	configSpec_;

	protected DefaultAuditor(DefaultAuditorConfigSpec configSpec)
		throws RPTElementStructureException, RPTAccessException
	{
		super(configSpec);
		configSpec_ = configSpec;
	}

	protected IAuditorConfigSpec getAuditorConfigSpec()
	{
		return configSpec_;
	}

	protected void setAuditorConfigSpec(IAuditorConfigSpec configSpec)
	{
		// Any spec that is not a DefaultAuditorConfigSpec fails this cast with a
		// ClassCastException.
		configSpec_ = (DefaultAuditorConfigSpec)configSpec;
	}

	protected void logRecord(IRPTRecord record)
	{
		// With no logging facility the record is dropped without output.
		if (null != getLoggingFacility())
			getLoggingFacility().info().write(RPTUtilityFunctions.generateRecordTextRepresentation(record));
	}
}
