/*
 * Forwards engine-manager configuration calls to a remote engine manager over RMI and keeps a
 * local ELTConfigManager copy of its properties, so most reads never cross the network. Write
 * methods call the remote side first and then mirror the change into configManager, or refetch
 * everything through reinitialize(). The engineManager field is the only connection state: null
 * means disconnected, and any RemoteException clears it so the next attempt looks the stub up
 * again. connect() must succeed before remote calls work; the constructor runs it, and it also
 * fills configManager by pulling the full property set through fetchProperties().
 */
package com.zalrizo.eltrader.engine.rmi;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConfigManager;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTFilteredSubscription;
import com.zalrizo.eltrader.engine.IELTConnectionConfig;
import com.zalrizo.eltrader.engine.IELTEngineManagerAdapter;
import com.zalrizo.eltrader.engine.util.ELTTimeFrames;
import com.zalrizo.eltrader.message.ELTAdminMessage;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.filter.IELTMessageFilter;
import com.zalrizo.rmi.RMIOutwardAdapterBase;
import com.zalrizo.rmi.RMIOutwardAdapterConfigProvider;
import com.zalrizo.rmi.RMIUtilityFunctions;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.xml.XMLData;

import java.rmi.RemoteException;

/**
 * Nearly every remote call below uses the same loop: reconnect if the stub is null, make the call,
 * and on RemoteException drop the stub and loop. Failures are logged and either swallowed or
 * turned into null or 0, and are never rethrown.
 */
public class ELTRmiOutwardEngineManagerAdapter extends RMIOutwardAdapterBase implements IELTEngineManagerAdapter
{
    /**
     * Read once when the class loads: Boolean.getBoolean is true only if the system property named
     * after this class plus ".VERBOSE" equals "true", ignoring case. The field is not final, so
     * code can switch it at runtime.
     */
    public static boolean VERBOSE = Boolean.getBoolean(ELTRmiOutwardEngineManagerAdapter.class.getName()+".VERBOSE");

    /**
     * Field initializers run after super(...) returns, so configManager already exists when
     * connect() fills it. If the lookup fails, CannotConnectException escapes and no adapter is
     * built.
     */
    public ELTRmiOutwardEngineManagerAdapter(XMLData data) throws CannotConnectException
    {
        super(new RMIOutwardAdapterConfigProvider(data));
        connect();
    }

    /**
     * Looks up the remote stub through the base class's RMI settings and then reloads the local
     * property copy. A failed refresh does not throw here, because fetchProperties() logs it and
     * returns null; only a failed lookup raises CannotConnectException.
     */
    public void connect() throws CannotConnectException
    {
        engineManager = (IELTRmiEngineManager) RMIUtilityFunctions.lookup(this);
        reinitialize();
    }


    /**
     * Only checks whether a stub reference is held; it does not contact the remote side. A dropped
     * link shows up only when a call throws RemoteException and the field is cleared.
     */
    public boolean isConnected()
    {
        return engineManager != null;
    }


    /**
     * Dropping the reference is enough: the next remote method sees isConnected() false and looks
     * the stub up again.
     */
    public void disconnect()
    {
        engineManager = null;
    }

    /**
     * Shared by all remote methods. Set by connect() and fetchProperties(), and cleared by
     * disconnect() and by each RemoteException handler.
     */
    private IELTRmiEngineManager engineManager;

    /**
     * Answered from the local configManager copy with no remote traffic, so it reflects the state
     * as of the last reinitialize() or mirrored write. The same holds for the other plain
     * configManager delegations in this class.
     */
    @Override
    public final String[] getEngineNameList(UserTicket userTicket)
    {
        return configManager.getEngineNameList(userTicket);
    }

    @Override
    public String getEngineForConnection(String connectionId)
    {
        return configManager.getEngineForConnection(connectionId);
    }

    @Override
    public String getEngineProxyForEngine(String engineId)
    {
        return configManager.getEngineProxyForEngine(engineId);
    }

