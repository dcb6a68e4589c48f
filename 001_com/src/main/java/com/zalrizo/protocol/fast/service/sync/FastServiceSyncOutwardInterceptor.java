/*
 * Turns an asynchronous message send into a blocking call that returns the remote reply. invoke
 * parks a fresh future and the method info in thread-locals, then runs the rest of the chain under
 * the instance lock. sendMessageOk runs inside that locked call and files both under the outgoing
 * message identifier. Reply listeners then use getMethodInfo to pick a result serializer, and
 * onSuccess or onError to complete the future, while invoke waits outside the lock. The two maps
 * are shared between caller and reply threads and are guarded by this.
 */
package com.zalrizo.protocol.fast.service.sync;

import com.zalrizo.net.service.interceptor.IServiceInterceptor;
import com.zalrizo.net.service.interceptor.IServiceInterceptorChain;
import com.zalrizo.net.service.interceptor.IServiceInterceptorChainContext;
import com.zalrizo.protocol.fast.FastListenerBase;
import com.zalrizo.protocol.fast.IFastSessionHandle;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.service.IFastServiceListener;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.SettableFuture;
import com.zalrizo.util.map.LongToObjectHashMap;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.concurrent.GuardedBy;

public class FastServiceSyncOutwardInterceptor<MI> extends FastListenerBase implements IServiceInterceptor<MI>, IFastServiceListener, IFastServiceSyncResultReporter<MI> {

    /**
     * Passes the caller's future to sendMessageOk or sendMessageException, which run on the same
     * thread during chain.invoke.
     */
    private final ThreadLocal<SettableFuture<Object>> currentFuture = new ThreadLocal<SettableFuture<Object>>();
    private final ThreadLocal<MI> currentRequest = new ThreadLocal<MI>();
    
    /**
     * Futures awaiting a reply, keyed by message identifier; onSuccess or onError removes an entry
     * when it completes it.
     */
    @GuardedBy("this")
    protected final LongToObjectHashMap<SettableFuture<Object>> pendingResults_ = new LongToObjectHashMap<SettableFuture<Object>>();
    @GuardedBy("this")
    private final LongToObjectHashMap<MI> requestObjects = new LongToObjectHashMap<MI>();

    /**
     * Seconds invoke waits for a reply, so with the default of 20 a call blocks for at most 20
     * seconds.
     */
    private long timeout = 20L;

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
    
    @Override
    public Object invoke(MI methodInfo, Object[] args, IServiceInterceptorChain<MI> chain, IServiceInterceptorChainContext context) throws Throwable {
        try {
            SettableFuture<Object> currentFuture_ = new SettableFuture<Object>();
            currentFuture.set(currentFuture_);
            currentRequest.set(methodInfo);

            // Sending under the lock means a reply handled by onSuccess or onError on another
            // thread waits until sendMessageOk has registered the future; it also sends outgoing
            // calls through this interceptor one at a time.
            synchronized (this) {
                chain.invoke(methodInfo, args, context);
            }

            // The wait happens after the lock is released so that reply threads can complete the
            // future.
            return currentFuture_.get(timeout, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Unwraps the failure given to setException, so the caller sees the send or remote
            // exception itself.
            throw e.getCause();
        }
    }

    @Override
    public void onMessageReceived(IFastMessage message, IFastSessionHandle sessionHandle) { }

    @Override
    public void sendMessageOk(IFastMessage message) {
        SettableFuture<Object> currentFuture_ = currentFuture.get();
        MI methodInfo = currentRequest.get();

        if (currentFuture_ != null) {
            // Registration relies on running inside invoke's synchronized block.
            assert Thread.holdsLock(this);
            
            pendingResults_.put(message.getIdentifier(), currentFuture_);
            requestObjects.put(message.getIdentifier(), methodInfo);

            currentFuture.set(null);
        }
    }

    @Override
    public void sendMessageException(IFastMessage message, Exception e) {
        SettableFuture<Object> currentFuture_ = currentFuture.get();
        if (currentFuture_ != null) {
            // Completing the future with the exception makes invoke's get fail and rethrow e.
            currentFuture_.setException(e);

            currentFuture.remove();
            currentRequest.remove();
        }
    }

    @Override
    public synchronized MI getMethodInfo(long requestID) {
        MI methodInfo = requestObjects.get(requestID);
        return methodInfo != null ? methodInfo : null;
    }

    @Override
    public synchronized void onSuccess(long requestID, Object result) {
        SettableFuture<Object> result_ = pendingResults_.remove(requestID);
        requestObjects.remove(requestID);

        if (result_ == null) {
            GlobalSystem.getLogFacility().warning().write("Result container for request ID=" + requestID + " is not found");
            return; 
        }

        result_.set(result);
    }

    @Override
    public synchronized void onError(long requestID, Throwable throwable) {
        SettableFuture<Object> result_ = pendingResults_.remove(requestID);
        requestObjects.remove(requestID);

        if (result_ == null) {
            GlobalSystem.getLogFacility().warning().write("Result container for request ID=" + requestID + " is not found");
            return; 
        }

        result_.setException(throwable);
    }
}
