/*
 * Holds weak references to Fast clients, servers and application diagnostic controls, and drives
 * their statistics and trace levels from the "fast" console command. getInstance creates one
 * shared instance on first use, and the static register and unregister methods forward to it. Each
 * new registrant is first brought in line with the current stats flag and trace level. A daemon
 * thread started in the constructor blocks on a shared reference queue and removes set entries
 * whose referent has been collected, taking the same instance lock as the add, remove and bulk
 * methods. Console input reaches commandEntered, which fans out to the bulk start, reset, stop,
 * trace and output methods.
 */
package com.zalrizo.protocol.fast.diagnose;

import com.zalrizo.protocol.DefaultThreadFactory;
import com.zalrizo.protocol.fast.IFastSessionHandle;
import com.zalrizo.protocol.fast.api.IFastClient;
import com.zalrizo.protocol.fast.api.IFastServer;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.UtilityFunctions;

import java.io.Writer;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * This is the controller for all diagnose of Fast I/O.
 * When this is used, {@link IFastClient}, {@link IFastServer},
 * and {@link IFastApplicationDiagnosticControl} instances are to register with this.
 *
 * <p>
 *     This is a <code>Singleton</code> class.  When {@link GlobalSystem} is
 *     initialized, it registers itself with the command interpreter of
 *     {@link GlobalSystem} to provide Fast I/O diagnose commands.
 * </p>
 *
 * @see IFastClient
 * @see IFastServer
 * @see IFastApplicationDiagnosticControl
 */

public final class FastCmdHandler implements ICmdHandler {
    /**
     * The command word under which the handler is registered, and the first word of every reply
     * line, as in "fast [stats, start] done.".
     */
    private static final String commandName = "fast";
    private static final String statsCommand = "stats";
    private static final String traceCommand = "trace";
    /**
     * Shown for bad or unrecognised arguments and after a bare "fast". It is built from the same
     * constants that commandEntered compares against.
     */
    private static final String usageText
            = "usage: " + commandName + '\n'
            + ".      " + statsCommand + " [start,reset,stop]\n"
            + ".          Start, reset, stop statistics\n"
            + ".      " + traceCommand + " [off,min,med,max]\n"
            + ".          Set trace level\n";

    /**
     * Created in getInstance under the class lock and never reset afterwards.
     */
    private static FastCmdHandler instance;

    /**
     * @return the one and only instance.
     */
    public static synchronized FastCmdHandler getInstance() {
        // Registration with the command interpreter happens only when the instance is first
        // created, and only if GlobalSystem is already initialized at that moment. No later call
        // of this method tries again.
        if (null == instance) {
            instance = new FastCmdHandler();
            if (GlobalSystem.isInitialized()) {
                GlobalSystem.getCmdInterpreter().
                        registerCmdHandler(commandName, instance, usageText);
            }
        }
        return instance;
    }

    /**
     * Register an {@link IFastClient} instance.
     * @param client instance to register.
     */
    public static synchronized void register(IFastClient client) {
        // getInstance always returns a non-null instance, so this check passes, and calling it
        // creates the instance on first use. The static method holds the class lock and addClient
        // then also takes the instance lock.
        if (null != getInstance()) {
            instance.addClient(client);
        }
    }

    /**
     * Register an {@link IFastServer} instance.
     * @param server instance to register.
     */
    public static synchronized void register(IFastServer server) {
        // Same pattern as for clients: the server is brought to the current stats and trace state
        // before it is stored.
        if (null != getInstance()) {
            instance.addServer(server);
        }
    }

    /**
     * Register an {@link IFastApplicationDiagnosticControl} instance.
     * @param control instance to register.
     */
    public static synchronized void register(IFastApplicationDiagnosticControl control) {
        // Same pattern again: the control is started if stats are running and is given the current
        // trace level before it is stored.
        if (null != getInstance()) {
            instance.addControl(control);
        }
    }

