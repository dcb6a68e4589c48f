/*
 * Abstract base that stores an IAutonomicCmdHandler's command name, description and aliases,
 * leaving all other behaviour to subclasses.
 */
package com.zalrizo.util;

public abstract class AutonomicCmdHandler implements IAutonomicCmdHandler {
	
	private String command;
	private String description;
	private String[] commandAliases;
	
	/**
	 * Called with no aliases, the varargs parameter gives an empty array, not null.
	 */
	public AutonomicCmdHandler(String command, String description, String... commandAliases) {
		this.command = command;
		this.description = description;
		this.commandAliases = commandAliases;
	}
	
	@Override
	public String getCommand() {
		return this.command;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public String[] getCommandAliases() {
		return commandAliases;
	}
	
}
