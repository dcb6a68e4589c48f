/*
 * Ignores its inputs: the setters do nothing and every spec yields the fixed request <Request/>.
 */
package com.zalrizo.report.external.demo;

import com.zalrizo.report.external.RPTExternalAdapterSpec;

public class RPTDemoRequestConverter implements IRPTDemoRequestConverter
{
    public void setXmlSource(String src)
    {
    }

    public void setXslSource(String src)
    {
    }

    public String convertSpecToRequest(RPTExternalAdapterSpec spec)
    {
        return "<Request/>";
    }
}
