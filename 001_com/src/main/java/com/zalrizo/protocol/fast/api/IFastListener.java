package com.zalrizo.protocol.fast.api;

import com.zalrizo.protocol.fast.FastMessageTemplate;
import com.zalrizo.protocol.fast.IFastSessionHandle;

/**
 * <p>This interface specifies the FAST consumer's contract to process received messages.
 * Implementor simply implements business logic to process messages of interest in an event-driven
 * or polling fashion.
 * </p>
 */

public interface IFastListener
{
    /**
     * <p>A fast consumer's callback method to process a fast {@link IFastMessage message} received from a FAST producer.</p>
     * @param message A fast {@link IFastMessage message} received from a FAST producer.
     * @param sessionHandle A fast {@link IFastSessionHandle session handle} used to access fast protocol stack's underlying connector.
     */
    void onMessageReceived(IFastMessage message, IFastSessionHandle sessionHandle);

    /**
     * Called when a new session having been established. The method allows to
     * pass some configurations to encoder and decoder, e.g. identifying the target
     * dictionary to be used.
     *
     * @param sessionHandle - the established session
     */
    void onSessionOpened(IFastSessionHandle sessionHandle);

    /**
     * Called when a session having been closed. The method allows to
     * release something if necessary.
     *
     * @param sessionHandle - the closed session
     */
    void onSessionClosed(IFastSessionHandle sessionHandle);

    /**
     * Called when a template has been received.
     *
     * @param template - the received template
     */
    void onTemplateReceived(FastMessageTemplate template);

    /**
     * Called when decoder is requesting for the message instance
     *
     * @param template - the template the requested message should follow
     * @param sessionId - session id of the decoding session
     * @return a message object. Object must follow the identified template
     */
    IFastMessage obtainDecoderMessage(FastMessageTemplate template, long sessionId);

}
