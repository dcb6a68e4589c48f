/*
 * Finds the SystemMonitoringAgent element in a configuration and reads the name of the class that
 * implements the agent. The static helpers do the lookup and the name read for callers that build
 * the agent themselves.
 */
package com.zalrizo.appadmin.configprovider;

import com.zalrizo.util.xml.XMLData;

public class SystemMonitoringAgentConfigProvider
{
    private static final String agentElementName = "SystemMonitoringAgent";
    private static final String implementationClassAttribute = "implementationClass";
    private String implementationClass;
    
    public SystemMonitoringAgentConfigProvider()
    {
        initDefault();
    }
    
    public SystemMonitoringAgentConfigProvider(XMLData xmldata)
    {
        initialize(SystemMonitoringAgentConfigProvider.getAgentConifgData(xmldata));
        // initialize reads the attribute first; initDefault is an empty protected hook, so an
        // override of it runs after the class name is set.
        initDefault();
    }
    
    protected void initialize(XMLData d)
    {
        implementationClass = d.getAttributeStringValue(implementationClassAttribute, null);
    }
    
    protected void initDefault(){}
    
    public String getImplementationClass()
    {
        return implementationClass;
    }
    
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("[ ").append(implementationClassAttribute).append("_: ").append(implementationClass).append(" ]");
        return sb.toString();
    }
    
    public static XMLData getAgentConifgData(XMLData data)
    {
        XMLData agentConfigData = data.getDocumentPart(agentElementName);        
        // A SystemMonitoringAgent child is preferred; if there is none, data is returned when it
        // is itself named SystemMonitoringAgent, and otherwise null.
        return agentConfigData != null ? agentConfigData : data.getName().equals(agentElementName) ? data : null;
    }
    
    public static String getImplementationClassName(XMLData data)
    {
        return data.getAttributeStringValue(implementationClassAttribute);
    }
}
