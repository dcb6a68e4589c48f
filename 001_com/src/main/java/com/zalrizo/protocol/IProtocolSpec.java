package com.zalrizo.protocol;

import com.zalrizo.util.xml.XMLData;

/**
 * Describes one layer of a protocol stack; its name is the key DefaultProtocolStack uses for
 * lookup by name.
 */
public interface IProtocolSpec extends ISpec
{
	/** Config DTD element name. */
	public final static String CFG_PROTOCOL = "Protocol";
	/** XML header that all protocol configuration files must start with. */
	public final static String DEFAULT_PROTOCOL_HEADER = DEFAULT_XML_HEADER + '<' + CFG_PROTOCOL + "/>";
	/** {@link #DEFAULT_PROTOCOL_HEADER} in XMLData form. */
	public final static XMLData DEFAULT_PROTOCOL_HEADER_DATA = XMLData.valueOf(DEFAULT_PROTOCOL_HEADER);
	/**
	 * Attribute read by getName. When it is absent, ProtocolSpecBase falls back to the spec's
	 * class name.
	 */
	public final static String ATTR_NAME = "name";
	
	/**
	 * @return	The registered name of this protocol if set, if not than its full class name. 
	 */
	public String getName();
}
