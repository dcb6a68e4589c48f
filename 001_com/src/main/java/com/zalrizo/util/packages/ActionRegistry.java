/*
 * Builds a table from action type names to action objects out of an XML file, and hands those
 * actions out by type to package steps.
 */
package com.zalrizo.util.packages;

import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.util.HashMap;
import java.util.Map;

public class ActionRegistry
{

    private Map<String, IAction> actions;


    public ActionRegistry(final String actionsFile)
    {
        this.actions = new HashMap<>();
        XMLData[] xmlActions = new XMLData(actionsFile).getChildrenByTagName("Action");
        for (XMLData xmlAction : xmlActions)
        {
            registerAction(xmlAction);
        }
    }

    private void registerAction(final XMLData xmlActionRegistration)
    {
        String type = xmlActionRegistration.getAttributeStringValue("type");
        Object actionObject = UtilityFunctions.instantiateObject(xmlActionRegistration);
        // When instantiation gives back null, the type stays unregistered, so getAction returns
        // null for it.
        if (actionObject != null)
        {
            // A repeated type replaces the earlier entry.
            actions.put(type, (IAction) actionObject);
        }
    }

    public IAction getAction(String type)
    {
        return actions.get(type);
    }


}
