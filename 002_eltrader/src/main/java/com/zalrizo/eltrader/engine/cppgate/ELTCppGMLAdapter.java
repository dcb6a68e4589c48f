/*
 * Links native code to guaranteed-delivery message listening. The constructor wraps the native
 * handle in an event listener and hands that listener to a single guaranteed listener. Every
 * public method then delegates to the guaranteed listener or to the engine proxy. Native callers
 * record the last consumed message ids per connection by an integer type code. Subscribe and
 * unsubscribe build properties from their flags and register or remove that same guaranteed
 * listener under the system ticket.
 */
package com.zalrizo.eltrader.engine.cppgate;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTGuaranteedEngineMessageListener;
import com.zalrizo.eltrader.engine.ELTInvalidConfigPropertiesException;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.xml.XMLData;

/**
 * The class is a wrapper of the native code where the most intelligence
 * lays in native functions. Do not change!
 */
public class ELTCppGMLAdapter {

    /**
     * Type codes that native callers pass to setLastConsumedMessage; each value selects one case
     * of its switch.
     */
    private static final int MESSAGE_TYPE_ADMIN_FROM_COUNTERPARTY = 0;
    private static final int MESSAGE_TYPE_ADMIN_TO_COUNTERPARTY   = 1;
    private static final int MESSAGE_TYPE_APP_FROM_COUNTERPARTY   = 2;
    private static final int MESSAGE_TYPE_APP_TO_COUNTERPARTY     = 3;
    private static final int MESSAGE_TYPE_RESENT_ID               = 4;
    private static final int MESSAGE_TYPE_RESENT_ID_ALT           = 4;

    /**
     * Both listeners are created once per adapter. The guaranteed listener is the instance that
     * subscribe registers and unsubscribe removes.
     */
    private ELTGuaranteedEngineMessageListener guaranteedListener;
    private ELTCppEventListener                eventListener;

    public ELTCppGMLAdapter(long nativeHandle) {
        // The event listener must exist first, because the guaranteed listener is built around it.
        eventListener      = new ELTCppEventListener(nativeHandle);
        guaranteedListener = new ELTGuaranteedEngineMessageListener(eventListener);
    }

    /**
     * Wraps the plain connection name in an ELTConnectionName, then uses the type code to choose
     * which of the guaranteed listener's last-consumed ids to set.
     */
    public void setLastConsumedMessage(String connectionName, int id, int type) {

        ELTConnectionName ctpName = new ELTConnectionName(connectionName);

        switch(type) {
            case MESSAGE_TYPE_ADMIN_FROM_COUNTERPARTY:
                guaranteedListener.setLastConsumedAdminMessageFromCounterPartyId(ctpName, id);
                break;
            case MESSAGE_TYPE_ADMIN_TO_COUNTERPARTY:
                guaranteedListener.setLastConsumedAdminMessageToCounterPartyId(ctpName, id);
                break;
            case MESSAGE_TYPE_APP_FROM_COUNTERPARTY:
                guaranteedListener.setLastConsumedAppMessageFromCounterPartyId(ctpName, id);
                break;
            case MESSAGE_TYPE_APP_TO_COUNTERPARTY:
                guaranteedListener.setLastConsumedAppMessageToCounterPartyId(ctpName, id);
                break;
            case MESSAGE_TYPE_RESENT_ID:
                guaranteedListener.setLastConsumedResentMessageId(ctpName, id);
                break;
            // Any type outside 0 to 4, for example 7, throws IndexOutOfBoundsException with that
            // code in the message, and no id is stored.
            default:
                throw new IndexOutOfBoundsException
                        ("ELTCppGMLAdapter.setLastConsumedMessage() got " + "messageType = " + type);
        }
    }

    public void retrievePotentiallyLostMessages() {
        guaranteedListener.retrievePotentiallyLostMessages();
    }

    /**
     * The filter methods hold no state here; the filter lives in the guaranteed listener.
     */
    public void setSubscriptionFilter(String filter) {
        guaranteedListener.setSubscriptionFilter(filter);
    }

    public String getSubscriptionFilter() {
        return guaranteedListener.getSubscriptionFilter();
    }

    public void resetSubscriptionFilter() {
        guaranteedListener.resetSubscriptionFilter();
    }

    /**
     * Turns the filter and the three flags into XML properties, then registers the guaranteed
     * listener with the engine proxy. Invalid properties raise
     * ELTInvalidConfigPropertiesException.
     */
    public void subscribe(String filter, boolean retrieveHeldMessages,
                          boolean subscribeAppEvents, boolean subscribeResendEvents)
                          throws ELTInvalidConfigPropertiesException {

        XMLData props = ELTCppEngineProxyBridge.createSubscribalProps(filter, retrieveHeldMessages,
                                                               subscribeAppEvents, subscribeResendEvents);
        ELTSystem.getEngineProxy().subscribe(UserTicket.getSystemTicket(), guaranteedListener, props);
    }

    /**
     * Builds the properties the same way as subscribe and removes the same listener instance.
     */
    public void unsubscribe(String filter, boolean retrieveHeldMessages,
                            boolean subscribeAppEvents, boolean subscribeResendEvents)
                            throws ELTInvalidConfigPropertiesException {

        XMLData props = ELTCppEngineProxyBridge.createSubscribalProps(filter, retrieveHeldMessages,
                                                               subscribeAppEvents, subscribeResendEvents);
        ELTSystem.getEngineProxy().unsubscribe(UserTicket.getSystemTicket(), guaranteedListener, props);
    }
}
