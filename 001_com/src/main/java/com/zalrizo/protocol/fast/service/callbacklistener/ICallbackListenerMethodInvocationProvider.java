/*
 * Decodes incoming callback messages. A template is looked up per message type, then the message
 * and session are turned into an invocation carrying the listener ID and the unsubscribe flag.
 * Client visitors can walk its interfaces.
 */
package com.zalrizo.protocol.fast.service.callbacklistener;

import com.zalrizo.protocol.fast.IFastSessionHandle;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.service.FastServiceRequestMessageTemplate;
import com.zalrizo.protocol.fast.service.visitor.IFastServiceClientVisitor;

public interface ICallbackListenerMethodInvocationProvider {

    FastServiceRequestMessageTemplate getMessageTemplate(String messageType);

    CallbackListenerMethodInvocation getMethodInvocation(
            FastServiceRequestMessageTemplate messageTemplate, IFastSessionHandle sessionHandle,
            IFastMessage message);

    void accept(IFastServiceClientVisitor visitor);
}
