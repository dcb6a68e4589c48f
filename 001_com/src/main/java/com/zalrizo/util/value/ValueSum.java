/*
 * Keeps a running double sum of the values added and subtracted, and reports it through one reused
 * Value of the constructor's type.
 */
package com.zalrizo.util.value;

public class ValueSum {
    public ValueSum(final int nType) {
        super();

        totalValue = new Value(nType);
    }

    public final void addValue(final Value newValue) {
        total += newValue.doubleValue();
    }

    public final void subtractValue(final Value oldValue) {
        total -= oldValue.doubleValue();
    }

    /**
     * Returns Total value.
     */
    public final Value getTotalValue() {
        // The same object is returned on every call.
        totalValue.setValue(total);
        return totalValue;
    }

    private double total;
    private Value totalValue;
}
