/*
 * Extends the config and component managers with authentication of a user ticket against an admin
 * message, which returns an int. It also offers filtered-subscription lookups: either one
 * subscription for a connection and filter, or all of a connection's subscriptions.
 */
package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.message.ELTAdminMessage;
import com.zalrizo.eltrader.message.filter.IELTMessageFilter;
import com.zalrizo.util.IComponentManager;
import com.zalrizo.util.UserTicket;

public interface IELTEngineManager
	extends IELTConfigManager, IComponentManager {

	public int authenticate(UserTicket userTicket,ELTAdminMessage message);

	public ELTFilteredSubscription getFilteredSubscription(
		ELTConnectionName connectionName,
		IELTMessageFilter messageFilter
	);

	public ELTFilteredSubscription[]
	getAllFilteredSubscriptions(ELTConnectionName connectionName);

}
