/*
 * Daemon task whose start fills a servant registry from the configuration and opens a reconnecting
 * communication link that dispatches through that registry. stop closes the link and empties the
 * registry.
 */
package com.zalrizo.net.broker.daemon;

import com.zalrizo.net.broker.Dispenser;
import com.zalrizo.net.broker.LinkRegistry;
import com.zalrizo.net.broker.LogUndeliveredMessageServant;
import com.zalrizo.net.broker.NullServant;
import com.zalrizo.net.broker.Registry;
import com.zalrizo.net.broker.link.ICommunicationLink;
import com.zalrizo.net.broker.link.LoggingRemoteRegistryChangeListener;
import com.zalrizo.net.broker.link.ReconnectingCommunicationLinkFactory;
import com.zalrizo.net.broker.link.SimpleIntroducer;
import com.zalrizo.net.broker.servant.ConfigurableServant;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

import java.util.Arrays;
import java.util.LinkedHashSet;

public class StandardService implements IDaemonTask {

	private final XMLData config;
	private final Registry registry;
	private ICommunicationLink link;
	
	public StandardService(XMLData config) {
		super();
		this.config = config;
		this.registry = new Registry();
	}

	@Override
	public void start() {
		registry.put("HELO", new NullServant());
		// Insertion-ordered set collecting the names of servants added from config, which is then
		// passed to the introducer.
		LinkedHashSet<String> localServantNames = new LinkedHashSet<String>();
		ConfigurableServant.addAllServantsFromServantList(registry, config, localServantNames);
		
		XMLData linkConfig = ReconnectingCommunicationLinkFactory.findCommunicationBrokerConfig(config, true);

		// Registrar and presenter servant names come from the link configuration, defaulting to
		// Registry and Presenter.
		final String registrarServantName = linkConfig.getAttributeStringValue("registrar", "Registry");
		final String presenterServantName = linkConfig.getAttributeStringValue("presenter", "Presenter");
		
		SimpleIntroducer introductionServant = new SimpleIntroducer(registrarServantName,presenterServantName,localServantNames,Arrays.asList(new LoggingRemoteRegistryChangeListener()));
		// The introducer is both reachable in the registry under the presenter name and passed to
		// the link factory below.
		registry.put(presenterServantName, introductionServant);
		
		link = ReconnectingCommunicationLinkFactory.newLink(linkConfig, introductionServant, new Dispenser(registry,new LinkRegistry(), new LogUndeliveredMessageServant()));

		GlobalSystem.getLogFacility().debug().write("started");
	}

	@Override
	public void stop() {
		// link is still null when stop runs before start has created it.
		if(link != null) {
			link.close();
		}
		registry.clear();
	}
}
