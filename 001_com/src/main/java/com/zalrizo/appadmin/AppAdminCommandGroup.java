/*
 * Provides the console commands that list, call, ping and unregister component operators through
 * an IAppAdmin, plus a command that replays other commands from a text file. The call and callAll
 * handlers parse their options and choose operator handles, call by name templates and callAll by
 * backend/frontend role and host. Both then pass the handles to the shared executeCommand, which
 * repeats the command on a schedule, runs each operator call on a thread pool with a per-call
 * timeout, and prints the output or appends it to a file. resolveOutputFile checks any -outfile
 * path before anything runs. A single static date format, guarded by its own lock, stamps each
 * output line.
 */
package com.zalrizo.appadmin;

import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.CmdGroupHandler;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.UtilityFunctions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Formatter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

/**
 * Every commandEntered in this group returns 0 on each of its return paths and reports problems as
 * text on the given writer, not through the return value.
 */
public class AppAdminCommandGroup extends CmdGroupHandler
{
	/**
	 * These option names are shared by the call and callAll parsers and by their usage strings.
	 */
	protected static final String OPTION_FREQUENCY_OF_INVOCATIONS = "-frequencyOfInvocations";

	protected static final String OPTION_IF_SINGLE_PROCESS_ONLY = "-invokeIfOneMatchOnly";

	protected static final String OPTION_NUMBER_OF_INVOCATIONS = "-numberOfInvocations";

	private static final String OPTION_OUTFILE = "-outfile";

	private static final String OPTION_TIMEOUT = "-timeout";
	
	private final static String DATE_FORMAT_PATTERN = "MMM d HH:mm:ss.SSS Z";
	
	/**
	 * SimpleDateFormat is not thread-safe, so every use of this shared instance synchronizes on
	 * it.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT_PATTERN);
	
	/**
	 * Maximum time executeCommand waits for one operator's reply when no -timeout option is given.
	 */
	private static final long DEFAULT_TIMEOUT_MILLIS = 10 * 1000; // 10 seconds
	
	

    /**
     * Runs once at class load and holds the same lock as currentTimestamp, so the zone change is
     * visible to any later formatting thread.
     */
    static
    {
        synchronized(dateFormat)
        {
            dateFormat.getCalendar().setTimeZone(GlobalSystem.getLocalTimeZone());
        }
    }

    /**
     * The file handler takes no appAdmin because it only feeds lines back to the global command
     * interpreter.
     */
    public AppAdminCommandGroup(IAppAdmin appAdmin)
    {
        registerCmdHandler(ListCmdHandler.COMMAND, new ListCmdHandler(appAdmin), ListCmdHandler.DESCRIPTION, null);
        registerCmdHandler(CallCmdHandler.COMMAND, new CallCmdHandler(appAdmin), CallCmdHandler.DESCRIPTION, null);
        registerCmdHandler(CallAllCmdHandler.COMMAND, new CallAllCmdHandler(appAdmin), CallAllCmdHandler.DESCRIPTION, null);
        registerCmdHandler(FileCmdHandler.COMMAND, new FileCmdHandler(), FileCmdHandler.DESCRIPTION, null);
        registerCmdHandler(ForcePingHandler.COMMAND, new ForcePingHandler(appAdmin), ForcePingHandler.DESCRIPTION, null);
        registerCmdHandler(RemoveComponentHandler.COMMAND, new RemoveComponentHandler(appAdmin), RemoveComponentHandler.DESCRIPTION, null);
    }
    
    public static class ListCmdHandler implements ICmdHandler
    {
        public static final String COMMAND = "list";

        public static final String DESCRIPTION = "Print list of component operators";

        private IAppAdmin appAdmin;

        public ListCmdHandler(IAppAdmin appAdmin)
        {
            this.appAdmin = appAdmin;
        }

