/*
 * Links the local event broker to peer brokers over RMI. Construction exports this connector and
 * writes its stringified remote reference into the "reference" attribute, where peers look for it.
 * It also reads the time limits and prepares an adapter template stamped with the local broker's
 * name and id. To start a link, connectAdjacentEventBroker(XMLData) resolves the peer connector
 * from that reference and creates a local proxy. It sends the proxy's properties to the peer's
 * remote connectAdjacentEventBroker(String), then builds the outward side from the reply. The
 * remote side creates its own proxy and connects outward to the caller's properties. It registers
 * that proxy with the proxy manager and returns the proxy's properties.
 */
package com.zalrizo.eventsrvc.rmi;

import com.zalrizo.eventsrvc.ESEventBrokerProxy;
import com.zalrizo.eventsrvc.ESEventBrokerProxyManager;
import com.zalrizo.eventsrvc.ESUtils;
import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.eventsrvc.IESEventBrokerConnector;
import com.zalrizo.rmi.RMIInwardAdapterBase;
import com.zalrizo.rmi.RMIInwardAdapterConfigProvider;
import com.zalrizo.rmi.RMIUtilityFunctions;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.xml.XMLData;

import java.rmi.RemoteException;

/**
 * ESRmiEventBrokerConnector has the ability to accept connections
 * from other Event Brokers using RMI as the communication mechanism.
 *
 */
@SuppressWarnings("unchecked")
public class ESRmiEventBrokerConnector extends RMIInwardAdapterBase implements IESEventBrokerConnector, IESRmiEventBrokerConnector {

	private ESEventBrokerProxyManager proxyManager;
        private long timeAllowedToEstablishConnection;
        private long timeAllowedPerConnectionAttempt;
        private XMLData adapterTemplate;
		
	// CONSTRUCTOR

	/**
	 * Constructs the connector.
	 * 
	 * @param properties
	 * @throws CannotConnectException 
	 */
	public ESRmiEventBrokerConnector(ESEventBrokerProxyManager proxyManager, XMLData properties) throws CannotConnectException {
		super(new RMIInwardAdapterConfigProvider(properties));
		// connect() runs before the reference is written, so the published reference is of the
		// connected object.
		connect();
		// findConnector on a peer reads this attribute to reach this connector.
		properties.setAttributeValue("reference", RMIUtilityFunctions.object_to_string(this));
		this.proxyManager = proxyManager;
		timeAllowedToEstablishConnection = properties.getAttributeLongValue("timeAllowedToEstablishConnection");
		timeAllowedPerConnectionAttempt = properties.getAttributeLongValue("timeAllowedPerConnectionAttempt");
		// The template is cloned for every proxy in createProxy; the name and id stamped below
		// travel to peers, and generateProxyName reads "eventBrokerName" from them.
		adapterTemplate = ESUtils.getAdapterTemplate(properties);
		adapterTemplate.setAttributeValue("eventBrokerName", proxyManager.getLocalEventBroker().getName());
		adapterTemplate.setAttributeValue("id", proxyManager.getLocalEventBroker().getId());
	}
	
	// PUBLIC METHODS
	
	/**
	 * Returns the kind of connector.
	 * 
	 * @return java.lang.String the kind of connector.
	 */
	public final String getType(){ return getAdapterKind(); }
	
	public final long getTimeAllowedToEstablishConnection(){ return timeAllowedToEstablishConnection; }
	
	public final long getTimeAllowedPerConnectionAttempt(){ return timeAllowedPerConnectionAttempt; }
	
	/**
	 * Connects to an adjacent Event Broker. The given parameters are used to create a new proxy for the adjacent Event Broker.
	 * Connection is established only when this object is registered simultaneously in RMI registry, means
	 * when this function of IESRmiEventBrokerConnector interface is called remotely.
	 * 
	 * @param properties
	 */
	 public final ESEventBrokerProxy connectAdjacentEventBroker(XMLData properties) {
	 	// Any unexpected exception is logged and null is returned; on success the connected proxy
	 	// is returned to the caller.
	 	try {
		 	// null here has already been logged by findConnector.
		 	IESRmiEventBrokerConnector remoteEbc = findConnector(properties);
		 	if (remoteEbc == null) {
		 		return null;
		 	}
		 	String proxyName = generateProxyName(properties);
		 	// Refuses a second link to a broker that already has a proxy under the same generated
		 	// name.
		 	if (proxyManager.getEventBrokerProxy(proxyName) != null) {
		 		EventService
		 			.getLogFacility()
		 			.error()
		 			.write(
		 				proxyName, " in ", proxyManager.getLocalEventBroker().getName(), " is already connected."
		 			);
		 		return null;
		 	}
		 	// The new proxy already holds an exported inward adapter; its properties are what the
		 	// peer uses to connect back.
		 	ESRmiEventBrokerProxy proxy = createProxy(proxyName);
			XMLData connectionData = proxy.getProperties();
			String connectionDataString = new String();
			try {
				// Remote call into the peer's connector; the peer answers with its own proxy's
				// properties, or "" if it failed.
				connectionDataString = remoteEbc.connectAdjacentEventBroker(connectionData.stringValue());
			}
			catch (Exception e) {
				String name = properties.getAttributeStringValue("name", null);
		  		EventService
	  				.getLogFacility()
	  				.error()
	  				.write(
	  					proxyManager.getLocalEventBroker().getName(), " is unable to connect to ", name, "reason: ", e.getMessage()
	  				);
	  			// Disconnects the proxy so its inward adapter is released when the peer cannot be
	  			// reached.
	  			proxy.disconnect();
	  			return null;
			}
			try {
				// Builds the outward adapter from the peer's reply, which carries the peer's
				// inward reference.
				proxy.connectToAdjacentEventBroker(XMLData.valueOf(connectionDataString));
			}
			catch (Exception e) {
		  		EventService
		  			.getLogFacility()
		  			.error()
		  			.write(
		  				proxyName, " in ", proxyManager.getLocalEventBroker().getName(), " is unable to connect ", "reason: ",
		  				e.getMessage()
		  			);
		  		proxy = null;
			}
	        return proxy;
	 	}
	 	catch (Exception e) {
			EventService
				.getLogFacility()
				.error()
				.write(e); 		
	 	}
	 	return null;
	}
	  
