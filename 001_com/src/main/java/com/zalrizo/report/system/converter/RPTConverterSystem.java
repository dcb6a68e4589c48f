/*
 * Sets up the event converter registry from an optional provider, exposes registration on it, and
 * registers the converter element factory with RPTSystem. initialize runs once until uninitialize
 * drops the registry and clears the flag; a second call before that throws.
 */
package com.zalrizo.report.system.converter;

import com.zalrizo.report.converter.IRPTEventConverter;
import com.zalrizo.report.converter.RPTEventConverterElement;
import com.zalrizo.report.converter.RPTEventConverterRegistry;
import com.zalrizo.report.system.IRPTElementSystemConfigProvider;
import com.zalrizo.report.system.RPTSystem;

public class RPTConverterSystem
{
	private RPTConverterSystem(){}
	
	public static void intitialize()
	{
		initialize((IRPTConverterSystemConfigProvider)null);
	}
	
	public static void initialize(IRPTElementSystemConfigProvider provider)
	{
		// A provider of another kind, or null, is treated as null, which gives the default
		// registry and no extra converters.
		initialize((provider instanceof IRPTConverterSystemConfigProvider) ? (IRPTConverterSystemConfigProvider)provider : (IRPTConverterSystemConfigProvider)null);
	}
	
	public static void initialize(IRPTConverterSystemConfigProvider provider)
	{
		if (isInitialized()) throw new IllegalStateException("Already initialized");
		if ((provider == null) || (provider.getEventConverterRegistry() == null))
			RPTEventConverterRegistry.initialize();
		else
			RPTEventConverterRegistry.initialize(provider.getEventConverterRegistry());
		if (provider != null)
		{
			// The count is read again on each pass, and converters are added in index order to the
			// registry that was just installed.
			for (int i=0;i<provider.getEventConverterCount();i++)
				RPTEventConverterRegistry.getInstance().registerConverter(provider.getEventConverterAt(i));
		}
		initialized = true;
	}
	
	public static void uninitialize()
	{
		RPTEventConverterRegistry.uninitialize();
		initialized = false;
	}
	
	public static void registerEventConverter(IRPTEventConverter converter)
	{
		// Goes to the registry from getInstance, the one initialize installed, so it belongs after
		// initialize.
		RPTEventConverterRegistry.getInstance().registerConverter(converter);
	}
	
	public static void unregisterEventConverter(Object converterId)
	{
		RPTEventConverterRegistry.getInstance().unregisterConverter(converterId);
	}
	
	public static boolean isInitialized()
	{
		return initialized;
	}
	
	public static void install()
	{
		RPTSystem.registerElementFactory(RPTEventConverterElement.getDefaultElementCreator());
	}
	
	private static boolean initialized = false;
}
