/*
 * Read access to an ordered parameter set, with identifiers read by index and values read by
 * identifier.
 */
package com.zalrizo.report.chart;

public interface IRPTCalculatorParameters {

    int getParameterCount();

    Object getParameterIdentifierAt(int index);

    Object getParameterValue(Object identifier);
}
