/*
 * Serves incoming RMI calls by forwarding each one to an ELTEngineManager and translating values
 * in both directions. Property strings that arrive over RMI become XMLData through
 * RMIUtilityFunctions.convertXMLDataToJava, and XMLData results go back through
 * convertXMLDataToRMI. Connection names and messages are converted with
 * ELTRmiEngineUtilityFunctions. Construction names the config provider, stores the manager and
 * then calls connect() from the base class. Most forwarding methods log a failure to the ELTSystem
 * error log and rethrow it as a RemoteException, but the two subscription methods pass exceptions
 * through untouched.
 */
package com.zalrizo.eltrader.engine.rmi;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTEngineManager;
import com.zalrizo.eltrader.engine.ELTFilteredSubscription;
import com.zalrizo.eltrader.message.ELTAdminMessage;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.filter.IELTMessageFilter;
import com.zalrizo.rmi.RMIInwardAdapterBase;
import com.zalrizo.rmi.RMIInwardAdapterConfigProvider;
import com.zalrizo.rmi.RMIUtilityFunctions;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.rmi.RemoteException;

/**
 * Service RMI inward requests, and forward them to the ELTEngineManager.
 */
public class ELTRmiInwardEngineManagerAdapter extends RMIInwardAdapterBase implements IELTRmiEngineManager
{
	/**
	 * Read once, when the class loads, from the system property named after this class plus
	 * ".VERBOSE". Boolean.getBoolean gives true only when that property equals "true", ignoring
	 * case. The field is public and not final, so callers can also switch it at runtime. Only
	 * getFilteredSubscription checks it.
	 */
	public static boolean VERBOSE = Boolean.getBoolean (ELTRmiInwardEngineManagerAdapter.class.getName () + ".VERBOSE");
	
	/**
	 * Who we'll forward to
	 */
	private final ELTEngineManager engineManager;

	// ==============================================
	public ELTRmiInwardEngineManagerAdapter (ELTEngineManager engineManager, String adapterName, RMIInwardAdapterConfigProvider inwardConfigProvider) throws CannotConnectException
	{
		super (inwardConfigProvider);
		// super runs before this line, so anything the base constructor reads from the provider
		// sees the name the provider held before. The adapter name is only applied afterwards.
		inwardConfigProvider.setAdapterName (adapterName);

		// Assigned before connect() so that the forwarding target is already set once the adapter
		// is connected.
		this.engineManager = engineManager;
		// A CannotConnectException from connect() propagates out of the constructor, so no adapter
		// object is returned.
		connect ();
	}

	/**
	 * For convenience, adapterName is defaulted to that of the inwardConfigProvider
	 */
	public ELTRmiInwardEngineManagerAdapter (ELTEngineManager engineManager, RMIInwardAdapterConfigProvider inwardConfigProvider) throws CannotConnectException
	{
		// Passes the provider's own current name back in, so setAdapterName rewrites the same
		// value.
		this (engineManager, inwardConfigProvider.getAdapterName (), inwardConfigProvider);
	}
	
	public ELTRmiInwardEngineManagerAdapter (ELTEngineManager engineManager, String adapterName, XMLData properties) throws CannotConnectException
	{
		// Wraps raw XMLData properties in a fresh config provider and then takes the main
		// constructor path.
		this (engineManager, adapterName, new RMIInwardAdapterConfigProvider (properties));
	}
		
	/**
	 * @see IELTRmiEngineManager#registerComponent(UserTicket, String, String, String)
	 */
	public final void registerComponent (UserTicket ticket, String componentType, String componentName, String componentProperties) throws RemoteException
	{
		try
		{
			// The XML string sent by the client is converted to XMLData before the manager sees
			// it.
			engineManager.registerComponent (ticket, componentType, componentName, RMIUtilityFunctions.convertXMLDataToJava (componentProperties));
			
		}catch (RuntimeException e)
		{
			// Unlike the other forwarding methods, unchecked exceptions here are rethrown
			// unchanged and are not logged. Only checked exceptions reach the wrapping branch
			// below.
			throw e;
		}catch (Exception e)
		{
			ELTSystem.getLogFacility ().error ().write (0, e);
			// The RemoteException message is the string form of the original exception, and the
			// original is kept as the cause so the client still receives it.
			throw new RemoteException (UtilityFunctions.objectToString (e), e);
		}
	}
	
