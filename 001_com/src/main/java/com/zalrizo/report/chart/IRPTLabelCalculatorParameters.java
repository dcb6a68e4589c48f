/*
 * Marker type for parameter sets passed to label calculators; it adds no methods.
 */
package com.zalrizo.report.chart;

public interface IRPTLabelCalculatorParameters extends IRPTCalculatorParameters {
}
