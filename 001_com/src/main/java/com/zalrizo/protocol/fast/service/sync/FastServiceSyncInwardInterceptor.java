/*
 * Server-side interceptor that turns each service call into a reply to the calling session. On
 * construction it builds the success and exception templates and registers both with the exporter.
 * The success template's serializers are set up from the method info provider. invoke runs the
 * rest of the chain. It then sends either the encoded result or the encoded exception, tagged with
 * the incoming message's identifier, so the client can match the reply to its request.
 */
package com.zalrizo.protocol.fast.service.sync;

import com.zalrizo.net.service.interceptor.IServiceInterceptor;
import com.zalrizo.net.service.interceptor.IServiceInterceptorChain;
import com.zalrizo.net.service.interceptor.IServiceInterceptorChainContext;
import com.zalrizo.protocol.fast.DefaultFastMessage;
import com.zalrizo.protocol.fast.IFastSessionHandle;
import com.zalrizo.protocol.fast.service.FastServiceExporter;
import com.zalrizo.protocol.fast.service.FastServiceInterceptorChainContext;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceParameterSerializer;
import com.zalrizo.protocol.fast.service.visitor.IFastServiceInterfaceVisitor;
import com.zalrizo.util.GlobalSystem;

import java.util.Collections;

public class FastServiceSyncInwardInterceptor<MI extends IFastServiceSyncInwardMethodInfo> implements IServiceInterceptor<MI> {
    private final FastServiceExporter exporter;
    private final FastServiceSyncSuccessMessageTemplate successTemplate;
    private final FastServiceSyncExceptionMessageTemplate exceptionTemplate;

    public FastServiceSyncInwardInterceptor(String messageTemplateName, String exceptionMessageTemplateName, FastServiceExporter exporter, IFastServiceSyncInwardMethodInfoProvider<MI> methodInfoProvider, IFastServiceParameterSerializer<Throwable> exceptionSerializer) {
        this.exporter = exporter;
        successTemplate = messageTemplateName == null ? new FastServiceSyncSuccessMessageTemplate() : new FastServiceSyncSuccessMessageTemplate(messageTemplateName);
        exceptionTemplate = exceptionMessageTemplateName == null ?
                new FastServiceSyncExceptionMessageTemplate(exceptionSerializer) :
                new FastServiceSyncExceptionMessageTemplate(exceptionMessageTemplateName, exceptionSerializer);

        // The success template prepares its serializers from the provider before either template
        // is registered, so the exporter only sees fully built templates.
        successTemplate.initializeSerializers(methodInfoProvider);
        exporter.registerMessageTemplate(successTemplate.getTemplate());
        exporter.registerMessageTemplate(exceptionTemplate.getTemplate());
    }

    @Override
    public Object invoke(MI target, Object[] args, IServiceInterceptorChain<MI> nextChain, IServiceInterceptorChainContext ctx) throws Throwable {
        FastServiceInterceptorChainContext fastCtx = (FastServiceInterceptorChainContext) ctx;
        IFastSessionHandle clientSession = fastCtx.getSession();
        // The incoming message identifier is echoed as the reply's request id;
        // FastServiceSyncExceptionMessageListener reads it back and passes it to onError.
        long requestId = fastCtx.getMessage().getIdentifier();
        try {
            Object result = nextChain.invoke(target, args, ctx);
            // The serializer comes from the method info, so each method can encode its return
            // value in its own way.
            IFastServiceParameterSerializer resultSerializer = target.getResultSerializer();
            DefaultFastMessage responseMessage = successTemplate.createMessage(clientSession, requestId, resultSerializer, result);
            // The reply goes only to the session that made the call, never to other connected
            // sessions.
            exporter.getFastServer().sendMessage(responseMessage.getTemplate(), responseMessage,
                    Collections.singletonList(clientSession), false, false);
            return result;
        } catch (Throwable ex) {
            DefaultFastMessage errorMessage = exceptionTemplate.createMessage(requestId, ex);
            exporter.getFastServer().sendMessage(errorMessage.getTemplate(), errorMessage,
                    Collections.singletonList(clientSession), false, false);
            GlobalSystem.getLogFacility().error().write(ex);
        }
        return null;
    }
    
    public void accept(IFastServiceInterfaceVisitor visitor){
        successTemplate.accept(visitor);
        exceptionTemplate.accept(visitor);
    }
}
