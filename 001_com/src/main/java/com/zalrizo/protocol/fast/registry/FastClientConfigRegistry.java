/*
 * Holds per-client configuration parameters read from XML and builds a client's XML config on
 * demand by filling one shared text template with that client's attributes. initialize must run
 * first: it stores the template, maps each Client element's id to its attributes and then
 * publishes itself as the static instance. Until then getInstance returns null. getClientConfig
 * formats the template with the looked-up attributes and parses the text back into XMLData.
 */
package com.zalrizo.protocol.fast.registry;

import com.zalrizo.util.IInitializable;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.text.TextFormatter;
import com.zalrizo.util.xml.XMLData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FastClientConfigRegistry implements IFastClientConfigRegistry, IInitializable
{
    private static IFastClientConfigRegistry instance;

    private Map<String, Map<String, String>> clientConfigs = new HashMap<String, Map<String, String>>();

    private String template;

    public static IFastClientConfigRegistry getInstance()
    {
        return instance;
    }

    public void initialize(XMLData data)
    {
        // Only the first Template child is read.
        template = data.getChildrenByTagName("Template")[0].stringValue();
        for (XMLData clientData : data.getChildrenByTagName("Client"))
        {
            // A repeated id replaces the earlier client's attributes.
            clientConfigs.put(clientData.getAttributeStringValue("id"), parseAttributes(clientData));
        }
        instance = this;
    }

    public XMLData getClientConfig(String id)
    {
        XMLData config = null;
        final Map attributes = (Map) clientConfigs.get(id);
        // An unknown id yields null rather than an exception.
        if (attributes != null)
        {
            String clientConfig = TextFormatter.defaultFormat(template, new IValueProvider()
            {
                public Object getValue(Object key)
                {
                    // Template placeholders resolve by key name against this client's attributes;
                    // a key with no matching attribute resolves to null.
                    return attributes.get(String.valueOf(key));
                }
            });
            config = XMLData.valueOf(clientConfig);
        }
        return config;
    }

    private static Map<String, String> parseAttributes(XMLData data)
    {
        List attributeList = data.getAttributeList();
        Map<String, String> map = new HashMap<String, String>();
        for (Object o : attributeList)
        {
            XMLData.XMLAttrNameValuePair attribute = (XMLData.XMLAttrNameValuePair) o;
            map.put(attribute.getKey(), attribute.getValue());
        }
        return map;
    }
}
