/*
 * Gives the engine a message's stored route by reading it from a configured field, rather than
 * writing routing data into the message. initialize resolves the destinationFieldName attribute to
 * a tag and reads the debug flag, and getStoredConnectionNameFromMessage reads that tag on each
 * call. Storing and removing routing info leave the message as it is.
 */
package com.zalrizo.eltrader.engine.router;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.message.ELTAppMessage;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.xml.XMLData;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This is special engine routing persister for ACT order platform.
 * <p/>
 * The stored connection name is taken from the configured field of the message.
 * Storing and removing routing info do nothing, and injected cancel requests are not supported.
 *
 */
public final class ELTACTEngineRoutingInfoPersister implements IELTEngineRoutingInfoPersister
{
	public static final String CFG_DESTINATION_FIELD_NAME = "destinationFieldName";

	private final AtomicInteger fieldTag = new AtomicInteger(0);
	private final AtomicBoolean debugEnabled = new AtomicBoolean( false );
	
	@Override
	public void initialize( XMLData config ) throws BadConfigInfoException
	{
		final String fieldName = config.getAttributeStringValue( CFG_DESTINATION_FIELD_NAME );
		
		// Throws before the tag is set, so an unknown field name leaves the tag at 0.
		if ( !ELTSystem.protocol().getFieldsMetaData().fieldExists( fieldName ) )
		{
			throw new BadConfigInfoException( "Field '" + fieldName + "' does not exists in FIX Fields Super Set." );
		}
		
		final int tag = ELTSystem.protocol().getFieldsMetaData().getFieldTag( fieldName );
		this.fieldTag.set( tag );
		
		this.debugEnabled.set( config.getAttributeBooleanValue( "debug", false ) );
		
		ELTSystem.getLogFacility().info().write( "Created instance of '" + getClass().getName() + "' with config '" +
												 config.stringValue(XMLData.FORMAT_ONE_LINE, true) + "'." );
	}
	
	/**
	 * Nothing is written, because the route is read back from the configured field as the message
	 * already carries it.
	 */
	@Override
	public void storeConnectionNameInMessage( ELTMessage msg, ELTConnectionName src,
			ELTConnectionName dst ) throws Exception
	{
		// Do nothing
	}

	@Override
	public ELTConnectionName getStoredConnectionNameFromMessage( ELTMessage msg )
	{
		ELTValue value = msg.getFieldValueIfSet( this.fieldTag.get() );
		
		ELTConnectionName conName = null;
		
		// An unset field yields null, and the debug log below reports that null as well.
		if ( value != null )
		{
			conName = new ELTConnectionName( value.stringValue() );
		}
		
		if ( this.debugEnabled.get() )
		{
			ELTSystem.getLogFacility().debug().write( getClass( ).getName() +  ".getStoredConnectionNameFromMessage() for message '" +
													  msg.toString() + "' returned: " + conName );
		}
		
		return conName;
	}

	@Override
	public void removeStoredInfoFromMessage( ELTMessage msg )
	{
		// Do nothing
	}
	
	@Override
	public boolean isReportForInjectedCancelRequest( ELTAppMessage reportMsg )
	{
		// Always false, so no report is matched by this persister.
		return false;
	}
	
	@Override
	public String getStoredOrigClOrdIdForInjectedCancelReport( ELTAppMessage reportMsg )
	{
		// Paired with the false answer above: there is no stored original ClOrdID to return.
		throw new UnsupportedOperationException( );
	}
}