    /**
     * Registers the engine remotely and, only if that succeeds, adds it to configManager. Failures
     * are logged and not reported to the caller.
     */
    @Override
    public final void addEngineName(UserTicket userTicket, String engineName, XMLData properties)
    {
        // Converted once, before the loop, so each attempt sends the same string.
        String xml = RMIUtilityFunctions.convertXMLDataToRMI(properties);
        int retries = 0;
        // Retry trace. If already connected: the first call throws, retries becomes 1 and a
        // warning is logged; the loop reconnects, retries becomes 2, and the call runs once more;
        // a second failure makes retries 3 and logs an error. If not connected on entry, the
        // reconnect itself raises retries to 1, so one failed call ends the loop at 2. There are
        // at most two remote attempts in all.
        while (retries < 2)
        {
            try
            {
                // A reconnect counts as a retry, so the loop cannot keep reconnecting without
                // bound.
                if (!isConnected())
                {
                    connect();
                    ++retries;
                }
                // The remote write comes before the local mirror, so configManager changes only
                // after the engine manager has accepted the change.
                engineManager.addEngineName(userTicket, engineName, xml);
                configManager.addEngineName(userTicket, engineName, properties);
                return;
            }
            catch (CannotConnectException ex)
            {
                // A failed lookup ends the method at once with no second try, unlike a
                // RemoteException.
                ELTSystem.getLogFacility().error().write(0, "Engine manager is inaccessible during addEngineName(): ", ex.getMessage());
                return;
            }
            catch (RemoteException ex)
            {
                // Clearing the stub makes the next pass through the loop call connect() again.
                engineManager = null;
                // The first RemoteException is logged as a warning and retried. Once the counter
                // passes 1, the failure is final and is logged as an error.
                if (++retries > 1)
                {
                    ELTSystem.getLogFacility().error().write(0, "addEngineName() call to engine manager has failed: ", ex.getMessage());
                }
                else
                {
                    ELTSystem.getLogFacility().warning().write(2, "Connection to engine manager has dropped, attempting to reconnect: ", ex.getMessage());
                }
            }
        }
    }

    /**
     * Makes only the remote call; configManager is not touched here.
     */
    @Override
    public final void removeEngineName(UserTicket userTicket, String engineName)
    {
        int retries = 0;
        while (retries < 2)
        {
            try
            {
                if (!isConnected())
                {
                    connect();
                    ++retries;
                }
                engineManager.removeEngineName(userTicket, engineName);
                return;
            }
            catch (CannotConnectException ex)
            {
                ELTSystem.getLogFacility().error().write(0, "Engine manager is inaccessible during removeEngineName(): ", ex.getMessage());
                return;
            }
            catch (RemoteException ex)
            {
                engineManager = null;
                if (++retries > 1)
                {
                    ELTSystem.getLogFacility().error().write(0, "removeEngineName() call to engine manager has failed: ", ex.getMessage());
                }
                else
                {
                    ELTSystem.getLogFacility().warning().write(2, "Connection to engine manager has dropped, attempting to reconnect: ", ex.getMessage());
                }
            }
        }
    }

    /**
     * Sends the new engine properties remotely and, on success, stores the same XMLData object in
     * configManager.
     */
    @Override
    public final void setEngineProperties(UserTicket userTicket, String engineName, XMLData properties)
    {
        String xml = RMIUtilityFunctions.convertXMLDataToRMI(properties);
        int retries = 0;
        while (retries < 2)
        {
            try
            {
                if (!isConnected())
                {
                    connect();
                    ++retries;
                }
                engineManager.setEngineProperties(userTicket, engineName, xml);
                configManager.setEngineProperties(userTicket, engineName, properties);
                return;
            }
            catch (CannotConnectException ex)
            {
                ELTSystem.getLogFacility().error().write(0, "Engine manager is inaccessible during setEngineProperties(): ", ex.getMessage());
                return;
            }
            catch (RemoteException ex)
            {
                engineManager = null;
                if (++retries > 1)
                {
                    ELTSystem.getLogFacility().error().write(0, "setEngineProperties() call to engine manager has failed: ", ex.getMessage());
                }
                else
                {
                    ELTSystem.getLogFacility().warning().write(2, "Connection to engine manager has dropped, attempting to reconnect: ", ex.getMessage());
                }
            }
        }
     }

    /**
     * Served from the local copy, not fetched from the engine manager.
     */
    @Override
    public final XMLData getEngineProperties(UserTicket userTicket, String engineName)
    {
        return configManager.getEngineProperties(userTicket, engineName);
    }

