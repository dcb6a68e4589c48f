/*
 * Links callback listeners to FAST messages in both directions. On the outgoing side, an ID placed
 * in a thread-local by saveListenerId is written under the listenerId tag into the next message
 * serialized on that thread. On the incoming side, listeners from createListener decode callback
 * messages, look the ID up in the ListenerStorage and invoke the stored implementation either
 * inline or on an event-queue thread. setCallListenersAtSeparateThread must come before
 * initialize, which creates the queue, and setListenerStorage must come before callbacks and
 * session events arrive.
 */
package com.zalrizo.protocol.fast.service.callbacklistener;

import com.zalrizo.net.service.interceptor.IServiceInterceptorChain;
import com.zalrizo.net.service.interceptor.IServiceInterceptorChainContext;
import com.zalrizo.protocol.fast.FastListenerBase;
import com.zalrizo.protocol.fast.IFastSessionHandle;
import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.api.IFastListener;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.service.FastServiceMethodInvocation;
import com.zalrizo.protocol.fast.service.FastServiceRequestMessageTemplate;
import com.zalrizo.protocol.fast.service.IFastServiceOutwardInterceptor;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceTagProvider;
import com.zalrizo.protocol.fast.service.sync.IFastServiceSyncOutwardMethodInfo;
import com.zalrizo.protocol.fast.service.visitor.FastServiceCollectSessionAwareVisitor;
import com.zalrizo.util.EventQueue;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventDispatcher;

import java.util.Map;

