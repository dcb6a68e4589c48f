/*
 * Listens for TCP connections on a non-blocking server socket bound to accept.address, with the
 * backlog from accept.backlog (default 10). Accepting is driven by the shared Multiplexor through
 * an OP_ACCEPT handler; each accepted socket is wrapped in a TcpChannel built from the
 * 'newConnection.' properties and handed to the server listener through onNewChannel.
 */
package com.zalrizo.nio.channels.tcp;

import com.zalrizo.app.service.IService;
import com.zalrizo.ipc.channels.ChannelsFactory;
import com.zalrizo.ipc.channels.IChannelServerListener;
import com.zalrizo.nio.multiplexor.DefaultIOHandler;
import com.zalrizo.nio.multiplexor.Multiplexor;
import com.zalrizo.properties.Properties;
import com.zalrizo.properties.SubProperties;
import com.zalrizo.util.GlobalSystem;

import java.io.IOException;
import java.net.BindException;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class TcpServer implements IService {
	private final String serverName;
	private final ServerSocketChannel serverChannel = ServerSocketChannel.open();
	private IChannelServerListener listener;
	private Properties connectionProperties;

	/**
	 * The server listener is built from 'serverListener.' properties when serverListener.implClass
	 * is set; otherwise it starts as null and can be supplied later through setListener.
	 */
	public TcpServer(Properties properties) throws Exception  {
		this(	properties, 
				properties.isSet("serverListener.implClass") ?
					ChannelsFactory.createChannelServerListener(SubProperties.create(properties, "serverListener.")) :
					null 
			);
	}
	
	public TcpServer(Properties properties, IChannelServerListener listener) throws Exception {
		serverChannel.configureBlocking(false);
		// A bind failure is logged with the address and rethrown, so no server is created.
		SocketAddress bindTo = properties.getSocketAddress("accept.address");
		try {
			serverChannel.bind(bindTo, properties.getInt("accept.backlog", 10));
		} catch (BindException e) {
			GlobalSystem.getLogFacility().error().write("Could not bind to " + bindTo);
			throw e;
		}
		// Falls back to the bind address text when no name is configured.
		serverName = properties.getString("name", bindTo.toString());
		this.listener = listener;
		GlobalSystem.getLogFacility().info().write(serverName + " is listening on "+serverChannel.socket().getLocalSocketAddress());
		connectionProperties = SubProperties.create(properties, "newConnection.");
		Multiplexor.instance().register(SelectionKey.OP_ACCEPT, serverChannel, new DefaultIOHandler() {
			@Override
			public void onAccept() {
				try {
					SocketChannel socketChannel = serverChannel.accept();
					try {
						onNewSocket(socketChannel);
					} catch (Throwable t) {
						if (socketChannel != null) {
							try {
								socketChannel.close();
							} catch (IOException ce) {
								t.addSuppressed(ce);
							}
						}
						throw t;
					}
				} catch (IOException e) {
					GlobalSystem.getLogFacility().error().write(e);
				}
			}
		});
	}
	
	/**
	 * The new TcpChannel gets no listener here, so its listener comes from
	 * 'newConnection.listener.' properties or stays null until setListener is called.
	 */
	protected void onNewSocket(SocketChannel socketChannel) throws IOException {
		getListener().onNewChannel(new TcpChannel(connectionProperties, socketChannel, null));
	}
	
	protected void setListener(IChannelServerListener listener) {
		this.listener = listener;
	}
	
	public IChannelServerListener getListener() {
		return listener;
	}

	@Override
	public String toString() {
		return "TcpServer[" + serverName + "]";
	}
}