    /**
     * The connection name and properties are converted to their RMI forms once, before the loop.
     * The original Java objects are what get stored locally after the remote call succeeds.
     */
    @Override
    public final void addConnectionName(UserTicket userTicket, ELTConnectionName connectionName, XMLData properties)
    {
        ELTRmiConnectionName rmiName = ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(connectionName);
        String xml = RMIUtilityFunctions.convertXMLDataToRMI(properties);
        int retries = 0;
        while (retries < 2)
        {
            try
            {
                if (!isConnected())
                {
                    connect();
                    ++retries;
                }
                engineManager.addConnectionName(userTicket, rmiName, xml);
                configManager.addConnectionName(userTicket, connectionName, properties);
                return;
            }
            catch (CannotConnectException ex)
            {
                ELTSystem.getLogFacility().error().write(0, "Engine manager is inaccessible during addConnectionName(): ", ex.getMessage());
                return;
            }
            catch (RemoteException ex)
            {
                engineManager = null;
                if (++retries > 1)
                {
                    ELTSystem.getLogFacility().error().write(0, "addConnectionName() call to engine manager has failed: ", ex.getMessage());
                }
                else
                {
                    ELTSystem.getLogFacility().warning().write(2, "Connection to engine manager has dropped, attempting to reconnect: ", ex.getMessage());
                }
            }
        }
   }

    /**
     * Removes the connection remotely first and then from configManager, so both copies drop it on
     * success.
     */
    @Override
    public final void removeConnectionName(UserTicket userTicket, ELTConnectionName connectionName)
    {
        ELTRmiConnectionName rmiName = ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(connectionName);
        int retries = 0;
        while (retries < 2)
        {
            try
            {
                if (!isConnected())
                {
                    connect();
                    ++retries;
                }
                engineManager.removeConnectionName(userTicket, rmiName);
                configManager.removeConnectionName(userTicket, connectionName);
                return;
            }
            catch (CannotConnectException ex)
            {
                ELTSystem.getLogFacility().error().write(0, "Engine manager is inaccessible during removeConnectionName(): ", ex.getMessage());
                return;
            }
            catch (RemoteException ex)
            {
                engineManager = null;
                if (++retries > 1)
                {
                    ELTSystem.getLogFacility().error().write(0, "removeConnectionName() call to engine manager has failed: ", ex.getMessage());
                }
                else
                {
                    ELTSystem.getLogFacility().warning().write(2, "Connection to engine manager has dropped, attempting to reconnect: ", ex.getMessage());
                }
            }
        }
    }

    /**
     * Served from the local copy.
     */
    @Override
    public final String[] getEngineProxyNameList(UserTicket userTicket)
    {
        return configManager.getEngineProxyNameList(userTicket);
    }

    /**
     * Adds the proxy remotely and then in configManager, following the same order as
     * addEngineName.
     */
    @Override
    public final void addEngineProxyName(UserTicket userTicket, String engineProxyName, XMLData properties)
    {
        String xml = RMIUtilityFunctions.convertXMLDataToRMI(properties);
        int retries = 0;
        while (retries < 2)
        {
            try
            {
                if (!isConnected())
                {
                    connect();
                    ++retries;
                }
                engineManager.addEngineProxyName(userTicket, engineProxyName, xml);
                configManager.addEngineProxyName(userTicket, engineProxyName, properties);
                return;
            }
            catch (CannotConnectException ex)
            {
                ELTSystem.getLogFacility().error().write(0, "Engine manager is inaccessible during addEngineProxyName(): ", ex.getMessage());
                return;
            }
            catch (RemoteException ex)
            {
                engineManager = null;
                if (++retries > 1)
                {
                    ELTSystem.getLogFacility().error().write(0, "addEngineProxyName() call to engine manager has failed: ", ex.getMessage());
                }
                else
                {
                    ELTSystem.getLogFacility().warning().write(2, "Connection to engine manager has dropped, attempting to reconnect: ", ex.getMessage());
                }
            }
        }
    }

    /**
     * Makes only the remote call; configManager is not touched here.
     */
    @Override
    public final void removeEngineProxyName(UserTicket userTicket, String engineProxyName)
    {
        int retries = 0;
        while (retries < 2)
        {
            try
            {
                if (!isConnected())
                {
                    connect();
                    ++retries;
                }
                engineManager.removeEngineProxyName(userTicket, engineProxyName);
                return;
            }
            catch (CannotConnectException ex)
            {
                ELTSystem.getLogFacility().error().write(0, "Engine manager is inaccessible during removeEngineProxyName(): ", ex.getMessage());
                return;
            }
            catch (RemoteException ex)
            {
                engineManager = null;
                if (++retries > 1)
                {
                    ELTSystem.getLogFacility().error().write(0, "removeEngineProxyName() call to engine manager has failed: ", ex.getMessage());
                }
                else
                {
                    ELTSystem.getLogFacility().warning().write(2, "Connection to engine manager has dropped, attempting to reconnect: ", ex.getMessage());
                }
            }
        }
    }

