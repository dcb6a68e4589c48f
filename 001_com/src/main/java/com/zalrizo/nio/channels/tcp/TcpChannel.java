/*
 * Wraps a non-blocking TCP socket as an IPC channel driven by the shared Multiplexor. The
 * constructor either opens and connects a new socket or adopts an already connected one, then
 * configureSocket applies socket options, registers for reads and notifies the listener. Incoming
 * bytes land in readBuffer and reach the listener through onRead. Outgoing bytes are queued in
 * writeBuffer by write and drained by flush or onWrite, with OP_WRITE interest switched on while
 * data is pending and off once it is sent. I/O failures are logged and end in close, which
 * notifies the listener.
 */
package com.zalrizo.nio.channels.tcp;

import com.zalrizo.app.service.IService;
import com.zalrizo.ipc.channels.ChannelsFactory;
import com.zalrizo.ipc.channels.IPCChannel;
import com.zalrizo.ipc.channels.IPCChannelListener;
import com.zalrizo.nio.multiplexor.IOHandler;
import com.zalrizo.nio.multiplexor.Multiplexor;
import com.zalrizo.properties.Properties;
import com.zalrizo.properties.SubProperties;
import com.zalrizo.util.GlobalSystem;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.StandardSocketOptions;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicInteger;

public class TcpChannel implements IService, IPCChannel, IOHandler {
	
	/**
	 * Sizes of the in-process read and write buffers, in bytes; the buffers are allocated once in
	 * configure and never grown, so they cap how much data can be pending.
	 */
	private static final int 	defaultSoftReadBufferSize = 100000;
	private static final int 	defaultSoftWriteBufferSize = 1000000;
	/**
	 * Requested SO_RCVBUF and SO_SNDBUF sizes; toString shows them beside the values the socket
	 * actually reports.
	 */
	private static final int	defaultSocketReceiveBufferSize = 100000;
	private static final int	defaultSocketSendBufferSize = 1000000;
	private static final boolean defaultTcpNoDelay = true;
	private static final boolean defaultKeepAlive = true;
	private static final int	defaultSoLinger = 5;
	
	/**
	 * Shared by all instances so each channel gets a distinct id, starting at 1; getId, hashCode
	 * and equals all rely on it.
	 */
	private static AtomicInteger idCounter = new AtomicInteger(0);
	
	private final int channelNumber; 
	private SocketAddress remoteAddress;
	private SocketChannel channel;
	/**
	 * Set when the channel is registered with the Multiplexor, for OP_CONNECT during a pending
	 * connect or for OP_READ in configureSocket; write, flush and onWrite toggle OP_WRITE on it.
	 */
	private SelectionKey selectionKey;
	/**
	 * Kept in fill mode between calls: onRead flips it for the listener and compacts it
	 * afterwards, so bytes the listener leaves unread stay at the front for the next read.
	 */
	private ByteBuffer readBuffer;
	/**
	 * Holds outgoing bytes not yet sent, kept in fill mode; flush and onWrite flip it to send,
	 * then compact or clear it.
	 */
	private ByteBuffer writeBuffer;
	
	//socket properties
	private int socketReceiveBufferSize;
	private int socketSendBufferSize;
	private boolean tcpNoDelay;
	private boolean keepAlive;
	private int soLinger;
	
	/**
	 * When true, write tries the socket directly; when false, it only buffers and asks the
	 * Multiplexor to flush later.
	 */
	private boolean autoflush;
	private IPCChannelListener listener; //notified on connect, incoming data and close
		
	public TcpChannel(Properties properties) throws IOException {
		this(properties, null, null); //the listener comes from "listener." properties
	}
	
	public TcpChannel(Properties properties, IPCChannelListener listener) throws IOException {
		this(properties, null, listener);
	}
	
