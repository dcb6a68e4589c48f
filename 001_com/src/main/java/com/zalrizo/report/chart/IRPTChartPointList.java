package com.zalrizo.report.chart;

/**
 * Indexed view of chart points; despite its name, getCoordinateCount returns the number of points.
 */
public interface IRPTChartPointList
{
    int getCoordinateCount();

    IRPTChartPoint getChartPointAt(int index);
}
