package com.zalrizo.eltrader.engine.router;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTEngineProxy;
import com.zalrizo.eltrader.engine.util.ELTConnectionUpDownTrigger;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.filter.ELTMessageFilterFactory;
import com.zalrizo.eltrader.message.filter.IELTMessageFilter;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

/**
 * Controller for a gateway with one primary connection and several connections routed through it.
 *  Messages received on the primary connection are broadcast to all connections if accepted by the configured
 *  filter(IELTMessageFilter), otherwise routed by the configured connection name provider. Messages received on
 *  any other connection are routed to the primary connection.
 *  The connections are put on hold while the primary connection is down and removed from hold when it is up.
 *
 */
class ELTManyToOneGatewayController extends ELTConnectionUpDownTrigger implements IELTConnectionNameProvider
{
    private static final String PRIMARY_FILTER_ELEMENT = "PrimaryConnectionBroadcastingMessageFilter";  
    private static final String PRIMARY_PROVIDER_ELEMENT = "ConnectionNameProviderForPrimaryConnectionMessage";
    
	/**
	 * The same array is returned to callers as the broadcast destination list, so changes to it
	 * affect routing.
	 */
	private ELTConnectionName[] connectionNames;
    private ELTConnectionName[] primaryConnectionNames;
    private IELTMessageFilter broadcastFilter;
    private IELTConnectionNameProvider primaryNameProvider;
    
	/**
	 * Creates connection controller for the primary connection.
	 * @param primaryConnectionName - name of the primary connection, its messages can be broadcast to the other connections.
	 * @param connectionNames - list of all connections to which broadcasting will be done
	 */
	public ELTManyToOneGatewayController( ELTConnectionName primaryConnectionName, ELTConnectionName[] connectionNames )
	{
		super( primaryConnectionName );
		
		this.connectionNames = connectionNames;
		// A one-element array built once so that every non-primary message can share it.
		this.primaryConnectionNames = new ELTConnectionName[] { primaryConnectionName };
	}
	
	/**
	 * First puts all connections on hold and then starts to monitor the primary connection.
	 */
    @Override
    public synchronized void startListening( )
    {
		// Putting on hold all connections which should be used for routing and will trigger their up/down
        putConnectionsOnHold( "Primary connection '" + getConnectionName( ) + "' has not been connected yet" );
        
		ELTSystem.getLogFacility().info().write( 0, "Starting gateway manager for primary FIX connection '" + getConnectionName( ) + "'..." );
        
        super.startListening( );
    }
	
	/**
	 * Compiles default toString( ) for ELTManyToOneGatewayController.
	 * @return string representation for this object
	 */
    @Override
    public String toString( )
    {
        return "Many-to-One Gateway Controller for connection '" + getConnectionName( ) + "'";
    }

	/* (non-Javadoc)
	 * @see com.zalrizo.eltrader.engine.router.IELTConnectionNameProvider#getDestinationForOrderMessage(com.zalrizo.eltrader.message.ELTMessage)
	 */
	@Override
	public ELTConnectionName getDestinationForOrderMessage( ELTMessage msg )
	{
		ELTConnectionName primaryConnection = getConnectionName( );
		ELTConnectionName destName = null;
		
        // Messages from the primary connection go to the configured provider, or null if there is
        // none. All other messages go to the primary connection.
        if ( UtilityFunctions.eq( msg.connectionName( ), primaryConnection != null? primaryConnection.getName( ) : null ) )			
		{
			destName = primaryNameProvider != null? primaryNameProvider.getDestinationForOrderMessage( msg ) : null;
		}
		else
		{
			destName = primaryConnection;
		}
		
		return destName;
	}
	
	/* (non-Javadoc)
	 * @see com.zalrizo.eltrader.engine.router.IELTConnectionNameProvider#getDestinationsForNonOrderMessage(com.zalrizo.eltrader.message.ELTMessage)
	 */
	@Override
	public ELTConnectionName[] getDestinationsForNonOrderMessage( ELTMessage msg )
	{
		ELTConnectionName primaryConnection = getConnectionName( );
		ELTConnectionName[] destNames = null;
		
        if ( UtilityFunctions.eq( msg.connectionName( ), primaryConnection != null? primaryConnection.getName( ) : null ) )			
		{
			// The broadcast filter is applied first; only messages it rejects go to the provider.
			destNames = this.broadcastFilter != null && this.broadcastFilter.accept( msg )?
						this.connectionNames : 
						( primaryNameProvider != null? 
						primaryNameProvider.getDestinationsForNonOrderMessage( msg ) : 
						null );
		}
		else
		{
			destNames = this.primaryConnectionNames;
		}
		
		return destNames;
	}
	
