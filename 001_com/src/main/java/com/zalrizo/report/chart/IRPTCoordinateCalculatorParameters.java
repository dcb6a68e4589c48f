/*
 * Marker type for parameter sets passed to coordinate calculators; it adds no methods.
 */
package com.zalrizo.report.chart;

public interface IRPTCoordinateCalculatorParameters extends IRPTCalculatorParameters {
}
