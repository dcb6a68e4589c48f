package com.zalrizo.net.broker;

import com.zalrizo.net.broker.link.ICommunicationOutput;

/**
 * Receives notices when links open and when they close.
 */
public interface ILinkObserver
{
    /**
     * информация об открытии или разрыве связи
     *
     * @param link если связь установлена, то новое подключение
     */
    void link(ICommunicationOutput link, boolean linkDown);
}
