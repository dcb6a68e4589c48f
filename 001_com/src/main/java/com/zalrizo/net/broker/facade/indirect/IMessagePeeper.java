/*
 * Extracts a routing key from a message; IndirectCommBrokerFacade uses that key to choose the
 * facade that sends it.
 */
package com.zalrizo.net.broker.facade.indirect;

import com.zalrizo.net.broker.link.Message;

public interface IMessagePeeper<K> {

	K peep(Message message);
}