        /**
         * Prints one operator name per line, or only the exception text if the admin cannot be
         * reached.
         */
        @Override
        public int commandEntered(Writer out, String cmdName, String[] args)
        {
            try
            {
                String[] names = appAdmin.getComponentOperatorList();
                // Sorts in place by natural String order, so uppercase names come before lowercase
                // ones.
                Arrays.sort(names);
                for(int i = 0; i != names.length; ++i)
                {
                    UtilityFunctions.writeln(out, names[i]);
                }
            }
            catch(CannotConnectException cce)
            {
                UtilityFunctions.writeln(out, cce.toString());
            }
            return 0;
        }
    }

    protected static class CallCmdHandler implements ICmdHandler
    {
        protected static final String CO_DELIM_CHAR = ",";

        public static final String COMMAND = "call";

        public static final String DESCRIPTION = "Execute command on component operator(s)";

        public static final String USAGE = "call <operator name template>[, <operator name template>]"
                + " [" + OPTION_IF_SINGLE_PROCESS_ONLY + "]"
                + " [" + OPTION_OUTFILE + " < file path>]"
                + " [" + OPTION_TIMEOUT + " <number of milliseconds>]"
                + " <command> [param1][, param2]"
                + " [" + OPTION_FREQUENCY_OF_INVOCATIONS + " <number of seconds> " + OPTION_NUMBER_OF_INVOCATIONS + " <number>]";

        private IAppAdmin appAdmin;

        public CallCmdHandler(IAppAdmin appAdmin)
        {
            this.appAdmin = appAdmin;
        }

