package com.zalrizo.jms;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.map.OrderedMap;
import com.zalrizo.util.xml.XMLData;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Map;

/**
 * Encapsulates JMSSystem configuration.
 */
final class JMSSystemConfig implements Cloneable {

	private static final Class[] NO_PARAMETER_TYPES = {};

	private static final Object[] NO_ARGUMENTS = {};

	/**
	 * This constant is not read anywhere in this class.
	 */
	private static final String implClassNameKey 
		= "PROVIDER_IMPLEMENTATION_CLASS_NAME";

	private static final String configImplClassNameKey 
		= "PROVIDER_CONFIG_IMPL_CLASS_NAME";

	/**
	 *	Hashed set of JMSProviderConfig instances, by 
	 *	{@link JMSProviderConfig#getKind() provider kind}
	 */
	protected OrderedMap providerConfigs_;

	/**
	 *	Name of configuration object associated with the default provider
	 *	for the System.
	 */
	protected String defaultProviderKind_;

	/**
	 * Constructor.
	 */
	JMSSystemConfig() {
		this( ( XMLData) null);
	}

	/**
	 * Initialize the instance from the specified 
	 * configuration instance.
     * @param config JMSSystemConfig instance used to
     *                  initialize this.
	 */
	JMSSystemConfig( JMSSystemConfig config) {
		this.initialize( config);
	}

	/**
	 * Initialize the instance from the specified XMLData 
	 * instance.
     * @param config XMLData instance used to initialize this.
	 */
	JMSSystemConfig( XMLData config) {
		this.initialize( config);
	}

	protected final OrderedMap getProviderConfigs() {
		return( this.providerConfigs_);
	}

	protected final String getDefaultProviderKind() {
		return( this.defaultProviderKind_);
	}

	protected final void initialize( JMSSystemConfig config) {
		this.copyProviderConfigs( config);
		this.copyDefaultProviderKind( config);
	}

	protected final void initialize( XMLData config) {
		this.loadProviderConfigs( config);
		this.loadDefaultProviderKind( config);
	}

	/**
	 * Obtain a provider appropriate for the given request.
	 */
	final JMSProviderConfig getProviderConfig( JMSRequestParameters parms) {
        // An unknown kind creates a default config on the fly and appends it, so later requests
        // reuse it. If the kind maps to no class, createProviderConfig throws
        // IllegalStateException.
        JMSProviderConfig config = ( JMSProviderConfig)
        this.providerConfigs_.get( parms.getProviderKind());
		if (null == config) {
			// just create dummy provider
			config = createProviderConfig( providerKindToClassName( 
				parms.getProviderKind()), null);
			this.addProviderConfig( config, false);
        }
		return( config);
    }

	/**
	 * Returns a deep copy of this instance.
	 */
	public Object clone() throws CloneNotSupportedException {
		JMSSystemConfig copy = ( JMSSystemConfig) super.clone();
		// An empty source map becomes null in the copy.
		if ((null != this.providerConfigs_)
        && ! this.providerConfigs_.isEmpty()) {
			copy.providerConfigs_
				= new OrderedMap( this.providerConfigs_.size(), 1.0f);
			JMSProviderConfig config;
			// Walks backward and inserts by index, which keeps the source order in the copy.
			for( int index = this.providerConfigs_.size() - 1; 
               index >= 0; --index) {
				config = ( JMSProviderConfig) this.providerConfigs_.get( index);
				copy.providerConfigs_.add( index, config.getKind(), 
					config.clone());
			}
		}
		else {
			copy.providerConfigs_ = null;
        }
		return( copy);
    }

