/*
 * Runs a line-oriented command console. Handlers are registered under case-insensitive names and
 * aliases. Each line read from the input Reader, or passed to interpretLine, is split into a
 * command word and arguments, with quotes grouping words, and is then dispatched to its handler.
 * The read loop runs either on a daemon thread or on the caller of start(). It queues each console
 * line to the global thread pool, so reading continues while handlers run, and a handler that
 * returns a negative number, as exit does, ends the loop. The constructor registers the built-in
 * commands and reloads a command history that all instances share and that is saved to user
 * preferences after each recorded command.
 */
package com.zalrizo.util;

import bsh.EvalError;
import bsh.Interpreter;

import com.zalrizo.rmi.RMICmdRefDump;
import com.zalrizo.util.crypt.CryptUtilities;
import com.zalrizo.util.externaltools.ExternalToolInfo;
import com.zalrizo.util.externaltools.ExternalToolInfoRegistry;
import com.zalrizo.util.log.ILogFacility;
import com.zalrizo.util.log.ILogger;
import com.zalrizo.util.log.LogFacilityManager;
import com.zalrizo.util.log.Logger;
import com.zalrizo.util.map.OrderedMap;
import com.zalrizo.util.metrics.Metric;
import com.zalrizo.util.metrics.MutableMetric;
import com.zalrizo.util.thread.pool.ITask;
import com.zalrizo.util.xml.XMLData;
import com.sun.management.OperatingSystemMXBean;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.security.MessageDigest;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * This class is used as a command interpreter.
 * 
 */
public class CmdInterpreter implements ICmdRegistry, Runnable {

    /**
     * System property that holds the delay, in whole seconds, between the exit command and process
     * exit; getExitDelayMillis multiplies it by 1000.
     */
    private static final String EXIT_DELAY_PROPERTY = "exitExecutionDelay";

    /**
     * Fallback of one second, used when the property is absent and also when it holds zero or a
     * negative number.
     */
    private static final long DEFAULT_EXIT_DELAY = 1;

    /**
     * Source of console lines for the read loop; it is only read in run(), never by interpretLine.
     */
    private Reader input;
    /**
     * Default sink: print, println and interpretLine calls without a writer (or with a null
     * writer) send their text here.
     */
    private Writer output;
    /**
     * Keyed by case-insensitive name; buildHelp and buildHiddenHelp walk it by index with get(i),
     * so the map's order is the order of the help listing.
     */
    private OrderedMap<KeyCommand, Command> commands = new OrderedMap<KeyCommand, Command>();
    /**
     * Maps each alias to the same Command object as its primary entry; getCommand consults it only
     * after a failed name lookup, so a primary name always wins over an identical alias.
     */
    private Map<KeyCommand, Command> commandsByAlias = new HashMap<KeyCommand, Command>();

    /**
     * Stays null when the interpreter is built unthreaded; start, stop, getCmdInterpretingThread
     * and the read loop all branch on that.
     */
    private Thread interpreterThread;
    /**
     * Overrides the global version only while non-null; getVersion falls back to
     * GlobalSystem.getVersion() otherwise.
     */
    private Version version;
    /**
     * Used only for a registered Command whose own handler is null; it does not catch unknown
     * command names, which interpretLine reports as illegal.
     */
    private ICmdHandler defaultHandler;

    /**
     * Cleared by stop() in unthreaded mode, by a negative handler result, by end of input in
     * unthreaded mode and after too many read errors; the loop runs only while this and running
     * are both true.
     */
    private boolean started;
    /**
     * While true, interpretLine silently drops every command except enable.
     */
    private boolean suspended = false;

    /**
     * Volatile because stop() may set it from another thread while the interpreter thread reads it
     * through isInterpreting.
     */
    private volatile boolean running;

    /**
     * Name of the system property that, when it equals "true" in any letter case, turns run() into
     * a no-op.
     */
    public static final String DISABLE_CMD_INTERPERTER_VAR = "disableCmdInterpreter";

    /**
     * Variable name for script arguments in BeanShell; BshCmdHandlerHelper sets both this and
     * SCRIPT_COMMAND_LINE_ARGS, GroovyCmdHandlerHelper only the latter.
     */
    public static final String BSH_COMMAND_LINE_ARGS = "bsh.args";
    public static final String SCRIPT_COMMAND_LINE_ARGS = "scriptArgs";

    /**
     * Evaluated once when the class is initialized, so setting the property later has no effect on
     * any instance.
     */
    private static boolean interpreterDisabled =
            System.getProperty(DISABLE_CMD_INTERPERTER_VAR, "false")
                    .equalsIgnoreCase("true");

    /**
     * Threaded interpreter reading System.in and writing System.out.
     */
    public CmdInterpreter() {
        this(true);
    }

    /**
     * Reads System.in and writes System.out; isThreaded decides whether start() spawns a thread or
     * runs the loop itself.
     */
    public CmdInterpreter(boolean isThreaded) {
        this(new InputStreamReader(System.in), isThreaded);
    }

    /**
     * Writes to System.out through a new OutputStreamWriter; print flushes it after each write.
     */
    public CmdInterpreter(Reader input, boolean isThreaded) {
        this(input, new OutputStreamWriter(System.out), isThreaded);
    }

    /**
     * Builds the thread but does not start it; start() does. The handler fields passed below are
     * already set, because field initializers and instance initializer blocks run before the
     * constructor body even though they appear later in the class.
     */
    public CmdInterpreter(Reader input, Writer output, boolean isThreaded) {
        if (isThreaded) {
            // Daemon, so the JVM can exit while this thread is still waiting for console input.
            interpreterThread = new Thread(this, "Command interpreter thread");
            interpreterThread.setDaemon(true);
        }
        this.input = input;
        this.output = output;

        // The order of these registrations is the order in which the normal help lists them.
        registerCmdHandler("exit", exitHandler, "Quit command interpreter",
                Command.CMDALIAS_EXIT, false);
        registerCmdHandler("disable", suspendHandler,
                "Disable command interpreter", Command.CMDALIAS_SUSPEND,
                false);
        registerCmdHandler("enable", resumeHandler,
                "Enable command interpreter", Command.CMDALIAS_RESUME, false);
        registerCmdHandler("help", helpHandler, "Print this help",
                Command.CMDALIAS_HELP, false);
        registerCmdHandler("getVersion", versionHandler,
                "Print version information", Command.CMDALIAS_VERSION, false);

        // The usage text here is wrapped by buildHelp at its newline and at 45-character
        // boundaries.
        registerCmdHandler(
                "history",
                new HistoryCmdHandler(),
                "Display the command history list with line numbers.\nUsage: history [<n> | -c | -d <offset> | -s <size>].",
                Command.CMDALIAS_HISTORY);

        // Must be typed with a space, as "! 3": the tokenizer splits only on whitespace, so "!3"
        // would be one unknown word.
        registerCmdHandler(
                "!",
                new ReferToCommandCmdHandler(),
                "Refer to command line stored in history.\nUsage: ! <n> | -<n> | ! | <string>.");

        // Group commands are registered after the plain built-ins and so appear after them in
        // help.
        registerLoggerCmdHandlers();
        registerDebugCmdHandlers();
        registerHiddenCmdHandlers();

        // History is static, so each new interpreter reloads the same shared list from user
        // preferences and replaces what is in memory.
        loadCmdHistory();
    }

    /**
     * Sub-commands live in the group handler, not in this interpreter's tables; they are reached
     * as "loggers <sub>" or "l <sub>", and getCommand cannot find them by their own names.
     */
    private void registerLoggerCmdHandlers() {
        CmdGroupHandler cmdHandler = new CmdGroupHandler();
        cmdHandler.registerCmdHandler(
                "setLoggerOutputLevel",
                new SetDebugLevelCmdHandler(),
                "Set logger output level\n"
                        + "(none|min|default|max)\n"
                        + "[-error] [-debug] [-warning] [-info] "
                        + "[-logFacilityName=<log facilities list>]",
                Command.CMDALIAS_SET_DEBUG_LEVEL);

        cmdHandler.registerCmdHandler(
                "rolloutLogs",
                new RolloutLogsHandler(),
                "Roll out logs of all facilities in current process\n"
                        + "rolloutLogs [-remove]",
                Command.CMDALIAS_ROLLOUT_LOGS);

        cmdHandler
                .registerCmdHandler(
                        "setFilterToDumpCallStack",
                        new SetFilterToDumpCallStackHandler(),
                        "Sets filter to logged messages to dump call stack. "
                                + "Empty parameter removes filter.\n"
                                + "setFilterToDumpCallStack [\"<contained string>\"]",
                        Command.CMDALIAS_SET_FILTER_TO_DUMP_CALL_STACK);

        registerCmdHandler("loggers", cmdHandler, "Loggers command group",
                new String[] { "l" });
    }

    /**
     * Reads the delay in seconds and returns milliseconds. Example: -DexitExecutionDelay=5 gives
     * 5000; a value of 0 or -3 logs a warning and gives 1000. A non-numeric value makes
     * Long.valueOf throw NumberFormatException to the caller.
     */
    private static long getExitDelayMillis() {
        long delay =
                Long.valueOf(System.getProperty(EXIT_DELAY_PROPERTY,
                        String.valueOf(DEFAULT_EXIT_DELAY)));

        if (delay <= 0) {
            GlobalSystem
                    .getLogFacility()
                    .warning()
                    .write(
                            "Incorrect '" + EXIT_DELAY_PROPERTY
                                    + "' property value '" + delay
                                    + "'. Using the default value '"
                                    + DEFAULT_EXIT_DELAY + "'.");
            delay = DEFAULT_EXIT_DELAY;
        }

        return delay * 1000;
    }

    /**
     * Return cmd interpreter output.
     * 
     * @return Writer
     */
    public synchronized Writer getWriter() {
        // The same writer used by print and println; interpretLine falls back to it when no writer
        // is given.
        return output;
    }

    /**
     * Returns help string.
     * 
     * @return String - help string.
     */
    public synchronized String getHelp() {
        // The text lists only commands whose usage is non-empty; commands registered without usage
        // appear in getHiddenHelp instead.
        return buildHelp();
    }

    /**
     * Returns hidden help string.
     * 
     * @return String - help string.
     */
    public synchronized String getHiddenHelp() {
        return buildHiddenHelp();
    }

    /**
     * Sets version to handler.
     * 
     * @param version
     */
    public synchronized void setVersion(Version version) {
        this.version = version;
    }

    /**
     * Returns version.
     * 
     * @return Version
     */
    public synchronized Version getVersion() {
        // Reports the global version unless setVersion stored one for this instance.
        return version == null ? GlobalSystem.getVersion() : version;
    }

    /**
     * Returns whether the separate thread should be used.
     * 
     * @return boolean
     */
    public synchronized boolean isUseSeparateThread() {
        // True for the threaded constructors; the read loop also uses this to decide whether to
        // lower its own thread priority.
        return interpreterThread != null;
    }

    /**
     * Add command handler for registered interpreter.
     * 
     * @param cmdHanler - a command handler that describes its own command.
     */
    public final void registerCmdHandler(IAutonomicCmdHandler cmdHanler) {
        // Takes name, description and aliases from the handler itself and registers without
        // confirmation.
        registerCmdHandler(
                cmdHanler.getCommand(),
                cmdHanler,
                cmdHanler.getDescription(),
                cmdHanler.getCommandAliases());
    }

    /**
     * Add command handler for registered interpreter.
     * 
     * @param command - processed command.
     * @param handler - a command handler for the command.
     */
    public synchronized void registerCmdHandler(
            String command,
            ICmdHandler handler) {
        // Empty usage means the command is left out of the normal help and shown only by the
        // hidden help.
        this.registerCmdHandler(command, handler, "", null, false);
    }

    /**
     * Add command handler for registered interpreter.
     * 
     * @param command - processed command.
     * @param handler - a command handler for the command.
     * @param aliases - aliases for the command.
     */
    public synchronized void registerCmdHandler(
            String command,
            ICmdHandler handler,
            String[] aliases) {
        // Empty usage, as in the two-argument form, so the command appears only in the hidden
        // help.
        this.registerCmdHandler(command, handler, "", aliases, false);
    }

    /**
     * Add command handler for registered interpreter.
     * 
     * @param command - processed command.
     * @param handler - a command handler for the command.
     * @param usage - a help string.
     */
    public synchronized void registerCmdHandler(
            String command,
            ICmdHandler handler,
            String usage) {
        this.registerCmdHandler(command, handler, usage, null, false);
    }

    /**
     * Add command handler for registered interpreter.
     * 
     * @param command - processed command.
     * @param handler - a command handler for the command.
     * @param usage - a help string.
     * @param aliases - aliases for the command.
     */
    public synchronized void registerCmdHandler(
            String command,
            ICmdHandler handler,
            String usage,
            String[] aliases) {
        this.registerCmdHandler(command, handler, usage, aliases, false);
    }

    /**
     * Add command handler for registered interpreter.
     * 
     * @param command - processed command.
     * @param handler - a command handler for the command.
     * @param usage - a help string.
     * @param aliases - aliases for the command.
     * @param needConfimation Indicates that confirmation is needed before
     *        execution.
     */
    public synchronized void registerCmdHandler(
            String command,
            ICmdHandler handler,
            String usage,
            String[] aliases,
            boolean needConfimation) {

        // Only the name is checked; a null element inside aliases makes the HashMap put below
        // throw NullPointerException from KeyCommand.hashCode.
        if ((command == null) || (command.length() == 0)) {
            throw new IllegalArgumentException(
                    "Command can not be null or empty string");
        }

        // Removing first also drops the aliases of a same-named earlier command, so re-registering
        // replaces it without leaving old aliases pointing at the old Command.
        unregisterCmdHandler(command);

        Command cmdObj =
                new Command(command, handler, usage, aliases, needConfimation);
        // The key wraps the name for case-insensitive matching, so "Help" and "help" address the
        // same entry.
        commands.add(new KeyCommand(command), cmdObj);
        if (aliases != null) {
            for (int i = 0; i < aliases.length; i++) {
                // If another command already used this alias, the put redirects the alias to the
                // new command.
                commandsByAlias.put(new KeyCommand(aliases[i]), cmdObj);
            }
        }
    }

