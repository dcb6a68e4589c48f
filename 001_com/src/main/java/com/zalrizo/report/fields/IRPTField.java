/*
 * Basic report field contract: identifier, type, numeric flag and a calculation mode taken from
 * the constants below.
 */
package com.zalrizo.report.fields;

public interface IRPTField {
    public static final Object[] NO_FIELD_DEPENDENCIES = new Object[0];
    /**
     * This is null rather than an empty array, so callers must use a null check to tell it apart
     * from NO_FIELD_DEPENDENCIES.
     */
    public static final Object[] ALL_FIELD_DEPENDENCIES = null;

    static final int CALCULATION_MODE_NEVER = -1;
    static final int CALCULATION_MODE_BASED_ON_DEPENDENCIES = 0;
    static final int CALCULATION_MODE_ALWAYS = 1;

    Object getIdentifier();

    int getCalculationMode();

    boolean isNumeric();

    int getType();
}
