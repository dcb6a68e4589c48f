/*
 * Connects local servants to a single reconnecting communication link. A local Registry maps names
 * to servants, a Dispenser over that registry receives incoming traffic, and a SimpleIntroducer
 * announces published names and reports remote binding changes back to this object. Registration
 * changes from the base class become registry binds and introducer publish calls. Call setConfig
 * and the listener setters first; init builds the link once, send and
 * getAllRemoteRegisteredServantNames need it, and close clears it so init may run again.
 */
package com.zalrizo.net.broker.facade;

import com.zalrizo.net.broker.Dispenser;
import com.zalrizo.net.broker.INameAwareServant;
import com.zalrizo.net.broker.IServant;
import com.zalrizo.net.broker.LinkRegistry;
import com.zalrizo.net.broker.LogUndeliveredMessageServant;
import com.zalrizo.net.broker.NullServant;
import com.zalrizo.net.broker.Registry;
import com.zalrizo.net.broker.link.ICommunicationLink;
import com.zalrizo.net.broker.link.ICommunicationOutput;
import com.zalrizo.net.broker.link.IConnectionStatusChangeListener;
import com.zalrizo.net.broker.link.IRemoteRegistryChangeListener;
import com.zalrizo.net.broker.link.Message;
import com.zalrizo.net.broker.link.ReconnectingCommunicationLinkFactory;
import com.zalrizo.net.broker.link.SimpleIntroducer;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.reflect.proxy.Multicaster;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class DirectCommBrokerFacade extends AbstractCommBrokerFacade implements IConnectionStatusChangeListener, IRemoteRegistryChangeListener {

	private final Registry registry = new Registry();
	/**
	 * Shares the registry instance, so names bound later by bindLocalNames are visible to the
	 * dispenser without rebuilding it.
	 */
	private final IServant dispenser = new Dispenser(registry, new LinkRegistry(), new LogUndeliveredMessageServant());
	private SimpleIntroducer introducer;

	private XMLData config;
	private Collection<IConnectionStatusChangeListener> connectionStatusChangeListeners;
	private Collection<IServantRegistrationListener> servantRegistrationListeners;

	private IServantRegistrationListener servantRegistrationNotifier;

	private ICommunicationLink link;
	private boolean connected;

	public DirectCommBrokerFacade() {
		// Bound straight into the registry, so this servant never appears in the registration map.
		registry.put("HELO", new NullServant());

		// Starts with no published names and this object as its only remote-registry listener, so
		// its reports arrive in remoteBindingChanged.
		introducer = new SimpleIntroducer(
			"Registry", "Presenter",
			Collections.<String> emptySet(), Collections.singleton((IRemoteRegistryChangeListener) this));

		// The introducer is bound under its own names in the local registry, like a LOCAL servant,
		// but bypasses the registration map.
		bindLocalNames(introducer);

		// Created here so that init and the notifier have collections even when the setters are
		// never called.
		connectionStatusChangeListeners = Collections.synchronizedList(new ArrayList<IConnectionStatusChangeListener>());
		servantRegistrationListeners = Collections.synchronizedList(new ArrayList<IServantRegistrationListener>());
		servantRegistrationNotifier = Multicaster.newInstance(IServantRegistrationListener.class, servantRegistrationListeners);
	}

	public void init() {
		if (link != null) {
			throw new IllegalStateException("already initialized");
		}

		// Status changes go first to this object, which tracks connected, and then to a
		// multicaster over the listener collection held right now. Replacing that collection after
		// init does not reach the link.
		link = ReconnectingCommunicationLinkFactory.newLink(config, introducer, dispenser, Arrays.asList(
			(IConnectionStatusChangeListener) this,
			Multicaster.newInstance(IConnectionStatusChangeListener.class, connectionStatusChangeListeners)));
	}

	public void destroy() {
		close();
	}

	public void close() {
		// The field is cleared before closing, so a second close does nothing and a later send
		// throws IllegalStateException.
		ICommunicationLink localLink = link;
		link = null;

		if (localLink != null) {
			localLink.close();
		}
	}

	public void send(Message message) throws IOException {
		requireLink().send(message);
	}

	private ICommunicationLink requireLink() {
		ICommunicationLink localLink = link;
		if (localLink == null) {
			throw new IllegalStateException("not initialized");
		}

		return localLink;
	}

	public void connectionStatusChanged(ICommunicationLink oldValue, ICommunicationLink newValue, boolean reconnect) {
		// Only the reconnect flag matters: true marks the facade disconnected and false marks it
		// connected; the link arguments are ignored.
		connected = !reconnect;
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * A non-null old provider yields an unregistered event, and a non-null new one yields a
	 * registered event. Example: a name moving from provider A to B fires unregistered and then
	 * registered for that same name.
	 */
	public void remoteBindingChanged(ICommunicationOutput output, String publishedName, String provider, String newProvider) {
		if (provider != null) {
			servantRegistrationNotifier.onServantUnregistered(publishedName);
		}

		if (newProvider != null) {
			servantRegistrationNotifier.onServantRegistered(publishedName);
		}
	}

	public <C extends Collection<String>> C getAllRemoteRegisteredServantNames(C dest) {
		return introducer.getAllRemoteRegisteredServantNames(requireLink(), dest);
	}

	public void setConfig(XMLData config) {
		this.config = config;
	}

	public void setConnectionStatusChangeListeners(Collection<IConnectionStatusChangeListener> connectionStatusChangeListeners) {
		this.connectionStatusChangeListeners = connectionStatusChangeListeners;
	}

	public Collection<IConnectionStatusChangeListener> getConnectionStatusChangeListeners() {
		return connectionStatusChangeListeners;
	}

	/**
	 * The notifier is rebuilt so that remoteBindingChanged dispatches to the new collection.
	 */
	public void setServantRegistrationListeners(Collection<IServantRegistrationListener> servantRegistrationListeners) {
		this.servantRegistrationListeners = servantRegistrationListeners;
		servantRegistrationNotifier = Multicaster.newInstance(IServantRegistrationListener.class, this.servantRegistrationListeners);
	}

	public Collection<IServantRegistrationListener> getServantRegistrationListeners() {
		return servantRegistrationListeners;
	}

	@Override
	protected void onRegistrationTypeChanged(INameAwareServant servant, RegistrationType oldType, RegistrationType newType) {
		// Both LOCAL and PUBLIC keep the names bound locally, and only PUBLIC also publishes them.
		// Example: NONE to PUBLIC binds and then publishes; PUBLIC to LOCAL only unpublishes;
		// PUBLIC to NONE unbinds and then unpublishes.
		switch (oldType) {
			case NONE:
				switch (newType) {
					case NONE:
						break;
					case LOCAL:
						bindLocalNames(servant);
						break;
					case PUBLIC:
						bindLocalNames(servant);
						publishNames(servant);
						break;
					default:
						throw new AssertionError(newType);
				}
				break;
			case LOCAL:
				switch (newType) {
					case NONE:
						unbindLocalNames(servant);
						break;
					case LOCAL:
						break;
					case PUBLIC:
						publishNames(servant);
						break;
					default:
						throw new AssertionError(newType);
				}
				break;
			case PUBLIC:
				switch (newType) {
					case NONE:
						unbindLocalNames(servant);
						unpublishNames(servant);
						break;
					case LOCAL:
						unpublishNames(servant);
						break;
					case PUBLIC:
						break;
					default:
						throw new AssertionError(newType);
				}
				break;
			default:
				throw new AssertionError(oldType);
		}
	}

	private void unbindLocalNames(INameAwareServant servant) {
		for (String name : servant.names()) {
			registry.remove(name, servant);
		}
	}

	private void bindLocalNames(INameAwareServant servant) {
		for (String name : servant.names()) {
			// A failed bind is only logged, and the loop goes on with the next name. The requested
			// registration state stays recorded either way.
			if (!registry.put(name, servant)) {
				GlobalSystem.getLogFacility().warning().write("Cannot register '" + name + "'");
			}
		}
	}

	private void unpublishNames(INameAwareServant servant) {
		introducer.removeNames(servant.names());
	}

	private void publishNames(INameAwareServant servant) {
		introducer.addNames(servant.names());
	}

}
