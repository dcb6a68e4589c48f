/*
 * Notifications HyperFeedSystem sends as connection attempts start, succeed and end.
 */
package com.zalrizo.util.hyperfeed;

public interface IHyperFeedSystemCallback {
    public void connecting(int loginId);
    public void connected();
    public void disconnected();
}
