package com.zalrizo.protocol;

import com.zalrizo.util.xml.XMLData;

public interface IProtocolStackSpec extends ISpec
{
	/** Config DTD element name. */
	public final static String CFG_PROTOCOL_STACK = "ProtocolStack";
	/**
	 * Name of the attribute that marks a stack spec as the default.
	 */
	public final static String ATTR_IS_DEFAULT = "isDefault";
	/**
	 * Name of the index attribute. When it is absent, DefaultProtocolStackSpec uses 0.
	 */
	public final static String ATTR_INDEX = "index";
	/** This should be the lowest value possible for any implementation stack index. */
	public final static int UNSPECIFIED_PROTOCOL_STACK_INDEX = Integer.MIN_VALUE;
	/** This should be the last value possible for any implementation stack index other than the unspecified stack index. */
	public final static int DEFAULT_PROTOCOL_STACK_INDEX = Integer.MAX_VALUE;
	
	/** XML header that all protocol stack configuration files must start with. */
	public final static String DEFAULT_PROTOCOL_STACK_HEADER = DEFAULT_XML_HEADER + '<' + CFG_PROTOCOL_STACK + "/>";
	/** {@link #DEFAULT_PROTOCOL_STACK_HEADER} in XMLData form. */
	public final static XMLData DEFAULT_PROTOCOL_STACK_HEADER_DATA = XMLData.valueOf(DEFAULT_PROTOCOL_STACK_HEADER);
	
	/**
	 * Appends a protocol spec; the new protocol goes on top of the stack.
	 */
	public void addProtocolSpec(IProtocolSpec spec);
	
	public IProtocolSpec[] getProtocolSpecs();
	
	/**
	 * The stack's index, as read from the spec's configuration.
	 */
	public int getIndex();
}
