/*
 * Holds the provider name, command ID and error text of a failed provider command, and renders
 * them as one readable line.
 */
package com.zalrizo.recorddata;

import java.io.Serializable;

/** Encapsulates information about an error when trying to execute a provider specific command */
public class RDProviderCommandError implements Serializable {
	private static final long serialVersionUID = 1L;
	protected String providerName_;
	protected String commandID_;
	protected String errorText_;
	
	public RDProviderCommandError(String provName, String cmdID, String errorText) {
		providerName_ = provName;
		commandID_ = cmdID;
		errorText_ = errorText;
	}
	
	public String getCommandID() { return commandID_; }
	public String getErrorText() { return errorText_; }
	public String getProviderName() { return providerName_; }
	
	/**
	 * Joins the non-empty parts; for example "Provider: P, Error: timeout" when the command ID is
	 * null. When all three parts are empty it returns "Unknown provider error".
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		appendPart(sb, providerName_, "Provider: ");
		appendPart(sb, commandID_, "Command ID: ");
		appendPart(sb, errorText_, "Error: ");
		
		if (sb.length() == 0) {
			sb.append("Unknown provider error");
		}
		
		return sb.toString();
	}
	
	/**
	 * Skips null and empty parts, and puts the ", " separator only before the second and later
	 * parts.
	 */
	private void appendPart(StringBuffer sb, String part, String description) {
		if (part != null && part.length() > 0) {
			if (sb.length() > 0) sb.append(", ");
			sb.append(description).append(part);
		}
	}
}
