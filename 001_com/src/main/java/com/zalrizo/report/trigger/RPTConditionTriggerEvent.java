/*
 * Trigger event that adds firing info, a source action code and an optional output record to the
 * base trigger event. When an output record is given, the constructor builds an event context from
 * that record's context. setEventContext copies the record context from an RPTRecordEventContext
 * into an RPTDefaultRecord output record that has none. Serialization appends firing info, the
 * action code, a presence flag and the record after the base fields.
 */
package com.zalrizo.report.trigger;

import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTRecordContext;
import com.zalrizo.report.record.RPTRecordEventContext;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RPTConditionTriggerEvent
    extends RPTBaseTriggerEvent
    implements IRPTTriggerSourceActions
{
    private String firingInfo;
    private IRPTRecord outputDataRecord;
    /**
     * One of the SOURCE_ACTION_ codes.
     */
    private int sourceActionType;

    public RPTConditionTriggerEvent()
    {

    }

    public RPTConditionTriggerEvent( Object _source, Object _triggerId, String _triggerDescription,
        String _firingInfo, IRPTRecord _outputDataRecord, int _sourceActionType, long _timeFired )
    {
        super( _source, _triggerId, _triggerDescription, _timeFired );

        firingInfo = _firingInfo;
        sourceActionType = _sourceActionType;
        outputDataRecord = _outputDataRecord;

        // Without an output record, no event context is set here.
        if (outputDataRecord != null)
        	setEventContext( new RPTRecordEventContext( outputDataRecord.getRecordContext() ) );
    } // end constructor

    public void setEventContext( IRPTEventContext _context )
    {
    	// Only a missing record context is filled, and an existing one is never replaced; the
    	// context is passed to the parent in every case.
    	if ((_context instanceof RPTRecordEventContext) && outputDataRecord instanceof RPTDefaultRecord && 
    			((RPTDefaultRecord)outputDataRecord).getRecordContext() == null)
    		((RPTDefaultRecord)outputDataRecord).setRecordContext((RPTRecordContext)((RPTRecordEventContext)_context).getRecordContext());
    	
    	super.setEventContext( _context );
    }

    public String getFiringInfo()
    {
        return firingInfo;
    } // end getFiringInfo

    public IRPTRecord getOutputDataRecord()
    {
        return outputDataRecord;
    } // end getOutputDataRecord

    public int getSourceActionType()
    {
        return sourceActionType;
    } // end getSourceActionType

    /**
     * The order must match readExternal: base fields, firing info, action code, a boolean presence
     * flag, then the record only when the flag is true.
     */
    public void writeExternal( ObjectOutput _output )
        throws IOException
    {
        super.writeExternal( _output );

        UtilityFunctions.writeString( _output, firingInfo );
        _output.writeInt( sourceActionType );

        _output.writeBoolean( outputDataRecord != null );
        if ( outputDataRecord != null )
            RPTUtilityFunctions.writeRecord( _output, outputDataRecord );
    } // end writeExternal

    public void readExternal( ObjectInput _input, StringBuilder _builder )
        throws IOException, ClassNotFoundException
    {
        super.readExternal( _input, _builder );

        firingInfo = UtilityFunctions.readString( _input, _builder );
        sourceActionType = _input.readInt();

        // The record is read only when writeExternal wrote true; otherwise outputDataRecord keeps
        // its current value, which is null for a fresh instance.
        if ( _input.readBoolean() )
        {
            outputDataRecord = RPTUtilityFunctions.readRecord( _input, _builder );
            // Applied only when a record was read.
            setEventContext(DUMMY_CONTEXT);
        } // end if
    } // end readExternal

    public String toString()
    {
        return "Trigger Event " + getClass().getName() + ":\n[" + toStringImpl() + "]";
    } // end toString

    /**
     * Prints the id, the record and the time; the description, firing info and action code are
     * left out.
     */
    protected String toStringImpl()
    {
        StringBuilder builder = new StringBuilder();

        builder.append( "Trigger Id: " + triggerId_ );
        builder.append( "\nOutput Data Record: " + outputDataRecord );
        builder.append( "\nFiring Time: " + timeFired_ );

        return builder.toString();
    } // end toStringImpl
}