	 /**
	  * This function is called remotely from connectAdjacentEventBroker function above.
	  * 
	  * @param propertiesString
	  * @return
	  */
	public final String connectAdjacentEventBroker(String propertiesString) throws RemoteException {
		// Called remotely by a peer; it returns "" when any step throws, after logging a warning.
		String result = "";
		try { 
			XMLData properties = XMLData.valueOf(propertiesString);
			String proxyName = generateProxyName(properties);
			ESEventBrokerProxy proxy = proxyManager.getEventBrokerProxy(proxyName);
	
			if (proxy == null) {
				EventService.getLogFacility().info().write(proxyName," is establishing a new connection on ", proxyManager.getLocalEventBroker().getName());
			}
			else {
				// A same-named proxy of another kind is not replaced: the exception is caught
				// below and "" is returned.
				if (!(proxy instanceof ESRmiEventBrokerProxy)) {
					throw new IllegalStateException("There is a non-RMI proxy already registered using the name " + proxyName);
				}
				EventService.getLogFacility().warning().write(proxy.getName(),"'s connection is being re-established on ",proxyManager.getLocalEventBroker().getName(), " removing prev ", proxy.getKind(), " adapter");
				// The old RMI proxy is removed so the re-established link replaces it instead of
				// duplicating it.
				proxyManager.removeAdjacentEventBroker(proxy);
			}
			ESRmiEventBrokerProxy rmiProxy = createProxy(proxyName);
                        // The caller's properties carry the caller's inward reference, so this
                        // gives the new proxy its outward adapter.
                        rmiProxy.connectToAdjacentEventBroker(properties);
                        // The reply holds this proxy's own inward reference, which the caller
                        // needs to build its outward side.
                        result = rmiProxy.getProperties().stringValue();
                        // The proxy is registered only after both adapters exist; on an earlier
                        // failure it is never registered.
                        proxyManager.addAdjacentEventBrokerProxy(rmiProxy);
		}
		catch (Exception e) {
			EventService.getLogFacility().warning().write(e);
		}
		return result;
	}
		
	// PRIVATE METHODS

	private final ESRmiEventBrokerProxy createProxy(String proxyName) {
		// Cloning keeps the shared template unchanged, because the inward adapter writes its
		// "reference" into the proxy's copy.
		XMLData connectionProperties = adapterTemplate.clone();
		return new ESRmiEventBrokerProxy(proxyName, proxyManager.getLocalEventBroker(), connectionProperties);
	}
	private final String generateProxyName(XMLData xmlData) {
		// Prefers "eventBrokerName" and falls back to "name".
		String ebName = xmlData.getAttributeStringValue(
	         				"eventBrokerName", xmlData.getAttributeStringValue("name", null));
		return proxyManager.generateEventBrokerProxyName(ebName);		
	}
	private final IESRmiEventBrokerConnector findConnector(XMLData dataObj) {
		String name = dataObj.getAttributeStringValue("name", "");
		// Picks, from the peer's data, the connector entry whose kind matches this connector's
		// type.
		XMLData properties = ESUtils.getAppropriateConnector(dataObj, getType());
		IESRmiEventBrokerConnector remoteEbc = null; 
		try {
			// A missing reference, a missing connector entry or a failed cast all end in the catch
			// below, which logs and returns null.
			if (properties.isAttributeDefined("reference")) {
				remoteEbc = (IESRmiEventBrokerConnector)RMIUtilityFunctions.string_to_object(properties.getAttributeStringValue("reference"));
		  	}
		  	else {
		  		throw new IllegalStateException("Reference atriburte was not defined in properties.");
		  	}
		}
		catch (Exception e) {
			String connectorType = dataObj.getAttributeStringValue("name");
	  		EventService
		  		.getLogFacility()
		  		.error()
		  		.write("ESRMIEventBrokerConector in ", proxyManager.getLocalEventBroker().getName(), 
		  				" was not been initialize on ", name, e);
	  		return null;
		}
		return remoteEbc;
	}
	
	
}
