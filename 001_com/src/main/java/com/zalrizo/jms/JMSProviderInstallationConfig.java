/*
 * Holds one JMS provider installation's settings: a name, default queue and topic connection
 * factory names, and a map of connection configs keyed by name. It can be filled by merging from
 * another instance or by loading from XML. Both paths first give any existing connection config
 * that has no factory name the installation's queue factory (type "Queue") or topic factory (any
 * other type). Subclasses turn each XML Connection element into a JMSConnectionConfig through
 * createConnectionConfig. clone copies the connection map entry by entry.
 */
package com.zalrizo.jms;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.xml.XMLData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Base classes for {@link JMSProviderInstallation JMSProviderInstallation} 
 * configuration implementations.
 * The [provider implementation]JMSConfigImpl class must contain a static 
 * member named PROVIDER_CONFIG_IMPL_CLASS_NAME.  Its value 
 * <ul>
 *	 <li>should be the name of a class derived from this class.
 *	 <li>must denote a class that has a no-argument constructor.
 * </ul>
 *
 */
public abstract class JMSProviderInstallationConfig implements Cloneable {

	protected String queueConnectionFactoryName_;

	protected String topicConnectionFactoryName_;

	/**
	 *	JMSConnectionConfig instances, hashed by name.
	*/
	protected Map connections_ = null;

	/**
	 *	Installation name.  This is usually the name of process that 
	 *	will use the JMSProviderInstallation, or null.
	 */
	protected String name_;

	/**
	 * Constructor.
	 */
	public JMSProviderInstallationConfig() {}

	/**
	 * Initialize the configuration from the specified 
	 * configuration instance.
     * @param config JMSProviderInstallationConfig instance used to
     *                  initialize this.
	 */
	public void initialize( JMSProviderInstallationConfig config) {
		if (null != config) {
			this.setName( config.getName());
			// Existing connections are backfilled only when the other config supplies at least one
			// factory name, so a config with neither leaves them as they are.
			boolean updateConnectionConfigs = false;
			if (null != config.getQueueConnectionFactoryName()) {
				this.queueConnectionFactoryName_ 
					= config.getQueueConnectionFactoryName();
                updateConnectionConfigs = true;
			}
			if (null != config.getTopicConnectionFactoryName()) {
				this.topicConnectionFactoryName_
					= config.getTopicConnectionFactoryName();
                updateConnectionConfigs = true;
            }
			// Backfill runs before the merge below, so connections taken over from the other
			// config are not backfilled.
			if (null != this.connections_) {
                if (updateConnectionConfigs) {
                    // ATTN: use entry set here!
                    Iterator itr 
                        = this.connections_.values().iterator();
                    while (itr.hasNext()) {
                        JMSConnectionConfig connectionConfig
                            = ( JMSConnectionConfig ) itr.next();
                        if (null == connectionConfig.getConnectionFactoryName()) {
                            if (connectionConfig.getType().equals( "Queue")) {
                                connectionConfig.setConnectionFactoryName
                                ( this.queueConnectionFactoryName_);
                            }
                            else {
                                connectionConfig.setConnectionFactoryName
                                    ( this.topicConnectionFactoryName_);
                            }
                        }
                    }
                }                
            }
			else {
				// With no map yet there is nothing to backfill, so an empty map is created for the
				// merge.
				this.connections_ = new HashMap( 31, 1.0f);
            }
			if (null != config.connections_) {
				if (! config.connections_.isEmpty()) {
					Iterator itr = config.connections_.entrySet().iterator();
					while (itr.hasNext()) {
						Map.Entry entry = ( Map.Entry) itr.next();
						JMSConnectionConfig connectionConfig
							= ( JMSConnectionConfig) this.connections_.get( 
								entry.getKey());
						// A connection with the same name is updated in place. Otherwise the other
						// config's JMSConnectionConfig object itself is stored, so both configs
						// then share that object.
						if (null != connectionConfig) {
							connectionConfig.initialize
								( ( JMSConnectionConfig) entry.getValue());
						}
						else {
							this.connections_.put( 
								entry.getKey(), entry.getValue());
						}
					}
                } // ~ !config.connections_.isEmpty()
            } // ~ config.connections_
		}
		else {
			// A null config still sets a name, because setName falls back to the process type.
			this.setName( null);
		}
	}

