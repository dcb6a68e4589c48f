/*
 * Creates admin assistants by name through a lazily built singleton that maps names to classes,
 * with "directory" registered when the instance is first built. createAdminAssistant looks up the
 * class, calls its public constructor that takes an IPermissionFactoryLoader and an
 * IPermissionInfosLoader, and checks that the result implements IAdminAssistant.
 */
package com.zalrizo.security.assistant;

import com.zalrizo.security.assistant.directory.DirectoryAdminAssistant;
import com.zalrizo.security.permissions.IPermissionFactoryLoader;
import com.zalrizo.security.permissions.IPermissionInfosLoader;
import com.zalrizo.util.GlobalSystem;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class AdminAssistantFactory {
    private static AdminAssistantFactory instance = null;
    /**
     * Raw map from assistant name to Class; register replaces any class already stored under the
     * same name.
     */
    private HashMap registry;

    private AdminAssistantFactory() {
        registry = new HashMap();
        register("directory", DirectoryAdminAssistant.class);
    }

    public static AdminAssistantFactory getInstance() {
        if (instance == null) {
            instance = new AdminAssistantFactory();
        }
        return instance;
    }

    public void register(String name, Class clazz) {
        registry.put(name, clazz);
    }

    public void unregister(String name) {
        registry.remove(name);
    }

    /**
     * This also drops "directory". Only the constructor registers that entry and the instance
     * lives on, so later lookups of "directory" fail until register is called again.
     */
    public void uninitialize() {
        registry.clear();
    }

    public IAdminAssistant createAdminAssistant(String name, IPermissionFactoryLoader permissionFactoryLoader, IPermissionInfosLoader permissionInfosLoader) {

        Class clazz = (Class) registry.get(name);
        if (clazz != null) {
            Object result = null;
            try {
                Object[] parameters = {permissionFactoryLoader, permissionInfosLoader};

                Constructor constructor = clazz.getConstructor(new Class[]{IPermissionFactoryLoader.class, IPermissionInfosLoader.class});
                result = constructor.newInstance(parameters);

                if (result instanceof IAdminAssistant == false) {
                    throw new IllegalArgumentException("AdminAssistant for " + name + " must implement IAdminAssistant.");
                }
            } catch (Exception e) {
                GlobalSystem.getLogFacility().error().write(e);
                throw new IllegalArgumentException("Can't create instance of IAdminAssistant for " + name + ": " + e );
            }

            return (IAdminAssistant) result;

        } else {
            // An unknown name is reported as an Error, not an Exception, so callers that catch
            // Exception do not see it.
            throw new NoClassDefFoundError("No registered IAdminAssistant for " + name);
        }
    }
}
