package com.zalrizo.util.sockets;

import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IIntIterator;
import com.zalrizo.util.IntArrayList;
import com.zalrizo.util.IntegerRanges;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.diagnostics.IDiagnosable;
import com.zalrizo.util.iterator.CompoundIntIterator;
import com.zalrizo.util.map.OrderedMap;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.net.BindException;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;

import javax.annotation.Nonnull;

/**
 * This class implements local socket pooling.
 * It allows client application to use only predefined set of local ports but reuse those ports to connect to different remote hosts and ports.
 *
 * @see ISocketStateListener
 */
public class SocketPool implements IDiagnosable {
    /**
     * Read once at class load from the system property "<class name>.DEBUG"; changing the property
     * later has no effect on logging.
     */
    private static final boolean debugEnabled = Boolean.getBoolean(SocketPool.class.getName() + ".DEBUG");

    /**
     * Stays null when no "socketPoolPorts" setting is found, and every pooled path checks for
     * that; null means ports are left to the operating system.
     */
    private PortsState portsState;

    /**
     * Initializes pool from given xml configuration.
     *
     * @param xmlData xml configuration
     * @throws BadConfigInfoException if configuration exists but cannot be parsed
     */
    public SocketPool(XMLData xmlData) throws BadConfigInfoException {
        String socketPoolPorts = PortsState.getPortsConfig(xmlData);

        if (socketPoolPorts != null) {
            portsState = new PortsState(socketPoolPorts);
            GlobalSystem.getLogFacility().debug().write("using socket pool: " + portsState.getPooledPortsAsString());
        } else {
            GlobalSystem.getLogFacility().debug().write("*** using OS default socket pool");
        }
    }

    /**
     * Returns implementation of ISocketStateListener, which should be notified on socket operation (such as connect, close).
     *
     * @return socket state listener
     */
    public ISocketStateListener getSocketStateListener() {
        // May return null when no pool is configured, so callers must handle a null listener.
        return portsState;
    }

    /**
     * @see IDiagnosable#getName()
     */
    @Override
    public String getName() {
        return "Socket Pool";
    }

    /**
     * @see IDiagnosable#getDiagnosticMessage(boolean)
     */
    @Override
    public String getDiagnosticMessage(boolean bShortForm) {
        if (bShortForm)
            return null;

        if (portsState == null)
            return "using OS default socket pool";

        return "using socket pool: " + portsState.getPooledPortsAsString() + ";" + portsState.getDiagnosticMessage();
    }

    private static void logSocketCreated(String remoteHost, int port) {
        if (debugEnabled) {
            String type = remoteHost != null ? "CLIENT" : "SERVER";
            StringBuilder sb = new StringBuilder();
            sb.append("created ").append(type).append(" socket");
            if (remoteHost != null) {
                sb.append(" on host ").append(remoteHost);
                sb.append(",port ").append(port);
            } else {
                sb.append(" on port ").append(port);
            }

            GlobalSystem.getLogFacility().debug().write(sb.toString());
        }
    }

    /**
     * Creates a socket with the given factory. If port == 0 and socket pool is used,
     * pooled ports are tried until a socket can be created on one of them.
     *
     * @throws IOException if socket creation fails or the system is shutting down
     */
    @SuppressWarnings({"OverlyComplexMethod"})
    public <T> T createSocket(@Nonnull IInternalSocketFactory<T> socketFactory, int port) throws IOException {
        // Loops over pooled ports until one binds. A BindException on one port marks it and moves
        // on, while any other IOException ends the whole attempt.
        T socket = null;
        int portNumber = 0;

        //as we have free ports to connect, we'll try to connect to each of these ports so to create socket
        if (port == 0 && portsState != null) {
            try {

                // Each pass builds a fresh iterator, so ports freed by onClose during the wait
                // become candidates on the next pass.
                do {
                    //this iterator returns list of legal free ports to which we can try to connect
                    IIntIterator iterator = portsState.getPotentiallyFreePortIterator();
                    while (null == socket && iterator.hasNext()) {
                        portNumber = iterator.next();

                        socket = createSocketOnPort(socketFactory, portNumber);
                    }

                } while ((socket != null || portsState.waitForFreePorts()) && null == socket && !GlobalSystem.isUninitializing());

            } catch (IOException e) {
                GlobalSystem.getLogFacility().info().write("Failed to connect " + socketFactory.getSocketInfo(portNumber));
                throw e;
            }

            // Reached when the loop stopped without a socket, either during shutdown or after an
            // interrupted wait; both are reported as shutdown.
            if (null == socket)
                throw new IOException("System is shutting down");

        } else {
            // An explicit port, or any port when there is no pool, goes straight to the factory
            // with no retry.
            socket = socketFactory.createSocket(port);

            //if port was specified - we mark it in our portState as taken
            if (portsState != null)
                portsState.markPortAsInUse(port);
        }

        return socket;
    }

