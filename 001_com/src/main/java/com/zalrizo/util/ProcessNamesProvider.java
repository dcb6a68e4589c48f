/*
 * Reads a configuration tree into two lookups: process ids mapped to arrays of process types, and
 * process types mapped to sets of process names. Availability checks first resolve an id to its
 * types where needed. They then ask the application admin for its component operator list and look
 * for a ready component of a wanted type, and of the given name where one is passed. A failure to
 * connect counts as not available.
 */
package com.zalrizo.util;

import com.zalrizo.appadmin.ComponentOperatorData;
import com.zalrizo.util.xml.XMLData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ProcessNamesProvider implements IProcessNamesProvider
{
    private static final String PROCESS_TYPES_CONFIGURATION_ELEMENT = "ProcessTypesConfiguration";

    /**
     * Leaves both lookups empty.
     */
    protected ProcessNamesProvider()
    {
    }

    /**
     * Child element name => names from that element's comma-separated name attribute.
     */
    private Map<String, Set<String>> processNamesByType = new HashMap<String, Set<String>>();

    /**
     * Attribute name of the ProcessTypesConfiguration element => its comma-separated type list.
     */
    private HashMap<String, String[]> possibleProcessTypesById = new HashMap<String, String[]>();

    public String[] getAllMappedProcessTypes()
    {
        // The set drops types shared by several ids. For example, {p1=[A,B], p2=[B,C]} gives A, B
        // and C once each, in no fixed order.
        HashSet<String> result = new HashSet<String>();
        for (Iterator<String> iter = possibleProcessTypesById.keySet().iterator(); iter.hasNext(); )
        {
            String[] token = possibleProcessTypesById.get(iter.next());
            for (int i = 0; i < token.length; i++)
            {
                result.add(token[i]);
            }
        }
        String[] rs = new String[result.size()];
        result.toArray(rs);
        return rs;
    }

    public String[] getAllProcessTypes()
    {
        return processNamesByType.keySet().toArray(new String[processNamesByType.size()]);
    }

    public String[] getProcessNames(String processType)
    {
        // The type must be a key from getAllProcessTypes; an unknown type makes get return null
        // and the call throw NullPointerException.
        return processNamesByType.get(processType).toArray(new String[processNamesByType.get(processType).size()]);
    }

    public String[] getPossibleProcessTypes(String processId)
    {
        // Returns the stored array itself, or null for an unknown id.
        return possibleProcessTypesById.get(processId);
    }
 
    public boolean isProcessAvailableByProcessId(String processId)
    {
        return isAnyProcessTypeAvailable(getPossibleProcessTypes(processId));
    }

    public boolean isProcessAvailableByProcessType(String processType)
    {
        // The single type becomes a one-element varargs array.
        return isAnyProcessTypeAvailable(processType);
    }

    public boolean isProcessAvailableByProcessTypeAndName(String processType, String processName)
    {
        try
        {
            ComponentOperatorData[] componentOperatorDataList = GlobalSystem.getAppAdmin().getComponentOperatorDataList();
            for (int i = 0; i < componentOperatorDataList.length; i++)
            {
                // Only ready components count. The type must match exactly, while the name is
                // compared through UtilityFunctions.eq.
                if (componentOperatorDataList[i].isReady())
                {
                    if (componentOperatorDataList[i].getType().equals(processType) && UtilityFunctions.eq(processName, componentOperatorDataList[i].getName()))
                    {
                        return true;
                    }
                }
            }
        }
        catch (CannotConnectException e)
        {
        }
        // Reached both when nothing matches and when the admin cannot be reached.
        return false;
    }

    private boolean isAnyProcessTypeAvailable(String ... processTypes)
    {
        try
        {
            ComponentOperatorData[] componentOperatorDataList = GlobalSystem.getAppAdmin().getComponentOperatorDataList();
            for (int i = 0; i < componentOperatorDataList.length; i++)
            {
                if (componentOperatorDataList[i].isReady())
                {
                    // Stops at the first ready component whose type appears anywhere in
                    // processTypes.
                    if (UtilityFunctions.indexOfInArray(componentOperatorDataList[i].getType(), processTypes) >= 0)
                    {
                        return true;
                    }
                }
            }
        }

        catch (CannotConnectException e)
        {
        }
        return false;
    }

    protected ProcessNamesProvider(XMLData configuration)
    {
        // loadProcessNames skips the ProcessTypesConfiguration element, so that element never
        // becomes a process type of its own.
        loadPossibleProcessTypes(configuration, PROCESS_TYPES_CONFIGURATION_ELEMENT);
        loadProcessNames(configuration);
    }

    private void loadProcessNames(XMLData configuration)
    {
        for (ISizedIterator iter = configuration.getChildElements(); iter.hasNext();)
        {
            XMLData entry = (XMLData) iter.next();
            // Elements for which getDocumentPart("ViewSystem") finds something are skipped as
            // well. Repeated element names merge into one set, and a missing name attribute is
            // read as an empty string.
            if (!entry.getName().equals(PROCESS_TYPES_CONFIGURATION_ELEMENT) && entry.getDocumentPart("ViewSystem") == null)
            {
                if (processNamesByType.get(entry.getName()) == null)
                {
                    processNamesByType.put(entry.getName(), new HashSet<String>());
                }
                String[] token = UtilityFunctions.getTokens(entry.getAttributeStringValue("name", ""), ",", true, false);
                UtilityFunctions.addAll(processNamesByType.get(entry.getName()), token);
            }
        }
    }

    private void loadPossibleProcessTypes(XMLData configuration, String tagName)
    {
        // Without this element the id lookup stays empty.
        XMLData absData = configuration.getDocumentPart(tagName);
        if (absData != null)
        {
            for (Map.Entry entry : absData.getAttributeList())
            {
                String[] token = UtilityFunctions.getTokens(((String) entry.getValue()).toString(), ",", true);
                possibleProcessTypesById.put((String) entry.getKey(), token);
            }
        }
    }

}
