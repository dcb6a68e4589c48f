package com.zalrizo.report.config;

import com.zalrizo.report.IRPTReportInfo;
import com.zalrizo.report.RPTConfigurationException;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.specconverters.RPTCannotConvertSpecException;
import com.zalrizo.util.IEntityLoader;
import com.zalrizo.util.resourceloader.IDataResourceLoader;

/**
This interface provides the required methods for loading and saving a
rptreport info structure
 
 
 */

public interface IRPTReportInfoLoader<ReportInfoContentType> extends IEntityLoader {


	/**
	 * Resource type passed to workspace loaders when locating a report info resource.
	 */
	static final String WORKSPACE_RESOURCE_TYPE = "report info";

	static final String REPORT_SPEC_EXTENSION = "reportspec";


	/**
	Load the entire report info structure
	@param reportSpecName the name of the file
	@return the structure contained the requested file
	 */
	public IRPTReportInfo loadReportInfo(String reportSpecName)
			throws RPTException;

	/**
	 * Loads through the given data resource loader; an implementation may bypass the loader when
	 * the name is an absolute path.
	 */
	public IRPTReportInfo loadReportInfo(IDataResourceLoader<ReportInfoContentType> loader, String reportSpecName) throws RPTException;

	/**
	Saves an entire report info structure
	@param reportInfo the report info structure.
	@param reportSpecName the name of the file of the spec
	 */
	void saveReportInfo(IRPTReportInfo reportInfo,
			String reportSpecName) throws RPTConfigurationException, RPTCannotConvertSpecException;

	/**
	 * Returns whatever identifier the loader reports for the saved resource; the name-only variant
	 * returns nothing.
	 */
	String saveReportInfo(IDataResourceLoader<ReportInfoContentType> loader, IRPTReportInfo repinfo, String fileName) throws RPTConfigurationException, RPTCannotConvertSpecException;
}
