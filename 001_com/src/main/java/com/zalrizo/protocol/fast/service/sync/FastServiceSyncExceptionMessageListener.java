/*
 * Client-side listener for synchronous-call error replies. Each incoming exception message is
 * decoded by its template into a request id and a Throwable. Both are handed to the result
 * reporter's onError, so the waiting call can be failed. The constructors all lead to the
 * four-argument one, which defaults to FastServiceDefaultExceptionSerializer and to the template's
 * default name when none is given.
 */
package com.zalrizo.protocol.fast.service.sync;

import com.zalrizo.protocol.fast.FastListenerBase;
import com.zalrizo.protocol.fast.IFastSessionHandle;
import com.zalrizo.protocol.fast.api.IFastListener;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.service.serializer.FastServiceDefaultExceptionSerializer;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceParameterSerializer;
import com.zalrizo.util.Pair;

public class FastServiceSyncExceptionMessageListener extends FastListenerBase implements IFastListener {
    private final FastServiceSyncExceptionMessageTemplate messageTemplate;
    private final IFastServiceSyncResultReporter resultReporter;

    public FastServiceSyncExceptionMessageListener(IFastServiceSyncResultReporter resultReporter) {
        this(null, resultReporter);
    }

    public FastServiceSyncExceptionMessageListener(String messageTemplateName, IFastServiceSyncResultReporter resultReporter) {
        this(messageTemplateName, resultReporter, new FastServiceDefaultExceptionSerializer());
    }

    public FastServiceSyncExceptionMessageListener(IFastServiceSyncResultReporter resultReporter, IFastServiceParameterSerializer<Throwable> exceptionSerializer) {
        this(null, resultReporter, exceptionSerializer);
    }

    public FastServiceSyncExceptionMessageListener(String messageTemplateName, IFastServiceSyncResultReporter resultReporter, IFastServiceParameterSerializer<Throwable> exceptionSerializer) {
        this.resultReporter = resultReporter;
        // A null name selects the template's one-argument constructor, which names the template
        // "Exception"; this must match the name the server uses for its error messages.
        this.messageTemplate = messageTemplateName == null ?
                new FastServiceSyncExceptionMessageTemplate(exceptionSerializer) :
                new FastServiceSyncExceptionMessageTemplate(messageTemplateName, exceptionSerializer);
    }

    public String getTemplateName() {
        // Returns the name of the template this listener decodes, which is either the default or
        // the name given at construction.
        return messageTemplate.getTemplate().getName();
    }

    public FastServiceSyncExceptionMessageTemplate getMessageTemplate() {
        return messageTemplate;
    }

    @Override
    protected void onMessageReceivedImpl(IFastMessage msg, IFastSessionHandle clientSession) {
        // If the message lacks a RequestID field, the id comes back as Long.MIN_VALUE, and the
        // reporter receives that value unchanged.
        Pair<Long, Throwable> exceptionInfo = messageTemplate.getException(msg);
        long requestId = exceptionInfo.getFirst();
        Throwable exception = exceptionInfo.getSecond();
        resultReporter.onError(requestId, exception);
    }
}
