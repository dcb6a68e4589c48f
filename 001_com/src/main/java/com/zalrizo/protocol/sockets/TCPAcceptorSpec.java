package com.zalrizo.protocol.sockets;

import com.zalrizo.protocol.IAcceptorSpec;
import com.zalrizo.protocol.IConnectionSpec;
import com.zalrizo.util.xml.XMLData;

import lombok.SneakyThrows;

/**
 * <p>
 * Description: See the description of
 * {@link com.zalrizo.protocol.IAcceptorSpec XML structure for the specification.} The Acceptor
 * element can include Connection child element with specification of a raw connection.
 * </p>
 * 
 */
public class TCPAcceptorSpec implements IAcceptorSpec {
	static final long serialVersionUID = 1L;

	/**
	 * Attribute for address of the server
	 */
	public static final String ATTR_SERVER_ADDRESS = "serverAddress"; //$NON-NLS-1$

	/**
	 * Attribute for port number of the server
	 */
	public static final String ATTR_SERVER_PORT = "serverPort"; //$NON-NLS-1$

	/**
	 * Attribute for name of the socket factory
	 */
	public static final String ATTR_FACTORY_NAME = "socketFactoryName"; //$NON-NLS-1$

	/**
	 * Fallback attribute for port number, used when the server port attribute is not set.
	 * 
	 * @see #ATTR_SERVER_PORT
	 */
	public static final String ATTR_PORT = "port"; //$NON-NLS-1$

	/**
	 * Attribute for detecting custom implementation of a connection handler This implementation must be the
	 * IConnectionHandler implementation and have a constructor with a single argument: IConnectionHandler
	 */
	public static final String ATTR_CONNECTION_HANDLER_IMPL = "connectionHandlerImpl"; //$NON-NLS-1$

	/**
	 * @see #setDefaultConnectionSpec(IConnectionSpec)
	 */
	protected IConnectionSpec defaultConnectionSpec_;

	/**
	 * Internal data for acceptor specification.
	 * 
	 */
	protected XMLData configData_;

	/**
	 * Creates empty acceptor specification
	 */
	public TCPAcceptorSpec() {
		// An empty Acceptor element; missing attributes fall back to the defaults in the getters.
		this(XMLData.valueOf("<?xml version=\"1.0\"?>\n<Acceptor/>"));
	}

	/**
	 * @param port
	 *            port number to be used
	 */
	public TCPAcceptorSpec(int port) {
		configData_ = XMLData.valueOf("<?xml version=\"1.0\"?>\n<Acceptor/>");
		setServerSocketPort(port);
	}

	/**
	 * @param data
	 *            data to create specification
	 */
	public TCPAcceptorSpec(XMLData data) {
		configData_ = data;
	}

	/**
	 * @return Returns the full qualified name of implementation class
	 */
	@Override
	public String getImplementation() {
		return configData_.getAttributeStringValue("implementation");
	}

	public String getServerAddress() {
		return configData_.getAttributeStringValue(ATTR_SERVER_ADDRESS, null);
	}

	public void setServerAddress(String serverAddress) {
		configData_.setAttributeValue(ATTR_SERVER_ADDRESS, serverAddress);
	}

	public void setServerSocketPort(int serverPort) {
		configData_.setAttributeValue(ATTR_SERVER_PORT, serverPort);
	}

	/**
	 * serverPort wins over port; if neither is set the port is 0.
	 */
	public int getServerSocketPort() {
		return configData_.getAttributeIntValueSubst(ATTR_SERVER_PORT,
				configData_.getAttributeIntValueSubst(ATTR_PORT, 0));
	}

	/**
	 * Specifies specification of a connection which will be created for every incoming connection. The specification
	 * must describe the workflow of data in the incoming connection. If the default connection specification wasn't set
	 * the specification of raw connection may be taken from Acceptor/Connection element.
	 */
	@Override
	public void setDefaultConnectionSpec(IConnectionSpec spec) {
		this.defaultConnectionSpec_ = spec;
	}

	/**
	 * @see com.zalrizo.protocol.IAcceptorSpec#setDefaultConnectionSpec(IConnectionSpec)
	 * @see #setDefaultConnectionSpec(IConnectionSpec)
	 */
	@Override
	@SneakyThrows
	public IConnectionSpec createConnectionSpec() {
		// Each connection gets its own copy of the default spec so changes to one connection do
		// not reach others.
		if (null != defaultConnectionSpec_) {
			return (IConnectionSpec) defaultConnectionSpec_.clone();
		} else {
			// With no Connection child element an empty one is used, giving a spec with default
			// settings.
			XMLData data = configData_.getDocumentPart("Connection", false);
			if (null == data) {
				data = XMLData.valueOf("<?xml version=\"1.0\"?>\n<Connection/>");
			}

			return new TCPConnectionSpec(data);
		}
	}

	public void setSocketFactoryName(String socketFactoryName) {
		configData_.setAttributeValue(ATTR_FACTORY_NAME, socketFactoryName);
	}

	public String getSocketFactoryName() {
		// Defaults to StandardSocket, the factory name that is registered on demand when none
		// exists.
		return configData_.getAttributeStringValue(ATTR_FACTORY_NAME, "StandardSocket");
	}

	/**
	 * @param connectionHandlerImpl
	 *            full qualified class name of the connection handler implementation
	 */
	public void setConnectionHanlderImpl(String connectionHandlerImpl) {
		configData_.setAttributeValue(ATTR_CONNECTION_HANDLER_IMPL, connectionHandlerImpl);
	}

	/**
	 * @return full qualified class name of the connection handler implementation
	 */
	public String getConnectionHanlderImpl() {
		return configData_.getAttributeStringValue(ATTR_CONNECTION_HANDLER_IMPL, null);
	}

	/**
	 * @return acceptor {@link com.zalrizo.util.xml.XMLData data}.
	 */
	@Override
	public XMLData getConfigData() {
		return configData_;
	}

	@Override
	public TCPAcceptorSpec clone() {
		try {
			TCPAcceptorSpec clone;
			clone = (TCPAcceptorSpec) super.clone();
			// Deep-copies the XML and the default connection spec so the clone can be changed
			// independently.
			clone.configData_ = configData_.clone();
			if (null != defaultConnectionSpec_) {
				clone.setDefaultConnectionSpec((IConnectionSpec) defaultConnectionSpec_.clone());
			}
			return clone;
		} catch (CloneNotSupportedException ex) {
			// Unreachable when the class supports cloning; callers would otherwise get null.
			ex.printStackTrace();
			return null;
		}
	}
}
