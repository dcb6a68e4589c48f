/*
 * Tracks one registration state per servant (NONE, LOCAL or PUBLIC) and funnels every add, remove
 * and bulk helper into setRegistrationType. That method normalises the value, stores or removes
 * it, and calls the subclass hook only when the state really changes. NONE is never stored, so an
 * unknown servant reads as null from getRegistrationType but as NONE inside setRegistrationType.
 * The static helpers accept any ICommBrokerFacade, and the instance helpers pass this.
 */
package com.zalrizo.net.broker.facade;

import com.zalrizo.net.broker.INameAwareServant;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractCommBrokerFacade implements ICommBrokerFacade {

	/**
	 * Insertion order is kept, so subclasses iterating getRegistrationMap see servants in order of
	 * first registration. The synchronized wrapper covers single calls only, so callers that
	 * iterate must lock the map themselves.
	 */
	private final Map<INameAwareServant, RegistrationType> registrationMap = Collections.synchronizedMap(new LinkedHashMap<INameAwareServant, RegistrationType>());

	public RegistrationType getRegistrationType(INameAwareServant servant) {
		return registrationMap.get(servant);
	}

	/**
	 * Example: a servant stored as LOCAL and called with null. newValue becomes NONE, remove
	 * returns LOCAL, the hook fires with (LOCAL, NONE), and LOCAL is returned. Passing PUBLIC
	 * twice fires the hook only the first time.
	 */
	public RegistrationType setRegistrationType(INameAwareServant servant, RegistrationType newValue) {
		newValue = RegistrationType.norm(newValue);
		RegistrationType oldValue = RegistrationType.norm(
			newValue == RegistrationType.NONE ? registrationMap.remove(servant) : registrationMap.put(servant, newValue));
		if (oldValue != newValue) {
			onRegistrationTypeChanged(servant, oldValue, newValue);
		}
		return oldValue;
	}

	/**
	 * Only adds or overwrites: servants already registered but absent from the collection keep
	 * their current state.
	 */
	public void setLocalServants(Collection<INameAwareServant> servants) {
		addLocalServants(this, servants);
	}

	public void setPublishedServants(Collection<INameAwareServant> servants) {
		addPublishedServants(this, servants);
	}

	/**
	 * Returns the live map, which callers share with this class, not a snapshot.
	 */
	protected Map<INameAwareServant, RegistrationType> getRegistrationMap() {
		return registrationMap;
	}

	protected abstract void onRegistrationTypeChanged(INameAwareServant servant, RegistrationType oldType, RegistrationType newType);

	public void addLocalServant(INameAwareServant servant) {
		addLocalServant(this, servant);
	}

	/**
	 * Works only through the interface, so it applies to any facade implementation, not just
	 * subclasses of this class.
	 */
	public static void addLocalServant(ICommBrokerFacade facade, INameAwareServant servant) {
		facade.setRegistrationType(servant, RegistrationType.LOCAL);
	}

	public void addLocalServants(Collection<INameAwareServant> servants) {
		addLocalServants(this, servants);
	}

	public static void addLocalServants(ICommBrokerFacade facade, Collection<INameAwareServant> servants) {
		for (INameAwareServant servant : servants) {
			addLocalServant(facade, servant);
		}
	}

	public void addPublishedServant(INameAwareServant servant) {
		addPublishedServant(this, servant);
	}

	public static void addPublishedServant(ICommBrokerFacade facade, INameAwareServant servant) {
		facade.setRegistrationType(servant, RegistrationType.PUBLIC);
	}

	public void addPublishedServants(Collection<INameAwareServant> servants) {
		addPublishedServants(this, servants);
	}

	public static void addPublishedServants(ICommBrokerFacade facade, Collection<INameAwareServant> servants) {
		for (INameAwareServant servant : servants) {
			addPublishedServant(facade, servant);
		}
	}

	public void removeServant(INameAwareServant servant) {
		removeServant(this, servant);
	}

	public static void removeServant(ICommBrokerFacade facade, INameAwareServant servant) {
		facade.setRegistrationType(servant, RegistrationType.NONE);
	}

	public void removeServants(Collection<INameAwareServant> servants) {
		removeServants(this, servants);
	}

	public static void removeServants(ICommBrokerFacade facade, Collection<INameAwareServant> servants) {
		for (INameAwareServant servant : servants) {
			removeServant(facade, servant);
		}
	}

	public String idhint() {
		return null;
	}
}
