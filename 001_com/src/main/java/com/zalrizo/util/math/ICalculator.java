package com.zalrizo.util.math;

/**
 * A calculator is a container for calculations, on its own, 
 * it has no calculations to run. 
 *
 */
public interface ICalculator {

    /**
     * Triggers all child calculations.
     */
    public void calculate();

    /**
     * Determines whether child calculations have any samples.
     *
     * @return whether the calculations have any samples.
     */
    public boolean isEmpty();

    /**
     * Gets the number of samples processed by the calculations.
     *
     * @return The number of samples.
     */
    public int getSampleCount();

    /**
     * Initializes all child calculations.
     */
    public void reset();

    /**
     * Adds a calculation to the calculator.
     *
     * @param key An identifier, any <code>Object</code> can be used. 
     *     
     * @param calculation The calculation to add. 
     * @return The previous calculation associated with entry.
     */
    public ICalculation add(Object key, ICalculation calculation);

    /**
     * Gets a calculation within the calculator.
     *
     * @param key The same identifier used when adding the calculation.
     * @return The calculation.
     */
    public ICalculation get(Object key);

    /**
     * Removes a calculation from the calculator.
     *
     * @param key The same identifier used when adding the calculation.
     * @return The calculation that was removed.
     */
    public ICalculation remove(Object key);
}
