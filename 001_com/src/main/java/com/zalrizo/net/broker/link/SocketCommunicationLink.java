/*
 * Exchanges messages over a socket as UTF-8 text lines. Each element of a message is escaped onto
 * one line ending in CRLF, and an extra bare CRLF ends the message. The read and write stacks can
 * add multipart inflate/deflate compression, chosen by config attributes, and byte counters when
 * statistics are enabled. recv gathers lines into a pending Message until the terminator arrives,
 * and fillStatistics copies the counters into a Statistics object.
 */
package com.zalrizo.net.broker.link;

import com.zalrizo.net.broker.link.stat.IStatisticsProvider;
import com.zalrizo.net.broker.link.stat.LinkMetric;
import com.zalrizo.net.broker.link.zip.MultipartDeflaterOutputStream;
import com.zalrizo.net.broker.link.zip.MultipartInflaterInputStream;
import com.zalrizo.net.broker.stat.Statistics;
import com.zalrizo.util.string.ChainedStringTransformer;
import com.zalrizo.util.string.IStringTransformer;
import com.zalrizo.util.string.SimpleEscapingStringTransformer;
import com.zalrizo.util.string.SpecialStringTransformer;
import com.zalrizo.util.xml.XMLData;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.zip.Deflater;

public class SocketCommunicationLink implements IFlushableCommunicationLink, IStatisticsProvider {
    /**
     * Each metric uses two slots: bytes at its index and the number of read or write calls at
     * index + 1. Received is 0/1, inflated 2/3, sent 4/5 and deflated 6/7; unusedIndex is 8, the
     * array length.
     */
    private static final int bytesReceivedIndex = 0;
    private static final int inflatedIndex = bytesReceivedIndex + 2;
    private static final int bytesSentIndex = inflatedIndex + 2;
    private static final int deflatedIndex = bytesSentIndex + 2;
    private static final int unusedIndex = deflatedIndex + 2;

    private static final int defaultBufferSize = 8192;

    /**
     * send writes each element through forward plus a bare CRLF as the terminator; recv ends a
     * message when reverse returns null for a line.
     */
    public static final IStringTransformer Escape_ = new ChainedStringTransformer(Arrays.asList(new IStringTransformer []
               {
        new SpecialStringTransformer(),
        new SimpleEscapingStringTransformer()
               }));

    public static final String NL = "\r\n";

    private final AtomicLongArray statistics;
    /**
     * Serves as the mark limit in readLineSafely, so a line longer than 8192 chars cannot be
     * rewound.
     */
    private final int bufferSize = defaultBufferSize;
    private final Socket socket;
    private final String name;
    private final String idHintText;
    private final BufferedReader reader;
    private final Writer writer;
    private Message pending;
    private boolean autoflush;


    public SocketCommunicationLink(Socket link) throws IOException {
        this(link, XMLData.valueOf("<_/>"), false);
    }

    public SocketCommunicationLink(Socket socket, XMLData config, boolean collectStatistics) throws IOException {
        // Attribute fallbacks: the send and receive switches default to compressionEnable; the
        // send level falls back to compressionLevel and then to Deflater.DEFAULT_COMPRESSION; the
        // compression buffer sizes fall back to compressionBufferSize, which falls back to
        // socketWriteBufferSize, by default 8192.
        int socketWriteBufferSize = config.getAttributeIntegerValue("socketWriteBufferSize", defaultBufferSize);
        boolean compressionEnable = config.getAttributeBooleanValue("compressionEnable", false);
        boolean compressionEnableSend = config.getAttributeBooleanValue("compressionEnableSend", compressionEnable);
        boolean compressionEnableRecv = config.getAttributeBooleanValue("compressionEnableRecv", compressionEnable);
        int compressionLevelSend = config.getAttributeIntegerValue("compressionLevelSend", config.getAttributeIntegerValue("compressionLevel", Deflater.DEFAULT_COMPRESSION));
        int compressionBufferSize = config.getAttributeIntegerValue("compressionBufferSize", socketWriteBufferSize);
        int compressionBufferSizeSend = config.getAttributeIntegerValue("compressionBufferSizeSend", compressionBufferSize);
        int compressionBufferSizeRecv = config.getAttributeIntegerValue("compressionBufferSizeRecv", compressionBufferSize);

        // A null array disables every counting wrapper; fillStatistics reads this array and
        // therefore needs statistics to be enabled.
        this.statistics = collectStatistics ? new AtomicLongArray(8) : null;
        this.socket = socket;
        this.name = toName(socket);
        this.idHintText = toIdHint(socket);
        // The read order is socket bytes, counted as received, then inflation, then inflated
        // output counted, then UTF-8 decoding and buffering. The inflated slots stay at zero when
        // receive compression is off.
        this.reader = new BufferedReader(
                new InputStreamReader(
                        inflatingInput(
                                countingInput(
                                        socket.getInputStream(),
                                        statistics,
                                        bytesReceivedIndex
                                ),
                                statistics,
                                inflatedIndex,
                                compressionEnableRecv,
                                compressionBufferSizeRecv
                        ),
                        "UTF-8"
                )
        );
        // The write order is UTF-8 encoding, a buffer of socketWriteBufferSize, bytes handed to
        // the deflater counted as deflated, then deflation, then wire bytes counted as sent.
        this.writer = new OutputStreamWriter(
                new BufferedOutputStream(
                        deflatingOutput(
                                countingOutput(
                                        socket.getOutputStream(),
                                        statistics,
                                        bytesSentIndex
                                ),
                                statistics,
                                deflatedIndex,
                                compressionEnableSend,
                                compressionLevelSend,
                                compressionBufferSizeSend
                        ),
                        socketWriteBufferSize
                ),
                "UTF-8"
        );
        // Holds the message under assembly across recv calls.
        this.pending = new Message();
        this.autoflush = true;
    }