    /**
     * Sends the properties through the remote setEngineProxyProperties. The local mirror goes
     * through configManager.setEngineProperties, keyed by the proxy name.
     */
    @Override
    public final void setEngineProxyProperties(UserTicket userTicket, String engineProxyName, XMLData properties)
    {
        String xml = RMIUtilityFunctions.convertXMLDataToRMI(properties);
        int retries = 0;
        while (retries < 2)
        {
            try
            {
                if (!isConnected())
                {
                    connect();
                    ++retries;
                }
                engineManager.setEngineProxyProperties(userTicket, engineProxyName, xml);
                configManager.setEngineProperties(userTicket, engineProxyName, properties);
                return;
            }
            catch (CannotConnectException ex)
            {
                ELTSystem.getLogFacility().error().write(0, "Engine manager is inaccessible during setEngineProxyProperties(): ", ex.getMessage());
                return;
            }
            catch (RemoteException ex)
            {
                engineManager = null;
                if (++retries > 1)
                {
                    ELTSystem.getLogFacility().error().write(0, "setEngineProxyProperties() call to engine manager has failed: ", ex.getMessage());
                }
                else
                {
                    ELTSystem.getLogFacility().warning().write(2, "Connection to engine manager has dropped, attempting to reconnect: ", ex.getMessage());
                }
            }
        }
     }

    /**
     * Served from the local copy.
     */
    @Override
    public final XMLData getEngineProxyProperties(UserTicket userTicket, String engineProxyName)
    {
        return configManager.getEngineProxyProperties(userTicket, engineProxyName);
    }


    /**
     * Rather than patching one entry locally, this refreshes the whole local copy after the remote
     * write. That costs a second remote round trip inside reinitialize().
     */
    public final void setComponentProperties(UserTicket userTicket, String parentName, String childName, XMLData properties)
    {
        String xml = RMIUtilityFunctions.convertXMLDataToRMI(properties);
        int retries = 0;
        while (retries < 2)
        {
            try
            {
                if (!isConnected())
                {
                    connect();
                    ++retries;
                }
                engineManager.setComponentProperties(userTicket, parentName, childName, xml);
                // If this refetch fails, fetchProperties() logs it, but the method still returns
                // normally because the remote write already succeeded.
                reinitialize();
                return;
            }
            catch (CannotConnectException ex)
            {
                ELTSystem.getLogFacility().error().write(0, "Engine manager is inaccessible during setComponentProperties(): ", ex.getMessage());
                return;
            }
            catch (RemoteException ex)
            {
                engineManager = null;
                if (++retries > 1)
                {
                    ELTSystem.getLogFacility().error().write(0, "setComponentProperties() call to engine manager has failed: ", ex.getMessage());
                }
                else
                {
                    ELTSystem.getLogFacility().warning().write(2, "Connection to engine manager has dropped, attempting to reconnect: ", ex.getMessage());
                }
            }
        }
     }

    /**
     * Always read from the engine manager, never from configManager. Returns null when the engine
     * manager cannot be reached or both attempts fail.
     */
    public final XMLData getComponentProperties(UserTicket userTicket, String parentName, String childName)
    {
        int retries = 0;
        while (retries < 2)
        {
            try
            {
                if (!isConnected())
                {
                    connect();
                    ++retries;
                }
                // The RMI string form is converted back to XMLData before it is returned.
                return RMIUtilityFunctions.convertXMLDataToJava(engineManager.getComponentProperties(userTicket, parentName, childName));
            }
            catch (CannotConnectException ex)
            {
                ELTSystem.getLogFacility().error().write(0, "Engine manager is inaccessible during getComponentProperties(): ", ex.getMessage());
                return null;
            }
            catch (RemoteException ex)
            {
                engineManager = null;
                if (++retries > 1)
                {
                    ELTSystem.getLogFacility().error().write(0, "getComponentProperties() call to engine manager has failed: ", ex.getMessage());
                }
                else
                {
                    ELTSystem.getLogFacility().warning().write(2, "Connection to engine manager has dropped, attempting to reconnect: ", ex.getMessage());
                }
            }
        }

        // Reached only when the retry loop runs out without a successful call.
        return null;
    }


