package com.zalrizo.jms;

import com.zalrizo.directory.DirectoryException;
import com.zalrizo.directory.IDirectoryResource;
import com.zalrizo.directory.SimpleDirectoryAccess;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.map.OrderedMap;
import com.zalrizo.util.xml.XMLData;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.TopicConnection;

/**
 * Provides JMS connection factory access.
 */
public final class JMSSystem {

	/**
	 *	Installed IJMSDestinationNameBuilderManager instance.
	 */
	private static IJMSDestinationNameBuilderManager 
		destinationNameBuilderManager = null;

	/**
	 *	JMSSystem configuration.
	 */
	private static JMSSystemConfig config;

	/**
	 *	Indicates whether initialize() has been called yet.
	 */
	private static boolean initialized = false;

	/**
	 *	Hashes configured QueueConnection instances, with 
     *	key = {@link JMSRequestParameters#getConnectionName() connection name}
	 */
	private static Map queueConnections;

	/**
	 *	Hashes configured TopicConnection instances, with 
     *	key = {@link JMSRequestParameters#getConnectionName() connection name}
	 */
	private static Map topicConnections;

	/**
	 *	Hashes configured JMSProvider instances by {@link 
     *	JMSProviderConfig#getKind() provider kind}
	 */
	private static Map providers;

	/**
	 * Indicates whether JMSSystem has been initialized.
	 */
	public static final boolean isInitialized() {
		return( initialized);
	}

	/**
	 * Initializes the JMSSystem without explicit configuration data.
	 * <p>This method is idempotent.  Configuration look-up falls back
	 * to the "configDataResource" attribute of the "JMSSystem" part of
	 * GlobalSystem.getConfigData().
	 */
	public static final void initialize() {
		JMSSystem.initialize( null);
	}

	/**
	 * Initializes the JMSSystem.
	 * <p>This method is idempotent.  Configuration look-up is attempted
	 * using the "configDataResource" attribute of the specified data, 
	 * followed by the "configDataResource" attribute of the "JMSSystem"
	 * part of GlobalSystem.getConfigData().
	 */
	public static final synchronized void initialize( XMLData data) {
		// Later calls do nothing, even when they pass different data; the first configuration
		// wins.
		if (! JMSSystem.isInitialized()) {
			String resourceName = null;
			if (null != data) {
				resourceName = data.getAttributeStringValue( 
					"configDataResource", null);
			}
			// Falls back to the JMSSystem part of the global config only when the passed data
			// gives no resource.
			if ((null == resourceName) && (null != GlobalSystem.getConfigData())) {
				XMLData jmsData = GlobalSystem.getConfigData().getDocumentPart( 
					"JMSSystem", false);
				if (null != jmsData) {
					resourceName = jmsData.getAttributeStringValue( 
						"configDataResource", null);
				}
			}
			if (null != resourceName) {
				try {
					IDirectoryResource resource 
						= SimpleDirectoryAccess.retrieveResource( resourceName);
					if (resource != null) {
						XMLData newConfig = XMLData.createOnResource( 
							resource);
						// A missing resource or a DirectoryException leaves config null, which
						// leads to the empty default below.
						config = new JMSSystemConfig( newConfig);
					}
                } 				catch( DirectoryException de) {
                    GlobalSystem.getLogFacility().error().write( de);
                }
			}
			// If config was already set before initialize ran, it is kept as it is.
			if (null == config) {
				GlobalSystem.getLogFacility().warning().write( 
					"JMSSystem is being initialized with null configuration");
				config = new JMSSystemConfig();
			}
			// The maps must exist before createProviders, because createProvider stores each
			// provider in them.
			queueConnections = new HashMap( 7, 1.0f);
			topicConnections = new HashMap( 7, 1.0f);
			providers = new HashMap( 7, 1.0f);
            JMSSystem.createProviders();
			// This is set last, so a failure while building providers leaves the system
			// uninitialized and a later call retries.
			initialized = true;
		}
	}
	public static final void setDestinationNameBuilderManager( IJMSDestinationNameBuilderManager destinationNameBuilderManager) {
		JMSSystem.destinationNameBuilderManager = destinationNameBuilderManager;
	}