        /**
         * Parses options and template/command words, then resolves the templates to distinct
         * operator names and delegates to executeCommand. For args ["ab*,", "cd*", "-timeout",
         * "500", "status"], argList becomes ["ab*,", "cd*", "status"] and timeoutMillis becomes
         * 500.
         */
        @Override
        public int commandEntered(Writer out, String cmdName, String[] args)
        {
            ArrayList<String> argList = new ArrayList<String>();
            // Integer.MIN_VALUE marks "option not given", which the XOR check below relies on.
            int frequency = Integer.MIN_VALUE;
            int numberOfInvocations = Integer.MIN_VALUE;
            boolean invokeIfOneMatchOnly = false;
            int i = 0;
            File outFile = null;
            long timeoutMillis = DEFAULT_TIMEOUT_MILLIS;

            // The scan stops one short of the end, so args[i + 1] always exists for an option that
            // takes a value. The final token is handled after the loop.
            for(; i < args.length - 1; ++i)
            {
                if(OPTION_FREQUENCY_OF_INVOCATIONS.equals(args[i]))
                {
                    try
                    {
                        // An unparseable value leaves the sentinel in place, so the pairing check
                        // below reports a usage error, while ++i still consumes the bad token.
                        frequency = Integer.parseInt(args[i + 1]);
                    }
                    catch(NumberFormatException ex)
                    {
                        // OK - use the default value.
                    }
                    ++i;
                }
                else if(OPTION_NUMBER_OF_INVOCATIONS.equals(args[i]))
                {
                    try
                    {
                        numberOfInvocations = Integer.parseInt(args[i + 1]);
                    }
                    catch(NumberFormatException ex)
                    {
                        // OK - use the default value.
                    }
                    ++i;
                }
                else if(OPTION_IF_SINGLE_PROCESS_ONLY.equals(args[i]))
                {
                    invokeIfOneMatchOnly = true;
                }
                else if(OPTION_TIMEOUT.equals(args[i]))
                {
                    // The value is read as milliseconds and its token is skipped with ++i.
                    timeoutMillis = Long.valueOf(args[i+1]);
                    ++i;
                }
                else if(OPTION_OUTFILE.equals(args[i]))
                {
                    String outfileString = args[i + 1];
                    // resolveOutputFile has already printed the reason when it rejects a path, so
                    // the command is simply abandoned here.
                    outFile = resolveOutputFile(outfileString, out);
                    if(null == outFile && null != outfileString)
                    {
                        return 0;
                    }
                    ++i;
                }
                else
                {
                    argList.add(args[i]);
                }
            }
            // Here i is args.length - 1 unless the last option consumed the final token. For ["x",
            // "-timeout", "9"] i ends at 3, so nothing more is added.
            if(i < args.length)
            {
                argList.add(args[i]);
            }

            String[] newArgs = argList.toArray(new String[argList.size()]);

            // the frequency and number options must be given together or not at all
            boolean incorrectArgs = numberOfInvocations > Integer.MIN_VALUE ^ frequency > Integer.MIN_VALUE;
            // XOR is true only when exactly one of the two options changed its sentinel.
            if(incorrectArgs)
            {
                UtilityFunctions.writeln(out, "error usage: " + USAGE);
                return 0;
            }
            // With neither option given, the command runs once with no delay.
            if(numberOfInvocations == Integer.MIN_VALUE)
            {
                // single invocation
                numberOfInvocations = 1;
                frequency = 0;
            }

            // At least one template argument and one command word are required.
            if(newArgs.length >= 2)
            {
                try
                {
                    List<String> coList = new ArrayList<String>();
                    // reading com operator template list
                    int commandPos = 0;
                    // Collects templates from consecutive arguments joined by commas. For ["a*,",
                    // "b*", "status"], "a*," ends with a comma, so "b*" is also read. "b*" neither
                    // ends nor is followed by a comma-led token, so commandPos stops at 2 with
                    // templates [a*, b*].
                    do
                    {
                        StringTokenizer tokenizer = new StringTokenizer(newArgs[commandPos], CO_DELIM_CHAR);
                        while(tokenizer.hasMoreTokens())
                        {
                            coList.add(tokenizer.nextToken());
                        }
                        commandPos++;
                        // if last token for previous argument ends with co delim char or first token of current argument starts with
                        // co delim char - it is case of one argument string.
                    }
                    while(commandPos != newArgs.length
                            && (newArgs[commandPos - 1].endsWith(CO_DELIM_CHAR) || newArgs[commandPos].startsWith(CO_DELIM_CHAR)));

                    // preparing command string
                    StringBuffer cmdBuf = new StringBuffer();
                    // Each remaining word is quoted and preceded by a space, so ["status", "x"]
                    // becomes ` "status" "x"` and parameter boundaries survive.
                    while(commandPos != newArgs.length)
                    {
                        cmdBuf.append(' ');
                        cmdBuf.append('"');
                        cmdBuf.append(newArgs[commandPos]);
                        cmdBuf.append('"');
                        commandPos++;
                    }

                    // The HashSet drops an operator matched by several templates, but it loses any
                    // order, so operators are called in no fixed sequence.
                    Set<String> matchingCO = new HashSet<String>();
                    Iterator<String> it = coList.iterator();
                    String[] componentOperatorNames = appAdmin.getComponentOperatorList();
                    while(it.hasNext())
                    {
                        final String cmdMatch = it.next();
                        for(int j = 0; j < componentOperatorNames.length; j++)
                        {
                            if(UtilityFunctions.isStringLike(componentOperatorNames[j], cmdMatch, true))
                            {
                                matchingCO.add(componentOperatorNames[j]);
                            }
                        }
                    }
                    if(matchingCO.size() > 0)
                    {
                        // With -invokeIfOneMatchOnly, more than one distinct match aborts the
                        // whole command rather than choosing one operator.
                        if(invokeIfOneMatchOnly && matchingCO.size() != 1)
                        {// only one operator should match templates
                            UtilityFunctions.writeln(out, "More than one operator is found for template(s) " + coList);
                            return 0;
                        }
                    }
                    else
                    {
                        UtilityFunctions.writeln(out, "0 operators is found for template(s) " + coList);
                        return 0;
                    }
                    String[] operatorHandles = matchingCO.toArray(new String[matchingCO.size()]);
                    executeCommand(appAdmin, operatorHandles, cmdBuf.toString(), numberOfInvocations, frequency, out, outFile, timeoutMillis);
                }
                catch(Exception e)
                {
                    // Failures from fetching the operator list or from executeCommand end up here
                    // and are printed, not propagated.
                    UtilityFunctions.writeln(out, UtilityFunctions.exceptionToString(e));
                }
            }
            else
            {
                UtilityFunctions.writeln(out, "error usage: " + USAGE);
            }
            return 0;
        }
    }

