package com.zalrizo.eventsrvc.rmi;

import com.zalrizo.eventsrvc.ESEventBrokerProxy;
import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.eventsrvc.IESOutwardEventBrokerAdapter;
import com.zalrizo.eventsrvc.event.ESAdvertiseEvent;
import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.rmi.RMIOutwardAdapterBase;
import com.zalrizo.rmi.RMIOutwardAdapterConfigProvider;
import com.zalrizo.rmi.RMIUtilityFunctions;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.xml.XMLData;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class forwards the calls of an outward event broker adapter to an adjacent broker reached via RMI.
 */
public class ESRmiOutwardEventBrokerAdapter extends RMIOutwardAdapterBase
                                      implements IESOutwardEventBrokerAdapter {

    protected IESRmiEventBroker adjacentBroker_;
    protected ESEventBrokerProxy proxy_;

    
    /**
     * Constructs the adapter and connects at once, so a failed lookup surfaces as
     * CannotConnectException from the constructor rather than on first use.
     */
    public ESRmiOutwardEventBrokerAdapter(XMLData xmlData, ESEventBrokerProxy aProxy)
            throws CannotConnectException {

        super(new RMIOutwardAdapterConfigProvider(xmlData));
        proxy_ = aProxy;

        // connect() runs after proxy_ is set, so a subclass override of connect() can already see
        // the proxy.
        connect();
    }

    /**
     * This method can be used to establish a connection to the far end.
     */
    public void connect() throws CannotConnectException {
        // The lookup result is cast straight to IESRmiEventBroker; a bound object of another type
        // fails here with ClassCastException, not CannotConnectException.
        adjacentBroker_ = (IESRmiEventBroker) RMIUtilityFunctions.lookup(this);
    }

    /**
     * This disconnects this adapter from the bound object.
     */
    public final void disconnect() {
        // After this, calls on this adapter fail with NullPointerException until connect() is
        // called again; there is no automatic reconnect here.
        adjacentBroker_ = null;
    }

    /**
     * This method passes a set of advertisements to the remote broker.
     * @param advertisements ESAdvertiseEvent[] the advertisements.
     */
    public final com.zalrizo.eventsrvc.event.ESAdvertiseEvent[] updateAdvertisements(
            com.zalrizo.eventsrvc.event.ESAdvertiseEvent[] advertisements) {

        // Stays null when the remote broker returns no advertisements, so callers must handle a
        // null result as well as an empty array.
        com.zalrizo.eventsrvc.event.ESAdvertiseEvent[] result = null;

        try {
            ESRmiEvent[] inputAdvertisements = ESRmiEvent.convertToRmi(advertisements);
            ESRmiEvent[] retval = adjacentBroker_.updateAdvertisements(inputAdvertisements);

            // Remote events are rebuilt as local events bound to proxy_, which is why the proxy
            // must be set before any advertisement update.
            ESEventBase resultAdvertisements[] = ESRmiEvent.convertToJava(retval, proxy_);

            result = (resultAdvertisements == null)
                     ? null
                     : new ESAdvertiseEvent[resultAdvertisements.length];

            if (result != null) {
                for (int ii = 0; ii < resultAdvertisements.length; ii++) {
                    // Every event returned by the remote side must be an ESAdvertiseEvent, or this
                    // cast throws ClassCastException.
                    result[ii] = (ESAdvertiseEvent) resultAdvertisements[ii];
                }
            }
        } catch (RemoteException ex) {
            EventService.getLogFacility().error().write(ex);
            // Unlike dispatchEvent, a remote failure here is logged and then rethrown unchecked,
            // so the caller never gets a partial result.
            throw new IllegalStateException(ex);
        }

        return result;
    }
    /**
     * This method is called by an ESOutwardEventBroker when it needs to deliver an event to its proxy.
     * A single event or an iterator over events is forwarded to the adjacent broker.
     */
    public final void dispatchEvent (Object incomingEvents) {

        try {
            // A single event goes through dispatchEvent; an iterator goes through
            // dispatchEventList as one remote call.
            if (incomingEvents instanceof ESEventBase) {
                ESRmiEvent input = new ESRmiEvent((ESEventBase) incomingEvents);
                adjacentBroker_.dispatchEvent(input);
            } else if (incomingEvents instanceof Iterator && ((Iterator)incomingEvents).hasNext()) {
                // The iterator is drained first because the list size is needed to size the RMI
                // array; the iterator is exhausted afterwards.
                List events = new ArrayList();
                while(((Iterator)incomingEvents).hasNext()) {
                    events.add(((Iterator)incomingEvents).next());
                }
                // wrap every collected event for RMI and send them as one list
                ESRmiEvent[] inputEvents = new ESRmiEvent[events.size()];
                int i = 0;
                for(Iterator iterator = events.iterator(); iterator.hasNext();)
                inputEvents[i++] = new ESRmiEvent((ESEventBase)iterator.next());

                adjacentBroker_.dispatchEventList(inputEvents);
            } else {
                EventService.getLogFacility().error().write(
                        new Object[] {"EventBroker attempted to send an unknown object: ", incomingEvents});
            }
        } catch (RemoteException ex) {
            // Remote failures are only logged; the events are dropped and the caller is not told.
            EventService.getLogFacility().error().write( ex.getMessage() );
        }
    }

    /**
     * Returns the object associated with the adapter as a readable String.
     */
    public String getStringReference() {
        return RMIUtilityFunctions.object_to_string(adjacentBroker_);
    }

}
