package com.zalrizo.protocol;

import com.zalrizo.util.xml.XMLData;

/**
 * All connections are configured by a defined set of available configuration settings.
 * Each connection implementation may or may not make use of theses settings. However
 * this set is available to all to interact with connections in a more generalized 
 * fashion.
 */
public interface IConnectionSpec extends ISpec
{
	/** Config DTD element name. */
	public final static String CFG_CONNECTION = "Connection";
	/** XML header that all connection configuration files must start with. */
	public final static String DEFAULT_CONNECTION_HEADER = DEFAULT_XML_HEADER + '<' + CFG_CONNECTION + "/>";
	/** {@link #DEFAULT_CONNECTION_HEADER} in XMLData form. */
	public final static XMLData DEFAULT_CONNECTION_HEADER_DATA = XMLData.valueOf(DEFAULT_CONNECTION_HEADER);
}
