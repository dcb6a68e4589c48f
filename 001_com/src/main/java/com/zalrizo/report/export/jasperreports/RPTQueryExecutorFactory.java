/*
 * Supplies JasperReports with the query executer used when a dataset is filled, passing the
 * dataset and its parameter map straight to RPTQueryExecuter.
 */
package com.zalrizo.report.export.jasperreports;

import java.util.Map;

import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.query.JRQueryExecuter;
import net.sf.jasperreports.engine.query.JRQueryExecuterFactory;

public class RPTQueryExecutorFactory implements JRQueryExecuterFactory {
	public static final String JASPER_REPORT_ENVIRONMENT_PARAMETER = "JASPER_REPORT_ENVIRONMENT_PARAMETER";

	/**
	 * Name/class pair that declares the report environment object as a built-in parameter of type
	 * RPTExportJasperReportEnvironment.
	 */
	private static final Object[] builtinParameters=new Object[]{JASPER_REPORT_ENVIRONMENT_PARAMETER,RPTExportJasperReportEnvironment.class};
	
	public JRQueryExecuter createQueryExecuter(JRDataset dataset, Map parameters)
			throws JRException {
		return new RPTQueryExecuter(dataset,parameters);
	}

	public Object[] getBuiltinParameters() {
		return builtinParameters;
	}

	/**
	 * Accepts every parameter class name.
	 */
	public boolean supportsQueryParameterType(String className) {
		return true;
	}
}
