package com.zalrizo.marketdata;

import com.zalrizo.recorddata.IRDNameConverter;

/**
 * By default, provider use unchanged instrument names as record names
 */
public class MDDefaultNameConverter implements IRDNameConverter 
{
    public String convert(String input)
    {
        // This is the identity mapping: record names equal instrument names.
        return input;
    }

}
