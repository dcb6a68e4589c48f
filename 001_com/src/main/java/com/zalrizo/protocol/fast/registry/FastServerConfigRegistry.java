/*
 * Holds per-server configuration parameters read from XML and builds a server's XML config on
 * demand from one shared text template. initialize stores the template, maps each Server element's
 * id to its attribute map and only then sets the static instance, so getInstance returns null
 * before it runs. getServerConfig substitutes the registered attributes into the template and
 * parses the result as XMLData.
 */
package com.zalrizo.protocol.fast.registry;

import com.zalrizo.util.IInitializable;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.text.TextFormatter;
import com.zalrizo.util.xml.XMLData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FastServerConfigRegistry implements IFastServerConfigRegistry, IInitializable
{
    private static IFastServerConfigRegistry instance;

    private Map<String, Map<String, String>> serverConfigs = new HashMap<String, Map<String, String>>();

    private String template;

    public static IFastServerConfigRegistry getInstance()
    {
        return instance;
    }

    public void initialize(XMLData data)
    {
        // Only the first Template child is read.
        template = data.getChildrenByTagName("Template")[0].stringValue();
        for (XMLData clientData : data.getChildrenByTagName("Server"))
        {
            // A repeated id overwrites the earlier server's attributes.
            serverConfigs.put(clientData.getAttributeStringValue("id"), parseAttributes(clientData));
        }
        instance = this;
    }

    public XMLData getServerConfig(String id)
    {
        final Map attributes = (Map) serverConfigs.get(id);
        // Unlike the client registry, an unknown id is an error here, not a null result.
        if (attributes == null)
        {
            throw new IllegalArgumentException("Server " + id + " is not registered");
        }
        String config = TextFormatter.defaultFormat(template, new IValueProvider()
        {
            public Object getValue(Object key)
            {
                // Keys are looked up by their string form; a placeholder with no matching
                // attribute resolves to null.
                return attributes.get(String.valueOf(key));
            }
        });
        return XMLData.valueOf(config);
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
