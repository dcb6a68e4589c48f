/*
 * Plugs time-series metadata into the table-like XML loader. It reports the type name Time-series,
 * declares IRPTTimeSeriesMetaData as its metadata class and turns each loaded id and
 * fields-metadata pair into an RPTTimeSeriesMetaData.
 */
package com.zalrizo.report.timeseries.xml;

import com.zalrizo.report.timeseries.IRPTTimeSeriesMetaData;
import com.zalrizo.report.timeseries.RPTTimeSeriesMetaData;
import com.zalrizo.report.util.xml.RPTXmlTableLikeMetaDataLoader;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.metadata.IMetaData;

/**
 * Specific loader for Time-series metadata type.
 * 
 */
public class RPTXmlTimeSeriesMetaDataLoader extends RPTXmlTableLikeMetaDataLoader
{
    public static final String TYPE = "Time-series"; 
    
    public String getType()
    {
        return TYPE;
    }

    
    @Override
    public Class getMetaDataClass()
    {
        return IRPTTimeSeriesMetaData.class;
    }

    @Override
    public IMetaData createMetaData(Object id, IFieldsMetaData meta)
    {
        return new RPTTimeSeriesMetaData(id, meta);
    }
}