    /**
     * Remove command handler from registered interpreter.
     * 
     * @param command - processed command, associated with command to be removed
     */
    public synchronized void unregisterCmdHandler(String command) {
        // A null name is ignored here, whereas getCommand(null) would throw from
        // KeyCommand.hashCode.
        if (command == null) {
            return;
        }

        // Matches primary names only; passing an alias removes nothing.
        Command cmdObj = commands.remove(new KeyCommand(command));
        if (cmdObj != null) {
            // Aliases are taken from the removed Command, so only the aliases it was registered
            // with are dropped.
            String[] cmdAliases = cmdObj.getAliases();
            if (cmdAliases != null) {
                for (int i = 0; i < cmdAliases.length; i++) {
                    commandsByAlias.remove(new KeyCommand(cmdAliases[i]));
                }
            }
        }
    }

    /**
     * Returns null both when nothing matches and when the command was registered with a null
     * handler; it does not apply the default handler.
     */
    public ICmdHandler getCmdHandler(String name) {
        Command command = getCommand(name);
        return command != null ? command.getHandler() : null;
    }

    /**
     * @return Command or null
     */
    public synchronized Command getCommand(String name) {
        // Primary names are tried before aliases. A null name throws NullPointerException from
        // KeyCommand.hashCode.
        Command command = commands.get(new KeyCommand(name));

        if (command == null) {
            command = commandsByAlias.get(new KeyCommand(name));
        }

        return command;
    }

    /**
     * Starts all the commands handlers.
     */
    public synchronized void start() {
        // The external tool command is added here rather than in the constructor, so tools placed
        // in the registry before start() are enough to enable it; with zero tools the command does
        // not exist.
        if (ExternalToolInfoRegistry.getInstance().getExternalToolInfoCount() > 0) {
            registerCmdHandler(
                    RunExternalToolCmdHandler.CMD_NAME,
                    new RunExternalToolCmdHandler(),
                    RunExternalToolCmdHandler.DESCRIPTION,
                    RunExternalToolCmdHandler.ALIASES);
        }

        // Both flags are set before the loop begins so that isInterpreting is true on its first
        // check.
        started = true;
        running = true;
        // Unthreaded, the read loop runs on the caller's thread, and start() returns only when the
        // loop ends; it does so while holding this object's monitor, since start is synchronized.
        if (interpreterThread == null) {
            run();
        } else {
            interpreterThread.start();
        }
    }

    /**
     * @return boolean
     */
    public synchronized boolean isStarted() {
        // False after stop(), after a negative handler result, or after end of input in unthreaded
        // mode.
        return started && running;
    }

    /**
     * Receives commands and prints results.
     */
    public void run() {
        // When the disable property was set at class load, run returns at once and no console
        // input is ever read.
        if (!interpreterDisabled) {
            commandLoop.run();
        }
    }

    /**
     * Tokenize and then process a line of text as if it was entered via the
     * command interpreter's input.
     */
    public void interpretLine(String line) throws IOException {
        // Runs asynchronously on the thread pool and writes to the interpreter's output.
        interpretLine(output, line);
    }

    /**
     * Tokenize and then process a line of text as if it was entered via the
     * command interpreter's input. If writer is null execute writes to output
     * stream of global command line. Executes asynchronously -- the line is
     * added to executor queue and is processed in executor pool thread.
     */
    public void interpretLine(Writer outWriter, String line) throws IOException {
        // A null writer falls back to the interpreter's output; either way the command runs
        // asynchronously.
        if (outWriter != null) {
            interpretLine(outWriter, line, false);
        } else {
            interpretLine(output, line, false);
        }
    }

    /**
     * Tokenize and then process a line of text as if it was entered via the
     * command interpreter's input. If synchronious == false, executes
     * asynchronously -- the line is added to executor queue and is processed in
     * executor pool thread.
     */
    public void interpretLine(
            final Writer outWriter,
            String line,
            boolean synchronious) throws IOException {
        // Each call builds a fresh tokenizer, so quote state never carries over between lines.
        StringReader sReader = new StringReader(line);
        QuoteStreamTokenizer qStr =
                QuoteStreamTokenizer.createQuoteStreamTokenizer(sReader);

        String cmd = "";
        int TOKEN = 0;

        // wordChars over the whole char range makes every character part of a word; the quoteChar
        // and whitespaceChars calls after it override that range, so they must come later. Because
        // the tokenizer reset its syntax, digits are plain word characters and numbers arrive as
        // strings in sval.
        qStr.wordChars(0, 65535);
        qStr.quoteChar('\"');
        qStr.quoteChar('\'');
        // Codes 0 through the space character separate tokens; tabs and control characters
        // therefore split arguments too.
        qStr.whitespaceChars(0, ' ');
        // Example: "history -d 3" yields cmd "history" and arguments ["-d", "3"]; `! "exit 2"`
        // yields cmd "!" and a single argument exit 2 with the quotes removed.
        TOKEN = qStr.nextToken();

        List arguments = new ArrayList();
        if (TOKEN != StreamTokenizer.TT_EOF) {
            cmd = qStr.sval;
            while (qStr.nextToken() != StreamTokenizer.TT_EOF) {
                arguments.add(qStr.sval);
            }
        }

        // A blank or whitespace-only line gets TT_EOF at once and leaves cmd empty, so it is
        // ignored without any message.
        if ((cmd == null) || (cmd.length() == 0)) {
            /* simply ignore empty command */
            return;
        }

        final String[] argv = new String[arguments.size()];
        arguments.toArray(argv);

        final String cmdFinal = cmd;

        // Case-insensitive: "HELP" finds help, and aliases are tried when no primary name matches.
        Command command = getCommand(cmd);
        if (command != null) {
            // Compares the canonical name, so enable is let through even when typed through one of
            // its aliases; every other command is dropped without any output.
            if (suspended && (!"enable".equalsIgnoreCase(command.getName()))) {
                return;
            }
            ICmdHandler handler = command.getHandler();
            // The default handler is applied only to a registered command with no handler of its
            // own.
            if (handler == null && defaultHandler != null) {
                handler = defaultHandler;
            }
            final ICmdHandler hdlFinal = handler;

            // Handlers marked IHiddenCmdHandler are neither recorded in history nor followed by a
            // save of the history.
            boolean isHidden = (hdlFinal instanceof IHiddenCmdHandler);
            // storeCommand skips lines starting with "!" and exact repeats of the newest entry;
            // the line is non-empty here because an empty command returned earlier.
            if (!isHidden)
                CommandHistory.storeCommand(line);
            // Asynchronous unless synchronious is true, which only ReferToCommandCmdHandler
            // requests among the callers here.
            runCommand(hdlFinal, outWriter, cmdFinal, argv, synchronious);
            // In the asynchronous case this save runs right after the task is queued, so it
            // usually happens before the handler has finished.
            if (!isHidden)
                CommandHistory.storeHistory();
        } else {
            // Unknown names are reported on the caller's writer; the default handler is not tried
            // for them.
            UtilityFunctions.writeln(outWriter, "Illegal command: '" + cmd + "'.");
        }
    }

    /**
     * Load command history from user preferences.
     */
    static void loadCmdHistory() {
        // Static, so it affects the history shared by every interpreter in the JVM.
        CommandHistory.restoreHistory();
    }

    /**
     * Simply runs a prepared command handler.
     */
    protected void runCommand(
            final ICmdHandler handler,
            final Writer outWriter,
            final String cmdFinal,
            final String[] argv,
            boolean synch) {

        // Synchronous: the handler runs on the calling thread; any Throwable, errors included,
        // becomes a stack trace on the writer instead of escaping to the read loop.
        if (synch) {
            try {
                // A negative result clears started, which ends the read loop before its next line;
                // exit relies on this.
                if (handler.commandEntered(outWriter, cmdFinal, argv) < 0) {
                    started = false;
                }
            } catch (Throwable e) {
                UtilityFunctions.writeln(outWriter, "Command error:");
                e.printStackTrace(new PrintWriter(outWriter, true));
            }
        } else {
            // Asynchronous: the handler runs on the shared pool, so its output can interleave with
            // that of later commands writing to the same writer.
            GlobalSystem.getThreadPool().runTask(new ITask() {

                public void run() {
                    try {
                        if (handler.commandEntered(outWriter, cmdFinal, argv) < 0) {
                            started = false;
                        }
                    } catch (Throwable e) {
                        UtilityFunctions.writeln(outWriter, "Command error:");
                        e.printStackTrace(new PrintWriter(outWriter, true));
                    }
                }
            });
        }
    }

    /**
     * Writes a message to output.
     */
    public void println(String s) {
        // Two separate writes, each flushed; the newline is always "\n" whatever the platform
        // separator.
        print(s);
        print("\n");
    }