    protected static class CallAllCmdHandler implements ICmdHandler
    {
        public static final String COMMAND = "callAll";

        public static final String DESCRIPTION = "Excecute command on all registered component operators";

        public static final String USAGE = "callAll"
                + " [" + CallAllCmdHandler.BACKEND + "]"
                + " [" + CallAllCmdHandler.FRONTEND + "]"
                + " [" + CallAllCmdHandler.HOST + " <host name template>]"
                + " [" + OPTION_OUTFILE + " < file path>]"
                + " <command> [param1][, param2]..."
                + " [" + OPTION_FREQUENCY_OF_INVOCATIONS + " <number of seconds> " + OPTION_NUMBER_OF_INVOCATIONS + " <number>]";

        public static final String BACKEND = "-backend";

        public static final String FRONTEND = "-frontend";

        public static final String HOST = "-host";

        private IAppAdmin appAdmin;

        public CallAllCmdHandler(IAppAdmin appAdmin)
        {
            this.appAdmin = appAdmin;
        }

        /**
         * Unlike call, options are recognised anywhere in args, and every other token is quoted
         * and appended to the command, so command words and options may interleave.
         */
        @Override
        public int commandEntered(Writer out, String cmdName, String[] args)
        {
            // Both roles are included by default. Naming only one role option excludes the other,
            // and naming both includes both in either order. After "-frontend -backend", the first
            // sets includeBackend false and the second sets it back to true.
            boolean includeBackend = true;
            boolean includeFrontend = true;
            boolean backendOptionPresent = false;
            boolean frontendOptionPresent = false;
            String templ = null;
            // The defaults mean one run with no delay. Unlike call, the two scheduling options are
            // not required together.
            int frequency = 0/*s*/;
            int n = 1;
            final String command;

            File outFile = null;
            long timeoutMillis = DEFAULT_TIMEOUT_MILLIS;

            StringBuffer cmd = new StringBuffer();
            if(args.length > 0)
            {
            	for(int i = 0; i != args.length; ++i)
            	{
            		if(BACKEND.equals(args[i]))
            		{
            			includeBackend = backendOptionPresent = true;
            			if(!(frontendOptionPresent))
            			{
            				// if only the backend option is present, exclude frontends
            				includeFrontend = false;
            			}
            		}
            		else if(FRONTEND.equals(args[i]))
            		{
            			includeFrontend = frontendOptionPresent = true;
            			if(!(backendOptionPresent))
            			{
            				// if only the frontend option is present, exclude backends
            				includeBackend = false;
            			}
            		}
            		else if(OPTION_TIMEOUT.equals(args[i]))
            		{
            			timeoutMillis = Long.valueOf(args[i+1]);
            			++i;
            		}
            		else if(HOST.equals(args[i]))
            		{
            			// Options that take a value are rejected with the usage text when they are
            			// the last token.
            			if(i == args.length - 1)
            			{
                            UtilityFunctions.writeln(out, "error usage: " + USAGE);
                            return 0;
            			}
            			templ = args[++i];
            		}
            		else if(OPTION_FREQUENCY_OF_INVOCATIONS.equals(args[i]))
            		{
            			if(i == args.length - 1)
            			{
                            UtilityFunctions.writeln(out, "error usage: " + USAGE);
                            return 0;
            			}
            			try
            			{
            				// The value token is consumed with ++i before parsing, so a bad number
            				// is still skipped and the default stays.
            				frequency = Integer.parseInt(args[++i]);
            			}
            			catch(NumberFormatException ignore)
            			{
            				// frequency is already set to default value
            			}
            		}
            		else if(OPTION_NUMBER_OF_INVOCATIONS.equals(args[i]))
            		{
            			if(i == args.length - 1)
            			{
                            UtilityFunctions.writeln(out, "error usage: " + USAGE);
                            return 0;
            			}
            			try
            			{
            				n = Integer.parseInt(args[++i]);
            			}
            			catch(NumberFormatException ignore)
            			{
            				// n is already set to default value
            			}
            		}
            		else if(OPTION_OUTFILE.equals(args[i]))
            		{
            			if(i == args.length - 1)
            			{
                            UtilityFunctions.writeln(out, "error usage: " + USAGE);
                            return 0;
            			}
            			final String outFileString = args[++i];
                        outFile = resolveOutputFile(outFileString, out);
                        if(null == outFile && null != outFileString)
                        {
                            return 0;
                        }
            		}
            		else
            		{
            			cmd.append(' ');
            			cmd.append('"');
            			cmd.append(args[i]);
            			cmd.append('"');
            		}
            	}
    			command = cmd.toString();
            	try
            	{
                    // Selects handles whose role is enabled and, when -host was given, whose host
                    // name matches the template.
                    final ComponentOperatorData[] list = appAdmin.getComponentOperatorDataList();
                    final Collection<String> handles = new ArrayList<String>(list.length);
                    for(int i = 0; i < list.length; i++)
                    {
                        final ComponentOperatorData data = list[i];
                        final boolean backend = data.isBackendComponent();
                        // && binds tighter than ||, so the first group reads (backend &&
                        // includeBackend) || (!backend && includeFrontend).
                        if((backend && includeBackend || !backend && includeFrontend)
                                && (templ == null || UtilityFunctions.isStringLike(data.getHostName(), templ)))
                        {
                            handles.add(data.getHandle());
                        }
                    }
                    // The handle array may be empty. executeCommand then prints its header and
                    // runs no operator calls.
                    executeCommand(
                            appAdmin,
                            handles.toArray(new String[handles.size()]),
                            command,
                            n,
                            frequency,
                            out,
                            outFile,
                            timeoutMillis);
            	}
            	catch(CannotConnectException e)
            	{
            		UtilityFunctions.writeln(out, UtilityFunctions.exceptionToString(e));
            	}
            }
            else
            {
                UtilityFunctions.writeln(out, "error usage: " + USAGE);
            }
            return 0;
        }
    }

