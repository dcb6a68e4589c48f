/*
 * Sends requests through a transaction agent backed by a facade built from the given
 * configuration, returning the reply body as strings or throwing on failure.
 */
package com.zalrizo.net.broker.api;

import com.zalrizo.net.broker.facade.DirectCommBrokerFacade;
import com.zalrizo.net.broker.facade.transaction.DefaultTransactionAgent;
import com.zalrizo.net.broker.facade.transaction.TransactionAgentUtil;
import com.zalrizo.net.broker.link.Message;
import com.zalrizo.util.xml.XMLData;

public class CommBrokerClient {
	private final DefaultTransactionAgent transactionAgent;

	public CommBrokerClient(XMLData config) {
		DirectCommBrokerFacade facade = new DirectCommBrokerFacade();
		facade.setConfig(config);
		facade.init();
		this.transactionAgent = new DefaultTransactionAgent();
		this.transactionAgent.setName(getClass().getSimpleName());
		this.transactionAgent.setFacade(facade);
		this.transactionAgent.init();
	}

	public String[] sendMessage(String target, String[] body, long timeout)
			throws Exception {
		Message request = new Message(target, "");
		request.addAll(body);
		// The timeout is stored on the shared agent, so it stays in effect for later calls until
		// set again.
		this.transactionAgent.setTimeout(timeout);

		Message reply = TransactionAgentUtil.transact(this.transactionAgent, request);
		// A missing reply and an error reply both throw; the exception text is the reply's string
		// form, or "null" when there is no reply.
		if ((reply == null) || (reply.error())) {
			throw new Exception(String.valueOf(reply));
		}
		return reply.body().toArray(new String[0]);
	}

	public void disconnect() {
		// Only the agent is destroyed here; the facade is reached only through it.
		this.transactionAgent.destroy();
	}
}
