/*
 * Decoded callback invocation. It copies method info, arguments and attributes from a plain
 * invocation and adds the target listener ID and a flag telling the receiver to drop that
 * listener.
 */
package com.zalrizo.protocol.fast.service.callbacklistener;

import com.zalrizo.protocol.fast.service.FastServiceMethodInvocation;

public class CallbackListenerMethodInvocation extends FastServiceMethodInvocation {

    private long listenerId;
    private boolean unsubscribe;

    public CallbackListenerMethodInvocation(FastServiceMethodInvocation inv, long listenerId, boolean unsubscribe) {
        super(inv.getMethodInfo(), inv.getArguments(), inv.getAttributes());
        this.listenerId = listenerId;
        this.unsubscribe = unsubscribe;
    }

    public long getListenerId() {
        return listenerId;
    }

    public boolean isUnsubscribe() {
        return unsubscribe;
    }
}
