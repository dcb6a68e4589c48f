/*
 * Creates one broker simulator per connection name, subscribes each to the engine proxy, and
 * exposes their custom order processors as console commands. Each simulator is initialized, and
 * its processors are registered in one shared command handler. That handler routes an entered
 * command to the processor of the connection named in the command's first argument. The handler is
 * created lazily, so no commands exist when no simulator offers processors.
 */
package com.zalrizo.eltrader.engine.test;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.test.IELTBrokerSimulator.ICustomOrderProcessor;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class ELTBrokerSimulatorsContainer {
	
	public static final String CFG_BROKER_SIMULATOR = "BrokerSimulator";
	
	/**
	 * Maps each command or alias to a second map of connection name to processor; an alias shares
	 * its command's inner map.
	 */
	public static class BrokerSimulatorCmdHandler implements ICmdHandler {
		
		private final Map<String, Map<String, ICustomOrderProcessor>> processorsByCommand = new HashMap<String, Map<String,ICustomOrderProcessor>>();
		
		public void register(String name, ICustomOrderProcessor processor) {
			String command = processor.getCommand();
			Map<String, ICustomOrderProcessor> processors = processorsByCommand.get(command);
			// The interpreter learns a command only once, from its first processor, so aliases
			// declared by later processors with that same command are not added.
			if (processors == null) {
				processors = new HashMap<String, ICustomOrderProcessor>();
				processorsByCommand.put(command, processors);
				String[] commandAliases = processor.getCommandAliases();
				if (null != commandAliases && 0 < commandAliases.length)
					for (String alias : commandAliases)
						processorsByCommand.put(alias, processors);
				GlobalSystem.getCmdInterpreter().registerCmdHandler(
						command, this, processor.getDescription(), commandAliases);
			}
			// A repeated connection name for the same command replaces the earlier processor.
			processors.put(name, processor);
		}

		@Override
		public int commandEntered(Writer writer, String name, String[] args) throws IllegalArgumentException {
			try {
				// args[0] selects the processor, e.g. 'cmd conn1 x' picks the one registered for
				// conn1; the full array, connection name included, is passed on.
				if (null == args || 0 == args.length) {
					UtilityFunctions.writeln(writer, "Connection name should be specified for " + name);
					return 0;
				}
				String connectionName = args[0];
				Map<String, ICustomOrderProcessor> map = processorsByCommand.get(name);
				if (null != map) {
					ICustomOrderProcessor processor = map.get(connectionName);
					if (null != processor)
						processor.commandEntered(writer, name, args);
					else
						UtilityFunctions.writeln(writer, "Connection name is invalid for command " + name);
				} else
					UtilityFunctions.writeln(writer, "Unknown command " + name);
			} catch (Exception e) {
				// Failures print to the console writer rather than propagating; every path returns
				// 0.
				e.printStackTrace(new PrintWriter(writer, true));
			}
			return 0;
		}
		
	}

	private BrokerSimulatorCmdHandler cmdHandler;
	
	public ELTBrokerSimulatorsContainer(String[] connectionNames, XMLData moduleData) {
		IELTBrokerSimulator[] brokerSimulators = new IELTBrokerSimulator[connectionNames.length];
		String className = moduleData.getAttributeStringValue("implementationClass", null);
		if (null != className)
			ELTSystem.getLogFacility().info().write("Broker simulator implementation: " + className);
		// Each name is handled on its own, so a failure for one name does not stop the rest.
		for (int i = connectionNames.length-1; i >= 0; i--) {
			if (null != className) {
				try {
					brokerSimulators[i] = (IELTBrokerSimulator) UtilityFunctions.createInstance(className);
				} catch (Throwable err) {
					ELTSystem.getLogFacility().error().write("Cannot instantiate simulator of class [" + className + "] defaulting to ELTBrokerSimulator");
					ELTSystem.getLogFacility().error().write(err);
				}
			}
			if (null == brokerSimulators[i])
				brokerSimulators[i] = new ELTBrokerSimulator();
			initializeBrokerSimulator(brokerSimulators[i], connectionNames[i], moduleData);
			// Subscribes for application messages on this simulator's connection only, not
			// directly; a failed subscription is only logged.
			XMLData moduleParams = new XMLData();
			moduleParams.setAttributeValue("connectionNames", connectionNames[i]);
			moduleParams.setAttributeValue("subscribeForAppMsgs", true);
			moduleParams.setAttributeValue("subscribeDirectly", false);
			try {
				ELTSystem.getEngineProxy().subscribe(UserTicket.getSystemTicket(), brokerSimulators[i], moduleParams);
			} catch (Exception xc) {
				ELTSystem.getLogFacility().error().write(xc);
			}
		}
	}
	
	protected void initializeBrokerSimulator(IELTBrokerSimulator simulator, String connectionName, XMLData moduleData) {
		simulator.initialize(connectionName, moduleData);
		ICustomOrderProcessor[] customOrderProcessors = simulator.getCustomOrderProcessors();
		if (null != customOrderProcessors && 0 < customOrderProcessors.length)
			for (ICustomOrderProcessor customOrderProcessor : customOrderProcessors)
				getAndInitializeCmdHandlerIfNecessary().register(connectionName, customOrderProcessor);
	}
	
	/**
	 * Synchronized so that all simulators share one handler instance.
	 */
	protected synchronized BrokerSimulatorCmdHandler getAndInitializeCmdHandlerIfNecessary() {
		if (null == cmdHandler)
			cmdHandler = new BrokerSimulatorCmdHandler();
		return cmdHandler;
	}
	
}
