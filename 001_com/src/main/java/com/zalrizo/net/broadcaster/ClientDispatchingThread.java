/*
 * Owns one selector and a daemon thread that handles ready keys for client channels through
 * Broadcaster.processSelectionKey. Threads that register channels or queue writes take the same
 * lock and wake the selector first. The loop handles keys under that lock and takes the lock again
 * briefly after each select, so those callers can get in while the loop is not blocked in select.
 */
package com.zalrizo.net.broadcaster;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;

public class ClientDispatchingThread {
    private final Selector selector;

    private final Thread thread;

    private final Object lock;

    private volatile boolean closed;

    public ClientDispatchingThread() {
        this.lock = new Object();

        Selector selector = null;
        try {
            selector = Selector.open();
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.selector = selector;

        thread = new Thread(new Runnable() {
            public void run() {
                try {
                    for (;;) {
                        if (closed)
                            return;
                        if (ClientDispatchingThread.this.selector.select() > 0) {
                            // Holding the lock keeps key handling apart from
                            // createNotificationClient and sendMessage, which change the same
                            // selector and buffers.
                            synchronized (lock) {
                                Iterator<SelectionKey> iter = ClientDispatchingThread.this.selector.selectedKeys().iterator();
                                while (iter.hasNext()) {
                                    SelectionKey selKey = iter.next();
                                    iter.remove();
                                    Broadcaster.processSelectionKey(selKey);
                                }
                            }
                        }
                        // Lock/unlock synchronized block is to allow the client
                        // thread to lock
                        // while we are not in multiplexer.
                        synchronized (lock) {
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public Client createNotificationClient(String ip, int port, IMessageListener listener)
            throws IOException {
        synchronized (lock) {
            // Wakeup makes the thread's select return, and the thread then waits on the lock, so
            // the registration inside Client.create does not stall behind a blocked select.
            selector.wakeup();
            return Client.create(this, ip, port, selector, listener);
        }
    }

    public void close() {
        // The flag is set before the loop is woken so that the thread returns at its next check
        // and join can finish.
        closed = true;
        synchronized (lock) {
            selector.wakeup();
        }
        try {
            thread.join();
            selector.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void sendMessage(Client client, String from, String to, String text) throws IOException {
        synchronized (lock) {
            selector.wakeup();
            client.sendMessage(new Message(from, to, text));
        }
    }
}
