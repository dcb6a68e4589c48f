/*
 * Event that carries a trigger identifier, a text description and the firing time, and extends the
 * parent's externalized form with these three values. The no-argument constructor leaves every
 * field unset, so readExternal can fill them after construction.
 */
package com.zalrizo.report.trigger;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RPTBaseTriggerEvent
    extends RPTEvent
{
    static final long serialVersionUID = 839463837059650925L;
    protected Object triggerId_;
    protected String triggerDescription_;
    protected long timeFired_;

    public RPTBaseTriggerEvent()
    {

    }

    public RPTBaseTriggerEvent( Object _source, Object _triggerId, String _triggerDescription,
        long _timeFired )
    {
        super( _source, false );

        triggerId_ = _triggerId;
        triggerDescription_ = _triggerDescription;
        timeFired_ = _timeFired;
    } // end constructor

    public Object getTriggerId()
    {
        return triggerId_;
    } // end getTriggerId

    public String getTriggerDescription()
    {
        return triggerDescription_;
    } // end getTriggerDescription

    public long timeFired()
    {
        return timeFired_;
    } // end time fired

    /**
     * The write order must match readExternal: parent data first, then the trigger id as an
     * object, the description through UtilityFunctions, and the time as a long.
     */
    public void writeExternal( ObjectOutput _output )
        throws IOException
    {
        super.writeExternal( _output );

        _output.writeObject( triggerId_ );
        UtilityFunctions.writeString( _output, triggerDescription_ );
        _output.writeLong( timeFired_ );
    } // end writeExternal

    /**
     * Reads fields back in the same order writeExternal wrote them; the builder is passed on to
     * the parent and to the string reader.
     */
    public void readExternal( ObjectInput _input, StringBuilder _builder )
        throws IOException, ClassNotFoundException
    {
        super.readExternal( _input, _builder );

        triggerId_ = _input.readObject();
        triggerDescription_ = UtilityFunctions.readString( _input, _builder );
        timeFired_ = _input.readLong();
    } // end readExternal

    /**
     * The trigger id is not printed; the result looks like "ClassName [ Trigger Description: x
     * Firing Time: 1000]".
     */
    public String toString( int _numberOfTabs )
    {
        StringBuilder builder = new StringBuilder();

        builder.append( UtilityFunctions.getObjectClassName( this ) );
        builder.append( " [" );

        builder.append( " Trigger Description: " + triggerDescription_ );
        builder.append( " Firing Time: " + timeFired_ + "]" );

        return builder.toString();
    } // end toString

    public String toString()
    {
        return toString( 2 );
    } // end toString
}
