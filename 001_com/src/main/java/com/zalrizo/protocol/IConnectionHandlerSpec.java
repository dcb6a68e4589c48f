package com.zalrizo.protocol;

import com.zalrizo.util.xml.XMLData;

/**
 * This config interface defines the standard configuration settings for any Connection handler instance.
 * See {@link IConnectionHandler} 
 */
public interface IConnectionHandlerSpec extends ISpec
{
	/** Config DTD element name. */
	public final static String CFG_CONNECTION_HANDLER = "ConnectionHandler";
	/** XML header that all connection handler configuration files must start with. */
	public final static String DEFAULT_CONNECTION_HANLDER_HEADER = DEFAULT_XML_HEADER + '<' + CFG_CONNECTION_HANDLER + "/>";
	/** {@link #DEFAULT_CONNECTION_HANLDER_HEADER} in XMLData form. */
	public final static XMLData DEFAULT_CONNECTION_HANLDER_HEADER_DATA = XMLData.valueOf(DEFAULT_CONNECTION_HANLDER_HEADER);

	/**
	 * @return A {@link IProtocolStackSpec} with the default index. 
	 */
	public IProtocolStackSpec createDefaultProtocolStackSpec();
	
	/**
	 * @param index	The stack index, e.g. {@link IProtocolStackSpec#UNSPECIFIED_PROTOCOL_STACK_INDEX},
	 * 				{@link IProtocolStackSpec#DEFAULT_PROTOCOL_STACK_INDEX} or otherwise.
	 * @return	A {@link IProtocolStackSpec} for the given index. 
	 * 			Implementations work differently with the index. 
	 */
	public IProtocolStackSpec createProtocolStackSpec(int index);
}
