/*
 * Declares the remote calls of the manager side of an RMI engine: registering components, reading
 * and writing component, manager, engine, engine-proxy and connection properties, authenticating a
 * message for a user, and looking up filtered subscriptions on a connection. Properties travel as
 * plain strings in both directions. Engines, proxies and connections are each added, changed and
 * removed through their own call groups, and most calls take a UserTicket first.
 */
package com.zalrizo.eltrader.engine.rmi;

import com.zalrizo.eltrader.engine.ELTFilteredSubscription;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.filter.IELTMessageFilter;
import com.zalrizo.util.UserTicket;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * ELTrader RMI-based transport engine manager interface.
 */
public interface IELTRmiEngineManager extends Remote
{

	/// Port registration interface
	void registerComponent(
		UserTicket userTicket,
		String type,
		String name,
		String properties)
		throws RemoteException;
	/**
	 * Takes the same type, name and properties arguments as registerComponent, so the caller
	 * passes the same values it registered with.
	 */
	void unregisterComponent(UserTicket ticket, String type, String name, String properties)
		throws RemoteException;

	/// Component configuration interface
	String getComponentProperties(UserTicket userTicket, String type, String name)
		throws RemoteException;
	/**
	 * Component properties are addressed by type plus name, as in registerComponent.
	 */
	void setComponentProperties(UserTicket userTicket, String type, String name, String properties)
		throws RemoteException;

	/// Manager configuration interface
	void setProperties(UserTicket userTicket, String properties) throws RemoteException;
	/**
	 * Returns the manager's own properties in the same string form that setProperties accepts.
	 */
	String getProperties(UserTicket userTicket) throws RemoteException;

	/// Engine configuration interface
	String getDefaultConnectionProperties(UserTicket userTicket, String protocol)
		throws RemoteException;
	String getConnectionProperties(UserTicket userTicket, ELTRmiConnectionName name)
		throws RemoteException;
	/**
	 * Array form of getConnectionProperties, reading several connections in one round trip.
	 */
	String[] getMultipleConnectionProperties(UserTicket userTicket, ELTRmiConnectionName[] name)
		throws RemoteException;
	void setConnectionProperties(
		UserTicket userTicket,
		ELTRmiConnectionName name,
		String properties)
		throws RemoteException;
	/**
	 * Engines are listed and looked up by plain string names, while connections use
	 * ELTRmiConnectionName.
	 */
	String[] getEngineNameList(UserTicket userTicket) throws RemoteException;
	void addEngineName(UserTicket userTicket, String engineName, String properties)
		throws RemoteException;
	void removeEngineName(UserTicket userTicket, String engine) throws RemoteException;
	void setEngineProperties(UserTicket userTicket, String engine, String properties)
		throws RemoteException;
	String getEngineProperties(UserTicket userTicket, String engine) throws RemoteException;
	/**
	 * The properties for the new connection are given as a string when it is added.
	 */
	void addConnectionName(UserTicket userTicket, ELTRmiConnectionName name, String properties)
		throws RemoteException;
	void removeConnectionName(UserTicket userTicket, ELTRmiConnectionName name)
		throws RemoteException;

	/// Engine Proxy configuration interface
	String[] getEngineProxyNameList(UserTicket userTicket) throws RemoteException;
	/**
	 * Engine proxies have their own list and property calls, separate from engines, but with the
	 * same string name and properties form.
	 */
	void addEngineProxyName(UserTicket userTicket, String engine, String properties)
		throws RemoteException;
	void removeEngineProxyName(UserTicket userTicket, String engine) throws RemoteException;
	void setEngineProxyProperties(UserTicket userTicket, String engine, String properties)
		throws RemoteException;
	String getEngineProxyProperties(UserTicket userTicket, String engine) throws RemoteException;

	/// Authentication
	int authenticate(UserTicket userTicket, ELTMessage message) throws RemoteException;

	/**
	 * Get subscription with the same filter.
	 * @param name ELTRmiConnectionName
	 * @param filter IELTMessageFilter
	 * @return ELTFilteredSubscription
	 */
	ELTFilteredSubscription getFilteredSubscription(ELTRmiConnectionName name, IELTMessageFilter filter) throws RemoteException;

	/**
	 * Get all of the subscriptions for particular connection name.
	 * @param name ELTRmiConnectionName
	 * @return ELTFilteredSubscription[]
	 * @throws RemoteException
	 */
	ELTFilteredSubscription[] getAllFilteredSubscriptions(ELTRmiConnectionName name) throws RemoteException;
}
