/*
 * Sets up and tears down the chart calculator registries and registers chart element support with
 * RPTSystem. initialize first checks the provider's additional-initialization flag against the
 * current state. On a full setup it creates the coordinate and label calculator registries, and
 * for any non-null provider it adds that provider's coordinate calculators to the coordinate
 * registry. uninitialize drops both registries and clears the flag, which allows a fresh full
 * initialize.
 */
package com.zalrizo.report.system.chart;

import com.zalrizo.report.chart.RPTChartElement;
import com.zalrizo.report.chart.RPTCoordinateCalculatorRegistry;
import com.zalrizo.report.chart.RPTLabelCalculatorRegistry;
import com.zalrizo.report.chart.calculators.RPTTemplateLabelCalculator;
import com.zalrizo.report.chart.xml.RPTChartElementSpecToStringConverter;
import com.zalrizo.report.chart.xml.RPTChartMetaDataSerializer;
import com.zalrizo.report.system.IRPTElementSystemConfigProvider;
import com.zalrizo.report.system.RPTSystem;
import com.zalrizo.util.SerializerRegistry;

/**
 * The static reporting system, which
 * provides inititialization functions for chart report elements.
 * 
 * @see IRPTChartSystemConfigProvider
 *
 */
public class RPTChartSystem
{
	private RPTChartSystem(){}
	
	public static void intitialize()
	{
		initialize((IRPTChartSystemConfigProvider)null);
	}
	
	public static void initialize(IRPTElementSystemConfigProvider provider)
	{
		// A non-chart provider, or null, becomes null, which means a full setup with default
		// registries.
		initialize((provider instanceof IRPTChartSystemConfigProvider) ? (IRPTChartSystemConfigProvider)provider : (IRPTChartSystemConfigProvider)null);
	}
	
	public static void initialize(IRPTChartSystemConfigProvider provider)
	{
		// Two combinations are allowed: not initialized with a null or normal provider, which
		// gives a full setup, or initialized with an additional provider, which adds calculators
		// to the existing registry. The other two combinations throw.
		if ( (isInitialized()) && ((provider == null) || (!provider.isAdditionalInitialization())) )
	 		throw new IllegalStateException("Already initialized");
		if ( (!isInitialized()) && (provider != null) && (provider.isAdditionalInitialization()) ) 
			throw new IllegalStateException("Should be initialized before additional initialization");
		if ((provider == null) || (!provider.isAdditionalInitialization()))
		{			
			// A provider that returns null here gets the default registry, the same as having no
			// provider.
			if ((provider == null) || (provider.getCoordinateCalculatorRegistry() == null))
				RPTCoordinateCalculatorRegistry.initialize();
			else
				RPTCoordinateCalculatorRegistry.initialize(provider.getCoordinateCalculatorRegistry());
			RPTLabelCalculatorRegistry.initialize();
			RPTLabelCalculatorRegistry.getInstance().registerLabelCalculator(new RPTTemplateLabelCalculator());
		}
		if (provider != null)
		{
			int count = provider.getCoordinateCalculatorCount();
			for (int i=0;i<count;i++)
				RPTCoordinateCalculatorRegistry.getInstance().registerCoordinateCalculator(provider.getCoordinateCalculatorAt(i));
		}
		initialized = true;
	}
	
	public static void uninitialize()
	{
		RPTLabelCalculatorRegistry.uninitialize();
		RPTCoordinateCalculatorRegistry.uninitialize();
		initialized = false;
	}
	
	public static boolean isInitialized()
	{
		return initialized;
	}
	
	public static void install()
	{
		SerializerRegistry.getInstance().registerSerializer(new RPTChartMetaDataSerializer());
		RPTSystem.registerElementFactory(RPTChartElement.getDefaultElementCreator());
		RPTSystem.registerElementSpecConverter(new RPTChartElementSpecToStringConverter());
	}
	
	private static boolean initialized = false;
}
