/*
 * Stores calculations both in a map under caller-chosen keys and in a list in the order they were
 * added. add attaches each calculation to this calculator, and when a key is replaced or removed
 * the old calculation is taken out of the list and detached by rmvFromList. reset walks the list,
 * so every attached calculation is reset.
 */
package com.zalrizo.util.math;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Default implementation of <code>ICalculator</code>.
 *
 */
public abstract class BaseCalculator implements ICalculator {

    protected Map<Object, ICalculation> calculationsMap_ 
        = new HashMap<Object, ICalculation>();
    protected List<ICalculation> calculationsList_ 
        = new ArrayList<ICalculation>();

    @Override
    public void reset() {
        for (ICalculation calculation : calculationsList_) {
            calculation.reset();
        }
    }

    @Override
    public ICalculation add(Object key, ICalculation calculation) {
        calculation.setCalculator(this);
        // put returns the calculation previously mapped to this key, or null if there was none;
        // rmvFromList passes that null straight through, so a new key returns null.
        ICalculation oldCalculation = rmvFromList(
            calculationsMap_.put(key, calculation));
        calculationsList_.add(calculation);
        return oldCalculation;
    }

    @Override
    public ICalculation get(Object key) {
        return calculationsMap_.get(key);
    }

    @Override
    public ICalculation remove(Object key) {
        return rmvFromList(calculationsMap_.remove(key));
    }

    protected ICalculation rmvFromList(ICalculation calculation) {
        if (null != calculation) {
            // Matches by identity and searches from the end, removing only the first occurrence
            // found even if the same instance sits in the list more than once.
            for (int i = calculationsList_.size() - 1; 0 <= i; i--) {
                if (calculation == calculationsList_.get(i)) {
                    ICalculation calculation2 = calculationsList_.remove(i);
                    if (null != calculation2) {
                        // Clearing the parent marks the calculation as no longer attached; its
                        // getSampleCount then fails.
                        calculation2.setCalculator(null);
                    }
                    return calculation2;
                }
            }
        }
        return null;
    }
}
