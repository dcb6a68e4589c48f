/*
 * Runs a TCP relay in which one daemon thread multiplexes a non-blocking server socket and every
 * accepted client on a single Selector. Each Message decoded from any client is rewritten to every
 * connected client, the sender included. Accepted sockets become MessageChannels that share the
 * listener and the channel list, and a channel whose write fails is removed and closed. close
 * stops the thread before it closes the server socket and the selector.
 */
package com.zalrizo.net.broadcaster;

import com.zalrizo.util.GlobalSystem;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Broadcaster {
    /**
     * Connected clients, added by the accept handler and removed by the listener, both of which
     * run from the dispatch thread's key handling.
     */
    private final List<IChannel> channels;

    private final Selector selector;

    private final ServerSocketChannel serverChannel;

    private final Thread dispatchThread;

    private final MessageListener listener;

    private volatile boolean closed;

    public Broadcaster(String ip, int bindPort) throws IOException {
        System.out.println("Creating Broadcaster " + ip + ":" + bindPort);

        this.channels = new LinkedList<IChannel>();
        this.selector = Selector.open();
        this.serverChannel = ServerSocketChannel.open();
        this.serverChannel.configureBlocking(false);
        // Allows a backlog of 10 pending connections; the server channel is registered on the
        // selector later, from inside the dispatch thread.
        this.serverChannel.socket().bind(new InetSocketAddress(ip, bindPort), 10);
        this.listener = new MessageListener();

        this.dispatchThread = new ServerDispatchingThread();
        this.dispatchThread.start();
    }

    /**
     * The flag is set before wakeup so that the blocked select returns and the loop sees the flag
     * and exits; the join keeps the selector open until the thread has left it.
     */
    public void close() {
        closed = true;
        selector.wakeup();
        try {
            dispatchThread.join();
            serverChannel.close();
            selector.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared with ClientDispatchingThread: runs the key's attached handler and, on IOException,
     * cancels the key and closes the handler, printing the trace unless the message mentions a
     * forcibly closed connection.
     */
    final public static void processSelectionKey(SelectionKey selKey) {
        ISelectionKeyHandler handler = (ISelectionKeyHandler) selKey.attachment();
        try {
            handler.handle(selKey);
        } catch (java.io.IOException e) {
            if (e.getMessage() == null || !e.getMessage().contains("forcibly closed"))
                e.printStackTrace();
            selKey.cancel();
            handler.close();
        }
    }

    class ServerDispatchingThread extends Thread {
        ServerDispatchingThread() {
            setDaemon(true);
        }

        public void run() {
            try {
                serverChannel.register(selector, SelectionKey.OP_ACCEPT, new AcceptHandler());

                for (;;) {
                    if (closed)
                        return;
                    // select returns 0 after a wakeup, which sends the loop back to the closed
                    // check.
                    if (selector.select() > 0) {
                        Iterator<SelectionKey> iter = selector.selectedKeys().iterator();
                        while (iter.hasNext()) {
                            SelectionKey selKey = iter.next();
                            // The key must be removed from the selected set; otherwise the next
                            // select reports it again.
                            iter.remove();
                            processSelectionKey(selKey);
                        }
                    }
                }
            } catch (ClosedChannelException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    class MessageListener implements IMessageListener {
        /**
         * Called from a client channel's read handling; a channel whose buffer cannot take the
         * frame is treated as gone.
         */
        public void onMessage(com.zalrizo.net.broadcaster.Message message) {
            Iterator<IChannel> iter = channels.iterator();
            while (iter.hasNext()) {
                IChannel cli = iter.next();
                if (!message.write(cli)) {
                    // remove first: close() calls back onClosed, which also removes from the list
                    iter.remove();
                    cli.close();
                }
            }
        }
        
        public void onClosed(IChannel channel) {
        	GlobalSystem.getLogFacility().debug().write("One of broadcaster clients is out");
        	channels.remove(channel);
        }
    }

    class AcceptHandler implements ISelectionKeyHandler {
        public void handle(SelectionKey selKey) throws IOException {
            if (selKey.isAcceptable()) {
                SocketChannel chan = serverChannel.accept();
                chan.configureBlocking(false);
                GlobalSystem.getLogFacility().debug().write("New broadcaster client: " + chan);

                // The MessageChannel constructor registers the socket for reads with itself
                // attached, so the next select delivers its data.
                channels.add(new MessageChannel(chan, selector, listener));
            }
        }

        public void close() {
            try {
                serverChannel.close();
            } catch (IOException e) {
            }
        }
    }

}
