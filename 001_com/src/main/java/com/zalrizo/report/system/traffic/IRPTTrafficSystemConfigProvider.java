/*
 * Extends the element configuration with an optional event-to-string converter registry and an
 * indexed list of converters to register into it.
 */
package com.zalrizo.report.system.traffic;

import com.zalrizo.report.system.IRPTElementSystemConfigProvider;
import com.zalrizo.report.traffic.IRPTEventToStringConverter;
import com.zalrizo.report.traffic.RPTEventToStringConverterRegistry;

public interface IRPTTrafficSystemConfigProvider extends IRPTElementSystemConfigProvider {
	
	/**
	 * A null result makes the traffic system use its default registry.
	 */
	public RPTEventToStringConverterRegistry getEventToStringConverterRegistry();
	
	public int getEventToStringConverterCount();
	public IRPTEventToStringConverter getEventToStringConverterAt(int i);	

}
