/*
 * Metadata that ties a chart identifier to the field metadata that describes its data.
 */
package com.zalrizo.report.chart;

import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.metadata.IMetaData;

public interface IRPTChartMetaData extends IMetaData
{
    Object getIdentifier();
    IFieldsMetaData getFieldsMetaData();
}
