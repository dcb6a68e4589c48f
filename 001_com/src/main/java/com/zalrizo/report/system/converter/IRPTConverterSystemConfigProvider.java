/*
 * Declares what converter initialization reads from a provider: an optional event converter
 * registry, plus event converters given as a count and access by index.
 */
package com.zalrizo.report.system.converter;

import com.zalrizo.report.converter.IRPTEventConverter;
import com.zalrizo.report.converter.RPTEventConverterRegistry;
import com.zalrizo.report.system.IRPTElementSystemConfigProvider;

public interface IRPTConverterSystemConfigProvider extends IRPTElementSystemConfigProvider
{
	RPTEventConverterRegistry getEventConverterRegistry();
	int getEventConverterCount();
	IRPTEventConverter getEventConverterAt(int i);
}
