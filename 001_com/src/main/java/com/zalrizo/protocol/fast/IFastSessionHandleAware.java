/*
 * Lets a listener receive the session handle it serves and hear when that session closes;
 * Utils.inject passes the handle only to listeners that implement this interface.
 */
package com.zalrizo.protocol.fast;

public interface IFastSessionHandleAware {
    public void setFastSessionHandle(final IFastSessionHandle session);

    public void onSessionClosed(final IFastSessionHandle session);

    public static class Utils {
        public static void inject(
            final IFastSessionHandle session,
            final Object listener
        ) {
            if (listener instanceof IFastSessionHandleAware) {
                ((IFastSessionHandleAware) listener).setFastSessionHandle(session);
            }
        }
    }
}
