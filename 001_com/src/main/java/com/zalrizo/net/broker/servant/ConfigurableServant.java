/*
 * Gives XML-configured servants their names and builds servant maps from XML configuration. Names
 * come from the name attribute, and an optional users list turns that single name into one name
 * per user. A configuration tree is walked recursively. Each Servant element is built into an
 * IServantMapping by reflective construction, and each ServantList element is descended into; both
 * first get their parent element set as default data. The mappings then fill a name-to-servant map
 * under a duplication policy. addAllServantsFromServantList copies that map into a Registry in
 * configuration order.
 */
package com.zalrizo.net.broker.servant;

import com.zalrizo.net.broker.DuplicationPolicies;
import com.zalrizo.net.broker.IServant;
import com.zalrizo.net.broker.IServantMapping;
import com.zalrizo.net.broker.NullServant;
import com.zalrizo.net.broker.Registry;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.reflect.ConstructionUtilities;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ConfigurableServant extends NullServant
{
    public ConfigurableServant(Collection<String> names)
    {
        setNames(names);
    }

    public ConfigurableServant(XMLData xmlData)
    {
        this(names(xmlData));
    }

    public static Collection<String> names(XMLData xmlData)
    {
        return names(xmlData, null);
    }

    /**
     * Example: name CLCK with users a and b gives [CLCKa, CLCKb], and without a users attribute
     * the result is [CLCK]. With a suggested base name, a missing name attribute falls back to it.
     * The returned list is unmodifiable in both branches.
     */
    public static Collection<String> names(XMLData xmlData, String suggestedBaseName)
    {
        String baseName = (suggestedBaseName != null)?
                          xmlData.getAttributeStringValue(ATTR_NAME, suggestedBaseName) :
                          xmlData.getAttributeStringValue(ATTR_NAME);
        if (xmlData.isAttributeDefined(ATTR_USERS))
        {
            ArrayList<String> names = new ArrayList<String>();
            for (String user : xmlData.getAttributeArrayValue(ATTR_USERS))
                names.add(baseName + user);

            names.trimToSize();
            return Collections.unmodifiableList(names);
        }
        else
        {
            return Collections.singletonList(baseName);
        }
    }

    /**
     * Appends to the caller's collection and returns that same collection. Elements with other
     * tags are ignored.
     */
    public static <C extends Collection<? super IServantMapping>>
    C prepareServantMappings(XMLData config, C result)
    {
        for (XMLData data : config.getChildElementsAsArrayList())
        {
            String xmlTag = data.getName();

            if ("Servant".equals(xmlTag))
            {
                // The parent element is set as the child's default data before the mapping is
                // constructed from it.
                data.setDefaultData(config);

                try
                {
                    result.add(ConstructionUtilities.newInstance(IServantMapping.class, data));
                }
                catch (Throwable t)
                {
                    // A Servant element that fails to construct is logged and skipped, so the
                    // remaining elements are still processed.
                    GlobalSystem.getLogFacility().error().write(t);
                }
            }
            else if ("ServantList".equals(xmlTag))
            {
                data.setDefaultData(config);
                // Nested lists add to the same result collection, in document order.
                prepareServantMappings(data, result);
            }
        }

        return result;
    }

    public static void addAllServantsFromServantList(Registry registry, XMLData config, Collection<String> resultingNames)
    {
        // A LinkedHashMap keeps the registry insertion and the reported names in the order the
        // mappings produced them.
        for (Map.Entry <String, IServant> e : prepareServants(config, new LinkedHashMap<String, IServant>()).entrySet())
        {
            String name = e.getKey();
            registry.put(name, e.getValue());
            resultingNames.add(name);
        }
    }

    public static <M extends Map<String, IServant>>
    M prepareServants(XMLData config, M servants)
    {
        return prepareServants(config, DuplicationPolicies.DEFAULT, servants);
    }

    public static <M extends Map<String, IServant>>
    M prepareServants(XMLData config, IServantMapping.IDuplicationPolicy duplicationPolicy, M servants)
    {
        return prepareServants(prepareServantMappings(config, new ArrayList<IServantMapping>()), duplicationPolicy, servants);
    }

    /**
     * Every mapping adds its servants to the same map. The duplication policy decides what happens
     * when a name is already present.
     */
    public static <M extends Map<String, IServant>>
    M prepareServants(Iterable <? extends IServantMapping> servantMappingObjects, IServantMapping.IDuplicationPolicy duplicationPolicy, M servants)
    {
        for (IServantMapping servantMapping : servantMappingObjects)
            servantMapping.fillMapWithServants(duplicationPolicy, servants);

        return servants;
    }

    private static final String ATTR_NAME = "name";
    private static final String ATTR_USERS = "users";
}
