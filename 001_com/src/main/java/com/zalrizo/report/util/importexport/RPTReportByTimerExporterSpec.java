/*
 * Holds the settings for one RPTReportByTimerExporter: which report and level to export, how
 * often, where to write the file and where to upload it. Values come from the setters or from
 * fillWithXMLData, and init then runs validate, which throws on the first missing required
 * setting. Exactly one of formatResource and reportFields may be set. Each setter refuses a
 * non-null value while the other is set, and validate rejects the case where both are null.
 */
package com.zalrizo.report.util.importexport;

import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.net.MalformedURLException;
import java.net.URL;

/** Specification to create {@link RPTReportByTimerExporter}  */
public class RPTReportByTimerExporterSpec {

	//----------------------------------------------------------------------------
	//							Instance variables definition
	//----------------------------------------------------------------------------

	private String reportManagerName;
	private String reportName;
	private String reportLevel;
	private String reportFilter;
	private String[] reportFields;
	
	private String formatResource;
	
	/**
	 * -1 marks the delay and frequency as unset. validate rejects any negative value, but zero
	 * passes.
	 */
	private long delayBeforeFirstExportingInSeconds = -1;
	private long frequencyOfExportingInSeconds = -1;
	
	private String outputLocalResource;
	private URL[] ftpDestinations;
	
	//----------------------------------------------------------------------------
	//							Constructors definition
	//----------------------------------------------------------------------------
	
	public RPTReportByTimerExporterSpec() {
		// Level and filter default to empty strings, so a spec that never sets them passes empty
		// strings to the export rather than null.
		reportLevel = "";
		reportFilter = "";
	}
	
	//----------------------------------------------------------------------------
	//							Functions definition
	//----------------------------------------------------------------------------
	
	public void init() {
		validate();
	}
	
	public long getDelayBeforeFirstExportingInSeconds() {
		return delayBeforeFirstExportingInSeconds;
	}

	public void setDelayBeforeFirstExportingInSeconds(
			long delayBeforeFirstExportingInSeconds) {
		this.delayBeforeFirstExportingInSeconds = delayBeforeFirstExportingInSeconds;
	}

	public String getReportManagerName() {
		return reportManagerName;
	}

	public void setReportManagerName(String reportManagerName) {
		this.reportManagerName = reportManagerName;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public String getFormatResource() {
		return formatResource;
	}

	public void setFormatResource(String formatResource) {
		// Passing null is always allowed; it clears the resource and lets reportFields be set
		// afterwards.
		if (reportFields != null && formatResource != null)
			throw new IllegalArgumentException("Cannot have both parameters 'formatResource' and 'reportFields' at the same time");
		this.formatResource = formatResource;
	}

	public long getFrequencyOfExportingInSeconds() {
		return frequencyOfExportingInSeconds;
	}

	public void setFrequencyOfExportingInSeconds(
			long frequencyOfExportingInSeconds) {
		this.frequencyOfExportingInSeconds = frequencyOfExportingInSeconds;
	}

	public URL[] getFtpDestinations() {
		return ftpDestinations;
	}

	public void setFtpDestinations(URL[] ftpDestinations) throws MalformedURLException {
		this.ftpDestinations = ftpDestinations;
	}

	public String getReportLevel() {
		return reportLevel;
	}

	public void setReportLevel(String reportLevel) {
		this.reportLevel = reportLevel;
	}

	public String getReportFilter() {
		return reportFilter;
	}

	public void setReportFilter(String reportFilter) {
		this.reportFilter = reportFilter;
	}

	public String[] getReportFields() {
		return reportFields;
	}

	public void setReportFields(String[] reportFields) {
		// Same rule as setFormatResource, checked from the other side.
		if (formatResource != null && reportFields != null)
			throw new IllegalArgumentException("Cannot have both parameters 'formatResource' and 'reportFields' at the same time");
		this.reportFields = reportFields;
	}

	public String getOutputLocalResource() {
		return outputLocalResource;
	}

	public void setOutputLocalResource(String outputLocalResource) {
		this.outputLocalResource = outputLocalResource;
	}

	/**
	 * Checks run in a fixed order, and only the first failing one is reported.
	 */
	protected void validate() throws IllegalArgumentException {
		if (reportManagerName == null) 
			throw new IllegalArgumentException("reportManagerName must be defined");
		if (reportName == null) 
			throw new IllegalArgumentException("reportName must be defined");
		if (delayBeforeFirstExportingInSeconds < 0) 
			throw new IllegalArgumentException("delayBeforeFirstExportingInSeconds must be defined");
		if (frequencyOfExportingInSeconds < 0) 
			throw new IllegalArgumentException("frequencyOfExportingInSeconds must be defined");
		if (outputLocalResource == null) 
			throw new IllegalArgumentException("outputLocalResource must be defined");
		if (reportFields == null && formatResource == null) 
			throw new IllegalArgumentException("either formatResource_ or reportFields_ must be defined");
	}

	/**
	 * Includes only the manager, report, level and filter; the exporter puts this text into its
	 * log messages.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder(100);
		sb.append("reportManagerName_ = ");
		sb.append(reportManagerName);
		sb.append(" reportName_ = ");
		sb.append(reportName);
		sb.append(" reportLevel_ = ");
		sb.append(reportLevel);
		sb.append(" reportFilter_ = ");
		sb.append(reportFilter);
		return sb.toString();
	}

	public void fillWithXMLData(XMLData data) {
		this.setReportManagerName(data.getAttributeStringValue("p:reportManagerName"));
		this.setReportName(data.getAttributeStringValue("p:reportName"));
		this.setReportLevel(data.getAttributeStringValue("p:reportLevel"));
		this.setReportFilter(data.getAttributeStringValue("p:reportFilter"));
		// formatResource is set before reportFields, so a document with both attributes makes
		// setReportFields throw IllegalArgumentException.
		this.setFormatResource(data.getAttributeStringValue("p:formatResource"));
		String f = data.getAttributeStringValue("p:reportFields");
		if (f != null)
			this.setReportFields(UtilityFunctions.getTokens(f, ","));
		// Delay or frequency text that Long.valueOf cannot parse throws NumberFormatException out
		// of this method.
		this.setDelayBeforeFirstExportingInSeconds(Long.valueOf(
				data.getAttributeStringValue("p:delayBeforeFirstExportingInSeconds")).longValue());
		this.setFrequencyOfExportingInSeconds(Long.valueOf(
				data.getAttributeStringValue("p:frequencyOfExportingInSeconds")).longValue());
		this.setOutputLocalResource(data.getAttributeStringValue("p:outputLocalResource"));
		data.getDocumentPart("list");
		data.getDocumentPartsByTagName("list");
	}
	
}
