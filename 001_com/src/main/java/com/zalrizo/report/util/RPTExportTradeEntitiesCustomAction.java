/*
 * Defaulter action that appends the current record's fields as one delimited line to a destination
 * resource, writing a header line first when the resource does not yet exist. initialize reads the
 * destination field name and either a fixed Format block or the name of a field holding the format
 * XML. perform resolves the format, re-reading it on each call when it comes from a field. It then
 * reads the destination path from the caller and saves the header and body through ResourceLoader.
 */
package com.zalrizo.report.util;

import com.zalrizo.report.util.importexport.RPTExportUtils;
import com.zalrizo.report.util.importexport.RPTImportExportConfig;
import com.zalrizo.util.IStyledValueProvider;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.StyledValueProvider;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.IDefaulterCustomAction;
import com.zalrizo.util.defaulting.IDefaulterHelper;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.Collections;

public class RPTExportTradeEntitiesCustomAction implements IDefaulterCustomAction {
	private static final String FORMAT_TAG = "Format";
	private static final String FORMAT_SOURCE_TAG = "FormatSource";
	private static final String FIELD_ATTRIBUTE = "field";

	private String destinationField;
	/**
	 * When set, it takes precedence over a Format block, and the format is re-read from this field
	 * on every perform.
	 */
	private String formatSourceField; // optional
	/**
	 * Built once in initialize for a fixed format, or replaced on each perform from
	 * formatSourceField.
	 */
	private RPTImportExportConfig formatConfig;

	private static final IStyledValueProvider styledValueProvider = new StyledValueProvider();

	@Override
	public void initialize(Object param, XMLData advancedParams) {
		if (param == null)
			throw new IllegalArgumentException("param should be specified (destination file name to export)");
		if (advancedParams == null)
			throw new IllegalArgumentException("AdvancedParams should be specified (either format or format source field)");
		this.destinationField = param.toString();
		// FormatSource is checked first, so if both blocks are present the Format block is
		// ignored.
		XMLData xml = advancedParams.getDocumentPart(FORMAT_SOURCE_TAG);
		if (xml != null) {
			formatSourceField = xml.getAttributeStringValue(FIELD_ATTRIBUTE);
		} else {
			xml = advancedParams.getDocumentPart(FORMAT_TAG);
			if (xml == null)
				throw new IllegalArgumentException("At least one of " + FORMAT_TAG + ", " + FORMAT_SOURCE_TAG + " should be specified in AdvancedParams");
			try {
				formatConfig = new RPTImportExportConfig(xml);
			} catch (Exception e) {
				throw new IllegalArgumentException("Bad format: " + xml, e);
			}
		}
	}

	@Override
	public void perform(IDefaulterHelper caller) throws DefaulterException {
		if (formatSourceField != null) {
			Object formatStringObj = caller.getValue(formatSourceField);
			// Blank or whitespace-only text counts as no format.
			if (formatStringObj == null || formatStringObj.toString().trim().length() == 0)
				throw new IllegalArgumentException("No format defined in field '" + formatSourceField + "'");
			XMLData xml = XMLData.valueOf(formatStringObj.toString());
			try {
				formatConfig = new RPTImportExportConfig(xml);
			} catch (Exception e) {
				throw new IllegalArgumentException("Bad format defined in field '" + formatSourceField + "':" + xml, e);
			}
		}

        Object pathObj = caller.getValue(destinationField);
		if (pathObj == null || pathObj.toString().trim().length() == 0)
			throw new IllegalArgumentException("Destination file name to export is not specified in field '" + destinationField + "'");
		try {
			String destinationFilePath = pathObj.toString();
			if(destinationFilePath.indexOf("://") < 0) {
				destinationFilePath = "file://" + destinationFilePath;
			}
			
			// The header is written only when the resource is missing, so repeated calls add data
			// lines under a single header.
			if(!ResourceLoader.doesResourceExist(destinationFilePath)) {
				ArrayList list = new ArrayList();
				Collections.addAll(list, formatConfig.getFieldNames());
				String header = RPTExportUtils.convertHeader(list, formatConfig.getDelimiter());
				// Each line ends with the system line separator, or with \n when that property is
				// unset.
				ResourceLoader.save(destinationFilePath, (header + System.getProperty("line.separator", "\n")).getBytes(), false);
			}
			String body = RPTExportUtils.convertData(caller, formatConfig, caller.getFieldsMetaData(), styledValueProvider);
			ResourceLoader.save(destinationFilePath, (body + System.getProperty("line.separator", "\n")).getBytes(), true);
		} catch (ResourceLoaderException e) {
			// Storage failures are rethrown unchecked rather than as DefaulterException.
			throw new RuntimeException(e);
		}
	}

}
