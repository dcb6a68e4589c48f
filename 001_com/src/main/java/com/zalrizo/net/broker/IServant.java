/*
 * Handler for messages arriving over links; it also hears of link changes and reports whether it
 * is bound to a given link.
 */
package com.zalrizo.net.broker;

import com.zalrizo.net.broker.link.ICommunicationOutput;
import com.zalrizo.net.broker.link.Message;

import java.io.IOException;

/**
 * обработчик сообщений, поступающих по связям
 */
public interface IServant extends ILinkObserver
{
    /**
     * исполнитель сообщений
     */
    void perform(ICommunicationOutput link, Message msg) throws IOException;

    boolean isBoundTo(ICommunicationOutput link);
}