	// ATTN: destroy method to undo providerConfigs_ ?
	/**
	 * Copies provider configuration data from another 
	 * configuration instance.
     * @param config JMSSystemConfig to copy.
	 */
	private final void copyProviderConfigs( JMSSystemConfig config) {
        // A null config throws NullPointerException here, although copyDefaultProviderKind accepts
        // null.
        OrderedMap providerConfigs = config.getProviderConfigs();
        if ((null != providerConfigs) && ! providerConfigs.isEmpty()) {
            boolean first = true;
			JMSProviderConfig providerConfig;
            Iterator itr = providerConfigs.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry entry = ( Map.Entry) itr.next();
                providerConfig = ( JMSProviderConfig) entry.getValue();
				try {
					providerConfig = ( JMSProviderConfig) providerConfig.clone();
					// The first copied entry goes to the front, which makes it the fallback
					// default kind in setDefaultProviderKind.
					this.addProviderConfig( providerConfig, first);
                    if (first) {
                        first = false;
                    }
				} 				catch( CloneNotSupportedException ce) {
					GlobalSystem.getLogFacility().error().write( 
						new Object[] { "JMSProvider kind='", 
                        providerConfig.getKind(), 
                        "', impl='", 
                        providerConfig.getProviderImplClassName(), 
                        "' is not cloneable"});
				}
            }
        }
    }

	/**
	 * Copies provider configuration data from specified XMLData instance.
     * @param config XMLData containing configuration for providers.
	 */
	private final void loadProviderConfigs( XMLData config) {
		if (null != config) {
            XMLData providerList = config.getDocumentPart( "ProviderList", false);
			if (null != providerList) {
				ISizedIterator itr 
					= providerList.getDocumentPartsByTagName( "Provider");
				if ((null != itr) && itr.hasNext()) {
					if (null == this.providerConfigs_) {
						// The extra slot leaves room for a default config that
						// setDefaultProviderKind may add.
						this.providerConfigs_ = new OrderedMap( itr.size() + 1, 
                        1.0f);
                    }
                    boolean first = true;
					while (itr.hasNext()) {
						XMLData providerData = ( XMLData) itr.next();
						String implClassName = providerData.getAttributeStringValue( 
							"implClassName", null);
						// An explicit implClassName takes precedence over kind. If kind is
						// missing, providerKindToClassName throws NullPointerException.
						if (null == implClassName) {
							String kind = providerData.getAttributeStringValue( 
								"kind", null);
							implClassName = providerKindToClassName( kind);
							if (null == implClassName) {
								throw( new IllegalStateException( 
									( ( ( "'" + kind) + "' is an unrecognized ") + 
                                    "JMSProvider kind")));
                            }
						}
						JMSProviderConfig providerConfig 
							= createProviderConfig( implClassName, providerData);
						// As with copying, the first provider listed goes to index 0.
						this.addProviderConfig( providerConfig, first);
                        if (first) {
                            first = false;
                        }
					}
				}
			}
		}
	}

	/**
	 *	Bind a specifed provider configuration instance into this instance.
	 *	<p>This method is called when copying or loading provider configuration
	 * 	data.
	 *	@param atStart Binds the configuration as first provider 
     *	configuration.
	 */
	private final void addProviderConfig( 
    JMSProviderConfig config, 
    boolean atStart) {
        JMSProviderConfig extantConfig;
		if (null == this.providerConfigs_) {
			this.providerConfigs_ = new OrderedMap( 11, 1.0f);
			extantConfig = null;
        }
        else {
			// A kind already present is removed and merged into the new config's settings. It is
			// re-added only when atStart is true, otherwise it drops out of the map.
			extantConfig = ( JMSProviderConfig) 
            this.providerConfigs_.remove( config.getKind());
        }
		if (null != extantConfig) {
			extantConfig.initialize( config);
			if (atStart) {
				this.providerConfigs_.add( 0, extantConfig.getKind(), 
					extantConfig);
            }
        }
		else {
			if (atStart) {
				this.providerConfigs_.add( 0, config.getKind(), config);
            }
			else {
				this.providerConfigs_.add( config.getKind(), config);
            }
        }
    }

	/**
	 * Return full class name associated with given provider kind.
     * @param kind Kind for which to find class name.
	 */
    // ATTN: use properties/xml here?
	private static final String providerKindToClassName( String kind) {
		// The kind must be one of these exact strings; anything else returns null and the callers
		// fail.
		if (kind.equals( "InfoReach.EventService")) {
			return( "com.zalrizo.jms.eventsrvc.ESProvider");
		}
		else if (kind.equals( "InfoReach.MessageService")) {
			return( "com.zalrizo.jms.eventsrvc.NSProvider");
		}
		else if (kind.equals( "iPlanet.JMQ")) {
			return( "com.zalrizo.jms.iplanet.JMQProvider");
		}
		else if (kind.equals( "IBM.MQSeries")) {
			return( "com.zalrizo.jms.ibm.MQProvider");
        }
		else if (kind.equals( "Sonic.SonicMQ")) {
            return( "com.zalrizo.jms.sonic.SMQProvider");
        }
        else {
			return( null);
        }
    }

	private static final JMSProviderConfig createProviderConfig( 
        String implClassName, Object data) {
		JMSProviderConfig config = null;
		try {
			// The provider class must expose a public static String field
			// PROVIDER_CONFIG_IMPL_CLASS_NAME that names a config class with a public no-argument
			// constructor.
			Field field = Class.forName( implClassName).getField( 
				"PROVIDER_CONFIG_IMPL_CLASS_NAME");
			String className = ( String) field.get( null);
			Constructor constructor = Class.forName( className)
            .getConstructor( NO_PARAMETER_TYPES);
			config = ( JMSProviderConfig) constructor.newInstance( 
				NO_ARGUMENTS);
			// Any data that is not a JMSProviderConfig, including null, goes to the XMLData
			// overload.
			if (data instanceof JMSProviderConfig) {
				config.initialize( ( JMSProviderConfig) data);
            }
            else {
				config.initialize( ( XMLData) data);
            }
			return( config);
        } 		catch( ClassNotFoundException cnfe) {
			GlobalSystem.getLogFacility().error().write( cnfe);
		} 		catch( NoSuchFieldException nsfe) {
			GlobalSystem.getLogFacility().error().write( nsfe);
		} 		catch( InvocationTargetException ite) {
			GlobalSystem.getLogFacility().error().write( ite);
		} 		catch( IllegalAccessException iae) {
			GlobalSystem.getLogFacility().error().write( iae);
		} 		catch( InstantiationException ie) {
			GlobalSystem.getLogFacility().error().write( ie);
        } catch( Exception e) {
			GlobalSystem.getLogFacility().error().write( e);
        }
		// Every reflection failure is logged and then turned into this unchecked exception.
		throw( new IllegalStateException( "Unable to initialize provider" 
        + " implementation " + implClassName));
	} 

	/**
	 * Copy the default provider kind name from the 
	 * specified configuration instance to this instance.
     * @param config JMSSystemConfig from which the default provider
     *                  kind is copied.
	 */
	private final void copyDefaultProviderKind( JMSSystemConfig config) {
		this.setDefaultProviderKind( 
			( ( null == config) ? null : config.getDefaultProviderKind()));
	}

	/**
	 * Load the default provider kind from the specified 
	 * XMLData instance into this instance.
     * @param config XMLData containing provider configuration data.
	 */
	private final void loadDefaultProviderKind( XMLData config) {
		this.setDefaultProviderKind( ( ( null == config) ? null 
			: config.getAttributeStringValue( "defaultProviderKind", null)));
	}

	private final void setDefaultProviderKind( String kind) {
		JMSProviderConfig providerConfig = null;

		// prioritize name
		if (null != kind) {
			// An explicitly given kind wins, even if no config of that kind is loaded.
			this.defaultProviderKind_ = kind;
        }
        else if ((null != this.providerConfigs_)
           && ! this.providerConfigs_.isEmpty()) {
			providerConfig = ( JMSProviderConfig) this.providerConfigs_.get( 0);
			this.defaultProviderKind_ = providerConfig.getKind();
        }
        else {
			this.defaultProviderKind_ = "InfoReach.EventService";
        }

		// When the default kind has no config, one is created and put at the front, so the default
		// always has a config. An unknown explicit kind throws at this point.
		if (null == providerConfig) {
			if (null == this.providerConfigs_) {
				this.providerConfigs_ = new OrderedMap( 11, 1.0f);
            }
            else {
				providerConfig = ( JMSProviderConfig) 
                this.providerConfigs_.get( this.defaultProviderKind_);
            }
			if (null == providerConfig) {
				this.addProviderConfig( createProviderConfig( providerKindToClassName( 
					this.defaultProviderKind_), ( JMSProviderConfig) null), true);
            }
        }
    }

} // class JMSSystemConfig
