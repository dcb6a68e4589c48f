/*
 * Command handler that keeps its own command name, aliases and description alongside the option
 * set it parses. It reports its help text as the stored description followed by the usage
 * generated from those options.
 */
package com.zalrizo.util;

import org.apache.commons.cli.Options;

public abstract class AbstractAutonomicOptionCmdHandler extends AbstractOptionCmdHandler implements IAutonomicCmdHandler {
	private String command, description;
	private String[] commandAliases;
	
	
	public AbstractAutonomicOptionCmdHandler(
			final Options options, 
			final String command, 
			final String description, 
			final String... commandAliases) {
		super(options);
		this.command = command;
		this.description = description;
		this.commandAliases = commandAliases;
	}
	
	@Override
	public String getCommand() {
		return command;
	}

	@Override
	public String getDescription() {
		return description + "\n" + getUsage();
	}

	@Override
	public String[] getCommandAliases() {
		return commandAliases;
	}
}
