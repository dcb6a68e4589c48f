/*
 * Adds to CmdGroupHandler a fixed command name, description and alias array, set once in the
 * constructor and returned unchanged for IAutonomicCmdHandler.
 */
package com.zalrizo.util;

public class AutonomicCmdGroupHandler extends CmdGroupHandler implements IAutonomicCmdHandler {

	private String command;
	private String description;
	private String[] commandAliases;
	
	public AutonomicCmdGroupHandler(String command, String description,
			String[] commandAliases) {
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

	/**
	 * Returns the constructor's array itself, so changes made by a caller show here.
	 */
	@Override
	public String[] getCommandAliases() {
		return this.commandAliases;
	}

}
