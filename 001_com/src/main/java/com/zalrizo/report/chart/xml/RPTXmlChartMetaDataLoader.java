/*
 * Plugs chart metadata into the table-like XML metadata loader: it reports the type name Chart and
 * IRPTChartMetaData as its metadata class, and wraps loaded fields metadata in an RPTChartMetaData
 * under the given identifier.
 */
package com.zalrizo.report.chart.xml;

import com.zalrizo.report.chart.IRPTChartMetaData;
import com.zalrizo.report.chart.RPTChartMetaData;
import com.zalrizo.report.util.xml.RPTXmlTableLikeMetaDataLoader;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.metadata.IMetaData;

public class RPTXmlChartMetaDataLoader extends RPTXmlTableLikeMetaDataLoader
{
	public static final String TYPE = "Chart";

	public String getType()
	{
		return TYPE;
	}


	public Class getMetaDataClass()
	{
		return IRPTChartMetaData.class;
	}

	public IMetaData createMetaData(Object identifier, IFieldsMetaData fieldsMetaData)
	{
		return new RPTChartMetaData(identifier, fieldsMetaData);
	}
}