    /**
     * Makes only the remote call; component registrations are not mirrored into configManager
     * here.
     */
    @Override
    public final void registerComponent(UserTicket userTicket, String parentName, String name, XMLData properties)
    {
        String xml = RMIUtilityFunctions.convertXMLDataToRMI(properties);
        int retries = 0;
        while (retries < 2)
        {
            try
            {
                if (!isConnected())
                {
                    connect();
                    ++retries;
                }
                engineManager.registerComponent(userTicket, parentName, name, xml);
                return;
            }
            catch (CannotConnectException ex)
            {
                ELTSystem.getLogFacility().error().write(0, "Engine manager is inaccessible during registerComponent(): ", ex.getMessage());
                return;
            }
            catch (RemoteException ex)
            {
                engineManager = null;
                if (++retries > 1)
                {
                    ELTSystem.getLogFacility().error().write(0, "registerComponent() call to engine manager has failed: ", ex.getMessage());
                }
                else
                {
                    ELTSystem.getLogFacility().warning().write(2, "Connection to engine manager has dropped, attempting to reconnect: ", ex.getMessage());
                }
            }
        }
    }

    /**
     * Unlike the other writers, this one converts the properties inside the try block, so the
     * conversion is repeated on each attempt.
     */
    @Override
    public final void unregisterComponent(UserTicket userTicket, String parentName, String name, XMLData properties)
    {
        int retries = 0;
        while (retries < 2)
        {
            try
            {
                if (!isConnected())
                {
                    connect();
                    ++retries;
                }
                String xml = RMIUtilityFunctions.convertXMLDataToRMI(properties);
                engineManager.unregisterComponent(userTicket, parentName, name, xml);
                return;
            }
            catch (CannotConnectException ex)
            {
                ELTSystem.getLogFacility().error().write(0, "Engine manager is inaccessible during unregisterComponent(): ", ex.getMessage());
                return;
            }
            catch (RemoteException ex)
            {
                engineManager = null;
                if (++retries > 1)
                {
                    ELTSystem.getLogFacility().error().write(0, "unregisterComponent() call to engine manager has failed: ", ex.getMessage());
                }
                else
                {
                    ELTSystem.getLogFacility().warning().write(2, "Connection to engine manager has dropped, attempting to reconnect: ", ex.getMessage());
                }
            }
        }
    }

    /**
     * Replaces the engine manager's top-level properties and then reloads the entire local copy
     * with reinitialize(), so configManager reflects what the remote side now holds.
     */
    @Override
    public final void setProperties(UserTicket userTicket, XMLData properties)
    {
        String xml = RMIUtilityFunctions.convertXMLDataToRMI(properties);
        int retries = 0;
        while (retries < 2)
        {
            try
            {
                if (!isConnected())
                {
                    connect();
                    ++retries;
                }
                engineManager.setProperties(userTicket, xml);
                reinitialize();
                return;
            }
            catch (CannotConnectException ex)
            {
                ELTSystem.getLogFacility().error().write(0, "Engine manager is inaccessible during setProperties(): ", ex.getMessage());
                return;
            }
            catch (RemoteException ex)
            {
                engineManager = null;
                if (++retries > 1)
                {
                    ELTSystem.getLogFacility().error().write(0, "setProperties() call to engine manager has failed: ", ex.getMessage());
                }
                else
                {
                    ELTSystem.getLogFacility().warning().write(2, "Connection to engine manager has dropped, attempting to reconnect: ", ex.getMessage());
                }
            }
        }
    }

    /**
     * Returns the cached copy. Only fetchProperties() asks the engine manager for these
     * properties.
     */
    @Override
    public final XMLData getProperties(UserTicket userTicket)
    {
        return configManager.getProperties(userTicket);
    }

    /**
     * Protocol version, connection id and name mapping, and queue threshold are all looked up in
     * the local copy.
     */
    @Override
    public String getProtocolVersion(ELTConnectionName name)
    {
        return configManager.getProtocolVersion(name);
    }

    @Override
    public String getConnectionId(ELTConnectionName name)
    {
        return configManager.getConnectionId(name);
    }

    @Override
    public ELTConnectionName getConnectionName(String connectionId)
    {
        return configManager.getConnectionName(connectionId);
    }

    /**
     * The threshold comes from the cached connection config, not from a remote query.
     */
    @Override
    public int getSendingQueueThreshold(UserTicket userTicket, ELTConnectionName connectionName)
    {
        return configManager.getSendingQueueThreshold(userTicket, connectionName);
    }

