/*
 * Attaches a calculation to the calculator that supplies its sample count.
 */
package com.zalrizo.util.math;

/**
 * Default implementation of <code>ICalculation</code>.
 *
 */
public abstract class BaseCalculation implements ICalculation {

    protected ICalculator calculator_;

    @Override
    public void setCalculator(ICalculator calculator) {
        calculator_ = calculator;
    }

    @Override
    public ICalculator getCalculator() {
        return calculator_;
    }

    /**
     * Throws NullPointerException when no calculator is attached, as after removal from a
     * calculator.
     */
    protected int getSampleCount() {
        return calculator_.getSampleCount();
    }
}