	/**
	 * With a null socketChannel a new outgoing connection is opened to the connectTo address;
	 * otherwise the given connected socket is adopted. configure must run first because it creates
	 * the buffers and reads the socket options that connect and configureSocket use.
	 */
	public TcpChannel(Properties properties, SocketChannel socketChannel, IPCChannelListener listener) throws IOException {
		channelNumber = idCounter.incrementAndGet();
		this.listener = listener; //null listener is valid
		configure(properties);
		if (socketChannel == null) {
			connect(properties); 
		} else {
			channel = socketChannel;
			configureSocket(channel);
		}
	}

	private void configure(Properties properties) throws IOException {
		// Each setting is read from its plain key, then from the same key prefixed with '!', then
		// from the default.
		int softReadBufferSize = properties.getInt("softSocketReadBufferSize", properties.getInt("!softSocketReadBufferSize", defaultSoftReadBufferSize));
		int softWriteBufferSize = properties.getInt("softSocketWriteBufferSize", properties.getInt("!softSocketWriteBufferSize", defaultSoftWriteBufferSize));

		readBuffer = createReadBuffer(softReadBufferSize);
		writeBuffer = createWriteBuffer(softWriteBufferSize); 
	
		//force socket properties
		socketReceiveBufferSize = properties.getInt("socketReceiveBufferSize", properties.getInt("!socketReceiveBufferSize", defaultSocketReceiveBufferSize));
		socketSendBufferSize = properties.getInt("socketSendBufferSize", properties.getInt("!socketSendBufferSize", defaultSocketSendBufferSize));
		tcpNoDelay = properties.getBool("tcpNoDelay", properties.getBool("!tcpNoDelay", defaultTcpNoDelay));
		keepAlive = properties.getBool("keepAlive", properties.getBool("!keepAlive", defaultKeepAlive));
		// Only the low 8 bits are kept, e.g. 5 stays 5 and 300 becomes 44; a result of zero turns
		// lingering off in configureSocket.
		soLinger = properties.getInt("soLinger", properties.getInt("!soLinger", defaultSoLinger)) & 0xff; 
		
		autoflush = properties.getBool("autoflush", false);
		
		//the listener may also be configured through properties
		try {
			if (properties.isSet("listener.implClass")) {
				this.listener = ChannelsFactory.createChannelListener(SubProperties.create(properties, "listener."));
			}
		} catch (Exception e) {
			GlobalSystem.getLogFacility().debug().write(e);
		}
	}

	/**
	 * Overridable so subclasses can choose how the buffers are allocated; the result is used as an
	 * empty buffer in fill mode.
	 */
	protected ByteBuffer createReadBuffer(int softReadBufferSize) {
		return ByteBuffer.allocate(softReadBufferSize);
	}

	protected ByteBuffer createWriteBuffer(int softWriteBufferSize) {
		return ByteBuffer.allocate(softWriteBufferSize);
	}

	@Override
	public int getId() {
		return channelNumber;
	}
	
	@Override
	public boolean isConnected() {
		return channel.isConnected();
	}
	
	/**
	 * The connect is non-blocking: if it cannot finish at once, the channel is registered for
	 * OP_CONNECT and onConnect completes it later; only an immediate success goes straight to
	 * configureSocket. A missing or bad connectTo becomes an IllegalStateException.
	 */
	private void connect(Properties properties) throws IOException {
		channel = SocketChannel.open();
		channel.configureBlocking(false);
		SocketAddress bindTo = properties.getSocketAddress("bindTo", null);
		try {
			remoteAddress = properties.getSocketAddress("connectTo");
		} catch (Properties.NoParamException | Properties.BadParamValueException e) {
			throw new IllegalStateException(e);
		}
		channel.socket().setReuseAddress(true);
		if (bindTo != null) {
			channel.bind(bindTo);
		}
		if (!channel.connect(remoteAddress)) {
			selectionKey = Multiplexor.instance().register(SelectionKey.OP_CONNECT, channel, this);			
		} else {
			configureSocket(channel);
		}
	}

