/*
 * Builds demo adapters from configured parameters. setParameterValue records the request template
 * path and creates the record converter by reflection, and createExternalAdapter hands both
 * converters, with the creator's fields metadata, to a new adapter.
 */
package com.zalrizo.report.external.demo;

import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.external.RPTAbstractExternalAdapterTypeCreator;
import com.zalrizo.report.external.RPTExternalAdapter;
import com.zalrizo.report.external.RPTExternalAdapterSpec;
import com.zalrizo.report.util.RPTUtilityFunctions;

public class RPTDemoAdapterCreator extends RPTAbstractExternalAdapterTypeCreator
{
    protected static final String PARAMETER_REQUEST_TEMPLATE = "requestTemplate";
    protected static final String PARAMETER_RECORD_CONVERTER = "recordConverter";

    private RPTDemoTemplateRequestConverter requestConverter = new RPTDemoTemplateRequestConverter();
    private IRPTDemoRecordConverter recordConverter = null;

    private String requestTemplate = null;

    /**
     * Every parameter is also forwarded to the superclass. If the converter class cannot be
     * created, only the stack trace is printed and the converter stays unset or unchanged.
     */
    public void setParameterValue(String name, String value)
    {
        if (PARAMETER_REQUEST_TEMPLATE.equals(name))
        {
            requestTemplate = value;
        }
        else if (PARAMETER_RECORD_CONVERTER.equals(name))
        {
            try
            {
                recordConverter = (IRPTDemoRecordConverter)RPTUtilityFunctions.createObjectByReflection(value);
            }
            catch (Exception e)
            {
                e.printStackTrace();    
            }
        }
        super.setParameterValue(name, value);
    }

    /**
     * The null-converter check runs before the try block, so it surfaces as IllegalStateException
     * rather than a creation exception. The same converter instances are shared by every adapter
     * this creator builds, and the template is reloaded on each call.
     */
    public RPTExternalAdapter createExternalAdapter(RPTExternalAdapterSpec spec) throws RPTReportCreationException
    {
        if (recordConverter == null)
        {
            throw new IllegalStateException("Record converter cannot be null, parameter " + PARAMETER_RECORD_CONVERTER + " is not specified");
        }

        try
        {
            requestConverter.setXmlTemplateFile(requestTemplate);
            recordConverter.setFieldsMetaData(getFieldsMetaData());
            return new RPTDemoAdapter(spec, requestConverter, recordConverter);
        }
        catch (Exception e)
        {
            throw new RPTReportCreationException(e);
        }
    }
}
