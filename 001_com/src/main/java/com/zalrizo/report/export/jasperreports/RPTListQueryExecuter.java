/*
 * Query executer whose query text, after parameter substitution, is XML that createDatasource
 * parses into an RPTListDataSource.
 */
package com.zalrizo.report.export.jasperreports;

import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;

import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.query.JRAbstractQueryExecuter;

public class RPTListQueryExecuter extends JRAbstractQueryExecuter {

	public RPTListQueryExecuter(JRDataset dataset, Map parametersMap) {
		super(dataset, parametersMap);
		// Parsing the query in the constructor splits it into text and parameter chunks, which
		// getQueryString later joins.
		parseQuery();
	}
	
	public JRDataSource createDatasource() throws JRException {		
		String xml = getQueryString();
		try {
			XMLData xmldata = XMLData.valueOfWithException(xml);
			RPTListDataSource jds = new RPTListDataSource(xmldata);
			return (jds);
		} catch (XMLBadDataException e) {
			throw new JRException(e);
		} catch (Exception e) {
			throw new JRException(e);
		}
	}
	
	public boolean cancelQuery() throws JRException {
		return false;
	}

	public void close() {
	}

	/**
	 * Parameters are inlined as their String.valueOf text, so a null value becomes "null".
	 */
	protected String getParameterReplacement(String paramName) {	
		return String.valueOf(getParameterValue(paramName));
	}

}
