/*
 * Forwards engine operations to a remote engine reached over Java RMI. Arguments are converted to
 * their RMI forms before each call, and results are converted back afterwards. The inner Adapter
 * owns the remote stub: connect looks the stub up and then restores direct connections,
 * isConnected only checks whether a stub is held, and disconnect drops it. Nearly every forwarding
 * method runs the same loop: connect lazily if no stub is held, call the stub, and on
 * RemoteException drop the stub, log, and retry, with at most two remote attempts. Failures mostly
 * surface as ELTConnectionUnavailableException, but the property methods only log, and the
 * property getters then return null.
 */
package com.zalrizo.eltrader.engine.rmi;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTConnectionState;
import com.zalrizo.eltrader.engine.ELTConnectionUnavailableException;
import com.zalrizo.eltrader.engine.ELTConnectionUnknownException;
import com.zalrizo.eltrader.engine.ELTEngineRequest;
import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.engine.ELTNotConnectedException;
import com.zalrizo.eltrader.engine.ELTOutwardEngineAdapterBase;
import com.zalrizo.eltrader.engine.ELTSendMessagesException;
import com.zalrizo.eltrader.engine.IELTEngine;
import com.zalrizo.eltrader.engine.IELTMessageLogIterator;
import com.zalrizo.eltrader.engine.stats.ELTConnectionStats;
import com.zalrizo.eltrader.engine.stats.ELTConnectionStatsRegistry;
import com.zalrizo.eltrader.message.ELTInvalidLogonException;
import com.zalrizo.eltrader.message.ELTInvalidMessageException;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.filter.IELTMessageFilter;
import com.zalrizo.eltrader.util.boolexpr.ELTMessageBoolExpr;
import com.zalrizo.rmi.RMIOutwardAdapterBase;
import com.zalrizo.rmi.RMIOutwardAdapterConfigProvider;
import com.zalrizo.rmi.RMIUtilityFunctions;
import com.zalrizo.util.ArrayUtilityFunctions;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.CompressedObjectHolder;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.xml.XMLData;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Remote-engine implementation of the outward adapter base. The single adapter field holds the
 * link to the remote proxy named remoteProxyName_, and every forwarding method shares it. Any
 * method may reconnect that link or drop it when a remote call fails.
 */
