package com.zalrizo.protocol.sockets;

import com.zalrizo.protocol.IConnectionSpec;
import com.zalrizo.protocol.IProtocolStack;
import com.zalrizo.util.AccessibleBufferedOutputStream;
import com.zalrizo.util.sockets.PlainSocketFactory;
import com.zalrizo.util.sockets.SocketFactoryManager;
import com.zalrizo.util.xml.XMLData;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class TCPConnection implements ITCPConnection {
	protected static final String DEFAULT_XML_HEADER = "<?xml version=\"1.0\"?>\n"; //$NON-NLS-1$

	protected final IConnectionSpec spec_;
	protected final String description_;
	protected final Socket socket_;

	protected IProtocolStack protocolStack_;

	protected InputStream inputStream_;
	protected OutputStream outputStream_;

	/**
	 * @param spec
	 *            must be TCPConnectionSpec object
	 * @param socket
	 *            must be Socket, bound to connection
	 * 
	 * @see #TCPConnection(TCPConnectionSpec, Socket)
	 */
	protected TCPConnection(IConnectionSpec spec, Socket socket) {
		// The spec must be a TCPConnectionSpec; any other type throws ClassCastException.
		this((TCPConnectionSpec) spec, socket);
	}

	/**
	 * Creates new instance of the connection
	 * 
	 * @param spec
	 *            {@link com.zalrizo.protocol.sockets.TCPConnectionSpec specification of the TCP connection}
	 * @param socket
	 *            {@link java.net.Socket Socket}, bound to connection
	 */
	protected TCPConnection(TCPConnectionSpec spec, Socket socket) {
		spec_ = spec;
		socket_ = socket;
		// Built once from the socket addresses at construction, so later address changes are not
		// reflected.
		description_ = initializeDescription(spec, socket);
	}

	protected String initializeDescription(IConnectionSpec spec, Socket socket) {
		return "TCP r=" + // $NON-NLS-1$
				socket.getRemoteSocketAddress() + ", l=" + // $NON-NLS-1$
				socket.getLocalSocketAddress();
	}

	/**
	 * @see com.zalrizo.protocol.sockets.ITCPConnection#getSocket()
	 */
	@Override
	public final Socket getSocket() {
		return socket_;
	}

	/**
	 * @return The {@link IProtocolStack} object, bound to the connection.
	 * @see com.zalrizo.protocol.IProtocolStack
	 */
	@Override
	public final IProtocolStack getProtocolStack() {
		return protocolStack_;
	}

	/**
	 * @see com.zalrizo.protocol.IConnection#setProtocolStack(IProtocolStack)
	 */
	@Override
	public void setProtocolStack(IProtocolStack stack) {
		protocolStack_ = stack;
	}

	/**
	 * Creates buffered input and output streams, using the buffer sizes from the specification if they are positive
	 * 
	 * @see com.zalrizo.protocol.IConnection#open()
	 */
	@Override
	public synchronized void open() throws Exception {
		TCPConnectionSpec tcpConnectionSpec = (TCPConnectionSpec) spec_;
		// A size of zero or less falls back to the default buffer size of the stream classes.
		int updateSize = tcpConnectionSpec.getInputBufferSize(socket_);

		inputStream_ = 0 < updateSize ? new BufferedInputStream(socket_.getInputStream(), updateSize)
				: new BufferedInputStream(socket_.getInputStream());

		updateSize = tcpConnectionSpec.getOutputBufferSize(socket_);
		// AccessibleBufferedOutputStream is required because the count and capacity getters cast
		// to it; calling them before open throws NullPointerException.
		outputStream_ = 0 < updateSize ? new AccessibleBufferedOutputStream(socket_.getOutputStream(), updateSize)
				: new AccessibleBufferedOutputStream(socket_.getOutputStream());
	}

	@Override
	public String toString() {
		return description_;
	}

	/**
	 * @see com.zalrizo.protocol.IConnection#isOpen()
	 */
	@Override
	public boolean isOpen() {
		return !socket_.isClosed();
	}

	/**
	 * @see com.zalrizo.protocol.IConnection#close()
	 */
	@Override
	public synchronized void close() throws Exception {
		// Closing twice is a no-op.
		if (socket_.isClosed())
			return;
		socket_.close();
	}

	/**
	 * @see com.zalrizo.protocol.IStreamBasedConnection#getInputStream()
	 */
	@Override
	public final InputStream getInputStream() {
		return inputStream_;
	}

	/**
	 * @see com.zalrizo.protocol.IStreamBasedConnection#getOutputStream()
	 */
	@Override
	public final OutputStream getOutputStream() {
		return outputStream_;
	}

	/**
	 * @see com.zalrizo.protocol.IStreamBasedConnection#getOutputStreamCount()
	 */
	@Override
	public int getOutputStreamCount() {
		return ((AccessibleBufferedOutputStream) outputStream_).count();
	}

	/**
	 * @see com.zalrizo.protocol.IStreamBasedConnection#getOutputStreamCapacity()
	 */
	@Override
	public int getOutputStreamCapacity() {
		return ((AccessibleBufferedOutputStream) outputStream_).capacity();
	}

	/**
	 * @see com.zalrizo.protocol.IStreamBasedConnection#getOutputStreamRemainingCapacity()
	 */
	@Override
	public int getOutputStreamRemainingCapacity() {
		return ((AccessibleBufferedOutputStream) outputStream_).remainingCapacity();
	}

	/**
	 * Utility method to ensure, that socket factory manager was properly initialized prior to creating server/(client)
	 * socket It will be initialized as "StandardSocket"
	 * socket factory it there is no such one.
	 * 
	 * @param config
	 *            XMLData from which to fetch a factory name
	 *            (Attribute "socketFactoryName" of the XMLData)
	 * @see com.zalrizo.util.sockets.SocketFactoryManager
	 */
	protected static void checkSocketFactoryManagerInitialized(XMLData config) {
		// Unlike the spec getter this read has no default, so the looked-up name may be absent.
		String factoryName = config.getAttributeStringValue("socketFactoryName");
		// When the named factory is missing, a plain StandardSocket factory is registered through
		// a minimal Bootstrap document.
		if (!SocketFactoryManager.isSocketFactoryRegistered(factoryName)) {
			XMLData socketFactoryConfig = XMLData.valueOf(DEFAULT_XML_HEADER + "<SocketFactory/>");
			socketFactoryConfig.setAttributeValue("implementation",
					PlainSocketFactory.class.getName());
			socketFactoryConfig.setAttributeValue("socketFactoryName",
					"StandardSocket");
			socketFactoryConfig.addData(XMLData.valueOf(DEFAULT_XML_HEADER + "<SocketParameters/>"));

			XMLData socketFactoryList = XMLData.valueOf(DEFAULT_XML_HEADER + "<SocketFactoryList/>");
			socketFactoryList.addData(socketFactoryConfig);

			XMLData data = XMLData.valueOf(DEFAULT_XML_HEADER + "<Bootstrap/>"); // $NON-NLS-1$
			data.addData(socketFactoryList);

			SocketFactoryManager.initialize(data);
		}
	}
}
