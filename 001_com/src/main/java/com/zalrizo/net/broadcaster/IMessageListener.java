/*
 * Receives each decoded Message and notice of a channel closing.
 */
package com.zalrizo.net.broadcaster;

public interface IMessageListener {
    void onMessage(Message message);
    
    void onClosed(IChannel channel);
}
