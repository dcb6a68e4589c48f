/*
 * Creates plain TCP client and server sockets backed by NIO channels, taking each channel's
 * blocking mode from configuration. When a connected socket ends up non-blocking, it is wrapped so
 * that getInputStream and getOutputStream return Input and Output instead. These use selectors to
 * wait for readiness and give stream-style reads and writes over the non-blocking channel.
 * Accepted sockets get the same treatment through a handler that intercepts accept on the returned
 * server socket. If creation fails, the channel and socket are closed through closeQuietly and the
 * error is passed on through rethrow.
 */
package com.zalrizo.util.sockets;

import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ReflectionUtils;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

public class NIOSocketFactory extends AbstractSocketFactory implements ISocketFactory {
  
    // ==========================================================================
    
    public static final String DEFAULT_NAME = "NIOSocket";
    
    /**
     * Attribute value in milliseconds; the default 0 makes Output try each write once and fail if
     * the send buffer cannot take all of it.
     */
    private static final String WRITE_TIMEOUT_KEY = "writeTimeoutInMillis";
    private static final long DEFAULT_WRITE_TIMEOUT = 0;
    /**
     * Used both to turn milliseconds into nanoseconds in connectWithTimeout and nanoseconds into
     * milliseconds in Output.write.
     */
    private static final int NANOS_PER_MILLI = 1000000;
    
    // ==========================================================================
    
    protected boolean defaultServerIsBlocking_ = true;
    /**
     * Only fallbacks: each call's serverIsBlocking or clientIsBlocking attribute still wins,
     * through getServerIsBlocking and getClientIsBlocking.
     */
    protected boolean defaultClientIsBlocking_ = false;

    // ==========================================================================
    
    /**
     * Noarg Constructor.
     */
    public NIOSocketFactory() {
        super();
    }

    /**
     * Constructor with arg.
     */
    public NIOSocketFactory(XMLData config) {
        super(config);
        // Attributes are read only when present, so a missing attribute keeps the field's
        // default (blocking server, non-blocking client).
        if(config.isAttributeSet("serverIsBlocking")) {
            defaultServerIsBlocking_ = config.getAttributeBooleanValue(
                    "serverIsBlocking", defaultServerIsBlocking_);
        }
        if(config.isAttributeSet("clientIsBlocking")) {
            defaultClientIsBlocking_ = config.getAttributeBooleanValue(
                    "clientIsBlocking", defaultClientIsBlocking_);
        }
    }
    
    // ==========================================================================
    
    @Override
    protected void setServerSocketParameters(ServerSocket result, XMLData socketCfg) throws IOException {
        super.setServerSocketParameters(result, socketCfg);

        ServerSocketChannel channel;
        // A ServerSocket made with new ServerSocket has no channel, so only channel-backed ones,
        // such as those from createServerSocket, are switched. The mode is changed only when it
        // differs from the configured one.
        if (null != (channel = result.getChannel())) {
            boolean readFromCfg = getServerIsBlocking(socketCfg, defaultServerIsBlocking_);
            if (channel.isBlocking() != readFromCfg) {
                channel.configureBlocking(readFromCfg);
            }
        }
    }
    
    protected boolean getServerIsBlocking(XMLData socketCfg, boolean defVal) {
        return socketCfg.getAttributeBooleanValue("serverIsBlocking", defVal);
    }

    @Override
    protected void setSocketParameters(Socket result, XMLData socketCfg, boolean isServerSide) throws IOException {
        super.setSocketParameters(result, socketCfg, isServerSide);

        SocketChannel channel;
        // Runs from createSocket before connecting and from the accept handler after each accept;
        // isServerSide is passed on to the superclass only.
        if (null != (channel = result.getChannel())) {
            boolean readFromCfg = getClientIsBlocking(socketCfg, defaultClientIsBlocking_);
            if (channel.isBlocking() != readFromCfg) {
                channel.configureBlocking(readFromCfg);
            }
        }
    }

