/*
 * JMS provider backed by the event service. It keeps its provider config, installs the
 * destination-name factory, and turns installation configs into ESProviderInstallation objects.
 * The static helpers pass object-id lookup and object creation straight to EventService.
 */
package com.zalrizo.jms.eventsrvc;

import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.jms.JMSProvider;
import com.zalrizo.jms.JMSProviderConfig;
import com.zalrizo.jms.JMSProviderInstallation;
import com.zalrizo.jms.JMSProviderInstallationConfig;

import java.lang.reflect.InvocationTargetException;

public final class ESProvider extends JMSProvider {
    public final static String PROVIDER_IMPLEMENTATION_CLASS_NAME = ESProvider.class.getName();
    public final static String PROVIDER_CONFIG_IMPL_CLASS_NAME = ESProviderConfig.class.getName();

    private ESProviderConfig config;

    public ESProvider(ESProviderConfig config) {
	this.config = config;
	// Sets the destination-name factory field inherited from JMSProvider.
	this.destinationNameFactory_ = new ESDestinationNameFactory();
    }

    public final JMSProviderConfig getConfig() {
	return this.config;
    }

    public final static int getObjectImplId(Object object) {
	return EventService.getObjectImplId(object);
    }

    public final static Object instantiateObject(String objectClassName) {
	return EventService.instantiateObject(objectClassName);
    }

    /**
     * Reflection failures from EventService propagate to the caller unchanged.
     */
    public final static Object instantiateObject(int objectImplId) throws InvocationTargetException, IllegalAccessException, InstantiationException {
	return EventService.instantiateObject(objectImplId);
    }

    public final static Object instantiateObject(int objectImplId, Object[] constructorParms) throws InvocationTargetException, IllegalAccessException, InstantiationException {
	return EventService.instantiateObject(objectImplId, constructorParms);
    }

    protected final JMSProviderInstallation createProviderInstallation(JMSProviderInstallationConfig installConfig) {
	// The installation config must be an ESProviderInstallationConfig, or the cast fails.
	return new ESProviderInstallation((ESProviderInstallationConfig) installConfig);
    }
}
