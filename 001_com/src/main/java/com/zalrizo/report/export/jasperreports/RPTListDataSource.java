/*
 * Serves the attributes of each Report element in an XMLData document to JasperReports as one row
 * of string fields. The constructor reads all rows up front, next() advances a cursor, and
 * getFieldValue reads by field name from the current row.
 */
package com.zalrizo.report.export.jasperreports;

import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class RPTListDataSource implements JRDataSource {
	/**
	 * One row maps attribute name to value; a repeated name keeps the last value.
	 */
	static class RPTListRecord {
		private HashMap<String, String> values = new HashMap<String, String>(0);
		
		public int getSize() {
			return values.size();
		}

		public String getValue(String attr) {
			return values.get(attr);
		}
		
		public void setValue(String key, String val) {
			values.put(key, val);
		}
	}

	public static final String TAG_NAME = "Report";
	public static final String PATH_TAG_NAME = "path";

	/**
	 * Starts before the first row, so JasperReports must call next() before reading fields.
	 */
	private int currentRowIndex = -1;
	private RPTListRecord []records = new RPTListRecord[0];
	
	public RPTListDataSource(XMLData xmldata) throws Exception {
		ISizedIterator parts = xmldata.getDocumentPartsByTagName(TAG_NAME);
		ArrayList<RPTListRecord> arr = new ArrayList<RPTListRecord>(0);
		while (parts.hasNext()) {
			XMLData record = (XMLData) parts.next();
			List<XMLData.XMLAttrNameValuePair> attrs = record.getAttributeList();
			RPTListRecord record1 = new RPTListRecord();
			for (XMLData.XMLAttrNameValuePair i : attrs)
				record1.setValue(i.getKey(), i.getValue());
			// Elements without attributes produce no row.
			if (record1.getSize() > 0)
				arr.add(record1);
		}
		if (arr.size() > 0)
			records = arr.toArray(new RPTListRecord[arr.size()]);
	}
	
	/**
	 * A field absent from the row's attributes yields null.
	 */
	public Object getFieldValue(JRField field) throws JRException {
		String fieldName = field.getName();
		String value = null;
		if (currentRowIndex < records.length)
			value = records[currentRowIndex].getValue(fieldName);
		return value;
	}
	
	/**
	 * Once the last row is passed it returns false, and the cursor stays on that row.
	 */
	public boolean next() throws JRException {
		boolean rc;
		if (currentRowIndex + 1 < records.length) {
			currentRowIndex++;
			rc = true;
		} else {
			rc = false;
		}
		return rc;
	}
}
