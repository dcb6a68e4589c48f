package com.zalrizo.protocol;

import com.zalrizo.util.xml.XMLData;

import java.io.Serializable;

/**
 * All protocol suites must be configurable. This serves as the interface describing how to get to a suite's configuration.
 * This field is set at construction time and should only be created with DTD valid XML that is appropriate for its 
 * implementation.
 */
public interface ISpec extends Serializable, Cloneable
{
	/**
	 * Constructor signature expected of spec implementations: a single XMLData argument.
	 */
	public final static Class<?>[] DEFAULT_CONSTRUCTOR_PARAMS = new Class<?>[] {XMLData.class};
	/** XML header that all protocol configuration files must start with. */
	public final static String DEFAULT_XML_HEADER = "<?xml version=\"1.0\"?>\n";
	/**
	 * Attribute that getImplementation reads.
	 */
	public final static String ATTR_IMPLEMENTATION = "implementation";
	/**
	 * Suffix added to an implementation name to form the name of its spec class.
	 */
	public final static String SPEC_SUFFIX = "Spec";
	
	/**
	 * @return	An implementation identifier, read from the {@link #ATTR_IMPLEMENTATION} attribute.
	 * 			Prototypically this value is the class that the spec is describing.
	 */
	public String getImplementation();
	
	/**
	 * Get the meta data associated with this protocol.
	 * @return The config data for this protocol. Should never return null.
	 */
	public XMLData getConfigData();
	
	/**
	 * Creates a deep clone of this specification.
	 * @return	A clone of this specification but with a deep clone of this suite's config data.
	 */
	public Object clone();
}