    public static class FileCmdHandler implements ICmdHandler
    {
        public static final String COMMAND = "file";

        public static final String DESCRIPTION = "Process commands from file";

        public static final String USAGE = "file" + "<filename>";

        public static final String COMMENT_MARKER = "#";

        /**
         * Expects exactly one argument, the file path. Each line is run through the global
         * interpreter, whose own writer receives that command's output instead of out.
         */
        @Override
        public int commandEntered(Writer out, String cmdName, String[] args)
        {
            if(args.length == 1)
            {
                BufferedReader reader = null;

                try
                {
                    reader = new BufferedReader(new FileReader(args[0]));
                    String cmdString;
                    while((cmdString = reader.readLine()) != null)
                    {
                        // Only lines whose very first character is the marker are skipped, so an
                        // indented "#" line is still interpreted.
                        if(!(cmdString.startsWith(COMMENT_MARKER)))
                        {
                        	GlobalSystem.getCmdInterpreter().interpretLine(
                        			GlobalSystem.getCmdInterpreter().getWriter(), cmdString, true);
                        }
                    }
                }
                catch(IOException ioe)
                {
                    UtilityFunctions.writeln(out, UtilityFunctions.exceptionToString(ioe));
                }

                // Placed after the try, so the reader is closed whether reading finished normally
                // or stopped at an IOException.
                if(reader != null)
                {
                    try
                    {
                        reader.close();
                    }
                    catch(IOException ioe)
                    {
                        UtilityFunctions.writeln(out, UtilityFunctions.exceptionToString(ioe));
                    }
                }
            }
            else
            {
                UtilityFunctions.writeln(out, "error usage: " + USAGE);
            }
            return 0;
        }
    }

    public static class ForcePingHandler implements ICmdHandler
    {
        public static final String COMMAND = "forcePing";

        public static final String DESCRIPTION = "Force ping action to check which processes are alive";

