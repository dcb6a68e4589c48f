/*
 * Keeps a process-wide registry of dry-runnable defaulters, each paired with the helper it runs
 * against, sorted by id, and exposes it through a debug console command. Callers register under
 * unique non-template ids and can unregister by exact id or by template. dryRun walks matching
 * entries in id order, initializes each IDryRunDefaulterHelper once, sends checked failures to an
 * ExceptionHandler and uninitializes the helpers at the end. The singleton is created lazily, and
 * creating it also registers the command; all registry access locks on the singleton.
 */
package com.zalrizo.util.defaulting.dryrun;

import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.DebugGroupCmdHandler;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.Pair;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.IDefaulterHelper;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class DefaulterDryRunRegistry
{
	/**
	 * Created lazily by getInstance; isInitialized lets callers check for it without creating it
	 * or registering the command.
	 */
	private static DefaulterDryRunRegistry instance;

	/**
	 * Keyed by unique id; the TreeMap keeps dry runs and id listings in sorted id order.
	 */
	private TreeMap<String, Pair<IDefaulterDryRunnable, IDefaulterHelper<?, ?>>>
			registeredDefaulters = new TreeMap<String, Pair<IDefaulterDryRunnable, IDefaulterHelper<?, ?>>>();

	private DefaulterDryRunRegistry()
	{
	}

	public synchronized static boolean isInitialized()
	{
		return instance != null;
	}

	public synchronized static DefaulterDryRunRegistry getInstance()
	{
		// The command is registered only when the singleton is first created, so it is registered
		// once.
		if (instance == null)
		{
			instance = new DefaulterDryRunRegistry();
			DebugGroupCmdHandler.getDefaultInstance().registerCmdHandler(
					DryRunDefaultersCmdHandler.DRY_RUN_DEFAULTERS_COMMAND,
					new DryRunDefaultersCmdHandler(), DryRunDefaultersCmdHandler.DRY_RUN_DEFAULTERS_COMMAND_DESCRIPTION,
					DryRunDefaultersCmdHandler.DRY_RUN_DEFAULTERS_COMMAND_ALIASES);
		}
		return instance;
	}

	/**
	 * Rejects null or template ids, a null defaulter or helper, and duplicate ids; template
	 * strings are refused because unregister interprets them as patterns over the ids.
	 */
	public synchronized void register(String uniqueId, IDefaulterDryRunnable defaulter, IDefaulterHelper<?, ?> defaulterHelper)
	{
		if (uniqueId == null)
			throw new IllegalArgumentException("Identifier of registered defaulter cannot be null.");
		if (UtilityFunctions.isTemplateString(uniqueId))
			throw new IllegalArgumentException("Identifier cannot be template string.");

		if (defaulter == null)
			throw new IllegalArgumentException("Registered defaulter cannot be null.");
		if (defaulterHelper == null)
			throw new IllegalArgumentException("Helper for defaulter registration cannot be null.");

		// Duplicates throw rather than replace, so an earlier registration is never silently
		// overwritten.
		if (registeredDefaulters.containsKey(uniqueId))
			throw new IllegalArgumentException("Defaulter with identifier " + uniqueId + " is already registered.");

		registeredDefaulters.put(uniqueId, new Pair<IDefaulterDryRunnable, IDefaulterHelper<?, ?>>(defaulter, defaulterHelper));
	}

	public synchronized void unregister(String idToUnregister)
	{
		// A template id removes every registered id that isStringLike accepts; removal goes
		// through the iterator to avoid a ConcurrentModificationException on the TreeMap.
		if (UtilityFunctions.isTemplateString(idToUnregister))
		{
			String uniqueId;
			Iterator<String> iterator = registeredDefaulters.keySet().iterator();
			while (iterator.hasNext())
			{
				uniqueId = iterator.next();
				if (UtilityFunctions.isStringLike(uniqueId, idToUnregister))
					iterator.remove();
			}
		}
		else
		{
			// A plain id removes at most one entry; an unknown id is ignored.
			registeredDefaulters.remove(idToUnregister);
		}
	}

	/**
	 * A null matcher selects every registered defaulter. Checked defaulter and configuration
	 * failures go to the handler, or are dropped if it is null, and the loop continues. The first
	 * RuntimeException is kept and rethrown only after every selected defaulter has run and the
	 * helpers have been uninitialized.
	 */
	public synchronized void dryRun(Matcher matcher, ExceptionHandler exceptionHandler)
	{
		// Helpers may be shared by several defaulters; the set makes each one initialize once per
		// dry run and uninitialize once afterwards.
		Set<IDryRunDefaulterHelper> initializedHelpers = new HashSet<IDryRunDefaulterHelper>();
		RuntimeException firstUnchecked = null;
		IDefaulterDryRunnable defaulter;
		IDefaulterHelper<?, ?> defaulterHelper;
		for (Map.Entry<String, Pair<IDefaulterDryRunnable, IDefaulterHelper<?, ?>>> entry : registeredDefaulters.entrySet())
		{
			String key = entry.getKey();
			if (matcher == null || matcher.matches(key))
			{
				defaulter = entry.getValue().getFirst();
				defaulterHelper = entry.getValue().getSecond();
				try
				{
					// Initialization is lazy: a helper is set up only when a matching defaulter
					// that uses it is about to run.
					if (defaulterHelper instanceof IDryRunDefaulterHelper && !initializedHelpers.contains(defaulterHelper))
					{
						((IDryRunDefaulterHelper) defaulterHelper).initialize();
						initializedHelpers.add((IDryRunDefaulterHelper) defaulterHelper);
					}
					defaulter.runDry(defaulterHelper);
				}
				catch (DefaulterException exception)
				{
					if (exceptionHandler != null)
						exceptionHandler.hadnleException(key, defaulterHelper, exception);
				}
				catch (BadConfigInfoException exception)
				{
					if (exceptionHandler != null)
						exceptionHandler.hadnleException(key, defaulterHelper, exception);
				}
				catch (RuntimeException exception)
				{
					// Later unchecked exceptions are discarded; only the first one is kept.
					if (firstUnchecked == null)
						firstUnchecked = exception;
				}
			}
		}

		// Reached even when defaulters failed, because unchecked exceptions were caught and held
		// above.
		for (IDryRunDefaulterHelper<?, ?> helper : initializedHelpers)
			helper.uninitialize();

		if (firstUnchecked != null)
			throw firstUnchecked;
	}

	/**
	 * Helper that needs setup before and teardown after a dry run; dryRun calls initialize before
	 * the helper's first use and uninitialize after the whole run.
	 */
	public static interface IDryRunDefaulterHelper<K, V> extends IDefaulterHelper<K, V>
	{
		public void initialize();

		public void uninitialize();
	}

	/**
	 * Receives checked failures with the defaulter's id and its helper, so a report can name the
	 * fields metadata involved.
	 */
	public static interface ExceptionHandler
	{
		public void hadnleException(String defaulterName, IDefaulterHelper<?, ?> defaulterHelper, DefaulterException exception);

		public void hadnleException(String defaulterName, IDefaulterHelper<?, ?> defaulterHelper, BadConfigInfoException exception);
	}

	/**
	 * Selects registered ids for dryRun; true means the defaulter with that id takes part.
	 */
	public static interface Matcher
	{
		public boolean matches(String defaulterName);
	}

	/**
	 * Console command: a single argument is a regex of ids to dry-run, while '-ids' followed by a
	 * regex lists the matching ids instead. It always returns 0 and reports problems as text on
	 * the writer.
	 */
	private static class DryRunDefaultersCmdHandler implements ICmdHandler
	{
		public static final String DRY_RUN_DEFAULTERS_COMMAND = "dryRunDefaulters";
		public static final String[] DRY_RUN_DEFAULTERS_COMMAND_ALIASES = new String[] { "drd" };
		public static final String DRY_RUN_DEFAULTERS_GET_IDS_KEY = "-ids";
		private static final String usageMessage =  "Usage: " + DRY_RUN_DEFAULTERS_COMMAND + " [" + DRY_RUN_DEFAULTERS_GET_IDS_KEY
				+ "] <defaulters names regex pattern>";
		public static final String DRY_RUN_DEFAULTERS_COMMAND_DESCRIPTION =
				"Performs defaulters dry-run or prints registered defaulters ids.\n" + usageMessage;

		private static final String failurePrefix = "Failed to perform defaulters dry-run: ";
		private static final String successMessage = "Defaulters dry-run performed successfully.";
		private static final String errorsMessage = "Defaulters dry-run performed with errors.";

		public int commandEntered(Writer writer, String commandName, String[] args)
		{
			// Only [pattern] or [-ids, pattern] are accepted; for example {"-ids"} alone or
			// {"abc", "x"} prints the usage message.
			if (args.length < 1 || args.length > 2 || (args.length == 2 && !DRY_RUN_DEFAULTERS_GET_IDS_KEY.equals(args[0])) ||
					(args.length == 1 && DRY_RUN_DEFAULTERS_GET_IDS_KEY.equals(args[0])) )
			{
				UtilityFunctions.writeln(writer, usageMessage);
				return 0;
			}

			try
			{
				boolean hadErrors = false;
				// The regex must match the whole id, because RegExpMatcher uses matches(): "Order"
				// does not select "OrderEditor", but "Order.*" does.
				Pattern pattern = Pattern.compile(args.length == 1 ? args[0] : args[1]);
				RegExpMatcher matcher = new RegExpMatcher(pattern);
				
				if (args.length == 1)
				{
					CommandExceptionHandler exceptionHandler = new CommandExceptionHandler(writer);
					getInstance().dryRun(matcher, exceptionHandler);
					hadErrors = exceptionHandler.handled();
				}
				else
				{
					// Reads registeredDefaulters directly, so it takes the same lock as the
					// synchronized registry methods to avoid iterating while another thread
					// registers.
					synchronized (getInstance())
					{
						for (String uniqueId : getInstance().registeredDefaulters.keySet())
							if (matcher.matches(uniqueId))
								UtilityFunctions.writeln(writer, uniqueId);
					}
				}
			
				// matched() is true if any id matched during the dry run or listing, so an empty
				// selection is reported instead of a success message.
				if (matcher.matched())
				{
					if (args.length == 1)
					{
						if (hadErrors)
							UtilityFunctions.writeln(writer, errorsMessage);
						else
							UtilityFunctions.writeln(writer, successMessage);
					}
				}
				else
				{
					UtilityFunctions.writeln(writer, "Nothing matched " + pattern.toString());
				}
			}
			catch (PatternSyntaxException exception)
			{
				// A bad regex prints only the syntax message.
				UtilityFunctions.writeln(writer, failurePrefix);
				UtilityFunctions.writeln(writer, exception.getMessage());
			}
			catch (Exception exception)
			{
				// Also catches a RuntimeException rethrown by dryRun after cleanup; the stack
				// trace goes to the command's writer.
				UtilityFunctions.writeln(writer, failurePrefix);
				exception.printStackTrace(new PrintWriter(writer, true));
			}

			return 0;
		}

		/**
		 * Regex matcher that also remembers whether any id matched, for the "Nothing matched"
		 * report.
		 */
		private static class RegExpMatcher implements Matcher
		{
			private Pattern pattern;
			private boolean matchFound;

			public RegExpMatcher(Pattern pattern)
			{
				this.pattern = pattern;
			}

			public boolean matches(String defaulterName)
			{
				if (pattern.matcher(defaulterName).matches())
				{
					// Sticky flag: once set it stays true for this matcher, which is created fresh
					// for each command.
					matchFound = true;
					return true;
				}

				return false;
			}

			public boolean matched()
			{
				return matchFound;
			}
		}

		/**
		 * Writes each checked failure to the command output and records that at least one
		 * occurred.
		 */
		private static class CommandExceptionHandler implements ExceptionHandler
		{
			private Writer writer;
			private boolean hasErrors;

			public CommandExceptionHandler(Writer writer)
			{
				this.writer = writer;
			}

			public boolean handled()
			{
				return hasErrors;
			}

			public void hadnleException(String defaulterName, IDefaulterHelper<?, ?> defaulterHelper, DefaulterException exception)
			{
				writeExceptionReport(writer, defaulterName, defaulterHelper, exception);
				hasErrors = true;
			}

			public void hadnleException(String defaulterName, IDefaulterHelper<?, ?> defaulterHelper, BadConfigInfoException exception)
			{
				writeExceptionReport(writer, defaulterName, defaulterHelper, exception);
				hasErrors = true;
			}

			/**
			 * Labels the report with a fields metadata identifier: first the helper's own
			 * identifier if it is an AbstractDryRunDefaulterHelper, otherwise or when that is null
			 * the identifier of its fields metadata. Configuration errors during lookup are
			 * swallowed so they do not stop the report, and "null" is printed if no identifier is
			 * found.
			 */
			private void writeExceptionReport(Writer writer, String defaulterName, IDefaulterHelper<?, ?> defaulterHelper, Exception exception)
			{
				Object fieldsIdentifier = null;
				if (defaulterHelper instanceof AbstractDryRunDefaulterHelper)
				{
					try
					{
						fieldsIdentifier = ((AbstractDryRunDefaulterHelper) defaulterHelper).getFieldsMetaDataIdentifier();
					}
					catch (BadConfigInfoException e) {}
				}

				if (fieldsIdentifier == null)
				{
					IFieldsMetaData fieldsMetaData = null;
					try
					{
						fieldsMetaData = defaulterHelper.getFieldsMetaData();
					}
					catch (BadConfigInfoException e) {}
					fieldsIdentifier = fieldsMetaData != null ? fieldsMetaData.getIdentifier() : null;
				}

				UtilityFunctions.writeln(writer, "*** " + defaulterName + " (" + fieldsIdentifier + ")");
				UtilityFunctions.writeln(writer, exception.getMessage());
			}
		}
	}
}
