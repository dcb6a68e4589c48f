/*
 * Receives messages of the marker type IMessage; NewsListener narrows this to news messages.
 */
package com.zalrizo.util.comstock;

import java.util.EventListener;

public interface IMessageListener
    extends EventListener
{
    void onMessage(IMessage message);
}