    /**
     * Pulls the full property set from the engine manager for reinitialize(). It calls lookup
     * directly instead of connect(), because connect() calls reinitialize(), which calls this
     * method; using connect() here would recurse without end when disconnected. Returns null on
     * failure.
     */
    private final XMLData fetchProperties(UserTicket userTicket)
    {
        int retries = 0;
        while (retries < 2)
        {
            try
            {
                if (!isConnected())
                {
                    // Sets the stub directly, so the surrounding connect(), if any, keeps the same
                    // reference.
                    engineManager = (IELTRmiEngineManager) RMIUtilityFunctions.lookup(this);
                    ++retries;
                }
                // The property XML is fetched with the caller's ticket; reinitialize() passes the
                // system ticket.
                return RMIUtilityFunctions.convertXMLDataToJava(engineManager.getProperties(userTicket));
            }
            catch (CannotConnectException ex)
            {
                ELTSystem.getLogFacility().error().write(0, "Engine manager is inaccessible during getProperties(): ", ex.getMessage());
                return null;
            }
            catch (RemoteException ex)
            {
                engineManager = null;
                if (++retries > 1)
                {
                    ELTSystem.getLogFacility().error().write(0, "getProperties() call to engine manager has failed: ", ex.getMessage());
                }
                else
                {
                    ELTSystem.getLogFacility().warning().write(2, "Connection to engine manager has dropped, attempting to reconnect: ", ex.getMessage());
                }
            }
        }

        return null;
    }

    /**
     * Defaults per protocol version come from the local copy.
     */
    @Override
    public final XMLData getDefaultConnectionProperties(UserTicket userTicket, String protocolVersion)
    {
        return configManager.getDefaultConnectionProperties(userTicket, protocolVersion);
    }

    /**
     * A single connection's properties come from the cache, whereas the multi-connection variant
     * below asks the engine manager.
     */
    @Override
    public final XMLData getConnectionProperties(UserTicket userTicket, ELTConnectionName connectionName)
    {
        return configManager.getConnectionProperties(userTicket, connectionName);
    }


    /**
     * Queries the engine manager for all the named connections in one remote call. Returns null
     * when it cannot be reached or both attempts fail.
     */
    @Override
    public final XMLData[] getMultipleConnectionProperties(UserTicket userTicket, ELTConnectionName[] connectionNames)
    {
        // The whole name array is converted before the loop and reused on the retry.
        ELTRmiConnectionName[] rmiNames = ELTRmiEngineUtilityFunctions.convertConnectionNamesToRMI(connectionNames);
        int retries = 0;
        while (retries < 2)
        {
            try
            {
                if (!isConnected())
                {
                    connect();
                    ++retries;
                }
                // The returned array of RMI XML strings is converted back to an XMLData array.
                return RMIUtilityFunctions.convertXMLDataToJava(engineManager.getMultipleConnectionProperties(userTicket, rmiNames));
            }
            catch (CannotConnectException ex)
            {
                ELTSystem.getLogFacility().error().write(0, "Engine manager is inaccessible during getMultipleConnectionProperties(): ", ex.getMessage());
                return null;
            }
            catch (RemoteException ex)
            {
                engineManager = null;
                if (++retries > 1)
                {
                    ELTSystem.getLogFacility().error().write(0, "getMultipleConnectionProperties() call to engine manager has failed: ", ex.getMessage());
                }
                else
                {
                    ELTSystem.getLogFacility().warning().write(2, "Connection to engine manager has dropped, attempting to reconnect: ", ex.getMessage());
                }
            }
        }

        return null;
    }

    /**
     * Sends the connection's new properties remotely, then stores them in configManager, keyed by
     * the unconverted connection name.
     */
    @Override
    public final void setConnectionProperties(UserTicket userTicket, ELTConnectionName connectionName, XMLData properties)
    {
        ELTRmiConnectionName rmiName = ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(connectionName);
        String xml = RMIUtilityFunctions.convertXMLDataToRMI(properties);
        int retries = 0;
        while (retries < 2)
        {
            try
            {
                if (!isConnected())
                {
                    connect();
                    ++retries;
                }
                engineManager.setConnectionProperties(userTicket, rmiName, xml);
                configManager.setConnectionProperties(userTicket, connectionName, properties);
                return;
            }
            catch (CannotConnectException ex)
            {
                ELTSystem.getLogFacility().error().write(0, "Engine manager is inaccessible during setConnectionProperties(): ", ex.getMessage());
                return;
            }
            catch (RemoteException ex)
            {
                engineManager = null;
                if (++retries > 1)
                {
                    ELTSystem.getLogFacility().error().write(0, "setConnectionProperties() call to engine manager has failed: ", ex.getMessage());
                }
                else
                {
                    ELTSystem.getLogFacility().warning().write(2, "Connection to engine manager has dropped, attempting to reconnect: ", ex.getMessage());
                }
            }
        }
     }