        private final IAppAdmin appAdmin;

        public ForcePingHandler(IAppAdmin appAdmin)
        {
            this.appAdmin = appAdmin;
        }

        @Override
        public int commandEntered(Writer out, String cmdName, String[] args)
        {
            try
            {
                appAdmin.forcePingComponents();
                // Printed only after forcePingComponents returns without throwing.
                UtilityFunctions.writeln(out, "Pinging was completed.");
            }
            catch(Exception ex)
            {
                UtilityFunctions.writeln(out, UtilityFunctions.exceptionToString(ex));
            }
            return 0;
        }
    }

    protected static class RemoveComponentHandler implements ICmdHandler
    {

        public static final String COMMAND = "remove";

        public static final String DESCRIPTION = "Remove component registation";

        public static final String USAGE = COMMAND + " <component operator name template>[, <component operator name template>]";

        protected static final Pattern CO_DELIM_CHAR_REGEX_PATTERN = Pattern.compile("[ ]*\\,[ ]*");

        private IAppAdmin appAdmin;

        public RemoveComponentHandler(IAppAdmin appAdmin)
        {
            this.appAdmin = appAdmin;
        }

        /**
         * Splits every argument on commas, matches each distinct template against the registered
         * names, and unregisters each match once. Args ["ALLO* ,", "*LLO*"] give templates [ALLO*,
         * *LLO*], since split drops the trailing empty piece.
         */
        @Override
        public int commandEntered(Writer out, String command, String[] args)
        {
            if(args == null || args.length == 0)
            {
                UtilityFunctions.writeln(out, "error usage: " + USAGE);
                return 0;
            }

            // Insertion order keeps templates in the order typed, and duplicate templates collapse
            // to one.
            final Set<String> coTemplateSet = new LinkedHashSet<String>();

            for(String CoList : args)
            {
                // The pattern takes the comma together with any spaces around it. Empty pieces,
                // such as from a leading comma, are filtered out below.
                final String[] coArray = CO_DELIM_CHAR_REGEX_PATTERN.split(CoList);
                for(String co : coArray){
                    if(co.length() > 0) {
                        coTemplateSet.add(co);
                    }
                }
            }

            StringBuilder unregisteredList = new StringBuilder();
            try
            {
                String[] componentOperatorNames = appAdmin.getComponentOperatorList();

                if(componentOperatorNames.length == 0){
                    UtilityFunctions.writeln(out, "No operators is found");
                    return 0;
                }

                List<String> matchedCO = new LinkedList<String>();
                for(String cmdMatch : coTemplateSet)
                {
                    for(int j = 0; j < componentOperatorNames.length; j++)
                    {
                        String name = componentOperatorNames[j];
                        // The null check is required because names matched by an earlier template
                        // are cleared in this same array.
                        if(name != null && UtilityFunctions.isStringLike(name, cmdMatch, true))
                        {
                            matchedCO.add(name);
                            // removing matched name from names array to prevent match of second template
                            // for example if we ask  -remove ALLO* , *LLO*
                            componentOperatorNames[j] = null;
                        }
                    }
                }

                if(matchedCO.isEmpty())
                {
                    UtilityFunctions.writeln(out, "No operators is found for template(s) "
                            + coTemplateSet);
                    return 0;
                }
                
                // unregister matched operators
                for(String cmdToRemove : matchedCO)
                {
                    appAdmin.unregisterComponentOperator(cmdToRemove);
                    unregisteredList.append(cmdToRemove).append("\n");
                }
                // %n gives the platform line separator, and each listed name already ends with
                // "\n".
                final String message = new Formatter()
                        .format("Unregistered component operators:%n%s", unregisteredList)
                        .toString();
                UtilityFunctions.writeln(out, message);
            }
            catch(Exception ex)
            {
                final String message;
                // If some removals succeeded before the failure, their names are printed ahead of
                // the exception.
                if(unregisteredList.length() > 0){
                    message = "Unregistered component operators:\n" + unregisteredList.toString()
                        + "\n" + UtilityFunctions.exceptionToString(ex);
                }
                else {
                    message = UtilityFunctions.exceptionToString(ex);
                }
                UtilityFunctions.writeln(out, message);
            }
            return 0;
        }
    }
    
