/*
 * Records which local connection a message came from by appending that connection's Id and a
 * one-letter marker to fields 11 and 41, then recovers or strips the Id by fixed-length position.
 * The Id length is fixed in initialize from the regular local connections, and every later slice
 * relies on it, so initialize must run before any other method. Reports are treated as injected
 * cancels when ClOrdID ends in the 'I' marker. Their original ClOrdID is found by querying the
 * engine for the stored message with the same ClOrdID.
 */
package com.zalrizo.eltrader.engine.router;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTEngineProxy;
import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.message.ELTAppMessage;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.util.ELTUtilityFunctions;
import com.zalrizo.eltrader.util.boolexpr.ELTMessageBoolExpr;
import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;

/**
 * This implementation of routing info persister appends the connection Id and a one-character suffix (I/R)
 * to ClOrdID and OrigClOrdID.
 * The length of the Id is taken from the regular local connections, which all must have Ids of the same length;
 * other connections can have Ids with different lengths.
 *
 */
public class ELTAlphanumericRoutingInfoPersister implements IELTEngineRoutingInfoPersister
{
	private static final char regularSuffix = 'R';
	private static final char injectedSuffix = 'I';
	
	/**
	 * Width of the connection Id in the fields; extraction and stripping cut exactly this many
	 * characters before the final marker.
	 */
	private int	connectionIdLength = 0;
	
	@Override
	public void initialize( XMLData config ) throws BadConfigInfoException
	{
        final ELTConnectionName[] connectionNames = ELTEngineProxy.getInstance( ).getConnectionNameList( GlobalSystem.getUserTicket( ) );
		String firstId = null;
		
		for ( ELTConnectionName name : connectionNames )
		{
			// We are interested only in regular local connections
			if ( ELTEngineUtil.getConnectionType( name ) == 0 )
			{
				String id = ELTEngineUtil.getConnectionId( name );
				
				// Only the first Id's length is recorded, and every later regular local Id is
				// compared to it; connections of other types are never checked.
				if ( firstId == null )
				{
					firstId = id;
				}
				else
				{
					if ( firstId.length() != id.length( ) )
					{
						throw new BadConfigInfoException( "Cannot use " + getClass( ).getName( ) + ". All local connection IDs should be of the same length. Encountered length mismatch for '" + firstId + "' and '" + id + "'." );
					}
				}
			}
		}
		
		this.connectionIdLength = firstId.length();
	}
	
	@Override
	public void storeConnectionNameInMessage( ELTMessage msg, ELTConnectionName src, ELTConnectionName dst )
	{
		String srcId = ELTEngineUtil.getConnectionId( src );

		// An Id of another length could not be read back, since extraction slices by position; the
		// message is left unchanged when this throws.
		if ( this.connectionIdLength != srcId.length() )
		{
			throw new IllegalArgumentException( "Length of connection ID '" + srcId + "' is different from recorded(" + this.connectionIdLength +
												"). Cannot store routing info." );
		}
		
		// With an Id length of 3, ClOrdID "ORD1" and source Id "A01", a true field 16573 gives
		// "ORD1A01I" and a false one gives "ORD1A01R"; field 41 always gets 'R'.
		appendConnectionId( msg, 11, srcId, msg.getFieldValue( 16573 ).booleanValue() );
		appendConnectionId( msg, 41, srcId, false );
	}
	
	@Override
	public ELTConnectionName getStoredConnectionNameFromMessage( ELTMessage msg )
	{
		// Field 11 wins, and field 41 is used only when 11 is unset, null or too short to hold an
		// Id and marker.
		String connId = extractConnectionId( msg, 11 );
		
		if ( connId == null )
		{
			connId = extractConnectionId( msg, 41 );
		}
		
		return connId != null ? ELTEngineUtil.getConnectionName( connId ) : null;
	}

	@Override
	public void removeStoredInfoFromMessage( ELTMessage msg )
	{
		stripConnectionId( msg, 11 );
		stripConnectionId( msg, 41 );
	}
	
	@Override
	public boolean isReportForInjectedCancelRequest( ELTAppMessage reportMsg )
	{
		// Only the last character is checked, so any ClOrdID ending in 'I' counts.
		return reportMsg.clOrdID().endsWith( String.valueOf ( injectedSuffix ) );
	}
	
	@Override
	public String getStoredOrigClOrdIdForInjectedCancelReport( ELTAppMessage reportMsg )
	{
		String origClOrdId = null;
		String currentClOrdId = reportMsg.clOrdID( );
		
		// The ClOrdID is written into the expression as a quoted literal, so it must not contain the quote character.
		if ( currentClOrdId != null && currentClOrdId.indexOf( '\'' ) >= 0 )
		{
			return null;
		}
		
		try
		{
            // Looks on the report's connection for messages whose field 11 equals the report's
            // ClOrdID; the first match's field 16572 supplies the result.
            ELTMessage[] foundMsg = ELTSystem.getEngineProxy().retrieveMessages( GlobalSystem.getUserTicket(),
                                                        new ELTConnectionName( reportMsg.connectionName() ),
                                                        0, 
                                                        new ELTMessageBoolExpr(ELTUtilityFunctions.getFieldByTag(11) + " = '" + currentClOrdId + "'"), null, false );
            
            if ( foundMsg != null && foundMsg.length > 0 )
            {
                origClOrdId = foundMsg[0].getFieldValue(16572).stringValue();
            }
		}
		catch ( Exception e )
        {
            // A failed query is logged and yields null, the same as finding no match.
            ELTSystem.getLogFacility().error().write( e );
        }
		
		return origClOrdId;
	}
	
	//
	// Private helper methods.
	//
	private void	appendConnectionId(	ELTMessage msg, int fieldTag, String connId, boolean isInjectedCancel )
	{
		Value v = msg.getFieldValueIfSet( fieldTag );
		
		if ( v != null && !v.isNull() )
		{
			msg.setFieldValue( fieldTag, v.stringValue() + connId + ( isInjectedCancel? injectedSuffix : regularSuffix ) );
		}
	}
	
	private String extractConnectionId( ELTMessage msg, int fieldTag )
	{
		String connId = null;
		Value v = msg.getFieldValueIfSet( fieldTag );
		
		if ( v != null && !v.isNull() )
		{
			String s = v.stringValue();
			int len = s.length();
			
			// "+ 1" for the I/R suffix, which is added after the connection ID.
			if ( len > this.connectionIdLength + 1 )
			{
				// For "ORD1A01R" with length 3, len 8 exceeds 4, so characters 4 to 6 give "A01";
				// the marker itself is not checked.
				connId = s.substring( len - this.connectionIdLength - 1, len - 1 );
			}
		}
		
		return connId;
	}
	
	private void stripConnectionId( ELTMessage msg, int fieldTag )
	{
		Value v = msg.getFieldValueIfSet( fieldTag );
		
		if ( v != null && !v.isNull() )
		{
			String s = v.stringValue();
			int len = s.length();
			
			// "+ 1" for the I/R suffix, which is added after the connection ID.
			if ( len > this.connectionIdLength + 1 )
			{
				// Keeps everything before the Id, so "ORD1A01R" becomes "ORD1"; a value no longer
				// than the Id length plus one is left untouched.
				msg.setFieldValue( fieldTag, s.substring( 0, len - this.connectionIdLength - 1 ) );
			}
		}		
	}
}