public class CallbackListenerOutwardInterceptor<MI extends IFastServiceSyncOutwardMethodInfo> extends FastListenerBase implements
        IFastServiceOutwardInterceptor<MI> {

    private final ICallbackListenerMethodInvocationProvider listenerProvider;
    private final FastServiceCollectSessionAwareVisitor collectSessionAwareVisitor;
    /**
     * Affects queue creation only if it is set before initialize.
     */
    private boolean callListenersAtSeparateThread = false;
    private EventQueue<com.zalrizo.util.Pair<Object, FastServiceMethodInvocation>> eventQueue;
    private int listenerIdTag;
    /**
     * Carries an ID from the code that subscribes or unsubscribes to the serialization of the
     * message it triggers on the same thread.
     */
    private ThreadLocal<Long> listenerIdStorage = new ThreadLocal<Long>();
    private ListenerStorage listenerStorage;

    public CallbackListenerOutwardInterceptor(ICallbackListenerMethodInvocationProvider listenerProvider) {
        this.listenerProvider = listenerProvider;
        this.collectSessionAwareVisitor = new FastServiceCollectSessionAwareVisitor();
        // The visitor is filled from the provider here and later receives session-closed
        // notifications.
        this.listenerProvider.accept(collectSessionAwareVisitor);
    }

    public void setCallListenersAtSeparateThread(boolean callListenersAtSeparateThread) {
        this.callListenersAtSeparateThread = callListenersAtSeparateThread;
    }

    public ThreadLocal<Long> getListenerIdStorage() {
        return listenerIdStorage;
    }

    public void setListenerIdStorage(ThreadLocal<Long> listenerIdStorage) {
        this.listenerIdStorage = listenerIdStorage;
    }

    @Override
    public void initialize(IFastServiceTagProvider tagProvider) {
        // Must run before any message is serialized, because serializeAttributes writes under this
        // tag.
        listenerIdTag = tagProvider.getTag("listenerId", FastFieldType.SIGNED);
        if (callListenersAtSeparateThread) {
            eventQueue =
                    new EventQueue<com.zalrizo.util.Pair<Object, FastServiceMethodInvocation>>(
                            new CallListenerEventDispatcher(), "FAST call listener thread");
            eventQueue.startDispatching();
        }
    }

    @Override
    public void serializeAttributes(IFastMessage message, Map<String, Object> attrs) {
        // The ID is removed once it is written, so it stamps only the next message serialized on
        // this thread. With no ID, the message is left untouched.
        final Long listenerId = listenerIdStorage.get();
        if (listenerId != null) {
            listenerIdStorage.remove();
            message.setNumericValueByFieldTag(listenerIdTag, listenerId.longValue());
        }
    }

    @Override
    public Object invoke(MI mi, Object[] args, IServiceInterceptorChain<MI> chain, IServiceInterceptorChainContext ctx)
            throws Throwable {
        ctx.getAttributes();

        // Passes every call straight down the chain; this interceptor acts only during
        // serialization.
        return chain.invoke(mi, args, ctx);
    }

    @Override
    public void onMessageReceived(IFastMessage message, IFastSessionHandle fastSessionHandle) {
    }

    @Override
    public void onSessionClosed(IFastSessionHandle fastSessionHandle) {
        collectSessionAwareVisitor.onSessionClosed(fastSessionHandle);
    }

    public void saveListenerId(long listenerId) {
        listenerIdStorage.set(listenerId);
    }

    public void setListenerStorage(ListenerStorage listenerStorage) {
        this.listenerStorage = listenerStorage;
    }

    public IFastListener createListener(String messageType) {
        return new CallbackMessageListener(messageType);
    }

    /**
     * Handles one callback message type, and its template is resolved once at construction.
     */
    public class CallbackMessageListener extends FastListenerBase {

        private final FastServiceRequestMessageTemplate messageTemplate;

        public CallbackMessageListener(String messageType) {
            this.messageTemplate = listenerProvider.getMessageTemplate(messageType);
        }

        @Override
        protected void onMessageReceivedImpl(IFastMessage message, IFastSessionHandle sessionHandle) {
            try {
                CallbackListenerMethodInvocation methodInvocation =
                        listenerProvider.getMethodInvocation(messageTemplate, sessionHandle, message);
                long listenerId = methodInvocation.getListenerId();
                Object listenerImpl = listenerStorage.getListenerImpl(listenerId);
                // An ID with no stored listener is logged and the message is dropped.
                if (listenerImpl == null) {
                    GlobalSystem.getLogFacility().error()
                            .write("Listener with ID=" + listenerId + " is not registered");
                    return;
                }

                // The implementation was fetched before purging, so the listener still receives
                // this last callback after it is removed.
                if (methodInvocation.isUnsubscribe()) {
                    listenerStorage.purge(listenerId);
                }

                // Queued invocations run on the event-queue thread, while inline ones run on the
                // thread that received the message.
                if (callListenersAtSeparateThread) {
                    eventQueue.postEvent(new com.zalrizo.util.Pair<Object, FastServiceMethodInvocation>(listenerImpl, methodInvocation));
                } else {
                    methodInvocation.invoke(listenerImpl);
                }
            } catch (Throwable throwable) {
                GlobalSystem.getLogFacility().error().write(throwable);
            }
        }
    }

    /**
     * The first opened session only clears this flag. Each later one is treated as a reconnect and
     * resubscribes every stored listener.
     */
    boolean firstConnection_ = true;

    public void onSessionOpened() {
        if (firstConnection_) {
            firstConnection_ = false;
            return;
        }

        listenerStorage.onSessionOpened(this);
    }

    /**
     * Tells every stored listener it is disconnected, and the entries are kept so they can be
     * resubscribed.
     */
    public void onSessionClosed() {
        listenerStorage.onSessionClosed();
    }

    /**
     * Runs each queued listener and invocation pair on the queue thread, logging any throwable
     * instead of letting it escape dispatchEvent.
     */
    private static class CallListenerEventDispatcher implements IEventDispatcher<com.zalrizo.util.Pair<Object, FastServiceMethodInvocation>> {

        @Override
        public void dispatchEvent(com.zalrizo.util.Pair<Object, FastServiceMethodInvocation> event) {
            try {
                event.getSecond().invoke(event.getFirst());
            } catch (Throwable throwable) {
                GlobalSystem.getLogFacility().error().write(throwable);
            }
        }
    }

}
