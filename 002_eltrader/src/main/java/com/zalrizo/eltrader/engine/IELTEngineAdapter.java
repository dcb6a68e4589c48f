/*
 * Extends `IELTEngine` with an adapter kind string and a call that starts filtered publishing on a
 * named connection, using the usual ticket-and-name parameters and lookup exceptions.
 */
package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.message.filter.IELTMessageFilter;
import com.zalrizo.security.SecurityException;
import com.zalrizo.util.UserTicket;

public interface IELTEngineAdapter extends IELTEngine {

	String getAdapterKind();

	public void startFilteredPublishing(UserTicket user, ELTConnectionName connectionName,
			IELTMessageFilter messageFilter) throws ELTConnectionUnknownException,
			ELTConnectionUnavailableException, SecurityException;

}
