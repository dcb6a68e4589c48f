/*
 * Remote endpoint on which a peer delivers events for one proxy. It exports itself, publishes its
 * stringified reference into the given properties and keeps the proxy. Each incoming ESRmiEvent is
 * converted back to an event and posted to that proxy.
 */
package com.zalrizo.eventsrvc.rmi;

import com.zalrizo.eventsrvc.ESEventBrokerProxy;
import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.eventsrvc.IESInwardEventBrokerAdapter;
import com.zalrizo.rmi.RMIInwardAdapterBase;
import com.zalrizo.rmi.RMIInwardAdapterConfigProvider;
import com.zalrizo.rmi.RMIUtilityFunctions;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.xml.XMLData;

import java.rmi.RemoteException;

/**
 * ESRmiInwardEventBrokerAdapter enables communication between event brokers in different JVM's using RMI.
 *
 */
public class ESRmiInwardEventBrokerAdapter extends RMIInwardAdapterBase implements IESInwardEventBrokerAdapter, IESRmiEventBroker {
    protected ESEventBrokerProxy proxy_;

    /**
     *
     * @param properties
     * @param proxy
     * @throws CannotConnectException
     */
    public ESRmiInwardEventBrokerAdapter(XMLData properties, ESEventBrokerProxy proxy) throws CannotConnectException {
        super(new RMIInwardAdapterConfigProvider(properties));
        // Exported before its reference is written into the properties, matching the connector's
        // order.
        connect();
        proxy_ = proxy;
        properties.setAttributeValue("reference", RMIUtilityFunctions.object_to_string(this));
    }

    public final ESRmiEvent [] updateAdvertisements(ESRmiEvent[] advertisements) throws RemoteException {
        // Returns null without reading its argument.
        return null;
    }

    public final void dispatchEvent(ESRmiEvent eventRmi) throws RemoteException {
        try {
        	// Conversion and posting errors are logged here instead of being sent back, so the
        	// remote caller gets no RemoteException.
        	proxy_.postEvent(eventRmi.convertToJava(proxy_));
        	return;
        }
        catch (Exception e) {
        	EventService.getLogFacility().error().write(e);
        }
    }    

    @Override
    public void dispatchEventList(ESRmiEvent[] eventRmi) throws RemoteException {
       // A null or empty list does nothing; each event goes through dispatchEvent, so one failure
       // does not stop the rest.
       if (eventRmi != null && eventRmi.length > 0) {
               for (int i = 0; i < eventRmi.length; i++) {
                       dispatchEvent(eventRmi[i]);
               }
       }
    }
}