	/**
	 * @see IELTRmiEngineManager#unregisterComponent(UserTicket, String, String, String)
	 */
	public final void unregisterComponent (UserTicket ticket, String componentType, String componentName, String componentProperties) throws RemoteException
	{
		try
		{
			// Any exception, checked or unchecked, including one from the XML conversion itself,
			// is logged and wrapped below.
			engineManager.unregisterComponent (ticket, componentType, componentName, RMIUtilityFunctions.convertXMLDataToJava (componentProperties));
			
		}catch (Exception e)
		{
			ELTSystem.getLogFacility ().error ().write (0, e);
			throw new RemoteException (UtilityFunctions.objectToString (e), e);
		}
	}

	/**
	 * @see IELTRmiEngineManager#getComponentProperties(UserTicket, String, String)
	 */
	public final String getComponentProperties (UserTicket ticket, String componentType, String componentName) throws RemoteException
	{
		try
		{
			// The manager returns XMLData, which is converted to its RMI string form for the
			// caller.
			return RMIUtilityFunctions.convertXMLDataToRMI (engineManager.getComponentProperties (ticket, componentType, componentName));
			
		}catch (Exception e)
		{
			ELTSystem.getLogFacility ().error ().write (0, e);
			throw new RemoteException (UtilityFunctions.objectToString (e), e);
		}
	}

	/**
	 * @see IELTRmiEngineManager#setComponentProperties(UserTicket, String, String, String)
	 */
	public final void setComponentProperties (UserTicket ticket, String componentType, String componentName, String componentProperties)
		throws RemoteException
	{
		try
		{
			// Same conversion path as registerComponent, but a runtime failure is wrapped instead
			// of rethrown bare.
			engineManager.setComponentProperties (ticket, componentType, componentName, RMIUtilityFunctions.convertXMLDataToJava (componentProperties));
		
		}catch (Exception e)
		{
			ELTSystem.getLogFacility ().error ().write (0, e);
			throw new RemoteException (UtilityFunctions.objectToString (e), e);
		}
	}



	/**
	 * @see IELTRmiEngineManager#setProperties(UserTicket, String)
	 */
	public final void setProperties (UserTicket ticket, String properties) throws RemoteException
	{
		try
		{
			// Applies manager-wide properties, with no component or engine name involved.
			engineManager.setProperties (ticket, RMIUtilityFunctions.convertXMLDataToJava (properties));
			
		}catch (Exception e)
		{
			ELTSystem.getLogFacility ().error ().write (0, e);
			throw new RemoteException (UtilityFunctions.objectToString (e), e);
		}
	}

	/**
	 * @see IELTRmiEngineManager#getProperties(UserTicket)
	 */
	public final String getProperties (UserTicket ticket) throws RemoteException
	{
		try
		{
			// No conversion step here, because the manager already offers a method that returns
			// the RMI string form.
			return engineManager.getPropertiesForRMI (ticket);
			
		}catch (Exception e)
		{
			ELTSystem.getLogFacility ().error ().write (0, e);
			throw new RemoteException (UtilityFunctions.objectToString (e), e);
		}
	}
	
	/**
	 * @see IELTRmiEngineManager#getDefaultConnectionProperties(UserTicket, String)
	 */
	public final String getDefaultConnectionProperties (UserTicket ticket, String applicationName) throws RemoteException
	{
		try
		{
			// Looks up the defaults by application name and converts the resulting XMLData for
			// RMI.
			return RMIUtilityFunctions.convertXMLDataToRMI (engineManager.getDefaultConnectionProperties (ticket, applicationName));
			
		}catch (Exception e)
		{
			ELTSystem.getLogFacility ().error ().write (0, e);
			throw new RemoteException (UtilityFunctions.objectToString (e), e);
		}
	}

