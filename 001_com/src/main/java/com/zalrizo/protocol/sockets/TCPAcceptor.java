package com.zalrizo.protocol.sockets;

import com.zalrizo.protocol.DefaultThreadFactory;
import com.zalrizo.protocol.IAcceptor;
import com.zalrizo.protocol.IAcceptorSpec;
import com.zalrizo.protocol.IConnection;
import com.zalrizo.protocol.IConnectionHandler;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.sockets.SocketFactoryManager;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.AsynchronousCloseException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>
 * Description: An implementation of {@link IAcceptor} interface based on
 * <code> java.net.ServerSocket </code>
 * </p>
 * 
 */
public class TCPAcceptor implements IAcceptor {
	/**
	 * Shared across all acceptors so each executor thread name carries a distinct number, starting
	 * at 1.
	 */
	protected final static AtomicInteger InstanceCounter_ = new AtomicInteger(1);

	protected final IConnectionHandler handler_;

	/**
	 * There is only one thread is allocated to the pool.
	 */
	protected final ExecutorService executor_;
	protected final IAcceptorSpec spec_;

	protected volatile ServerSocket serverSocket_;

	/**
	 * Indicates that the acceptor completed initialization: opened server socket
	 * and acceptor thread entering acceptance loop
	 */
	protected boolean isReadyForConnection_;

	/**
	 * @param spec
	 *            the {@link IAcceptorSpec}
	 * @param handler
	 *            the {@link IConnectionHandler}
	 */
	public TCPAcceptor(IAcceptorSpec spec, IConnectionHandler handler) {
		super();
		// The spec must be a TCPAcceptorSpec; any other type throws ClassCastException here.
		spec_ = (TCPAcceptorSpec) spec;
		handler_ = createHanlderWrapper((TCPAcceptorSpec) spec, handler);
		executor_ = Executors.newSingleThreadExecutor(createThreadFactory(spec));
		checkSocketFactoryManagerInitialized(spec);
	}

	protected static IConnectionHandler createHanlderWrapper(TCPAcceptorSpec spec, IConnectionHandler handler) {
		IConnectionHandler hanlder2Use = handler;
		String implementation = spec.getConnectionHanlderImpl();
		if (null != implementation) {
			hanlder2Use = (IConnectionHandler) UtilityFunctions.instantiateObject(implementation,
					new Class<?>[] { IConnectionHandler.class }, new Object[] { handler });
		}
		return hanlder2Use;
	}

	protected ThreadFactory createThreadFactory(IAcceptorSpec spec) {
		return new DefaultThreadFactory(getClass().getSimpleName()) {
			@Override
			protected String generateNamePrefix(String basePrefix) {
				return basePrefix + '-' + InstanceCounter_.getAndIncrement() + " thread-";
			}
		};
	}

	/**
	 * Interrupts are swallowed so open cannot return before the accept thread has started.
	 */
	protected synchronized void waitReadyForConnection() {
		while (false == isReadyForConnection_) {
			try {
				wait(); // on this
			} catch (InterruptedException ignore) {
			}
		}
	}

	protected synchronized void notifyReadyForConnection() {
		isReadyForConnection_ = true;
		notifyAll(); // on this
	}

	/**
	 * Opens this {@link TCPAcceptor} By calling {@link #createServerSocket} it sets up a socket with specific address
	 * and port to accept connection in internal consumer thread. Every accepted connection is opened itself by calling
	 * {@link IConnection#open() connection.open()} then calls
	 * {@link IConnectionHandler#onConnection(IConnection) connectionHanlder.onConnection(connection)}
	 */
	@Override
	public synchronized void open() throws Exception {
		// An acceptor can be opened only once, since the server socket is never reset to null.
		if (null != serverSocket_) {
			throw new IllegalStateException("Acceptor was already opened");
		} else if (null == handler_) {
			throw new IllegalStateException("Connection handler is not set");
		}
		createServerSocket(spec_.getConfigData());

		// Runs the accept loop on the single executor thread; each accepted connection is opened
		// and passed to the handler on that same thread, so a slow handler delays later accepts.
		executor_.execute(new Runnable() {

			@Override
			public void run() {
				String originalName = Thread.currentThread().getName();
				try {
					Thread.currentThread().setName(generateThreadName());

					try {
						// Signalled before the first accept so open can return and notify the
						// handler while this thread blocks.
						notifyReadyForConnection();
						while (isOpen()) {
							IConnection connection = accept();
							try {
								if (null != connection) {
									connection.open();
									handler_.onConnection(connection);
								} else if (isOpen()) {
									GlobalSystem.getLogFacility().warning().write(
											this + " accept returned NULL IConnection");
								}
							} catch (Exception ex) {
								// A failure opening or handling one connection is logged and the
								// loop keeps accepting.
								GlobalSystem.getLogFacility().error().write(ex);
							}
						}
					} catch (SocketException se) {
						GlobalSystem.getLogFacility().info().write(se.getLocalizedMessage());
					} catch (AsynchronousCloseException ace) {
						GlobalSystem.getLogFacility().info().write(ace.getLocalizedMessage());
					} catch (Throwable thr) {
						GlobalSystem.getLogFacility().error().write(thr);
					}

					// Shuts down the acceptor if the loop ended for a reason other than the socket
					// being closed.
					if (isOpen()) {
						try {
							close();
						} catch (Exception ex) {
							GlobalSystem.getLogFacility().error().write(ex);
						}
					}
				} finally {
					Thread.currentThread().setName(originalName);
				}
			}
		});
		// Blocks until the accept thread is running so onReadyForConnection is never called
		// earlier.
		waitReadyForConnection();
		handler_.onReadyForConnection();
	}

	protected String generateThreadName() {
		return this.getClass().getSimpleName() + ' ' + serverSocket_.getLocalSocketAddress();
	}

	protected void checkSocketFactoryManagerInitialized(IAcceptorSpec spec) {
		TCPConnection.checkSocketFactoryManagerInitialized(spec.getConfigData());
	}

	protected void createServerSocket(XMLData config) throws IOException {
		serverSocket_ = SocketFactoryManager.createServerSocket(config);
	}

	/**
	 * Accepts a single connection. Creates the {@link TCPConnection} if no pending request on the open acceptor exists
	 * accept() blocks on waiting. Connection will be in raw state. It should be opened
	 * 
	 * @throws IOException
	 *             if something went wrong during accept or wrapping socket into connection
	 */
	protected IConnection accept() throws IOException {
		Socket socket = serverSocket_.accept();
		SocketFactoryManager.setAcceptedSocketParameters(socket, spec_.getConfigData());

		return new TCPConnection(spec_.createConnectionSpec(), socket);
	}

	@Override
	public synchronized void close() throws Exception {
		if (isOpen()) {
			// Closing the socket unblocks the pending accept; shutdownNow then interrupts the
			// thread.
			serverSocket_.close();
		}
		if (!executor_.isShutdown()) {
			executor_.shutdownNow();
		}
	}

	@Override
	public boolean isOpen() {
		return null != serverSocket_ && !serverSocket_.isClosed();
	}

	public final ServerSocket getServerSocket() {
		return serverSocket_;
	}

	@Override
	public final String toString() {
		return null != serverSocket_ ? serverSocket_.getLocalSocketAddress() + "" : "unconnected acceptor";
	}
}
