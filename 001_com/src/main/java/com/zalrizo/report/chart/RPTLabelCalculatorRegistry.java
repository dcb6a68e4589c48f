/*
 * Process-wide registry of label calculators keyed by identifier, held in a static instance that
 * stays null until initialize runs. Chart elements consult it only when their spec names a label
 * calculator.
 */
package com.zalrizo.report.chart;

import com.zalrizo.report.record.IRPTRecord;

import java.util.HashMap;

public class RPTLabelCalculatorRegistry {

    private static RPTLabelCalculatorRegistry instance;

    public static void initialize() {
        initialize(new RPTLabelCalculatorRegistry());
    }

    /**
     * Throws if an instance is already installed; uninitialize clears it so another can be set. A
     * null argument leaves the registry uninitialized.
     */
    public static void initialize(RPTLabelCalculatorRegistry instance) {
        if(isInitialized()) {
            throw new IllegalStateException("Already initialized");
        }
        RPTLabelCalculatorRegistry.instance = instance;
    }

    public static boolean isInitialized() {
        return (getInstance() != null);
    }

    public static RPTLabelCalculatorRegistry getInstance() {
        return instance;
    }

    public static void uninitialize() {
        instance = null;
    }

    private HashMap calculators = new HashMap(11);

    public int getRegisteredLabelCalculatorCount() {
        return calculators.size();
    }

    /**
     * A calculator whose identifier is already present replaces the earlier one.
     */
    public void registerLabelCalculator(IRPTLabelCalculator calculator) {
        calculators.put(calculator.getIdentifier(), calculator);
    }

    public void unregisterLabelCalculator(IRPTLabelCalculator calculator) {
        unregisterLabelCalculator((calculator.getIdentifier()));
    }

    public void unregisterLabelCalculator(Object calculatorId) {
        calculators.remove(calculatorId);
    }

    /**
     * Compares identifiers only, not calculator objects.
     */
    public boolean isLabelCalculatorRegistered(IRPTLabelCalculator lineRenderer) {
        return calculators.containsKey(lineRenderer.getIdentifier());
    }

    public IRPTLabelCalculator getLabelCalculator(Object calculatorId) {
        return (IRPTLabelCalculator) calculators.get(calculatorId);
    }

    /**
     * An unknown identifier throws IllegalArgumentException instead of yielding a null label.
     */
    public String calculateLabel(Object calculatorId, IRPTRecord record, IRPTLabelCalculatorParameters parameters) {
        IRPTLabelCalculator labelCalculator = getLabelCalculator(calculatorId);
        if(labelCalculator == null) {
            throw new IllegalArgumentException("Cannot find calculator with identifier " + calculatorId);
        }

        return labelCalculator.calculateLabel(record, parameters);
    }
}