    /**
     * Serialises whatever stub is currently held, and does not reconnect first.
     */
    public String getStringReference()
    {
        return RMIUtilityFunctions.object_to_string(engineManager);
    }


    /**
     * Passes the admin message to the engine manager's authenticate and returns its int result. A
     * return of 0 also stands for an unreachable engine manager or two failed attempts.
     */
    @Override
    public final int authenticate(UserTicket callerTicket, ELTAdminMessage msg)
    {
        // The message is converted once, with null as the second argument, and the same converted
        // message is resent on retry.
        ELTMessage rmiMessage = ELTRmiEngineUtilityFunctions.convertMessageToRMI(msg, null);
        int retries = 0;
        while (retries < 2)
        {
            try
            {
                if (!isConnected())
                {
                    connect();
                    ++retries;
                }
                return engineManager.authenticate(callerTicket, rmiMessage);
            }
            catch (CannotConnectException ex)
            {
                ELTSystem.getLogFacility().error().write(0, "Engine manager is inaccessible during authenticate(): ", ex.getMessage());
                // A lookup failure yields 0 rather than an exception.
                return 0;
            }
            catch (RemoteException ex)
            {
                engineManager = null;
                if (++retries > 1)
                {
                    ELTSystem.getLogFacility().error().write(0, "authenticate() call to engine manager has failed: ", ex.getMessage());
                }
                else
                {
                    ELTSystem.getLogFacility().warning().write(2, "Connection to engine manager has dropped, attempting to reconnect: ", ex.getMessage());
                }
            }
        }

        return 0;
    }

    /**
     * Defaults, the connection list, fault-tolerance cluster data and the persistence resource
     * name are all read from the local copy.
     */
    @Override
    public XMLData getDefaults(UserTicket userTicket)
    {
        return configManager.getDefaults(userTicket);
    }

    @Override
    public ELTConnectionName[] getConnectionNameList(UserTicket userTicket)
    {
        return configManager.getConnectionNameList(userTicket);
    }

    @Override
    public String[] getFaultToleranceClusterNameList(UserTicket userTicket)
    {
        return configManager.getFaultToleranceClusterNameList(userTicket);
    }

    @Override
    public XMLData getFaultToleranceClusterProperties(UserTicket userTicket, String clusterName)
    {
        return configManager.getFaultToleranceClusterProperties(userTicket, clusterName);
    }

    @Override
    public String getFaultToleranceClusterStateResourceName(UserTicket userTicket)
    {
        return configManager.getFaultToleranceClusterStateResourceName(userTicket);
    }

    /**
     * Looks up the cluster for the given proxy name in the cached configuration.
     */
    @Override
    public String getFaultToleranceClusterNameForEngineProxy(UserTicket userTicket, String engineProcessorName)
    {
        return configManager.getFaultToleranceClusterNameForEngineProxy(userTicket, engineProcessorName);
    }

    @Override
    public String getPersistenceResourceName(UserTicket userTicket)
    {
        return configManager.getPersistenceResourceName(userTicket);
    }

    /**
     * Replaces the whole local copy with a fresh remote fetch, using the system ticket for both
     * steps. It runs from connect(), setComponentProperties() and setProperties(). If the fetch
     * fails, the null result is still passed to configManager.setProperties.
     */
    @Override
    public void reinitialize()
    {
        configManager.setProperties(UserTicket.getSystemTicket(), fetchProperties(UserTicket.getSystemTicket()));
    }

    /**
     * Local cache behind every read-only method. It is created at construction and afterwards
     * updated only through this adapter's mirror writes and reinitialize().
     */
    private ELTConfigManager configManager = new ELTConfigManager();

    /**
     * Builds the connection config from the cached properties.
     */
    @Override
    public IELTConnectionConfig getConnectionConfig(UserTicket userTicket,
            ELTConnectionName connectionName)
    {
        return configManager.getConnectionConfig(userTicket, connectionName);
    }