	/**
	 * Throws if given any socket other than this channel's own. On success the channel is
	 * interested in OP_READ and the listener is told it is connected; if setting an option fails,
	 * the channel is closed and onConnected is not called.
	 */
	private void configureSocket(SocketChannel channel) { 
		if (channel != this.channel) {
			throw new IllegalStateException();
		}
		try {
			this.channel.socket().setTcpNoDelay(tcpNoDelay);
			this.channel.socket().setKeepAlive(keepAlive);
			this.channel.socket().setSoLinger(soLinger > 0, soLinger);

			this.channel.socket().setReceiveBufferSize(socketReceiveBufferSize);
			this.channel.socket().setSendBufferSize(socketSendBufferSize);
			
			this.channel.configureBlocking(false);
			if (selectionKey == null) {
				selectionKey = Multiplexor.instance().register(SelectionKey.OP_READ, this.channel, this);
			} else {
				// Keeps any other interest bits, adds OP_READ and drops OP_CONNECT, e.g.
				// OP_CONNECT (8) becomes OP_READ (1).
				selectionKey.interestOps((SelectionKey.OP_READ | selectionKey.interestOps()) & ~SelectionKey.OP_CONNECT);
			}
		} catch (IOException e) {
			GlobalSystem.getLogFacility().error().write(e);
			close();
			return;
		}
		if (listener!=null)
			listener.onConnected(this);
	}
	
	@Override
	public boolean write(ByteBuffer buffer) {
		if(autoflush)
		{
			if (writeBuffer.position()==0)
			{
				try {
					channel.write(buffer);
				}
				catch (IOException e) {
					GlobalSystem.getLogFacility().error().write(e.getMessage());
					this.close(); //socket will be closed now
					return false;
				}
			}
			if (buffer.hasRemaining()) {
				selectionKey.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
				try {
					writeBuffer.put(buffer);
				}
				catch (BufferOverflowException e) 
				{
					GlobalSystem.getLogFacility().error().write(e);
					this.close(); //socket will be closed now
					return false;
				}
			}
		}
		else//autoflush is disabled
		{
			// If there is not enough room, it flushes and then retries up to 10 times with 10 ms
			// sleeps, giving a slow peer about 100 ms to drain before the channel is closed.
			if (writeBuffer.remaining()<buffer.remaining())
			{
				flush();
				for (int i=0;i<10;i++)
					if (writeBuffer.remaining()<buffer.remaining())
					{
						GlobalSystem.getLogFacility().warning().write("Ahrrr....Still not enough space left (slow reader on the other side): #"+this.getId());
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						flush();
					}
			}
			if (writeBuffer.remaining()<buffer.remaining())
			{
				//disconnect the client
				this.close();
				return false;
			}
			writeBuffer.put(buffer);
			Multiplexor.instance().scheduleFlush(this);
		}
		return true;
	}
	
	@Override
	public void flush()
	{
		if (writeBuffer.position()>0) {
			writeBuffer.flip();
			try {
				channel.write(writeBuffer);
			}
			catch (IOException e) {
				GlobalSystem.getLogFacility().error().write(e);
				this.close(); //socket will be closed now
				return;
			}
			if (writeBuffer.hasRemaining()) {
				writeBuffer.compact();
				selectionKey.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
			} else {
				writeBuffer.clear();
			}
		}
	}
	
	@Override
	public IPCChannelListener getListener() {
		return listener;
	}
	
	@Override
	public void setListener(IPCChannelListener listener) {
		this.listener=listener;
	}

	/**
	 * Scratch space for the typed writes below: each puts its value at index 0 with an absolute
	 * put, then sets position and limit so exactly that many bytes reach write, in the buffer's
	 * default big-endian order.
	 */
	ByteBuffer helperBuffer_ = ByteBuffer.wrap(new byte[8]);
	
	@Override
	public boolean write(byte data) {
		helperBuffer_.put(0, data);
		helperBuffer_.position(0);
		helperBuffer_.limit(1);
		return write(helperBuffer_);
	}
	
	@Override
	public boolean writeShort(short data) {
		helperBuffer_.putShort(0, data);
		helperBuffer_.position(0);
		helperBuffer_.limit(2);
		return write(helperBuffer_);
	}

