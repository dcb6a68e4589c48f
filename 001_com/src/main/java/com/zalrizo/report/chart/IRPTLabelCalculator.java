/*
 * Computes a text label from a record and a parameter set, and is registered under its own
 * identifier.
 */
package com.zalrizo.report.chart;

import com.zalrizo.report.record.IRPTRecord;

public interface IRPTLabelCalculator extends IRPTLabelCalculatorParameters {

    Object getIdentifier();

    String calculateLabel(IRPTRecord record, IRPTLabelCalculatorParameters parameters);
}