	/**
	 * @see IELTRmiEngineManager#getConnectionProperties(UserTicket, ELTRmiConnectionName)
	 */
	public final String getConnectionProperties (UserTicket ticket, ELTRmiConnectionName connectionName) throws RemoteException
	{
		try
		{
			// The RMI connection-name type is converted to the manager's own connection-name type
			// before the lookup.
			return RMIUtilityFunctions.convertXMLDataToRMI (engineManager.getConnectionProperties (ticket, ELTRmiEngineUtilityFunctions.convertConnectionNameToJava (connectionName)));
			
		}catch (Exception e)
		{
			ELTSystem.getLogFacility ().error ().write (0, e);
			throw new RemoteException (UtilityFunctions.objectToString (e), e);
		}
	}

	/**
	 * @see IELTRmiEngineManager#getMultipleConnectionProperties(UserTicket, ELTRmiConnectionName[])
	 */
	public final String[] getMultipleConnectionProperties (UserTicket ticket, ELTRmiConnectionName[] connectionNames) throws RemoteException
	{
		try
		{
			// The whole name array is converted in one call, and the overload used on the result
			// yields the String[] this method returns.
			return RMIUtilityFunctions.convertXMLDataToRMI (engineManager.getMultipleConnectionProperties (ticket, ELTRmiEngineUtilityFunctions.convertConnectionNamesToJava (connectionNames)));
		
		}catch (Exception e)
		{
			ELTSystem.getLogFacility ().error ().write (0, e);
			throw new RemoteException (UtilityFunctions.objectToString (e), e);
		}
	}

	/**
	 * @see IELTRmiEngineManager#setConnectionProperties(UserTicket, ELTRmiConnectionName, String)
	 */
	public final void setConnectionProperties (UserTicket ticket, ELTRmiConnectionName connectionName, String properties) throws RemoteException
	{
		try
		{
			// Both arguments are converted, the connection name first and then the properties. A
			// failure in either one is wrapped like a failure in the manager call.
			engineManager.setConnectionProperties (ticket, ELTRmiEngineUtilityFunctions.convertConnectionNameToJava (connectionName), RMIUtilityFunctions.convertXMLDataToJava (properties));
			
		}catch (Exception e)
		{
			ELTSystem.getLogFacility ().error ().write (0, e);
			throw new RemoteException (UtilityFunctions.objectToString (e), e);
		}
	}


	/**
	 * @see IELTRmiEngineManager#getEngineNameList(UserTicket)
	 */
	public final String[] getEngineNameList (UserTicket ticket) throws RemoteException
	{
		try
		{
			// The manager's array is returned as is, without per-element conversion.
			return engineManager.getEngineNameList (ticket);
		}catch (Exception e)
		{
			ELTSystem.getLogFacility ().error ().write (0, e);
			throw new RemoteException (UtilityFunctions.objectToString (e), e);
		}
	}
	
	/**
	 * @see IELTRmiEngineManager#addEngineName(UserTicket, String, String)
	 */
	public final void addEngineName (UserTicket ticket, String engineName, String engineProperties) throws RemoteException
	{
		try
		{
			// Adds an engine name together with its initial properties, converted from the
			// client's XML string.
			engineManager.addEngineName (ticket, engineName, RMIUtilityFunctions.convertXMLDataToJava (engineProperties));
			
		}catch (Exception e)
		{
			ELTSystem.getLogFacility ().error ().write (0, e);
			throw new RemoteException (UtilityFunctions.objectToString (e), e);
		}
	}
	
	/**
	 * @see IELTRmiEngineManager#removeEngineName(UserTicket, String)
	 */
	public final void removeEngineName (UserTicket ticket, String engineName) throws RemoteException
	{
		try
		{
			// Takes only the name, so nothing is converted before forwarding.
			engineManager.removeEngineName (ticket, engineName);
			
		}catch (Exception e)
		{
			ELTSystem.getLogFacility ().error ().write (0, e);
			throw new RemoteException (UtilityFunctions.objectToString (e), e);
		}
	}
	
