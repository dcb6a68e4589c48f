/*
 * Holds one serializable external-tool entry: a display title, an optional action command, a
 * command line and an enabled flag, with getters and setters. An entry whose title equals
 * SEPARATOR_TEXT stands for a separator rather than a runnable tool.
 */
package com.zalrizo.util.externaltools;

import java.io.Serializable;

public class ExternalToolInfo implements Serializable {
	private static final long serialVersionUID = 847620292944184895L;

	private String       title;
	private String       actionCommand = null;
	private String       commandLine;
	private Boolean      enabled;

	/**
	 * This title marks an entry as a separator; the no-argument constructor and
	 * XMLExternalToolInfoConverter both depend on it.
	 */
	public static final String SEPARATOR_TEXT = "";

	public ExternalToolInfo() {
			this(SEPARATOR_TEXT, null, false);
	}

	public ExternalToolInfo(String title, String commandLine, boolean enabled) {
		this(title, null, commandLine, enabled);
	}

	public ExternalToolInfo(String title, String actionCommand, String commandLine, boolean enabled) {
		this.title = title;
		this.actionCommand = actionCommand;
		this.commandLine = commandLine;
		this.enabled = new Boolean(enabled);
	}

	public String getTitle() {
		return title;
	}

	public String getActionCommand() {
		return actionCommand;
	}

	public String getCommandLine() {
		return commandLine;
	}

	public boolean isEnabled() {
		// Treats a null flag as disabled.
		return enabled != null ? enabled.booleanValue() : false;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setActionCommand(String actionCommand) {
		this.actionCommand = actionCommand;
	}

	public void setCommandLine(String commandLine) {
		this.commandLine = commandLine;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = new Boolean(enabled);
	}

}
