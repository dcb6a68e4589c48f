package com.zalrizo.report.export;

import java.util.Map;

/**
 * Implements execution of export template.
 */
public interface IRPTExportTemplateExecutor
{
	/**
	 * Executes export template.
	 * Method processes parameters and sends result of execution to output resource.
	 * Parameters is a map, where keys are strings, that represents names of parameters, and values are objects.
	 * outputResourceName defines output resource name.
	 * 
	 * @param parameters a map of parameters, passed to execution.
	 * @param outputResourceName a string that defines output resource name.
	 * @throws RPTExportException if any error occured during execution.
	 */
	public abstract void execute(Map parameters, String outputResourceName) throws RPTExportException;
}
