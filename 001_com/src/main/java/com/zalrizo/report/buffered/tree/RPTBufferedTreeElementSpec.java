/*
 * Specification for the buffered tree element. Its constructors pass interval and limit unchanged
 * to the base spec, and it declares RPTBufferedTreeEvent as an outgoing event class after the
 * classes the base spec adds.
 */
package com.zalrizo.report.buffered.tree;

import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.buffered.RPTBufferedElementSpec;

import java.util.ArrayList;

public class RPTBufferedTreeElementSpec extends RPTBufferedElementSpec
{
    static final long serialVersionUID = -1104956364574817240L;

    public RPTBufferedTreeElementSpec()
    {
        super();
    }
    
    public RPTBufferedTreeElementSpec( int interval, int limit )
    {
        super( interval, limit );
    }

    protected void addOutgoingEventClasses( ArrayList dest, IRPTStateQuery query )
    {
        super.addOutgoingEventClasses( dest, query );
        dest.add( RPTBufferedTreeEvent.class );
    }    
}
