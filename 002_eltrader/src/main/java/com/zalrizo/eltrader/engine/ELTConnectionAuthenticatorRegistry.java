package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.util.ELTConnectionAuthenticatorAlwaysFail;
import com.zalrizo.eltrader.engine.util.ELTConnectionAuthenticatorAlwaysPass;

import java.util.HashMap;
import java.util.Map;

/**
 * A registry of instances of IELTConnectionAuthenticator implementations created on
 * per-class-name basis. Specific instances of authenticators are created by request
 * when a new connection is established. In order not to create a new authenticator
 * instance on every connection, we will store one instance for each class name
 * that is used by any of the ELTServerDispatchers held by ELTServer.
 *
 * <p>This class is not meant to be instantiated by add-on developers.</p>
 */
class ELTConnectionAuthenticatorRegistry {

    /**
     * Process-wide singleton; authenticators are shared across all server dispatchers.
     */
    public static ELTConnectionAuthenticatorRegistry getInstance() {
        return instance;
    }

    /**
     * Synchronized, so concurrent connections asking for the same class name get one instance
     * instead of racing to create two.
     */
    public synchronized IELTConnectionAuthenticator getAuthenticator(String className)
        throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        IELTConnectionAuthenticator authenticator =
            (IELTConnectionAuthenticator)authenticators.get(className);
        if(null == authenticator) {
            // Class lookup and instantiation failures propagate to the caller, and nothing is
            // cached for that name, so the next request tries again.
            Class clazz = Class.forName(className);

            // If it is possible to create shared instances for the authenticators,
            // do so here. Otherwise create a new instance via reflection:

            if (clazz == ELTConnectionAuthenticatorAlwaysPass.class) {
                authenticator = ELTConnectionAuthenticatorAlwaysPass.getInstance();
            } else if (clazz == ELTConnectionAuthenticatorAlwaysFail.class) {
                authenticator = ELTConnectionAuthenticatorAlwaysFail.getInstance();
            } else {
                authenticator = (IELTConnectionAuthenticator)clazz.newInstance();
            }

            // Cached by class name, so each authenticator must be usable by many connections.
            authenticators.put(className, authenticator);
            ELTSystem.getLogFacility().info().write(0, "Created authenticator of type: '" + className + "'.");
        }
        return authenticator;
    }

    private ELTConnectionAuthenticatorRegistry() {
        authenticators = new HashMap();
    }

    private final static ELTConnectionAuthenticatorRegistry instance =
        new ELTConnectionAuthenticatorRegistry();

    /**
     * Key of this Map will be the IELTConnectionAuthenticator implementation class name;
     * value will be a shared instance of the class
     */
    private final Map authenticators;
}
