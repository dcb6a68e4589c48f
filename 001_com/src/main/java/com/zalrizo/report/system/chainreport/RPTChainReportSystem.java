/*
 * Tracks whether chain report support has been set up and registers its element factory and spec
 * converter with RPTSystem. Initialization reads nothing from the provider; it only rejects a
 * second call and sets a flag, which uninitialize clears. install does not depend on the flag.
 */
package com.zalrizo.report.system.chainreport;

import com.zalrizo.report.chainreport.RPTChainReport;
import com.zalrizo.report.chainreport.xml.RPTChainReportSpecToStringConverter;
import com.zalrizo.report.system.IRPTElementSystemConfigProvider;
import com.zalrizo.report.system.RPTSystem;

public class RPTChainReportSystem
{
	private RPTChainReportSystem(){}
	
	public static void intitialize()
	{
		initialize((IRPTChainReportSystemConfigProvider)null);
	}
	
	public static void initialize(IRPTElementSystemConfigProvider config)
	{
		// Any provider that is not a chain report provider, including null, is passed on as null.
		initialize((config instanceof IRPTChainReportSystemConfigProvider) ? (IRPTChainReportSystemConfigProvider)config : (IRPTChainReportSystemConfigProvider)null);
	}
	
	public static void initialize(IRPTChainReportSystemConfigProvider config)
	{
		if (isInitialized()) throw new IllegalStateException("Already initialized");
		initialized = true;
	}
	
	public static void uninitialize()
	{
		initialized = false;
	}
	
	public static void install()
	{
		RPTSystem.registerElementFactory(RPTChainReport.getDefaultElementCreator());
		RPTSystem.registerElementSpecConverter(new RPTChainReportSpecToStringConverter());
	}
	
	public static boolean isInitialized()
	{
		return initialized;
	}
	
	private static boolean initialized = false;
}
