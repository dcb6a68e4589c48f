/*
 * Builds a RemoteActionManager from XML, reading managerName and shareUsingRMI, where sharing
 * defaults to true. It registers the manager in the singleton registry, then instantiates each
 * child Action element and registers it under its name attribute.
 */
package com.zalrizo.util.remoteaction.impl;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IInitializable;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.remoteaction.IRemoteAction;
import com.zalrizo.util.remoteaction.RemoteActionManager;
import com.zalrizo.util.xml.XMLData;

public class RemoteActionManagerInitializer implements IInitializable
{
    public void initialize(XMLData xmlData)
    {
        try
        {
            String managerName = xmlData.getAttributeStringValue("managerName");
            boolean shareUsingRMI = xmlData.getAttributeBooleanValue("shareUsingRMI", true);
            RemoteActionManager manager = new RemoteActionManager(managerName, shareUsingRMI);
            // The manager is registered before its actions are added, so it is already visible
            // while the actions are still being loaded.
            RemoteActionManagerRegistry.getInstance().registerManager(managerName, manager);
            XMLData[] actionsInitXMLs = xmlData.getChildrenByTagName("Action");
            for ( XMLData actionXML : actionsInitXMLs )
            {
                String actionName = actionXML.getAttributeStringValue("name");
                IRemoteAction action = (IRemoteAction)UtilityFunctions.instantiateObject(actionXML);
                manager.registerAction(actionName, action);
            }
        }
        catch (Exception e)
        {
            // Any failure, such as a duplicate manager or action name, is only logged and stops
            // the remaining actions; entries registered earlier stay in place.
            GlobalSystem.getLogFacility().error().write(e);
        }
    }

}