    /**
     * Unregister an {@link IFastClient} instance.
     * @param client instance to unregister.
     */
    public static synchronized void unregister(IFastClient client) {
        // An unknown client matches no entry, so the call does nothing.
        if (null != getInstance()) {
            instance.removeClient(client);
        }
    }

    /**
     * Unregister an {@link IFastServer} instance.
     * @param server instance to unregister.
     */
    public static synchronized void unregister(IFastServer server) {
        if (null != getInstance()) {
            instance.removeServer(server);
        }
    }

    /**
     * Unregister a {@link IFastApplicationDiagnosticControl} instance.
     * @param control instance to unregister.
     */
    public static synchronized void unregister(IFastApplicationDiagnosticControl control) {
        if (null != getInstance()) {
            instance.removeControl(control);
        }
    }

    /**
     * Weak references mean that registration alone does not keep a client reachable. WeakReference
     * keeps Object's identity-based equals and hashCode, so the same client registered twice gives
     * two separate entries.
     */
    private final Set<WeakReference<IFastClient>> clients;
    private final Set<WeakReference<IFastServer>> servers;
    private final Set<WeakReference<IFastApplicationDiagnosticControl>> controls;
    private final ExecutorService executor;
    /**
     * Shared by all three sets. Each WeakReference made in addClient, addServer and addControl is
     * bound to it, so the cleanup thread learns when a referent has been collected.
     */
    private final ReferenceQueue<Object> referenceQueue;
    /**
     * Applied to every registrant when it is added. It stays OFF until a trace command changes it.
     */
    private FastTraceLevel traceLevel = FastTraceLevel.OFF;
    /**
     * Set by "stats start" and cleared by "stats stop". While it is true, addClient, addServer and
     * addControl start measurements on each new registrant.
     */
    private boolean statsStarted;