    /**
     * Runs the command numberOfInvocations times, waiting frequencyOfInvocations seconds between
     * runs. Within a run the operators are called one after another, because each submitted call
     * is awaited for up to timeoutMillis before the next is submitted. The pool only lets an
     * overdue call keep running in the background.
     */
    static void executeCommand(
    		IAppAdmin appAdmin,
    		String[] operatorHandles,
    		final String command,
    		int numberOfInvocations,
    		int frequencyOfInvocations,
    		Writer out,
    		File outFile,
    		long timeoutMillis)
    {
    	final String thisAppAdminHandle = GlobalSystem.getProcessHandle();
    	UtilityFunctions.writeln(out, "Trying to execute command " + command + " on operators "
                + Arrays.asList(operatorHandles) + " numberOfInvocations = " + numberOfInvocations + " frequencyOfInvocations = "
                + frequencyOfInvocations + (null == outFile ? "" : " outfile = " + outFile));
    	// A count of zero or less runs no cycle, leaving only the header line.
    	for(int cycle = 0; cycle < numberOfInvocations; cycle++)
    	{
    		if(cycle > 0 && frequencyOfInvocations > 0)
    		{
    			try
    			{
    				// The delay is in seconds, so a frequency of 5 sleeps 5000 ms, and only
    				// between cycles, never before the first.
    				Thread.sleep(frequencyOfInvocations * 1000);
    			}
    			catch(InterruptedException ignore)
    			{
    				// Restores the interrupt flag for the caller and abandons all remaining
    				// cycles.
    				Thread.currentThread().interrupt();
    				return;
    			}
    		}
			// A fresh pool per cycle, shut down in finally, so threads of stuck calls are not
			// reused by later cycles.
			final ExecutorService threadPool = Executors.newCachedThreadPool();
			final List<Future<?>> futureList = new ArrayList<Future<?>>();
			try
			{
	    		for(int i = 0; i < operatorHandles.length; i++)
	    		{
	    			try
	    			{
	    				// Swaps this process's own handle to the end so it is called after all
	    				// others. [me, a, b] becomes [b, a, me] at i = 0, and b is then processed
	    				// in that same iteration.
	    				if(operatorHandles[i].equals(thisAppAdminHandle) && i != operatorHandles.length - 1)
	    				{
	    					// making the "me" operator go last in handle array
	    					operatorHandles[i] = operatorHandles[operatorHandles.length - 1];
	    					operatorHandles[operatorHandles.length - 1] = thisAppAdminHandle;
	    				}
	    				// The timestamp is taken before the call, so it marks when the call
	    				// started, not when it answered.
	    				final String prefix = '[' + currentTimestamp() + "] " + operatorHandles[i] + '>';
	    				
	    				// Looked up on the calling thread, so a lookup failure skips only this
	    				// operator, through the outer catch.
	    				final IComponentOperator componentOperator =
	    						appAdmin.getComponentOperator(operatorHandles[i]);

                        Future<String> future = threadPool
                                .submit(new Callable<String>()
                                {
                                    @Override
                                    public String call() throws Exception
                                    {
                                        // The user ticket is read on the pool thread at the moment
                                        // the call runs.
                                        return componentOperator.executeCommand(GlobalSystem.getUserTicket(), command);
                                    }
                                });
						String commandOutput = null;
						try
						{
							// Blocks for up to timeoutMillis. A successful reply written to the
							// file is replaced on the console by a note naming the file and host.
							commandOutput = future.get(timeoutMillis, TimeUnit.MILLISECONDS);
							if(null != outFile)
							{
								try
								{
									// Opened in append mode and closed after each write, so the
									// outputs of all operators and cycles accumulate in one file
									// with no separators added.
									try(FileWriter fstream = new FileWriter(outFile, true)){
										fstream.write(commandOutput);
									}
									commandOutput = "(wrote command output to '" + outFile
											+ "' file on host '" + GlobalSystem.getHostName()
											+ "')";
								}
								catch(Throwable ex)
								{
			                    	// The assignment to the note is skipped when writing fails, so
			                    	// the console still shows the real output after this error
			                    	// line.
			                    	UtilityFunctions.
			                    		writeln(out, "Cannot write output of command '" +
			                    			command + "' to file '" +
				    		    			outFile + "' on host '" +
				    		    			GlobalSystem.getHostName() +
			                    			"' because of " +
			    		                    UtilityFunctions.exceptionToString(ex));
								}
							}
						}
						catch(ExecutionException ex)
						{
							// Unwraps the exception thrown inside the operator call so the outer
							// catch prints the real cause.
							throw ex.getCause();
						}
						catch(TimeoutException ignore)
						{
							// On timeout, commandOutput stays null, so the line reports "got
							// stuck" while the call may still be running on its pool thread.
							futureList.add(future);
						}
	    				UtilityFunctions.
	    					writeln(out, prefix + (commandOutput == null ? " got stuck" : commandOutput));
	    			}
	    			catch(Throwable ex)
	    			{
	                	// A failure on one operator is printed and the loop moves on to the next
	                	// handle.
	                	UtilityFunctions.
	                		writeln(out, "Cannnot execute command '" +
	                			command + "' on operator '" +
	                			operatorHandles[i] + "'");
	                	UtilityFunctions.writeln(out, UtilityFunctions.exceptionToString(ex));
	    			}
	    		}
			}
			finally
			{
				// shutdown stops the pool from accepting new work but does not interrupt calls
				// still running.
				threadPool.shutdown();
			}
    	}
    }