	/**
	 * Returns installed IJMSDestinationNameBuilderManager instance.
	 * <p>This method creates a JMSDefaultDestinationNameBuilderManager
	 * instance if a IJMSDestinationNameBuilderManager instance is 
	 * not installed.
	 */
	public static final IJMSDestinationNameBuilderManager 
	getDestinationNameBuilderManager() {
		// Double-checked lazy creation without volatile, so another thread may see the field
		// without the lock.
		if (null == destinationNameBuilderManager) {
			synchronized( JMSSystem.class) {
				if (null == destinationNameBuilderManager) {
					destinationNameBuilderManager 
						= new JMSDefaultDestinationNameBuilderManager();
				}
			}
		}
		return( destinationNameBuilderManager);
	}

	/**
	 * Returns default QueueConnection instance.
	 */
	public static final QueueConnection getQueueConnection() throws JMSException {
		return( JMSSystem.getQueueConnection( 
			new JMSRequestParameters()));
	}

	/**
	 * Returns QueueConnection instance associated with given name.
     * @param name name for connection that was last created on request
     *                  of {@link #getQueueConnection(JMSRequestParameters)}.
	 */
	public static final QueueConnection getQueueConnection( String name) 
    throws JMSException {
		// The lookup is by name only, so a connection cached under a name is returned even if a
		// later request asks for another provider.
		return( ( QueueConnection) queueConnections.get( name));
	}

	/**
	 * Returns QueueConnection associated with given 
	 * JMSProviderInstallation instance name.
	 * <p>This method will return a previously created 
	 * QueueConnection instance if a QueueConnection has 
	 * previously been requested for the same connection name.
     * @param parms Pertinent parameters used to determine/create connection.
	 */
	public static final QueueConnection getQueueConnection( 
		JMSRequestParameters parms) throws JMSException {
		QueueConnection connection 
			= JMSSystem.getQueueConnection( parms.getConnectionName());
		if (null == connection) {
			connection = JMSSystem.getProvider( parms).getInstallation( 
				parms).getQueueConnection( parms);
			// The connection is cached under the connection name, and a null name is a valid
			// HashMap key. The check and put are not synchronized, so concurrent callers may each
			// create a connection.
			queueConnections.put( parms.getConnectionName(), connection);
		}
		return( connection);
	}

	public static final TopicConnection getTopicConnection( String name) 
    throws JMSException {
		return( ( TopicConnection) topicConnections.get( name));
	}

	/**
	 * Returns default TopicConnection.
	 */
	public static final TopicConnection getTopicConnection() throws JMSException {
		return( JMSSystem.getTopicConnection( 
			new JMSRequestParameters()));
	}

	/**
	 * Returns TopicConnection associated with given 
	 * JMSProviderInstallation instance name.
	 * <p>This method will return a previously created 
	 * TopicConnection instance if a TopicConnection has 
	 * previously been requested for the same connection name.
     * @param parms Pertinent parameters used to determine/create connection.                  
	 */
	public static final TopicConnection getTopicConnection(
		JMSRequestParameters parms) throws JMSException {
		TopicConnection connection 
			= JMSSystem.getTopicConnection( parms.getConnectionName());
		if (null == connection) {
			connection = JMSSystem.getProvider( parms).getInstallation( 
				parms).getTopicConnection( parms);
			// Caches under the connection name, with the same rules as the queue cache.
			topicConnections.put( parms.getConnectionName(), connection);
		}
		return( connection);
	}

	/**
	 *	Returns default JMSDestinationNameFactory.
     * @exception javax.jms.JMSException
     * @return JMSDestinationNameFactory for given request.
	 */
	public static final JMSDestinationNameFactory getDestinationNameFactory()
	throws JMSException {
		return( JMSSystem.getDestinationNameFactory( 
			new JMSRequestParameters()));
	}

