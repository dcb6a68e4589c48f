package com.zalrizo.util.value;

/**
 * Simple math operations against Value object.
 */
public class ValueMath {

    /**
     * Adjust value by subtracting adjustment and adding additional.
     * 
     * @param target the target value to adjust
     * @param adjustment the adjustment value to subtract
     * @param additional the additional value to add
     */
    public final static void adjustValue(final Value target,
            final Value adjustment, final Value additional) {
        // A null adjustment or addition counts as 0.0. All arithmetic is in double, so large long
        // values can lose precision.
        final double subtracted = (null != adjustment ? adjustment.doubleValue() : 0.0);
        final double added = (null != additional ? additional.doubleValue() : 0.0);
        target.setValue(target.doubleValue() - subtracted + added);
    }

    /**
     * Adjust integer value by subtracting adjustment and adding additional.
     * 
     * @param target the target value to adjust
     * @param adjustment the adjustment value to subtract
     * @param additional the additional value to add
     */
    public final static void adjustValue(final Value target,
            final int adjustment, final int additional) {
        // Int arithmetic wraps on overflow, so for example MAX_VALUE - 0 + 1 gives MIN_VALUE.
        target.setValue(target.intValue() - adjustment + additional);
    }

    /**
     * Adjust long value by subtracting adjustment and adding additional.
     * 
     * @param target the target value to adjust
     * @param adjustment the adjustment value to subtract
     * @param additional the additional value to add
     */
    public final static void adjustValue(final Value target,
            final long adjustment, final long additional) {
        // Long arithmetic wraps on overflow in the same way.
        target.setValue(target.longValue() - adjustment + additional);
    }

    /**
     * Adjust double value by subtracting adjustment and adding additional.
     * 
     * @param target the target value to adjust
     * @param adjustment the adjustment value to subtract
     * @param additional the additional value to add
     */
    public final static void adjustValue(final Value target,
            final double adjustment, final double additional) {
        target.setValue(target.doubleValue() - adjustment + additional);
    }
}
