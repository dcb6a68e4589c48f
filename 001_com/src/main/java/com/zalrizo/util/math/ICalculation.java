package com.zalrizo.util.math;

/**
 * A calculation is a bean with one or more fields that are the
 * calculation's representation. 
 *
 */
public interface ICalculation {

    /**
     * Sets the calculation's parent.
     *
     * @param calculator The calculation parent.
     */
    public void setCalculator(ICalculator calculator);

    /**
     * Gets the calculation's parent.
     *
     * @return The calculation parent.
     */
    public ICalculator getCalculator();

    /**
     * Initializes the calculation.
     */
    public void reset();
}
