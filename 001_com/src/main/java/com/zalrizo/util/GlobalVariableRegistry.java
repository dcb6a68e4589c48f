/*
 * Holds a process-wide map of named string variables, with per-name listeners and wildcard
 * templates that supply values for names lacking their own entry. getVariable resolves a name from
 * the map, then the first matching template in insertion order, then a JVM system property, and
 * caches whatever it finds. setVariable notifies the name's listeners only when the stored value
 * changes, and addListener immediately hands a new listener the current value. On first use the
 * singleton may load variables and templates from an XML file named by a system property. It also
 * hands a "globalVariable" debug command, with set, remove and get subcommands, to system
 * initialization.
 */
package com.zalrizo.util;

import com.zalrizo.util.xml.XMLData;

import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

public class GlobalVariableRegistry
{
	/**
	 * Read once when the class loads; when the property is absent, no configuration file is
	 * loaded.
	 */
	static private final String configurationPath = System.getProperty("GlobalVariableRegistry.Configuration");
	static private GlobalVariableRegistry instance = null;

	private Map<String, String> variables = new HashMap<String, String>();
	private Map<String, ArrayList<IGlobalVariableListener>> listeners = new HashMap<String, ArrayList<IGlobalVariableListener>>();
	/**
	 * Insertion order decides which template wins in getVariable when several templates match a
	 * name.
	 */
	private Map<String, String> templates = new LinkedHashMap<String, String>();

	/**
	 * The debug command is passed to GlobalSystem.registerInitializer rather than registered
	 * directly here.
	 */
	static public synchronized GlobalVariableRegistry getInstance() {
		if (instance == null) {
			instance = new GlobalVariableRegistry();

			if (configurationPath != null) {
				instance.loadConfiguration(new XMLData(configurationPath));
			}

			// register the variable change debug command on system initialization
			GlobalSystem.registerInitializer(() -> DebugGroupCmdHandler.getDefaultInstance()
					.registerCmdHandler(new SetGlobalVariableCmd()));
		}
		return instance;
	}

	static private class SetGlobalVariableCmd extends AutonomicCmdGroupHandler {
		public SetGlobalVariableCmd() {
			super("globalVariable", "Manage global variables.", new String[]{"gv"});
			registerCmdHandler(new SetCmdHandler());
			registerCmdHandler(new RemoveCmdHandler());
			registerCmdHandler(new GetCmdHandler());
		}

		static private class SetCmdHandler extends AbstractAutonomicOptionCmdHandler {
			static private final Options options;

			static {
				AbstractOptionCmdHandler.OptionsWithArgument argument = new AbstractOptionCmdHandler.OptionsWithArgument("<name|template> <value>");
				OptionBuilder.withLongOpt("persistent");
				OptionBuilder.withDescription("To apply template to all variables registered later");
				options = argument.addOption(OptionBuilder.create("p"));
			}

			public SetCmdHandler() {
				super(options, "set", "Sets one/several global variables");
			}

			/**
			 * Expects exactly two arguments and otherwise prints usage and returns -1. With -p and
			 * a template name, the template is also stored, so names read later without their own
			 * value resolve to it.
			 */
			@Override
			protected int commandEnteredImpl(Writer out, String cmdName, CommandLine cmdLine) {
				String[] args = cmdLine.getArgs();
				boolean persistent = cmdLine.hasOption("p");
				if (args.length != 2) {
					UtilityFunctions.writeln(out, getUsage());
					return -1;
				}
				GlobalVariableRegistry globalRegistry = GlobalVariableRegistry.getInstance();
				// Holding the registry lock makes the match-and-set sequence one unit with respect
				// to the registry's synchronized methods.
				synchronized (globalRegistry) {
					setMatchingVariables(out, globalRegistry, args[0], args[1], persistent);
				}
				return 0;
			}
		}

		static private class RemoveCmdHandler extends AbstractAutonomicOptionCmdHandler {
			static private final Options options = new AbstractOptionCmdHandler.OptionsWithArgument("<name|template>");

