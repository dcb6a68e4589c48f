/*
 * Provides time-series configuration whose metadata list comes from the global MetaDataRegistry,
 * as every identifier registered for the time-series metadata class. Constructors accept a
 * resource name or parsed XML, prefer a TimeSeriesSystem section when one is present, and then
 * fill the identifier array. Lookups resolve each identifier through the registry at call time.
 */
package com.zalrizo.report.system.timeseries.xml;

import com.zalrizo.report.RPTBadClassException;
import com.zalrizo.report.RPTBadResourceException;
import com.zalrizo.report.RPTConfigurationException;
import com.zalrizo.report.system.RPTDefaultElementSystemConfigProvider;
import com.zalrizo.report.system.timeseries.IRPTTimeSeriesSystemConfigProvider;
import com.zalrizo.report.timeseries.IRPTTimeSeriesMetaData;
import com.zalrizo.report.util.xml.RPTXmlUtilityFunctions;
import com.zalrizo.util.metadata.MetaDataRegistry;
import com.zalrizo.util.xml.XMLData;

public class RPTXmlTimeSeriesSystemConfigProvider extends RPTDefaultElementSystemConfigProvider implements IRPTTimeSeriesSystemConfigProvider {

	protected static final String ELEMENT_TIMESERIES_SYSTEM = "TimeSeriesSystem";

	/**
	 * Stays null with the no-argument constructor, in which case the count is 0 and every lookup
	 * yields null.
	 */
	private Object[] timeSeriesMetaDataIds;

	public RPTXmlTimeSeriesSystemConfigProvider() {
	}

	public RPTXmlTimeSeriesSystemConfigProvider(String resourceName) throws RPTConfigurationException, RPTBadClassException, RPTBadResourceException {
		this(RPTXmlUtilityFunctions.createXmlDataFromResource(resourceName));
	}

	public RPTXmlTimeSeriesSystemConfigProvider(XMLData xmlData) throws RPTConfigurationException, RPTBadClassException, RPTBadResourceException {
		if (xmlData == null) {
			throw new RPTConfigurationException(ELEMENT_TIMESERIES_SYSTEM);
		}
		XMLData subData = xmlData.getDocumentPart(ELEMENT_TIMESERIES_SYSTEM);
		initTimeSeriesMetaDatas((subData != null) ? subData : xmlData);
	}

	protected void initTimeSeriesMetaDatas(XMLData xmlData) throws RPTConfigurationException {
		this.timeSeriesMetaDataIds = MetaDataRegistry.getInstance().getAllMetaDataIdentifiersByClass(IRPTTimeSeriesMetaData.class);
	}

	public int getTimeSeriesMetaDataCount() {
		return (timeSeriesMetaDataIds != null) ? timeSeriesMetaDataIds.length : 0;
	}

	/**
	 * An index at or past the count gives null; with three identifiers, index 3 returns null while
	 * index 2 is fetched from the registry.
	 */
	public IRPTTimeSeriesMetaData getTimeSeriesMetaDataAt(int i) {
		return (timeSeriesMetaDataIds != null && timeSeriesMetaDataIds.length > i) ? (IRPTTimeSeriesMetaData) MetaDataRegistry.getInstance()
				.getMetaData(timeSeriesMetaDataIds[i]) : null;
	}

}