    /**
     * Writes a message to output.
     */
    public void print(String s) {
        // With a null output nothing is written, and write or flush failures are discarded without
        // any report.
        if (output != null) {
            try {
                output.write(s);
                output.flush();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Returns a reference to the command interpreting thread.
     */
    public synchronized Thread getCmdInterpretingThread() {
        // Unthreaded, the loop runs on whichever thread called start(), so the current thread is
        // returned as the best answer.
        return interpreterThread == null
                ? Thread.currentThread()
                : interpreterThread;
    }

    /**
     * Sets default command handler.
     */
    public synchronized void setDefaultCommandHandler(ICmdHandler handler) {
        // Applies only to commands registered with a null handler, looked up at each interpretLine
        // call.
        this.defaultHandler = handler;
    }

    /**
     * Gets default command handler.
     */
    public synchronized ICmdHandler getDefaultCommandHandler() {
        return defaultHandler;
    }

    /**
     * Stop command reading, process command later
     */
    public synchronized void stop() {
        // Unthreaded clears started and threaded clears running; either makes isInterpreting
        // false, but the loop checks it only between lines, so a wait for input already in
        // progress is not cut short.
        if (interpreterThread == null) {
            started = false;
        } else {
            running = false;
        }
    }

    /**
     * Resumes command interpreter.
     */
    public synchronized void resume() {
        // Lets commands through again; the enable command reaches this even while suspended.
        suspended = false;
    }

    /**
     * Suspends command interpreter.
     */
    public synchronized void suspend() {
        // From now on interpretLine ignores every command except enable, without printing
        // anything.
        suspended = true;
    }

    private boolean isInterpreting() {
        // Checked by the read loop before each line; both flags must be true.
        return started && running;
    }

    /**
     * Rounds byte counts to whole kilobytes of 1024 and derives used from the rounded values.
     * Example: 10,485,760 bytes free of 67,108,864 total gives "used: 55296K, free: 10240K, total:
     * 65536K".
     */
    private static String getMemoryState() {
        long ffree = Math.round(Runtime.getRuntime().freeMemory() / 1024.0);
        long ftotal = Math.round(Runtime.getRuntime().totalMemory() / 1024.0);
        long fused = ftotal - ffree;

        StringBuffer buff = new StringBuffer();
        buff.append("used: ").append(fused).append("K, ");
        buff.append("free: ").append(ffree).append("K, ");
        buff.append("total: ").append(ftotal).append("K");
        return buff.toString();
    }

    private void registerDebugCmdHandlers() {
        // The default group instance is shared, so each interpreter registers its debug
        // sub-commands into the same group object.
        DebugGroupCmdHandler cmdHandler = DebugGroupCmdHandler.getDefaultInstance();

        cmdHandler.registerCmdHandler(
                "processInfo",
                new ProcessInfoCmdHandler(),
                "Display process information",
                Command.CMDALIAS_PROCESS_INFO);

        cmdHandler.registerCmdHandler(
                "listThreads",
                new ListThreadsCmdHandler(),
                "List all threads.\n"
                        + "Usage: listThreads [-sort=<asc|desc>] [-filter=<regexp filter>]",
                Command.CMDALIAS_LIST_THREADS);

        // An empty alias array: rmiDump has no short form.
        cmdHandler.registerCmdHandler(
                "rmiDump",
                new RMICmdRefDump(),
                "Display RMI Dump",
                new String[] {});

        // The name and description repeat DumpJarsInfo's own COMMAND_NAME and DESCR constants, so
        // changes must be made in both places.
        cmdHandler.registerCmdHandler(
                "dumpJarsInfo",
                new DumpJarsInfo(),
                "Lists all URLs from class loader and prints MD5 keys for each file",
                DumpJarsInfo.COMMAND_ALIASES);

        // This handler supplies its own name, description and aliases through
        // IAutonomicCmdHandler.
        cmdHandler.registerCmdHandler(new DumpAllStacksCmdHandler());

        // Registered as "info", although its usage text names it diagnose.
        cmdHandler.registerCmdHandler("info", new DiagnoseCmdHandler(), "Get diagnostics from this process.\n" + "Usage: diagnose [-?] [-t] [-n <name pattern>] [-m <message pattern>] [-e].", Command.CMDALIAS_DIAGNOSE);

        cmdHandler.registerCmdHandler(
                "runGC",
                new RunGarbageCollectorCmdHandler(),
                "Run garbage collector",
                Command.CMDALIAS_RUN_GARBAGE_COLLECTOR);

        cmdHandler.registerCmdHandler(
                "userName",
                new ShowUserNameCmdHandler(),
                "Display TMS user name",
                Command.CMDALIAS_SHOW_USER_NAME);

        cmdHandler.registerCmdHandler(
                "dumpHeap",
                new DumpHeapCmdHandler(),
                "Dumps the heap to the file in the same format as the hprof heap dump.\n"
                        + "Usage: dumpHeap [-file <path_to_heap_dump_file>] [-liveObjects]",
                DumpHeapCmdHandler.COMMAND_ALIASES);

        cmdHandler.registerCmdHandler(new CpuUsageCmdHandler());

        // The group itself is the only debug entry in this interpreter's tables; its sub-commands
        // are reached as "debug <sub_command>".
        registerCmdHandler(
                "debug",
                cmdHandler,
                "Debug command group,\n" + "usage: debug <sub_command> [<parameters>]",
                DebugGroupCmdHandler.COMMAND_ALIASES);
    }

    /**
     * The names of several hidden commands come from decryptString at run time; a decryption
     * failure becomes an IllegalArgumentException that escapes the constructor.
     */
    private void registerHiddenCmdHandlers() {

        // Null usage keeps this command out of the normal help, so only the hidden help lists it
        // and its two aliases.
        registerCmdHandler(
                decryptString("19fc52d9169df2c5c035116b57f7925d"),
                new HiddenHelpCmdHandler(),
                null,
                new String[] { "?*?", "h*h" },
                false);

        try {
            // Probing for the BeanShell class means the script command is registered only when
            // BeanShell is on the class path; otherwise it is skipped without any message.
            Class.forName("bsh.Interpreter");
            @SuppressWarnings("hiding")
            ScriptCmdHandler cmdHandler = new ScriptCmdHandler();
            // The two-argument overload gives empty usage, so the script command appears only in
            // the hidden help.
            registerCmdHandler(cmdHandler.getCmdName(), cmdHandler);
        } catch (ClassNotFoundException e) {
        }

        // A hidden group: running its commands is not recorded in history, and its usage listing
        // leaves out the update command.
        CmdGroupHandler cmdHandler = new HiddenCmdGroupHandler();
        cmdHandler.registerCmdHandler(
                decryptString("3d0b94032ffa78cc"),
                new MetricsShowCmdHandler(),
                "Show values",
                null);

        // The update command's name is MetricsUpdateCmdHandler.NAME, which HiddenCmdGroupHandler
        // compares to hide it from the usage listing.
        cmdHandler.registerCmdHandler(
                MetricsUpdateCmdHandler.NAME,
                new MetricsUpdateCmdHandler(),
                null,
                null);

        // Null usage again, so the group appears only in the hidden help.
        registerCmdHandler(
                decryptString("6e289408ac13dae9"),
                cmdHandler,
                null,
                null);
    }

    /**
     * Every failure of the decryption, checked or not, is rethrown as IllegalArgumentException
     * with the original as its cause.
     */
    private static String decryptString(final String enc) {
        try {
            return CryptUtilities.decryptString(enc);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Two passes: the first builds "    name, alias, ..." for every command and finds the widest;
     * the second pads each to that width and appends the usage wrapped at 45 characters. Example:
     * loggers with alias l gives "    loggers, l", 14 characters.
     */
    private synchronized String buildHelp() {
        StringBuffer helpStringBuffer = new StringBuffer();
        // Maximum width of one usage line before wrapping.
        final int TAB = 45;
        helpStringBuffer.append(
                "\nType a command followed by 'Enter'. Commands:\n");
        int size = commands.size();
        StringBuffer[] cmds = new StringBuffer[size];
        int firstColLength = 0;
        for (int i = 0; i < size; i++) {
            Command command = commands.get(i);
            cmds[i] = new StringBuffer("    ").append(command.getName());
            String[] aliases = command.getAliases();
            for (int j = 0; j < aliases.length; j++) {
                cmds[i].append(", ").append(aliases[j]);
            }
            // The first column is as wide as the longest name-and-aliases string among all
            // commands, including those whose usage is not printed.
            if (firstColLength < cmds[i].length()) {
                firstColLength = cmds[i].length();
            }
        }
        for (int i = 0; i < size; i++) {
            Command command = commands.get(i);
            // setLength pads with '\0' characters, which the next line turns into spaces; for a
            // widest entry of 20, "    loggers, l" gets six padding spaces.
            cmds[i].setLength(firstColLength);
            String nameAndAliases =
                    cmds[i].toString().replace((char) 0, ' ');

            String text = command.getUsage();
            // Commands with null or empty usage are skipped here and shown only by
            // buildHiddenHelp.
            if (text != null && text.length() != 0) {
                helpStringBuffer.append(nameAndAliases);
                StringBuffer blanks = new StringBuffer();
                // Indent of the first column's width plus 3, the length of " - ", so continuation
                // lines align under the first line's text.
                blanks.setLength(firstColLength + 3);
                String spaces = blanks.toString();
                spaces = spaces.replace((char) 0, ' ');
                int len = text.length();
                // Stays 1 until the first line of this usage is written; that line follows the
                // name after " - ", later lines follow the indent.
                int returnNeeded = 1;
                int a = 0;
                while (a < len) {
                    // Leading spaces at the start of each output line are skipped, and trailing
                    // spaces end the loop.
                    while (a < len && text.charAt(a) == ' ')
                        ++a;
                    if (a == len)
                        break;

                    String firstChars;
                    // Takes a window of at most 45 characters from the current position.
                    if (a + TAB < text.length())
                        firstChars = text.substring(a, a + TAB);
                    else
                        firstChars = text.substring(a);

                    int firstLength = firstChars.length();
                    // Three cases: a newline inside the window cuts there and skips it; a full
                    // window without a newline breaks at its last space, or cuts hard at 45 when
                    // it has none; a shorter remainder is taken whole.
                    int cr = firstChars.indexOf('\n');
                    if (cr == -1) {
                        if (firstLength == TAB) {
                            int lastSpaceAt = firstChars.lastIndexOf(' ');
                            if (lastSpaceAt != -1) {
                                // Example: a long sentence whose 45-character window has its last
                                // space at index 40 yields a 40-character line, and the position
                                // moves 41 ahead, past that space.
                                cr = lastSpaceAt;
                                a += lastSpaceAt + 1;
                            } else {
                                cr = -1;
                                // No space in a full window: the whole 45 characters form one line
                                // and the next line starts right after them.
                                a += TAB;
                            }
                        } else {
                            cr = firstLength;
                            a += firstLength;
                        }
                    } else {
                        // Skips the newline itself so the next line starts after it.
                        a += cr + 1;
                    }

                    String line = "";
                    // With a cut position the line is the text before it, trimmed; otherwise the
                    // whole window, trimmed.
                    if (cr != -1)
                        line = firstChars.substring(0, cr).trim();
                    else
                        line = firstChars.trim();

                    if (returnNeeded != 0) {
                        returnNeeded = 0;
                        helpStringBuffer.append(" - ").append(line).append(
                                "\n");
                    } else {
                        helpStringBuffer.append(spaces).append(line).append("\n");
                    }
                }
            }
        }
        return helpStringBuffer.toString();
    }

    /**
     * Builds the same padded first column but lists only commands whose usage is null or empty,
     * one per line, with no description.
     */
    private synchronized String buildHiddenHelp() {
        StringBuffer helpStringBuffer = new StringBuffer();
        helpStringBuffer.append(
                "\nType a command followed by 'Enter'. Commands:\n");
        int size = commands.size();
        StringBuffer[] cmds = new StringBuffer[size];
        int firstColLength = 0;
        for (int i = 0; i < size; i++) {
            Command command = commands.get(i);
            cmds[i] = new StringBuffer("    ").append(command.getName());
            String[] aliases = command.getAliases();
            for (int j = 0; j < aliases.length; j++) {
                cmds[i].append(", ").append(aliases[j]);
            }
            if (firstColLength < cmds[i].length()) {
                firstColLength = cmds[i].length();
            }
        }
        for (int i = 0; i < size; i++) {
            Command command = commands.get(i);
            cmds[i].setLength(firstColLength);
            String nameAndAliases = cmds[i].toString().replace((char) 0, ' ');

            String str = command.getUsage();
            // The exact complement of buildHelp's test, so every registered command appears in one
            // listing or the other.
            if (str == null || str.length() <= 0) {
                helpStringBuffer.append(nameAndAliases).append("\n");
            }
        }
        return helpStringBuffer.toString();
    }

    /**
     * Field initializers like this one run before the constructor body, which registers these
     * handlers; creating them later would register nulls.
     */
    protected ICmdHandler exitHandler = new ExitCmdHandler();
    protected ICmdHandler helpHandler;
    protected ICmdHandler versionHandler;
    protected ICmdHandler suspendHandler;
    protected ICmdHandler resumeHandler;
    {
        helpHandler = new HelpCmdHandler();
        versionHandler = new VersionCmdHandler();
        suspendHandler = new SuspendCmdHandler();
        resumeHandler = new ResumeCmdHandler();
    }

    /**
     * The read loop that run() executes; as an instance field it sees this interpreter's input and
     * flags.
     */
    private Runnable commandLoop = new SleepingWorkaround();

    /**
     * Reads lines from the input and interprets them until the interpreter is
     * stopped.
     */
    private class SleepingWorkaround implements Runnable {

        /**
         * Reads console lines until isInterpreting turns false, sending each non-empty line to
         * interpretLine, and gives up after too many consecutive failures.
         */
        public void run() {
            // Counts consecutive failures only; any successful readLine resets it.
            int errorCount = 0;
            int maxErrorCount = 1000;
            // The pushback reader sits under the buffered reader so a character can be injected
            // ahead of the real input.
            PushbackReader pushbackReader = new PushbackReader(input);
            BufferedReader reader = new BufferedReader(pushbackReader);
            // Priority 2, below the normal 5, only for the dedicated thread; a caller running the
            // loop keeps its own priority.
            if (isUseSeparateThread()) {
                Thread.currentThread().setPriority(2);
            }
            // The flags are checked once per line; stop() does not interrupt a wait already in
            // progress inside the body.
            while (isInterpreting()) {
                try {
                    // When nothing is ready, a space is pushed back and read through the buffered
                    // reader, then ready() is polled every 100 ms, so readLine is reached only
                    // once input is available.
                    boolean waiting = !reader.ready();
                    if (waiting) {
                        pushbackReader.unread(new char[] { ' ' });
                    }
                    boolean readSucceeded = true;
                    try {
                        if (waiting)
                            reader.read();
                    } catch (IOException e) {
                        readSucceeded = false;
                    }
                    // If reading the injected space failed, polling is skipped and readLine is
                    // tried directly; its failure is counted below.
                    if (readSucceeded) {
                        while (!reader.ready()) {
                            try {
                                // Interrupts are ignored, so an interrupt does not end the wait;
                                // only arriving input does.
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    String line = "";
                    try {
                        line = reader.readLine();
                        // A successful read resets the counter, so only an unbroken run of
                        // failures can stop the loop.
                        errorCount = 0;
                    } catch (IOException e) {
                        GlobalSystem.getLogFacility().error().write(
                                "Command interpreter could not process command: "
                                        + e.getMessage());
                        // The post-increment compare passes for counts 0 through 999, so the loop
                        // stops on the 1001st consecutive failure.
                        if (errorCount++ >= maxErrorCount) {
                            started = false;
                            GlobalSystem.getLogFacility().error().write(
                                    "Command interpreter was stopped. Too more errors:");
                            GlobalSystem.getLogFacility().error().write(e);
                            return;
                        }
                    }
                    // Unthreaded, end of input clears started and the loop ends; threaded, a null
                    // line is simply read again on the next pass.
                    if (interpreterThread == null && line == null) {
                        started = false;
                        continue;
                    }
                    // The line goes through the asynchronous interpretLine, so the next line can
                    // be read while this command is still running.
                    if (line != null && line.length() > 0) {
                        interpretLine(line);
                    }
                } catch (Exception e) {
                    // Failures anywhere else in the pass, including tokenizing and dispatch, share
                    // the same counter and limit as read failures.
                    GlobalSystem.getLogFacility().error().write(e);
                    if (errorCount++ >= maxErrorCount) {
                        started = false;
                        GlobalSystem.getLogFacility().error().write(
                                "Command interpreter was stopped. Too more errors.");
                        return;
                    }
                }
            }
        }
    }

    /**
     * Non-static so it can call the enclosing interpreter's getHelp, which lists this
     * interpreter's own commands.
     */
    private class HelpCmdHandler implements ICmdHandler {

        @SuppressWarnings("hiding")
        public int commandEntered(Writer output, String command, String args[]) {
            UtilityFunctions.writeln(output, getHelp());
            return 0;
        }
    }

    private class HiddenHelpCmdHandler implements IHiddenCmdHandler {

        public int commandEntered(Writer output, String command, String args[]) {
            // Prints only commands registered without usage, which are the ones the normal help
            // leaves out.
            UtilityFunctions.writeln(output, getHiddenHelp());
            return 0;
        }
    }

    private class VersionCmdHandler implements ICmdHandler {

        public int commandEntered(Writer output, String command, String args[]) {
            // Uses the enclosing interpreter's version, which falls back to the global one.
            Version version = getVersion();
            UtilityFunctions.writeln(output, version.toString());
            return 0;
        }
    }

    private class SuspendCmdHandler implements ICmdHandler {

        public int commandEntered(Writer output, String command, String args[]) {
            // Prints nothing; afterwards only enable is accepted until resume.
            suspend();
            return 0;
        }
    }

    private class ResumeCmdHandler implements ICmdHandler {

        public int commandEntered(Writer output, String command, String args[]) {
            // Reached even while suspended, because interpretLine always lets enable through.
            resume();
            return 0;
        }
    }

    private static class ExitCmdHandler implements ICmdHandler {

        /**
         * Parses an optional exit code, schedules process shutdown after the configured delay and
         * returns -1 so the read loop ends first; a code that cannot be parsed cancels the exit.
         */
        public int commandEntered(
                final Writer output,
                String command,
                String args[]) {

            int exitCode = 0;
            boolean failed = false;
            if (args.length > 0) {

                String exitCodeStr = args[0];

                try {
                    // Integer.decode accepts hex and octal forms: "0x10" and "#10" both give 16,
                    // while "010" gives 8. Any arguments after the first are ignored.
                    exitCode = Integer.decode(exitCodeStr).intValue();
                } catch (NumberFormatException e) {
                    UtilityFunctions.writeln(
                            output,
                            "Cannot parse exit code: <" + exitCodeStr
                                    + ">, command <" + command
                                    + "> is ignored");
                    // Nothing is scheduled and 0 is returned, so the interpreter keeps running.
                    failed = true;
                }
            }

            if (!failed) {
                final int code = exitCode;

                TimerTask exitTask = new TimerTask() {

                    // Shuts down the global system with the same code before ending the JVM, so
                    // both receive the parsed value.
                    protected void onTimerEvent() {
                        GlobalSystem.uninitialize(code);
                        System.exit(code);
                    }
                };

                // Runs after getExitDelayMillis; if the shared timer rejects the task with
                // IllegalStateException, the exit runs at once on the current thread.
                try {
                    GlobalSystem.getTimer().schedule(
                            exitTask,
                            getExitDelayMillis());
                } catch (IllegalStateException e) {
                    GlobalSystem.getLogFacility().warning().write(
                            "can't schedule exit task on shared timer: "
                                    + e.getMessage());
                    exitTask.run();
                }
                // The negative result makes runCommand clear started, ending the read loop while
                // the timer waits.
                return -1;
            } else
                return 0;
        }
    }

    private static class ListThreadsCmdHandler implements ICmdHandler {

        private static final String SORT_PREFIX = "-sort=";
        private static final String FILTER_PREFIX = "-filter=";

        @SuppressWarnings("hiding")
        public int commandEntered(Writer output, String command, String args[]) {

            ThreadLister.SortMode sort = ThreadLister.SortMode.NONE;
            String filter = null;

            if (args != null && args.length > 0) {

                for (String arg : args) {

                    // The prefix is matched case-insensitively but the value comes from the
                    // original text. Example: "-SORT=desc" yields "desc", upper-cased to DESC for
                    // valueOf.
                    if (arg.toLowerCase().startsWith(SORT_PREFIX)) {

                        String sortParam = arg.substring(SORT_PREFIX.length());

                        try {
                            sort =
                                    ThreadLister.SortMode.valueOf(sortParam.toUpperCase());
                        } catch (IllegalArgumentException ex) {

                            // An unknown sort name prints a message and returns 1 without listing
                            // anything.
                            UtilityFunctions.writeln(
                                    output,
                                    "Wrong value: '" + sortParam + "'.\n");
                            return 1;
                        }

                    }

                    if (arg.toLowerCase().startsWith(FILTER_PREFIX)) {
                        // A later -filter= overrides an earlier one; arguments matching neither
                        // prefix are ignored.
                        filter = arg.substring(FILTER_PREFIX.length());
                    }
                }
            }

            ThreadLister.listAllThreads(new PrintWriter(output), sort, filter);
            return 0;
        }
    }

    private static class SetFilterToDumpCallStackHandler implements ICmdHandler {

        @SuppressWarnings("hiding")
        public int commandEntered(Writer output, String command, String args[]) {
            // No argument removes the filter and one sets it; more than one prints the usage, and
            // 0 is returned in every case.
            if (args.length == 0) {
                Logger.setDumpCallStackFilter(null);
            } else if (args.length == 1) {
                Logger.setDumpCallStackFilter(args[0]);
            } else {
                UtilityFunctions.writeln(
                        output,
                        "error usage: setFilterToDumpCallStack [\"<contained string>\"]");
            }

            return 0;
        }
    }

    private static class RolloutLogsHandler implements ICmdHandler {

        @SuppressWarnings("hiding")
        public int commandEntered(Writer output, String command, String args[]) {
            // "-remove" must match exactly, in case too; any other argument only prints the usage.
            if (args.length == 0) {
                Logger.postRolloutLogs(false);
            } else if (args.length == 1 && args[0].equals("-remove")) {
                Logger.postRolloutLogs(true);
            } else {
                UtilityFunctions.writeln(
                        output,
                        "error usage: rolloutLogs [-remove]");
            }
            return 0;
        }
    }

    private static class SetDebugLevelCmdHandler implements ICmdHandler {

        /**
         * Level names map to numbers: none -1, min 0, default 1, max 2; the two maps below hold
         * both directions.
         */
        private static final String COMMAND_NAME = "setLoggerOutputLevel";
        private static final String LEVEL_NONE = "none";
        private static final String LEVEL_MIN = "min";
        private static final String LEVEL_DEFAULT = "default";
        private static final String LEVEL_MAX = "max";
        private static final String ERROR_OPTION = "-error";
        private static final String DEBUG_OPTION = "-debug";
        private static final String WARNING_OPTION = "-warning";
        private static final String INFO_OPTION = "-info";
        private static final String DEFAULT_OPTION = "-default";
        private static final String NATIVE_OPTION = "-native";
        private static final String ALL_OPTION = "-all";
        private static final String LOG_FACILITY_OPTION =
                "-logFacilityName=";
        /**
         * Built from the constants so the text follows any renamed option; it differs from
         * INVALID_PARAMETERS_MESSAGE only in its prefix.
         */
        public static final String COMMAND_USAGE =
                "Usage: "
                        + COMMAND_NAME
                        + " <"
                        + LEVEL_NONE
                        + "|"
                        + LEVEL_MIN
                        + "|"
                        + LEVEL_DEFAULT
                        + "|"
                        + LEVEL_MAX
                        + "> ["
                        + ERROR_OPTION
                        + "]"
                        + " ["
                        + DEBUG_OPTION
                        + "]"
                        + " ["
                        + WARNING_OPTION
                        + "]"
                        + " ["
                        + DEFAULT_OPTION
                        + "]"
                        + " ["
                        + INFO_OPTION
                        + "]"
                        + " ["
                        + NATIVE_OPTION
                        + "]"
                        + " ["
                        + ALL_OPTION
                        + "]"
                        + " ["
                        + LOG_FACILITY_OPTION
                        + "<log facilities list>]";
        private static final String INVALID_PARAMETERS_MESSAGE =
                "Invalid parameters. Usage: "
                        + COMMAND_NAME
                        + " <"
                        + LEVEL_NONE
                        + "|"
                        + LEVEL_MIN
                        + "|"
                        + LEVEL_DEFAULT
                        + "|"
                        + LEVEL_MAX
                        + "> ["
                        + ERROR_OPTION
                        + "]"
                        + " ["
                        + DEBUG_OPTION
                        + "]"
                        + " ["
                        + WARNING_OPTION
                        + "]"
                        + " ["
                        + DEFAULT_OPTION
                        + "]"
                        + " ["
                        + INFO_OPTION
                        + "]"
                        + " ["
                        + NATIVE_OPTION
                        + "]"
                        + " ["
                        + ALL_OPTION
                        + "]"
                        + " ["
                        + LOG_FACILITY_OPTION
                        + "<log facilities list>]";

        /**
         * Plain HashMap keyed by lower-case names, so level names are case-sensitive and "MAX" is
         * rejected.
         */
        HashMap levelByName_;
        /**
         * Turns a logger's numeric output level back into a name for the listing.
         */
        HashMap levelNameByValue_;

        public SetDebugLevelCmdHandler() {
            levelByName_ = new HashMap(4);
            levelByName_.put(LEVEL_NONE, new Integer(-1));
            levelByName_.put(LEVEL_MIN, new Integer(0));
            levelByName_.put(LEVEL_DEFAULT, new Integer(1));
            levelByName_.put(LEVEL_MAX, new Integer(2));

            levelNameByValue_ = new HashMap(4);
            levelNameByValue_.put(
                    new Integer(-1),
                    LEVEL_NONE);
            levelNameByValue_.put(new Integer(0), LEVEL_MIN);
            levelNameByValue_.put(
                    new Integer(1),
                    LEVEL_DEFAULT);
            levelNameByValue_.put(new Integer(2), LEVEL_MAX);
        }

        @SuppressWarnings("hiding")
        public int commandEntered(Writer output, String command, String args[]) {
            // The first argument must be a level name. Example: "max -error" gives debugLevel 2
            // with only the error flag set.
            if (args.length >= 1 && levelByName_.containsKey(args[0])) {
                int debugLevel = ((Integer)levelByName_.get(args[0])).intValue();

                ILogFacility logFacility = null;
                Iterator< ? extends ILogFacility> iLogIterator =
                        LogFacilityManager.iterator();

                // Each option is accepted only at a position above 0, the slot holding the level;
                // apart from that its position does not matter.
                boolean error = UtilityFunctions.indexOfInArray(
                        ERROR_OPTION,
                        args) > 0;
                boolean debug = UtilityFunctions.indexOfInArray(
                        DEBUG_OPTION,
                        args) > 0;
                boolean warning = UtilityFunctions.indexOfInArray(
                        WARNING_OPTION,
                        args) > 0;
                // -default is a synonym for -info.
                boolean info = (UtilityFunctions.indexOfInArray(
                        INFO_OPTION, args) > 0)
                        || (UtilityFunctions.indexOfInArray(
                                DEFAULT_OPTION,
                                args) > 0);
                boolean _native = (UtilityFunctions.indexOfInArray(
                        NATIVE_OPTION,
                        args) > 0);
                boolean all = (UtilityFunctions.indexOfInArray(
                        ALL_OPTION,
                        args) > 0);
                // -all turns on every flag, native included.
                if (all) {
                    _native = true;
                    info = true;
                    warning = true;
                    debug = true;
                    error = true;
                }

                // The default "*" selects every facility; only the first -logFacilityName=
                // argument is used, and its value is split on commas.
                String[] logFacilityList = new String[] { "*" };
                for (String arg : args) {
                    if (arg.startsWith(LOG_FACILITY_OPTION)) {
                        logFacilityList =
                                UtilityFunctions.getTokens(arg.substring(LOG_FACILITY_OPTION.length()), ",");
                        break;
                    }
                }

                // An empty list, such as from "-logFacilityName=" with no names, skips the loop
                // and changes no facility.
                while (logFacilityList.length > 0 && iLogIterator.hasNext()) {
                    logFacility = iLogIterator.next();

                    // "*" counts only as the first entry; otherwise a facility is chosen when its
                    // name appears anywhere in the list.
                    if ("*".equals(logFacilityList[0])
                            || UtilityFunctions.indexOfInArray(
                                    logFacility.getName(),
                                    logFacilityList) >= 0) {
                        // With only a level, the debug and info loggers are set and error and
                        // warning are left alone. With more arguments only flagged loggers change,
                        // so "min -logFacilityName=a" sets no flag and changes nothing.
                        if (args.length == 1) {
                            setDebugLevel(logFacility.debug(), debugLevel);
                            setDebugLevel(logFacility.info(), debugLevel);
                        } else {
                            if (error)
                                setDebugLevel(logFacility.error(), debugLevel);

                            if (debug)
                                setDebugLevel(logFacility.debug(), debugLevel);

                            if (warning)
                                setDebugLevel(
                                        logFacility.warning(),
                                        debugLevel);

                            if (info)
                                setDebugLevel(logFacility.info(), debugLevel);
                        }
                    }
                }
                // The native level is applied once, after the facility loop, whatever the facility
                // list selected.
                if (_native) {
                    SystemUtilities
                            .setNativeLogLevel(
                                    debugLevel);
                }
            } else {
                // With no arguments the current levels of every facility are listed, followed by
                // the native level and the usage; a non-level first argument prints the
                // invalid-parameters message instead.
                if (args.length == 0) {
                    ILogFacility logFacility = null;
                    Iterator< ? extends ILogFacility> iLogIterator =
                            LogFacilityManager.iterator();
                    while (iLogIterator.hasNext()) {
                        logFacility = iLogIterator.next();

                        // One block per facility, with each logger's numeric output level shown by
                        // its name.
                        UtilityFunctions.writeln(
                                output,
                                "Logger: " + logFacility.getName());
                        UtilityFunctions.writeln(
                                output,
                                " error   = "
                                        + levelNameByValue_.get(
                                                Integer.valueOf(
                                                        logFacility.error().getOutputLevel())).toString());
                        UtilityFunctions.writeln(
                                output,
                                " debug   = "
                                        + levelNameByValue_.get(
                                                Integer.valueOf(
                                                        logFacility.debug().getOutputLevel())).toString());
                        UtilityFunctions.writeln(
                                output,
                                " warning = "
                                        + levelNameByValue_.get(
                                                Integer.valueOf(
                                                        logFacility.warning().getOutputLevel())).toString());
                        UtilityFunctions.writeln(
                                output,
                                " info    = "
                                        + levelNameByValue_.get(
                                                Integer.valueOf(
                                                        logFacility.info().getOutputLevel())).toString());
                    }
                    int nativeLevel =
                            SystemUtilities.getNativeLogLevel();
                    // -2 means the native log level is not available
                    UtilityFunctions.writeln(
                            output,
                            " native  = "
                                    + (nativeLevel != -2 ? levelNameByValue_.get(
                                            Integer.valueOf(nativeLevel)).toString()
                                            : "not available"));
                    // The usage follows the listing so the same command both shows the levels and
                    // explains how to change them.
                    UtilityFunctions.writeln(output, COMMAND_USAGE);
                } else {
                    UtilityFunctions.writeln(output, INVALID_PARAMETERS_MESSAGE);
                }
            }

            return 0;
        }

        /**
         * Level -1 only disables the logger and leaves its stored output level, so a later listing
         * still shows the earlier level name; other values set the level first and then enable the
         * logger.
         */
        protected void setDebugLevel(ILogger logMsg, int debugLevel) {
            if (-1 == debugLevel) {
                logMsg.setEnabled(false);
            } else {
                logMsg.setOutputLevel(debugLevel);
                logMsg.setEnabled(true);
            }
        }
    }

    private static class ProcessInfoCmdHandler implements ICmdHandler {

        @SuppressWarnings("hiding")
        public int commandEntered(Writer output, String command, String args[]) {
            // Reports process type, name, start time, memory figures, thread count and PID on the
            // given writer.
            printProcessInfo(output);
            return 0;
        }

        protected void printProcessInfo(Writer writer) {
            // Grouping follows the default locale; in an English locale 268435456 prints as
            // "268,435,456".
            NumberFormat format = NumberFormat.getInstance();
            format.setGroupingUsed(true);
            UtilityFunctions.writeln(
                    writer,
                    "process type: " + GlobalSystem.getProcessType(),
                    false);
            UtilityFunctions.writeln(
                    writer,
                    "process name: " + GlobalSystem.getProcessName(),
                    false);
            // The start time is printed through Date.toString, in the JVM's default time zone.
            UtilityFunctions.writeln(writer, "started at: "
                    + new Date(GlobalSystem.getInitializationStartTime()), false);
            UtilityFunctions.writeln(
                    writer,
                    "memory size: "
                            + format.format(Runtime.getRuntime().totalMemory()),
                    false);
            UtilityFunctions.writeln(
                    writer,
                    "free memory size: "
                            + format.format(Runtime.getRuntime().freeMemory()),
                    false);
            UtilityFunctions.writeln(
                    writer,
                    "thread count: " + UtilityFunctions.getProcessThreadCount());
            UtilityFunctions.writeln(
                    writer,
                    "PID: " + GlobalSystem.getPID());
        }
    }

    private class RunGarbageCollectorCmdHandler implements ICmdHandler {

        /**
         * Writes through the interpreter's println, not outWriter, so the before and after figures
         * always go to the interpreter's output.
         */
        public int commandEntered(Writer outWriter, String command, String args[]) {
            println("Memory state before garbage collection: "
                    + CmdInterpreter.getMemoryState());
            // Memory is sampled right before and right after the collection so the two lines can
            // be compared.
            UtilityFunctions.runFullGarbageCollection();
            println("Memory state after garbage collection: "
                    + CmdInterpreter.getMemoryState());
            return 0;
        }

    }

    private static final class DumpJarsInfo implements IHiddenCmdHandler {

        public static final String COMMAND_NAME = "dumpJarsInfo";
        public static final String DESCR =
                "Lists all URLs from class loader and prints MD5 keys for each file";
        public static final String[] COMMAND_ALIASES = { "dji" };

        /**
         * For each class-loader URL, sorted by path, prints the MD5 of its content in hex, or a
         * "Skipped" line for directories; the first failure stops the listing.
         */
        public int commandEntered(
                final Writer output,
                String command,
                String args[]) {
            try {
                try {
                    MessageDigest digest = MessageDigest.getInstance("MD5");
                    // 0x2000 is 8192 bytes per read.
                    byte[] buf = new byte[0x2000];

                    URL[] arr = ExternalClassLoader.getInstance().getURLs();
                    // Sorting by file path makes the listing order stable from run to run.
                    Arrays.sort(arr, new Comparator<URL>() {

                        public int compare(final URL a, final URL b) {
                            return a.getFile().compareTo(b.getFile());
                        }
                    });

                    for (URL url : arr) {
                        String fileName = url.getFile();
                        // Directories are reported and skipped, because only file content is
                        // hashed.
                        if (new File(fileName).isDirectory()) {
                            output.write("Skipped: " + fileName + "\n");
                            continue;
                        }

                        InputStream stream = url.openStream();
                        // The digest object is reused for every file, so it is reset before each
                        // one.
                        digest.reset();
                        // Reading stops at the first call that returns 0 or -1.
                        int len = stream.read(buf);
                        while (len > 0) {
                            digest.update(buf, 0, len);
                            len = stream.read(buf);
                        }
                        stream.close();

                        // MD5 always yields a 16-byte digest, printed in hex before the URL.
                        String hash =
                                UtilityFunctions.bytesToHexString(digest.digest());
                        output.write(hash + ": " + url + "\n");
                    }
                } catch (Exception e) {
                    // Any failure, such as a file that cannot be opened, is logged and its message
                    // written without a newline, and the remaining URLs are not processed.
                    GlobalSystem.getLogFacility().error().write(e);
                    output.write(e.getMessage());
                }
                output.flush();
            } catch (IOException e) {
                // Catches failures of the writes and flush themselves, which can only be logged.
                GlobalSystem.getLogFacility().error().write(e);
            }
            return 0;
        }
    }

    private static class HistoryCmdHandler implements ICmdHandler {

        private static final String CLEAR_OPTION = "-c";
        private static final String DELETE_OPTION = "-d";
        private static final String SIZE_OPTION = "-s";
        private static final String USAGE = "Usage: history [<n> | -c | -d <offset> | -s <size>]\n"
                + "history <n>\tdisplays last <n> commands of history. By default displays all commands.\n"
                + "history -c\tclears the history list by deleting all the entries.\n"
                + "history -d <offset>\tdeletes the history entry at position <offset>.\n"
                + "history -s <size>\tset command history capacity to <size>.\n"
                + "\t\tIf <size> is not specified, displays command history capacity.\n"
                + "\n";

        /**
         * Dispatches on the first argument to clear, set or show capacity, delete one entry or
         * display entries; anything malformed prints USAGE, and 0 is always returned.
         */
        public int commandEntered(Writer output, String command, String args[]) {
            int lastCmdsCount = 0;
            // "-c" alone clears every entry; it does not save the history itself.
            if (args.length == 1
                    && args[0].equals(CLEAR_OPTION)) {
                // clear option
                CommandHistory.clear();
            } else if (args.length > 0 && args.length < 3
                    && args[0].equals(SIZE_OPTION)) { // set size option
                // "-s" alone prints the capacity. With a second argument, a positive integer
                // becomes the new capacity and oldest entries are dropped to fit; zero, negative
                // or non-numeric values print the usage.
                if (args.length == 1) {
                    UtilityFunctions
                            .writeln(
                                    output,
                                    "CommandHistory capacity = "
                                            + CommandHistory.getCapacity()
                                            + "\n");
                } else {
                    int size = -1;
                    try {
                        size = Integer.parseInt(args[1]);
                    } catch (Exception ex) {
                        size = -1;
                    }
                    if (size > 0) {
                        CommandHistory.setCapacity(size);
                    } else {
                        UtilityFunctions.writeln(output, USAGE);
                    }
                }
            } else if (args.length == 2
                    && args[0].equals(DELETE_OPTION)) { // delete option
                // "-d <n>" counts from 1. Example: with 5 entries, "-d 2" removes index 1, while
                // "-d 0" or "-d 6" prints the usage.
                int index = -1;
                try {
                    index = Integer.parseInt(args[1]);
                } catch (Exception ex) {
                    index = -1;
                }
                if (index > 0
                        && index <= CommandHistory.getSize()) {
                    CommandHistory.removeCommandAt(index - 1);
                } else
                    UtilityFunctions.writeln(output, USAGE);
            } else {
                // display history option
                try {
                    // Display: lastCmdsCount is the first index printed. Example: with 10 entries,
                    // "history 3" starts at 7 and prints entries 8, 9 and 10; no argument prints
                    // all.
                    if (args.length == 0) {
                        lastCmdsCount = 0;
                    } else {
                        int size = Integer.parseInt(args[0]);
                        if (size > 0) {
                            lastCmdsCount = CommandHistory.getSize() - size;
                        } else {
                            // A count of zero or less, or a non-numeric one, marks the request
                            // invalid so the usage is printed.
                            lastCmdsCount = -1;
                        }
                    }
                } catch (Exception ex) {
                    lastCmdsCount = -1;
                }
                // Two arguments that matched none of the options above also end up here and print
                // the usage.
                if (args.length < 2 && lastCmdsCount >= 0) {
                    Object[] cmds = CommandHistory.getCommands();
                    if (cmds != null) {
                        for (int i = lastCmdsCount; i < cmds.length; i++) {
                            // Printed numbers start at 1, matching what "! <n>" and "history -d
                            // <n>" expect.
                            UtilityFunctions.writeln(
                                    output,
                                    "" + (i + 1) + "\t" + (String) cmds[i]);
                        }
                        UtilityFunctions.writeln(output, "");
                    }
                } else
                    UtilityFunctions.writeln(output, USAGE);
            }

            return 0;
        }
    }

    private class ReferToCommandCmdHandler implements ICmdHandler {

        private static final String BANG = "!";

        private static final String USAGE = "Usage: ! <n> | -<n> | ! | <string>\n"
                + BANG + " <n>\trefers to command line <n>.\n"
                + BANG + " -<n>\trefers to the current command line minus n.\n"
                + BANG + " " + BANG + "\trefer to the previous command.\n"
                + BANG + " <string>\tRefer to the most recent command starting with string.\n"
                + "\n";

        public int commandEntered(Writer output, String command, String args[]) {
            // Exactly one argument picks an entry; it is then echoed and run again.
            if (args.length == 1) {
                int cmdOffset = -1;
                String cmd = null;
                // "! !" refers to the newest entry; with an empty history nothing is found.
                if (args[0].equals(BANG)) {
                    if (CommandHistory.getSize() > 0) {
                        cmdOffset = CommandHistory.getSize() - 1;
                        cmd = CommandHistory.getCommandAt(cmdOffset);
                    }
                } else {
                    try {
                        int index = Integer.parseInt(args[0]);
                        // Negative numbers count back from the newest. Example: with 10 entries
                        // "-1" gives index 9 (the newest) and "-3" gives index 7; positive numbers
                        // count from 1, and "0" finds nothing.
                        if (index < 0) {
                            cmdOffset = CommandHistory.getSize() + index;
                        } else
                            cmdOffset = index - 1;
                        if (cmdOffset >= 0
                                && cmdOffset < CommandHistory.getSize())
                            cmd = CommandHistory.getCommandAt(cmdOffset);
                    } catch (Exception ex) {
                        // not a number: search for the most recent command
                        // with the given prefix
                        Object[] cmds = CommandHistory.getCommands();
                        // A non-number searches from the newest entry backwards for a
                        // case-sensitive prefix match; "! his" finds the latest line starting with
                        // "his".
                        for (int i = cmds.length - 1; i >= 0; i--) {
                            if (((String) cmds[i]).startsWith(args[0])) {
                                cmd = (String) cmds[i];
                                break;
                            }
                        }
                    }
                }

                if (cmd != null) {
                    // The chosen line is echoed, then run synchronously on this thread with the
                    // same writer; it passes the suspend check again and is recorded again unless
                    // it is already the newest entry.
                    UtilityFunctions.writeln(output, cmd);
                    try {
                        // This call cannot recurse through history, because lines starting with
                        // "!" are never stored.
                        interpretLine(output, cmd, true);
                    } catch (IOException ex) {
                        ex.printStackTrace(new PrintWriter(output, true));
                    }
                } else {
                    UtilityFunctions.writeln(
                            output,
                            args[0] + ": no command found.");
                }
            } else
                UtilityFunctions.writeln(output, USAGE);
            return 0;
        }
    }

    private static class MetricsShowCmdHandler implements ICmdHandler {

        /**
         * Prints one line per metric, "id", then "+" for a mutable metric or a space, then a tab
         * and the value; "detail" as the only argument asks each metric for its detailed value.
         */
        public int commandEntered(Writer output, String command, String args[]) {

            for (Metric metric : GlobalSystem.getMetricsCenter().getAll()) {
                boolean mutable = metric instanceof MutableMetric;

                // Computed for each metric, though it depends only on the arguments.
                boolean showDetail =
                        args != null && args.length == 1 && "detail".equals(args[0]);

                UtilityFunctions.writeln(
                        output,
                        metric.getId() + (mutable ? "+" : " ") + "\t"
                                + metric.getValue(showDetail));
            }
            return 0;
        }
    }

    private static class MetricsUpdateCmdHandler implements ICmdHandler {

        /**
         * Decrypted once, when the class is initialized; HiddenCmdGroupHandler compares against
         * this same value.
         */
        static String NAME = decryptString("af654edad1e50afb");

        public int commandEntered(Writer output, String command, String args[]) {
            // Needs exactly two arguments: a numeric metric id and the new value, passed as a
            // string to setValue.
            if (args == null || args.length != 2) {
                UtilityFunctions.writeln(output, "Invalid parameters count");
                return 0;
            }

            try {
                int id = Integer.parseInt(args[0]);
                Metric metric =
                        GlobalSystem.getMetricsCenter().get(id);

                if (metric != null) {
                    // Only mutable metrics accept a value; others are reported as read-only and
                    // left unchanged.
                    if (metric instanceof MutableMetric) {
                        ((MutableMetric)metric).setValue(args[1]);
                        UtilityFunctions.writeln(output, "Done");
                    } else {
                        UtilityFunctions.writeln(output, "Metrics is read-only");
                    }
                } else {
                    UtilityFunctions.writeln(output, "Unknown id");
                }
            } catch (Exception ex) {
                // A non-numeric id and any failure inside setValue are both reported with the
                // exception's text.
                UtilityFunctions.writeln(output, "Invalid parameter: " + ex);
            }
            return 0;
        }
    }

    private static class HiddenCmdGroupHandler extends CmdGroupHandler
            implements IHiddenCmdHandler {

        /**
         * Skips only the update command, compared by exact name, and delegates every other command
         * to the normal usage output.
         */
        @Override
        protected void printCommandUsage(
                final Writer outWriter,
                final CommandContainer cmd) {

            // the metrics update command is left out of the usage listing
            if (!cmd.getCommandName()
                    .equals(MetricsUpdateCmdHandler.NAME))
                super.printCommandUsage(outWriter, cmd);
        }
    }

    private static class ShowUserNameCmdHandler implements ICmdHandler {

        public int commandEntered(
                final Writer output,
                final String commandString,
                final String[] args) {

            // Prints the user id of the global user ticket, or "N/A" when there is no ticket.
            UtilityFunctions.writeln(
                    output,
                    GlobalSystem.getUserTicket() != null
                            ? GlobalSystem.getUserTicket().getUserId()
                            : "N/A");
            return 0;
        }
    }

    private static class RunExternalToolCmdHandler implements ICmdHandler {

        public static final String CMD_NAME = "runExternalTool";
        public static final String WAIT_DELAY_MILLIS = "-waitDelayMillis";
        public static final String USAGE = "Usage: " + CMD_NAME
                + " [-list|<commandName> [" + WAIT_DELAY_MILLIS
                + " <waitDelayMillis>]]";

        public static final String DESCRIPTION = "Run external tool from the specified list.\n"
                + USAGE;
        public static final String[] ALIASES = { "extTool" };

        protected static final String LIST_ARG = "-list";

        /**
         * "-list" prints the registered tool titles; otherwise the first argument names a tool,
         * and later arguments are appended to its command line, except the wait option and its
         * value.
         */
        public int commandEntered(
                final Writer output,
                final String commandString,
                final String[] args) throws IllegalArgumentException {

            if (args.length >= 1) {
                ExternalToolInfoRegistry registry =
                        ExternalToolInfoRegistry.getInstance();
                if (args[0].equals(LIST_ARG)) {
                    ExternalToolInfo[] externalToolInfos =
                            registry.getExternalToolInfos();
                    UtilityFunctions.writeln(output, "Available tools:");
                    for (ExternalToolInfo info : externalToolInfos) {
                        UtilityFunctions.writeln(output, info.getTitle());
                    }
                } else {
                    String toolName = args[0];
                    ExternalToolInfo toolInfo =
                            registry.getExternalToolInfo(toolName);
                    if (toolInfo != null) {
                        try {
                            // Arguments are appended each after a single space. Example: "extTool
                            // t a -waitDelayMillis 500 b" runs t's command line plus " a b" with a
                            // wait of 500.
                            StringBuilder builder =
                                    new StringBuilder().append(toolInfo.getCommandLine());

                            // Long.MIN_VALUE marks "no wait given", which selects the one-argument
                            // runExternalTool.
                            long waitDelayMillis = Long.MIN_VALUE;
                            for (int i = 1; i < args.length; i++) {
                                String arg = args[i];
                                if (WAIT_DELAY_MILLIS.equals(arg)) {
                                    // The wait option as the last argument prints the usage and
                                    // returns without running anything.
                                    if (i == args.length - 1) {
                                        UtilityFunctions.writeln(
                                                output,
                                                "Wrong number of arguments. "
                                                        + USAGE);
                                        return 0;
                                    }
                                    try {
                                        // The pre-increment consumes the value so it is not
                                        // appended to the command line.
                                        waitDelayMillis =
                                                Long.parseLong(
                                                        arg = args[++i]);
                                    } catch (NumberFormatException e) {
                                        UtilityFunctions.writeln(
                                                output,
                                                "Wrong number of arguments. "
                                                        + USAGE);
                                    }
                                } else {
                                    builder.append(" ").append(arg);
                                }
                            }

                            if (waitDelayMillis != Long.MIN_VALUE) {
                                UtilityFunctions.runExternalTool(
                                        builder.toString(),
                                        waitDelayMillis);
                            } else {
                                UtilityFunctions.runExternalTool(builder.toString());
                            }
                        } catch (CollectedException e) {
                            // The message shows the configured command line, not the one with the
                            // appended arguments.
                            UtilityFunctions.writeln(
                                    output,
                                    "Execution failed for command line '"
                                            + toolInfo.getCommandLine()
                                            + "': " + e.getMessage());
                        }
                    } else {
                        // Tool names are resolved only through the registry; an unknown name is
                        // reported and nothing runs.
                        UtilityFunctions.writeln(
                                output,
                                "Unknown external tool: " + toolName);
                    }
                }
            } else {
                UtilityFunctions.writeln(
                        output,
                        "Wrong number of arguments. " + USAGE);
            }

            return 0;
        }
    }

    private static class DumpHeapCmdHandler implements ICmdHandler {

        private static final String FILE_OPTION = "file";
        private static final String LIVE_OBJECTS_OPTION = "liveObjects";
        /**
         * Option table for CmdArgParser: file carries 1 in its first slot and, per the usage,
         * takes a path; liveObjects is all zeros and is a bare flag.
         */
        private static final Map<String, int[]> OPTION_META_DATA =
                new HashMap<String, int[]>() {

                    private static final long serialVersionUID = 1L;
                    {
                        put(FILE_OPTION, new int[] { 1, 0 });
                        put(LIVE_OBJECTS_OPTION, new int[] { 0, 0 });
                    }
                };
        private static final String COMMAND_NAME = "dumpHeap";
        private static final String USAGE =
                "Usage: " + COMMAND_NAME + " [-" + FILE_OPTION
                        + " <path_to_heap_dump_file>] [-" + LIVE_OBJECTS_OPTION
                        + "]";
        private static final String DESCRIPTION =
                "Dumps the heap to the file in the same format as the hprof heap dump.\n"
                        + USAGE;

        private static final String[] COMMAND_ALIASES = { "dh" };
        /**
         * MessageFormat pattern: {0} is the directory, {1} the process name and {2} the current
         * time formatted as yyyyMMddHHmmss.
         */
        private static final String FILE_NAME_PATTERN =
                "{0}/heap_{1}_{2,date,yyyyMMddHHmmss}.bin";

        public int commandEntered(
                final Writer output,
                final String commandString,
                final String[] argv) {

            CmdArgParser parser = new CmdArgParser(argv);
            parser.setValidOptionMetaData(OPTION_META_DATA);
            // Invalid arguments print the parser's errors and the usage and return 1.
            if (!parser.isValid()) {
                UtilityFunctions.writeln(output, parser.getErrorsString());
                UtilityFunctions.writeln(
                        output,
                        "Usage: " + COMMAND_NAME + " [-" + FILE_OPTION
                                + " <path_to_heap_dump_file>] [-"
                                + LIVE_OBJECTS_OPTION + "]");
                return 1;
            }

            String filePath = null;
            if (parser.isOptionSet(FILE_OPTION)) {
                filePath = parser.getOptionValue(FILE_OPTION);
            } else {
                // Defaults to the LOGS_DIR system property, or the current directory when it is
                // unset.
                String pathToLogsDir =
                        System.getProperty("LOGS_DIR", ".");
                String processName =
                        System.getProperty(
                                "fullProcessName",
                                GlobalSystem.getProcessHandle());
                // Example: with LOGS_DIR unset and a process name of "srv::2", the path becomes
                // "./heap_srv_2_" followed by a 14-digit timestamp and ".bin".
                filePath =
                        MessageFormat.format(
                                FILE_NAME_PATTERN,
                                pathToLogsDir,
                                UtilityFunctions.replace(
                                        processName,
                                        "::",
                                        "_"),
                                new Date());
            }

            // When -liveObjects is given, true is passed on to UtilityFunctions.dumpHeap.
            boolean liveObjects = parser.isOptionSet(LIVE_OBJECTS_OPTION);

            try {
                UtilityFunctions.writeln(
                        output,
                        "Starting the heap dump generation into '" + filePath
                                + "'...");
                // Blocks the command until the dump is written; "Done!" is printed only after it
                // returns.
                UtilityFunctions.dumpHeap(filePath, liveObjects);
                UtilityFunctions.writeln(output, "Done!");
                return 0;
            } catch (IOException e) {
                // An IOException is reported with its message and the command returns 1.
                UtilityFunctions.writeln(
                        output,
                        "Error during generation: " + e.getMessage());
                UtilityFunctions.writeln(output, "Generation stopped!");
                return 1;
            }
        }
    }

    private static class CpuUsageCmdHandler extends AbstractOptionCmdHandler
            implements
                IAutonomicCmdHandler {

        /**
         * -d takes a delay in seconds and -n a number of checks; both carry values.
         */
        private static final Options OPTIONS =
                new Options().addOption(
                        new Option(
                                "d",
                                "delay",
                                true,
                                "Delay in seconds between measurements (default 3 seconds)")).addOption(
                        new Option(
                                "n",
                                "number",
                                true,
                                "Number of checks (only 1 check by default, use 0 for infinity number)"));
        private static final String CPU_USAGE_COMMAND = "cpuUsage";
        private static final String[] COMMAND_ALIASES = { "cpu" };
        private static final String DESCRIPTION =
                "Show CPU usage for current process.";

        public CpuUsageCmdHandler() {
            super(OPTIONS);
        }

        /**
         * Samples process CPU time against wall time over each delay and prints usage as a
         * percentage of all available processors.
         */
        @Override
        protected int commandEnteredImpl(
                final Writer output,
                final String commandString,
                CommandLine cmd) {

            try {
                // Defaults are 3 seconds and 1 check; a non-numeric value makes parseInt throw
                // NumberFormatException out of this method.
                int delay = Integer.parseInt(cmd.getOptionValue("d", "3"));
                int numberOfChecks =
                        Integer.parseInt(cmd.getOptionValue("n", "1"));
                // Zero means "no limit" and is turned into Integer.MAX_VALUE checks, which run
                // until the thread is interrupted.
                if (numberOfChecks == 0) {
                    numberOfChecks = Integer.MAX_VALUE;
                }

                // The com.sun.management form of the bean is needed for getProcessCpuTime.
                OperatingSystemMXBean osBean =
                        (OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
                int nCPUs = osBean.getAvailableProcessors();

                for (int i = 0; i < numberOfChecks; i++) {
                    // Process CPU time and System.nanoTime are both in nanoseconds, so their
                    // differences can be divided directly.
                    long prevUpTime = osBean.getProcessCpuTime();
                    long prevTime = System.nanoTime();

                    Thread.sleep(delay * 1000);

                    long delta_time = System.nanoTime() - prevTime;
                    long delta_uptime = osBean.getProcessCpuTime() - prevUpTime;

                    // Example: 4 processors, 3,000,000,000 ns of wall time and 6,000,000,000 ns of
                    // CPU time give 100 * 6e9 / 3e9 / 4 = 50.0.
                    double rawCPUUsage = 100.0 * delta_uptime / delta_time / nCPUs;
                    double cpuUsage = UtilityFunctions.roundToPrecision(rawCPUUsage, 1);

                    UtilityFunctions.writeln(
                            output,
                            String.format("CPU usage: %s%%", cpuUsage));
                }
            } catch (InterruptedException e) {
                // An interrupt during the sleep ends all remaining checks and prints the exception
                // message.
                UtilityFunctions.writeln(output, e.getMessage());
            }
            return 0;
        }

        @Override
        public String getCommand() {
            return CPU_USAGE_COMMAND;
        }

        @Override
        public String[] getCommandAliases() {
            return COMMAND_ALIASES;
        }

        @Override
        public String getDescription() {
            // Appends the option usage generated by the base class to the fixed description.
            return DESCRIPTION
                    + "\n"
                    + getUsage();
        }
    }

    private static class ScriptCmdHandler implements IHiddenCmdHandler {

        private static final String DEBUG_OPTION = "debug";
        private static final String DEBUG_BSH_OPTION = "debugBsh";
        private static final String RESOURCE_OPTION = "resource";
        private static final String EVAL_OPTION = "eval";
        private static final String LANG_OPTION = "lang";
        private static final String RELOAD_OPTION = "reload";

        /**
         * Set by the instance initializer below, which must stay above usage because usage reads
         * cmdName and initializers run in source order.
         */
        private final String cmdName;
        {
            cmdName =
                    decryptString("4a7e69467fcee4816219dba63a81d4eb");
        }

        /**
         * Built once per handler from the option constants and the two supported language names.
         */
        private final String usage =
                "Usage: "
                        + cmdName
                        + " [-?] [-"
                        + DEBUG_OPTION
                        + " <"
                        + Boolean.FALSE
                        + "|"
                        + Boolean.TRUE
                        + ">] [-"
                        + RESOURCE_OPTION
                        + " <location>] [-"
                        + EVAL_OPTION
                        + " <inline script"
                        + ">] [-"
                        + LANG_OPTION
                        + " <"
                        + ScriptLanguage.BEANSHELL.getName()
                        + "|"
                        + ScriptLanguage.GROOVY.getName()
                        + ">] [-"
                        + RELOAD_OPTION
                        + "] [-"
                        + DEBUG_BSH_OPTION
                        + "]";

        /**
         * Both helpers are created on first use and kept, so each language's interpreter state
         * lasts across commands.
         */
        private BshCmdHandlerHelper beanShellHelper;
        private GroovyCmdHandlerHelper groovyHelper;

        ScriptCmdHandler() {
            ;
        }

        /**
         * Validates the options, requires exactly one of -resource, -eval or -reload, chooses a
         * language and hands the work to that language's cached helper; every path returns 0.
         */
        public int commandEntered(
                final Writer output,
                final String command,
                final String[] args) {

            CmdArgParser parser = new CmdArgParser(args);
            // Option table for CmdArgParser: the four options with a 1 take a value, debugBsh and
            // reload are bare flags.
            Map<String, int[]> optionMetaData =
                    new HashMap<String, int[]>(5, 1.0f);
            optionMetaData.put(DEBUG_OPTION, new int[] { 1, 0 });
            optionMetaData.put(RESOURCE_OPTION, new int[] { 1, 0 });
            optionMetaData.put(EVAL_OPTION, new int[] { 1, 0 });
            optionMetaData.put(LANG_OPTION, new int[] { 1, 0 });
            optionMetaData.put(DEBUG_BSH_OPTION, new int[] { 0, 0 });
            optionMetaData.put(RELOAD_OPTION, new int[] { 0, 0 });
            parser.setValidOptionMetaData(optionMetaData);
            // Any invalid option, and a call with no arguments at all, only prints the usage.
            if (!parser.isValid() || (args == null) || (args.length == 0)) {
                UtilityFunctions.writeln(output, usage);
            } else {
                String resource = parser.getOptionValue(RESOURCE_OPTION, null);
                String eval = parser.getOptionValue(EVAL_OPTION, null);
                boolean reload = parser.isOptionSet(RELOAD_OPTION);
                String langName = parser.getOptionValue(LANG_OPTION, null);
                ScriptLanguage lang;

                // Without -reload, one of -resource or -eval must be present.
                if (!reload) {
                    if (resource == null && eval == null) {
                        UtilityFunctions
                                .writeln(
                                        output,
                                        "One of following options should be specified: "
                                                + "\"" + RESOURCE_OPTION + "\", "
                                                + "\"" + EVAL_OPTION + "\", "
                                                + "\"" + RELOAD_OPTION + "\"");
                        UtilityFunctions.writeln(output, usage);
                        return 0;
                    }
                }

                // Any two of -resource, -eval and -reload together are rejected.
                if ((reload && resource != null)
                        || (reload && eval != null)
                        || (resource != null && eval != null)) {
                    UtilityFunctions
                            .writeln(
                                    output,
                                    "Only one of following options can be specified: "
                                            + "\"" + RESOURCE_OPTION + "\", "
                                            + "\"" + EVAL_OPTION + "\", "
                                            + "\"" + RELOAD_OPTION + "\"");
                    UtilityFunctions.writeln(output, usage);
                    return 0;
                }

                try {
                    // Without -lang, inline code and reloads use BeanShell, while a resource's own
                    // location is handed to ScriptLanguage.getScriptLanguage to pick the language.
                    if (langName == null) {
                        if (resource == null) {
                            langName = ScriptLanguage.BEANSHELL.getName();
                        } else {
                            langName = resource;
                        }
                    }
                    // An unknown language name prints the exception's message and returns.
                    lang = ScriptLanguage.getScriptLanguage(langName);
                } catch (IllegalArgumentException ex) {
                    UtilityFunctions.writeln(output, ex.getMessage());
                    return 0;
                }

                ScriptCmdHandlerHelper helper;

                switch (lang) {
                    case BEANSHELL :
                        if (beanShellHelper == null) {
                            beanShellHelper = new BshCmdHandlerHelper();
                        }
                        helper = beanShellHelper;
                        break;
                    case GROOVY :
                        if (groovyHelper == null) {
                            groovyHelper = new GroovyCmdHandlerHelper();
                        }
                        helper = groovyHelper;
                        break;
                    // Only BeanShell and Groovy are handled; any other language prints a message
                    // and returns.
                    default :
                        UtilityFunctions.writeln(
                                output,
                                "Command-line execution of " + lang.getName()
                                        + " scripts is not implemented yet.");
                        return 0;
                }

                // The original eval string is passed on; for -resource it is null, and the helper
                // loads the script text itself.
                helper.handleCommand(
                        output,
                        parser,
                        resource,
                        eval,
                        reload);
            }
            return 0;
        }

        /**
         * Shared flow for one scripting language: it loads the script, picks an interpreter and
         * evaluates the script with output sent to the command's writer. Subclasses supply
         * creation, evaluation, reload and name.
         */
        private static abstract class ScriptCmdHandlerHelper<ScriptInterpreter> {

            /**
             * Cached interpreter, null until the first script runs; reload may replace or clear
             * it.
             */
            protected ScriptInterpreter bsh_;

            /**
             * Guarded by the helper's monitor; while true, a concurrent command gets a temporary
             * interpreter instead of the cached one.
             */
            private boolean busy = false;

            public final void handleCommand(
                    final Writer output,
                    final CmdArgParser parser,
                    String resource,
                    String script,
                    boolean reload) {
                // Defaults to true, so errors are printed unless -debug is given a value other
                // than "true"; Boolean.valueOf treats "TRUE" as true and "no" as false.
                boolean debug =
                        Boolean.valueOf(
                                parser.getOptionValue(
                                        DEBUG_OPTION,
                                        Boolean.TRUE.toString()));
                boolean debugBsh = parser.isOptionSet(DEBUG_BSH_OPTION);
                String[] scriptArgs = null;
                // Values after the first one returned for -resource become the script's arguments,
                // so a single value yields an empty array.
                if (resource != null) {
                    String[] args = parser.getOptionValues(RESOURCE_OPTION);
                    if (args != null && args.length > 0) {
                        scriptArgs =
                                java.util.Arrays.<String> copyOfRange(
                                        args,
                                        1,
                                        args.length);
                    }
                }

                // A reload acts only on an existing interpreter; with no script given, nothing
                // else happens after it.
                if (reload && bsh_ != null) {
                    reloadScripts();
                    UtilityFunctions.writeln(output, "Reloading done.");
                }

                try {
                    // Resource content replaces the script argument, so the code below treats both
                    // sources the same.
                    if (null != resource) {
                        script =
                                UtilityFunctions.bytesToString(
                                        ResourceLoader.load(resource));
                    }

                    if (null != script) {

                        Object interp;

                        // Interpreter choice happens under the helper's monitor so that the cached
                        // interpreter and its busy flag are read and changed together.
                        synchronized (this) {
                            if (bsh_ == null) {
                                bsh_ = createInterpreter();
                                interp = bsh_;
                                if (debugBsh) {
                                    UtilityFunctions.writeln(
                                            output,
                                            getName() + " created.");
                                }
                            } else if (busy) {
                                interp = createInterpreter();
                                if (debugBsh) {
                                    UtilityFunctions.writeln(
                                            output,
                                            "Cannot reuse " + getName()
                                                    + " (busy)."
                                                    + " Temporary interpreter"
                                                    + " created.");
                                }
                            } else {
                                interp = bsh_;
                                busy = true;
                                if (debugBsh) {
                                    UtilityFunctions.writeln(
                                            output,
                                            getName() + " reused.");
                                }
                            }
                        }
                        try {
                            // Script output and error output both go through this stream to the
                            // command's writer.
                            PrintStream interpStream =
                                    new PrintStream(
                                            new WriterOutputStream(
                                                    output));
                            eval(
                                    interpStream,
                                    (ScriptInterpreter)interp,
                                    scriptArgs,
                                    debugBsh,
                                    script);
                            interpStream.flush();
                        } finally {
                            // Only the cached interpreter clears the busy flag; a temporary one is
                            // simply dropped.
                            synchronized (this) {
                                if (bsh_ == interp) {
                                    busy = false;
                                }
                            }
                        }
                    }
                } catch (ResourceLoaderException re) {
                    // Load, evaluation and any other failures are printed only when debug is on;
                    // otherwise they are silent.
                    if (debug) {
                        UtilityFunctions.writeln(
                                output,
                                "Unable to load script " + resource);
                        re.printStackTrace(new PrintWriter(output, true));
                    }
                } catch (EvalError e) {
                    if (debug) {
                        UtilityFunctions.writeln(
                                output,
                                "Unable to initialize script " + resource);
                        e.printStackTrace(new PrintWriter(output, true));
                    }
                } catch (Throwable e) {
                    if (debug) {
                        UtilityFunctions.writeln(
                                output,
                                "Error executing script " + resource);
                        e.printStackTrace(new PrintWriter(output, true));
                    }
                }
            }

            /**
             * Binds output streams and arguments on the given interpreter and evaluates the
             * script; the signature uses BeanShell's EvalError for both languages.
             */
            protected abstract void eval(
                    final PrintStream interpStream,
                    ScriptInterpreter interp,
                    String[] scriptArgs,
                    boolean debugScr,
                    String script) throws EvalError;

            /**
             * Called on first use, for temporary interpreters and, in the Groovy helper, on
             * reload.
             */
            protected abstract ScriptInterpreter createInterpreter();

            /**
             * Resets the cached interpreter's state; handleCommand calls it only when one exists.
             */
            protected abstract void reloadScripts();

            protected abstract String getName();
        }

        private static class BshCmdHandlerHelper
                extends
                    ScriptCmdHandlerHelper<Interpreter> {

            private static final String NAME = "BeanShell interpreter";

            private BshCmdHandlerHelper() {}

            @Override
            protected void eval(
                    final PrintStream interpStream,
                    Interpreter interp,
                    String[] scriptArgs,
                    boolean debugScr,
                    String script) throws EvalError {
                // Interpreter.DEBUG is a static field, so this setting affects every BeanShell
                // interpreter in the JVM until the next call changes it.
                Interpreter.DEBUG = debugScr;
                interp.setOut(interpStream);
                interp.setErr(interpStream);
                // Arguments are exposed under both variable names so scripts can use either.
                if (scriptArgs != null) {
                    interp.set(BSH_COMMAND_LINE_ARGS, scriptArgs);
                    interp.set(SCRIPT_COMMAND_LINE_ARGS, scriptArgs);
                }
                interp.eval(script);
            }

            @Override
            protected Interpreter createInterpreter() {
                Interpreter interp = new Interpreter();
                // Importing commands from "/" makes scripted commands found at the class-path root
                // callable by name.
                interp.getNameSpace().importCommands("/");
                return interp;
            }

            @Override
            protected void reloadScripts() {
                // Clears the namespace, then restores the default imports and the command path, so
                // later scripts start without earlier variables and methods.
                bsh_.getNameSpace().clear();
                bsh_.getNameSpace().loadDefaultImports();
                bsh_.getNameSpace().importCommands("/");
            }

            @Override
            protected String getName() {
                return NAME;
            }
        }

        private static class GroovyCmdHandlerHelper
                extends
                    ScriptCmdHandlerHelper<GroovyShell> {

            private static final String NAME = "Groovy shell";

            private GroovyCmdHandlerHelper() {}

            @Override
            protected void eval(
                    final PrintStream interpStream,
                    GroovyShell interp,
                    String[] scriptArgs,
                    boolean debugScr,
                    String script) throws EvalError {
                // Both the out and err properties point at the command's stream.
                interp.setProperty("out", interpStream);
                interp.setProperty("err", interpStream);
                if (scriptArgs != null) {
                    // Groovy scripts see their arguments only as scriptArgs.
                    interp.setVariable(
                            SCRIPT_COMMAND_LINE_ARGS,
                            scriptArgs);
                }
                interp.evaluate(script);
            }

            @Override
            protected GroovyShell createInterpreter() {
                // Each shell gets its own binding, so variables never leak between shells.
                Binding binding = new Binding();
                return new GroovyShell(binding);
            }

            @Override
            protected void reloadScripts() {
                // Reload replaces the cached shell with a new one, dropping all variables and
                // definitions of the old shell.
                bsh_ = createInterpreter();
            }

            @Override
            protected String getName() {
                return NAME;
            }
        }

        String getCmdName() {
            // Read once at registration to use as the command's name.
            return cmdName;
        }
    }

    private static class DumpAllStacksCmdHandler extends
            AbstractOptionCmdHandler implements IAutonomicCmdHandler {

        private static final String DUMP_ALL_STACKS_COMMAND =
                "dumpAllStacks";
        private static final String[] COMMAND_ALIASES = { "das" };
        private static final String DESCRIPTION = "Dump All Stacks";
        /**
         * -native is a bare flag; -n takes a thread-name pattern that is used only by the Java
         * implementation.
         */
        private static final Options OPTIONS =
                new Options().addOption(
                        new Option(
                                "native",
                                false,
                                "Use native (JDK) implementation")).addOption(
                        new Option(
                                "n",
                                "name",
                                true,
                                "Thread name patten (applicable only for non-native implementation)"));
        private boolean nativeSupported;

        private DumpAllStacksCmdHandler() {
            super(OPTIONS);
            // Native support is checked once, when the handler is built.
            nativeSupported = SystemUtilities.isDumpAllStacksNativeEnabled();
        }

        @Override
        protected int commandEnteredImpl(
                final Writer output,
                final String commandString,
                CommandLine cmd) {
            try {
                // -native is ignored when unsupported and the Java dump runs instead, filtered by
                // the -n pattern when one is given.
                boolean useNative = nativeSupported && cmd.hasOption("native");
                String threadNamePattern = cmd.getOptionValue("n");
                if (useNative) {
                    // No writer is passed to the native call, so nothing from it is written to the
                    // command's output.
                    SystemUtilities.dumpAllStacksNative();
                } else {
                    SystemUtilities.dumpAllStacks(output, threadNamePattern);
                }
            } catch (IOException ex) {
                // An IOException is only logged as a warning; the command still returns 0.
                GlobalSystem.getLogFacility().warning().write(ex);
            }

            return 0;
        }

        @Override
        public String getCommand() {
            return DUMP_ALL_STACKS_COMMAND;
        }

        @Override
        public String[] getCommandAliases() {
            return COMMAND_ALIASES;
        }

        @Override
        public String getDescription() {
            return DESCRIPTION + "\n" + getUsage();
        }
    }

    private static class DiagnoseCmdHandler implements ICmdHandler {

        /**
         * Parses -n, -m, -e, -t and -d and prints the diagnostics center's messages filtered by
         * them; invalid arguments print the usage text.
         */
        public int commandEntered(Writer output, String command, String[] args) {
            CmdArgParser parser = new CmdArgParser(args);
            Map<String, int[]> optionMetaData = new HashMap<String, int[]>(5, 1.0f);
            // String name pattern param
            optionMetaData.put("n", new int[] { 1, 0 });
            // String message pattern param
            optionMetaData.put("m", new int[] { 1, 0 });
            // Exclusion parameter
            optionMetaData.put("e", new int[] { 0, 0 });
            // Trouble parameter
            optionMetaData.put("t", new int[] { 0, 0 });
            // Detail parameter
            optionMetaData.put("d", new int[] { 0, 0 });
            // Options outside this table count against validity, and an invalid parse prints the
            // usage.
            parser.setValidOptionMetaData(optionMetaData);
            if (!parser.isValid()) {
                UtilityFunctions
                        .writeln(
                                output,
                                "Usage: info [-?] [-t] [-n <name pattern>] [-m <message pattern>] [-e] [-d]\n"
                                        + "       \"-?\" prints usage information\n"
                                        + "       \"-t\" indicates to include only diagnosables that are in a trouble state\n"
                                        + "       \"-e\" indicates to exclude diagnosables with matching messages\n"
                                        + "       \"-d\" get detailed diagnosable information (when available)\n"
                                        + "       e.g. to get all event queues with non-zero size, do: dg -n \"event*\" -m \"*size = 0*\" -e");
                return 0;
            }
            // Both patterns stay null when not given, which is passed on to the diagnostics center
            // unchanged.
            String nameIncludePattern = parser.getOptionValue("n", null);
            String messageIncludePattern = parser.getOptionValue("m", null);
            // Exclude mode turns the message pattern into a filter that removes matching entries.
            boolean messagePatternExcludes = parser.isOptionSet("e") ? true : false;
            boolean troubleStateOnly = parser.isOptionSet("t") ? true : false;
            boolean getDetail = parser.isOptionSet("d") ? true : false;
            // All filtering is done by the diagnostics center; this handler only prints its
            // result.
            UtilityFunctions
                    .writeln(
                            output,
                            GlobalSystem
                                    .getDiagnosticsCenter()
                                    .getDiagnosticMessages(
                                            nameIncludePattern,
                                            troubleStateOnly,
                                            messageIncludePattern,
                                            messagePatternExcludes,
                                            getDetail));
            return 0;
        }
    }

    /**
     * Stores up to X last executed commands. Can be serialized to preference
     * storage.
     */
    private static class CommandHistory {

        /**
         * Default capacity of 50; restoreHistory replaces it with the stored value when one
         * exists.
         */
        private static int capacity = 50;

        /**
         * Static, so every interpreter in the JVM shares one history, with oldest entries first.
         */
        private static Vector history = new Vector(capacity);

        /**
         * These names form the stored XML; renaming them makes previously saved history unreadable
         * to restoreHistory.
         */
        private static final String PREFERENCE_KEY = "Command History";
        private static final String ROOT_ELEMENT = "CommandHistory";
        private static final String COMMAND_ELEMENT = "Command";
        private static final String CAPACITY_ATTRIBUTE = "capacity";
        private static final String VALUE_ATTRIBUTE = "value";

        /**
         * Add an element to the history list. Commands beginning with '!' are
         * not stored.
         * 
         * @param String - The string to add to the list; can not be null or
         *        empty string.
         */
        public static synchronized void storeCommand(String command) {
            // Lines starting with "!" and exact repeats of the newest entry are not added; null or
            // empty input throws IllegalArgumentException.
            if (command != null && command.length() != 0) {
                if (!command.startsWith("!")) {
                    int size = history.size();
                    if ((size == 0) || (!command.equals(history.get(size - 1)))) {
                        history.add(command);
                    }
                    // Oldest entries are dropped to fit. Example: capacity 3 and [a, b, c], adding
                    // "d" gives [b, c, d]; adding "d" again changes nothing.
                    while (history.size() > capacity) {
                        history.remove(0);
                    }
                }
            } else
                throw new IllegalArgumentException();
        }

        /**
         * Return the command at the given position in the list.
         * 
         * @return String - The command at the given position.
         */
        public static synchronized String getCommandAt(int index) {
            // The index counts from 0; callers convert the 1-based numbers users type.
            // Out-of-range values throw IllegalArgumentException.
            if (index < history.size() && index >= 0)
                return (String) history.get(index);
            else
                throw new IllegalArgumentException();
        }

        /**
         * Return an array containing list elements.
         * 
         * @return Object[] - Array contain list elements
         */
        public static synchronized Object[] getCommands() {
            // Returns a new array holding the entries at this moment, so later changes to the
            // history do not show through it.
            return history.toArray();
        }

        /**
         * Clear history list.
         */
        public static synchronized void clear() {
            // Clears memory only; the next storeHistory call makes the clearing permanent.
            history.clear();
        }

        /**
         * Delete the element at position index in the list.
         * 
         * @param int - The index in the list of the element to be deleted
         */
        public static synchronized void removeCommandAt(int index) {
            // Counts from 0 and throws IllegalArgumentException outside the current size.
            if (index < history.size() && index >= 0)
                history.remove(index);
            else
                throw new IllegalArgumentException();
        }

        /**
         * Set the history list capacity.
         * 
         * @param int - The capacity of the history list; can not be negative or
         *        zero.
         */
        public static synchronized void setCapacity(int cap) {
            // Values of zero or less throw; a valid capacity trims the oldest entries and saves at
            // once.
            if (cap <= 0)
                throw new IllegalArgumentException();
            else
                capacity = cap;
            while (history.size() > capacity) {
                history.remove(0);
            }
            storeHistory();
        }

        /**
         * Returns the history list capacity.
         */
        public static synchronized int getCapacity() {
            return capacity;
        }

        /**
         * Returns the number of stored commands.
         */
        public static synchronized int getSize() {
            return history.size();
        }

        /**
         * Store command history list to preference storage.
         */
        public static synchronized void storeHistory() {
            // Writes the whole list each time as XML: a root element carrying the capacity and one
            // Command child per entry, oldest first.
            XMLData exportData = new XMLData();
            exportData.setDocumentRoot(exportData.createNewElement(ROOT_ELEMENT));
            exportData.setAttributeValue(CAPACITY_ATTRIBUTE, capacity);
            for (int i = 0; i < history.size(); i++) {
                XMLData data = new XMLData();
                data.setDocumentRoot(exportData.createNewElement(COMMAND_ELEMENT));
                data.setAttributeValue(VALUE_ATTRIBUTE, (String) history.get(i));
                exportData.addData(data);
            }
            String historyString = exportData.toString();
            UserPreferences.getInstance().putString(PREFERENCE_KEY, historyString);
        }

        /**
         * Restore command history list from preferences storage.
         */
        public static synchronized void restoreHistory() {
            // Nothing changes when no history was ever saved under the key.
            String historyString =
                    UserPreferences.getInstance().getString(PREFERENCE_KEY,
                            null);
            if (historyString != null) {
                XMLData data = XMLData.valueOf(historyString);
                // The stored capacity replaces the current one, and the current value is the
                // fallback when the attribute is absent.
                capacity = data.getAttributeIntegerValue(
                        CAPACITY_ATTRIBUTE,
                        capacity);
                ISizedIterator commands = data.getChildElements();

                // The in-memory list is replaced, and entries with empty values are skipped.
                history.clear();
                for (int i = 0; i < commands.size(); i++) {
                    String cmd =
                            ((XMLData) commands.next()).getAttributeStringValue(
                                    VALUE_ATTRIBUTE,
                                    "");
                    if (cmd.length() > 0)
                        history.add(cmd);
                }
            }
        }
    }

    /**
     * Map key that compares command names case-insensitively.
     */
    private static class KeyCommand {

        String name_;

        KeyCommand(String name) {
            name_ = name;
        }

        public boolean equals(Object obj) {
            // Any non-KeyCommand object, null included, is unequal.
            return ((obj instanceof KeyCommand) ? name_.equalsIgnoreCase(((KeyCommand) obj).name_) : false);
        }

        public int hashCode() {
            // Hashing the lower-case form keeps equal keys in the same bucket as equalsIgnoreCase
            // requires; a null name throws NullPointerException.
            return name_.toLowerCase().hashCode();
        }
    }

    /**
     * A StreamTokenizer that keeps its own syntax settings and a quote table in its reader in
     * step, so the reader can recognize backslashes inside quotes.
     */
    private static class QuoteStreamTokenizer extends StreamTokenizer {

        /**
         * The quote reader.
         */
        private final QuoteBufferedReader quoteReader;

        /**
         * Creates the quote stream tokenizer and associates it with the
         * specified Reader.
         * 
         * @param r The reader.
         * 
         * @return QuoteStreamTokenizer The quote stream tokenizer.
         */
        public static QuoteStreamTokenizer createQuoteStreamTokenizer(Reader r) {
            // The reader is created first so the tokenizer and its helper share the same stream.
            return new QuoteStreamTokenizer(new QuoteBufferedReader(r));
        }

        /**
         * Creates the quote stream tokenizer and associates it with the
         * specified Reader.
         * 
         * @param r The reader.
         */
        private QuoteStreamTokenizer(QuoteBufferedReader r) {
            // super(r) applies StreamTokenizer's default syntax by calling the overridden methods
            // while quoteReader is still null, which is why each override checks it for null.
            super(r);

            quoteReader = r;
            // Runs after the reader is assigned and clears the defaults in both the tokenizer and
            // the reader: no comment character, no number parsing and no quote characters until
            // the caller sets them.
            resetSyntax();
        }

        /**
         * Sets all possible characters to the ordinary (i.e. not "word" (
         * <code>wordChar()</code>), white space (<code>whitespaceChar()
         * </code>) or "comment" (<code>commentChar()</code>) character.
         */
        @Override
        public void resetSyntax() {
            super.resetSyntax();

            // Null only during the superclass constructor; afterwards the reader's quote state is
            // cleared as well.
            if (quoteReader != null)
                quoteReader.resetSyntax();
        }

        /**
         * Specifies that all characters c in the range of specified low and
         * high character values are word constituents.
         * 
         * @param lowerLimit The lowest value of the word characters range.
         * @param upperLimit The highest value of the word characters range.
         */
        @Override
        public void wordChars(int lowerLimit, int upperLimit) {
            super.wordChars(lowerLimit, upperLimit);

            // Characters that become word characters stop being quote characters in the reader;
            // values above 255 fall outside its table and are clamped.
            if (quoteReader != null)
                quoteReader.nonQuoteChars(lowerLimit, upperLimit);
        }

        /**
         * Specifies that all characters c in the range of specified low and
         * high character values are white space characters. White space
         * characters serve only to separate tokens in the input stream.
         * 
         * @param lowerLimit The lowest value of the white space characters
         *            range.
         * @param upperLimit The highest value of the white space characters
         *            range.
         */
        @Override
        public void whitespaceChars(int lowerLimit, int upperLimit) {
            super.whitespaceChars(lowerLimit, upperLimit);

            // Whitespace characters likewise stop being quote characters in the reader.
            if (quoteReader != null)
                quoteReader.nonQuoteChars(lowerLimit, upperLimit);
        }

        /**
         * Specifies that all characters c in the range of specified low and
         * high characters are ordinary characters. Ordinary characters are
         * parsed as individual tokens.
         * 
         * @param lowerLimit The lowest value of the ordinary characters range.
         * @param upperLimit The highest value of the ordinary characters range.
         */
        @Override
        public void ordinaryChars(int lowerLimit, int upperLimit) {
            super.ordinaryChars(lowerLimit, upperLimit);

            // Ordinary characters also stop being quote characters in the reader.
            if (quoteReader != null)
                quoteReader.nonQuoteChars(lowerLimit, upperLimit);
        }

        /**
         * Specifies that the character is to be treated as an ordinary
         * character.
         * 
         * @param ch The character to treat as ordinary character.
         */
        @Override
        public void ordinaryChar(int ch) {
            super.ordinaryChar(ch);

            // Single-character form of the same rule: the reader forgets this character as a
            // quote.
            if (quoteReader != null)
                quoteReader.nonQuoteChar(ch);
        }

        /**
         * Specifies that the character is the commenting character.
         * 
         * @param ch The character to treat as commenting character.
         */
        @Override
        public void commentChar(int ch) {
            super.commentChar(ch);

            // A comment character cannot also be a quote character in the reader.
            if (quoteReader != null)
                quoteReader.nonQuoteChar(ch);
        }

        /**
         * Specifies that the character is the string quote character for single
         * or/and double quotation.
         * 
         * @param ch The character to treat as quote character.
         */
        @Override
        public void quoteChar(int ch) {
            super.quoteChar(ch);

            // Keeps the reader's quote table in step so it can track open quotes for this
            // character.
            if (quoteReader != null)
                quoteReader.quoteChar(ch);
        }

        /**
         * Tracks open quotes and, inside quotes, emits an extra backslash before
         * an escaped character that is not a quote character, so that the
         * tokenizer keeps the backslash literally.
         */
        private static class QuoteBufferedReader extends BufferedReader {

            /**
             * The quote chars.
             */
            private boolean quoteChars[] = new boolean[256];

            /**
             * The quote open chars.
             */
            private boolean quoteOpen[] = new boolean[256];

            /**
             * Number of the open quotes (not pairs).
             */
            private int openQuoteCount = 0;

            /**
             * The NO CHAR.
             */
            private static final int NO_CHAR = -1;

            /**
             * The quote escape char.
             */
            private static final char ESCAPE_CHAR = '\\';

            /**
             * It is the flag of an escape symbol before current symbol.
             */
            private boolean escaped;

            /**
             * The pushed back char.
             */
            private int pushedBack = NO_CHAR;

            /**
             * Creates a buffering character-input stream using default-sized
             * input buffer.
             * 
             * @param reader A Reader.
             */
            public QuoteBufferedReader(Reader reader) {
                super(reader);
            }

            /**
             * Read a single character.
             * 
             * @return int The character read or -1.
             * @throws IOException if an I/O error occurs
             */
            @Override
            public int read() throws IOException {
                // All state changes happen under the Reader lock, the same lock the configuration
                // methods use.
                synchronized (lock) {
                    // A character held back by escape handling is returned without further
                    // inspection.
                    if (pushedBack != NO_CHAR) {
                        char c = (char) pushedBack;
                        pushedBack = NO_CHAR;
                        return c;
                    }
                    int c = super.read();
                    // After a backslash inside quotes, a character that is not a quote character
                    // is held back and an extra backslash returned first. Example: inside quotes,
                    // C:\temp reaches the tokenizer as C:\\temp, so the token keeps "\t" as a
                    // backslash and a "t" rather than a tab.
                    if (escaped) {
                        escaped = false;
                        if (c < 0 || c >= quoteChars.length || !quoteChars[c]) {
                            // At end of input c is -1, which equals NO_CHAR, so the next call
                            // reads the stream again and reports end once more.
                            pushedBack = c;
                            return ESCAPE_CHAR;
                        }
                    }
                    // Outside quotes a backslash passes through unmarked, and the tokenizer then
                    // treats it as a word character.
                    if (c == ESCAPE_CHAR) {
                        if (openQuoteCount > 0) {
                            escaped = true;
                        }
                    } else if ((c > NO_CHAR) && (c < quoteChars.length) && quoteChars[c]) {
                        // Each quote character toggles its own open state. Example: "a b" in
                        // double quotes: the first quote makes the count 1 and the second brings
                        // it back to 0.
                        boolean wasOpen = quoteOpen[c];
                        openQuoteCount += wasOpen ? -1 : 1;
                        quoteOpen[c] = !wasOpen;
                    }
                    return c;
                }
            }

            /**
             * Specifies the quote char.
             * 
             * @param ch The character.
             */
            void quoteChar(int ch) {
                // Characters outside 0 to 255 cannot be recorded and are ignored.
                if ((ch >= 0) && (ch < quoteChars.length)) {
                    synchronized (lock) {
                        quoteChars[ch] = true;
                    }
                }
            }

            /**
             * Specifies the non quote character.
             * 
             * @param ch The character.
             */
            void nonQuoteChar(int ch) {
                if ((ch >= 0) && (ch < quoteChars.length)) {
                    // Clears the open state too, so the character stops counting as a quote from
                    // this point.
                    synchronized (lock) {
                        quoteChars[ch] = false;
                        quoteOpen[ch] = false;
                    }
                }
            }

            /**
             * Specifies the interval of the non quote characters.
             * 
             * @param low The lowest char of the interval.
             * @param high The highest char of the interval.
             * 
             * @see <code>nonQuoteChar</code>.
             */
            void nonQuoteChars(int low, int high) {
                synchronized (lock) {
                    // Clamps the range to the table. Example: wordChars(0, 65535) clears entries 0
                    // through 255.
                    if (low < 0) {
                        low = 0;
                    }

                    if (high >= quoteChars.length) {
                        high = quoteChars.length - 1;
                    }

                    while (low <= high) {
                        quoteChars[low] = false;
                        quoteOpen[low++] = false;
                    }
                }
            }

            /**
             * Clears all quote characters and the quote state of the reader.
             */
            void resetSyntax() {
                synchronized (lock) {
                    // Clears every quote character, the open states, the open count and any
                    // held-back character.
                    for (int i = quoteChars.length; --i >= 0;) {
                        quoteChars[i] = false;
                        quoteOpen[i] = false;
                    }
                    openQuoteCount = 0;
                    pushedBack = NO_CHAR;
                }
            }
        }
    }
}
