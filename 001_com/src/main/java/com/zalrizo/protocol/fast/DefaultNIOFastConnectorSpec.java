/*
 * NIO connector spec that fills in defaults before the superclass reads XML configuration. Only
 * the XMLData constructor applies them; the no-argument and host/port constructors pass straight
 * through.
 */
package com.zalrizo.protocol.fast;

import com.zalrizo.protocol.sockets.nio.NIOConnectorSpec;
import com.zalrizo.util.xml.XMLData;

public class DefaultNIOFastConnectorSpec extends NIOConnectorSpec
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Built-in Connection element that is added when the supplied XML has none; its attribute
	 * values are used as written.
	 */
	private static final String defaultXml = 
		"<Connection\n" +
		"  implementation=\"com.zalrizo.protocol.sockets.nio.NIOConnection\"\n" +
		"  inputBufferLimit=\"1048576\"\n" +
		"  outputBufferLimit=\"1048576\"\n" +
		"  useDirectBuffer=\"true\"\n" +
		"  tcpNoDelay=\"true\"\n" +
		"/>";
	
	/**
	 * Changes the caller's XMLData in place and returns it. Only missing settings are filled in:
	 * socketFactoryName, clientLocalAddress and a Connection part, so values that are already
	 * present are kept.
	 */
	private static XMLData withDefaults(XMLData xmlData)
	{
		if (null == xmlData.getAttributeStringValue("socketFactoryName", null))
			xmlData.setAttributeValue("socketFactoryName", "NIOSocket");
		if (null == xmlData.getAttributeStringValue("clientLocalAddress", null))
			xmlData.setAttributeValue("clientLocalAddress", "localhost");
		if (null == xmlData.getDocumentPart("Connection", false))
			xmlData.addData(XMLData.valueOf(defaultXml));
		return xmlData;
	}
	
	public DefaultNIOFastConnectorSpec()
	{
		super();
	}

	public DefaultNIOFastConnectorSpec(String host, int port)
	{
		super(host, port);
	}

	public DefaultNIOFastConnectorSpec(XMLData xmlData)
	{
		super(withDefaults(xmlData));
	}

	@Override
	public DefaultNIOFastConnectorSpec clone()
	{
		// Narrows the return type of the inherited clone so callers need no cast.
		return (DefaultNIOFastConnectorSpec)super.clone();
	}
}