			public RemoveCmdHandler() {
				super(options, "remove", "Removes one/several global variables");
			}

			/**
			 * Removal is setting the value to null. A stored template is kept, so a later
			 * getVariable may refill the removed name from a template or a system property.
			 */
			@Override
			protected int commandEnteredImpl(Writer out, String cmdName, CommandLine cmdLine) {
				String[] args = cmdLine.getArgs();
				if (args.length != 1) {
					UtilityFunctions.writeln(out, getUsage());
					return -1;
				}
				GlobalVariableRegistry globalRegistry = GlobalVariableRegistry.getInstance();
				synchronized (globalRegistry) {
					setMatchingVariables(out, globalRegistry, args[0], null, false);
				}
				return 0;
			}
		}

		static private class GetCmdHandler extends AbstractAutonomicOptionCmdHandler {
			static private final Options options = new AbstractOptionCmdHandler.OptionsWithArgument("<name|template>");

			public GetCmdHandler() {
				super(options, "get", "Prints value of one/several global variables", "list");
			}

			/**
			 * Printing goes through getVariable, so reading an unset name can cache a template or
			 * system-property value into the map.
			 */
			@Override
			protected int commandEnteredImpl(Writer out, String cmdName, CommandLine cmdLine) {
				String[] args = cmdLine.getArgs();
				if (args.length != 1) {
					UtilityFunctions.writeln(out, getUsage());
					return -1;
				}
				String name = args[0];
				boolean isTemplate = UtilityFunctions.isTemplateString(name);
				GlobalVariableRegistry globalRegistry = GlobalVariableRegistry.getInstance();
				synchronized (globalRegistry) {
					if (!isTemplate) {
						printVariable(out, globalRegistry, name);
					}
					else {
						// Candidates are names known by value or by listener, sorted. A template
						// therefore matches only names already known, not every name it could
						// describe.
						TreeSet<String> variables = listVariableNames(globalRegistry);
						boolean matched = false;
						for (String variable : variables) {
							if (UtilityFunctions.isStringLike(variable, name)) {
								matched = true;
								printVariable(out, globalRegistry, variable);
							}
						}
						if (!matched) {
							UtilityFunctions.writeln(out, "Nothing matched \"" + name + "\".");
						}
					}
				}
				return 0;
			}
		}

		/**
		 * Union of names with stored values and names with listeners. A listened name with no
		 * resolvable value is included and prints as "name=null".
		 */
		static private TreeSet<String> listVariableNames(GlobalVariableRegistry registry) {
			TreeSet<String> variables = new TreeSet<String>();
			variables.addAll(registry.variables.keySet());
			variables.addAll(registry.listeners.keySet());
			return variables;
		}

		/**
		 * A plain name is set directly even if unknown. With the persistent flag, a template is
		 * stored before matching, and it stays stored even when nothing matches.
		 */
		static private void setMatchingVariables(Writer out, GlobalVariableRegistry registry, String name, String value, boolean persistent) {
			if (!UtilityFunctions.isTemplateString(name)) {
				setVariableAndWarn(out, registry, name, value);
			}
			else {
				if (persistent) {
					registry.templates.put(name, value);
				}
				TreeSet<String> variables = listVariableNames(registry);
				boolean matched = false;
				for (String variable : variables) {
					if (UtilityFunctions.isStringLike(variable, name)) {
						matched = true;
						setVariableAndWarn(out, registry, variable, value);
						printVariable(out, registry, variable);
					}
				}
				if (!matched) {
					UtilityFunctions.writeln(out, "Nothing matched \"" + name + "\".");
				}
			}
		}

		/**
		 * Sets first, then warns when the name has no listener, since no one will react to the
		 * change.
		 */
		static private void setVariableAndWarn(Writer out, GlobalVariableRegistry registry, String name, String value) {
			registry.setVariable(name, value);
			if (registry.listeners.get(name) == null || registry.listeners.get(name).size() == 0) {
				UtilityFunctions.writeln(out, "Warning: variable \"" + name + "\" is not listened.");
			}
		}