	@Override
	public boolean writeInt(int data) {
		helperBuffer_.putInt(0, data);
		helperBuffer_.position(0);
		helperBuffer_.limit(4);
		return write(helperBuffer_);
	}

	@Override
	public boolean writeLong(long data) {
		helperBuffer_.putLong(0, data);
		helperBuffer_.position(0);
		helperBuffer_.limit(8);
		return write(helperBuffer_);
	}

	@Override
	public boolean write(byte[] data) {
		System.err.println("please don't!");
		return write(ByteBuffer.wrap(data));
	}	
	
	/**
	 * The listener gets onClosed even when closing the socket throws, after the error is logged.
	 */
	@Override
	public void close() {
		try {
			channel.close();
		} catch (IOException e) {
			GlobalSystem.getLogFacility().error().write(e);
		}
		if (listener != null)
			listener.onClosed(this);
	}
	
	@Override
	public void onConnect() {
		try {
			channel.finishConnect();
			configureSocket(channel);
		} catch (IOException e) {
			GlobalSystem.getLogFacility().error().write("TcpChannel#" + getId(), "Connect to " + remoteAddress + " failed: " +  e.getMessage());
			close();
		}
	}

	@Override
	public void onAccept() {
		throw new IllegalStateException();
	}

	@Override
	public void onRead(SelectionKey key) {
		int bytesRead;
		try {
			bytesRead = channel.read(readBuffer);
			if (bytesRead == -1) {
				close();
			}
			else if (bytesRead > 0) {
				readBuffer.flip();
				if (listener != null)
					listener.onData(this, readBuffer);
				else
					readBuffer.position(readBuffer.limit());
				readBuffer.compact();
			}
		}
		catch (IOException e) {
			GlobalSystem.getLogFacility().error().write(this, "onRead failed: " + e.getMessage());
			close();
		}
	}

	@Override
	public void onWrite() {
		writeBuffer.flip();
		if (writeBuffer.hasRemaining()) {
			try {
				channel.write(writeBuffer);
			} catch (IOException e) {
				GlobalSystem.getLogFacility().error().write(e);
				close();
			}
		}
		if(!writeBuffer.hasRemaining()) {
			selectionKey.interestOps(SelectionKey.OP_READ);
			writeBuffer.clear();
		}
		else {
			writeBuffer.compact();
		}
	}
	
	public InetSocketAddress getRemoteAddress() throws IOException {
		return (InetSocketAddress)channel.getRemoteAddress();
	}

	@Override
	public int hashCode() {
		return getId();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TcpChannel && ((TcpChannel)obj).getId() == getId();
	}
	
	@Override
	public String toString() {
		String rcvBufText = "cannot get it", sndBufText = "cannot get it", noDelayText = "cannot get it";
		try {
			rcvBufText = String.valueOf( channel.getOption( StandardSocketOptions.SO_RCVBUF ) );
			sndBufText = String.valueOf( channel.getOption( StandardSocketOptions.SO_SNDBUF ) );
			noDelayText = String.valueOf( channel.getOption( StandardSocketOptions.TCP_NODELAY ) );
		} catch (IOException ignore) {}
		
		return "TcpChannel#" + channelNumber + "[" + "localPoint="
				+ channel.socket().getLocalSocketAddress() + ", remotePoint="
				+ channel.socket().getRemoteSocketAddress() 
				+ ", tcpNoDelay=" + tcpNoDelay + "/" + noDelayText  
				+ ", keepAlive=" + keepAlive  
				+ ", autoflush=" + autoflush  
				+ ", softWriteBufferSize=" + writeBuffer.capacity()
				+ ", softReadBufferSize=" + readBuffer.capacity()
				+ ", socketSendBufferSize=" + socketSendBufferSize + "/" + sndBufText
				+ ", socketReceiveBufferSize=" + socketReceiveBufferSize + "/" + rcvBufText
				+ "]";
	}
}