    /**
     * Returns null rather than throwing when the port is taken (BindException), so the caller can
     * try the next candidate. Any other IOException propagates.
     */
    private <T> T createSocketOnPort(IInternalSocketFactory<T> socketFactory, int portNumber) throws IOException {
        assert (portsState != null);

        T socket = null;
        try {
            socket = socketFactory.createSocket(portNumber);

            //if we've got here then port is free
            portsState.markPortAsInUse(portNumber);

            logSocketCreated(socketFactory.getRemoteHost(), portNumber);
        } catch (BindException e) {
            portsState.markPortAsInUseByOtherApplication(portNumber, e.getMessage(), socketFactory);
        }
        return socket;
    }

    /**
     * Records the last known state of each configured port. Access to portStates is guarded by
     * portStates itself, and waiting for a freed port uses this object's monitor, so the two locks
     * are separate.
     */
    static class PortsState implements ISocketStateListener {
        /**
         * An XML attribute takes precedence over the system property of the same name. Null from
         * both means no pool.
         */
        public static String getPortsConfig(XMLData xmlData) throws BadConfigInfoException {
            String socketPoolPorts = null;
            if (xmlData != null)
                socketPoolPorts = xmlData.getAttributeStringValue("socketPoolPorts", null);

            if (socketPoolPorts == null) {
                socketPoolPorts = new Configurator<>(System.getProperties()).getPropertyStringValue("socketPoolPorts", null);
            }
            return socketPoolPorts;
        }

        private enum PortState {
            Free,
            InUse,
            InUseByOtherApp
        }

        private String portsText;

        private final OrderedMap<Integer, PortState> portStates;

        PortsState(String socketPoolPorts) {
            // Overridden so that every parsed range end is checked as a port number while the text
            // is parsed.
            IntegerRanges ports = new IntegerRanges(socketPoolPorts) {
                @Override
                public void addRange(int fromValue, int toValue) {
                    validatePort(fromValue);
                    validatePort(toValue);

                    super.addRange(fromValue, toValue);
                }
            };

            // All configured ports start as Free. The key set is fixed here, and later updates
            // only change values for keys that are present.
            portStates = new OrderedMap<Integer, PortState>(ports.size());
            IIntIterator iter = ports.getIntIterator();
            while (iter.hasNext())
                portStates.put(iter.next(), PortState.Free);

            portsText = ports.toString();
        }

        public String getPooledPortsAsString() {
            return portsText;
        }

        /**
         * When socket is closed - we mark port as free.
         */
        @Override
        public void onClose(int usedPort) {
            if (debugEnabled)
                GlobalSystem.getLogFacility().debug().write("marking port " + usedPort + " as free");

            synchronized (portStates) {
                // Whether this adds a new key for a port outside the pool depends on
                // OrderedMap.put. RandomIterator takes its size snapshot when it is created.
                portStates.put(usedPort, PortState.Free);
            }

            synchronized (this) {
                // The notify happens after the map lock is released, so a thread woken inside
                // waitForFreePorts sees the Free state on its next scan.
                notifyAll();        //we want to wake up anyone waiting for closed ports
            }
        }

        /**
         * When socket is created - we mark port as in use: InUse
         *
         * @param usedPort
         */
        public void markPortAsInUse(final int usedPort) {
            synchronized (portStates) {
                portStates.put(usedPort, PortState.InUse);
            }
        }

        /**
         * When socket creation is failed with BindException - we know that port is occupied by
         * other application, so we mark it as InUseByOtherApp.
         *
         * @param usedPort
         * @param reason
         */
        public void markPortAsInUseByOtherApplication(final int usedPort, String reason, IInternalSocketFactory socketFactory) {
            String description = socketFactory.getRemoteHost();
            synchronized (portStates) {
                // Warns only on the first transition to InUseByOtherApp, so repeated bind failures
                // on the same port do not flood the log.
                if (portStates.get(usedPort) != PortState.InUseByOtherApp) {
                    GlobalSystem.getLogFacility().warning().write(2,
                            new Object[]{
                                    "Port: ", usedPort, " is in use by other application. ", reason,
                                    (description != null ? " while connecting to " + description : ""),
                                    ". Socket info: " + socketFactory.getSocketInfo(usedPort),
                            });
                    portStates.put(usedPort, PortState.InUseByOtherApp);
                }
            }
        }

