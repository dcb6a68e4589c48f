/*
 * One chart point: its identifier, indexed numeric coordinates, a label, and parameters listed by
 * index and read by identifier.
 */
package com.zalrizo.report.chart;

public interface IRPTChartPoint
{
    Object getIdentifier();

    int getCoordinateCount();
    double getCoordinateValueAt(int index);
    Object getLabel();

    int getParameterCount();
    Object getParameterIdentifierAt(int index);
    Object getParameterValue(Object identifier);
}