	/**
	 * @see IELTRmiEngineManager#setEngineProperties(UserTicket, String, String)
	 */
	public final void setEngineProperties (UserTicket ticket, String engineName, String properties) throws RemoteException
	{
		try
		{
			// Replaces the named engine's properties; the XML string is converted before
			// forwarding.
			engineManager.setEngineProperties (ticket, engineName, RMIUtilityFunctions.convertXMLDataToJava (properties));
		}catch (Exception e)
		{
			ELTSystem.getLogFacility ().error ().write (0, e);
			throw new RemoteException (UtilityFunctions.objectToString (e), e);
		}
	}
	/**
	 * @see IELTRmiEngineManager#getEngineProperties(UserTicket, String)
	 */
	public final String getEngineProperties (UserTicket ticket, String engineName) throws RemoteException
	{
		try
		{
			// The engine's XMLData result is converted to its RMI string form.
			return RMIUtilityFunctions.convertXMLDataToRMI (engineManager.getEngineProperties (ticket, engineName));
		}catch (Exception e)
		{
			ELTSystem.getLogFacility ().error ().write (0, e);
			throw new RemoteException (UtilityFunctions.objectToString (e), e);
		}
	}

	/**
	 * @see IELTRmiEngineManager#addConnectionName(UserTicket, ELTRmiConnectionName, String)
	 */
	public final void addConnectionName (UserTicket ticket, ELTRmiConnectionName connectionName, String properties) throws RemoteException
	{
		try
		{
			// Connection names are added under the converted name, with the properties converted
			// as well.
			engineManager.addConnectionName (ticket, ELTRmiEngineUtilityFunctions.convertConnectionNameToJava (connectionName), RMIUtilityFunctions.convertXMLDataToJava (properties));
			
		}catch (Exception e)
		{
			ELTSystem.getLogFacility ().error ().write (0, e);
			throw new RemoteException (UtilityFunctions.objectToString (e), e);
		}
	}

	/**
	 * @see IELTRmiEngineManager#removeConnectionName(UserTicket, ELTRmiConnectionName)
	 */
	public final void removeConnectionName (UserTicket ticket, ELTRmiConnectionName connectionName) throws RemoteException
	{
		try
		{
			// Only the connection name needs converting for removal.
			engineManager.removeConnectionName (ticket, ELTRmiEngineUtilityFunctions.convertConnectionNameToJava (connectionName));
			
		}catch (Exception e)
		{
			ELTSystem.getLogFacility ().error ().write (0, e);
			throw new RemoteException (UtilityFunctions.objectToString (e), e);
		}
	}

	/**
	 * @see IELTRmiEngineManager#getEngineProxyNameList(UserTicket)
	 */
	public final String[] getEngineProxyNameList (UserTicket ticket) throws RemoteException
	{
		try
		{
			// Proxy names are returned unconverted, in the same way as getEngineNameList.
			return engineManager.getEngineProxyNameList (ticket);
		}catch (Exception e)
		{
			ELTSystem.getLogFacility ().error ().write (0, e);
			throw new RemoteException (UtilityFunctions.objectToString (e), e);
		}
	}
	
	/**
	 * @see IELTRmiEngineManager#addEngineProxyName(UserTicket, String, String)
	 */
	public final void addEngineProxyName (UserTicket ticket, String engineProxyName, String engineProxyProperties) throws RemoteException
	{
		try
		{
			// Proxy properties arrive as an XML string and are converted before forwarding.
			engineManager.addEngineProxyName (ticket, engineProxyName, RMIUtilityFunctions.convertXMLDataToJava (engineProxyProperties));
			
		}catch (Exception e)
		{
			ELTSystem.getLogFacility ().error ().write (0, e);
			throw new RemoteException (UtilityFunctions.objectToString (e), e);
		}
	}
	