    private static InputStream countingInput(InputStream is, AtomicLongArray statistics, int index) {
        return (null != statistics) ? new ByteCountingInputStream(is, statistics, index) : is;
    }

    private static OutputStream countingOutput(OutputStream os, AtomicLongArray statistics, int index) {
        return (null != statistics) ? new ByteCountingOutputStream(os, statistics, index) : os;
    }

    private static InputStream inflatingInput(InputStream is, AtomicLongArray statistics, int index, boolean enableRecv, int compressionBufferSizeRecv) {
        return enableRecv
                ? countingInput(new MultipartInflaterInputStream(is, compressionBufferSizeRecv), statistics, index)
                : is;
    }

    private static OutputStream deflatingOutput(OutputStream os, AtomicLongArray statistics, int index, boolean enableSend, int compressionLevelSend, int compressionBufferSizeSend) {
        return enableSend
                ? countingOutput(new MultipartDeflaterOutputStream(os, compressionLevelSend, compressionBufferSizeSend), statistics, index)
                : os;
    }

    /**
     * Renders an inet address as ip:port, using the literal IP when it is resolved and the host
     * string otherwise; other address kinds, and null, go through String.valueOf.
     */
    public static String toString(SocketAddress socketAddress) {
        String socketAddrStr;

        if (socketAddress instanceof InetSocketAddress) {
            InetSocketAddress address = (InetSocketAddress) socketAddress;
            InetAddress ia = address.getAddress();
            String ipOrHost = (ia != null) ? ia.getHostAddress() : address.getHostString();
            socketAddrStr = ipOrHost + ":" + address.getPort();
        } else {
            socketAddrStr = String.valueOf(socketAddress);
        }

        return socketAddrStr;
    }

    /**
     * Builds the name as the remote address, then "=", then the local address, each formatted by
     * toString(SocketAddress).
     */
    public static String toName(Socket socket) {
        return toString(socket.getRemoteSocketAddress()) + "=" + toString(socket.getLocalSocketAddress());
    }

    /**
     * Builds the text returned by {@link #idhint()} from the socket's remote port.
     */
    static String toIdHint(Socket socket) {
        // For a remote port of 4000 this gives "4000_".
        return socket.getPort() + "_";
    }

    /**
     * Locks the writer so that concurrent senders never interleave lines of different messages. A
     * null message closes the writer instead of sending anything.
     */
    public void send(Message msg) throws IOException {
        Writer writer = this.writer;

        synchronized (writer) {
            if (null == msg) {
                writer.close();
            } else {
                for (String s : msg) {
                    assert (null != s);
                    writer.write(Escape_.forward(s));
                    writer.write(NL);
                }

                writer.write(NL);
                // With autoflush off, a message can stay in the buffers until flush() is called or
                // the buffer fills.
                if (autoflush)
                    writer.flush();
            }
        }
    }

    public boolean isAutoflush() {
        return autoflush;
    }

