/*
 * Computes one numeric coordinate from a record and a parameter set, and is registered under its
 * own identifier.
 */
package com.zalrizo.report.chart;

import com.zalrizo.report.record.IRPTRecord;

public interface IRPTCoordinateCalculator extends IRPTCoordinateCalculatorParameters {

    Object getIdentifier();

    double calculateCoordinate(IRPTRecord record, IRPTCoordinateCalculatorParameters parameters);
}