public class ELTRmiOutwardEngineAdapter
	extends ELTOutwardEngineAdapterBase
{
	/**
	 * Hands the proxy name and local configuration to the base constructor. The adapter field is
	 * assigned only in initialize, so initialize must have run before getStartCompressionThreshold
	 * or any forwarding method is used.
	 */
	public ELTRmiOutwardEngineAdapter(String remoteProxyName, XMLData localConfig)
	{
		super(remoteProxyName, localConfig);
	}

	/**
	 * Read from the adapter's config provider on every call, not cached, so it always reflects the
	 * provider built from the local XML. The value is given to each CompressedObjectHolder built
	 * for outgoing bulk data. It is also passed as the threshold argument of every remote
	 * retrieval call.
	 */
	protected final int getStartCompressionThreshold()
	{
		return adapter.getConfigProvider().getStartCompressionThreshold();
	}

	@Override
	protected final void initialize(XMLData localConfig)
	{
		// Replaces any earlier adapter with a new one that holds no stub yet, so the connect below
		// is the first lookup for this instance.
		adapter = new Adapter(new RMIOutwardAdapterConfigProvider(localConfig));
		try
		{
			// A first connection attempt. If the lookup fails, the failure is logged only as a
			// warning and initialization still completes, because each forwarding method looks the
			// stub up again whenever isConnected() reports that none is held.
			adapter.connect();
		}
		catch (CannotConnectException exc)
		{
			ELTSystem.getLogFacility().warning().write(2,
				new Object[] { "Unable to connect to remote engine proxy '", remoteProxyName_,"': ", exc.getMessage() });
		}
	}

	/**
	 * Pushes component properties to the remote engine in their RMI string form. No exception
	 * leaves this method: both lookup failures and a final RemoteException are only logged, so the
	 * caller cannot tell whether the properties were applied.
	 */
	public final void setComponentProperties(UserTicket userTicket, XMLData componentProperties)
	{
		// Converted once before the loop, so a retry resends exactly the same string.
		String data = RMIUtilityFunctions.convertXMLDataToRMI(componentProperties);
		try
		{
			// i counts both fresh lookups and failed calls, and the loop stops at 2. Trace with a
			// stub already held: i=0; a RemoteException sets i=1, logs a warning and loops; no
			// stub is held now, so connect runs and sets i=2; the retry either succeeds and
			// breaks, or fails, sets i=3, logs an error and exits. With no stub at entry, connect
			// sets i=1 at once, so the first failure already makes i=2 and is final. At most two
			// remote calls are made.
			for (int i = 0; i < 2;)
			{
				if (!adapter.isConnected())
				{
					// If the lookup fails, CannotConnectException leaves the loop immediately,
					// skipping any remaining attempt, and lands in the outer catch.
					adapter.connect();
					i++;
				}
				try
				{
					adapter.engine_.setComponentProperties(userTicket, data);
					break;
				}
				catch (RemoteException exc)
				{
					// The stub that just failed is discarded, so the next pass must look a new one
					// up instead of reusing it.
					adapter.disconnect();
					// The pre-increment means the test sees the count after this failure. A first
					// failure on a stub held at entry moves i from 0 to 1 and is only a warning. A
					// failure after a lookup in this call moves i to 2 or 3 and is logged as an
					// error.
					if (++i > 1)
					{
						ELTSystem.getLogFacility().error().write(0,
							new Object[] { "setComponentProperties() call to remote engine proxy '",
												remoteProxyName_, "' has failed: ", exc.getMessage() });
					}
					else
					{
						ELTSystem.getLogFacility().warning().write(2,
							new Object[] { "Connection to remote engine proxy '", remoteProxyName_,
												"' has dropped, attempting to reconnect: ", exc.getMessage() });
					}
				}
			}
		}
		catch (CannotConnectException exc)
		{
			// Reached when either the first lookup or the reconnect lookup fails. The error is
			// logged and the method returns normally.
			ELTSystem.getLogFacility().error().write(0,
				new Object[] { "Remote engine proxy '", remoteProxyName_,
   								"' is inaccessible during setComponentProperties(): ", exc.getMessage() });
		}
	}

	@Override
	public final String getAdapterKind()
	{
		// Delegates to the adapter, whose kind comes from the RMI outward adapter base class.
		return adapter.getAdapterKind();
	}

	/**
	 * Opens the named connection on the remote engine, using the engine proxy's own local
	 * configuration as login settings. Here the loop counter advances on every pass, and the
	 * reported flag decides when a failure is final. The outcome matches the sibling methods: a
	 * failure right after a lookup in this call ends it, while a failure on a stub held at entry
	 * gets one reconnect and one retry.
	 */
	@Override
	public final void connect(UserTicket userTicket, ELTConnectionName connectionName)
		throws ELTConnectionUnavailableException, ELTConnectionUnknownException, ELTInvalidLogonException
	{
		// Converted once; the retry reuses the same RMI connection name.
		ELTRmiConnectionName rConnectionName = ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(connectionName);
		try
		{
			// Becomes true once this call has performed a lookup itself, or once the second pass
			// has started. From then on, any RemoteException is treated as final and thrown.
			boolean reported = false;
			for (int i = 0; i < 2; i++)
			{
				if (!adapter.isConnected())
				{
					adapter.connect();
					reported = true;
				}
				try
				{
					// The login settings are not a caller argument here; they are read from
					// ELTSystem's engine proxy configuration on each attempt.
					adapter.engine_.connect(userTicket, rConnectionName, 
						ELTSystem.getEngineProxy().getLocalConfig());
					break;
				}
				catch (RemoteException exc)
				{
					adapter.disconnect();
					// On the second pass (i=1) this forces the final path even if the stub had not
					// been dropped between passes.
					if (i + 1 > 1) reported = true;
					if (reported)
					{
						ELTSystem.getLogFacility().error().write(0,
							new Object[] { "connect() to connection '", connectionName, "' on remote engine proxy '",
												remoteProxyName_, "' has failed: ", exc.getMessage() });
					}
					else
					{
						ELTSystem.getLogFacility().warning().write(2,
							new Object[] { "Connection to remote engine proxy '", remoteProxyName_,
												"' has dropped, attempting to reconnect: ", exc.getMessage() });
					}
					// Throwing inside the loop means the loop never runs out without a break or a
					// throw. Either the first pass succeeds, or the second pass's lookup sets
					// reported, and its failure then throws.
					if (reported)
					{
						throw new ELTConnectionUnavailableException(connectionName.getName(), exc);
					}
				}
			}
		}
		catch (CannotConnectException exc)
		{
			ELTSystem.getLogFacility().error().write(0,
				new Object[] { "Remote engine proxy '", remoteProxyName_,
   								"' is inaccessible during connect() to connection '", connectionName, "': ",
								exc.getMessage() });
			// Lookup failures are wrapped with the connection's name, so callers see a single
			// exception type for both lookup failures and call failures.
			throw new ELTConnectionUnavailableException(connectionName.getName(), exc);
		}
	}

	/**
	 * Same remote call as the other connect overload, but the caller's login settings are passed
	 * through unchanged, and the counter-based retry loop is used. lastExc keeps the final
	 * RemoteException so it can become the cause of the exception thrown after the loop.
	 */
	@Override
	public final void connect(UserTicket userTicket, ELTConnectionName connectionName, Object loginSettings)
		throws ELTConnectionUnavailableException, ELTConnectionUnknownException, ELTInvalidLogonException
	{
		ELTRmiConnectionName rConnectionName = ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(connectionName);
		RemoteException lastExc = null;
		try
		{
			for (int i = 0; i < 2;)
			{
				if (!adapter.isConnected())
				{
					adapter.connect();
					i++;
				}
				try
				{
					adapter.engine_.connect(userTicket, rConnectionName, loginSettings);
					// Success returns from inside the loop, so reaching the statement after the
					// loop means both attempts failed.
					return;
				}
				catch (RemoteException exc)
				{
					adapter.disconnect();
					if (++i > 1)
					{
						ELTSystem.getLogFacility().error().write(0,
							new Object[] { "connect() to connection '", connectionName, "' on remote engine proxy '",
												remoteProxyName_, "' has failed: ", exc.getMessage() });
					}
					else
					{
						ELTSystem.getLogFacility().warning().write(2,
							new Object[] { "Connection to remote engine proxy '", remoteProxyName_,
												"' has dropped, attempting to reconnect: ", exc.getMessage() });
					}
					lastExc = exc;
				}
			}
			// lastExc is never null here, because the loop only ends after a RemoteException has
			// pushed i past 1.
			throw new ELTConnectionUnavailableException(connectionName.getName(), lastExc);
		}
		catch (CannotConnectException exc)
		{
			ELTSystem.getLogFacility().error().write(0,
				new Object[] { "Remote engine proxy '", remoteProxyName_, 
								"' is inaccessible during connect() to connection '", connectionName, "': ",
								exc.getMessage() });
			throw new ELTConnectionUnavailableException(connectionName.getName(), exc);
		}
	}

	/**
	 * Asks the remote engine to close the named connection, passing reason as given. Only
	 * RemoteException leads to a reconnect; remote exceptions such as an unknown connection
	 * propagate at once, without a retry.
	 */
	@Override
	public final void disconnect(UserTicket userTicket, ELTConnectionName connectionName, String reason)
		throws ELTConnectionUnavailableException, ELTConnectionUnknownException
	{
		ELTRmiConnectionName rConnectionName = ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(connectionName);
		RemoteException lastExc = null;
		try
		{
			for (int i = 0; i < 2;)
			{
				if (!adapter.isConnected())
				{
					adapter.connect();
					i++;
				}
				try
				{
					adapter.engine_.disconnect(userTicket, rConnectionName, reason);
					return;
				}
				catch (RemoteException exc)
				{
					adapter.disconnect();
					if (++i > 1)
					{
						ELTSystem.getLogFacility().error().write(0,
							new Object[] { "disconnect() from connection '", connectionName, "' on remote engine proxy '",
												remoteProxyName_, "' has failed: ", exc.getMessage() });
					}
					else
					{
						ELTSystem.getLogFacility().warning().write(2,
							new Object[] { "Connection to remote engine proxy '", remoteProxyName_,
												"' has dropped, attempting to reconnect: ", exc.getMessage() });
					}
					lastExc = exc;
				}
			}
			throw new ELTConnectionUnavailableException(connectionName.getName(), lastExc);
		}
		catch (CannotConnectException exc)
		{
			ELTSystem.getLogFacility().error().write(0,
				new Object[] { "Remote engine proxy '", remoteProxyName_,
   								"' is inaccessible during disconnect() from connection '", connectionName, "': ",
								exc.getMessage() });
			throw new ELTConnectionUnavailableException(connectionName.getName(), exc);
		}
	}

	/**
	 * Forced variant of disconnect that takes no reason. It uses the same retry budget, and the
	 * same wrapping of lookup and call failures into ELTConnectionUnavailableException.
	 */
	@Override
	public final void forceDisconnect(UserTicket userTicket, ELTConnectionName connectionName)
		throws ELTConnectionUnavailableException, ELTConnectionUnknownException
	{
		ELTRmiConnectionName rConnectionName = ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(connectionName);
		RemoteException lastExc = null;
		try
		{
			for (int i = 0; i < 2;)
			{
				if (!adapter.isConnected())
				{
					adapter.connect();
					i++;
				}
				try
				{
					adapter.engine_.forceDisconnect(userTicket, rConnectionName);
					return;
				}
				catch (RemoteException exc)
				{
					adapter.disconnect();
					if (++i > 1)
					{
						ELTSystem.getLogFacility().error().write(0,
							new Object[] { "forceDisconnect() from connection '", connectionName, "' on remote engine proxy '",
												remoteProxyName_, "' has failed: ", exc.getMessage() });
					}
					else
					{
						ELTSystem.getLogFacility().warning().write(2,
							new Object[] { "Connection to remote engine proxy '", remoteProxyName_,
												"' has dropped, attempting to reconnect: ", exc.getMessage() });
					}
					lastExc = exc;
				}
			}
			throw new ELTConnectionUnavailableException(connectionName.getName(), lastExc);
		}
		catch (CannotConnectException exc)
		{
			ELTSystem.getLogFacility().error().write(0,
				new Object[] { "Remote engine proxy '", remoteProxyName_,
   								"' is inaccessible during disconnect() from connection '", connectionName, "': ",
								exc.getMessage() });
			throw new ELTConnectionUnavailableException(connectionName.getName(), exc);
		}
	}

	/**
	 * Resets the named connection on the remote engine. ELTNotConnectedException from the remote
	 * side passes straight through; only RemoteException causes the stub to be dropped and the
	 * call retried.
	 */
	@Override
	public final void resetConnection(UserTicket userTicket, ELTConnectionName connectionName)
		throws ELTConnectionUnavailableException, ELTConnectionUnknownException, ELTNotConnectedException
	{
		ELTRmiConnectionName rConnectionName = ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(connectionName);
		RemoteException lastExc = null;
		try
		{
			for (int i = 0; i < 2;)
			{
				if (!adapter.isConnected())
				{
					adapter.connect();
					i++;
				}
				try
				{
					adapter.engine_.resetConnection(userTicket, rConnectionName);
					return;
				}
				catch (RemoteException exc)
				{
					adapter.disconnect();
					if (++i > 1)
					{
						ELTSystem.getLogFacility().error().write(0,
							new Object[] { "resetConnection() on connection '", connectionName, "' to remote engine proxy '",
												remoteProxyName_, "' has failed: ", exc.getMessage() });
					}
					else
					{
						ELTSystem.getLogFacility().warning().write(2,
							new Object[] { "Connection to remote engine proxy '", remoteProxyName_,
												"' has dropped, attempting to reconnect: ", exc.getMessage() });
					}
					lastExc = exc;
				}
			}
			throw new ELTConnectionUnavailableException(connectionName.getName(), lastExc);
		}
		catch (CannotConnectException exc)
		{
			ELTSystem.getLogFacility().error().write(0,
				new Object[] { "Remote engine proxy '", remoteProxyName_,
   								"' is inaccessible during resetConnection() on connection '", connectionName, 
                    "': ", exc.getMessage() });
			throw new ELTConnectionUnavailableException(connectionName.getName(), exc);
		}
	}

	/**
	 * Returns the remote engine's boolean ping result, forwarding incomingTimeout unchanged. This
	 * loop applies no timeout of its own to the RMI call.
	 */
	@Override
	public final boolean pingConnection(UserTicket userTicket, ELTConnectionName connectionName, int incomingTimeout)
		throws ELTConnectionUnavailableException, ELTConnectionUnknownException
	{
		ELTRmiConnectionName rConnectionName = ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(connectionName);
		RemoteException lastExc = null;
		try
		{
			for (int i = 0; i < 2;)
			{
				if (!adapter.isConnected())
				{
					adapter.connect();
					i++;
				}
				try
				{
					// The result is returned straight from the remote call, so false means the
					// remote engine answered false. A broken RMI link never produces false; it
					// ends in ELTConnectionUnavailableException instead.
					return adapter.engine_.pingConnection(userTicket, rConnectionName, incomingTimeout);
				}
				catch (RemoteException exc)
				{
					adapter.disconnect();
					if (++i > 1)
					{
						ELTSystem.getLogFacility().error().write(0,
							new Object[] { "pingConnection() on connection '", connectionName, "' to remote engine proxy '",
												remoteProxyName_, "' has failed: ", exc.getMessage() });
					}
					else
					{
						ELTSystem.getLogFacility().warning().write(2,
							new Object[] { "Connection to remote engine proxy '", remoteProxyName_,
												"' has dropped, attempting to reconnect: ", exc.getMessage() });
					}
					lastExc = exc;
				}
			}
			throw new ELTConnectionUnavailableException(connectionName.getName(), lastExc);
		}
		catch (CannotConnectException exc)
		{
			ELTSystem.getLogFacility().error().write(0,
				new Object[] { "Remote engine proxy '", remoteProxyName_,
   								"' is inaccessible during pingConnection() on connection '", connectionName, 
                    "': ", exc.getMessage() });
			throw new ELTConnectionUnavailableException(connectionName.getName(), exc);
		}
	}

	/**
	 * Asks the remote engine whether the named connection is up. This differs from the no-argument
	 * isConnected, which only tells whether this side holds a stub. An RMI failure becomes an
	 * exception, never a false result.
	 */
	@Override
	public final boolean isConnected(UserTicket userTicket, ELTConnectionName connectionName)
		throws ELTConnectionUnavailableException, ELTConnectionUnknownException
	{
		ELTRmiConnectionName rConnectionName = ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(connectionName);
		RemoteException lastExc = null;
		try
		{
			for (int i = 0; i < 2;)
			{
				if (!adapter.isConnected())
				{
					adapter.connect();
					i++;
				}
				try
				{
					return adapter.engine_.isConnected(userTicket, rConnectionName);
				}
				catch (RemoteException exc)
				{
					adapter.disconnect();
					if (++i > 1)
					{
						ELTSystem.getLogFacility().error().write(0,
							new Object[] { "isConnected() on connection '", connectionName, "' to remote engine proxy '",
												remoteProxyName_, "' has failed: ", exc.getMessage() });
					}
					else
					{
						ELTSystem.getLogFacility().warning().write(2,
							new Object[] { "Connection to remote engine proxy '", remoteProxyName_,
												"' has dropped, attempting to reconnect: ", exc.getMessage() });
					}
					lastExc = exc;
				}
			}
			throw new ELTConnectionUnavailableException(connectionName.getName(), lastExc);
		}
		catch (CannotConnectException exc)
		{
			ELTSystem.getLogFacility().error().write(0,
				new Object[] { "Remote engine proxy '", remoteProxyName_,
   								"' is inaccessible during isConnected() on connection '", connectionName, 
                    "': ", exc.getMessage() });
			throw new ELTConnectionUnavailableException(connectionName.getName(), exc);
		}
	}

	/**
	 * Sends an admin message and returns the id reported by the remote engine. Unlike sendMessage,
	 * no out-of-process timestamp is set, and the caller's object is not updated from a reply.
	 */
	@Override
	public final int sendAdminMessage(UserTicket userTicket, ELTConnectionName connectionName, Object msgData)
		throws ELTConnectionUnavailableException, ELTConnectionUnknownException, ELTNotConnectedException,
			ELTInvalidMessageException, PersistentStorageException
	{
		ELTRmiConnectionName rConnectionName = ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(connectionName);
		// Conversion uses the protocol version configured for this connection name, and it happens
		// once before the loop, so a retry sends the same converted ELTMessage.
		ELTMessage message = ELTRmiEngineUtilityFunctions.convertMessageToRMI(msgData,
			ELTEngineUtil.getProtocolVersion(connectionName));
		RemoteException lastExc = null;
		try
		{
			for (int i = 0; i < 2;)
			{
				if (!adapter.isConnected())
				{
					adapter.connect();
					i++;
				}
				try
				{
					return adapter.engine_.sendAdminMessage(userTicket, rConnectionName, message);
				}
				catch (RemoteException exc)
				{
					adapter.disconnect();
					if (++i > 1)
					{
						ELTSystem.getLogFacility().error().write(0,
							new Object[] { "sendAdminMessage() on connection '", connectionName, "' to remote engine proxy '",
												remoteProxyName_, "' has failed: ", exc.getMessage() });
					}
					else
					{
						ELTSystem.getLogFacility().warning().write(2,
							new Object[] { "Connection to remote engine proxy '", remoteProxyName_,
												"' has dropped, attempting to reconnect: ", exc.getMessage() });
					}
					lastExc = exc;
				}
			}
			throw new ELTConnectionUnavailableException(connectionName.getName(), lastExc);
		}
		catch (CannotConnectException exc)
		{
			ELTSystem.getLogFacility().error().write(0,
				new Object[] { "Remote engine proxy '", remoteProxyName_,
   								"' is inaccessible during sendAdminMessage() on connection '", connectionName, 
                    "': ", exc.getMessage() });
			throw new ELTConnectionUnavailableException(connectionName.getName(), exc);
		}
	}


	/**
	 * Asks the remote engine to resend logged messages between the two dates that match the
	 * filter, and returns the int it reports. The dates are passed as given, null included.
	 */
	@Override
	public final int resendMessages(UserTicket userTicket, ELTConnectionName connectionName,
		Date startDate, Date endDate, ELTMessageBoolExpr expr)
		throws ELTConnectionUnavailableException, ELTConnectionUnknownException, ELTNotConnectedException,
			PersistentStorageException
	{
		ELTRmiConnectionName rConnectionName = ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(connectionName);
		// The remote call takes the filter as SQL text. For example, expr == null sends "", and
		// any other expression sends expr.toSQLString(true).
		String expression = (expr == null) ? "" : expr.toSQLString(true);
		RemoteException lastExc = null;
		try
		{
			for (int i = 0; i < 2;)
			{
				if (!adapter.isConnected())
				{
					adapter.connect();
					i++;
				}
				try
				{
					return adapter.engine_.resendMessages(userTicket, rConnectionName, startDate, endDate, expression);
				}
				catch (RemoteException exc)
				{
					adapter.disconnect();
					if (++i > 1)
					{
						ELTSystem.getLogFacility().error().write(0,
							new Object[] { "resendMessages() on connection '", connectionName, "' to remote engine proxy '",
												remoteProxyName_, "' has failed: ", exc.getMessage() });
					}
					else
					{
						ELTSystem.getLogFacility().warning().write(2,
							new Object[] { "Connection to remote engine proxy '", remoteProxyName_,
												"' has dropped, attempting to reconnect: ", exc.getMessage() });
					}
					lastExc = exc;
				}
			}
			throw new ELTConnectionUnavailableException(connectionName.getName(), lastExc);
		}
		catch (CannotConnectException exc)
		{
			ELTSystem.getLogFacility().error().write(0,
				new Object[] { "Remote engine proxy '", remoteProxyName_,
   								"' is inaccessible during resendMessages() on connection '", connectionName, 
                    "': ", exc.getMessage() });
			throw new ELTConnectionUnavailableException(connectionName.getName(), exc);
		}
	}

	/**
	 * Retrieves logged messages in a date range. The reply is a CompressedObjectHolder whose
	 * payload must be an ELTMessage[], which is converted back to the local message form before
	 * being returned.
	 */
	@Override
	public final ELTMessage[] retrieveMessages(UserTicket userTicket, ELTConnectionName connectionName,
		Date startDate, Date endDate, ELTMessageBoolExpr expr, boolean forApplication)
		throws ELTConnectionUnavailableException, ELTConnectionUnknownException, PersistentStorageException
	{
		ELTRmiConnectionName rConnectionName = ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(connectionName);
		String expression = (expr == null) ? "" : expr.toSQLString(true);
		RemoteException lastExc = null;
		try
		{
			for (int i = 0; i < 2;)
			{
				if (!adapter.isConnected())
				{
					adapter.connect();
					i++;
				}
				try
				{
					// The local compression threshold travels with the query parameters; the reply
					// comes back wrapped in a holder.
					CompressedObjectHolder result =
						adapter.engine_.retrieveMessages(userTicket, rConnectionName, startDate, endDate,
							expression, forApplication, getStartCompressionThreshold());
					// The cast to ELTMessage[] throws ClassCastException if the payload has any
					// other type. That exception is not a RemoteException, so it is not retried
					// and leaves the method directly.
					return ELTRmiEngineUtilityFunctions
						.convertMessageToJava((ELTMessage[])result.getObject());
				}
				catch (RemoteException exc)
				{
					adapter.disconnect();
					if (++i > 1)
					{
						ELTSystem.getLogFacility().error().write(0,
							new Object[] { "retrieveMessages() on connection '", connectionName, "' to remote engine proxy '",
												remoteProxyName_, "' has failed: ", exc.getMessage() });
					}
					else
					{
						ELTSystem.getLogFacility().warning().write(2,
							new Object[] { "Connection to remote engine proxy '", remoteProxyName_,
												"' has dropped, attempting to reconnect: ", exc.getMessage() });
					}
					lastExc = exc;
				}
			}
			throw new ELTConnectionUnavailableException(connectionName.getName(), lastExc);
		}
		catch (CannotConnectException exc)
		{
			ELTSystem.getLogFacility().error().write(0,
				new Object[] { "Remote engine proxy '", remoteProxyName_,
   								"' is inaccessible during retrieveMessages() on connection '", connectionName, 
                    "': ", exc.getMessage() });
			throw new ELTConnectionUnavailableException(connectionName.getName(), exc);
		}
	}

	/**
	 * Date-range retrieval restricted by direction, using the remote retrieveMessagesByDateRange
	 * call. Filter handling and reply conversion match the overload without direction.
	 */
	@Override
	public final ELTMessage[] retrieveMessages(UserTicket userTicket, ELTConnectionName connectionName,
		int direction, Date startDate, Date endDate, ELTMessageBoolExpr expr, boolean forApplication)
		throws ELTConnectionUnavailableException, ELTConnectionUnknownException, PersistentStorageException
	{
		ELTRmiConnectionName rConnectionName = ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(connectionName);
		String expression = (expr == null) ? "" : expr.toSQLString(true);
		RemoteException lastExc = null;
		try
		{
			for (int i = 0; i < 2;)
			{
				if (!adapter.isConnected())
				{
					adapter.connect();
					i++;
				}
				try
				{
					CompressedObjectHolder result =
						adapter.engine_.retrieveMessagesByDateRange(userTicket, rConnectionName,
							direction, startDate, endDate, expression, forApplication,
							getStartCompressionThreshold());
					return ELTRmiEngineUtilityFunctions
						.convertMessageToJava((ELTMessage[])result.getObject());
				}
				catch (RemoteException exc)
				{
					adapter.disconnect();
					if (++i > 1)
					{
						ELTSystem.getLogFacility().error().write(0,
							new Object[] { "retrieveMessages() on connection '", connectionName, "' to remote engine proxy '",
												remoteProxyName_, "' has failed: ", exc.getMessage() });
					}
					else
					{
						ELTSystem.getLogFacility().warning().write(2,
							new Object[] { "Connection to remote engine proxy '", remoteProxyName_,
												"' has dropped, attempting to reconnect: ", exc.getMessage() });
					}
					lastExc = exc;
				}
			}
			throw new ELTConnectionUnavailableException(connectionName.getName(), lastExc);
		}
		catch (CannotConnectException exc)
		{
			ELTSystem.getLogFacility().error().write(0,
				new Object[] { "Remote engine proxy '", remoteProxyName_,
   								"' is inaccessible during retrieveMessages() on connection '", connectionName, 
                    "': ", exc.getMessage() });
			throw new ELTConnectionUnavailableException(connectionName.getName(), exc);
		}
	}

	/**
	 * Id-range retrieval: direction, firstMessageId and lastMessageId are forwarded unchanged. How
	 * the range bounds are read is left to the remote engine.
	 */
	@Override
	public final ELTMessage[] retrieveMessages(UserTicket userTicket, ELTConnectionName connectionName,
		int direction, int firstMessageId, int lastMessageId, ELTMessageBoolExpr expr, boolean forApplication)
		throws ELTConnectionUnavailableException, ELTConnectionUnknownException, PersistentStorageException
	{
		ELTRmiConnectionName rConnectionName = ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(connectionName);
		String expression = (expr == null) ? "" : expr.toSQLString(true);
		RemoteException lastExc = null;
		try
		{
			for (int i = 0; i < 2;)
			{
				if (!adapter.isConnected())
				{
					adapter.connect();
					i++;
				}
				try
				{
					CompressedObjectHolder result =
						adapter.engine_.retrieveMessagesByIdRange(userTicket, rConnectionName,
							direction, firstMessageId, lastMessageId, expression,
							forApplication, getStartCompressionThreshold());
					return ELTRmiEngineUtilityFunctions
						.convertMessageToJava((ELTMessage[])result.getObject());
				}
				catch (RemoteException exc)
				{
					adapter.disconnect();
					if (++i > 1)
					{
						ELTSystem.getLogFacility().error().write(0,
							new Object[] { "retrieveMessages() on connection '", connectionName, "' to remote engine proxy '",
												remoteProxyName_, "' has failed: ", exc.getMessage() });
					}
					else
					{
						ELTSystem.getLogFacility().warning().write(2,
							new Object[] { "Connection to remote engine proxy '", remoteProxyName_,
												"' has dropped, attempting to reconnect: ", exc.getMessage() });
					}
					lastExc = exc;
				}
			}
			throw new ELTConnectionUnavailableException(connectionName.getName(), lastExc);
		}
		catch (CannotConnectException exc)
		{
			ELTSystem.getLogFacility().error().write(0,
				new Object[] { "Remote engine proxy '", remoteProxyName_,
   								"' is inaccessible during retrieveMessages() on connection '", connectionName, 
                    "': ", exc.getMessage() });
			throw new ELTConnectionUnavailableException(connectionName.getName(), exc);
		}
	}

	/**
	 * Adds dbQuery, a raw database filter string forwarded as given, alongside the SQL form of
	 * expr. Only expr gets the null-to-empty conversion; a null dbQuery is sent as null.
	 */
	@Override
	public final ELTMessage[] retrieveMessages(UserTicket userTicket, ELTConnectionName connectionName,
		int direction, int firstMessageId, int lastMessageId, String dbQuery,
		ELTMessageBoolExpr expr, boolean forApplication)
		throws ELTConnectionUnavailableException, ELTConnectionUnknownException, PersistentStorageException
	{
		ELTRmiConnectionName rConnectionName = ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(connectionName);
		String expression = (expr == null) ? "" : expr.toSQLString(true);
		RemoteException lastExc = null;
		try
		{
			for (int i = 0; i < 2;)
			{
				if (!adapter.isConnected())
				{
					adapter.connect();
					i++;
				}
				try
				{
					CompressedObjectHolder result =
						adapter.engine_.retrieveMessagesByIdRangeWithDbFilter(userTicket, rConnectionName,
							direction, firstMessageId, lastMessageId, dbQuery, expression,
							forApplication, getStartCompressionThreshold());
					return ELTRmiEngineUtilityFunctions
						.convertMessageToJava((ELTMessage[])result.getObject());
				}
				catch (RemoteException exc)
				{
					adapter.disconnect();
					if (++i > 1)
					{
						ELTSystem.getLogFacility().error().write(0,
							new Object[] { "retrieveMessages() on connection '", connectionName, "' to remote engine proxy '",
												remoteProxyName_, "' has failed: ", exc.getMessage() });
					}
					else
					{
						ELTSystem.getLogFacility().warning().write(2,
							new Object[] { "Connection to remote engine proxy '", remoteProxyName_,
												"' has dropped, attempting to reconnect: ", exc.getMessage() });
					}
					lastExc = exc;
				}
			}
			throw new ELTConnectionUnavailableException(connectionName.getName(), lastExc);
		}
		catch (CannotConnectException exc)
		{
			ELTSystem.getLogFacility().error().write(0,
				new Object[] { "Remote engine proxy '", remoteProxyName_,
   								"' is inaccessible during retrieveMessages() on connection '", connectionName, 
                    "': ", exc.getMessage() });
			throw new ELTConnectionUnavailableException(connectionName.getName(), exc);
		}
	}

	/**
	 * Retrieves the messages whose ids are in msgIdSet. The array is passed to the remote call as
	 * given, without copying or checking its contents here.
	 */
	@Override
	public final ELTMessage[] retrieveMessages(UserTicket userTicket, ELTConnectionName connectionName, 
		int direction, int[] msgIdSet, ELTMessageBoolExpr expr, boolean forApplication)
		throws ELTConnectionUnavailableException, ELTConnectionUnknownException, PersistentStorageException
	{
		ELTRmiConnectionName rConnectionName = ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(connectionName);
		String expression = (expr == null) ? "" : expr.toSQLString(true);
		RemoteException lastExc = null;
		try
		{
			for (int i = 0; i < 2;)
			{
				if (!adapter.isConnected())
				{
					adapter.connect();
					i++;
				}
				try
				{
					CompressedObjectHolder result =
						adapter.engine_.retrieveMessagesByIdSet(userTicket, rConnectionName,
							direction, msgIdSet, expression, forApplication,
							getStartCompressionThreshold());
					return ELTRmiEngineUtilityFunctions
						.convertMessageToJava((ELTMessage[])result.getObject());
				}
				catch (RemoteException exc)
				{
					adapter.disconnect();
					if (++i > 1)
					{
						ELTSystem.getLogFacility().error().write(0,
							new Object[] { "retrieveMessages() on connection '", connectionName, "' to remote engine proxy '",
												remoteProxyName_, "' has failed: ", exc.getMessage() });
					}
					else
					{
						ELTSystem.getLogFacility().warning().write(2,
							new Object[] { "Connection to remote engine proxy '", remoteProxyName_,
												"' has dropped, attempting to reconnect: ", exc.getMessage() });
					}
					lastExc = exc;
				}
			}
			throw new ELTConnectionUnavailableException(connectionName.getName(), lastExc);
		}
		catch (CannotConnectException exc)
		{
			ELTSystem.getLogFacility().error().write(0,
				new Object[] { "Remote engine proxy '", remoteProxyName_,
   								"' is inaccessible during retrieveMessages() on connection '", connectionName, 
                    "': ", exc.getMessage() });
			throw new ELTConnectionUnavailableException(connectionName.getName(), exc);
		}
	}

	/**
	 * Retrieval with two filters and no date or id bounds; the rest of the flow matches the other
	 * retrieveMessages overloads.
	 */
	@Override
	public final ELTMessage[] retrieveMessages(UserTicket userTicket, ELTConnectionName connectionName,
		int direction, ELTMessageBoolExpr expr1, ELTMessageBoolExpr expr2, boolean forApplication)
		throws ELTConnectionUnavailableException, ELTConnectionUnknownException, PersistentStorageException
	{
		ELTRmiConnectionName rConnectionName = ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(connectionName);
		// The two filters reach the remote engine in different text forms: expr1 is sent through
		// toString(), and expr2 through toSQLString(true). Each null expression becomes "".
		String preliminaryFilter = (expr1 == null) ? "" : expr1.toString();
		String finalFilter = (expr2 == null) ? "" : expr2.toSQLString(true);
		RemoteException lastExc = null;
		try
		{
			for (int i = 0; i < 2;)
			{
				if (!adapter.isConnected())
				{
					adapter.connect();
					i++;
				}
				try
				{
					CompressedObjectHolder result =
						adapter.engine_.retrieveMessages(userTicket, rConnectionName,
							direction, preliminaryFilter, finalFilter, forApplication,
							getStartCompressionThreshold());
					return ELTRmiEngineUtilityFunctions
						.convertMessageToJava((ELTMessage[])result.getObject());
				}
				catch (RemoteException exc)
				{
					adapter.disconnect();
					if (++i > 1)
					{
						ELTSystem.getLogFacility().error().write(0,
							new Object[] { "retrieveMessages() on connection '", connectionName, "' to remote engine proxy '",
												remoteProxyName_, "' has failed: ", exc.getMessage() });
					}
					else
					{
						ELTSystem.getLogFacility().warning().write(2,
							new Object[] { "Connection to remote engine proxy '", remoteProxyName_,
												"' has dropped, attempting to reconnect: ", exc.getMessage() });
					}
					lastExc = exc;
				}
			}
			throw new ELTConnectionUnavailableException(connectionName.getName(), lastExc);
		}
		catch (CannotConnectException exc)
		{
			ELTSystem.getLogFacility().error().write(0,
				new Object[] { "Remote engine proxy '", remoteProxyName_,
   								"' is inaccessible during retrieveMessages() on connection '", connectionName, 
                    "': ", exc.getMessage() });
			throw new ELTConnectionUnavailableException(connectionName.getName(), exc);
		}
	}

	/**
	 * Retrieves a chain of messages selected by fieldIds, values and dbQuery, all forwarded
	 * unchanged. The reply is converted like the other retrievals.
	 */
	@Override
	public final ELTMessage[] retrieveMessageChain(UserTicket userTicket, ELTConnectionName connectionName,
		int[] fieldIds, String[] values, String dbQuery, boolean forApplication)
		throws ELTConnectionUnavailableException, ELTConnectionUnknownException, PersistentStorageException
	{
		ELTRmiConnectionName rConnectionName = ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(connectionName);
		RemoteException lastExc = null;
		try
		{
			for (int i = 0; i < 2;)
			{
				if (!adapter.isConnected())
				{
					adapter.connect();
					i++;
				}
				try
				{
					CompressedObjectHolder result =
						adapter.engine_.retrieveMessageChain(userTicket, rConnectionName, fieldIds, values, 
							dbQuery, forApplication, getStartCompressionThreshold());
					return ELTRmiEngineUtilityFunctions
						.convertMessageToJava((ELTMessage[])result.getObject());
				}
				catch (RemoteException exc)
				{
					adapter.disconnect();
					if (++i > 1)
					{
						ELTSystem.getLogFacility().error().write(0,
							new Object[] { "retrieveMessages() on connection '", connectionName, "' to remote engine proxy '",
												remoteProxyName_, "' has failed: ", exc.getMessage() });
					}
					else
					{
						ELTSystem.getLogFacility().warning().write(2,
							new Object[] { "Connection to remote engine proxy '", remoteProxyName_,
												"' has dropped, attempting to reconnect: ", exc.getMessage() });
					}
					lastExc = exc;
				}
			}
			throw new ELTConnectionUnavailableException(connectionName.getName(), lastExc);
		}
		catch (CannotConnectException exc)
		{
			ELTSystem.getLogFacility().error().write(0,
				new Object[] { "Remote engine proxy '", remoteProxyName_,
   								"' is inaccessible during retrieveMessages() on connection '", connectionName, 
                    "': ", exc.getMessage() });
			throw new ELTConnectionUnavailableException(connectionName.getName(), exc);
		}
	}

	/**
	 * Id-range retrieval for resending. It has no direction or forApplication argument and sends
	 * only the range, the SQL filter text and the compression threshold.
	 */
	@Override
	public final ELTMessage[] retrieveMessagesForResend(UserTicket userTicket, ELTConnectionName connectionName, 
		int firstMessageId, int lastMessageId, ELTMessageBoolExpr expr)
		throws ELTConnectionUnavailableException, ELTConnectionUnknownException, PersistentStorageException
	{
		ELTRmiConnectionName rConnectionName = ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(connectionName);
		String expression = (expr == null) ? "" : expr.toSQLString(true);
		RemoteException lastExc = null;
		try
		{
			for (int i = 0; i < 2;)
			{
				if (!adapter.isConnected())
				{
					adapter.connect();
					i++;
				}
				try
				{
					CompressedObjectHolder result =
						adapter.engine_.retrieveMessagesForResend(userTicket, rConnectionName,
							firstMessageId, lastMessageId, expression, getStartCompressionThreshold());
					return ELTRmiEngineUtilityFunctions
						.convertMessageToJava((ELTMessage[])result.getObject());
				}
				catch (RemoteException exc)
				{
					adapter.disconnect();
					if (++i > 1)
					{
						ELTSystem.getLogFacility().error().write(0,
							new Object[] { "retrieveMessages() on connection '", connectionName, "' to remote engine proxy '",
												remoteProxyName_, "' has failed: ", exc.getMessage() });
					}
					else
					{
						ELTSystem.getLogFacility().warning().write(2,
							new Object[] { "Connection to remote engine proxy '", remoteProxyName_,
												"' has dropped, attempting to reconnect: ", exc.getMessage() });
					}
					lastExc = exc;
				}
			}
			throw new ELTConnectionUnavailableException(connectionName.getName(), lastExc);
		}
		catch (CannotConnectException exc)
		{
			ELTSystem.getLogFacility().error().write(0,
				new Object[] { "Remote engine proxy '", remoteProxyName_,
   								"' is inaccessible during retrieveMessages() on connection '", connectionName, 
                    "': ", exc.getMessage() });
			throw new ELTConnectionUnavailableException(connectionName.getName(), exc);
		}
	}

	/**
	 * Returns raw log rows: the payload is cast to Object[][] and returned without the message
	 * conversion used by the retrieveMessages overloads. selectExpr, whereExpr and orderExpr are
	 * forwarded as given, null included.
	 */
	@Override
	public final Object[][] retrieveMessageLogData(UserTicket userTicket, ELTConnectionName connectionName,
		int direction, String selectExpr, String whereExpr, String orderExpr)
		throws ELTConnectionUnavailableException, ELTConnectionUnknownException, PersistentStorageException
	{
		ELTRmiConnectionName rConnectionName = ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(connectionName);
		RemoteException lastExc = null;
		try
		{
			for (int i = 0; i < 2;)
			{
				if (!adapter.isConnected())
				{
					adapter.connect();
					i++;
				}
				try
				{
					CompressedObjectHolder result =
						adapter.engine_.retrieveMessageLogData(userTicket, rConnectionName, direction,
							selectExpr, whereExpr, orderExpr, getStartCompressionThreshold());
					return (Object[][])result.getObject();
				}
				catch (RemoteException exc)
				{
					adapter.disconnect();
					if (++i > 1)
					{
						ELTSystem.getLogFacility().error().write(0,
							new Object[] { "retrieveMessages() on connection '", connectionName, "' to remote engine proxy '",
												remoteProxyName_, "' has failed: ", exc.getMessage() });
					}
					else
					{
						ELTSystem.getLogFacility().warning().write(2,
							new Object[] { "Connection to remote engine proxy '", remoteProxyName_,
												"' has dropped, attempting to reconnect: ", exc.getMessage() });
					}
					lastExc = exc;
				}
			}
			throw new ELTConnectionUnavailableException(connectionName.getName(), lastExc);
		}
		catch (CannotConnectException exc)
		{
			ELTSystem.getLogFacility().error().write(0,
				new Object[] { "Remote engine proxy '", remoteProxyName_,
   								"' is inaccessible during retrieveMessages() on connection '", connectionName, 
                    "': ", exc.getMessage() });
			throw new ELTConnectionUnavailableException(connectionName.getName(), exc);
		}
	}
	
	
	/**
	 * Fetches the whole matching collection in one remote call and wraps it in an in-memory
	 * CollectionIterator. Iterating therefore makes no further remote calls, and the full result
	 * is held locally. The settings object is sent whole and also supplies the connection name
	 * used in logs and exceptions.
	 */
	@Override
	public IELTMessageLogIterator getMessages(IELTEngine.RetrievingSettings settings)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException,
    com.zalrizo.security.SecurityException, PersistentStorageException
  {
    RemoteException lastExc = null;
    try {
      for (int i = 0; i < 2;) {
        if (!adapter.isConnected()) {
          adapter.connect();
          i++;
        }
        try {
          CompressedObjectHolder result = adapter.engine_.getMessages(
              settings, getStartCompressionThreshold());
          // The payload is cast to a raw Collection; the element types are not checked at this
          // point.
          return new IELTMessageLogIterator.CollectionIterator(
              (Collection) result.getObject());
        } catch (RemoteException exc) {
          adapter.disconnect();
          if (++i > 1) {
            ELTSystem.getLogFacility().error().write(0,
                new Object[] { "getMessages() on connection '",
                              settings.getConnectionName(), "' to remote engine proxy '",
                              remoteProxyName_, "' has failed: ", exc.getMessage() });
          } else {
            ELTSystem.getLogFacility().warning()
                .write(
                    2,
                    new Object[] { "Connection to remote engine proxy '",
                                  remoteProxyName_,
                                  "' has dropped, attempting to reconnect: ",
                                  exc.getMessage() });
          }
          lastExc = exc;
        }
      }
      // settings.getConnectionName() feeds both the log and the exception, so settings must carry
      // a connection name even though the remote call receives settings whole.
      throw new ELTConnectionUnavailableException(settings.getConnectionName().getName(), lastExc);
    } catch (CannotConnectException exc) {
      ELTSystem.getLogFacility().error().write(0,
          new Object[] { "Remote engine proxy '", remoteProxyName_,
                        "' is inaccessible during getMessages() on connection '", settings.getConnectionName(),
                        "': ", exc.getMessage() });
      throw new ELTConnectionUnavailableException(settings.getConnectionName().getName(), exc);
    }
	}
	

	/**
	 * Updates message log rows for the direction and returns the int from the remote update.
	 */
	@Override
	public final int updateMessageLogData(UserTicket userTicket, ELTConnectionName connectionName,
		int direction, String setClause, String whereClause)
		throws ELTConnectionUnavailableException, ELTConnectionUnknownException, PersistentStorageException
	{
		ELTRmiConnectionName rConnectionName = ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(connectionName);
		// Null clauses are sent as empty strings; for example, a null whereClause becomes "". What
		// an empty clause means is decided by the remote engine.
		setClause = (setClause == null) ? "" : setClause;
		whereClause = (whereClause == null) ? "" : whereClause;
		RemoteException lastExc = null;
		try
		{
			for (int i = 0; i < 2;)
			{
				if (!adapter.isConnected())
				{
					adapter.connect();
					i++;
				}
				try
				{
					return adapter.engine_.updateMessageLogData(userTicket, rConnectionName,
						direction, setClause, whereClause);
				}
				catch (RemoteException exc)
				{
					adapter.disconnect();
					if (++i > 1)
					{
						ELTSystem.getLogFacility().error().write(0,
							new Object[] { "retrieveMessages() on connection '", connectionName, "' to remote engine proxy '",
												remoteProxyName_, "' has failed: ", exc.getMessage() });
					}
					else
					{
						ELTSystem.getLogFacility().warning().write(2,
							new Object[] { "Connection to remote engine proxy '", remoteProxyName_,
												"' has dropped, attempting to reconnect: ", exc.getMessage() });
					}
					lastExc = exc;
				}
			}
			throw new ELTConnectionUnavailableException(connectionName.getName(), lastExc);
		}
		catch (CannotConnectException exc)
		{
			ELTSystem.getLogFacility().error().write(0,
				new Object[] { "Remote engine proxy '", remoteProxyName_,
   								"' is inaccessible during retrieveMessages() on connection '", connectionName, 
                    "': ", exc.getMessage() });
			throw new ELTConnectionUnavailableException(connectionName.getName(), exc);
		}
	}

	/**
	 * Converts the rows to ELTMessage[] for the connection's protocol version and sends them
	 * compressed, returning the remote engine's int result.
	 */
	@Override
	public final int insertMessageLogData(UserTicket userTicket, ELTConnectionName connectionName, Object[] rows)
		throws ELTConnectionUnavailableException, ELTConnectionUnknownException, PersistentStorageException
	{
		ELTRmiConnectionName rConnectionName = ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(connectionName);
		ELTMessage[] messages = ELTRmiEngineUtilityFunctions.convertMessageToRMI(rows,
			ELTEngineUtil.getProtocolVersion(connectionName));
		RemoteException lastExc = null;
		try
		{
			for (int i = 0; i < 2;)
			{
				if (!adapter.isConnected())
				{
					adapter.connect();
					i++;
				}
				try
				{
					// A new holder is built on each attempt, so a retry wraps the same converted
					// array again.
					return adapter.engine_.insertMessageLogData(userTicket, rConnectionName,
						new CompressedObjectHolder(messages, getStartCompressionThreshold()));
				}
				catch (RemoteException exc)
				{
					adapter.disconnect();
					if (++i > 1)
					{
						ELTSystem.getLogFacility().error().write(0,
							new Object[] { "retrieveMessages() on connection '", connectionName, "' to remote engine proxy '",
												remoteProxyName_, "' has failed: ", exc.getMessage() });
					}
					else
					{
						ELTSystem.getLogFacility().warning().write(2,
							new Object[] { "Connection to remote engine proxy '", remoteProxyName_,
												"' has dropped, attempting to reconnect: ", exc.getMessage() });
					}
					lastExc = exc;
				}
			}
			throw new ELTConnectionUnavailableException(connectionName.getName(), lastExc);
		}
		catch (CannotConnectException exc)
		{
			ELTSystem.getLogFacility().error().write(0,
				new Object[] { "Remote engine proxy '", remoteProxyName_,
   								"' is inaccessible during retrieveMessages() on connection '", connectionName, 
                    "': ", exc.getMessage() });
			throw new ELTConnectionUnavailableException(connectionName.getName(), exc);
		}
	}

	/**
	 * Deletes log rows matching whereClause in the given direction. Unlike updateMessageLogData, a
	 * null whereClause is forwarded as null rather than "".
	 */
	@Override
	public final int deleteMessageLogData(UserTicket userTicket, ELTConnectionName connectionName,
		int direction, String whereClause)
		throws ELTConnectionUnavailableException, ELTConnectionUnknownException, PersistentStorageException
	{
		ELTRmiConnectionName rConnectionName = ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(connectionName);
		RemoteException lastExc = null;
		try
		{
			for (int i = 0; i < 2;)
			{
				if (!adapter.isConnected())
				{
					adapter.connect();
					i++;
				}
				try
				{
					return adapter.engine_.deleteMessageLogData(userTicket, rConnectionName,
						direction, whereClause);
				}
				catch (RemoteException exc)
				{
					adapter.disconnect();
					if (++i > 1)
					{
						ELTSystem.getLogFacility().error().write(0,
							new Object[] { "retrieveMessages() on connection '", connectionName, "' to remote engine proxy '",
												remoteProxyName_, "' has failed: ", exc.getMessage() });
					}
					else
					{
						ELTSystem.getLogFacility().warning().write(2,
							new Object[] { "Connection to remote engine proxy '", remoteProxyName_,
												"' has dropped, attempting to reconnect: ", exc.getMessage() });
					}
					lastExc = exc;
				}
			}
			throw new ELTConnectionUnavailableException(connectionName.getName(), lastExc);
		}
		catch (CannotConnectException exc)
		{
			ELTSystem.getLogFacility().error().write(0,
				new Object[] { "Remote engine proxy '", remoteProxyName_,
   								"' is inaccessible during retrieveMessages() on connection '", connectionName, 
                    "': ", exc.getMessage() });
			throw new ELTConnectionUnavailableException(connectionName.getName(), exc);
		}
	}

	/**
	 * Returns the ids the remote engine reports for the sequence number and direction flag. The
	 * array is returned exactly as received.
	 */
	@Override
	public final int[] getMessageIds(UserTicket userTicket, ELTConnectionName connectionName,
	  int msgSeqNum, boolean isOutgoing)
		throws ELTConnectionUnavailableException, ELTConnectionUnknownException, PersistentStorageException
	{
		ELTRmiConnectionName rConnectionName = ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(connectionName);
		RemoteException lastExc = null;
		try
		{
			for (int i = 0; i < 2;)
			{
				if (!adapter.isConnected())
				{
					adapter.connect();
					i++;
				}
				try
				{
					return adapter.engine_.getMessageIds(userTicket, rConnectionName, 
						msgSeqNum, isOutgoing);
				}
				catch (RemoteException exc)
				{
					adapter.disconnect();
					if (++i > 1)
					{
						ELTSystem.getLogFacility().error().write(0,
							new Object[] { "getMessageIds() on connection '", connectionName, "' to remote engine proxy '",
												remoteProxyName_, "' has failed: ", exc.getMessage() });
					}
					else
					{
						ELTSystem.getLogFacility().warning().write(2,
							new Object[] { "Connection to remote engine proxy '", remoteProxyName_,
												"' has dropped, attempting to reconnect: ", exc.getMessage() });
					}
					lastExc = exc;
				}
			}
			throw new ELTConnectionUnavailableException(connectionName.getName(), lastExc);
		}
		catch (CannotConnectException exc)
		{
			ELTSystem.getLogFacility().error().write(0,
				new Object[] { "Remote engine proxy '", remoteProxyName_,
   								"' is inaccessible during getMessageIds() on connection '", connectionName, "': ",
                    exc.getMessage() });
			throw new ELTConnectionUnavailableException(connectionName.getName(), exc);
		}
	}
	
	/**
	 * Forwards messageIdBase unchanged and returns the id the remote engine reports.
	 */
	@Override
	public final int getLastRoutedMessageId(UserTicket userTicket, ELTConnectionName connectionName, int messageIdBase)
		throws ELTConnectionUnknownException, ELTConnectionUnavailableException, PersistentStorageException
	{
		ELTRmiConnectionName rConnectionName = ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(connectionName);
		RemoteException lastExc = null;
		try
		{
			for (int i = 0; i < 2;)
			{
				if (!adapter.isConnected())
				{
					adapter.connect();
					i++;
				}
				try
				{
					return adapter.engine_.getLastRoutedMessageId(userTicket, rConnectionName, messageIdBase);
				}
				catch (RemoteException exc)
				{
					adapter.disconnect();
					if (++i > 1)
					{
						ELTSystem.getLogFacility().error().write(0,
							new Object[] { "getLastMessageId() on connection '", connectionName, "' to remote engine proxy '",
												remoteProxyName_, "' has failed: ", exc.getMessage() });
					}
					else
					{
						ELTSystem.getLogFacility().warning().write(2,
							new Object[] { "Connection to remote engine proxy '", remoteProxyName_,
												"' has dropped, attempting to reconnect: ", exc.getMessage() });
					}
					lastExc = exc;
				}
			}
			throw new ELTConnectionUnavailableException(connectionName.getName(), lastExc);
		}
		catch (CannotConnectException exc)
		{
			ELTSystem.getLogFacility().error().write(0,
				new Object[] { "Remote engine proxy '", remoteProxyName_,
   								"' is inaccessible during getLastMessageId() on connection '", connectionName, "': ",
                    exc.getMessage() });
			throw new ELTConnectionUnavailableException(connectionName.getName(), exc);
		}
	}

	/**
	 * origConnName is passed as a plain string; only connectionName goes through the RMI name
	 * conversion.
	 */
	@Override
	public final int getLastSentAppMessageId(UserTicket userTicket, ELTConnectionName connectionName, String origConnName)
		throws ELTConnectionUnknownException, ELTConnectionUnavailableException, PersistentStorageException
	{
		ELTRmiConnectionName rConnectionName = ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(connectionName);
		RemoteException lastExc = null;
		try
		{
			for (int i = 0; i < 2;)
			{
				if (!adapter.isConnected())
				{
					adapter.connect();
					i++;
				}
				try
				{
					return adapter.engine_.getLastSentAppMessageId(userTicket, rConnectionName, origConnName);
				}
				catch (RemoteException exc)
				{
					adapter.disconnect();
					if (++i > 1)
					{
						ELTSystem.getLogFacility().error().write(0,
							new Object[] { "getLastSentAppMessageId() on connection '", connectionName, "' to remote engine proxy '",
												remoteProxyName_, "' has failed: ", exc.getMessage() });
					}
					else
					{
						ELTSystem.getLogFacility().warning().write(2,
							new Object[] { "Connection to remote engine proxy '", remoteProxyName_,
												"' has dropped, attempting to reconnect: ", exc.getMessage() });
					}
					lastExc = exc;
				}
			}
			throw new ELTConnectionUnavailableException(connectionName.getName(), lastExc);
		}
		catch (CannotConnectException exc)
		{
			ELTSystem.getLogFacility().error().write(0,
				new Object[] { "Remote engine proxy '", remoteProxyName_,
   								"' is inaccessible during getLastSentAppMessageId() on connection '", connectionName, "': ",
                    exc.getMessage() });
			throw new ELTConnectionUnavailableException(connectionName.getName(), exc);
		}
	}

	/**
	 * Returns the default properties for a connection type, converted from the RMI string form to
	 * XMLData. No exception leaves this method; if the lookup fails or both attempts fail, it
	 * returns null.
	 */
	@Override
	public final XMLData getDefaultConnectionProperties(UserTicket userTicket, String typeName)
	{
		try
		{
			for (int i = 0; i < 2;)
			{
				if (!adapter.isConnected())
				{
					adapter.connect();
					i++;
				}
				try
				{
					return RMIUtilityFunctions.convertXMLDataToJava(
						adapter.engine_.getDefaultConnectionProperties(userTicket, typeName));
				}
				catch (RemoteException exc)
				{
					adapter.disconnect();
					if (++i > 1)
					{
						ELTSystem.getLogFacility().error().write(0,
							new Object[] { "getDefaultConnectionProperties() call to remote engine proxy '",
												remoteProxyName_, "' has failed: ", exc.getMessage() });
					}
					else
					{
						ELTSystem.getLogFacility().warning().write(2,
							new Object[] { "Connection to remote engine proxy '", remoteProxyName_,
												"' has dropped, attempting to reconnect: ", exc.getMessage() });
					}
				}
			}
		}
		catch (CannotConnectException exc)
		{
			ELTSystem.getLogFacility().error().write(0,
				new Object[] { "Remote engine proxy '", remoteProxyName_,
   								"' is inaccessible during getDefaultConnectionProperties(): ", exc.getMessage() });
		}
		// Reached only through a failure path, because a successful call returns from inside the
		// loop.
		return null;
	}

	/**
	 * Returns the remote ELTConnectionState exactly as received, with no conversion step.
	 */
	@Override
	public ELTConnectionState getConnectionState(UserTicket userTicket, ELTConnectionName connectionName)
        throws ELTConnectionUnavailableException, ELTConnectionUnknownException 
    {
	  ELTRmiConnectionName rConnectionName = ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(connectionName);
      RemoteException lastExc = null;
      try
      {
        for (int i = 0; i < 2;)
        {
          if (!adapter.isConnected())
          {
            adapter.connect();
            i++;
          }
          try
          {
            return adapter.engine_.getConnectionState(userTicket, rConnectionName);
          }
          catch (RemoteException exc)
          {
            adapter.disconnect();
            if (++i > 1)
            {
              ELTSystem.getLogFacility().error().write(0,
                new Object[] { "getConnectionState() on connection '", connectionName, "' to remote engine proxy '",
                                remoteProxyName_, "' has failed: ", exc.getMessage() });
            }
            else
            {
              ELTSystem.getLogFacility().warning().write(2,
                new Object[] { "Connection to remote engine proxy '", remoteProxyName_, "' has dropped, "
                              + "attempting to reconnect: ", exc.getMessage() });
            }
            lastExc = exc;
          }
        }
        throw new ELTConnectionUnavailableException(connectionName.getName(), lastExc);
      }
      catch (CannotConnectException exc)
      {
        ELTSystem.getLogFacility().error().write(0,
          new Object[] { "Remote engine proxy '", remoteProxyName_, "' is inaccessible during "
                        + "getConnectionState() on connection '", connectionName, "': ", exc.getMessage() });
        throw new ELTConnectionUnavailableException(connectionName.getName(), exc);
      }
    }

	/**
	 * Like getDefaultConnectionProperties, but for one named connection. Failures are only logged
	 * and end in null, so callers must be ready for a null result.
	 */
	@Override
	public final XMLData getConnectionProperties(UserTicket userTicket, ELTConnectionName connectionName)
	{
		ELTRmiConnectionName rConnectionName = ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(connectionName);
		try
		{
			for (int i = 0; i < 2;)
			{
				if (!adapter.isConnected())
				{
					adapter.connect();
					i++;
				}
				try
				{
					return RMIUtilityFunctions.convertXMLDataToJava(
						adapter.engine_.getConnectionProperties(userTicket, rConnectionName));
				}
				catch (RemoteException exc)
				{
					adapter.disconnect();
					if (++i > 1)
					{
						ELTSystem.getLogFacility().error().write(0,
							new Object[] { "getConnectionProperties() on connection '", connectionName, "' to remote engine proxy '",
												remoteProxyName_, "' has failed: ", exc.getMessage() });
					}
					else
					{
						ELTSystem.getLogFacility().warning().write(2,
							new Object[] { "Connection to remote engine proxy '", remoteProxyName_,
												"' has dropped, attempting to reconnect: ", exc.getMessage() });
					}
				}
			}
		}
		catch (CannotConnectException exc)
		{
			ELTSystem.getLogFacility().error().write(0,
				new Object[] { "Remote engine proxy '", remoteProxyName_,
   								"' is inaccessible during getConnectionProperties() on connection '", connectionName, "': ",
                    exc.getMessage() });
		}
		return null;
	}

	@Override
	public final XMLData[] getMultipleConnectionProperties(UserTicket userTicket, ELTConnectionName[] connectionNames)
	{
		// All names are converted in a single step, and all property sets are fetched in one
		// remote call.
		ELTRmiConnectionName[] rConnectionNames =
			ELTRmiEngineUtilityFunctions.convertConnectionNamesToRMI(connectionNames);
		try
		{
			for (int i = 0; i < 2;)
			{
				if (!adapter.isConnected())
				{
					adapter.connect();
					i++;
				}
				try
				{
					// The array returned is the converted reply as a whole. Any failure gives null
					// for the entire result, not a null per entry.
					return RMIUtilityFunctions.convertXMLDataToJava(
						adapter.engine_.getMultipleConnectionProperties(userTicket, rConnectionNames));
				}
				catch (RemoteException exc)
				{
					adapter.disconnect();
					if (++i > 1)
					{
						ELTSystem.getLogFacility().error().write(0,
							new Object[] { "getMultipleConnectionProperties() on connections '",
												ArrayUtilityFunctions.asList(connectionNames),
												"' to remote engine proxy '", remoteProxyName_,
              								"' has failed: ", exc.getMessage() });
					}
					else
					{
						ELTSystem.getLogFacility().warning().write(2,
							new Object[] { "Connection to remote engine proxy '", remoteProxyName_,
												"' has dropped, attempting to reconnect: ", exc.getMessage() });
					}
				}
			}
		}
		catch (CannotConnectException exc)
		{
			ELTSystem.getLogFacility().error().write(0,
				new Object[] { "Remote engine proxy '", remoteProxyName_,
   								"' is inaccessible during getMultipleConnectionProperties() on connections '",
												ArrayUtilityFunctions.asList(connectionNames), "': ",
                    exc.getMessage() });
		}
		return null;
	}

	/**
	 * Pushes connection properties in RMI string form. It breaks out of the loop on success and,
	 * like setComponentProperties, only logs failures.
	 */
	@Override
	public final void setConnectionProperties(UserTicket userTicket, ELTConnectionName connectionName,
		XMLData properties)
	{
		ELTRmiConnectionName rConnectionName = ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(connectionName);
		String propertiesRMI = RMIUtilityFunctions.convertXMLDataToRMI(properties);
		try
		{
			for (int i = 0; i < 2;)
			{
				if (!adapter.isConnected())
				{
					adapter.connect();
					i++;
				}
				try
				{
					adapter.engine_.setConnectionProperties(userTicket, rConnectionName, propertiesRMI);
					break;
				}
				catch (RemoteException exc)
				{
					adapter.disconnect();
					if (++i > 1)
					{
						ELTSystem.getLogFacility().error().write(0,
							new Object[] { "setConnectionProperties() on connection '", connectionName, "' to remote engine proxy '",
												remoteProxyName_, "' has failed: ", exc.getMessage() });
					}
					else
					{
						ELTSystem.getLogFacility().warning().write(2,
							new Object[] { "Connection to remote engine proxy '", remoteProxyName_,
												"' has dropped, attempting to reconnect: ", exc.getMessage() });
					}
				}
			}
		}
		catch (CannotConnectException exc)
		{
			ELTSystem.getLogFacility().error().write(0,
				new Object[] { "Remote engine proxy '", remoteProxyName_,
   								"' is inaccessible during setConnectionProperties() on connection '", connectionName, "': ",
                    exc.getMessage() });
		}
	}

	/**
	 * Sends one message and returns the id the remote engine assigns. Before each attempt the
	 * message is stamped for out-of-process travel timing. Afterwards the reply is applied back to
	 * the caller's object when that object took part in the conversion.
	 */
	@Override
	public final int sendMessage(UserTicket userTicket, ELTConnectionName connectionName, Object msgData)
		throws ELTConnectionUnavailableException, ELTConnectionUnknownException, ELTNotConnectedException,
			ELTInvalidMessageException, PersistentStorageException
	{
		ELTRmiConnectionName rConnectionName = ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(connectionName);
		// Converted once for the connection's protocol version; a retry sends the same ELTMessage
		// instance.
		ELTMessage message = ELTRmiEngineUtilityFunctions.convertMessageToRMI(msgData,
			ELTEngineUtil.getProtocolVersion(connectionName));
		RemoteException lastExc = null;
		try
		{
			for (int i = 0; i < 2;)
			{
				if (!adapter.isConnected())
				{
					adapter.connect();
					i++;
				}
				try
				{
					// Looked up on every attempt. A connection with no registered stats entry gets
					// no timestamp.
					ELTConnectionStats cStats =
					  ELTConnectionStatsRegistry.getInstance().getConnectionStats(connectionName);
					if (cStats != null)
					{
					  // Stamped just before the remote call, so a retry re-stamps the message with
					  // the time of the second attempt.
					  message.setOutOfProcessExitTimestamp(
					    cStats.getOutOfProcessTravelTimeRecord().makeTimeStamp());
					}
					
					IELTRmiEngine.SendMessageReply smr =
						adapter.engine_.sendMessage(userTicket, rConnectionName, message);
					// Identity test: the reply is applied only when the converted message is the
					// caller's own object, or holds the caller's object as its fields. When
					// conversion produced a separate object, the caller's object is left as it
					// was.
					if (message == msgData || message.getFields() == msgData)
					{
						smr.updateMessage(message, connectionName);
					}
					return smr.messageId_;
				}
				catch (RemoteException exc)
				{
					adapter.disconnect();
					if (++i > 1)
					{
						ELTSystem.getLogFacility().error().write(0,
							new Object[] { "sendMessage() on connection '", connectionName, "' to remote engine proxy '",
												remoteProxyName_, "' has failed: ", exc.getMessage() });
					}
					else
					{
						ELTSystem.getLogFacility().warning().write(2,
							new Object[] { "Connection to remote engine proxy '", remoteProxyName_,
												"' has dropped, attempting to reconnect: ", exc.getMessage() });
					}
					lastExc = exc;
				}
			}
			throw new ELTConnectionUnavailableException(connectionName.getName(), lastExc);
		}
		catch (CannotConnectException exc)
		{
			ELTSystem.getLogFacility().error().write(0,
				new Object[] { "Remote engine proxy '", remoteProxyName_,
   								"' is inaccessible during sendMessage(): ", exc.getMessage() });
			throw new ELTConnectionUnavailableException(connectionName.getName(), exc);
		}
	}

	/**
	 * Batch form of sendMessage. It converts all messages, sends them in one compressed holder,
	 * and returns one id per reply entry. No out-of-process timestamp is set in this path.
	 */
	@Override
	public final int[] sendMultipleMessages(UserTicket userTicket, ELTConnectionName connectionName, Object[] msgData)
		throws ELTConnectionUnavailableException, ELTConnectionUnknownException, ELTSendMessagesException
	{
		ELTRmiConnectionName rConnectionName = ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(connectionName);
		ELTMessage[] messages = ELTRmiEngineUtilityFunctions.convertMessageToRMI(msgData,
			ELTEngineUtil.getProtocolVersion(connectionName));
		RemoteException lastExc = null;
		try
		{
			for (int i = 0; i < 2;)
			{
				if (!adapter.isConnected())
				{
					adapter.connect();
					i++;
				}
				try
				{
					IELTRmiEngine.SendMessageReply[] smrs = adapter.engine_.sendMultipleMessages(userTicket,
						rConnectionName,
						new CompressedObjectHolder(messages, getStartCompressionThreshold()));
					// Sized from the reply. The loop indexes messages and msgData with the same j,
					// so it relies on the reply listing entries in input order and never having
					// more entries than messages sent.
					int[] res = new int[smrs.length];
					for (int j = 0; j < smrs.length; j++)
					{
						res[j] = smrs[j].messageId_;
						// The same identity test as sendMessage, applied element by element; only
						// elements that the conversion reused or wrapped are updated.
						if (messages[j] == msgData[j] || messages[j].getFields() == msgData[j])
						{
							smrs[j].updateMessage(messages[j], connectionName);	
						}
					}
					return res;
				}
				catch (RemoteException exc)
				{
					adapter.disconnect();
					if (++i > 1)
					{
						ELTSystem.getLogFacility().error().write(0,
							new Object[] { "sendMultipleMessages() on connection '", connectionName, "' to remote engine proxy '",
												remoteProxyName_, "' has failed: ", exc.getMessage() });
					}
					else
					{
						ELTSystem.getLogFacility().warning().write(2,
							new Object[] { "Connection to remote engine proxy '", remoteProxyName_,
												"' has dropped, attempting to reconnect: ", exc.getMessage() });
					}
					lastExc = exc;
				}
			}
			throw new ELTConnectionUnavailableException(connectionName.getName(), lastExc);
		}
		catch (CannotConnectException exc)
		{
			ELTSystem.getLogFacility().error().write(0,
				new Object[] { "Remote engine proxy '", remoteProxyName_,
   								"' is inaccessible during sendMultipleMessages() on connection '", connectionName, "': ",
                    exc.getMessage() });
			throw new ELTConnectionUnavailableException(connectionName.getName(), exc);
		}
	}

  /**
   * Sends a list of engine requests in one compressed remote call and returns the id array as
   * received. The requests carry their own targets, so there is no connection-name argument.
   */
  @Override
  public final int[] sendMultipleMessages(UserTicket userTicket,
		  List<ELTEngineRequest> requests)
      throws ELTConnectionUnavailableException, ELTConnectionUnknownException,
          ELTSendMessagesException {
    // Converted once before the loop; a retry resends the same converted array in a new holder.
    ELTRmiEngineRequest[] rreqs = ELTRmiEngineUtilityFunctions
        .convertEngineRequestToRMI(requests);
    RemoteException lastExc = null;
    try {
      for (int i = 0; i < 2;) {
        if (!adapter.isConnected()) {
          adapter.connect();
          i++;
        }
        try {
          return adapter.engine_.sendMultipleEngineRequests(userTicket,
              new CompressedObjectHolder(rreqs,
                  getStartCompressionThreshold()));
        } catch (RemoteException exc) {
          adapter.disconnect();
          if (++i > 1) {
            ELTSystem.getLogFacility().error().write(
                0,
                new Object[] {
                    "sendMultipleMessages() call to remote engine proxy '",
                    remoteProxyName_, "' has failed: ",
                    exc.getMessage() });
          } else {
            ELTSystem.getLogFacility().warning().write(
                2,
                new Object[] {
                    "Connection to remote engine proxy '",
                    remoteProxyName_,
                    "' has dropped, attempting to reconnect: ",
                    exc.getMessage() });
          }
          lastExc = exc;
        }
      }
      // There is no single connection name for a request list, so the exception carries the
      // literal name "unknown".
      throw new ELTConnectionUnavailableException("unknown", lastExc);
    } catch (CannotConnectException exc) {
      ELTSystem.getLogFacility().error().write(
          0,
          new Object[] { "Remote engine proxy '", remoteProxyName_,
              "' is inaccessible during sendMultipleMessages(): ",
              exc.getMessage() });
      throw new ELTConnectionUnavailableException("unknown", exc);
    }
  }

	/**
	 * Counterpart of sendMessage that calls the remote postInternalMessage. Reply handling and the
	 * identity test are the same, but no stats timestamp is set.
	 */
	@Override
	public final int postInternalMessage(UserTicket userTicket, ELTConnectionName connectionName, Object msgData)
		throws ELTConnectionUnavailableException, ELTConnectionUnknownException, ELTInvalidMessageException,
			PersistentStorageException
	{
		ELTRmiConnectionName rConnectionName = ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(connectionName);
		ELTMessage message = ELTRmiEngineUtilityFunctions.convertMessageToRMI(msgData,
			ELTEngineUtil.getProtocolVersion(connectionName));
		RemoteException lastExc = null;
		try
		{
			for (int i = 0; i < 2;)
			{
				if (!adapter.isConnected())
				{
					adapter.connect();
					i++;
				}
				try
				{
					IELTRmiEngine.SendMessageReply smr =
						adapter.engine_.postInternalMessage(userTicket, rConnectionName, message);
					if (message == msgData || message.getFields() == msgData)
					{
						smr.updateMessage(message, connectionName);
					}
					return smr.messageId_;
				}
				catch (RemoteException exc)
				{
					adapter.disconnect();
					if (++i > 1)
					{
						ELTSystem.getLogFacility().error().write(0,
							new Object[] { "postInternalMessage() on connection '", connectionName, "' to remote engine proxy '",
												remoteProxyName_, "' has failed: ", exc.getMessage() });
					}
					else
					{
						ELTSystem.getLogFacility().warning().write(2,
							new Object[] { "Connection to remote engine proxy '", remoteProxyName_,
												"' has dropped, attempting to reconnect: ", exc.getMessage() });
					}
					lastExc = exc;
				}
			}
			throw new ELTConnectionUnavailableException(connectionName.getName(), lastExc);
		}
		catch (CannotConnectException exc)
		{
			ELTSystem.getLogFacility().error().write(0,
				new Object[] { "Remote engine proxy '", remoteProxyName_,
   								"' is inaccessible during postInternalMessage() on connection '", connectionName, "': ",
                    exc.getMessage() });
			throw new ELTConnectionUnavailableException(connectionName.getName(), exc);
		}
	}

	/**
	 * Counterpart of the array sendMultipleMessages that calls the remote
	 * postMultipleInternalMessages. It builds ids from the reply and updates the caller's objects
	 * in the same way.
	 */
	@Override
	public final int[] postMultipleInternalMessages(UserTicket userTicket, ELTConnectionName connectionName,
		Object[] msgData)
		throws ELTConnectionUnavailableException, ELTConnectionUnknownException, ELTSendMessagesException
	{
		ELTRmiConnectionName rConnectionName = ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(connectionName);
		ELTMessage[] messages = ELTRmiEngineUtilityFunctions.convertMessageToRMI(msgData,
			ELTEngineUtil.getProtocolVersion(connectionName));
		RemoteException lastExc = null;
		try
		{
			for (int i = 0; i < 2;)
			{
				if (!adapter.isConnected())
				{
					adapter.connect();
					i++;
				}
				try
				{
					IELTRmiEngine.SendMessageReply[] smrs = adapter.engine_.postMultipleInternalMessages(userTicket,
						rConnectionName,
						new CompressedObjectHolder(messages, getStartCompressionThreshold()));
					int[] res = new int[smrs.length];
					for (int j = 0; j < smrs.length; j++)
					{
						res[j] = smrs[j].messageId_;
						if (messages[j] == msgData[j] || messages[j].getFields() == msgData[j])
						{
							smrs[j].updateMessage(messages[j], connectionName);	
						}
					}
					return res;
				}
				catch (RemoteException exc)
				{
					adapter.disconnect();
					if (++i > 1)
					{
						ELTSystem.getLogFacility().error().write(0,
							new Object[] { "postMultipleInternalMessages() on connection '", connectionName,
													"' to remote engine proxy '",
												remoteProxyName_, "' has failed: ", exc.getMessage() });
					}
					else
					{
						ELTSystem.getLogFacility().warning().write(2,
							new Object[] { "Connection to remote engine proxy '", remoteProxyName_,
												"' has dropped, attempting to reconnect: ", exc.getMessage() });
					}
					lastExc = exc;
				}
			}
			throw new ELTConnectionUnavailableException(connectionName.getName(), lastExc);
		}
		catch (CannotConnectException exc)
		{
			ELTSystem.getLogFacility().error().write(0,
				new Object[] { "Remote engine proxy '", remoteProxyName_,
   								"' is inaccessible during postMultipleInternalMessages() on connection '", connectionName, "': ",
                    exc.getMessage() });
			throw new ELTConnectionUnavailableException(connectionName.getName(), exc);
		}
	}

  /**
   * Request-list counterpart of postMultipleInternalMessages. Like the request-list
   * sendMultipleMessages, it has no connection name and reports failures under the name "unknown".
   */
  @Override
  public final int[] postMultipleInternalMessages(UserTicket userTicket,
      List<ELTEngineRequest> requests)
      throws ELTConnectionUnavailableException, ELTConnectionUnknownException,
      ELTSendMessagesException {

    ELTRmiEngineRequest[] rreqs = ELTRmiEngineUtilityFunctions
        .convertEngineRequestToRMI(requests);
    RemoteException lastExc = null;
    try {
      for (int i = 0; i < 2;) {
        if (!adapter.isConnected()) {
          adapter.connect();
          i++;
        }
        try {
          return adapter.engine_.postMultipleInternalEngineRequests(userTicket,
              new CompressedObjectHolder(rreqs,
                  getStartCompressionThreshold()));
        } catch (RemoteException exc) {
          adapter.disconnect();
          if (++i > 1) {
            ELTSystem.getLogFacility().error().write(
                0,
                new Object[] {
                    "postMultipleInternalMessages() call to remote engine proxy '",
                    remoteProxyName_, "' has failed: ",
                    exc.getMessage() });
          } else {
            ELTSystem.getLogFacility().warning().write(
                2,
                new Object[] {
                    "Connection to remote engine proxy '",
                    remoteProxyName_,
                    "' has dropped, attempting to reconnect: ",
                    exc.getMessage() });
          }
          lastExc = exc;
        }
      }
      throw new ELTConnectionUnavailableException("unknown", lastExc);
    } catch (CannotConnectException exc) {
      ELTSystem.getLogFacility().error().write(
          0,
          new Object[] { "Remote engine proxy '", remoteProxyName_,
              "' is inaccessible during postMultipleInternalMessages(): ",
              exc.getMessage() });
      throw new ELTConnectionUnavailableException("unknown", exc);
    }
  }

	/**
	 * Names a preprocessor class for the connection by string. The class name is forwarded without
	 * any local check, and failures are only logged.
	 */
	@Override
	public final void setMessagePreprocessor(UserTicket userTicket, ELTConnectionName connectionName,
		String preprocessorClassName)
	{
		ELTRmiConnectionName rConnectionName = ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(connectionName);
		try
		{
			for (int i = 0; i < 2;)
			{
				if (!adapter.isConnected())
				{
					adapter.connect();
					i++;
				}
				try
				{
					adapter.engine_.setMessagePreprocessor(userTicket, rConnectionName,
						preprocessorClassName);
					break;
				}
				catch (RemoteException exc)
				{
					adapter.disconnect();
					if (++i > 1)
					{
						ELTSystem.getLogFacility().error().write(0,
							new Object[] { "setEventServicePublisherPreprocessor() on connection '", connectionName,
                        "' to remote engine proxy '", remoteProxyName_, "' has failed: ",
                        exc.getMessage() });
					}
					else
					{
						ELTSystem.getLogFacility().warning().write(2,
							new Object[] { "Connection to remote engine proxy '", remoteProxyName_,
												"' has dropped, attempting to reconnect: ", exc.getMessage() });
					}
				}
			}
		}
		catch (CannotConnectException exc)
		{
			ELTSystem.getLogFacility().error().write(0,
				new Object[] { "Remote engine proxy '", remoteProxyName_,
   								"' is inaccessible during setEventServicePublisherPreprocessor() on connection '", connectionName, "': ",
                    exc.getMessage() });
		}
	}

  /**
   * Puts the named connection on hold remotely, passing the reason through. SecurityException and
   * ELTConnectionUnknownException from the remote side are not retried.
   */
  @Override
  public void putOnHold(UserTicket userTicket, ELTConnectionName connectionName,
      String reason) throws ELTConnectionUnknownException,
      ELTConnectionUnavailableException, com.zalrizo.security.SecurityException {
    ELTRmiConnectionName rConnectionName = ELTRmiEngineUtilityFunctions
        .convertConnectionNameToRMI(connectionName);
    RemoteException lastExc = null;
    try {
      for (int i = 0; i < 2;) {
        if (!adapter.isConnected()) {
          adapter.connect();
          i++;
        }
        try {
          adapter.engine_.putOnHold(
              userTicket, rConnectionName, reason);
          return;
        } catch (RemoteException exc) {
          adapter.disconnect();
          if (++i > 1) {
            ELTSystem.getLogFacility().error().write(
                0,
                new Object[] { "putOnHold() from connection '",
                              connectionName, "' on remote engine proxy '",
                              remoteProxyName_, "' has failed: ", exc.getMessage() });
          } else {
            ELTSystem.getLogFacility().warning().write(
                2,
                new Object[] { "Connection to remote engine proxy '",
                              remoteProxyName_,
                              "' has dropped, attempting to reconnect: ",
                              exc.getMessage() });
          }
          lastExc = exc;
        }
      }
      throw new ELTConnectionUnavailableException(connectionName.getName(), lastExc);
    } catch (CannotConnectException exc) {
      ELTSystem.getLogFacility().error().write(
          0,
          new Object[] { "Remote engine proxy '", remoteProxyName_,
              "' is inaccessible during putOnHold() from connection '",
              connectionName, "': ", exc.getMessage() });
      throw new ELTConnectionUnavailableException(connectionName.getName(), exc);
    }
  }

  /**
   * Returns the hold reason string exactly as the remote engine reports it.
   */
  @Override
  public String getHoldReason(UserTicket userTicket,
      ELTConnectionName connectionName) throws ELTConnectionUnknownException,
      ELTConnectionUnavailableException, com.zalrizo.security.SecurityException {
    ELTRmiConnectionName rConnectionName = ELTRmiEngineUtilityFunctions
        .convertConnectionNameToRMI(connectionName);
    RemoteException lastExc = null;
    try {
      for (int i = 0; i < 2;) {
        if (!adapter.isConnected()) {
          adapter.connect();
          i++;
        }
        try {
          return adapter.engine_.getHoldReason(
              userTicket, rConnectionName);
        } catch (RemoteException exc) {
          adapter.disconnect();
          if (++i > 1) {
            ELTSystem.getLogFacility().error().write(
                0,
                new Object[] { "getHoldReason() from connection '",
                              connectionName, "' on remote engine proxy '",
                              remoteProxyName_, "' has failed: ", exc.getMessage() });
          } else {
            ELTSystem.getLogFacility().warning().write(
                2,
                new Object[] { "Connection to remote engine proxy '",
                              remoteProxyName_,
                              "' has dropped, attempting to reconnect: ",
                              exc.getMessage() });
          }
          lastExc = exc;
        }
      }
      throw new ELTConnectionUnavailableException(connectionName.getName(), lastExc);
    } catch (CannotConnectException exc) {
      ELTSystem.getLogFacility().error().write(
          0,
          new Object[] { "Remote engine proxy '", remoteProxyName_,
              "' is inaccessible during getHoldReason() from connection '",
              connectionName, "': ", exc.getMessage() });
      throw new ELTConnectionUnavailableException(connectionName.getName(), exc);
    }
  }

  /**
   * Takes the named connection off hold on the remote engine; the flow matches putOnHold.
   */
  @Override
  public void removeFromHold(UserTicket userTicket,
      ELTConnectionName connectionName) throws ELTConnectionUnknownException,
      ELTConnectionUnavailableException, com.zalrizo.security.SecurityException {
    ELTRmiConnectionName rConnectionName = ELTRmiEngineUtilityFunctions
        .convertConnectionNameToRMI(connectionName);
    RemoteException lastExc = null;
    try {
      for (int i = 0; i < 2;) {
        if (!adapter.isConnected()) {
          adapter.connect();
          i++;
        }
        try {
          adapter.engine_.removeFromHold(
              userTicket, rConnectionName);
          return;
        } catch (RemoteException exc) {
          adapter.disconnect();
          if (++i > 1) {
            ELTSystem.getLogFacility().error().write(
                0,
                new Object[] { "removeFromHold() from connection '",
                              connectionName, "' on remote engine proxy '",
                              remoteProxyName_, "' has failed: ", exc.getMessage() });
          } else {
            ELTSystem.getLogFacility().warning().write(
                2,
                new Object[] { "Connection to remote engine proxy '",
                              remoteProxyName_,
                              "' has dropped, attempting to reconnect: ",
                              exc.getMessage() });
          }
          lastExc = exc;
        }
      }
      throw new ELTConnectionUnavailableException(connectionName.getName(), lastExc);
    } catch (CannotConnectException exc) {
      ELTSystem.getLogFacility().error().write(
          0,
          new Object[] { "Remote engine proxy '", remoteProxyName_,
              "' is inaccessible during removeFromHold() from connection '",
              connectionName, "': ", exc.getMessage() });
      throw new ELTConnectionUnavailableException(connectionName.getName(), exc);
    }
  }

  /**
   * Returns the remote engine's hold flag. An RMI failure becomes an exception, never a false
   * result.
   */
  @Override
  public boolean isOnHold(UserTicket userTicket,
      ELTConnectionName connectionName) throws ELTConnectionUnknownException,
      ELTConnectionUnavailableException, com.zalrizo.security.SecurityException {
    ELTRmiConnectionName rConnectionName = ELTRmiEngineUtilityFunctions
        .convertConnectionNameToRMI(connectionName);
    RemoteException lastExc = null;
    try {
      for (int i = 0; i < 2;) {
        if (!adapter.isConnected()) {
          adapter.connect();
          i++;
        }
        try {
          return adapter.engine_.isOnHold(
              userTicket, rConnectionName);
        } catch (RemoteException exc) {
          adapter.disconnect();
          if (++i > 1) {
            ELTSystem.getLogFacility().error().write(
                0,
                new Object[] { "isOnHold() from connection '",
                              connectionName, "' on remote engine proxy '",
                              remoteProxyName_, "' has failed: ", exc.getMessage() });
          } else {
            ELTSystem.getLogFacility().warning().write(
                2,
                new Object[] { "Connection to remote engine proxy '",
                              remoteProxyName_,
                              "' has dropped, attempting to reconnect: ",
                              exc.getMessage() });
          }
          lastExc = exc;
        }
      }
      throw new ELTConnectionUnavailableException(connectionName.getName(), lastExc);
    } catch (CannotConnectException exc) {
      ELTSystem.getLogFacility().error().write(
          0,
          new Object[] { "Remote engine proxy '", remoteProxyName_,
              "' is inaccessible during isOnHold() from connection '",
              connectionName, "': ", exc.getMessage() });
      throw new ELTConnectionUnavailableException(connectionName.getName(), exc);
    }
  }
  
  /**
   * Returns the current size of the connection's sending queue as the remote engine reports it.
   */
  @Override
  public int getSendingQueueCurrentSize(UserTicket userTicket,
      ELTConnectionName connectionName) throws ELTConnectionUnknownException,
      ELTConnectionUnavailableException, com.zalrizo.security.SecurityException 
  {
    ELTRmiConnectionName rConnectionName =
      ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(connectionName);
    RemoteException lastExc = null;
    try {
      for (int i = 0; i < 2;) {
        if (!adapter.isConnected()) {
          adapter.connect();
          i++;
        }
        try {
          return adapter.engine_.getSendingQueueCurrentSize(
              userTicket, rConnectionName);
        } catch (RemoteException exc) {
          adapter.disconnect();
          if (++i > 1) {
            ELTSystem.getLogFacility().error().write(
                0,
                new Object[] { "getSendingQueueCurrentSize() from connection '",
                              connectionName, "' on remote engine proxy '",
                              remoteProxyName_, "' has failed: ", exc.getMessage() });
          } else {
            ELTSystem.getLogFacility().warning().write(
                2,
                new Object[] { "Connection to remote engine proxy '",
                              remoteProxyName_,
                              "' has dropped, attempting to reconnect: ",
                              exc.getMessage() });
          }
          lastExc = exc;
        }
      }
      throw new ELTConnectionUnavailableException(connectionName.getName(), lastExc);
    } catch (CannotConnectException exc) {
      ELTSystem.getLogFacility().error().write(
          0,
          new Object[] { "Remote engine proxy '", remoteProxyName_,
              "' is inaccessible during getSendingQueueCurrentSize() from connection '",
              connectionName, "': ", exc.getMessage() });
      throw new ELTConnectionUnavailableException(connectionName.getName(), exc);
    }    
  }
  
  /**
   * Switches standby mode on or off remotely and returns the boolean the remote engine reports.
   */
  @Override
  public boolean setStandbyMode(UserTicket userTicket, ELTConnectionName conName, boolean standby) 
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException,
    com.zalrizo.security.SecurityException 
  {
    ELTRmiConnectionName rConnectionName = 
      ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(conName);
    RemoteException lastExc = null;
    try {
      for (int i = 0; i < 2;) {
        if (!adapter.isConnected()) {
          adapter.connect();
          i++;
        }
        try {
          return adapter.engine_.setStandbyMode(
              userTicket, rConnectionName, standby);
        } catch (RemoteException exc) {
          adapter.disconnect();
          if (++i > 1) {
            ELTSystem.getLogFacility().error().write(
                0,
                new Object[] { "setStandbyMode() from connection '",
                              conName, "' on remote engine proxy '",
                              remoteProxyName_, "' has failed: ", exc.getMessage() });
          } else {
            ELTSystem.getLogFacility().warning().write(
                2,
                new Object[] { "Connection to remote engine proxy '",
                              remoteProxyName_,
                              "' has dropped, attempting to reconnect: ",
                              exc.getMessage() });
          }
          lastExc = exc;
        }
      }
      throw new ELTConnectionUnavailableException(conName.getName(), lastExc);
    } catch (CannotConnectException exc) {
      ELTSystem.getLogFacility().error().write(
          0,
          new Object[] { "Remote engine proxy '", remoteProxyName_,
              "' is inaccessible during setStandbyMode() from connection '",
              conName, "': ", exc.getMessage() });
      throw new ELTConnectionUnavailableException(conName.getName(), exc);
    }    
  }
  
  /**
   * Reads the remote standby flag for the connection.
   */
  @Override
  public boolean getStandbyMode(UserTicket userTicket, ELTConnectionName conName) 
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException,
    com.zalrizo.security.SecurityException
  {
    ELTRmiConnectionName rConnectionName = 
      ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(conName);
    RemoteException lastExc = null;
    try {
      for (int i = 0; i < 2;) {
        if (!adapter.isConnected()) {
          adapter.connect();
          i++;
        }
        try {
          return adapter.engine_.getStandbyMode(
              userTicket, rConnectionName);
        } catch (RemoteException exc) {
          adapter.disconnect();
          if (++i > 1) {
            ELTSystem.getLogFacility().error().write(
                0,
                new Object[] { "getStandbyMode() from connection '",
                              conName, "' on remote engine proxy '",
                              remoteProxyName_, "' has failed: ", exc.getMessage() });
          } else {
            ELTSystem.getLogFacility().warning().write(
                2,
                new Object[] { "Connection to remote engine proxy '",
                              remoteProxyName_,
                              "' has dropped, attempting to reconnect: ",
                              exc.getMessage() });
          }
          lastExc = exc;
        }
      }
      throw new ELTConnectionUnavailableException(conName.getName(), lastExc);
    } catch (CannotConnectException exc) {
      ELTSystem.getLogFacility().error().write(
          0,
          new Object[] { "Remote engine proxy '", remoteProxyName_,
              "' is inaccessible during getStandbyMode() from connection '",
              conName, "': ", exc.getMessage() });
      throw new ELTConnectionUnavailableException(conName.getName(), exc);
    }
  }

  /**
   * Sets or clears maintenance mode with a reason and returns the boolean the remote engine
   * reports. The reason is forwarded as given, whichever way the flag is set.
   */
  @Override
  public boolean setMaintenanceMode(UserTicket userTicket, ELTConnectionName conName, boolean maintenance, String reason)
      throws ELTConnectionUnknownException, ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException {
    ELTRmiConnectionName rConnectionName =
    ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(conName);
    RemoteException lastExc = null;
    try {
      for (int i = 0; i < 2;) {
        if (!adapter.isConnected()) {
          adapter.connect();
          i++;
        }
        try {
          return adapter.engine_.setMaintenanceMode(
              userTicket, rConnectionName, maintenance, reason);
        } catch (RemoteException exc) {
          adapter.disconnect();
          if (++i > 1) {
            ELTSystem.getLogFacility().error().write(
                0,
                new Object[] { "setMaintenanceMode() from connection '",
                    conName, "' on remote engine proxy '",
                    remoteProxyName_, "' has failed: ", exc.getMessage() });
          } else {
            ELTSystem.getLogFacility().warning().write(
                2,
                new Object[] { "Connection to remote engine proxy '",
                    remoteProxyName_,
                    "' has dropped, attempting to reconnect: ",
                    exc.getMessage() });
          }
          lastExc = exc;
        }
      }
      throw new ELTConnectionUnavailableException(conName.getName(), lastExc);
    } catch (CannotConnectException exc) {
      ELTSystem.getLogFacility().error().write(
          0,
          new Object[] { "Remote engine proxy '", remoteProxyName_,
              "' is inaccessible during setMaintenanceMode() from connection '",
              conName, "': ", exc.getMessage() });
      throw new ELTConnectionUnavailableException(conName.getName(), exc);
    }
  }

  /**
   * Reads the remote maintenance flag for the connection.
   */
  @Override
  public boolean isMaintenanceMode(UserTicket userTicket, ELTConnectionName conName)
      throws ELTConnectionUnknownException, ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException {

    ELTRmiConnectionName rConnectionName =
    ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(conName);
    RemoteException lastExc = null;
    try {
      for (int i = 0; i < 2;) {
        if (!adapter.isConnected()) {
          adapter.connect();
          i++;
        }
        try {
          return adapter.engine_.isMaintenanceMode(
              userTicket, rConnectionName);
        } catch (RemoteException exc) {
          adapter.disconnect();
          if (++i > 1) {
            ELTSystem.getLogFacility().error().write(
                0,
                new Object[] { "isMaintenanceMode() from connection '",
                    conName, "' on remote engine proxy '",
                    remoteProxyName_, "' has failed: ", exc.getMessage() });
          } else {
            ELTSystem.getLogFacility().warning().write(
                2,
                new Object[] { "Connection to remote engine proxy '",
                    remoteProxyName_,
                    "' has dropped, attempting to reconnect: ",
                    exc.getMessage() });
          }
          lastExc = exc;
        }
      }
      throw new ELTConnectionUnavailableException(conName.getName(), lastExc);
    } catch (CannotConnectException exc) {
      ELTSystem.getLogFacility().error().write(
          0,
          new Object[] { "Remote engine proxy '", remoteProxyName_,
              "' is inaccessible during isMaintenanceMode() from connection '",
              conName, "': ", exc.getMessage() });
      throw new ELTConnectionUnavailableException(conName.getName(), exc);
    }

  }

  /**
   * Returns the maintenance reason string exactly as received from the remote engine.
   */
  @Override
  public String getMaintenanceReason(UserTicket userTicket, ELTConnectionName conName)
      throws ELTConnectionUnknownException, ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException {

    ELTRmiConnectionName rConnectionName =
    ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(conName);
    RemoteException lastExc = null;
    try {
      for (int i = 0; i < 2;) {
        if (!adapter.isConnected()) {
          adapter.connect();
          i++;
        }
        try {
          return adapter.engine_.getMaintenanceReason(userTicket, rConnectionName);
        } catch (RemoteException exc) {
          adapter.disconnect();
          if (++i > 1) {
            ELTSystem.getLogFacility().error().write(
                0,
                new Object[] { "getMaintenanceReason() from connection '",
                    conName, "' on remote engine proxy '",
                    remoteProxyName_, "' has failed: ", exc.getMessage() });
          } else {
            ELTSystem.getLogFacility().warning().write(
                2,
                new Object[] { "Connection to remote engine proxy '",
                    remoteProxyName_,
                    "' has dropped, attempting to reconnect: ",
                    exc.getMessage() });
          }
          lastExc = exc;
        }
      }
      throw new ELTConnectionUnavailableException(conName.getName(), lastExc);
    } catch (CannotConnectException exc) {
      ELTSystem.getLogFacility().error().write(
          0,
          new Object[] { "Remote engine proxy '", remoteProxyName_,
              "' is inaccessible during getMaintenanceReason() from connection '",
              conName, "': ", exc.getMessage() });
      throw new ELTConnectionUnavailableException(conName.getName(), exc);
    }

  }

  /**
   * Runs the base finalizer first, then drops the stub and releases the adapter. After this the
   * adapter field is null, so no method of this instance may run afterwards.
   */
  @Override
  protected void finalize() throws Throwable
	{
		super.finalize();
		adapter.disconnect();
		adapter = null;
	}

	/**
	 * Asks the remote engine to connect directly to the given address and port. There is no outer
	 * catch here: a lookup failure propagates as CannotConnectException, and the final
	 * RemoteException is rethrown unwrapped.
	 */
	@Override
	public void connectDirectly(UserTicket userTicket, String address, int port)
	  throws RemoteException, CannotConnectException {
	  RemoteException lastExc = null;
    for (int i = 0; i < 2;) {
      if (!adapter.isConnected()) {
        adapter.connect();
        i++;
      }
      try {
      	adapter.engine_.connectDirectly(userTicket, address, port);
      	return;
      } catch (RemoteException exc) {
        adapter.disconnect();
        if (++i > 1) {
          ELTSystem.getLogFacility().error().write(0,
              new Object[] { "connectDirectly() '", 
                              "' on remote engine proxy '",
                              remoteProxyName_, "' has failed: ", exc.getMessage() });
        } else {
          ELTSystem.getLogFacility().warning().write(2,
              new Object[] { "Connection to remote engine proxy '", remoteProxyName_,
                              "' has dropped, attempting to reconnect: ", exc.getMessage() });
        }
        lastExc = exc;
      }
    }
    // lastExc is never null here, because the loop exits only after a RemoteException has pushed i
    // to 2 or more.
    throw lastExc;
	}

	/**
	 * Performs the adapter lookup directly; it also runs restoreDirectConnections through
	 * Adapter.connect.
	 */
	@Override
	public void connect() throws CannotConnectException {
	  adapter.connect();
  }
	
	/**
	 * Reports only whether a stub is held and makes no remote call. A stub whose remote engine has
	 * gone away still reads as connected until a call fails and drops it.
	 */
	@Override
	public boolean isConnected() {
	  return adapter.isConnected();
  }
	
  /**
   * Drops the local stub only, with no remote call; the next forwarding call looks the stub up
   * again.
   */
  @Override
  public void disconnect() {
    adapter.disconnect();
  }

  /**
   * Starts filtered publishing on the remote engine. The filter object goes into the RMI call as
   * is, so it must be serializable or itself a remote object.
   */
  @Override
  public void startFilteredPublishing(UserTicket ticket, ELTConnectionName conName,
      IELTMessageFilter filter) throws ELTConnectionUnknownException,
      ELTConnectionUnavailableException, com.zalrizo.security.SecurityException {
    
    ELTRmiConnectionName rConnectionName =
      ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(conName);
    RemoteException lastExc = null;
    try {
      for (int i = 0; i < 2;) {
        if (!adapter.isConnected()) {
          adapter.connect();
          i++;
        }
        try {
         adapter.engine_.startFilteredPublishing(ticket, rConnectionName, filter);
         return;
        } catch (RemoteException exc) {
          adapter.disconnect();
          if (++i > 1) {
            ELTSystem.getLogFacility().error().write(
                0,
                new Object[] { "startFilteredPublishing() from connection '",
                              conName, "' on remote engine proxy '",
                              remoteProxyName_, "' has failed: ", exc.getMessage() });
          } else {
            ELTSystem.getLogFacility().warning().write(
                2,
                new Object[] { "Connection to remote engine proxy '",
                              remoteProxyName_,
                              "' has dropped, attempting to reconnect: ",
                              exc.getMessage() });
          }
          lastExc = exc;
        }
      }
      throw new ELTConnectionUnavailableException(conName.getName(), lastExc);
    } catch (CannotConnectException exc) {
      ELTSystem.getLogFacility().error().write(
          0,
          new Object[] { "Remote engine proxy '", remoteProxyName_,
              "' is inaccessible during isOnHold() from connection '",
              conName, "': ", exc.getMessage() });
      throw new ELTConnectionUnavailableException(conName.getName(), exc);
    }
    
  }

  /**
   * Mutes the named connection remotely, forwarding the reason as given.
   */
  @Override
  public void mute(UserTicket ticket, ELTConnectionName name,
      String reason) throws ELTConnectionUnknownException,
      ELTConnectionUnavailableException, com.zalrizo.security.SecurityException {
    ELTRmiConnectionName rConnectionName =
      ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(name);
    RemoteException lastExc = null;
    try {
      for (int i = 0; i < 2;) {
        if (!adapter.isConnected()) {
          adapter.connect();
          i++;
        }
        try {
         adapter.engine_.mute(ticket, rConnectionName, reason);
         return;
        } catch (RemoteException exc) {
          adapter.disconnect();
          if (++i > 1) {
            ELTSystem.getLogFacility().error().write(
                0,
                new Object[] { "mute() from connection '",
                              name, "' on remote engine proxy '",
                              remoteProxyName_, "' has failed: ", exc.getMessage() });
          } else {
            ELTSystem.getLogFacility().warning().write(
                2,
                new Object[] { "Connection to remote engine proxy '",
                              remoteProxyName_,
                              "' has dropped, attempting to reconnect: ",
                              exc.getMessage() });
          }
          lastExc = exc;
        }
      }
      throw new ELTConnectionUnavailableException(name.getName(), lastExc);
    } catch (CannotConnectException exc) {
      ELTSystem.getLogFacility().error().write(
          0,
          new Object[] { "Remote engine proxy '", remoteProxyName_,
              "' is inaccessible during mute() from connection '",
              name, "': ", exc.getMessage() });
      throw new ELTConnectionUnavailableException(name.getName(), exc);
    }
  }

  /**
   * Returns the mute reason string exactly as received from the remote engine.
   */
  @Override
  public String getMuteReason(UserTicket ticket,
      ELTConnectionName name) throws ELTConnectionUnknownException,
      ELTConnectionUnavailableException, com.zalrizo.security.SecurityException {
    ELTRmiConnectionName rConnectionName =
      ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(name);
    RemoteException lastExc = null;
    try {
      for (int i = 0; i < 2;) {
        if (!adapter.isConnected()) {
          adapter.connect();
          i++;
        }
        try {
         return adapter.engine_.getMuteReason(ticket, rConnectionName);
        } catch (RemoteException exc) {
          adapter.disconnect();
          if (++i > 1) {
            ELTSystem.getLogFacility().error().write(
                0,
                new Object[] { "getMuteReason() from connection '",
                              name, "' on remote engine proxy '",
                              remoteProxyName_, "' has failed: ", exc.getMessage() });
          } else {
            ELTSystem.getLogFacility().warning().write(
                2,
                new Object[] { "Connection to remote engine proxy '",
                              remoteProxyName_,
                              "' has dropped, attempting to reconnect: ",
                              exc.getMessage() });
          }
          lastExc = exc;
        }
      }
      throw new ELTConnectionUnavailableException(name.getName(), lastExc);
    } catch (CannotConnectException exc) {
      ELTSystem.getLogFacility().error().write(
          0,
          new Object[] { "Remote engine proxy '", remoteProxyName_,
              "' is inaccessible during getMuteReason() from connection '",
              name, "': ", exc.getMessage() });
      throw new ELTConnectionUnavailableException(name.getName(), exc);
    }
  }

  /**
   * Lifts the mute on the named connection; the flow matches mute.
   */
  @Override
  public void unmute(UserTicket ticket, ELTConnectionName name) 
     throws ELTConnectionUnknownException, ELTConnectionUnavailableException,
     com.zalrizo.security.SecurityException {
     
    ELTRmiConnectionName rConnectionName =
      ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(name);
    RemoteException lastExc = null;
    try {
      for (int i = 0; i < 2;) {
        if (!adapter.isConnected()) {
          adapter.connect();
          i++;
        }
        try {
         adapter.engine_.unmute(ticket, rConnectionName);
         return;
        } catch (RemoteException exc) {
          adapter.disconnect();
          if (++i > 1) {
            ELTSystem.getLogFacility().error().write(
                0,
                new Object[] { "unmute() from connection '",
                              name, "' on remote engine proxy '",
                              remoteProxyName_, "' has failed: ", exc.getMessage() });
          } else {
            ELTSystem.getLogFacility().warning().write(
                2,
                new Object[] { "Connection to remote engine proxy '",
                              remoteProxyName_,
                              "' has dropped, attempting to reconnect: ",
                              exc.getMessage() });
          }
          lastExc = exc;
        }
      }
      throw new ELTConnectionUnavailableException(name.getName(), lastExc);
    } catch (CannotConnectException exc) {
      ELTSystem.getLogFacility().error().write(
          0,
          new Object[] { "Remote engine proxy '", remoteProxyName_,
              "' is inaccessible during unmute() from connection '",
              name, "': ", exc.getMessage() });
      throw new ELTConnectionUnavailableException(name.getName(), exc);
    }
  }

  /**
   * Reads the remote mute flag for the connection. An RMI failure becomes an exception, never a
   * false result.
   */
  @Override
  public boolean isMuted(UserTicket ticket,
      ELTConnectionName name) throws ELTConnectionUnknownException,
      ELTConnectionUnavailableException, com.zalrizo.security.SecurityException {
    ELTRmiConnectionName rConnectionName =
      ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(name);
    RemoteException lastExc = null;
    try {
      for (int i = 0; i < 2;) {
        if (!adapter.isConnected()) {
          adapter.connect();
          i++;
        }
        try {
         return adapter.engine_.isMuted(ticket, rConnectionName);
        } catch (RemoteException exc) {
          adapter.disconnect();
          if (++i > 1) {
            ELTSystem.getLogFacility().error().write(
                0,
                new Object[] { "isMuted() from connection '",
                              name, "' on remote engine proxy '",
                              remoteProxyName_, "' has failed: ", exc.getMessage() });
          } else {
            ELTSystem.getLogFacility().warning().write(
                2,
                new Object[] { "Connection to remote engine proxy '",
                              remoteProxyName_,
                              "' has dropped, attempting to reconnect: ",
                              exc.getMessage() });
          }
          lastExc = exc;
        }
      }
      throw new ELTConnectionUnavailableException(name.getName(), lastExc);
    } catch (CannotConnectException exc) {
      ELTSystem.getLogFacility().error().write(
          0,
          new Object[] { "Remote engine proxy '", remoteProxyName_,
              "' is inaccessible during isMuted() from connection '",
              name, "': ", exc.getMessage() });
      throw new ELTConnectionUnavailableException(name.getName(), exc);
    }
  }

	/**
	 * Holds the remote engine stub in engine_. The enclosing class's methods call engine_ directly
	 * and manage it through connect, isConnected and disconnect. Its settings come from the
	 * RMIOutwardAdapterConfigProvider built from the local XML.
	 */
	protected class Adapter extends RMIOutwardAdapterBase
	{
		public Adapter(RMIOutwardAdapterConfigProvider configProvider)
		{
			super(configProvider);
		}

		public void connect() throws CannotConnectException
		{
			// If the lookup throws CannotConnectException, engine_ is left unchanged. On success
			// the result is cast to IELTRmiEngine.
			engine_ = (IELTRmiEngine)RMIUtilityFunctions.lookup(this);
			// Runs after every successful lookup, including the lazy reconnects in the forwarding
			// methods, so direct connections are restored each time the stub is replaced.
			ELTRmiOutwardEngineAdapter.this.restoreDirectConnections();
		}

		public boolean isConnected()
		{
			// A null check only; it does not probe the network.
			return (engine_ != null);
		}

		public void disconnect()
		{
			// Nothing is released on the remote side; the stub is simply forgotten.
			engine_ = null;
		}

		public String getStringReference()
		{
			// Renders the current stub through RMIUtilityFunctions; when no stub is held, engine_
			// is null at this point.
			return RMIUtilityFunctions.object_to_string(engine_);
		}

		/**
		 * Read directly by the enclosing class's methods; null means no stub is held.
		 */
		public IELTRmiEngine engine_ = null;
	}

	/**
	 * Created in initialize and shared by every method; it is the only state this class keeps, and
	 * finalize sets it to null.
	 */
	private Adapter adapter;
}
