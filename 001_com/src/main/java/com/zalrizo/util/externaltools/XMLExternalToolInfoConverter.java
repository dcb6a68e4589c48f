/*
 * Maps one ExternalToolInfo to a single XML element and back. Writing emits a bare Separator
 * element for separator entries and otherwise an ExternalTool element with name, commandLine and
 * enabled attributes, plus ActionCommandKey only when set. Reading ignores the element name and
 * decides by the name attribute alone: without that attribute the result is a separator, so a
 * written Separator reads back as one.
 */
package com.zalrizo.util.externaltools;

import com.zalrizo.util.BadResourceException;
import com.zalrizo.util.xml.XMLData;

public class XMLExternalToolInfoConverter implements IExternalToolInfoConverter {

	protected static final String EXTERNAL_TOOL_ELEMENT = "ExternalTool";
	protected static final String SEPARATOR_ELEMENT = "Separator";
	protected static final String NAME_ATTRIBUTE = "name";
	protected static final String ACTION_COMMAND_ATTRIBUTE = "ActionCommandKey";
	protected static final String COMMAND_LINE_ATTRIBUTE = "commandLine";
	protected static final String ENABLED_ATTRIBUTE = "enabled";


	public String convert(ExternalToolInfo externalToolInfo) {
		XMLData xmlData = new XMLData();
		// Requires a non-null title, since equals is called on it.
		if (externalToolInfo.getTitle().equals(ExternalToolInfo.SEPARATOR_TEXT)) {
			xmlData.setDocumentRoot(xmlData.createNewElement(SEPARATOR_ELEMENT));
		} else {
			xmlData.setDocumentRoot(xmlData.createNewElement(EXTERNAL_TOOL_ELEMENT));
			xmlData.setAttributeValue(NAME_ATTRIBUTE, externalToolInfo.getTitle());
			if (externalToolInfo.getActionCommand() != null)
				xmlData.setAttributeValue(ACTION_COMMAND_ATTRIBUTE, externalToolInfo.getActionCommand());
			xmlData.setAttributeValue(COMMAND_LINE_ATTRIBUTE, externalToolInfo.getCommandLine());
			xmlData.setAttributeValue(ENABLED_ATTRIBUTE, externalToolInfo.isEnabled());
		}
		return xmlData.stringValue();
	}


	public ExternalToolInfo convert(String xmlString) throws BadResourceException {
		XMLData xmlData = XMLData.valueOf(xmlString);
		String title = xmlData.getAttributeStringValue(NAME_ATTRIBUTE, "");
		ExternalToolInfo externalToolInfo;
		if (!title.equals("")) {
			String actionCommand = xmlData.getAttributeStringValue(ACTION_COMMAND_ATTRIBUTE, null);
			String commandLine = xmlData.getAttributeStringValue(COMMAND_LINE_ATTRIBUTE, "");
			// Missing attributes default to no action command, an empty command line and enabled.
			boolean enabled = xmlData.getAttributeBooleanValue(ENABLED_ATTRIBUTE, true);
			externalToolInfo = new ExternalToolInfo(title, actionCommand, commandLine, enabled);
		} else {
			externalToolInfo = new ExternalToolInfo();
		}
		return externalToolInfo;
	}

}