	/**
	 * @see IELTRmiEngineManager#removeEngineProxyName(UserTicket, String)
	 */
	public final void removeEngineProxyName (UserTicket ticket, String engineProxyName) throws RemoteException
	{
		try
		{
			// Takes only the proxy name, so nothing is converted before forwarding.
			engineManager.removeEngineProxyName (ticket, engineProxyName);
			
		}catch (Exception e)
		{
			ELTSystem.getLogFacility ().error ().write (0, e);
			throw new RemoteException (UtilityFunctions.objectToString (e), e);
		}
	}
	
	/**
	 * @see IELTRmiEngineManager#setEngineProxyProperties(UserTicket, String, String)
	 */
	public final void setEngineProxyProperties (UserTicket ticket, String engineProxyName, String properties) throws RemoteException
	{
		try
		{
			// Replaces the named proxy's properties after converting the XML string.
			engineManager.setEngineProxyProperties (ticket, engineProxyName, RMIUtilityFunctions.convertXMLDataToJava (properties));
			
		}catch (Exception e)
		{
			ELTSystem.getLogFacility ().error ().write (0, e);
			throw new RemoteException (UtilityFunctions.objectToString (e), e);
		}
	}
	
	/**
	 * @see IELTRmiEngineManager#getEngineProxyProperties(UserTicket, String)
	 */
	public final String getEngineProxyProperties (UserTicket ticket, String engineProxyName) throws RemoteException
	{
		try
		{
			// The proxy's XMLData result is converted to its RMI string form.
			return RMIUtilityFunctions.convertXMLDataToRMI (engineManager.getEngineProxyProperties (ticket, engineProxyName));
			
		}catch (Exception e)
		{
			ELTSystem.getLogFacility ().error ().write (0, e);
			throw new RemoteException (UtilityFunctions.objectToString (e), e);
		}
	}
	
	/**
	 * @see IELTRmiEngineManager#authenticate(UserTicket, ELTMessage)
	 */
	public final int authenticate (UserTicket ticket, ELTMessage authenticateMessage) throws RemoteException
	{
		try
		{
			// The converted message is cast to ELTAdminMessage. If it is any other message type,
			// the ClassCastException is caught below and reaches the client as a RemoteException.
			// The manager's int result is returned unchanged.
			return engineManager.authenticate (ticket, (ELTAdminMessage)ELTRmiEngineUtilityFunctions.convertMessageToJava (authenticateMessage));
			
		}catch (Exception e)
		{
			ELTSystem.getLogFacility ().error ().write (0, e);
			throw new RemoteException (UtilityFunctions.objectToString (e), e);
		}
	}
	
	/**
	 * Has no try/catch, so exceptions from the conversion or the manager reach the caller as
	 * thrown, without logging or wrapping. The filter is forwarded without conversion.
	 */
	public ELTFilteredSubscription getFilteredSubscription (ELTRmiConnectionName connectionName, IELTMessageFilter messageFilter) throws RemoteException
	{
		// The log string is only built when VERBOSE is on, so there is no concatenation cost
		// otherwise.
		if (VERBOSE)
			logForcedMessage ("getFilteredSubscription: connectionName=" + connectionName + "; filter=" + messageFilter);
		return engineManager.getFilteredSubscription (ELTRmiEngineUtilityFunctions.convertConnectionNameToJava (connectionName), messageFilter);
	}

	/**
	 * Same pass-through error handling as getFilteredSubscription, but with no verbose logging.
	 */
	public ELTFilteredSubscription[] getAllFilteredSubscriptions (ELTRmiConnectionName connectionName) throws RemoteException
	{
		return engineManager.getAllFilteredSubscriptions (ELTRmiEngineUtilityFunctions.convertConnectionNameToJava (connectionName));
	}

	/**
	 * Starts with a newline and the class name on its own line, so each forced message begins on a
	 * fresh line under a header naming this adapter.
	 */
	private static String logPrefix = "\n" + ELTRmiInwardEngineManagerAdapter.class.getName () + ":\n";
	private static final void logForcedMessage (String s)
	{
		// Every message sent through here carries logPrefix, so these lines can be picked out in
		// the shared log.
		GlobalSystem.logForcedly (logPrefix + s);
	}

}