	/**
	 * Initialize the configuration from the specified XMLData 
	 * instance.
     * @param config XMLData instance used to build this 
     *                  initialize this.
	 */
	public void initialize( XMLData config) {
		if (null != config) {
			// Each attribute falls back to the current value, except name, which falls back to the
			// process type.
			this.name_ = config.getAttributeStringValue( 
				"name", GlobalSystem.getProcessType());
			this.queueConnectionFactoryName_ = config.getAttributeStringValue( 
				"queueConnectionFactoryName", this.queueConnectionFactoryName_);
			this.topicConnectionFactoryName_ = config.getAttributeStringValue( 
				"topicConnectionFactoryName", this.topicConnectionFactoryName_);
            // When a map already exists, backfill uses the factory names just read from the XML.
            if (null == this.connections_) {
                this.connections_ = new HashMap( 31, 1.0f);
            }
            else {
                // ATTN: use entry set here!
                Iterator itr 
                    = this.connections_.values().iterator();
                while (itr.hasNext()) {
                    JMSConnectionConfig connectionConfig
                        = ( JMSConnectionConfig ) itr.next();
                    if (null == connectionConfig.getConnectionFactoryName()) {
                        if (connectionConfig.getType().equals( "Queue")) {
                            connectionConfig.setConnectionFactoryName
                            ( this.queueConnectionFactoryName_);
                        }
                        else {
                            connectionConfig.setConnectionFactoryName
                                ( this.topicConnectionFactoryName_);
                        }
                    }
                }
            }
			XMLData connectionList = config.getDocumentPart( 
				"ConnectionList", false);
			// Connection elements are read only when a ConnectionList part is present.
			if (null != connectionList) {
				ISizedIterator itr 
					= config.getDocumentPartsByTagName( "Connection");
				while (itr.hasNext()) {
					XMLData connectionData = ( XMLData) itr.next();
					// ATTN: exception?
					String name = connectionData.getAttributeStringValue( "name");
					String type = connectionData.getAttributeStringValue( "type");
                    // An explicit connectionFactoryName is kept. Otherwise type "Topic" takes the
                    // topic factory and any other type takes the queue factory. This differs from
                    // the backfill above, which tests for "Queue".
                    if (! connectionData.isAttributeSet( 
                        "connectionFactoryName")) {
                        String factoryName;
                        if ("Topic".equals( type)) {
                            factoryName = this.getTopicConnectionFactoryName();
                        }
                        else {
                            factoryName = this.getQueueConnectionFactoryName();
                        }
                        // If no factory name is configured, the connection name is used; for
                        // example, a Topic connection "prices" with no topic factory gets factory
                        // name "prices".
                        if (null == factoryName) {
                            factoryName = name;
                        }
					    // The chosen name is written into the XML before createConnectionConfig
					    // runs, so the subclass reads it as if it had been set.
					    connectionData.setAttributeValue( 
                            "connectionFactoryName", factoryName);
                    }
                    // A later Connection with the same name replaces the earlier entry.
                    this.connections_.put( name, this.createConnectionConfig( 
					    connectionData));
				}
			}
		}
		else {
			this.setName( GlobalSystem.getProcessType());
		}
	}

	public String getName() {
		return( this.name_);
	}

	public JMSConnectionConfig getConnectionConfig(
    String name) {
		// Returns null both for an unknown name and when no map has been built yet.
		return( ( null == this.connections_) ? null 
			: ( ( JMSConnectionConfig) this.connections_.get( name)));
	}

	/**
	 *	Returns a deep copy of this instance.  The default implementation
	 *	uses Object.clone() to shallow-copy this instance, followed by 
	 *	deep copying the connections_ member.
	 */
	public Object clone() throws CloneNotSupportedException {
		JMSProviderInstallationConfig copy 
			= ( JMSProviderInstallationConfig) super.clone();
		if (null != this.connections_) {
			// The copy is keyed by each config's getName(), not by the original map key.
			copy.connections_ = new HashMap( this.connections_.size(), 1.0f);
			Iterator itr = this.connections_.values().iterator();
			while (itr.hasNext()) {
				JMSConnectionConfig entry = ( JMSConnectionConfig) itr.next();
				copy.connections_.put( entry.getName(), entry.clone());
			}
		}
		return( copy);
	}

	/**
	 * A null name becomes the process type.
	 */
	protected void setName(
    String name) {
		this.name_ = ( ( null != name) ? name 
			: GlobalSystem.getProcessType());
	}

	protected String getQueueConnectionFactoryName() {
		return( this.queueConnectionFactoryName_);
	}

	protected String getTopicConnectionFactoryName() {
		return( this.topicConnectionFactoryName_);
	}

	protected abstract JMSConnectionConfig createConnectionConfig( 
    XMLData config);

} // class JMSProviderInstallationConfig
