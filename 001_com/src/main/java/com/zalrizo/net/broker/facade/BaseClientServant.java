/*
 * A servant with a single name that registers itself as LOCAL on a facade in init and unregisters
 * in destroy; the same facade doubles as its outgoing link. setFacade and setName must run before
 * init, getLink or getName, each of which throws IllegalStateException otherwise.
 */
package com.zalrizo.net.broker.facade;

import com.zalrizo.net.broker.NullServant;
import com.zalrizo.net.broker.link.ICommunicationOutput;

import java.util.Collections;

public class BaseClientServant extends NullServant {

	private String name;
	private ICommBrokerFacade facade;

	public BaseClientServant() {
	}

	public void setFacade(ICommBrokerFacade facade) {
		if (facade == null) {
			throw new NullPointerException("facade");
		}
		this.facade = facade;
	}

	public void setName(String name) {
		if (name == null) {
			throw new NullPointerException("name");
		}
		// The parent's name set is replaced by a one-element set, so the servant is bound under
		// exactly this name when the facade registers it.
		super.setNames(Collections.singleton(name));
		this.name = name;
	}

	public String getName() {
		String name = this.name;
		if (name == null) {
			throw new IllegalStateException("name is not set");
		}
		return name;
	}

	@Override
	public void init() {
		final ICommBrokerFacade localFacade = facade;
		if (localFacade == null) {
			throw new IllegalStateException("facade is not set");
		}

		// The facade binds this servant under the names set by setName, so setName must come
		// before init for the name to be registered.
		localFacade.setRegistrationType(this, ICommBrokerFacade.RegistrationType.LOCAL);
	}

	public void destroy() {
		facade.setRegistrationType(this, ICommBrokerFacade.RegistrationType.NONE);
	}

	/**
	 * The facade itself is returned as the output, since ICommBrokerFacade extends
	 * ICommunicationOutput. Only the facade field is checked here, not whether init ran.
	 */
	protected ICommunicationOutput getLink() {
		ICommBrokerFacade localFacade = facade;
		if (localFacade == null) {
			throw new IllegalStateException("init() is not called");
		}

		return localFacade;
	}
}