    private FastCmdHandler() {
        super();

        clients = new HashSet<WeakReference<IFastClient>>();
        servers = new HashSet<WeakReference<IFastServer>>();
        controls = new HashSet<WeakReference<IFastApplicationDiagnosticControl>>();

        referenceQueue = new ReferenceQueue<Object>();
        // One thread runs the cleanup loop below. It comes from createThreadFactory, so it is a
        // daemon and does not keep the JVM running.
        executor = Executors.newSingleThreadExecutor(createThreadFactory());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // Blocks until the collector enqueues one of the registered weak
                        // references.
                        final Reference reference = referenceQueue.remove();
                        final Object referenceCalled = reference.get();
                        
                        if (referenceCalled instanceof IFastClient) {
                            // Locks the handler so that removal cannot interleave with the
                            // synchronized add, remove and bulk methods that iterate the same
                            // sets.
                            synchronized (FastCmdHandler.this) {
                                if (clients.remove(reference))
                                    GlobalSystem.getLogFacility().debug().
                                            write("IFastClient " + referenceCalled + " is being garbage collected.");
                            }
                        }
                        else if (referenceCalled instanceof IFastServer) {
                            synchronized (FastCmdHandler.this) {
                                if (servers.remove(reference))
                                    GlobalSystem.getLogFacility().debug().
                                            write("IFastServer " + referenceCalled + " is being garbage collected.");
                            }
                        }
                        else if (referenceCalled instanceof IFastApplicationDiagnosticControl) {
                            synchronized (FastCmdHandler.this) {
                                if (controls.remove(reference))
                                    GlobalSystem.getLogFacility().debug().
                                            write("IFastApplicationDiagnosticControl " + referenceCalled + " is being garbage collected.");
                            }
                        }
                        else {
                            // Without a live referent the owning set is unknown, so removal is
                            // tried on all three. Each reference object is added to exactly one
                            // set, so at most one of these removes succeeds.
                            synchronized (FastCmdHandler.this) {
                                if (clients.remove(reference))
                                    GlobalSystem.getLogFacility().debug().
                                            write("IFastClient " + referenceCalled + " was already garbage collected.");
                                if (servers.remove(reference))
                                    GlobalSystem.getLogFacility().debug().
                                            write("IFastServer " + referenceCalled + " was already garbage collected.");
                                if (controls.remove(reference))
                                    GlobalSystem.getLogFacility().debug().
                                            write("IFastApplicationDiagnosticControl " + referenceCalled + " was already garbage collected.");
                            }
                        }
                    }
                }
                catch (InterruptedException e) {
                    // An interrupt of the executor thread ends the loop. After that, collected
                    // entries stay in the sets with null referents, which the loops below skip.
                    GlobalSystem.getLogFacility().debug().write(e);
                }
            }
        });
    }

    /**
     * Create the {@link ThreadFactory} for the thread that cleans up
     * garbage collected registrations.
     * @return a factory creating daemon threads of maximum priority.
     */
    protected ThreadFactory createThreadFactory() {
        // Passes the pool name to DefaultThreadFactory and adjusts each thread it creates.
        return new DefaultThreadFactory("FastCmdHandler WeakReferenceQueue") {
            @Override
            protected Thread initializeThread(Thread newThread) {
                // Daemon status lets the JVM exit even though the cleanup loop never finishes by
                // itself. The thread is also set to maximum priority.
                if (!newThread.isDaemon())
                    newThread.setDaemon(true);
                if (newThread.getPriority() != Thread.MAX_PRIORITY)
                    newThread.setPriority(Thread.MAX_PRIORITY);
                return newThread;
            }

            @Override
            protected String generateNamePrefix(String poolPrefix) {
                // Returns the pool prefix with a hyphen appended.
                return poolPrefix + '-';
            }
        };
    }

    private synchronized void addControl(IFastApplicationDiagnosticControl control) {
        // The new control is synced before it is stored: measurements start if stats are running,
        // then the current level is set. A control added after "fast trace max" therefore traces
        // at MAX at once.
        if (statsStarted)
            control.startStatsMesurements();
        control.setTraceLevel(traceLevel);
        controls.add(new WeakReference<IFastApplicationDiagnosticControl>(control, referenceQueue));
    }

    private synchronized void removeControl(IFastApplicationDiagnosticControl control) {
        // An empty set returns early, so no iterator is created.
        if (controls.isEmpty()) {
            return;
        }
        final Iterator<WeakReference<IFastApplicationDiagnosticControl>> iter = controls.iterator();
        while (iter.hasNext()) {
            final WeakReference<IFastApplicationDiagnosticControl> weakRef = iter.next();
            // Scans the whole set with no break, so every entry for this control is removed if it
            // was registered more than once. Removal goes through iter.remove because removing
            // from the set during the loop would end the iteration with
            // ConcurrentModificationException.
            if (weakRef.get() == control) {
                iter.remove();
                GlobalSystem.getLogFacility().debug().
                        write("IFastApplicationDiagnosticControl " + control + " was removed.");
            }
        }
    }

    private synchronized void addClient(IFastClient client) {
        // Same start-then-trace sync as addControl, but using the client's bulk methods for all
        // its parts.
        if (statsStarted)
            client.startAllStatsMesurements();
        client.setTraceLevelForAll(traceLevel);
        clients.add(new WeakReference<IFastClient>(client, referenceQueue));
    }

    private synchronized void removeClient(IFastClient client) {
        if (clients.isEmpty()) {
            return;
        }
        final Iterator<WeakReference<IFastClient>> iter = clients.iterator();
        while (iter.hasNext()) {
            final WeakReference<IFastClient> weakRef = iter.next();
            // Compares by identity against each live referent, with no break, so duplicate
            // registrations of this client are all removed.
            if (weakRef.get() == client) {
                iter.remove();
                GlobalSystem.getLogFacility().debug().
                        write("IFastClient " + client + " was removed.");
            }
        }
    }

    private synchronized void addServer(IFastServer server) {
        // Same sync as addClient, applied to the server before it is stored.
        if (statsStarted)
            server.startAllStatsMesurements();
        server.setTraceLevelForAll(traceLevel);
        servers.add(new WeakReference<IFastServer>(server, referenceQueue));
    }

    private synchronized void removeServer(IFastServer server) {
        if (servers.isEmpty()) {
            return;
        }
        final Iterator<WeakReference<IFastServer>> iter = servers.iterator();
        while (iter.hasNext()) {
            final WeakReference<IFastServer> weakRef = iter.next();
            // Same full identity scan as removeClient; iter.remove keeps the iteration valid.
            if (weakRef.get() == server) {
                iter.remove();
                GlobalSystem.getLogFacility().debug().
                        write("IFastServer " + server + " was removed.");
            }
        }
    }

    /**
     * @see com.zalrizo.util.ICmdHandler#commandEntered(Writer, String, String[])
     */
    @Override
    public final int commandEntered(Writer output,
                                    String command, String args[])
            throws IllegalArgumentException {
        // With no arguments, both reports are written under one hold of the lock. Control then
        // falls through to the usage text at the end, so "fast" alone prints stats, trace and
        // usage.
        if (0 == args.length) {
            synchronized (this) {
                outputStats(output);
                outputTrace(output);
            }
        }
        else if (1 == args.length) {
            // Matching ignores case, so "STATS" works like "stats".
            if (statsCommand.equalsIgnoreCase(args[0])) {
                outputStats(output);
            }
            else if (traceCommand.equalsIgnoreCase(args[0])) {
                outputTrace(output);
            }
            else {
                UtilityFunctions.writeln(output,
                        args[0] + " is invalid.\n" + usageText);
                return 0;
            }

            // For args {"trace"}, List's toString gives "fast [trace] done.".
            UtilityFunctions.writeln(output,
                    commandName + ' ' + Arrays.asList(args) + " done.");
            return 0;
        }
        else if (2 == args.length) {
            // The two-argument forms change state. An unknown first argument matches neither
            // branch and ends at the usage text below.
            if (statsCommand.equalsIgnoreCase(args[0])) {
                if ("start".equalsIgnoreCase(args[1])) {
                    // The flag is set before the bulk start so that later registrations also start
                    // measuring. "stop" clears it the same way before stopping.
                    statsStarted = true;
                    startAllStatsMesurements();
                }
                else if ("reset".equalsIgnoreCase(args[1])) {
                    resetAllStatsMeasurements();
                }
                else if ("stop".equalsIgnoreCase(args[1])) {
                    statsStarted = false;
                    stopAllStatsMeasurements();
                }
                else if ("test".equalsIgnoreCase(args[1])) {
                    // Every live control receives the full args array, e.g. {"stats", "test"}, and
                    // the reply still reports done.
                    for (final WeakReference<IFastApplicationDiagnosticControl> weakRef : controls) {
                        final IFastApplicationDiagnosticControl control = weakRef.get();
                        if (null != control) {
                            control.runTest(args);
                        }
                    }
                }
                else {
                    UtilityFunctions.writeln(output,
                            args[1] + " is invalid.  Correct format is "
                                    + commandName + ' ' + statsCommand + " [start,reset,stop]");
                    return 0;
                }

                UtilityFunctions.writeln(output,
                        commandName + ' ' + Arrays.asList(args) + " done.");
                return 0;
            }
            else if (traceCommand.equalsIgnoreCase(args[0])) {
                // Compares against the enum constant's name ignoring case. For example, "med"
                // matches MED, setTraceLevelForAll(MED) runs and the reply is "fast [trace, med]
                // done.".
                if (FastTraceLevel.OFF.name().equalsIgnoreCase(args[1])) {
                    setTraceLevelForAll(FastTraceLevel.OFF);
                }
                else if (FastTraceLevel.MIN.name().equalsIgnoreCase(args[1])) {
                    setTraceLevelForAll(FastTraceLevel.MIN);
                }
                else if (FastTraceLevel.MED.name().equalsIgnoreCase(args[1])) {
                    setTraceLevelForAll(FastTraceLevel.MED);
                }
                else if (FastTraceLevel.MAX.name().equalsIgnoreCase(args[1])) {
                    setTraceLevelForAll(FastTraceLevel.MAX);
                }
                else { 
                    UtilityFunctions.writeln(output,
                            args[1] + " is invalid.  Correct format is "
                                    + commandName + ' ' + traceCommand + " [off,min,med,max]");
                    return 0;
                }

                UtilityFunctions.writeln(output,
                        commandName + ' ' + Arrays.asList(args) + " done.");
                return 0;
            }
        }
        
        // Reached after the reports for no arguments, for more than two arguments, or for two
        // arguments whose first is neither stats nor trace. The method returns 0 on every path,
        // invalid input included.
        UtilityFunctions.writeln(output, usageText);
        return 0;
    }

    /**
     * Set the {@link FastTraceLevel} for all maintained
     * {@link IFastClient}, {@link IFastServer}, and
     * {@link IFastApplicationDiagnosticControl}.<br/>
     * In its process:
     * <ol>
     * <li>Set the local {@link FastTraceLevel}.</li>
     * <li>Invoke {@link IFastClient#setTraceLevelForAll(FastTraceLevel)}.</li>
     * <li>Invoke {@link IFastServer#setTraceLevelForAll(FastTraceLevel)}.</li>
     * <li>Invoke {@link IFastApplicationDiagnosticControl#setTraceLevel(FastTraceLevel)}.</li>
     * </ol>
     * @param traceLevel level to set.
     */
    public final synchronized void setTraceLevelForAll(FastTraceLevel traceLevel) {
        // Stored first so that registrations made later get the same level from addClient,
        // addServer and addControl.
        this.traceLevel = traceLevel;

        // Each loop skips entries whose referent was collected but not yet removed by the cleanup
        // thread.
        for (final WeakReference<IFastClient> weakRef : clients) {
            final IFastClient client = weakRef.get();
            if (null != client) {
                client.setTraceLevelForAll(this.traceLevel);
            }
        }

        for (final WeakReference<IFastServer> weakRef : servers) {
            final IFastServer server = weakRef.get();
            if (null != server) {
                server.setTraceLevelForAll(this.traceLevel);
            }
        }

        for (final WeakReference<IFastApplicationDiagnosticControl> weakRef : controls) {
            final IFastApplicationDiagnosticControl control = weakRef.get();
            if (null != control) {
                control.setTraceLevel(this.traceLevel);
            }
        }
    }

    /**
     * Start the statistics for all maintained
     * {@link IFastClient}, {@link IFastServer}, and
     * {@link IFastApplicationDiagnosticControl}.<br/>
     * In its process:
     * <ol>
     * <li>Invoke {@link IFastClient#startAllStatsMesurements()}.</li>
     * <li>Invoke {@link IFastServer#startAllStatsMesurements()}.</li>
     * <li>Invoke {@link IFastApplicationDiagnosticControl#startStatsMesurements()}.</li>
     * </ol>
     */
    public final synchronized void startAllStatsMesurements() {
        // Does not set statsStarted; only the "stats start" command does. Calling this directly
        // therefore leaves later registrants unstarted.
        for (final WeakReference<IFastClient> weakRef : clients) {
            final IFastClient client = weakRef.get();
            if (null != client) {
                client.startAllStatsMesurements();
            }
        }

        for (final WeakReference<IFastServer> weakRef : servers) {
            final IFastServer server = weakRef.get();
            if (null != server) {
                server.startAllStatsMesurements();
            }
        }

        for (final WeakReference<IFastApplicationDiagnosticControl> weakRef : controls) {
            final IFastApplicationDiagnosticControl control = weakRef.get();
            if (null != control) {
                control.startStatsMesurements();
            }
        }
    }

    /**
     * Reset the statistics for all maintained
     * {@link IFastClient}, {@link IFastServer}, and
     * {@link IFastApplicationDiagnosticControl}.<br/>
     * In its process:
     * <ol>
     * <li>Invoke {@link IFastClient#resetAllStatsMeasurements()}.</li>
     * <li>Invoke {@link IFastServer#resetAllStatsMeasurements()}.</li>
     * <li>Invoke {@link IFastApplicationDiagnosticControl#resetStatsMeasurements()}.</li>
     * </ol>
     */
    public final synchronized void resetAllStatsMeasurements() {
        // Reset leaves statsStarted unchanged, so later registrants still start measuring if stats
        // are running.
        for (final WeakReference<IFastClient> weakRef : clients) {
            final IFastClient client = weakRef.get();
            if (null != client) {
                client.resetAllStatsMeasurements();
            }
        }

        for (final WeakReference<IFastServer> weakRef : servers) {
            final IFastServer server = weakRef.get();
            if (null != server) {
                server.resetAllStatsMeasurements();
            }
        }

        for (final WeakReference<IFastApplicationDiagnosticControl> weakRef : controls) {
            final IFastApplicationDiagnosticControl control = weakRef.get();
            if (null != control) {
                control.resetStatsMeasurements();
            }
        }
    }

    /**
     * Stop the statistics for all maintained
     * {@link IFastClient}, {@link IFastServer}, and
     * {@link IFastApplicationDiagnosticControl}.<br/>
     * In its process:
     * <ol>
     * <li>Invoke {@link IFastClient#stopAllStatsMeasurements()}.</li>
     * <li>Invoke {@link IFastServer#stopAllStatsMeasurements()}.</li>
     * <li>Invoke {@link IFastApplicationDiagnosticControl#stopStatsMeasurements()}.</li>
     * </ol>
     */
    public final synchronized void stopAllStatsMeasurements() {
        // Does not clear statsStarted; the "stats stop" command clears it before calling this.
        for (final WeakReference<IFastClient> weakRef : clients) {
            final IFastClient client = weakRef.get();
            if (null != client) {
                client.stopAllStatsMeasurements();
            }
        }

        for (final WeakReference<IFastServer> weakRef : servers) {
            final IFastServer server = weakRef.get();
            if (null != server) {
                server.stopAllStatsMeasurements();
            }
        }

        for (final WeakReference<IFastApplicationDiagnosticControl> weakRef : controls) {
            final IFastApplicationDiagnosticControl control = weakRef.get();
            if (null != control) {
                control.stopStatsMeasurements();
            }
        }
    }

    /**
     * Write the statistics of all maintained instances to the
     * {@link GlobalSystem} log facility at DEBUG level.<br/>
     * In its process:
     * <ol>
     * <li>Invoke all {@link IFastClient#reportState(StringBuilder, String, boolean)} maintained.</li>
     * <li>Invoke all {@link IFastServer#reportState(StringBuilder, String, boolean)} maintained.</li>
     * <li>Invoke all {@link IFastApplicationDiagnosticControl#reportState(StringBuilder, String, boolean)}
     *   maintained.</li>
     * </ol>
     * @see #outputStats(Writer)
     */
    public final synchronized void outputStats() {
        // One buffer serves all entries. It takes a header line plus the indented report, is
        // written as one debug log entry per instance, then is emptied with setLength(0).
        final StringBuilder buf = new StringBuilder();

        for (final WeakReference<IFastClient> weakRef : clients) {
            final IFastClient client = weakRef.get();
            if (null != client) {
                buf.append("Client {").append(client).append("}\n");
                client.reportState(buf, "    ", true);
                GlobalSystem.getLogFacility().debug().write(buf.toString());
                buf.setLength(0);
            }
        }

        for (final WeakReference<IFastServer> weakRef : servers) {
            final IFastServer server = weakRef.get();
            if (null != server) {
                buf.append("Server {").append(server).append("}\n");
                server.reportState(buf, "    ", true);
                GlobalSystem.getLogFacility().debug().write(buf.toString());
                buf.setLength(0);
            }
        }

        for (final WeakReference<IFastApplicationDiagnosticControl> weakRef : controls) {
            final IFastApplicationDiagnosticControl control = weakRef.get();
            if (null != control) {
                buf.append("App {").append(control).append("}\n");
                control.reportState(buf, "    ", true);
                GlobalSystem.getLogFacility().debug().write(buf.toString());
                buf.setLength(0);
            }
        }
    }

    /**
     * Write to the specified output the statistics to all maintained
     * {@link IFastClient}, {@link IFastServer}, and {@link IFastApplicationDiagnosticControl}.<br/>
     * In its process:
     * <ol>
     * <li>Invoke all {@link IFastClient#reportState(StringBuilder, String, boolean)} maintained with
     *   <tt>output</tt>.</li>
     * <li>Invoke all {@link IFastServer#reportState(StringBuilder, String, boolean)} maintained with
     *   <tt>output</tt>.</li>
     * <li>Invoke all {@link IFastApplicationDiagnosticControl#reportState(StringBuilder, String, boolean)}
     *   maintained with <tt>output</tt>.</li>
     * </ol>
     * @param output to write to.
     */
    public final synchronized void outputStats(Writer output) {
        // Same layout as outputStats(), but each block goes to the given writer. The
        // single-argument "stats" command relies on this method's own lock.
        final StringBuilder buf = new StringBuilder();

        for (final WeakReference<IFastClient> weakRef : clients) {
            final IFastClient client = weakRef.get();
            if (null != client) {
                buf.append("Client {").append(client).append("}\n");
                client.reportState(buf, "    ", true);
                UtilityFunctions.writeln(output, buf.toString());
                buf.setLength(0);
            }
        }

        for (final WeakReference<IFastServer> weakRef : servers) {
            final IFastServer server = weakRef.get();
            if (null != server) {
                buf.append("Server {").append(server).append("}\n");
                server.reportState(buf, "    ", true);
                UtilityFunctions.writeln(output, buf.toString());
                buf.setLength(0);
            }
        }

        for (final WeakReference<IFastApplicationDiagnosticControl> weakRef : controls) {
            final IFastApplicationDiagnosticControl control = weakRef.get();
            if (null != control) {
                buf.append("App {").append(control).append("}\n");
                control.reportState(buf, "    ", true);
                UtilityFunctions.writeln(output, buf.toString());
                buf.setLength(0);
            }
        }
    }

    /**
     * Write to the specified output the tracing of all the
     * maintained {@link IFastClient}, {@link IFastServer}, and {@link IFastApplicationDiagnosticControl}.<br/>
     * @param output to write to.
     */
    public final synchronized void outputTrace(Writer output) {
        // A client reports one decoder level for its session, while each server below reports one
        // level per session handle.
        for (final WeakReference<IFastClient> weakRef : clients) {
            final IFastClient client = weakRef.get();
            if (null != client) {
                UtilityFunctions.writeln(output, "Client {" + client + "}");
                UtilityFunctions.writeln(output,
                        "    Encoder trace: " + client.getEncoderTraceLevel());
                UtilityFunctions.writeln(output,
                        "    Decoder trace: "
                                + client.getDecoderTraceLevel(client.getSession()));
            }
        }

        for (final WeakReference<IFastServer> weakRef : servers) {
            final IFastServer server = weakRef.get();
            if (null != server) {
                UtilityFunctions.writeln(output, "Server {" + server + "}");
                UtilityFunctions.writeln(output,
                        "    Encoder trace: " + server.getEncoderTraceLevel());
                final IFastSessionHandle handles[] =
                    server.getAllSessionHandles();
                // A null or empty handle array prints only the encoder line for that server.
                if ((null != handles) && (0 < handles.length)) {
                    for (final IFastSessionHandle handle : handles) {
                        UtilityFunctions.writeln(output,
                                "    Decoder trace " +
                                handle.getIdentifier() + " - {" +
                                handle.toString() + "}: " +
                                server.getDecoderTraceLevel(handle));
                    }
                }
            }
        }

        for (final WeakReference<IFastApplicationDiagnosticControl> weakRef : controls) {
            final IFastApplicationDiagnosticControl control = weakRef.get();
            if (null != control) {
                // A control reports a single trace level, with no encoder or decoder split.
                UtilityFunctions.writeln(output, "App {" + control + "}");
                UtilityFunctions.writeln(output,
                        "    Trace: " + control.getTraceLevel());
            }
        }
    }

}
