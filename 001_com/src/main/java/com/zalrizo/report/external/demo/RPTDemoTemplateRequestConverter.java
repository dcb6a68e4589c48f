/*
 * Builds a request by filling a template file with the spec's parameter values through the text
 * formatter. setXmlTemplateFile must load the template before convertSpecToRequest is called.
 */
package com.zalrizo.report.external.demo;

import com.zalrizo.report.external.RPTExternalAdapterSpec;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.text.TextFormatter;

public class RPTDemoTemplateRequestConverter implements IRPTDemoRequestConverter
{
    protected static class ValueProvider implements IValueProvider
    {
        private RPTExternalAdapterSpec spec = null;

        public void setSpec(RPTExternalAdapterSpec spec)
        {
            this.spec = spec;
        }

        /**
         * Looks up the parameter named by the key's string form; a missing parameter becomes an
         * empty string, so this provider never hands the formatter null.
         */
        public Object getValue(Object key)
        {
            String value = this.spec.getParameterValue(key.toString());
            if (value == null)
            {
                value = "";
            }
            return value;
        }
    }

    private TextFormatter formatter = new TextFormatter();
    private ValueProvider valueProvider = new ValueProvider();

    private String xmlTemplate = null;

    protected static String readFromFile(String source) throws ResourceLoaderException
    {
        return new String(ResourceLoader.load(source));
    }

    public void setXmlTemplateFile(String src)
    {
        try
        {
            // A load failure prints the stack trace and keeps the previous template, which is null
            // until one loads.
            xmlTemplate = readFromFile(src);
        }
        catch (ResourceLoaderException e)
        {
            e.printStackTrace();
        }
    }

    public String convertSpecToRequest(RPTExternalAdapterSpec spec)
    {
        if (spec == null)
        {
            throw new IllegalArgumentException("Spec cannot be null");
        }
        else if (xmlTemplate != null)
        {
            // The shared provider holds the spec only for the format call and is cleared
            // afterwards.
            valueProvider.setSpec(spec);
            String request = formatter.format(xmlTemplate, valueProvider);
            valueProvider.setSpec(null);

            return request;
        }
        else
        {
            throw new IllegalStateException("Template string is not specified");
        }
    }
}