        /**
         * Returns random iterator with port candidates for first connection attempt, this iterator iterates
         * over all the ports that are marked with PortState.Free and then - PortState.InUseByOtherApp
         *
         * @return iterator
         */
        public IIntIterator getPotentiallyFreePortIterator() {
            // Free ports come first, then ports last seen as taken by other applications, because
            // those may have been released since. Each group starts at its own random offset so
            // that concurrent callers spread across ports.
            return new CompoundIntIterator(
                    new RandomIterator(portStates, PortState.Free),
                    new RandomIterator(portStates, PortState.InUseByOtherApp)
            );
        }

        private static void validatePort(int port) throws BadConfigInfoException {
            // Accepts 1..65535. Zero is rejected even though the message mentions 0.
            if (port > 0 && port <= 65535)
                return;

            throw new BadConfigInfoException("Port should be between 0 and 65535");
        }

        public String getDiagnosticMessage() {
            IntArrayList inUseByUsList = new IntArrayList();
            int countUsedByOtherApps = 0;

            synchronized (portStates) {
                for (Map.Entry<Integer, PortState> entry : portStates.entrySet()) {
                    int port = entry.getKey();
                    PortState state = entry.getValue();

                    switch (state) {
                        case InUse:
                            inUseByUsList.add(port);
                            break;
                        case InUseByOtherApp:
                            countUsedByOtherApps++;
                            break;
                    }
                }
            }

            inUseByUsList.sort();

            return
                    "; count of sockets from pool used by " + GlobalSystem.getProcessHandle() + " = " + inUseByUsList.size() +
                            ";  by other applications = " + countUsedByOtherApps + "\n" +
                            "list of ports marked as used by " + GlobalSystem.getProcessHandle() + " " + UtilityFunctions.intArrayToString(inUseByUsList.toArray());
        }

        /**
         * Waits at most 10 s, then returns true so the caller rescans, since ports freed by other
         * applications raise no notification. Returns false only on interrupt, after restoring the
         * interrupt flag.
         */
        public boolean waitForFreePorts() {
            try {
                synchronized (this) {
                    wait(10000);
                }
                return true;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }

        /**
         * Walks the map once, in a circle from a random start, and yields the keys whose state
         * equals the given one. States are read live, so a port whose state changes during
         * iteration may be skipped or included.
         */
        static class RandomIterator implements IIntIterator {
            private final OrderedMap<Integer, PortState> map;

            private PortState state;
            private int index;

            private int size;
            private int offset;

            private int nextPort;

            public RandomIterator(OrderedMap<Integer, PortState> portStates, PortState portState) {
                this.map = portStates;
                this.state = portState;
                index = 0;
                size = portStates.size();

                //generate random offset in the range [0 .. size)
                offset = new Random().nextInt(size);
            }

            private boolean first = true;

            @Override
            public boolean hasNext() {
                // The first lookup is lazy. After it, next() keeps nextPort precomputed, and -1
                // means exhausted.
                if (first) {
                    nextPort = findNextPort();
                    first = false;
                }
                return (nextPort >= 0);
            }

            @Override
            public int next() {
                if (!hasNext())
                    throw new NoSuchElementException();

                int result = nextPort;
                nextPort = findNextPort();      //we must be ready to give answer to hasNext

                return result;
            }

            private int findNextPort() {
                synchronized (map) {
                    while (index < size && map.getByIndex(shiftedIndex(index)) != state)
                        ++index;
                    if (index >= size)
                        return -1;      //end of iteration

                    return map.getKey(shiftedIndex(index++));
                }
            }

            private int shiftedIndex(int index) {
                // Example: with size 5 and offset 3, indices 0..4 visit positions 3,4,0,1,2.
                return (index + offset) % size;
            }
        }
    }

    /**
     * Internal implementation of socket creation logic.
     */
    public interface IInternalSocketFactory<T> {
        T createSocket(int port) throws IOException;

        String getRemoteHost();

        String getSocketInfo(int port);
    }
}
