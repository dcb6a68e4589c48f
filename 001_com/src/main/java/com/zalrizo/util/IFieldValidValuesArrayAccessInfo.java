package com.zalrizo.util;

/**
 * Maps the valid values of a field to array indices and back, for fields whose values are kept in
 * arrays. A string field answers the string pair, a numeric field the numeric pair.
 */
public interface IFieldValidValuesArrayAccessInfo
{
    /**
     * Indices from the lookups are meant for arrays of this size.
     */
    public int getArraySize();

    /**
     * Numeric fields use this pair; string fields use the string pair.
     */
    public int getNumericValueArrayIndex(double value);

    public double getNumericValue(int index);

    public int getStringValueArrayIndex(String value);

    public String getStringValue(int index);
}