	/**
	 *	Returns JMSDestinationNameFactory for given request.
     * @exception javax.jms.JMSException
     * @param parms Pertinent parameters used to determine/create factory.                  
     * @return JMSDestinationNameFactory for given request.
	 */
	public static final JMSDestinationNameFactory getDestinationNameFactory( 
    JMSRequestParameters parms) 
    throws JMSException {
		// A provider that failed to construct yields null here and makes this call throw
		// NullPointerException.
		return( JMSSystem.getProvider( parms).getDestinationNameFactory());
    }

	/**
	 * Returns JMSProvider for specified request.
	 * <p>If the request does not contain a provider specification,
	 * this method will set the request to use the default provider 
	 * kind returned from JMSSystemConfig.getDefaultProviderKind().
     * @param parms Pertinent parameters used to return provider.
	 */
	static final JMSProvider getProvider( JMSRequestParameters parms) {
		// A request without a kind is changed in place to the default kind, so the caller's
		// parameters keep it afterwards.
		String kind = parms.getProviderKind();
		if (null == kind) {
			kind = JMSSystem.config.getDefaultProviderKind();
			parms.setProviderKind( kind);
		}
		JMSProvider provider = ( JMSProvider) providers.get( kind);
		if (null == provider) {
			// An unknown kind adds a provider config through JMSSystemConfig and tries to create
			// the provider. A failed creation returns null and is retried on the next request.
			provider = JMSSystem.createProvider( 
				JMSSystem.config.getProviderConfig( parms));
		}
		return( provider);
	}

	/**
	 * Create JMSProvider instances for each configured 
	 * provider.
	 */
	private static final void createProviders() {
		OrderedMap providerConfigs = JMSSystem.config.getProviderConfigs();
		if ((null != providerConfigs) && ! providerConfigs.isEmpty()) {
            Iterator iter 
					= providerConfigs.values().iterator();
			JMSProviderConfig providerConfig;
			while (iter.hasNext()) {
				providerConfig = ( JMSProviderConfig) iter.next();
				JMSSystem.createProvider( providerConfig);
			}
		}
	}

	/**
	 * Returns JMSProvider instance for given configuration.
	 */
	private static final JMSProvider createProvider( JMSProviderConfig config) {
		try {
			JMSProvider provider 
				= ( JMSProvider) Class.forName( config.getProviderImplClassName())
					.getConstructor( config.getClass()).newInstance( 
						new Object[] { config});
			provider.initialize();
			GlobalSystem.getLogFacility().info().write( 
				new Object[] { "Created JMS provider", 
						" kind='", provider.getKind(), "',", 
						" implementation='", provider.getClass().getName(), 
						"'."});
			// The provider is registered only after initialize() succeeds. Any failure is logged
			// and null is returned instead of throwing.
			providers.put( provider.getKind(), provider);
			return( provider);
		} 		catch( ClassNotFoundException cnfe) {
			GlobalSystem.getLogFacility().error().write( 0, 
				new Object[] { "Unable to create provider '", 
                config.getKind(), "': ", cnfe});
		}        catch( NoSuchMethodException nsme) {
			GlobalSystem.getLogFacility().error().write( 0, 
				new Object[] { "Unable to create provider '", 
                config.getKind(), "': ", nsme});
		}		catch( InvocationTargetException ite) {
			GlobalSystem.getLogFacility().error().write( 0, 
				new Object[] { "Unable to create provider '", 
                config.getKind(), "': ", ite});
		}		catch( IllegalAccessException iae) {
			GlobalSystem.getLogFacility().error().write( 0, 
				new Object[] { "Unable to create provider '", 
                config.getKind(), "': ", iae});
		}		catch( InstantiationException ie) {
			GlobalSystem.getLogFacility().error().write( 0, 
				new Object[] { "Unable to create provider '", 
                config.getKind(), "': ", ie});
		}        catch( Exception e) {
            GlobalSystem.getLogFacility().error().write( 0, 
				new Object[] { "Unable to create provider '", 
                config.getKind(), "': ", e});
        }
		return( null);
    }

} // class JMSSystem
