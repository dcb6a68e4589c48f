package com.zalrizo.report.chart;

/**
 * Indexed view of chart points; getChartPointCount returns the number of points.
 */
public interface IRPTChartPointList
{
    int getChartPointCount();

    IRPTChartPoint getChartPointAt(int index);
}