		static private void printVariable(Writer out, GlobalVariableRegistry registry, String var) {
			UtilityFunctions.writeln(out, var + '=' + registry.getVariable(var));
			if (registry.listeners.get(var) == null || registry.listeners.get(var).size() == 0) {
				UtilityFunctions.writeln(out, "Variable \"" + var + "\" is not listened.");
			}
		}
	}

	private GlobalVariableRegistry() {
	}

	public interface IGlobalVariableListener
	{
		public void onEvent(GlobalVariableEvent event);
	}

	static public class GlobalVariableEvent
	{
		private String eventName;
		private String eventValue;

		private GlobalVariableEvent(String eventName, String eventValue) {
			this.eventName = eventName;
			this.eventValue = eventValue;
		}

		public String getName() {
			return eventName;
		}

		public String getValue() {
			return eventValue;
		}
	}

	/**
	 * An element with a name attribute sets that variable directly; any other element is stored as
	 * a template keyed by its template attribute.
	 */
	private synchronized void loadConfiguration(XMLData configData) {
		for (XMLData data : configData.getChildrenByTagName("Variable")) {
			String name = data.getAttributeStringValue("name", null);
			String template = data.getAttributeStringValue("template", null);
			String value = data.getAttributeStringValue("value");
			if (name != null) {
				variables.put(name, value);
			}
			else {
				templates.put(template, value);
			}
		}
	}

	/**
	 * The listener is called at once, while the lock is held, with the value resolved through
	 * getVariable. Adding the same listener twice makes it fire twice per change.
	 */
	public synchronized void addListener(String var, IGlobalVariableListener listener) {
		ArrayList<IGlobalVariableListener> vs = listeners.get(var);
		if (vs == null) {
			vs = new ArrayList<IGlobalVariableListener>();
			listeners.put(var, vs);
		}
		vs.add(listener);
		listener.onEvent(new GlobalVariableEvent(var, getVariable(var)));
	}

	/**
	 * Removes one occurrence of the listener and drops the name's list once it is empty. The get
	 * and set commands then no longer know the name unless it also has a value.
	 */
	public synchronized void removeListener(String var, IGlobalVariableListener listener) {
		ArrayList<IGlobalVariableListener> vs = listeners.get(var);
		if (vs != null && vs.remove(listener) && vs.size() == 0) {
			listeners.remove(var);
		}
	}

	/**
	 * A null value removes the entry. Listeners run only when UtilityFunctions.eq reports that the
	 * old and new values differ. The old value is the stored entry, not a template or property
	 * value, so setting an uncached name still notifies. Iterating over a copy lets listeners add
	 * or remove listeners during the callback.
	 */
	public synchronized void setVariable(String var, String value) {
		String previousValue;
		if (value != null) {
			previousValue = variables.put(var, value);
		}
		else {
			previousValue = variables.remove(var);
		}
		if (!UtilityFunctions.eq(previousValue, value)) {
			ArrayList<IGlobalVariableListener> vs = listeners.get(var);
			if (vs != null && vs.size() > 0) {
				GlobalVariableEvent event = new GlobalVariableEvent(var, value);
				for (IGlobalVariableListener listener : new ArrayList<IGlobalVariableListener>(vs)) {
					listener.onEvent(event);
				}
			}
		}
	}

	/**
	 * Any value found through a template or a system property is stored, so later template or
	 * property changes no longer affect this name until it is removed. A null result is not
	 * cached.
	 */
	public synchronized String getVariable(String name) {
		String value = variables.get(name);
		if (value == null) {
			for (String template : templates.keySet()) {
				if (UtilityFunctions.isStringLike(name, template)) {
					value = templates.get(template);
					break;
				}
			}
			if (value == null) {
				value = System.getProperty(name);
			}
			if (value != null) {
				variables.put(name, value);
			}
		}
		return value;
	}
}
