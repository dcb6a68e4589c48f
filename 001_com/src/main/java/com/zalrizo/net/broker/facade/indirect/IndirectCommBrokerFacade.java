/*
 * Routes each outgoing message to one of several DirectCommBrokerFacade instances. The peeper
 * extracts a key from the message, and the config cache resolves that key to config text by asking
 * a naming servant through the transaction agent. The facade cache builds and starts one direct
 * facade per distinct config text. Registration state lives in the base map: new direct facades
 * copy it when created, and later changes are pushed to every cached facade. Agent, peeper and
 * naming-servant name must be set before the first send; init does nothing.
 */
package com.zalrizo.net.broker.facade.indirect;

import com.zalrizo.net.broker.INameAwareServant;
import com.zalrizo.net.broker.facade.AbstractCommBrokerFacade;
import com.zalrizo.net.broker.facade.DirectCommBrokerFacade;
import com.zalrizo.net.broker.facade.ICommBrokerFacade;
import com.zalrizo.net.broker.facade.transaction.ITransactionAgent;
import com.zalrizo.net.broker.facade.transaction.TransactionAgentUtil;
import com.zalrizo.net.broker.link.Message;
import com.zalrizo.util.map.cache.Cache;
import com.zalrizo.util.map.cache.HashMapFactory;
import com.zalrizo.util.map.cache.IDataProvider;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IndirectCommBrokerFacade extends AbstractCommBrokerFacade {

	/**
	 * Keyed by config text rather than routing key, so two keys that resolve to the same config
	 * share one direct facade.
	 */
	private final Cache<String, ICommBrokerFacade> facadeCache = Cache.newInstance(new HashMapFactory(), new FacadeDataProvider());
	private final Cache<String, String> configCache = Cache.newInstance(new HashMapFactory(), new ConfigDataProvider());
	private ITransactionAgent agent;
	private IMessagePeeper<String> peeper;
	private String namingServantName;

	public IndirectCommBrokerFacade() {
	}

	@Override
	public void send(Message message) throws IOException {
		facade(getPeeper().peep(message)).send(message);
	}

	/**
	 * Example: key k resolves to config text, which selects or builds the direct facade. Config
	 * text that comes back empty is rejected with a RuntimeException.
	 */
	ICommBrokerFacade facade(String key) {
		final String config = configCache.get(key);

		if (config.isEmpty()) {
			throw new RuntimeException("key '" + key + "' is not bound");
		}

		return facadeCache.get(config);
	}

	@Override
	protected void onRegistrationTypeChanged(INameAwareServant servant, RegistrationType oldType, RegistrationType newType) {
		// The snapshot lets setRegistrationType run outside the cache. Only newType is forwarded,
		// and each direct facade works out its own transition from its own stored state.
		final List<ICommBrokerFacade> cachedFacades = new ArrayList<ICommBrokerFacade>();
		facadeCache.copyTo(cachedFacades);

		for (ICommBrokerFacade facade : cachedFacades) {
			facade.setRegistrationType(servant, newType);
		}
	}

	public void init() {
		// do nothing
	}

	public void destroy() {
		close();
	}

	public void close() {
		// Facades are drained out of the cache before they are closed, so a later send resolves
		// and builds fresh ones.
		configCache.clear();
		final List<ICommBrokerFacade> cachedFacades = new ArrayList<ICommBrokerFacade>();
		facadeCache.drainTo(cachedFacades);

		for (ICommBrokerFacade facade : cachedFacades) {
			facade.close();
		}
	}

	public ITransactionAgent getAgent() {
		return agent;
	}

	public void setAgent(ITransactionAgent agent) {
		this.agent = agent;
	}

	public IMessagePeeper<String> getPeeper() {
		return peeper;
	}

	public void setPeeper(IMessagePeeper<String> peeper) {
		this.peeper = peeper;
	}

	public void setNameOfNamingServant(String namingServantName) {
		if (namingServantName == null) {
			throw new NullPointerException("nameOfNamingServant");
		}
		this.namingServantName = namingServantName;
	}

	protected String getNameOfNamingServant() {
		final String namingServantName = this.namingServantName;

		if (namingServantName == null) {
			throw new IllegalStateException("nameOfNamingServant");
		}
		return namingServantName;
	}

	class FacadeDataProvider implements IDataProvider<String, ICommBrokerFacade> {

		public DirectCommBrokerFacade get(String config) {
			final DirectCommBrokerFacade newFacade = new DirectCommBrokerFacade();
			newFacade.setConfig(XMLData.valueOf(config));
			Map<INameAwareServant, RegistrationType> registrationMap = getRegistrationMap();

			// Iterating a synchronized map needs its lock. Copying the registrations before init
			// binds and publishes the servants before the link is opened.
			synchronized (registrationMap) {
				for (Map.Entry<INameAwareServant, RegistrationType> entry : registrationMap.entrySet()) {
					newFacade.setRegistrationType(entry.getKey(), entry.getValue());
				}
			}

			newFacade.init();
			return newFacade;
		}
	}

	class ConfigDataProvider implements IDataProvider<String, String> {

		public String get(String key) {
			try {
				// The request goes to the naming servant as get plus key. The reply must be
				// non-null, not an error, have at least four fields, carry re:get in field 2 and
				// echo the key in field 3. Lines from field 4 onward form the config text.
				final Message request = new Message(getNameOfNamingServant(), "_").add("get").add(key);
				final Message response = TransactionAgentUtil.transact(agent, request);

				if (response == null) {
					throw new RuntimeException("timeout");
				}

				if (response.error()) {
					throw new RuntimeException("error response: " + response);
				}

				if (response.size() < 4) {
					throw new RuntimeException("bad response size: " + response);
				}

				final String command = response.get(2);
				final String returnedKey = response.get(3);
				if (!"re:get".equals(command)) {
					throw new RuntimeException("bad response (expected command 're:get'):" + response);
				}

				if (!key.equals(returnedKey)) {
					throw new RuntimeException("bad response (expected key '" + key + "'):" + response);
				}

				return response.fillLines(new StringBuilder(), 4).toString();
			}
			catch (IOException e) {
				throw new RuntimeException(e);
			}
			catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
