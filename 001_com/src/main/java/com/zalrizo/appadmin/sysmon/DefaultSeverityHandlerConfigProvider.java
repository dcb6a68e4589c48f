/*
 * Reads the settings of one severity level from the attributes of an XML element: its id, the name
 * of the command resource, and comma-separated lists of critical component handles and system
 * alert IDs.
 */
package com.zalrizo.appadmin.sysmon;

import com.zalrizo.util.xml.XMLData;

import java.util.Arrays;

public class DefaultSeverityHandlerConfigProvider{
	public DefaultSeverityHandlerConfigProvider(XMLData parent) {
		commandResource_ = parent.getAttributeStringValue(COMMAND_RESOURCE_KEY, null);
		// Each array read passes null as its default, and callers treat a null array the same as
		// an empty one before subscribing.
		componentList_ = parent.getAttributeArrayValue(CRITICAL_COMPONENT_LIST_KEY, ",", true, (String[])null);
		systemAlerts_ = parent.getAttributeArrayValue(CRITICAL_SYSTEM_ALERTS_KEY, ",", true, (String[])null);
		severity_ = parent.getAttributeStringValue(ID_KEY, null);
	}
	public String[] getComponentList() {
		return	componentList_;
	}
	public String getCommandResource() {
		return commandResource_;
	}
	public String getSeverity() {
		return severity_;
	}
	public String[] getSystemAlerts() {
		return systemAlerts_;
	}
	/**
	 * Arrays.toString prints a null array as the word null, so unset lists still show in the
	 * output.
	 */
	public String toString() {
		return "[ " +
				"severity: " + getSeverity() +
				", criticalSystemAlerts: " + Arrays.toString(getSystemAlerts()) +
				", criticalComponentList: " + Arrays.toString(getComponentList()) +
				", commandResource: " + getCommandResource() +
				" ]";
	}
	
	private String[]	componentList_;
	private String[] 	systemAlerts_;
	private String		commandResource_;
	private String 		severity_;

	private static final String COMMAND_RESOURCE_KEY = "onSevereSystemErrorCommandResource";
	private static final String CRITICAL_CONNECTION_LIST_KEY = "criticalConnectionList";
	private static final String CRITICAL_COMPONENT_LIST_KEY = "criticalComponentList";
	private static final String CRITICAL_SYSTEM_ALERTS_KEY = "criticalSystemAlerts";
	private static final String ID_KEY = "id";
}
