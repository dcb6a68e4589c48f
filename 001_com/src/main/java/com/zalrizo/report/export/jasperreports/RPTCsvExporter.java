/*
 * Writes reports as CSV through the JasperReports CSV exporter. Each page is first reshaped with
 * the grid export settings, and every cell's text is escaped.
 */
package com.zalrizo.report.export.jasperreports;

import com.zalrizo.report.export.IRPTGridExportParameters;

import java.io.IOException;
import java.util.List;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRCsvExporter;

/**
 * Exports a report to CSV format.
 */
class RPTCsvExporter extends JRCsvExporter
{
	private final IRPTGridExportParameters gridExportParameters;

	public RPTCsvExporter(IRPTGridExportParameters gridExportParameters)
	{
		super();
		this.gridExportParameters = gridExportParameters;
	}
	
	protected String prepareText(String text)
	{
		// Escaping runs on the result of the parent's own text preparation.
		return RPTGridPageReformatter.escapeString(super.prepareText(text));
	}
	
	@Override
	protected void exportReportToWriter() throws JRException, IOException
	{
		// get JasperPrint list from protected variable inside parent
		List jasperPrintList = this.jasperPrintList;

		// Pages are reformatted in place before the parent writes them, and the step is skipped
		// when no prints are loaded.
		if(this.jasperPrintList != null && this.jasperPrintList.size() > 0)
		{
			RPTGridPageReformatter.reformatJasperPrint(gridExportParameters, (JasperPrint[])jasperPrintList.toArray(new JasperPrint[0]));
		}
			
		super.exportReportToWriter();
	}

}
