/*
 * Base iterator over the trigger entities derived from one event; initialize must run before
 * iterating, and remove always throws.
 */
package com.zalrizo.report.trigger;

import com.zalrizo.report.RPTEvent;

import java.util.Iterator;

public abstract class RPTAbstractTriggerEntityIterator
    implements Iterator
{
    public abstract void initialize( RPTEvent _event, RPTConditionTriggerElementSpec _triggerSpec );

    public void remove()
    {
        throw new UnsupportedOperationException();
    } // end remove
}
