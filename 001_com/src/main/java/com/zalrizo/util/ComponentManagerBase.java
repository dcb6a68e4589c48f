package com.zalrizo.util;

import com.zalrizo.util.xml.XMLData;

import java.util.HashMap;
import java.util.Map;

/**
 * The ComponentManagerBase class is a base implementation of IComponentManager.
 * 
 * @see IComponentManager
 */
public abstract class ComponentManagerBase implements IComponentManager {

    /**
     * Maps a component type string to the IAssistantManager that handles that type; all access
     * goes through synchronized methods or getAssistantManager.
     */
    private Map assistantManagers = new HashMap(7, 1.0F);

    /**
     * Interface implemented by assistant managers that are responsible for performing all
     * operations with a specific type of components.
     */
    public interface IAssistantManager {

        /**
         * Registers a component of specific type.
         * 
         * @param name unique name of the component.
         * @param cfg configuration data in XML format.
         */
        void registerComponent(String name, XMLData cfg);

        /**
         * Unregisters a component of specific type.
         * 
         * @param name unique name of the component.
         * @param cfg configuration data in XML format.
         */
        void unregisterComponent(String name, XMLData cfg);

        /**
         * Updates properties of a component of specific type.
         * 
         * @param name unique name of the component.
         * @param cfg configuration data in XML format.
         */
        void setComponentProperties(String name, XMLData cfg);

        /**
         * Gets properties of a component of specific type.
         * 
         * @param name unique name of the component.
         */
        XMLData getComponentProperties(String name);
    }

    /*
     * @see com.zalrizo.util.IComponentManager#setProperties(com.zalrizo.util.UserTicket,
     *      com.zalrizo.util.xml.XMLData)
     */
    public abstract void setProperties(UserTicket user, XMLData properties);

    /*
     * @see com.zalrizo.util.IComponentManager#getProperties(com.zalrizo.util.UserTicket)
     */
    public abstract XMLData getProperties(UserTicket user);

    /**
     * Registers an IAssistantManager for the given component type.
     * 
     * @param type server component type.
     * @param iam assistant for the specified component type.
     */
    public synchronized void registerAssistant(String type, IAssistantManager iam) {

        try {
            // A second registration for the same type replaces the previous assistant.
            assistantManagers.put(type, iam);
            GlobalSystem.getLogFacility().debug().write(2, new Object[] {"Registered assistant for [type = ", type, "]"});
        } catch (Exception e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
    }

    /**
     * Returns null when no assistant is registered for the type; the callers below dereference the
     * result directly.
     */
    protected final IAssistantManager getAssistantManager(String type) {

        return (IAssistantManager) assistantManagers.get(type);
    }

    /**
     * This method calls assistant manager to perform all required operations to register a
     * component with the specified configuration.
     * 
     * @see IComponentManager#registerComponent(UserTicket, String, String, XMLData)
     */
    public synchronized void registerComponent(UserTicket u, String type, String name, XMLData cfg) {

        // Unlike the other operations this call is not wrapped, so an unknown type (a
        // NullPointerException) or an assistant failure reaches the caller, and the debug line is
        // written only on success.
        getAssistantManager(type).registerComponent(name, cfg);
        GlobalSystem.getLogFacility().debug().write(2, new Object[] {"Registered component [", type, " = ", name, "]"});
    }

    /**
     * This method calls assistant manager to perform all required operations to unregister a
     * component with the specified configuration.
     * 
     * @see IComponentManager#unregisterComponent(UserTicket, String, String, XMLData)
     */
    public synchronized void unregisterComponent(UserTicket u, String type, String name, XMLData cfg) {

        // Failures, including an unregistered type, are logged and swallowed, so the caller gets
        // no sign that unregistration failed.
        try {
            getAssistantManager(type).unregisterComponent(name, cfg);
            GlobalSystem.getLogFacility().debug().write(2, new Object[] {"Unregistered component [", type, " = ", name, "]"});
        } catch (Exception e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
    }

    /**
     * Finds assistant for given type of component and calls it to retrieve properties of the
     * specified component in one operation
     */
    public synchronized XMLData getComponentProperties(UserTicket user, String type, String name) {

        // Any failure is logged and turned into a null result, which the caller cannot tell apart
        // from an assistant returning null.
        try {
            return getAssistantManager(type).getComponentProperties(name);
        } catch (Exception e) {
            GlobalSystem.getLogFacility().error().write(e);
        }

        return null;
    }

    /**
     * Finds assistant for given type of component and calls it to update properties of the
     * specified component in one operation
     */
    public synchronized void setComponentProperties(UserTicket user, String type, String name, XMLData cfg) {

        // Failures are logged and swallowed, as in unregisterComponent.
        try {
            getAssistantManager(type).setComponentProperties(name, cfg);
        } catch (Exception e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
    }
}
