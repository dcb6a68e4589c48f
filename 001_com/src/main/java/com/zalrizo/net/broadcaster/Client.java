/*
 * A connected broadcaster client whose socket is served by a ClientDispatchingThread's selector.
 */
package com.zalrizo.net.broadcaster;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class Client {

    /**
     * Connects in blocking mode and then switches to non-blocking, which registering with a
     * selector requires.
     */
    static Client create(ClientDispatchingThread parent, String ip, int listenPort,
            Selector selector, IMessageListener listener) throws IOException {
        SocketChannel chan = SocketChannel.open();
        chan.connect(new InetSocketAddress(ip, listenPort));
        chan.configureBlocking(false);
        return new Client(parent, chan, selector, listener);
    }

    private final ClientDispatchingThread dispatcher;

    private final MessageChannel messageChannel;

    private Client(ClientDispatchingThread dispatcher, SocketChannel socketChannel, Selector selector,
            IMessageListener listener) {
        this.dispatcher = dispatcher;
        this.messageChannel = new MessageChannel(socketChannel, selector, listener);
    }

    /**
     * Goes through the dispatcher so that the message is queued while the dispatcher's lock is
     * held.
     */
    public void sendMessage(String from, String to, String text) throws IOException {
        dispatcher.sendMessage(this, from, to, text);
    }

    /**
     * Only queues the frame into the channel's write buffer; the dispatch thread sends it once the
     * socket is writable, and a full buffer throws here.
     */
    public void sendMessage(Message message) throws IOException {
        if (!message.write(messageChannel))
            throw new IOException("Could not send message");
    }

    public void close() {
        messageChannel.close();
    }
}