    public void setAutoflush(boolean autoflush) {
        this.autoflush = autoflush;
    }

    public boolean isFlushSupported() {
        return true;
    }

    public void flush() throws IOException {
        Writer writer = this.writer;

        synchronized (writer) {
            writer.flush();
        }
    }

    /**
     * Locks the reader and appends decoded lines to pending. When the terminator arrives, the
     * finished message is returned and a new empty pending is started. At end of stream it returns
     * null, and any lines already read stay in pending. If an exception escapes, pending keeps its
     * lines, so the next call continues the same message.
     */
    public Message recv() throws IOException {
        BufferedReader reader = this.reader;

        synchronized (reader) {
            Message result = pending;
            String line;

            while ((line = readLineSafely(reader)) != null) {
                String t = Escape_.reverse(line);
                if (null == t) {
                    pending = new Message();
                    return result;
                } else {
                    result.add(t);
                }
            }

            return null;
        }
    }


    /**
     * Marks the stream before reading so that, if readLine throws partway, for example on a read
     * timeout, reset rewinds to the start of the line and the next call reads the whole line
     * again.
     */
    String readLineSafely(BufferedReader reader) throws IOException {
        boolean ok = false;
        reader.mark(bufferSize);
        try {
            String result = reader.readLine();
            ok = true;

            return result;
        } finally {
            if (!ok)
                reader.reset();
        }
    }

    /**
     * Closing the socket also ends both of its streams; an IOException from close is ignored.
     */
    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // do nothing
        }
    }

    @Override
    public String toString() {
        return name;
    }

    public String idhint() {
        return idHintText;
    }

    public String getStatisticsProviderName() {
        return toString();
    }

    /**
     * Counts each successful read: bytes go to index and one call to index + 1. End of stream (-1)
     * is not counted. FilterInputStream routes read(byte[]) through the three-argument override,
     * so such reads are counted too.
     */
    static class ByteCountingInputStream extends FilterInputStream {
        private final AtomicLongArray counters;
        private final int index;

        ByteCountingInputStream(InputStream is, AtomicLongArray statistics, int index) {
            super(is);
            this.counters = statistics;
            this.index = index;
        }

        @Override
        public int read() throws IOException {
            int result;

            result = in.read();

            if (0 <= result) {
                counters.incrementAndGet(index);
                counters.incrementAndGet(index + 1);
            }
            return result;
        }

        @Override
        public int read(byte[] bytes, int offset, int length) throws IOException {
            int n = in.read(bytes, offset, length);

            if (0 <= n) {
                counters.addAndGet(index, n);
                counters.incrementAndGet(index + 1);
            }

            return n;
        }
    }

    /**
     * Counts after a successful write, with bytes added to index and one call to index + 1. The
     * array override forwards the whole array instead of the per-byte loop of FilterOutputStream.
     */
    static class ByteCountingOutputStream extends FilterOutputStream {
        private final AtomicLongArray counters;
        private final int index;

        ByteCountingOutputStream(OutputStream os, AtomicLongArray counters, int index) {
            super(os);
            this.counters = counters;
            this.index = index;
        }

        @Override
        public void write(int i) throws IOException {
            out.write(i);
            counters.incrementAndGet(index);
            counters.incrementAndGet(index + 1);
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            out.write(bytes, offset, length);
            counters.addAndGet(index, length);
            counters.incrementAndGet(index + 1);
        }
    }

    /**
     * Copies the four byte/call pairs into the given counters and always returns true.
     */
    public boolean fillStatistics(Statistics<LinkMetric> counters) {
        counters
                .set(LinkMetric.BYTES_SENT, statistics.get(bytesSentIndex))
                .set(LinkMetric.TIMES_SENT, statistics.get(bytesSentIndex + 1))
                .set(LinkMetric.BYTES_RCVD, statistics.get(bytesReceivedIndex))
                .set(LinkMetric.TIMES_RCVD, statistics.get(bytesReceivedIndex + 1))
                .set(LinkMetric.BYTES_DEFL, statistics.get(deflatedIndex))
                .set(LinkMetric.TIMES_DEFL, statistics.get(deflatedIndex + 1))
                .set(LinkMetric.BYTES_INFL, statistics.get(inflatedIndex))
                .set(LinkMetric.TIMES_INFL, statistics.get(inflatedIndex + 1))
        ;
        return true;
    }

}
