/*
 * Connects the engine's message stream to one MQ dispatcher. The constructor resolves the app,
 * admin and direct-subscription modes once. start recovers potentially lost messages and
 * subscribes, stop unsubscribes, and onEvent passes each received message to the dispatcher.
 * Subscriptions register the guaranteed wrapper built around this object, not this object itself.
 * The resolved flags are final, so later changes to the configurations do not reach an existing
 * listener.
 */
package com.zalrizo.eltrader.engine.mq;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTGuaranteedEngineMessageListener;
import com.zalrizo.eltrader.engine.ELTInvalidConfigPropertiesException;
import com.zalrizo.eltrader.engine.esevent.ELTMessageEvent;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.util.IEventListener;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;

class ELTMqMessageListener implements IEventListener {

    private final ELTMqDispatcher dispatcher;

    private final ELTGuaranteedEngineMessageListener guaranteedListener;
    private final boolean handleAppMessages;
    private final boolean handleAdminMessages;
    private final ELTMqHandleMode subscribeDirectlyMode;

    ELTMqMessageListener(ELTMqDispatcher dispatcher) {
        this.dispatcher = dispatcher;
        this.guaranteedListener = new ELTGuaranteedEngineMessageListener(this);
        // Passes the dispatcher's setting, the owner's setting and a default to getActiveMode in
        // that order. The flag is true only when the resolved mode is ON.
        this.handleAppMessages = isActiveModeOn(dispatcher.getConfig().getHandleAppMessages()
                                               ,dispatcher.getOwner().getConfig().getHandleAppMessages()
                                               ,ELTMqDefs.DFLT_HANDLE_APP_MESSAGES
        );
        this.handleAdminMessages = isActiveModeOn(dispatcher.getConfig().getHandleAdminMessages()
                                                 ,dispatcher.getOwner().getConfig().getHandleAdminMessages()
                                                 ,ELTMqDefs.DFLT_HANDLE_ADMIN_MESSAGES
        );
        // Kept as a mode rather than a boolean, because start tells ON, OFF and any other value
        // apart.
        this.subscribeDirectlyMode = ELTMqUtils.getActiveMode(
                dispatcher.getConfig().getSubscribeDirectly()
                ,dispatcher.getOwner().getConfig().getSubscribeDirectly()
                ,ELTMqDefs.DFLT_SUBSCRIBE_DIRECTLY);
    }

    boolean getHandleAppMessages() {
        return handleAppMessages;
    }

    boolean getHandleAdminMessages() {
        return handleAdminMessages;
    }

    void start() {

        // Recovery through the guaranteed listener is started before the new subscription is
        // placed.
        getGuaranteedListener().retrievePotentiallyLostMessages();

        XMLData subscribeData = new XMLData();
        // Subscribes only for this dispatcher's connection. Connection-info and manager events are
        // always turned off.
        subscribeData.setAttributeValue("connectionNames", dispatcher.getConfig().getConnectionName());
        subscribeData.setAttributeValue("subscribeForAdminMsgs", getHandleAdminMessages());
        subscribeData.setAttributeValue("subscribeForAppMsgs", getHandleAppMessages());
        subscribeData.setAttributeValue("subscribeForConnInfo", false);
        subscribeData.setAttributeValue("subscribeForManagerEvents", false);
        // For any mode other than ON or OFF, such as UNSPECIFIED, the subscribeDirectly attribute
        // is left out of the request.
        if (subscribeDirectlyMode == ELTMqHandleMode.ON) {
            subscribeData.setAttributeValue("subscribeDirectly", true);
        } else if (subscribeDirectlyMode == ELTMqHandleMode.OFF) {
            subscribeData.setAttributeValue("subscribeDirectly", false);
        }

        try {
            if (ELTMqUtils.DEBUG_) {
                ELTMqUtils.debug("Subscribing using: " + subscribeData.stringValue(XMLData.FORMAT_MULTI_LINE, 4));
            }
            ELTSystem.getEngineProxy().subscribe(UserTicket.getSystemTicket(),
                                                 guaranteedListener,
                                                 subscribeData);
        } catch (ELTInvalidConfigPropertiesException e) {
            // A rejected subscription is only logged as a warning, and start returns normally.
            ELTSystem.getLogFacility().warning().write(0,e);
        }
    }

    void stop() {

        XMLData unsubscribeData = new XMLData();
        unsubscribeData.setAttributeValue("connectionNames", dispatcher.getConfig().getConnectionName());
        // Unsubscribes from both admin and app messages, whatever flags start used.
        unsubscribeData.setAttributeValue("subscribeForAdminMsgs", true);
        unsubscribeData.setAttributeValue("subscribeForAppMsgs", true);
        unsubscribeData.setAttributeValue("subscribeForConnInfo", false);
        unsubscribeData.setAttributeValue("subscribeForManagerEvents", false);

        try {
            if (ELTMqUtils.DEBUG_) {
                ELTMqUtils.debug("Unsubscribing using: " + unsubscribeData.stringValue(XMLData.FORMAT_MULTI_LINE, 4));
            }
            ELTSystem.getEngineProxy().unsubscribe(UserTicket.getSystemTicket(),
                                                   guaranteedListener,
                                                   unsubscribeData);
        } catch (ELTInvalidConfigPropertiesException e) {
            ELTSystem.getLogFacility().warning().write(0,e);
        }
    }

    @Override
    public void onEvent(Object eltEvent) {

        // Events are ignored while the dispatcher reports itself uninitialized, and any event that
        // is not an ELTMessageEvent is always ignored.
        if (!dispatcher.isUninitilaized() && eltEvent instanceof ELTMessageEvent) {
            ELTMessage eltMessage = ((ELTMessageEvent)eltEvent).getBaseMessage();

            if (ELTMqUtils.DEBUG_) {
                // Building the debug text can throw IOException. It is logged as a warning, so the
                // message is still dispatched.
                try {
                    ELTMqUtils.debug("Received ELTMessageEvent with message: " + eltMessage.stringValueUnordered());
                } catch (IOException ie) {
                    ELTSystem.getLogFacility().warning().write(0, ie);
                }
            }

            dispatcher.processFIXMessage(eltMessage);
        }
    }

    ELTGuaranteedEngineMessageListener getGuaranteedListener() {
        return guaranteedListener;
    }

    private static boolean isActiveModeOn(ELTMqHandleMode handleMode, ELTMqHandleMode ownerHandleMode, ELTMqHandleMode defaultMode) {
        // Identity comparison works because ELTMqHandleMode instances come only from its three
        // constants. Any resolved mode other than ON, including UNSPECIFIED, yields false.
        return ELTMqUtils.getActiveMode(handleMode, ownerHandleMode, defaultMode) == ELTMqHandleMode.ON;
    }
}
