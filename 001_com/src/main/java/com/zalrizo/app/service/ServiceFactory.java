package com.zalrizo.app.service;

import com.zalrizo.properties.Properties;
import com.zalrizo.util.GlobalSystem;

/**
 * Builds a service by reflection from the class named by "implClass". The class needs a public
 * constructor that takes Properties, and any construction error is logged, then rethrown.
 */
public class ServiceFactory {
    @SuppressWarnings("unchecked")
    static public IService createService(Properties properties) throws Exception {
        Class<IService> clazz = (Class<IService>) properties.getClazz("implClass");
        try {
            return clazz.getConstructor(Properties.class).newInstance(properties);
        } catch (Throwable e) {
            GlobalSystem.getLogFacility().error().write("Exception for " + clazz + ": " + e);
            throw e;
        }
    }
}
