/*
 * Diagnosable that reports only the queue size and never signals trouble.
 */
package com.zalrizo.util.eventqueue;

public class SimpleDiagnosable<T> extends BaseDiagnosable<T>
{
    @Override
    protected boolean isInTroubleState()
    {
        return false;
    }
}
