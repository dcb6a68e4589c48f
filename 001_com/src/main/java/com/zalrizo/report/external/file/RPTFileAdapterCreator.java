/*
 * Builds an RPTFileAdapter from the spec's parameters and the creator's field metadata. The
 * resource parameter is required, period defaults to 0 when absent or empty, and an empty
 * delimiters value becomes null. Any failure, including a non-numeric period, is rethrown as
 * RPTReportCreationException.
 */
package com.zalrizo.report.external.file;

import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.external.RPTAbstractExternalAdapterTypeCreator;
import com.zalrizo.report.external.RPTExternalAdapter;
import com.zalrizo.report.external.RPTExternalAdapterSpec;
import com.zalrizo.util.IFieldsMetaData;

public class RPTFileAdapterCreator extends RPTAbstractExternalAdapterTypeCreator {

    private static final String RESOURCE_PARAM = "resource";
    private static final String PERIOD_PARAM = "period";
    private static final String DELIMITERS_PARAM = "delimiters";

    public RPTFileAdapterCreator() {
    }

    public RPTExternalAdapter createExternalAdapter(RPTExternalAdapterSpec spec) throws RPTReportCreationException {
        try {
            IFieldsMetaData fieldsMetaData = getFieldsMetaData();
            if (fieldsMetaData == null) throw new Exception("Metadata should be specified");
            String resourcePath = spec.getParameterValue(RESOURCE_PARAM);
            if (resourcePath == null) throw new Exception("Parameter '" +
                    RESOURCE_PARAM + "' should be specified");
            int period = 0;
            String period_s = spec.getParameterValue(PERIOD_PARAM);
            if (period_s != null && period_s.length() > 0) {
                // Integer.valueOf throws NumberFormatException on text such as "5s", and the catch
                // below handles it.
                period = Integer.valueOf(period_s);
            }
            String delimiters = spec.getParameterValue(DELIMITERS_PARAM);
            // Null tells the adapter to keep the loader's default delimiters.
            if (delimiters == null || delimiters.length() == 0) {
                delimiters = null;
            }
            return new RPTFileAdapter(spec, resourcePath, period, delimiters, fieldsMetaData);
        } catch (Exception e) {
            throw new RPTReportCreationException(e);
        }
    }

}
