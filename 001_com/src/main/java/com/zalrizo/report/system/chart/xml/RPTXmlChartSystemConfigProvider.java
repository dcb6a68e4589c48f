/*
 * Builds the chart system configuration from XML for RPTChartSystem.initialize. The constructor
 * resolves the ChartSystem part, then fills the coordinate calculators and after that the chart
 * metadata identifiers through two overridable steps. The identifiers are captured at
 * construction, but the metadata objects are fetched from MetaDataRegistry only when requested by
 * index. Since no registry is supplied, the chart system uses its default coordinate registry.
 */
package com.zalrizo.report.system.chart.xml;

import com.zalrizo.report.RPTBadClassException;
import com.zalrizo.report.RPTBadResourceException;
import com.zalrizo.report.RPTConfigurationException;
import com.zalrizo.report.chart.IRPTChartMetaData;
import com.zalrizo.report.chart.IRPTCoordinateCalculator;
import com.zalrizo.report.chart.RPTCoordinateCalculatorRegistry;
import com.zalrizo.report.chart.calculators.RPTFieldValueCalculator;
import com.zalrizo.report.system.RPTDefaultElementSystemConfigProvider;
import com.zalrizo.report.system.chart.IRPTChartSystemConfigProvider;
import com.zalrizo.report.util.xml.RPTXmlUtilityFunctions;
import com.zalrizo.util.metadata.MetaDataRegistry;
import com.zalrizo.util.xml.XMLData;

/**
 * The ready-to-use and configurable through XML definition
 * file configuration provider for chart reports.
 * 
 * Its simplest configuration may be just as follows:
 * 
 * <pre>
 * &lt;ChartSystem&gt;
 * &lt;/ChartSystem&gt;
 * </pre>
 * 
 * in which case all the default settings will be used.
 */
public class RPTXmlChartSystemConfigProvider extends RPTDefaultElementSystemConfigProvider 
                                              implements IRPTChartSystemConfigProvider
{
	protected static final String ELEMENT_CHART_SYSTEM = "ChartSystem";
	
	public RPTXmlChartSystemConfigProvider()
	{
	}
	
	public RPTXmlChartSystemConfigProvider(String resourceName)
		throws RPTConfigurationException, RPTBadClassException, RPTBadResourceException
	{
		this(RPTXmlUtilityFunctions.createXmlDataFromResource(resourceName));
	}
	
	public RPTXmlChartSystemConfigProvider(XMLData input)
		throws RPTConfigurationException, RPTBadClassException, RPTBadResourceException
	{
		super();
		if (input == null) throw new RPTConfigurationException(ELEMENT_CHART_SYSTEM);
		XMLData config = input.getDocumentPart(ELEMENT_CHART_SYSTEM);
		// When no ChartSystem part is found, the given data itself is used, so a differently named
		// root still yields the default settings.
		if (config == null) config = input;
		// Both steps are called from the constructor, so an override runs before any subclass
		// field initializers.
		initCalculators(config);
		initChartMetaDatas(config);
	}
	
	protected void initCalculators(XMLData input)
		throws RPTConfigurationException, RPTBadResourceException, RPTBadClassException
	{
		// The input is not consulted; the result is always a single RPTFieldValueCalculator,
		// giving a count of 1.
		coordinateCalculators = new IRPTCoordinateCalculator[1];
		coordinateCalculators[0] = new RPTFieldValueCalculator();
	}
	
	protected void initChartMetaDatas(XMLData input)
		throws RPTConfigurationException
	{
		// Takes a snapshot of the identifiers registered for IRPTChartMetaData at construction, so
		// metadata registered later is not seen by this provider.
		chartMetaDataIds = MetaDataRegistry.getInstance().getAllMetaDataIdentifiersByClass(IRPTChartMetaData.class);
	}
	
	public RPTCoordinateCalculatorRegistry getCoordinateCalculatorRegistry() {return null;}
	public int getCoordinateCalculatorCount() {return coordinateCalculators.length;}
	public IRPTCoordinateCalculator getCoordinateCalculatorAt(int i) {return coordinateCalculators[i];}
	public int getChartMetaDataCount() {return chartMetaDataIds != null ? chartMetaDataIds.length : 0;}
	/**
	 * An index at or beyond the count, or a missing identifier array, yields null.
	 */
	public IRPTChartMetaData getChartMetaDataAt(int i) {return chartMetaDataIds != null && chartMetaDataIds.length > i ? (IRPTChartMetaData)MetaDataRegistry.getInstance().getMetaData(chartMetaDataIds[i]) : null;}
	
	private IRPTCoordinateCalculator[] coordinateCalculators;
	private Object[] chartMetaDataIds;
}
