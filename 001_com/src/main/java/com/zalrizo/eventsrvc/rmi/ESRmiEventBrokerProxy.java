/*
 * Stands for one remote broker reached over RMI. The inward adapter is created and exported in the
 * constructor, so the peer can call in. The outward adapter is created later by
 * connectToAdjacentEventBroker, from the peer's properties. isLinkActive reflects only the inward
 * adapter, while dispatchEvent needs the outward one. If building either adapter fails, the error
 * is logged and the field stays null.
 */
package com.zalrizo.eventsrvc.rmi;

import com.zalrizo.eventsrvc.ESEventBroker;
import com.zalrizo.eventsrvc.ESEventBrokerProxy;
import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.eventsrvc.IESInwardEventBrokerAdapter;
import com.zalrizo.eventsrvc.IESOutwardEventBrokerAdapter;
import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.util.xml.XMLData;

/**
 * ESRmiEventBrokerProxy instances are used to communicate with event brokers on remote hosts using RMI.
 *
 */
public class ESRmiEventBrokerProxy extends ESEventBrokerProxy {

    /**
     * Returned by getKind; the connector prints it when replacing an existing proxy.
     */
    public static final String KIND = "RMI";

    private IESOutwardEventBrokerAdapter 	outwardAdapter;
    /**
     * Volatile because isLinkActive reads it without the lock, while disconnect clears it under
     * synchronization.
     */
    private volatile IESInwardEventBrokerAdapter 	inwardAdapter;

    public ESRmiEventBrokerProxy(String name, ESEventBroker localEventBroker, XMLData connInfo) {
        super(name, localEventBroker, connInfo);
        createInwardAdapter(connInfo);
    }

    @Override
    public synchronized void disconnect() {
        // After this runs, isLinkActive returns false.
        if (inwardAdapter != null) {
            inwardAdapter.disconnect();
            inwardAdapter = null;
        }

        if(outwardAdapter != null) outwardAdapter.disconnect();
    }

    @Override
    public final boolean initiatedConnection() {
        // Always throws for this proxy kind.
        throw new UnsupportedOperationException();
    }

    @Override
    protected final boolean dispatchEvent(ESEventBase event) {
        // Returns false until connectToAdjacentEventBroker has built an outward adapter.
        if (outwardAdapter == null) return false;
        try {
            outwardAdapter.dispatchEvent(event);
            return true;
        }
        catch(IllegalArgumentException ex) {
            EventService.getLogFacility().error().write(name_, ex.getMessage());
            return false;
        }
    }

    @Override
    public final boolean isLinkActive() {
      return inwardAdapter != null;
    }

    @Override
    public final String getKind() { return KIND; }

    @Override
    public String reportState(String indent, boolean forLog) {
        return null;
    }

    @Override
    public void resetStatsMeasurement() {
    }

    @Override
    public void setStatsMeasurement(boolean isMeasurementOn) {
    }

    /**
     * Package-private; the connector calls it with the peer's properties once the peer's reply or
     * request arrives.
     */
    final void connectToAdjacentEventBroker(XMLData properties) {
        createOutwardAdapter(properties);
    }

    private void createInwardAdapter(XMLData properties) {
        try {
            // Passing this proxy makes incoming events post to it; the adapter also writes its
            // reference into these properties.
            inwardAdapter = new ESRmiInwardEventBrokerAdapter(properties, this);
        } catch (Exception e) {
        	EventService.getLogFacility().error().write(e);
        }
    	
    }
    
    private void createOutwardAdapter(XMLData properties) {
        try {
            outwardAdapter = new ESRmiOutwardEventBrokerAdapter(properties, this);
        } catch (Exception e) {
        	EventService.getLogFacility().error().write(e);
        }
    }
}
