/*
 * Factory that JasperReports asks for query executers; it returns a new RPTListQueryExecuter for
 * every dataset, accepts any parameter type and declares one built-in parameter.
 */
package com.zalrizo.report.export.jasperreports;

import java.util.Map;

import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.query.JRQueryExecuter;
import net.sf.jasperreports.engine.query.JRQueryExecuterFactory;

public class RPTListQueryExecutorFactory implements JRQueryExecuterFactory {

	public static final String JASPER_REPORT_ENVIRONMENT_PARAMETER = "JASPER_REPORT_ENVIRONMENT_PARAMETER";
	
	/**
	 * Flat name/class pairs: the environment parameter name followed by its expected type.
	 */
	private static final Object[] builtinParameters = new Object[]{
		JASPER_REPORT_ENVIRONMENT_PARAMETER, RPTExportJasperReportEnvironment.class
	}; 
	
	public JRQueryExecuter createQueryExecuter(JRDataset dataset, Map paramsMap) throws JRException {
		return new RPTListQueryExecuter(dataset, paramsMap);
	}

	public Object[] getBuiltinParameters() {
		return builtinParameters;
	}

	public boolean supportsQueryParameterType(String paramClass) {
		return true;
	}

}
