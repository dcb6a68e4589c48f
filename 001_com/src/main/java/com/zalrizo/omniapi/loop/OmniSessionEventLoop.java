package com.zalrizo.omniapi.loop;

import com.zalrizo.omniapi.OmniSession;
import com.zalrizo.omniapi.struct.Int16;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Objects;
import java.util.concurrent.ThreadFactory;

public class OmniSessionEventLoop {
    private final ByteBuffer directBuffer = ByteBuffer.allocateDirect(64000).order(ByteOrder.LITTLE_ENDIAN);
    private final ByteBuffer broadcastView = directBuffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
    private final Thread thread;
    private ArrayDeque<IOmniAction<?>> actions = new ArrayDeque<>();
    private boolean closed;

    /**
     * Logs in a new session and starts an event loop.
     */
    public static OmniSessionEventLoop start(String host, String username, String password, int method, String deviceCode,
            boolean silence, ThreadFactory threadFactory, IOmniCloseHandler closeHandler,
            IOmniBroadcastHandler broadcastHandler) {

        OmniSessionEventLoop eventLoop = null;
        OmniSession session = new OmniSession();

        try {
            session.login(host, username, password, method, deviceCode, silence);
            eventLoop = new OmniSessionEventLoop(session, threadFactory, closeHandler, broadcastHandler).start();
        } finally {
            if (eventLoop == null) {
                session.close();
            }
        }

        return eventLoop;
    }

    public static OmniSessionEventLoop start(OmniSession session, ThreadFactory threadFactory,
            IOmniCloseHandler closeHandler, IOmniBroadcastHandler broadcastHandler) {

        return new OmniSessionEventLoop(session, threadFactory, closeHandler, broadcastHandler).start();
    }

    OmniSessionEventLoop(OmniSession session, ThreadFactory threadFactory, IOmniCloseHandler closeHandler,
            IOmniBroadcastHandler broadcastHandler) {
        thread = threadFactory.newThread(new Worker(session, closeHandler, broadcastHandler));
    }

    /**
     * Starts the event-loop.
     */
    OmniSessionEventLoop start() {
        thread.start();
        return this;
    }

    /**
     * Schedules an action, which will be executed as soon as possible.
     */
    public void invokeLater(IOmniAction<?> action) {
        Objects.requireNonNull(action);

        IOmniAction<?> actionToDrop = action;

        synchronized (this) {
            if (actions != null) {
                actionToDrop = null;
                actions.add(action);
                notifyAll();
            }
        }

        if (actionToDrop != null) {
            dropActionSafely(actionToDrop);
        }
    }

    /**
     * Schedules an action, waits for it to be executed and returns its result.
     */
    public <R> R invokeAndWait(IOmniAction<R> action) throws InterruptedException {
        Objects.requireNonNull(action);

        SyncAction<R> syncAction = new SyncAction<R>(action);

        invokeLater(syncAction);

        return syncAction.getResult();
    }

    /**
     * Closes the event-loop (and the connection to the device).
     */
    public void close() {
        synchronized (this) {
            closed = true;
            notifyAll();
        }
    }

    boolean isClosed() {
        synchronized (this) {
            return closed;
        }
    }

    void dropActionSafely(IOmniAction<?> action) {
        try {
            action.drop();
        } catch (Throwable t) {
            handleUncaughtException(t);
        }
    }

    void handleUncaughtException(Throwable t) {
        Thread thread = Thread.currentThread();
        thread.getUncaughtExceptionHandler().uncaughtException(thread, t);
    }

    static void closeSafely(OmniSession session, IOmniCloseHandler closeHandler) {
        session.close();
        closeHandler.onClose();
    }

    class Worker implements Runnable {
        private final OmniSession session;
        private final IOmniCloseHandler closeHandler;
        private final IOmniBroadcastHandler broadcastHandler;

        public Worker(OmniSession session, IOmniCloseHandler closeHandler, IOmniBroadcastHandler broadcastHandler) {
            this.session = session;
            this.closeHandler = closeHandler;
            this.broadcastHandler = broadcastHandler;
        }

        @Override
        public void run() {
            try {
                try {
                    try {
                        applyEvents();

                        while (!isClosed()) {
                            dispatchBroadcasts();
                            runNextAction();

                        }
                    } finally {
                        closeSession();
                    }
                } finally {
                    dropPendingActions();
                }
            } catch (Throwable t) {
                handleUncaughtException(t);
            }
        }

        private void closeSession() {
            closeSafely(session, closeHandler);
        }

        /**
         * 订阅需要的事件并处理事件
         */
        private void applyEvents() {
            if (session.poll_event(1000, directBuffer.clear(), 0)) {
                byte[] bts = new byte[directBuffer.remaining()];
                directBuffer.get(bts);
                String s = new String(bts);

                for (String e : s.split("[,\u0000]")) {
                    int n = Integer.parseInt(e);
                    session.set_event(n, null);
                }
            }

        }

        private void runNextAction() {
            IOmniAction<?> action = getNextAction();

            if (action != null) {
                try {
                    action.run(session);
                } catch (Throwable t) {
                    handleUncaughtException(t);
                }
            }
        }

        private void dropPendingActions() {
            ArrayDeque<IOmniAction<?>> pending;

            synchronized (OmniSessionEventLoop.this) {
                pending = actions;
                actions = null;
            }

            IOmniAction<?> action;

            while ((action = pending.poll()) != null) {
                dropActionSafely(action);
            }
        }

        private void dispatchBroadcasts() {
            Int16 len = new Int16();
            session.poll_event(999, directBuffer.clear(), 1);
            int readIndex = directBuffer.position();
            int writeIndex = directBuffer.limit();

            while (writeIndex - readIndex >= Int16.SIZE) {
                len.offset(readIndex - directBuffer.position());
                int msgLen = len.getUnsigned(directBuffer);

                if (msgLen > writeIndex - readIndex - Int16.SIZE) {
                    break;
                }

                if (msgLen >= 4) {
                    int offset = directBuffer.position() + len.behind();

                    broadcastView.clear()
                            .position(offset)
                            .limit(offset + msgLen);
                    try {
                        broadcastHandler.onBroadcast(broadcastView);
                    } catch (Throwable t) {
                        handleUncaughtException(t);
                    }
                }

                readIndex += msgLen + 2;
            }

        }

        IOmniAction<?> getNextAction() {
            synchronized (OmniSessionEventLoop.this) {
                return actions.poll();
            }
        }
    }

    public static class SyncAction<R> implements IOmniAction<Void> {
        private static final int STATE_PENDING = 0;
        private static final int STATE_DONE = 1;
        private static final int STATE_CANCELLED = 2;

        private final IOmniAction<R> action;
        private int state = STATE_PENDING;
        private R result;

        SyncAction(IOmniAction<R> action) {
            this.action = action;
        }

        @Override
        public Void run(OmniSession session) {
            boolean done = false;
            try {
                result = action.run(session);
                done = true;
            } finally {
                setReady(done ? STATE_DONE : STATE_CANCELLED);
            }
            return null;
        }

        @Override
        public void drop() {
            action.drop();
            setReady(STATE_CANCELLED);
        }

        synchronized void setReady(int state) {
            this.state = state;
            notifyAll();
        }

        public synchronized R getResult() throws InterruptedException {
            for (;;) {
                switch (state) {
                case STATE_PENDING:
                    wait();
                    break;
                case STATE_DONE:
                    return result;
                case STATE_CANCELLED:
                    throw new RuntimeException("cancelled");
                }
            }
        }
    }
}
