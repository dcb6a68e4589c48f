package com.zalrizo.util;

/**
 * Converts values to their text form and back.
 */
public interface IValueConverter<T>
{
    public String valueToString(T value);

    /**
     * Parses text in the form valueToString writes, giving back the value.
     */
    public T stringToValue(String sValue);
}
