/*
 * Fans FAST listener callbacks out to listeners keyed by template name and to a list of general
 * listeners. Session open and close reach every listener, keyed ones first. Templates and decoder
 * message requests go only to the listener for that template name. Received messages go to each
 * general listener and then to the template's listener. The constructor reserves the
 * "TemplateDataTransfer" name with a listener that drops its messages.
 */
package com.zalrizo.protocol.fast;

import com.zalrizo.protocol.fast.api.IFastListener;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.util.RunningProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FastCompositeListener implements IFastListener {

    /**
     * One listener per template name; HashMap gives no fixed order for the session callbacks among
     * them.
     */
    private Map<String, IFastListener> listenersByTemplate = new HashMap<String, IFastListener>();

    private List<IFastListener> generalListeners = new ArrayList<IFastListener>();

    /**
     * Because this name is taken here, a later registerListener for "TemplateDataTransfer" throws.
     */
    public FastCompositeListener() {
        registerListener(
                "TemplateDataTransfer",
                new FastListenerBase() {
                    public void onMessageReceived(IFastMessage message, IFastSessionHandle session) {}
                }
        );
    }

    /**
     * A null name adds to the general list, where the same listener may appear twice; a repeated
     * name throws IllegalArgumentException and keeps the first listener.
     */
    public void registerListener(String templateName, IFastListener listener) {
        if (templateName != null) {
            if (listenersByTemplate.containsKey(templateName))
                throw new IllegalArgumentException(
                        "Listener for template " + templateName +
                                " is already registered with " + listener
                );
            listenersByTemplate.put(templateName, listener);
        } else {
            generalListeners.add(listener);
        }
    }

    public boolean isListenerRegistered(String templateName) {
        return listenersByTemplate.containsKey(templateName);
    }

    public void onSessionOpened(IFastSessionHandle clientSession) {
        for (IFastListener listener : listenersByTemplate.values()) {
            listener.onSessionOpened(clientSession);
        }
        for (IFastListener listener : generalListeners) {
            listener.onSessionOpened(clientSession);
        }
    }

    public void onSessionClosed(IFastSessionHandle clientSession) {
        for (IFastListener listener : listenersByTemplate.values()) {
            listener.onSessionClosed(clientSession);
        }
        for (IFastListener listener : generalListeners) {
            listener.onSessionClosed(clientSession);
        }
    }

    /**
     * Only the listener for this template's name is told; general listeners never see templates.
     */
    public void onTemplateReceived(FastMessageTemplate template) {
        String templateName = template.getName();
        IFastListener listener = listenersByTemplate.get(templateName);
        if (listener != null) {
            listener.onTemplateReceived(template);
        }
    }

    public void onMessageReceived(IFastMessage message, IFastSessionHandle clientSession) {
        for (IFastListener listener : generalListeners) {
            listener.onMessageReceived(message, clientSession);
        }
        // The message must be a DefaultFastMessage, otherwise the cast throws ClassCastException
        // after the general listeners have already run.
        String templateName = ((DefaultFastMessage)message).getTemplate().getName();
        IFastListener listener = listenersByTemplate.get(templateName);
        if (listener != null)
            listener.onMessageReceived(message, clientSession);
    }

    /**
     * Without a listener for the template this returns null, or throws IllegalArgumentException
     * when RunningProfile.isCodeChecked() is true; general listeners are never asked.
     */
    public IFastMessage obtainDecoderMessage(FastMessageTemplate template, long messageId) {
        IFastMessage result = null;
        String templateName = template.getName();
        IFastListener listener = listenersByTemplate.get(templateName);
        if (listener != null)
            result = listener.obtainDecoderMessage(template, messageId);
        else if (RunningProfile.isCodeChecked())
            throw new IllegalArgumentException("Not listener for template " + template.getName() + " is registered");
        return result;
    }

}
