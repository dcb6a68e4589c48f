/*
 * Field value provider that reads format XML text from the field named by param, parses it into an
 * import/export config and returns that config written back out as XML text.
 */
package com.zalrizo.report.util;

import com.zalrizo.report.util.importexport.RPTImportExportConfig;
import com.zalrizo.util.defaulting.IDefaulterDataProvider;
import com.zalrizo.util.defaulting.IFieldValueProvider;
import com.zalrizo.util.xml.XMLData;

public class RPTExportingFormatXMLProvider implements IFieldValueProvider {

    public RPTExportingFormatXMLProvider() {
    }

    @Override
    public Object getValue(Object criteria, IDefaulterDataProvider dataProvider, Object param) {
        if (param == null)
            throw new IllegalArgumentException("param should be specified (name of field from which to take format file name).");
        Object exportFileObj = dataProvider.getValue(param);
        // A missing field value yields null rather than an error, so an unset format field gives
        // no result.
        if (exportFileObj == null)
            return null;
        String str = exportFileObj.toString();
        XMLData formatXML = new XMLData(str.toString());
        RPTImportExportConfig config = null;
        try {
            config = new RPTImportExportConfig(formatXML);
            return config.convertToXML().stringValue(false);
        } catch (Exception e) {
            throw new IllegalArgumentException("Bad format file: " + e.getMessage(), e);
        }
    }
}
