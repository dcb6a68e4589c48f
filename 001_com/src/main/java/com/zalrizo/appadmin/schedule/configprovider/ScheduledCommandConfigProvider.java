/*
 * Holds the settings of one scheduled command, either built in memory from a command string or
 * read from XML. The XML constructor takes the ScheduledCommand part of the given element and
 * reads the command and task name attributes and the scheduler settings from it. The operator
 * handle comes from the given element itself. save writes back through that part.
 */
package com.zalrizo.appadmin.schedule.configprovider;

import com.zalrizo.util.configprovider.ISchedulerConfigProvider;
import com.zalrizo.util.configprovider.SchedulerConfigProvider;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDataPathElement;

public class ScheduledCommandConfigProvider implements IScheduledCommandConfigProvider {

	/**
	 * Only the command is set here, so task name and operator handle stay null, and with no XML
	 * part held, save has nothing to write.
	 */
	public ScheduledCommandConfigProvider(String command) {
		schedulerConfigProvider_ = new SchedulerConfigProvider();
		command_ = command;
	}

	public ScheduledCommandConfigProvider(XMLData parent) {
		commandElement_ = parent.getDocumentPart(new XMLDataPathElement(CFG_SCHEDULED_COMMAND));
		command_ = commandElement_.getAttributeStringValue(CFG_COMMAND);
		taskName_ = commandElement_.getAttributeStringValue(CFG_TASK_NAME);
		operatorHandle_ = parent.getAttributeStringValue(CFG_OPERATOR_HANDLE);
		
		schedulerConfigProvider_ = new SchedulerConfigProvider(commandElement_);
	}
	
	public void save() {
		if (commandElement_ != null) {
			commandElement_.save();
		}
	}
	

	public String getCommand() {return command_;}
	public String getTaskName() {return taskName_;}
	public String getComponentOperatorHandle() {return operatorHandle_;}
	public ISchedulerConfigProvider getSchedulercofigProvider() {return schedulerConfigProvider_;}

	private ISchedulerConfigProvider schedulerConfigProvider_ = null;
	private String command_ = null;
	private String taskName_ = null;
	private String operatorHandle_ = null;
	private XMLData commandElement_ = null;
	
	public static final String CFG_SCHEDULED_COMMAND = "ScheduledCommand";
	public static final String CFG_COMMAND = "command";
	public static final String CFG_TASK_NAME = "taskName";
	public static final String CFG_OPERATOR_HANDLE = "operatorHandle";
}
