/*
 * Decodes result replies for blocking calls and reports each decoded value to the interceptor that
 * is waiting for it. Its constructor builds the reply template and initializes the method info
 * provider's serializers against it, so the listener must exist before method infos are set up.
 */
package com.zalrizo.protocol.fast.service.sync;

import com.zalrizo.protocol.fast.FastListenerBase;
import com.zalrizo.protocol.fast.IFastSessionHandle;
import com.zalrizo.protocol.fast.api.IFastListener;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceParameterSerializer;

public class FastServiceSyncSuccessMessageListener extends FastListenerBase implements IFastListener {

    private final FastServiceSyncSuccessMessageTemplate messageTemplate;

    private final IFastServiceSyncResultReporter<? extends IFastServiceSyncOutwardMethodInfo> resultReporter;

    public FastServiceSyncSuccessMessageListener(IFastServiceSyncResultReporter<? extends IFastServiceSyncOutwardMethodInfo> resultReporter, IFastServiceSyncOutwardMethodInfoProvider<? extends IFastServiceSyncOutwardMethodInfo> methodInfoProvider) {
        this(null, resultReporter, methodInfoProvider);
    }
    
    public FastServiceSyncSuccessMessageListener(String templateName, IFastServiceSyncResultReporter<? extends IFastServiceSyncOutwardMethodInfo> resultReporter, IFastServiceSyncOutwardMethodInfoProvider<? extends IFastServiceSyncOutwardMethodInfo> methodInfoProvider) {
        this.resultReporter = resultReporter;

        // A null name selects the default template name.
        messageTemplate = templateName == null ? new FastServiceSyncSuccessMessageTemplate() : new FastServiceSyncSuccessMessageTemplate(templateName);

        messageTemplate.initializeSerializers(methodInfoProvider);
    }

    public FastServiceSyncSuccessMessageTemplate getMessageTemplate() {
        return messageTemplate;
    }

    public String getTemplateName() {
        return messageTemplate.getTemplate().getName();
    }

    @Override
    protected void onMessageReceivedImpl(IFastMessage message, IFastSessionHandle sessionHandle) {
        long requestID = messageTemplate.getRequestId(message);
        // Returns null for unknown IDs, including -1 when the message has no RequestID field; such
        // replies are dropped silently.
        IFastServiceSyncOutwardMethodInfo methodInfo = resultReporter.getMethodInfo(requestID);

        if (methodInfo != null) {
            IFastServiceParameterSerializer serializer = methodInfo.getResultSerializer();
            // The serializer comes from the called method, so each reply is decoded into that
            // method's declared return type.
            Object result = messageTemplate.getResult(sessionHandle, message, serializer);

            resultReporter.onSuccess(requestID, result);
        }
    }
}
