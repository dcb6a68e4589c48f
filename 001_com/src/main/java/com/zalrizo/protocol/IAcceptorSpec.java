package com.zalrizo.protocol;

import com.zalrizo.util.xml.XMLData;

/**
 * Describes an acceptor's configuration and the connection specs it hands to the connections it
 * accepts.
 */
public interface IAcceptorSpec extends ISpec
{
	/** Config DTD element name. */
	public final static String CFG_ACCEPTOR = "Acceptor";
	/** XML header that all acceptor configuration files must start with. */
	public final static String DEFAULT_ACCEPTOR_HEADER = DEFAULT_XML_HEADER + '<' + CFG_ACCEPTOR + "/>";
	/** {@link #DEFAULT_ACCEPTOR_HEADER} in XMLData form. */
	public final static XMLData DEFAULT_ACCEPTOR_HEADER_DATA = XMLData.valueOf(DEFAULT_ACCEPTOR_HEADER);
	
	/**
	 * Set the default connection spec to be inherited and used by any connections created by this acceptor.
	 */
	public void setDefaultConnectionSpec(final IConnectionSpec spec);
	
	/**
	 * @return  A connection spec for this acceptor's connections. 
	 */
	public IConnectionSpec createConnectionSpec();
}
