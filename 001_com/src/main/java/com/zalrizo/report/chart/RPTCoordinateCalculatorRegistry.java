/*
 * Process-wide registry of coordinate calculators keyed by identifier. It is held in a static
 * instance that stays null until initialize runs, so getInstance returns null before then. Chart
 * elements look up calculators here by the identifiers in their spec.
 */
package com.zalrizo.report.chart;

import com.zalrizo.report.record.IRPTRecord;

import java.util.HashMap;

public class RPTCoordinateCalculatorRegistry {

    private static RPTCoordinateCalculatorRegistry instance;

    public static void initialize() {
        initialize(new RPTCoordinateCalculatorRegistry());
    }

    /**
     * Only one instance may be installed at a time; call uninitialize first to replace it. Passing
     * null leaves the registry uninitialized.
     */
    public static void initialize(RPTCoordinateCalculatorRegistry instance) {
        if(isInitialized()) {
            throw new IllegalStateException("Already initialized");
        }
        RPTCoordinateCalculatorRegistry.instance = instance;
    }

    public static boolean isInitialized() {
        return (getInstance() != null);
    }

    public static RPTCoordinateCalculatorRegistry getInstance() {
        return instance;
    }

    public static void uninitialize() {
        instance = null;
    }

    private HashMap calculators = new HashMap(11);

    public int getRegisteredCoordinateCalculatorCount() {
        return calculators.size();
    }

    /**
     * Keyed by the calculator's own identifier, so registering a second calculator with the same
     * identifier replaces the first.
     */
    public void registerCoordinateCalculator(IRPTCoordinateCalculator calculator) {
        calculators.put(calculator.getIdentifier(), calculator);
    }

    public void unregisterCoordinateCalculator(IRPTCoordinateCalculator calculator) {
        unregisterCoordinateCalculator((calculator.getIdentifier()));
    }

    public void unregisterCoordinateCalculator(Object calculatorId) {
        calculators.remove(calculatorId);
    }

    /**
     * Checks by identifier only, so any calculator that shares the identifier counts as
     * registered.
     */
    public boolean isCoordinateCalculatorRegistered(IRPTCoordinateCalculator lineRenderer) {
        return calculators.containsKey(lineRenderer.getIdentifier());
    }

    public IRPTCoordinateCalculator getCoordinateCalculator(Object calculatorId) {
        return (IRPTCoordinateCalculator) calculators.get(calculatorId);
    }

    /**
     * An unknown identifier throws IllegalArgumentException instead of returning a default
     * coordinate.
     */
    public double calculateCoordinate(Object calculatorId, IRPTRecord record, IRPTCoordinateCalculatorParameters parameters) {
        IRPTCoordinateCalculator coordinateCalculator = getCoordinateCalculator(calculatorId);
        if(coordinateCalculator == null) {
            throw new IllegalArgumentException("Cannot find calculator with identifier " + calculatorId);
        }

        return coordinateCalculator.calculateCoordinate(record, parameters);
    }
}
