/*
 * Builds one chart point from a record and its already computed coordinates and label.
 */
package com.zalrizo.report.chart;

import com.zalrizo.report.record.IRPTRecord;

public interface IRPTChartPointFactory
{
    IRPTChartPoint createChartPoint(IRPTRecord record, double[] coordinates, Object label);
}