	/**
	 * Returns null for a null argument without printing anything. Otherwise it returns null only
	 * after printing why the path is unusable, which is how callers tell the two cases apart.
	 */
	private static final File resolveOutputFile(final String outFileString, final Writer out) {
		if(null == outFileString)
		{
			return null;
		}
		File outFile;
		try
		{
			// Canonicalising resolves a relative path against the working directory and removes
			// "." and ".." segments before the checks.
			outFile = new File(outFileString).getCanonicalFile();
			
			if(outFile.exists())
			{
				if(outFile.isDirectory())
				{
                	UtilityFunctions.
                		writeln(out, "bad value for " + OPTION_OUTFILE
                			+ ": '" + outFile
                			+ "' is a directory.");
					return null;
				}
				else if(!outFile.canWrite())
				{
                	UtilityFunctions.
                		writeln(out, "bad value for " + OPTION_OUTFILE
                    			+ ": '" + outFile
                    			+ "' is not writable.");
					return null;
				}
			}
			else
			{
				final File parentFile = outFile.getParentFile();
				// A path with no parent, such as a filesystem root, cannot be created as a file
				// and is rejected.
				if(null == parentFile)
				{
                	UtilityFunctions.
                		writeln(out, "bad value for " + OPTION_OUTFILE
                    			+ ": '" + outFile + "'.");
					return null;
				}
				else if(!parentFile.canWrite())
				{
                	UtilityFunctions.
                		writeln(out, "bad value for " + OPTION_OUTFILE
                    			+ ": '" + parentFile
                    			+ "' is not writable.");
					return null;
				}
			}
			return outFile;
		}
		catch (Exception ex)
		{
        	// Catches canonicalisation or permission-check failures and prints the exception
        	// message when there is one.
        	UtilityFunctions.
    			writeln(out, "bad value for " + OPTION_OUTFILE
        			+ (ex.getMessage() == null ? "" : ": " + ex.getMessage()));
			return null;
		}
	}
    
    /**
     * Formats the current time as month abbreviation, day, time with milliseconds and zone offset,
     * holding the shared lock for thread safety.
     */
    private static final String currentTimestamp()
    {
    	synchronized(dateFormat)
    	{
    		return dateFormat.format(new Date());
    	}
    }

}