    protected boolean getClientIsBlocking(XMLData socketCfg, boolean defVal) {
        return socketCfg.getAttributeBooleanValue("clientIsBlocking", defVal);
    }

    /**
     * Method createServerSocket.
     * 
     * @throws IOException
     */
    @Override
    public ServerSocket createServerSocket(final XMLData socketCfg)
            throws IOException {
        ServerSocketChannel channel = null;
        ServerSocket serverSocket = null;
        try {
            channel = ServerSocketChannel.open();
            serverSocket = channel.socket();
            // Parameters, including the blocking mode, are applied before bind, so the mode is
            // fixed before any connection can arrive.
            setServerSocketParameters(serverSocket, socketCfg);
            InetAddress host = getServerHost(socketCfg, defaultServerHost_);
            int port = getServerPort(socketCfg, defaultServerPort_);
            InetSocketAddress endpoint = new InetSocketAddress(host, port);
            int backlog = getServerBacklog(socketCfg, defaultServerBackLog_);
            serverSocket.bind(endpoint, backlog);
            // Read once and shared by the Output of every socket this server socket accepts.
            final long writeTimeout = getWriteTimeout(socketCfg);
            return SocketWrapperUtils.wrapSocket(serverSocket,
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object target, Method method,
                                Object[] args) throws Throwable {
                            // Only accept is intercepted. The accepted socket gets server-side
                            // parameters, so the clientIsBlocking setting decides its mode, and it
                            // is wrapped only if it is then non-blocking. All other calls go
                            // straight to the target.
                            if ("accept".equals(method.getName())) {
                                Socket socket = (Socket) method.invoke(target,
                                        args);
                                setSocketParameters(socket, socketCfg, true);
                                SocketChannel channel = socket.getChannel();
                                if (null != channel && !channel.isBlocking()) {
                                    socket = wrapNonBlocking(socket,
                                            writeTimeout);
                                }
                                return socket;
                            }
                            return method.invoke(target, args);
                        }
                    });
        } catch (Throwable e) {
            // Both are closed because either may hold the open resource when a later step fails.
            closeQuietly(channel);
            closeQuietly(serverSocket);
            rethrow(e);
        }
        // rethrow always throws, but Java cannot see that, so this statement is needed for the
        // method to compile and is never reached.
        throw new IllegalStateException();
    }

    /**
     * Method createSocket.
     * 
     * @param socketData
     * @return Socket
     * 
     * @throws IOException
     */
    @Override
    public Socket createSocket(XMLData socketData) throws IOException {
        SocketChannel channel = null;
        Socket result = null;
        try {
            InetAddress la = getLocalHost(socketData, defaultLocalHost_);
            int lp = getLocalPort(socketData, defaultLocalPort_);
            InetSocketAddress localAddr = new InetSocketAddress(la, lp);

            InetAddress ra = getRemoteHost(socketData, defaultRemoteHost_);
            int rp = getRemotePort(socketData, defaultRemotePort_);
            InetSocketAddress remoteAddr = new InetSocketAddress(ra, rp);

            int connectTimeout = getConnectTimeout(socketData, defaultConnectTimeout_);

            final long writeTimeout = getWriteTimeout(socketData);

            // SocketChannel.open returns a blocking channel, and setSocketParameters may switch it
            // to non-blocking from clientIsBlocking; that final mode picks the branch below.
            channel = SocketChannel.open();
            result = channel.socket();
            setSocketParameters(result, socketData, false);
            result.bind(localAddr);
            // Blocking branch: with a timeout of, say, 3000 ms, the channel is made non-blocking
            // only for the timed connect and then restored. With 0 or less, it connects without a
            // timeout. Either way the socket is returned unwrapped, with its ordinary streams.
            if (channel.isBlocking()) {
                if (0 < connectTimeout) {
                    channel.configureBlocking(false);
                    connectWithTimeout(channel, remoteAddr, connectTimeout);
                    channel.configureBlocking(true);
                    return result;
                } else {
                    channel.connect(remoteAddr);
                    return result;
                }
            }
            // Non-blocking branch: a timed connect runs as is, while an untimed one briefly
            // switches to blocking. wrapNonBlocking then makes the channel non-blocking again in
            // both cases.
            if (0 < connectTimeout) {
                connectWithTimeout(channel, remoteAddr, connectTimeout);
            } else {
                channel.configureBlocking(true);
                channel.connect(remoteAddr);
            }
            return wrapNonBlocking(result, writeTimeout);
        } catch (Throwable e) {
            closeQuietly(channel);
            closeQuietly(result);
            rethrow(e);
        }
        throw new IllegalStateException();
    }

    protected void connectWithTimeout(SocketChannel channel,
            InetSocketAddress remoteAddr, int connectTimeout) throws IOException {
        // connect returns true when the connection completes at once. Otherwise finishConnect is
        // polled repeatedly with no pause until it reports success or the time is up. A refused
        // connection makes finishConnect throw, and the IOException reaches the caller. The cast
        // to long matters: 3000 ms times 1,000,000 is 3,000,000,000 ns, which is beyond int range.
        if (!channel.connect(remoteAddr)) {
            long timeoutNs = (long) connectTimeout * NANOS_PER_MILLI;
            long startTime = System.nanoTime();
            while (!channel.finishConnect()
                    && System.nanoTime() - startTime < timeoutNs) {
            }
        }
        // Reached after the deadline or an immediate success; the caller's catch closes the
        // channel on this exception.
        if (!channel.isConnected()) {
            throw new IOException("Connection failed to connect"
                    + " on timeout of " + connectTimeout + " msec");
        }
    }

    private Socket wrapNonBlocking(Socket result, long writeTimeout)
            throws IOException {
        SocketChannel channel = result.getChannel();
        // A channel must be non-blocking before it can be registered with a selector, which
        // Input's constructor does. This line must therefore come before new Input.
        channel.configureBlocking(false);
        final Input in = new Input(channel);
        final Output out = new Output(channel, writeTimeout);

        // The same Input and Output are returned by every getInputStream and getOutputStream call
        // on the wrapped socket.
        return SocketWrapperUtils.wrapSocket(result, new InvocationHandler() {

            @Override
            public Object invoke(Object target, Method method, Object[] args)
                    throws Throwable {
                if ("getInputStream".equals(method.getName())) {
                    return in;
                }
                if ("getOutputStream".equals(method.getName())) {
                    return out;
                }
                return method.invoke(target, args);
            }
        });
    }

    /**
     * The close method is looked up by reflection so one helper covers channels and sockets alike.
     * Null arguments and types without close() are ignored, and an exception thrown by close is
     * only logged as a warning.
     */
    private static void closeQuietly(Object resource) {
        if (resource != null) {
            try {
                Method closeMethod = ReflectionUtils.getMethod(
                        resource.getClass(), "close", EmptyArrays.CLASS_ARRAY);
                if (closeMethod != null) {
                    try {
                        closeMethod.invoke(resource, EmptyArrays.OBJECT_ARRAY);
                    } catch (Exception ignore) {
                        GlobalSystem.getLogFacility().warning().write(ignore);
                    }
                }
            } catch (NoSuchMethodException ignore) {
            }
        }
    }

    /**
     * IOException and RuntimeException pass through unchanged. Anything else, including an Error
     * or a checked non-IO exception, is wrapped in a RuntimeException.
     */
    private static void rethrow(Throwable throwable) throws IOException {
        if (throwable instanceof IOException) {
            throw (IOException) throwable;
        }
        if (throwable instanceof RuntimeException) {
            throw (RuntimeException) throwable;
        }

        throw new RuntimeException(throwable);
    }

    // ==========================================================================

    private static long getWriteTimeout(XMLData cfg) {
        return cfg.getAttributeLongValue(WRITE_TIMEOUT_KEY, DEFAULT_WRITE_TIMEOUT);
    }

    // ==========================================================================

    /**
     * Class connects an <code>InputStream</code> interface to a
     * ReadableByteChannel. in order to provide the functionality offered by a
     * true socket method.
     */
    static class Input extends InputStream {
        /**
         * This selector belongs to this stream alone; the constructor registers the channel with
         * it for reads, and key_ is the resulting key.
         */
        final Selector selector_;
        final SocketChannel channel_;
        final SelectionKey key_;
        /**
         * Allocated on the first single-byte read and then reused; the synchronized reads keep
         * threads from sharing it at the same time.
         */
        byte[] singleByteArray_;
        /**
         * Volatile so that a read failing in another thread sees that close() was called and
         * reports end of stream instead of the error.
         */
        volatile boolean closed_ = false;

        /**
         * Construct from SocketChannel.
         */
        Input(SocketChannel channel) throws IOException {
            channel_ = channel;
            selector_ = Selector.open();
            key_ = channel_.register(selector_, SelectionKey.OP_READ);
        }

        /**
         * Read single byte.
         */
        @Override
        public synchronized int read() throws IOException {
            if (singleByteArray_ == null) {
                singleByteArray_ = new byte[1];
            }
            if (read(singleByteArray_) == 1) {
                // Masking with 0xff turns the byte 0xFF into 255, so it is not confused with -1
                // for end of stream.
                return singleByteArray_[0] & 0xff;
            } else {
                return -1;
            }
        }

        /**
         * Read from ReadableByteChannel.
         */
        @Override
        public synchronized int read(byte[] b, int off, int len)
                throws IOException {
            // off + len < 0 catches int overflow, for example off 10 with len Integer.MAX_VALUE,
            // which the other checks alone would miss.
            if (off < 0 || off > b.length || len < 0 || off + len > b.length
                    || off + len < 0) {
                throw new IndexOutOfBoundsException();
            } else if (len == 0) {
                return 0;
            } else {
                try {
                    ByteBuffer bb = ByteBuffer.wrap(b, off, len);
                    // select blocks until the channel is readable, and the read then returns
                    // whatever bytes are available, which may be fewer than len, or -1 at end of
                    // stream. The key is removed from the selected set so the next select waits
                    // for new readiness. A select that returns 0 makes this method return 0.
                    while (selector_.select() > 0) {
                        for (Iterator<?> it = selector_.selectedKeys()
                                .iterator(); it.hasNext();) {
                            if (key_ == it.next()) {
                                it.remove();
                                return channel_.read(bb);
                            }
                        }
                    }
                    return 0;
                } catch (IOException ex) {
                    // this might be thrown asynchronously, e.g. when another
                    // thread closes the channel
                    if (closed_) {
                        return -1;
                    } else {
                        throw ex;
                    }
                }
            }
        }

        @Override
        public void close() throws IOException {
            closed_ = true;
            // Only the selector is closed here; the channel is left to the socket that owns it.
            selector_.close();
        }
    }

    /**
     * Class connects an <code>OutputStream</code> interface to a
     * WritableByteChannel. in order to provide the functionality offered by a
     * true socket method.
     */
    static class Output extends OutputStream {
        final SocketChannel channel_;
        /**
         * Starts empty; the channel is registered for writes only when a write cannot finish in
         * one attempt.
         */
        final Selector selector_;
        final long writeTimeout_;
        byte[] singleByteArray_;
        /**
         * Volatile so a write failing in another thread can tell that close() was called.
         */
        volatile boolean closed_ = false;

        /**
         * Construct Output from SocketChannel.
         */
        Output(SocketChannel channel, long writeTimeout) throws IOException {
            channel_ = channel;
            selector_ = Selector.open();
            writeTimeout_ = writeTimeout;
        }

        /**
         * Write single byte.
         */
        @Override
        public synchronized void write(int b) throws IOException {
            if (singleByteArray_ == null) {
                singleByteArray_ = new byte[1];
            }
            singleByteArray_[0] = (byte) b;
            // OutputStream.write(byte[]) delegates to the three-argument write below.
            write(singleByteArray_);
        }

        /**
         * Write to WritableByteChannel.
         */
        @Override
        public synchronized void write(byte[] b, int off, int len)
                throws IOException {
            if (off < 0 || off > b.length || len < 0 || off + len > b.length
                    || off + len < 0) {
                throw new IndexOutOfBoundsException();
            } else if (len == 0) {
                return;
            } else {
                int written = 0;
                try {
                    ByteBuffer bb = ByteBuffer.wrap(b, off, len);
                    // The first attempt does not wait, and a non-blocking write may take only part
                    // of the buffer. For example, with len 1000 and 600 bytes accepted, a
                    // writeTimeout of 0 leaves 400 unwritten and ends in the IOException below.
                    // With 200 ms, the loop waits for writability and sends the rest from bb,
                    // which tracks its own position.
                    int w = channel_.write(bb);
                    written += w;

                    if ((writeTimeout_ > 0) && (w < len)) {

                        final long waitForMs = writeTimeout_;
                        // Times are in milliseconds and t1 is the deadline, so each wait is
                        // limited to the time still remaining.
                        long t0 = System.nanoTime() / NANOS_PER_MILLI;
                        long t1 = t0 + waitForMs;

                        while ((written < len) && (t0 < t1)) {

                            if (awaitWritable(t1 - t0)) {
                                w = channel_.write(bb);
                                written += w;
                            }

                            t0 = System.nanoTime() / NANOS_PER_MILLI;
                        }
                    }
                } catch (IOException ex) {
                    // this might be thrown asynchronously, e.g. when another
                    // thread closes the channel
                    if (!closed_) {
                        throw ex;
                    }
                    // After close(), an IOException ends the write quietly, even if only part of
                    // the data went out.
                    return;
                }
                if (written < len) {
                    // The message names the local and remote endpoints and the send buffer size to
                    // show which connection stalled.
                    Socket socket = channel_.socket();
                    throw new IOException("NIOSocket ["
                            + socket.getLocalAddress().getHostAddress()
                            + ":" + socket.getLocalPort() + " - "
                            + socket.getInetAddress().getHostAddress()
                            + ":" + socket.getPort() + "]: "
                            + " socket's send buffer ("
                            + socket.getSendBufferSize() + "B) is full.");
                }
            }
        }

        @Override
        public void close() {
            // Sets the flag and closes the selector. The channel stays open.
            closed_ = true;
            try {
                selector_.close();
            } catch (IOException ignore) {
                GlobalSystem.getLogFacility().warning().write(ignore);
            }
        }

        /**
         * Registering again with the same selector returns the existing key, so repeated calls
         * reuse one registration. The caller always passes a positive wait because the loop
         * requires t0 < t1; this matters because select(0) would wait without limit. The method
         * returns true only when this channel's key was selected, and removes it from the selected
         * set.
         */
        private boolean awaitWritable(long msTimeToWait) throws IOException {
            SelectionKey key = channel_.register(selector_, SelectionKey.OP_WRITE);
            if (selector_.select(msTimeToWait) > 0) {
                for (Iterator<?> it = selector_.selectedKeys().iterator(); it.hasNext();) {
                    SelectionKey sKey = (SelectionKey) it.next();
                    if (key == sKey) {
                        it.remove();
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Wrap an existing ByteChannel instance in a plain ByteChannel that
     * delegates every call to it.
     * 
     * @return Provided channelParam wrapped in a delegating ByteChannel
     */
    public static ByteChannel wrapChannel(final ByteChannel channelParam) {
        // The returned object implements only ByteChannel, so callers cannot cast it back to the
        // original channel type or reach its other methods; close still closes the wrapped
        // channel.
        return new ByteChannel() {
            private final ByteChannel x_channel_ = channelParam;

            @Override
            public int write(ByteBuffer src) throws IOException {
                return x_channel_.write(src);
            }

            @Override
            public int read(ByteBuffer dst) throws IOException {
                return x_channel_.read(dst);
            }

            @Override
            public boolean isOpen() {
                return x_channel_.isOpen();
            }

            @Override
            public void close() throws IOException {
                x_channel_.close();
            }
        };
    }

}