    /**
     * Asks the engine manager for a subscription matching the client connection and filter, and
     * returns the RMI result unconverted. Returns null if the engine manager cannot be reached or
     * both attempts fail.
     */
    @Override
    public ELTFilteredSubscription getFilteredSubscription(ELTConnectionName clientConnection, IELTMessageFilter filter)
    {
        // Logged only when the VERBOSE property is on, and written through logForcedly regardless
        // of the log facility's levels.
        if (VERBOSE)
        {
            logMessage("getFilteredSubscription: connectionName="+clientConnection+"; filter="+filter);
        }
        int retries = 0;
        while (retries < 2)
        {
            try
            {
                if (!isConnected())
                {
                    connect();
                    ++retries;
                }
                // The connection name is converted inside the try block, so it is redone on each
                // attempt; the filter object is passed as given.
                return engineManager.getFilteredSubscription(ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(clientConnection), filter);
            }
            catch (CannotConnectException ex)
            {
                ELTSystem.getLogFacility().error().write(0, "Engine manager is inaccessible during authenticate(): ", ex.getMessage());
                return null;
            }
            catch (RemoteException ex)
            {
                engineManager = null;
                if (++retries > 1)
                {
                    ELTSystem.getLogFacility().error().write(0, "getFilteredSubscriptionTopic() call to engine manager has failed: ", ex.getMessage());
                }
                else
                {
                    ELTSystem.getLogFacility().warning().write(2, "Connection to engine manager has dropped, attempting to reconnect: ", ex.getMessage());
                }
            }
        }

        return null;
    }

    /**
     * Returns every filtered subscription the engine manager holds for the client connection, or
     * null on failure, using the same two-attempt loop.
     */
    @Override
    public ELTFilteredSubscription[] getAllFilteredSubscriptions(ELTConnectionName clientConnection)
    {
        int retries = 0;
        while (retries < 2)
        {
            try
            {
                if (!isConnected())
                {
                    connect();
                    ++retries;
                }
                return engineManager.getAllFilteredSubscriptions(ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(clientConnection));
            }
            catch (CannotConnectException ex)
            {
                ELTSystem.getLogFacility().error().write(0, "Engine manager is inaccessible during authenticate(): ", ex.getMessage());
                return null;
            }
            catch (RemoteException ex)
            {
                engineManager = null;
                if (++retries > 1)
                {
                    ELTSystem.getLogFacility().error().write(0, "getFilteredSubscriptionTopic() call to engine manager has failed: ", ex.getMessage());
                }
                else
                {
                    ELTSystem.getLogFacility().warning().write(2, "Connection to engine manager has dropped, attempting to reconnect: ", ex.getMessage());
                }
            }
        }

        return null;
    }

    /**
     * Production time frames come from the cached configuration.
     */
    @Override
    public ELTTimeFrames getConnectionProdTimeFrames(String connectionId)
    {
        return(this.configManager.getConnectionProdTimeFrames(connectionId));
    }

    /**
     * Checks the cached configuration only.
     */
    @Override
    public boolean isAnyProdTimeSet()
    {
        return(this.configManager.isAnyProdTimeSet());
    }

    /**
     * Maintenance mode is set in configManager only; no remote call is made. A later
     * reinitialize() replaces configManager's properties, and whether this flag survives that
     * depends on ELTConfigManager.
     */
    @Override
    public void setMaintenanceMode(ELTConnectionName connectionName, boolean on, String reason)
    {
        configManager.setMaintenanceMode(connectionName, on, reason);
    }

    /**
     * Reads the flag held by the local configManager.
     */
    @Override
    public boolean isMaintenanceMode(ELTConnectionName connectionName)
    {
        return configManager.isMaintenanceMode(connectionName);
    }

    @Override
    public String getMaintenanceReason(ELTConnectionName connectionName)
    {
        return configManager.getMaintenanceReason(connectionName);
    }

    /**
     * Served from the local copy.
     */
    @Override
    public XMLData getGlobalMessageIdGeneratorConfigData()
    {
        return configManager.getGlobalMessageIdGeneratorConfigData();
    }
    
    /**
     * Starts with a newline and the class name, so each verbose entry begins on its own line under
     * a header naming this adapter.
     */
    private static String logPrefix = "\n"+ELTRmiOutwardEngineManagerAdapter.class.getName()+":\n";
    /**
     * Used only for the VERBOSE trace in getFilteredSubscription. It goes to GlobalSystem rather
     * than ELTSystem's log facility.
     */
    private static final void logMessage(String string)
    {
        GlobalSystem.logForcedly(logPrefix+string);
    }
}