	/**
	 * Initializes this gateway controller with configuration data.
	 * @param config - configuration data. Broadcast filter and primary provider initialization data should be specified with
	 * 					PrimaryConnectionBroadcastingMessageFilter and ConnectionNameProviderForPrimaryConnectionMessage elements.
	 */
	@Override
	public void initialize( XMLData config )
	{
		if ( config != null )
		{
		    XMLData filterData = null;
		    XMLData part = config.getDocumentPart( PRIMARY_FILTER_ELEMENT );
		    
		    if ( part != null )
		    {
		    	// The filter factory expects a MessageFilter root element
		        filterData = new XMLData( );
		        filterData.setDocumentRoot( filterData.createNewElement( "MessageFilter" ) );
		        filterData.copyData( part );
		        this.broadcastFilter = ELTMessageFilterFactory.createFilter( filterData );
		    }
		    
		    part = config.getDocumentPart( PRIMARY_PROVIDER_ELEMENT );
		    
		    if ( part != null )
		    {
		        String implClass = part.getAttributeStringValue( "implementationClass" );
		        
		        if ( implClass != null )
		        {
		            Object instance = UtilityFunctions.instantiateObject( implClass );
		            
		            // An instance that does not implement the interface is ignored, and the check
		            // below then rejects the configuration.
		            if ( instance instanceof IELTConnectionNameProvider )
		            {
		                this.primaryNameProvider = (IELTConnectionNameProvider)instance;
		                this.primaryNameProvider.initialize( part );
		            }
		        }
	            
	            // A provider element that is present but unusable fails configuration; if the
	            // element is absent, primary messages are simply not routed.
	            if ( this.primaryNameProvider == null )
	            {
	                throw new IllegalArgumentException( "Wrong configuration data for connection name provider (for message received on primary connection): " + part.stringValue( false ) );
	            }
	            
	        }
	    }
	}
	
	/**
	 * Removes the connections from hold, when this trigger is up, i.e. primary connection is up.
	 */
	@Override
	protected void up( )
	{
		ELTSystem.getLogFacility().debug().write( 0, "Gateway primary connection '" + getConnectionName( ) + "' is UP." );
		
		final UserTicket ticket = GlobalSystem.getUserTicket();
		final ELTEngineProxy proxy = ELTEngineProxy.getInstance();
		
		// Each connection is handled on its own, so an error on one is logged and the rest are
		// still removed from hold.
		for ( ELTConnectionName name : this.connectionNames )
		{
			try 
			{
				if ( proxy.isOnHold( ticket, name ) )
				{
					proxy.removeFromHold( ticket, name );
					ELTSystem.getLogFacility().debug().write( this, "Connection '" + name + "' has been removed from hold" );
				}
			}
			catch ( Exception ex )
			{
				ELTSystem.getLogFacility().error().write( ex );
			}
		}
	}
	
	/**
	 * Puts the connections on hold, when this trigger is down, i.e. primary connection is down.
	 */
	@Override
	protected void down( int reasonCode )
	{
		ELTSystem.getLogFacility().debug().write( 0, "Gateway primary connection '" + getConnectionName( ) + "' is DOWN. Reason: " + getDefaultReasonName( reasonCode ) + '.' );
		putConnectionsOnHold( "Gateway FIX connection '" + getConnectionName( ) + "' is not available" );
	}

	/**
	 * Returns true as connection up/down events should be delivered directly to this listener.
	 */
	@Override
	protected boolean isSubscribeDirectly( )
	{
		return true;
	}
	
	private void putConnectionsOnHold( String reason )
	{
		final UserTicket ticket = GlobalSystem.getUserTicket();
		final ELTEngineProxy proxy = ELTEngineProxy.getInstance();
		
		for ( ELTConnectionName name : this.connectionNames )
		{
			try
			{
				// Every connection is put on hold with no prior check; errors are logged per
				// connection, so the loop always finishes.
				proxy.putOnHold( ticket, name, reason );
				ELTSystem.getLogFacility().debug().write( this, "Connection '" + name + "' has been put on hold" );				
			}
			catch ( Exception ex )
			{
				ELTSystem.getLogFacility().error().write( ex );
			}
		}
	}
}
