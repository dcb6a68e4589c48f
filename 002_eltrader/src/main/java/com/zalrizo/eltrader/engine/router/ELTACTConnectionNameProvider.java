/*
 * Routes a message by reading its destination connection name from one message field, named by the
 * destinationFieldName config attribute and resolved to a tag once in initialize. Both routing
 * methods share one lookup helper and differ only in how they wrap its result. When the debug
 * attribute is true, each lookup is logged together with the message. initialize must run first,
 * since until then the stored tag is 0.
 */
package com.zalrizo.eltrader.engine.router;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.xml.XMLData;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This provider extracts destination connection name from the specified tag in the message.
 * 
 */
public class ELTACTConnectionNameProvider implements IELTConnectionNameProvider
{
	public static final String CFG_DESTINATION_FIELD_NAME = "destinationFieldName";
	
	private final AtomicInteger fieldTag = new AtomicInteger(0);
	private final AtomicBoolean debugEnabled = new AtomicBoolean( false );
	
	@Override
	public void initialize( XMLData config ) throws BadConfigInfoException
	{
		final String fieldName = config.getAttributeStringValue( CFG_DESTINATION_FIELD_NAME );
		
		// A name missing from the protocol's field metadata fails configuration here, before any
		// tag is stored, so a failed initialize leaves the tag at 0.
		if ( !ELTSystem.protocol().getFieldsMetaData().fieldExists( fieldName ) )
		{
			throw new BadConfigInfoException( "Field '" + fieldName + "' does not exists in FIX Fields Super Set." );
		}
		
		final int tag = ELTSystem.protocol().getFieldsMetaData().getFieldTag( fieldName );
		this.fieldTag.set( tag );
		
		// Debug logging stays off unless the attribute is present and true.
		this.debugEnabled.set( config.getAttributeBooleanValue( "debug", false ) );
		
		ELTSystem.getLogFacility().info().write( "Created instance of '" + getClass().getName() + "' with config '" +
												 config.stringValue(XMLData.FORMAT_ONE_LINE, true) + "'." );
	}
	
	/* (non-Javadoc)
	 * @see com.zalrizo.eltrader.engine.router.IELTConnectionNameProvider#getDestinationForOrderMessage(com.zalrizo.eltrader.message.ELTMessage)
	 */
	@Override
	public ELTConnectionName getDestinationForOrderMessage( ELTMessage msg )
	{
		ELTConnectionName dstConnectionName = getConnectionNameFromMessage( msg );
		
		if ( this.debugEnabled.get() )
		{
			ELTSystem.getLogFacility().debug().write( getClass().getName() + 
												".getDestinationForOrderMessage() for message '" + msg.toString() + 
												"' returned: " + dstConnectionName );
		}
		
		return dstConnectionName;
	}
	
	/* (non-Javadoc)
	 * @see com.zalrizo.eltrader.engine.router.IELTConnectionNameProvider#getDestinationsForNonOrderMessage(com.zalrizo.eltrader.message.ELTMessage)
	 */
	@Override
	public ELTConnectionName[] getDestinationsForNonOrderMessage( ELTMessage msg )
	{
		ELTConnectionName dstConnectionName = getConnectionNameFromMessage( msg );

		if ( this.debugEnabled.get() )
		{
			ELTSystem.getLogFacility().debug().write( getClass().getName() + 
												".getDestinationsForNonOrderMessage() for message '" + msg.toString() + 
												"' returned: " + dstConnectionName );
		}
		
		// The array always has one element, which is null when the field is not set in the
		// message.
		return new ELTConnectionName[]{ dstConnectionName };
	}
	
	private ELTConnectionName getConnectionNameFromMessage( ELTMessage msg )
	{
		ELTValue value = msg.getFieldValueIfSet( this.fieldTag.get() );	
		// An unset field gives null rather than an empty name, and the field's string form is used
		// whatever its type.
		return value != null ? new ELTConnectionName( value.stringValue() ) : null;
	}
}
