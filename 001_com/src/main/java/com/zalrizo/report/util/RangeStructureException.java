package com.zalrizo.report.util;

/**
 * Exception thrown in case of the wrong range array structure.
 */
public class RangeStructureException extends Exception
{

    private static final long serialVersionUID = 1L;

    /**
     * Thrown by RangeSet.checkStructure; the message names the rule that was broken.
     */
    public RangeStructureException(String message)
    {
        super(message);
    }

}
