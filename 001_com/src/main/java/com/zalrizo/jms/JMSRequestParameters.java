package com.zalrizo.jms;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

/**
 * Abstracts common protocol used to reference a 
 * {@link JMSProviderInstallation JMSProviderInstallation} 
 * instance.  
 */
public final class JMSRequestParameters implements Cloneable {


	/**
	 *	Param data.
	 */
	private XMLData supplementaryData;

	private String connectionFactoryName;

	private String installationName;

	private String connectionName;

	private String connectionType;

	private String providerKind;

	private String username;

	private String password;

	/**
	 * Constructor.
	 */
	public JMSRequestParameters() {
		// Passing no data gives a topic request with every other field null.
		this( null);
	}

	/**
	 * Initialize the request parameters from the specified 
	 * XMLData instance.
     * @param data XMLData that describes the request parameters.
	 */
	public JMSRequestParameters( XMLData data) {
		if (null != data) {
			this.setProviderKind( data.getAttributeStringValue( 
				"providerKind", null));
			this.setInstallationName( data.getAttributeStringValue( 
				"installationName", null));
			// An element named "Queue", or one whose connectionType attribute is "Queue", yields a
			// queue request; anything else is treated as a topic.
			if (data.getName().equals( "Queue") || "Queue".equals( 
				data.getAttributeStringValue( "connectionType", null))) {
				this.setConnectionType( "Queue");
			}
			else {
				this.setConnectionType( "Topic");
			}
			// The fallback is the current field, which is still null while the constructor runs,
			// so a missing attribute leaves the field null.
			this.setConnectionFactoryName( data.getAttributeStringValue( 
				"connectionFactoryName", this.connectionFactoryName));
			// connectionName is preferred, then name. This is the same pair that toXMLData writes
			// back.
			this.setConnectionName( data.getAttributeStringValue( 
				"connectionName", data.getAttributeStringValue( "name", 
                    this.connectionName)));
			this.setUsername( data.getAttributeStringValue( "username", null));
			this.setPassword( data.getAttributeStringValue( "password", null));
		}
		else {
            // default to topic
			this.setConnectionType( "Topic");
		}
	}

	public final void setProviderKind( String providerKind) {
		this.providerKind = providerKind;
	}

	public final String getProviderKind() {
		return( this.providerKind);
	}

	public final void setInstallationName( String installationName) {
		this.installationName = installationName;
	}

	public final String getInstallationName() {
		return( this.installationName);
	}

	public final void setConnectionFactoryName( String connectionFactoryName) {
		this.connectionFactoryName = connectionFactoryName;
	}

	public final String getConnectionFactoryName() {
		return( this.connectionFactoryName);
	}

	public final void setConnectionType( String connectionType) {
		this.connectionType = connectionType;
	}

	public final String getConnectionType() {
		return( this.connectionType);
	}

	public final void setConnectionName( String connectionName) {
		this.connectionName = connectionName;
	}

	public final String getConnectionName() {
		return( this.connectionName);
	}

	public final void setUsername( String username) {
		this.username = username;
	}

	public final String getUsername() {
		return( this.username);
	}

	public final void setPassword( String password) {
		this.password = password;
	}

	public final String getPassword() {
		return( this.password);
	}

	/**
	 * Set the supplementary data.
	 * <p>This is data that is not typically represented by any of
	 * this class' properties.  It is used to represent provider
	 * specific properties, such as iPlanet.JMQ's reconnects
	 * and reconnectInterval, which can be specified on a per-connection
	 * basis.
     * @param data XMLData containing supplementary data for this instance.
	 */
	public final void setSupplementaryData( XMLData data) {
		this.supplementaryData = data;
	}

	/**
	 * Returns the supplementary data.
	 * <p>This is not strictly duplicated by the properties of this class, but
	 * represents data that can be retained in order to propagate ancillary
	 * information deeper into the processing chain—typically information
	 * that is meaningful to providers.  It is used to represent provider
	 * specific properties, such as reconnects and reconnectInterval, which
	 * can be specified on a per-connection basis with iPlanet.JMQ.
	 */
	public final XMLData getSupplementaryData() {
		return( this.supplementaryData);
	}

	/**
	 * Returns a String representation of the request parameters.
	 */
	public final String toString() {
		// Username, password and supplementary data are left out of this text.
		return( "providerKind='" + this.providerKind + "'," 
			+ " installationName='" + this.installationName + "'," 
			+ " connectionType='" + this.connectionType + "'," 
			+ " connectionFactoryName='" + this.connectionFactoryName + "'," 
			+ " connectionName='" + this.connectionName + "'.");
	}

	public Object clone() {
		JMSRequestParameters clone = null;
		try {
			// The shallow copy shares every String field; only the supplementary data is cloned.
			clone = ( JMSRequestParameters) super.clone();
			if (null != this.supplementaryData) {
				clone.supplementaryData = this.supplementaryData.clone();
			}
		} 		catch( CloneNotSupportedException cnse) {
			// On failure the error is logged and null is returned, so callers must handle a null
			// result.
			GlobalSystem.getLogFacility().error().write( cnse);
		}
		return( clone);
	}

	public XMLData toXMLData() {
		return( this.toXMLData
			( XMLData.valueOf( "<?xml version=\"1.0\"?>\n" 
				+ "<Connection/>")));
	}

	public XMLData toXMLData( XMLData data) {
		// Supplementary data is copied first so that the explicit properties below override any
		// attribute it shares with them.
		if (null != this.supplementaryData) {
			data.copyData( this.supplementaryData);
		}
		if (null != this.connectionFactoryName) {
			data.setAttributeValue( "connectionFactoryName", 
            this.connectionFactoryName);
		}
		if (null != this.installationName) {
			data.setAttributeValue( "installationName", 
            this.installationName);
		}
		if (null != this.connectionName) {
			data.setAttributeValue( "connectionName", this.connectionName);
			// Both attribute names are written so that the constructor reads the value back
			// whichever one it finds.
			data.setAttributeValue( "name", this.connectionName);
		}
		if (null != this.connectionType) {
			data.setAttributeValue( "connectionType", this.connectionType);
		}
		if (null != this.providerKind) {
			data.setAttributeValue( "providerKind", this.providerKind);
		}
		if (null != this.username) {
			data.setAttributeValue( "username", this.username);
		}
		if (null != this.password) {
			data.setAttributeValue( "password", this.password);
		}
		return( data);
	}

} // class JMSRequestParameters
