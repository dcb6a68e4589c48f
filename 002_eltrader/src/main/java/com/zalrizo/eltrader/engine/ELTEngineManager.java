/*
 * Runs the engine manager component: it loads XML configuration, merges it, stores it in an
 * ELTConfigManager and answers configuration queries by delegating to that store. Construction
 * prepares the configuration, starts the event broker network when no topic connection exists,
 * builds the engine proxy assistant, registers inward adapters and an optional authenticator, and
 * then triggers recovery. A reload command runs the same preparation again, merging the new data
 * against the running configuration so that running proxies, engines in use and connections
 * outside maintenance keep their current settings. Per-connection maintenance flags live in a map,
 * are written into each connection's properties and survive a reload only while set and still
 * configured. A string form of the whole configuration is cached for RMI callers and rebuilt when
 * properties or maintenance flags change.
 */
package com.zalrizo.eltrader.engine;

import com.zalrizo.directory.SimpleDirectoryAccess;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.cmd.ELTCmdConvertFromQuickFix;
import com.zalrizo.eltrader.engine.cmd.ELTCmdGroupHandler;
import com.zalrizo.eltrader.engine.cmd.ELTCmdMaintenance;
import com.zalrizo.eltrader.engine.cmd.ELTCmdSelfRegistrar;
import com.zalrizo.eltrader.engine.util.ELTTimeFrames;
import com.zalrizo.eltrader.message.ELTAdminMessage;
import com.zalrizo.eltrader.message.ELTAuthenticationAdapter;
import com.zalrizo.eltrader.message.filter.IELTMessageFilter;
import com.zalrizo.recovery.RecoverySystem;
import com.zalrizo.rmi.RMIUtilityFunctions;
import com.zalrizo.util.ArrayUtilityFunctions;
import com.zalrizo.util.CmdArgParser;
import com.zalrizo.util.CmdInterpreter;
import com.zalrizo.util.ComponentManagerBase;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.IUninitializer;
import com.zalrizo.util.PrimeNumbers;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.AttrsIterator;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDataPathElement;

import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.JMSException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Most interface methods below pass straight to configManager. The methods that mix in other state
 * are the maintenance flags, the proxy change notifications, the RMI cache and authentication.
 */
public class ELTEngineManager extends ComponentManagerBase implements IELTEngineManager {

	/**
	 * Created lazily by the first prepareConfigData call, so it stays null until the constructor
	 * reaches that point. Every delegating method depends on construction having got that far.
	 */
	private ELTConfigManager configManager;
	
	/** responsible for orchstraion of ELTAssistantForEngineProxies instance(s)
	 * <p>Responsible for controlling hierarchy of the ELTEngineManager</p>.
	 */
	protected ELTAssistantForEngineProxies engineProxyAssistant_;

	/** reference to the authenticator object
	 */
	protected ELTAuthenticationAdapter authenticator_;
	
	/** registered inward adapter objects indexed by name (kind) of object middleware associated with the inward.
	 * <p>(usually) such inward adapter object expose engine manager logic to external layers.</p>
	 */
	protected Map<String, Object> inwardAdapters_;
    
	/** engine manager name
	 */
	protected String name_;

	/** flag telling we have dynamically created
	 * event brocker client network
	 */
	protected boolean dynamicEventBrokerNetwork_;

	/**
	 * Configuration string returned to RMI callers without locking. Volatile makes the latest
	 * string written by refreshCachedProperties visible to other threads. In this class only
	 * setProperties, applyMaintenanceInfo and reinitialize rebuild it.
	 */
	private volatile String cachedProperties;
    /**
     * Created together with the manager. getFilteredSubscription and getAllFilteredSubscriptions
     * only delegate to it.
     */
    private ELTFilteredSubscriptionManager filteredSubscriptionManager=new ELTFilteredSubscriptionManager();
    
    /**
     * Shared immutable answer for any connection without an entry: not in maintenance, with an
     * empty reason.
     */
    private final static MaintenanceInfo defaultMaintenanceInfo = new MaintenanceInfo(false, "");
    
    
    /**
     * Maintenance state keyed by the plain connection name string. prepareConfigData drops entries
     * whose mode is off or whose connection is no longer configured.
     */
    protected Map<String, MaintenanceInfo> connMaintenanceInfos_ = new HashMap<String, MaintenanceInfo>();
    
    
    /** constructor
     * 
     * @param  data contains the <code>configData</code> object describing configuration of the engine manager 
     */
    public ELTEngineManager(final XMLData data) {
    	
    	// Looks only for a direct EngineManager part. When it exists, the reload command is bound
    	// to that element, so each later reload reads the same element again.
    	XMLData configData = data.getDocumentPart(new XMLDataPathElement("EngineManager"));
    	if (configData != null) {
    		ReloadConfigDataCmdHandler cmdHandler = new ReloadConfigDataCmdHandler(configData);
    	    cmdHandler.registerInGroupHandler(ELTCmdGroupHandler.getDefaultInstance());
    	} else {
    		// No EngineManager part was found, so the whole argument is treated as the engine
    		// manager element and no reload command is registered here.
    		configData = data;
    	}
    	
    	// Must be set before initialization, because the name is passed to the event broker setup
    	// and to each inward adapter. It falls back to "EngineManager" when the attribute is
    	// absent.
    	name_ = configData.getAttributeStringValue("name", "EngineManager");
    	initializeFromData(configData);
    }
    
    public final void reloadConfigData(final XMLData configData) {
    	// The merged configuration must be stored before the assistant reinitializes, so the
    	// proxies pick up the new lists and not the old ones.
    	prepareConfigData(configData);
    	engineProxyAssistant_.reinitialize();
    }


    /**
     * Enables or dsiables maintenance mode for connection. 
     */
	public final void setMaintenanceMode(final ELTConnectionName connectionName, final boolean maintenanceMode,
    										  final String reason) {
		// Only a name that matches a configured connection is acted on. An unknown name is ignored
		// without error and creates no map entry.
		final ELTConnectionName[] names = configManager.getConnectionNameList(UserTicket.getSystemTicket());
		for (ELTConnectionName name: names) {
			if (name.equals(connectionName)) {
				// Keyed by getName(), the same key that getMaintenanceInfo and the reload pruning
				// use. A later call for the same connection replaces the earlier entry.
				connMaintenanceInfos_.put(connectionName.getName(),
											new MaintenanceInfo(maintenanceMode, reason));
				// The loop stops at the first match, so the flag is applied to one connection
				// only.
				applyMaintenanceInfo(name);
				break;
			}
		}
	}

	public boolean isMaintenanceMode(final ELTConnectionName connectionName) {
		// A connection without an entry reports false through the shared default.
		return getMaintenanceInfo(connectionName.getName()).isMaintenanceMode();
	}

	public String getMaintenanceReason(final ELTConnectionName connectionName) {
		// A connection without an entry reports an empty string, never null.
		return getMaintenanceInfo(connectionName.getName()).getMaintenanceReason();
	}

	public XMLData getGlobalMessageIdGeneratorConfigData() {		
		return configManager.getGlobalMessageIdGeneratorConfigData();
	}
	
	/**
	 * Writes the current flag and reason as the attributes inMaintenanceMode and maintenanceReason
	 * on the connection's properties, then rebuilds the RMI string so remote callers see the
	 * change.
	 */
	private void applyMaintenanceInfo(ELTConnectionName connName) {
		final XMLData connectionProperties = configManager.getConnectionProperties(UserTicket.getSystemTicket(),
																					connName);
		final MaintenanceInfo maintenanceInfo = getMaintenanceInfo(connName.getName());
		connectionProperties.setAttributeValue("inMaintenanceMode", maintenanceInfo.isMaintenanceMode());
		connectionProperties.setAttributeValue("maintenanceReason", maintenanceInfo.getMaintenanceReason());
		refreshCachedProperties();
	}

	/**
	 * Never returns null. Missing entries map to defaultMaintenanceInfo.
	 */
	protected final MaintenanceInfo getMaintenanceInfo(final String connectionNameString) {
		final MaintenanceInfo info = connMaintenanceInfos_.get(connectionNameString);
		return info == null ? defaultMaintenanceInfo : info;
	}

	public final void reloadMetadata() {
		// Passes straight to the assistant's proxy controller, which broadcasts the request to the
		// proxies.
		engineProxyAssistant_.proxyController_.broadcastReloadMetadata();
	}

	/** initialize the engine manager and per propagation down the hierarchy
	 * 
	 * @param  data contains the <code>configData</code> object describing configuration of the engine manager
	 */
	private final void initializeFromData(final XMLData data) {
		// Must come first: it creates configManager, and the event broker setup and the proxy
		// count below both read from it.
		prepareConfigData(data);

	    // The broker network is started only when no topic connection exists yet. The flag it
	    // returns is kept in dynamicEventBrokerNetwork_.
	    if (null == ELTSystem.getTopicConnection()) {
	        dynamicEventBrokerNetwork_ = ELTSystem.initializeEventBroker(
	            						GlobalSystem.getBootstrapConfigData().getDocumentPart("ELTSystem", false),
	            						name_,
	            						configManager.getProperties(UserTicket.getSystemTicket())
	            										.getDocumentPart("EngineProxyList"));
	        GlobalSystem.completeJMSInitialization();
	    }
	    
		//initialize ELTEngineproxy assistant sized by the number of configured engine proxies
		int engProxyCnt = configManager.getEngineProxyNameList(UserTicket.getSystemTicket()).length;
		
	    try {
			// The assistant's size argument is the nearest greater prime of the configured proxy
			// count. A JMS failure here is logged and rethrown, which aborts construction.
			engineProxyAssistant_ = new ELTAssistantForEngineProxies(
				PrimeNumbers.getNearestGreaterPrime(engProxyCnt), this);
		} catch (final JMSException e) {
			ELTSystem.getLogFacility().error().write(e);
			
	        throw new IllegalStateException(e);//it is fatal
		}
	    
		// Registered with the base component manager under the kind "ELTEngineProxy".
		registerAssistant("ELTEngineProxy", engineProxyAssistant_);

		//retrieve a list of names of MA's / inward classes
		//if there are more than one type
	    //register each type name as inward
		final XMLData compartmentCfgData =
			configManager.getProperties(UserTicket.getSystemTicket()).getDocumentPart("EngineManager", false);
		// The InwardAdapterList is read from the stored configuration, not from the constructor
		// argument, and it is null-safe when the EngineManager part is missing.
		XMLData inwAdapCfgData =
			(null == compartmentCfgData)?
				null :
				compartmentCfgData.getDocumentPart("InwardAdapterList", false);
	    		    		
	    if (inwAdapCfgData != null) {
	    	final ISizedIterator it = inwAdapCfgData.getDocumentPartsByTagName("InwardAdapter");
	    	
	    	// Each InwardAdapter element is registered in document order. A kind that is already
	    	// registered is skipped inside registerInwardAdapter.
	    	for (XMLData inwardCfgData; it.hasNext();) {
			    inwardCfgData = (XMLData)it.next();
			    registerInwardAdapter(inwardCfgData);
	    	}
	    	
	    	// The map is created on the first registerInwardAdapter call, even when that adapter
	    	// fails to build. It is therefore still null only when the list held no InwardAdapter
	    	// element, and the default kind is then registered.
	    	if (inwardAdapters_ == null) {
			    registerInwardAdapter(null);
	    	}
	    	
	    } else {
		    // no inward adapter list configured: decide by the number of engine proxies
		    if (engProxyCnt > 0) {
			    // Without a configured list, two or more proxies always get an adapter of the
			    // default middleware kind. Zero proxies get none.
			    if (engProxyCnt > 1) {
			    	registerInwardAdapter(null);//register MA / inward of the default type
			    } else if (engProxyCnt == 1
			    		&& GlobalSystem.getBootstrapConfigData().getDocumentPart("EngineProxy") == null) {
					    	// With exactly one proxy, the default adapter is added only when the
					    	// bootstrap data has no EngineProxy part.
					    	registerInwardAdapter(null);//register the default only inward
			    }
		    }
	    }
		
	    
		//designate / instantiate a plugin/class to handle authentication messages
		//a descendant of ELTAuthenticationAdapter
		String authImplCLassName =
			configManager.getProperties(UserTicket.getSystemTicket())
				.getAttributeStringValue("authenticatorImplementationClass", null);
	    	    
		// A class that cannot be loaded or built stops startup.
		if (null != authImplCLassName && authImplCLassName.length() > 0) {
		    try {
		    	// The class must have a public no-argument constructor and must be an
		    	// ELTAuthenticationAdapter. A wrong type fails at the cast and lands in the same
		    	// catch.
		    	Class authImplCLass = Class.forName(authImplCLassName);
		    	authenticator_ =
		    		(ELTAuthenticationAdapter)
			    		authImplCLass.getConstructor((Class[])null).newInstance((Object[])null);
		    	ELTSystem.getLogFacility().info()
		    		.write("Initialized authenticator object with type " + authImplCLass.getName());
		    } catch (Exception e) {
		    	ELTSystem.getLogFacility().error().write(e);
		    	ELTSystem.getLogFacility().error()
		    		.write("Could not initialize authenticator object.");
		    	authenticator_ = null;
		    	throw new IllegalStateException(e);//it is fatal
		    }
		}
				
	    // Recovery runs only when a recovery server is configured. It runs after the proxies,
	    // adapters and authenticator are in place.
	    if (null != RecoverySystem.getRecoveryServer()) {
	        try {
	        	RecoverySystem.getRecoveryServer().recover("ELTEngine");
	        } catch (final Throwable t) {//uncaught exception prevents engine from finishing initialization
	            // Any Throwable, including an Error, is only logged, so a failed recovery does not
	            // stop startup.
	            ELTSystem.getLogFacility().error().write(t);
	        }
	    }
	    
	    //register uninitialization hook with the global object
	    GlobalSystem.registerUninitializer(new UnInitializer());
	    
		 // The maintenance and conversion commands are registered last, after the rest of
		 // initialization has succeeded.
		 new ELTCmdMaintenance().registerInGroupHandler(ELTCmdGroupHandler.getDefaultInstance());
		 new ELTCmdConvertFromQuickFix().registerInGroupHandler(ELTCmdGroupHandler.getDefaultInstance());
	}
	
	/**contributes to the work of initializeFromData(),
	 * creates and registers (per its kind) an MA / inward.
	 * 
	 * @param inwAdapCfgData configuration data specific to the MA / inward
	 */
	private final void registerInwardAdapter(final XMLData inwAdapCfgData) {
		// A null configuration, or one without a kind attribute, uses the global default object
		// middleware. For example, a null argument with a default of "RMI" takes the RMI branch
		// below.
		final String obj_type =
			(inwAdapCfgData == null)?
				GlobalSystem.getDefaultObjectMiddleware()
					:
				inwAdapCfgData.getAttributeStringValue("kind", GlobalSystem.getDefaultObjectMiddleware());
		
		// The map is created on the first call, so that call never finds a duplicate. Later calls
		// return early for a kind already present.
		if (inwardAdapters_ == null) {
			inwardAdapters_ = new HashMap<String, Object>(6);
		} else if (inwardAdapters_.containsKey(obj_type)) {
			return;//already registered
		}

		Object obj = null;
		String ma_class_name = null;

		// RMI is the only supported kind. Any other kind is logged and rejected with an
		// IllegalArgumentException, which initializeFromData does not catch, so startup stops.
		if (obj_type.equals("RMI")) {
			ma_class_name = "com.zalrizo.eltrader.engine.rmi.ELTRmiInwardEngineManagerAdapter";
		  	//instantiate a MA
			try {
				// The adapter class must declare a public constructor taking (ELTEngineManager,
				// String, XMLData). It receives this manager, name_ and the merged adapter data.
				Constructor ma_c =
					Class.forName(ma_class_name)
						.getConstructor(new Class[]{ELTEngineManager.class, String.class, XMLData.class});

				XMLData ma_conf_d = createInwardAdapterData(obj_type, inwAdapCfgData);
				obj = ma_c.newInstance(new Object[]{this, name_, ma_conf_d});
				// The adapter is stored only after it is built. Any reflection failure is logged
				// and leaves no entry, so a later call for the same kind will try again.
				inwardAdapters_.put(obj_type, obj);
			} catch (final ClassNotFoundException e1) {
				ELTSystem.getLogFacility().error().write(e1);
			} catch (final NoSuchMethodException e2) {
				ELTSystem.getLogFacility().error().write(e2);
			} catch (final InvocationTargetException e3) {
				ELTSystem.getLogFacility().error().write(e3);
			} catch (final IllegalAccessException e4) {
				ELTSystem.getLogFacility().error().write(e4);
			} catch (final InstantiationException e5) {
				ELTSystem.getLogFacility().error().write(e5);
			} catch (final Exception e) {
				ELTSystem.getLogFacility().error().write(e);
			}
		} else {
			final String errMsg = "'" + obj_type + "' is not supported.";
			ELTSystem.getLogFacility().error().write(0, errMsg);
			throw new IllegalArgumentException(errMsg);
		}
	}
	
    /**
     * Builds the data handed to a new adapter. The base is a copy of the global middleware
     * definition for the kind, or a fresh InwardAdapter element when none exists. A name is
     * ensured, and then the adapter's own configuration is copied into the result.
     */
    private static final XMLData createInwardAdapterData(final String type, final XMLData data) {
    	XMLData adapterData = null;
    	
    	final XMLData mwData = GlobalSystem.getObjectMiddleware(type);
    	if (mwData != null) {
    		// Cloned so that the name and adapter settings below do not change the global
    		// middleware data.
    		adapterData = mwData.clone();
    	} else {
    		adapterData = XMLData.valueOf("<?xml version=\"1.0\"?>\n<InwardAdapter/>");
    		adapterData.setAttributeValue("kind", type);
    	}
    	
    	// "EngineManager" is used only when neither the middleware data nor the fresh element has
    	// a name. The copied adapter data can still supply one afterwards.
    	if (adapterData.getAttributeStringValue("name", null) == null) {
		    adapterData.setAttributeValue("name", "EngineManager");//just in case the name is not present at any level
    	}
    	 
    	if (data != null) {
    		adapterData.copyData(data);
    	}
    	
    	return adapterData;
	}
    
    /**
     * Loads, links and checks the configuration, merges it with the running one on reload, fixes
     * connection ids, stores the result and reapplies maintenance flags. It returns its argument
     * unchanged, and both callers ignore the return value.
     */
    private final XMLData prepareConfigData(XMLData configData) {    	
	    final String cfgDataResourceName =
	        configData.getAttributeStringValue("configDataResource", null);
	    // When configDataResource is set, the real configuration is loaded from that resource, so
	    // a reload re-reads the resource and picks up its changes. Otherwise the element itself is
	    // used.
	    XMLData tmpData =
	    	(cfgDataResourceName != null? new XMLData(cfgDataResourceName) : configData);
	    
	    // A clusterStatePersistenceResource on the given element overrides any value in the loaded
	    // resource.
	    final String stateResourceName = configData.getAttributeStringValue("clusterStatePersistenceResource", null);
	    if (stateResourceName != null) {
		    tmpData.setAttributeValue("clusterStatePersistenceResource", stateResourceName);
	    }

	    // The steps below work on the linked copy in this order: custom parameters are joined into
	    // connections, environment variables are substituted, associated connection lists are
	    // built, and consistency is checked.
	    final XMLData linkedData = ELTConfigManager.includeExternalLinks(tmpData);//join external parts of config data (per their links)
	    
	    ELTConfigManager.combineCustomParamsWithConnections(linkedData);
	    ELTConfigManager.substituteEnvVarsInConnectionAttributes(linkedData);
	    ELTConfigManager.buildAssociatedConnectionLists(linkedData);
	    ELTConfigManager.checkConfigurationConsistency(linkedData);
	    
	    // The first call runs before configManager exists, so the linked data is taken whole.
	    // Later calls merge against what is stored.
	    final XMLData currentConfiguration = configManager != null ? configManager.getProperties(UserTicket.getSystemTicket()) : null;
	    
	    XMLData newConfiguration = new XMLData();
	    
	    if (currentConfiguration == null) {
	    	newConfiguration = linkedData;	
	    } else {
		    // The merged document gets a new root with the same name and every attribute of the
		    // new root. Its children are added one section at a time below.
		    Element rootElem = linkedData.getDocumentRoot();
		    Element elem = newConfiguration.createNewElement(rootElem.getNodeName());
		    newConfiguration.setDocumentRoot(elem);
		    
		    for (final AttrsIterator a = new AttrsIterator(rootElem); a.hasNext();) {
		    	final Attr attr = a.next();
		    	XMLData.setAttributeValueImpl(elem, attr.getNodeName(), attr.getNodeValue());
		    }
		    
		    // FaultToleranceClusterList, MessageLogTable and Defaults are taken from the new data
		    // as they are. Only the proxy, connection and engine lists are merged with the running
		    // configuration.
		    newConfiguration.addData(linkedData.getDocumentPart("FaultToleranceClusterList", false));
		    newConfiguration.addData(mergeEngineProxyLists(currentConfiguration.getDocumentPart("EngineProxyList", false),
		    												linkedData.getDocumentPart("EngineProxyList", false)));
		    newConfiguration.addData(mergeConnectionLists(currentConfiguration.getDocumentPart("ConnectionList", false),
		    											  linkedData.getDocumentPart("ConnectionList", false)));
		    newConfiguration.addData(mergeEngineLists(currentConfiguration.getDocumentPart("EngineList", false),
		    										  linkedData.getDocumentPart("EngineList", false)));
		    newConfiguration.addData(linkedData.getDocumentPart("MessageLogTable", false));
		    newConfiguration.addData(linkedData.getDocumentPart("Defaults", false));
		    
		    String resName = linkedData.getAttributeStringValue("engineManagerPersistenceResource", null);
		    if (resName != null) {
		    	newConfiguration.setAttributeValue("engineManagerPersistenceResource", resName);
		    }
		    resName = linkedData.getAttributeStringValue("clusterStatePersistenceResource", null);
		    if (resName != null) {
		    	newConfiguration.setAttributeValue("clusterStatePersistenceResource", resName);
		    }
		    resName = linkedData.getAttributeStringValue("connectionIdResource", null);
		    if (resName != null) {
		    	newConfiguration.setAttributeValue("connectionIdResource", resName);
		    }
	    }
	    
	    // Ids are settled before the configuration is stored, so the stored copy already carries
	    // the final id of each connection.
	    fixConnectionIds(newConfiguration);
	    	    
	    if (configManager == null) {
			configManager = new ELTConfigManager();
	    }
	    
	    // Replaces the stored configuration and rebuilds the RMI string.
	    setProperties(UserTicket.getSystemTicket(), newConfiguration);
	    
	    final ELTConnectionName[] connNames = configManager.getConnectionNameList(UserTicket.getSystemTicket());
	    final Set<String>	 			conns = new HashSet<String>(connNames.length);
	    
	    for (ELTConnectionName connName: connNames) {
	    	conns.add(connName.getName());
	    }
	    
	    // Keeps only entries that are switched on and whose connection is still configured. For
	    // example, entries {A: on, B: off, C: on} with configured connections {A, B} leave only A.
	    for (final Iterator cmi = connMaintenanceInfos_.entrySet().iterator(); cmi.hasNext();) {
			final Map.Entry entry = (Map.Entry)cmi.next();
			if (((MaintenanceInfo)entry.getValue()).isMaintenanceMode()
					&& conns.contains(entry.getKey())) {
				continue;
			}
			
			cmi.remove();
		}

	    // Applied to every configured connection, including those without an entry. Those get
	    // false and an empty reason, which overwrites attributes left by an earlier setting. Each
	    // call rebuilds the RMI string once.
	    for (ELTConnectionName connName: connNames) {
	    	applyMaintenanceInfo(connName);
	    }
    	    
	    return configData;
	}
    
	/**
	 * Merges proxy lists on reload. A running proxy keeps its attributes and Router, has its
	 * engine lists merged, and takes MQGate and InwardAdapterList from the new data. A proxy that
	 * is not running takes the new element or is dropped. Proxies found only in the new list are
	 * added.
	 */
	private final XMLData mergeEngineProxyLists(final XMLData currentProxies, final XMLData newProxies) {
		XMLData result = null;
		
	    // On the first call no assistant exists yet, so the new list is used as it is.
	    if (null == engineProxyAssistant_) {
	    	result = newProxies;
	    } else {
	    	result = new XMLData();

	    	result.setDocumentRoot(result.createNewElement("EngineProxyList"));
	    	XMLData proxy = null;
	    	XMLData newProxy = null;
	    	final ISizedIterator cpi = currentProxies.getDocumentPartsByTagName("EngineProxy");
	    	final ISizedIterator npi = newProxies.getDocumentPartsByTagName("EngineProxy");
	    	// Proxies are indexed by name. A duplicate name keeps the later element, and the
	    	// output follows HashMap iteration order, not document order.
	    	final Map cp = new HashMap(cpi.size());
	    	final Map np = new HashMap(npi.size());
	    	List cle = null;
	    	List clr = null;
	    	List nle = null;
	    	List nlr = null;
	    	
	    	XMLData lisEngData = null;
	    	XMLData currentConfigurationEngine = null;
	    	Element newConfigurationEngine = null;
	    	Element configurationEngine = null;
	    	Element localEngineList = null;
	    	Element remoteEngineList = null;
	    	Element engineElem = null;
	    	XMLData il = null;

	    	while (cpi.hasNext()) {
	    		final XMLData p = (XMLData)cpi.next();
	    		cp.put(p.getAttributeStringValue("name"), p);
	    	}
	    	while (npi.hasNext()) {
	    		final XMLData p = (XMLData)npi.next();
	    		np.put(p.getAttributeStringValue("name"), p);
	    	}
	    	
	    	for (final Iterator i = cp.keySet().iterator(); i.hasNext();) {
	    		final String pname = (String)i.next();
	    		byte diff = 0;
	    		
	    		// A proxy registered with the assistant counts as running, and its settings are
	    		// merged rather than replaced.
	    		if (engineProxyAssistant_.isComponentRegistered(pname)) {
	    			if (np.containsKey(pname)) {
	    				// diff is 1 while nothing has been removed, added or held back from the
	    				// proxy. Any removal, addition or current Router resets it to 0, and only
	    				// a value still at 1 produces the "fully reloaded" message.
	    				diff = 1;
	    				proxy = (XMLData)cp.get(pname);
	    				newProxy = (XMLData)np.get(pname);
	    				// The rebuilt proxy keeps the current element's name and attributes with
	    				// empty engine lists. Only the children added below are carried over.
	    				configurationEngine =  proxy.getDocumentRoot();
	    				currentConfigurationEngine = new XMLData();
	    				newConfigurationEngine =
	    					currentConfigurationEngine.createNewElement(configurationEngine.getNodeName());
	    				currentConfigurationEngine.setDocumentRoot(newConfigurationEngine);
	    				localEngineList = currentConfigurationEngine.createNewElement("LocalEngineList");
	    				newConfigurationEngine.appendChild(localEngineList);
	    				remoteEngineList = currentConfigurationEngine.createNewElement("RemoteEngineList");
	    				newConfigurationEngine.appendChild(remoteEngineList);
	    				for (final AttrsIterator a = new AttrsIterator(configurationEngine); a.hasNext();) {
	    					Node attr = a.next();
	    					XMLData.setAttributeValueImpl(newConfigurationEngine, attr.getNodeName(), attr.getNodeValue());
	    				}
	    				// Missing lists give empty name lists, so a proxy without a
	    				// RemoteEngineList merges like one with an empty list.
	    				cle = listEngineNames(proxy.getDocumentPart("LocalEngineList"));
	    				clr = listEngineNames(proxy.getDocumentPart("RemoteEngineList"));
	    				nle = listEngineNames(newProxy.getDocumentPart("LocalEngineList"));
	    				nlr = listEngineNames(newProxy.getDocumentPart("RemoteEngineList"));
	    				lisEngData = currentConfigurationEngine.getDocumentPart("LocalEngineList");

	    				for (final Iterator cLi = cle.iterator(); cLi.hasNext();) {
	    					final String ename = (String)cLi.next();
	    					
	    					// A local engine present in both lists is kept.
	    					if (nle.contains(ename)) {
	    						engineElem = lisEngData.createNewElement("Engine");
	    						XMLData.setAttributeValueImpl(engineElem, "name", ename);
	    						localEngineList.appendChild(engineElem);
	    						
	    					} else {
	    						// A local engine removed from the new list stays while the
	    						// assistant reports it in use. Otherwise it is dropped and the
	    						// removal is logged.
	    						if (engineProxyAssistant_.isEngineInUse(ename)) {
	    							engineElem = lisEngData.createNewElement("Engine");
	    							XMLData.setAttributeValueImpl(engineElem, "name", ename);
	    							localEngineList.appendChild(engineElem);
						    		ELTSystem.getLogFacility().info()
						    			.write(2, new Object[]{getName() + ": ",
						    				"Local engine \"", ename, "\" from proxy \"", pname, "\" now in use and cannot be removed."});
	    						} else {
	    							diff = 0;
						    		ELTSystem.getLogFacility().info()
						    			.write(2, new Object[]{getName() + ": ",
						    				"Local engine \"", ename, "\" was removed from proxy \"", pname, "\"."});
	    						}
	    					}
	    				}
	    				
	    				// Local engines that are only in the new list are added.
	    				for (final Iterator nLi = nle.iterator(); nLi.hasNext();) {
	    					final String ename = (String)nLi.next();
	    					
			    			if (!cle.contains(ename)) {
				    			engineElem = lisEngData.createNewElement("Engine");
			    				XMLData.setAttributeValueImpl(engineElem, "name", ename);
				    			localEngineList.appendChild(engineElem);
			    				diff = 0;
					    		ELTSystem.getLogFacility().info()
					    			.write(2, new Object[]{getName() + ": ",
					    				"Engine \"", ename, "\" was added as local to proxy \"", pname, "\"."});
			    			}
	    				}

	    				// The same element-factory variable now points at the remote list. Unlike
	    				// the local loop, the in-use check comes first, so an in-use remote engine
	    				// is kept whether or not the new list names it.
	    				lisEngData = currentConfigurationEngine.getDocumentPart("RemoteEngineList");
	    				for (final Iterator cRi = clr.iterator(); cRi.hasNext();) {
	    					final String ename = (String)cRi.next();
	    					
	    					if (engineProxyAssistant_.isEngineInUse(ename)) {
				    			engineElem = lisEngData.createNewElement("Engine");
	    						XMLData.setAttributeValueImpl(engineElem, "name", ename);
				    			remoteEngineList.appendChild(engineElem);
				    			
					    		ELTSystem.getLogFacility().info()
					    			.write(2, new Object[]{getName() + ": ", "Remote engine \"", ename, "\" from proxy \"",
					    				pname, "\" now in use and cannot be removed."});
	    					} else if (nlr.contains(ename)) {
				    			engineElem = lisEngData.createNewElement("Engine");
	    						XMLData.setAttributeValueImpl(engineElem, "name", ename);
				    			remoteEngineList.appendChild(engineElem);
	    					} else {
	    						diff = 0;
					    		ELTSystem.getLogFacility().info()
					    			.write(2, new Object[]{getName() + ": ", "Remote engine \"", ename, "\" was removed from proxy \"", pname, "\"."});
	    					}
	    				}

	    				// Remote engines that are only in the new list are added.
	    				for (final Iterator nRi = nlr.iterator(); nRi.hasNext();) {
	    					final String ename = (String)nRi.next();
	    					
	    					if (!clr.contains(ename)) {
	    		    			engineElem = lisEngData.createNewElement("Engine");
			    				XMLData.setAttributeValueImpl(engineElem, "name", ename);
	    		    			remoteEngineList.appendChild(engineElem);
	    					    diff = 0;
							    ELTSystem.getLogFacility().info()
							    	.write(2, new Object[]{getName() + ": ", "Engine \"", ename, "\" was added as remote to proxy \"", pname, "\"."});
	    					}
	    				}
		
	    				// MQGate is taken from the new configuration when present.
	    				il = newProxy.getDocumentPart("MQGate");

	    				if (null != il) {
	    					currentConfigurationEngine.addData(il);
	    				}
		    			// Router comes from the current configuration, so a running proxy's router
		    			// is never reloaded, and having one marks the proxy as not fully reloaded.
		    			il = proxy.getDocumentPart("Router");
		    			
	    				if (il != null) {
	    					currentConfigurationEngine.addData(il);
    						diff = 0;
					    	ELTSystem.getLogFacility().info()
					    		.write(2, new Object[]{getName() + ": ", "Proxy \"", pname, "\" is in use. Engine router configuration was not reloaded."});
	    				}
				    	
		    			// InwardAdapterList is taken from the new configuration when present.
		    			il = newProxy.getDocumentPart("InwardAdapterList");
		    			
	    				if (null != il) {
	    					currentConfigurationEngine.addData(il);
	    				}
		    			if (diff == 1) {
	    					ELTSystem.getLogFacility().info()
					    		.write(2, new Object[]{getName() + ": ", "Proxy \"", pname, "\" - configuration was fully reloaded."});
	    				}
				    	
				    	result.addData(currentConfigurationEngine);
	    			} else {
	    				// A running proxy missing from the new list keeps its current element.
	    				result.addData((XMLData)cp.get(pname));
			    		ELTSystem.getLogFacility().info()
			    			.write(2, new Object[]{getName() + ": ", "Proxy \"", pname, "\" is now running and cannot be removed."});
	    			}
	    		} else {
	    			// A proxy that is not running takes its new element whole, or disappears when
	    			// the new list lacks it.
	    			if (np.containsKey(pname)) {
	    				result.addData((XMLData)np.get(pname));
						ELTSystem.getLogFacility().info()
					    	.write(2, new Object[]{getName() + ": ", "Proxy \"", pname, "\" - configuration was fully reloaded."});
	    			} else {
			    		ELTSystem.getLogFacility().info()
			    			.write(2, new Object[]{getName() + ": ", "Proxy \"", pname, "\" was removed."});
	    			}
	    		}
	    	}

	    	// Proxies that are only in the new list are appended.
	    	for (final Iterator i = np.keySet().iterator(); i.hasNext();) {
	    		final String pname = (String)i.next();
	    		
	    		if (!cp.containsKey(pname)) {
				    result.addData((XMLData)np.get(pname));
					ELTSystem.getLogFacility().info()
				    	.write(2, new Object[]{getName() + ": ", "Proxy \"", pname, "\" was added."});
	    		}
	    	}
	    }
	    return result;
	}
	
	/**
	 * Returns the name attribute of each Engine child. A null part or a part without Engine
	 * children gives an empty list, never null.
	 */
	private final List<String> listEngineNames(final XMLData engines) {
		List result = null;
		
	    if (null != engines) {
	    	final ISizedIterator ei = engines.getDocumentPartsByTagName("Engine");
	    	if (null != ei && ei.size() > 0) {
	    		result = new ArrayList(ei.size());
	    		
	    		while (ei.hasNext()) {
	    			final XMLData e = (XMLData)ei.next();
	    			result.add(e.getAttributeStringValue("name"));
	    		}
	    	}
	    }
	    
	    if (null == result) {
	    	result = new ArrayList(0);
	    }
	    
	    return result;
	}
	
	/**
	 * Merges connection lists on reload. A connection outside maintenance keeps its current
	 * element. One in maintenance takes its new element if the protocol version is acceptable,
	 * keeps the current one if not, and is dropped when the new list lacks it. Connections only in
	 * the new list are added.
	 */
	private final XMLData mergeConnectionLists(final XMLData currentConnections, final XMLData newConnections) {
		XMLData result = null;
		
	    // On the first call no assistant exists yet, so the new list is taken as it is.
	    if (null == engineProxyAssistant_) {
	    	result = newConnections;
	    } else {
	    	XMLData connection = null;
	    	XMLData newConnection = null;
	    	result = new XMLData();
	    	result.setDocumentRoot(result.createNewElement("ConnectionList"));
	    	ISizedIterator ci = newConnections.getDocumentPartsByTagName("Connection");
	    	// New connections are indexed by name. A duplicate name keeps the later element.
	    	Map nco = new HashMap(ci.size());
	    	
	    	while (ci.hasNext()) {
	    		newConnection = (XMLData)ci.next();
	    		nco.put(newConnection.getAttributeStringValue("name"), newConnection);
	    	}
	    	
	    	ci = currentConnections.getDocumentPartsByTagName("Connection");
	    	Map cco = new HashMap(ci.size());
	    	
	    	while (ci.hasNext()) {
	    		connection = (XMLData)ci.next();
	    		final String cname = connection.getAttributeStringValue("name");
	    		cco.put(cname, connection);
	    		
				// Only connections in maintenance mode are reconfigured. For example, A not in
				// maintenance keeps its old element even when the new file changes it.
				if (!getMaintenanceInfo(cname).isMaintenanceMode()) {
		    		ELTSystem.getLogFacility().info()
			    		.write(2, new Object[]{getName() + ": ", "Connection \"", cname, "\" now is in use. Configuration was not changed."});
					result.addData(connection);
				} else if (null == (newConnection = (XMLData)nco.get(cname))) {
					//do nothing
				} else {
					// A missing protocolVersion is accepted. A version that the protocol support
					// does not recognize keeps the current element.
					final String newProtocolVersion = newConnection.getAttributeStringValue("protocolVersion", null);

					if (null == newProtocolVersion
							|| ELTSystem.protocol().isVersionSupported(newProtocolVersion)) {
						// useSendingQueue keeps its current value. If the old element has "true"
						// and the new one has "false", the new element is set back to "true". If
						// the old element lacks it, the attribute is removed from the new element.
						final String oldAttrValue = connection.getAttributeStringValue("useSendingQueue", "");

						if (!oldAttrValue.equals(newConnection.getAttributeStringValue("useSendingQueue", ""))) {
							ELTSystem.getLogFacility().warning()
								.write(0, new Object[] {getName() + ": ", "Connection \"", cname, "\" - attribute '", "useSendingQueue",
									"' cannot be changed at runtime (will remain "
									+ ((oldAttrValue == "") ? "unset)." : ("'" + oldAttrValue + "')."))});
							if (oldAttrValue == "") {
								newConnection.removeAttribute("useSendingQueue");
							} else {
								newConnection.setAttributeValue("useSendingQueue", oldAttrValue);
							}
						}
						
						result.addData(newConnection);

				    	ELTSystem.getLogFacility().info()
				    		.write(2, new Object[]{getName() + ": ", "Connection \"", cname, "\" - configuration was fully reloaded."});
				    	
					} else {
			    		// The unsupported version is reported with a warning and the current
			    		// element stays in the result.
			    		ELTSystem.getLogFacility().warning()
			    			.write(0, new Object[]{getName() + ": ", "Connection \"", cname,
			    				"\" configured to use unknown protocol version \"" + newProtocolVersion
			    				+ "\". Configuration was not changed."});
			    		
						result.addData(connection);
					}
				}
	    	}
	    	
	    	// Connections that are only in the new list are added without any maintenance check.
	    	for (final Iterator nci = nco.keySet().iterator(); nci.hasNext();) {
	    		final String cname = (String)nci.next();
	    		
	    		if (!cco.containsKey(cname)) {
				    result.addData((XMLData)nco.get(cname));
	    		}
	    	}
	    }
	    
	    return result;
		
	}
	
	/**
	 * Merges engine lists on reload. An engine in both lists is rebuilt from its current
	 * attributes plus the new associated connections. An engine only in the current list stays
	 * only while in use. Engines only in the new list are added.
	 */
	private final XMLData mergeEngineLists(final XMLData currentEngines, final XMLData newEngines) {
		XMLData result = null;
		if (null == engineProxyAssistant_) {
	    	result = newEngines;
	    } else {
	    	XMLData newConfigurationEngine = null;
	    	Element configurationEngine = null;
	    	Element newRoot = null;
	    	XMLData engine = null;
	    	XMLData newEngine = null;
	    	XMLData currentConfigurationEngine = null;
	    	result = new XMLData();
	    	XMLData list = null;
	    	result.setDocumentRoot(result.createNewElement("EngineList"));
	    	ISizedIterator ei = currentEngines.getDocumentPartsByTagName("Engine");
	    	Map ceo = new HashMap(ei.size());
	    	
	    	while (ei.hasNext()) {
	    		engine = (XMLData)ei.next();
	    		// Engines without a name attribute are skipped and do not reach the result.
	    		String ename = engine.getAttributeStringValue("name", null);

	    		if (null != ename) {
	    			ceo.put(ename, engine);
	    		}
	    	}
	    	
	    	ei = newEngines.getDocumentPartsByTagName("Engine");
	    	Map neo = new HashMap(ei.size());
	    	
	    	while (ei.hasNext()) {
				engine = (XMLData)ei.next();
				String ename = engine.getAttributeStringValue("name", null);

				if (null != ename) {
					neo.put(ename, engine);
				}
	    	}

	    	for (final Iterator ci = ceo.keySet().iterator(); ci.hasNext();) {
	    		String ename = (String)ci.next();
	    		
	    		if (neo.containsKey(ename)) {
	    			currentConfigurationEngine = (XMLData)ceo.get(ename);
	    			newEngine = (XMLData)neo.get(ename);
	    			configurationEngine = currentConfigurationEngine.getDocumentRoot();
	    			newConfigurationEngine = new XMLData();
	    			// The rebuilt engine has the current attributes and a fresh
	    			// AssociatedConnectionList. Other child elements of the current engine element
	    			// are not carried over.
	    			newRoot = newConfigurationEngine.createNewElement(configurationEngine.getNodeName());
	    			newConfigurationEngine.setDocumentRoot(newRoot);
	    			newRoot.appendChild(newConfigurationEngine.createNewElement("AssociatedConnectionList"));
	    			list = newConfigurationEngine.getDocumentPart("AssociatedConnectionList");

	    			for (final AttrsIterator a = new AttrsIterator(configurationEngine); a.hasNext();) {
	    				Node attr = (Node)a.next();
	    				XMLData.setAttributeValueImpl(newRoot, attr.getNodeName(), attr.getNodeValue());
	    			}

	    			final String[] ceca = getAssociatedConnectionNames(currentConfigurationEngine);
	    			final String[] neca = getAssociatedConnectionNames(newEngine);

	    			final List oContains = ArrayUtilityFunctions.asList(ceca);
	    			// The new association list is built from the new names alone. Connections
	    			// absent from the current list are logged as added.
	    			for (int i = 0, n = neca.length; i < n; i++) {
	    				XMLData xmld = new XMLData();
	    				xmld.setDocumentRoot(xmld.createNewElement("AssociatedConnection"));
	    				xmld.setAttributeValue("name", neca[i]);
	    				list.addData(xmld);

	    				if (!oContains.contains(neca[i])) {
					    	ELTSystem.getLogFacility().info()
					    		.write(2, new Object[]{getName() + ": ", "Connection \"", neca[i], "\" was added to engine \"", ename, "."});
	    				}
	    			}

					final List nContains = ArrayUtilityFunctions.asList(neca);
	    			// Current associations that are missing from the new list are logged as
	    			// removed. They have already been left out of the rebuilt list.
	    			for (int i = 0, n = ceca.length; i < n; i++) {
	    				if (!nContains.contains(ceca[i])) {
					    	ELTSystem.getLogFacility().info()
					    		.write(2, new Object[]{getName() + ": ", "Connection \"", ceca[i], "\" was removed from engine \"", ename, "."});
	    				}
	    			}

	    			// Adds the rebuilt engine element.
	    			result.addData(newConfigurationEngine);
	    		} else {
	    			// An engine missing from the new list is kept while the assistant reports it
	    			// in use. Otherwise it is dropped and the removal is logged.
	    			if (engineProxyAssistant_.isEngineInUse(ename)) {
	    				result.addData((XMLData)ceo.get(ename));
				    	ELTSystem.getLogFacility().info()
				    		.write(2, new Object[]{getName() + ": ", "Engine \"", ename, "\" now is in use and cannot be removed. Configuration remains the same."});
	    			} else {
				    	ELTSystem.getLogFacility().info()
				    		.write(2, new Object[]{getName() + ": ", "Engine \"", ename, "\" was removed."});
	    			}
	    		}
	    	}
	    	
	    	// Only engines absent from the current list are added here.
	    	for (final Iterator ci = neo.keySet().iterator(); ci.hasNext();) {
	    		String ename = (String)ci.next();
				if (!ceo.containsKey(ename)) {
		    		result.addData((XMLData)neo.get(ename));
			    	ELTSystem.getLogFacility().info()
			    		.write(2, new Object[]{getName() + ": ", "Engine \"", ename, "\" was added."});
	    		}
	    	}
	    }
	    return result;
		
		
	}
	
	/**
	 * Returns the name attribute of each AssociatedConnection. A null engine or a missing list
	 * gives an empty array.
	 */
	private final String[] getAssociatedConnectionNames(final XMLData engine) {
		String[] result = null;
	    if (null != engine) {
	    	XMLData xmld = engine.getDocumentPart("AssociatedConnectionList");
	    	if (null != xmld) {
	    		final ISizedIterator cc = xmld.getDocumentPartsByTagName("AssociatedConnection");
	    		// The array is sized from the iterator's size and filled in iteration order.
	    		result = new String[cc.size()];
	    		for (int i = 0; cc.hasNext(); i++) {
	    			xmld = (XMLData)cc.next();
	    			result[i] = xmld.getAttributeStringValue("name");
	    		}
	    	} else {
	    		result = new String[0];
	    	}
	    } else {
			result = new String[0];
	    }
	    return result;
	}
	
	/** <code>Interface IELTEngineManager</code> */
	
	/** get value of parameters specific to all connections
	 * 
	 * @return evaluated value of the parameters
	 */
	public XMLData getDefaults(final UserTicket userTicket) {
		// Passes straight to configManager with the caller's ticket. Any check on the ticket
		// happens there.
		return configManager.getDefaults(userTicket);
	}
	
	
	public final String[] getEngineNameList(final UserTicket userTicket) {
		return configManager.getEngineNameList(userTicket);
	}

	public String getEngineForConnection(final String connectionName) {
		return configManager.getEngineForConnection(connectionName);
	}
	
	public String getEngineProxyForEngine(final String engineName)  {
		return configManager.getEngineProxyForEngine(engineName);
	}

	public final void addEngineName(final UserTicket userTicket, final String engineName, final XMLData engineData) {
		configManager.addEngineName(userTicket, engineName, engineData);
	}
	
	public final void removeEngineName(final UserTicket userTicket, final String engineName) {
		configManager.removeEngineName(userTicket, engineName);
	}

	public final void setEngineProperties(final UserTicket userTicket, final String engineName, final XMLData engineData) {
		configManager.setEngineProperties(userTicket, engineName, engineData);
		// After storing, the same engine data is sent to the proxies through the assistant, so
		// running proxies hear of the change.
		engineProxyAssistant_.disseminateChangeRequest(engineData);
	}
	
	public final XMLData getEngineProperties(final UserTicket userTicket, final String engineName) {
		return configManager.getEngineProperties(userTicket, engineName);
	}
	
	public final ELTConnectionName[] getConnectionNameList(final UserTicket userTicket) {
		return configManager.getConnectionNameList(userTicket);
	}

	public XMLData getDefaultConnectionProperties(final UserTicket userTicket, final String protocolName) {
		return configManager.getDefaultConnectionProperties(userTicket, protocolName);
	}
	
	public final XMLData getConnectionProperties(final UserTicket userTicket, ELTConnectionName connName) {
		return configManager.getConnectionProperties(userTicket, connName);
	}

	public final XMLData[] getMultipleConnectionProperties(final UserTicket userTicket, final ELTConnectionName[] connectionsNames) {
		return configManager.getMultipleConnectionProperties(userTicket, connectionsNames);
	}
	
	public final void setConnectionProperties(final UserTicket userTicket, final ELTConnectionName connectionName, final XMLData connectionData) {
		configManager.setConnectionProperties(userTicket, connectionName, connectionData);
	}
	
	public final void addConnectionName(final UserTicket userTicket, ELTConnectionName connName, final XMLData connectionData) {
		configManager.addConnectionName(userTicket, connName, connectionData);
	}
	
	public final void removeConnectionName(final UserTicket userTicket, ELTConnectionName connName) {
		configManager.removeConnectionName(userTicket, connName);
	}

	public final String[] getEngineProxyNameList(final UserTicket userTicket) {
		return configManager.getEngineProxyNameList(userTicket);
	}

	public final void addEngineProxyName(final UserTicket userTicket, final String engineProxyName, final XMLData engineProxyData) {
		configManager.addEngineProxyName(userTicket, engineProxyName, engineProxyData);
	}

	public final void removeEngineProxyName(final UserTicket userTicket, String engineProxyName) {
		configManager.removeEngineProxyName(userTicket, engineProxyName);
	}

	public final void setEngineProxyProperties(final UserTicket userTicket, final String proxyName, final XMLData proxyData) {
		configManager.setEngineProxyProperties(userTicket, proxyName, proxyData);
		// As with engines, the stored proxy data is also passed to the assistant for distribution.
		engineProxyAssistant_.disseminateChangeRequest(proxyData);
	}
		
	public final XMLData getEngineProxyProperties(final UserTicket userTicket, String proxyName) {
		return configManager.getEngineProxyProperties(userTicket, proxyName);
	}
	
	
	public final void setProperties(final UserTicket userTicket, final XMLData properties) {
		configManager.setProperties(userTicket, properties);
		// Keeps the RMI string in step with every full replacement of the properties.
		refreshCachedProperties();
	}
	
	public final XMLData getProperties(final UserTicket userTicket) {
		ELTSystem.getLogFacility().debug().write(name_ + " is returning its properties");

		return configManager.getProperties(userTicket);
	}

	public final String getPropertiesForRMI(final UserTicket userTicket) {
		ELTSystem.getLogFacility().debug().write(name_ + " is returning its cached properties");

		// The ticket is not used here. The result is the string from the last refresh, which is
		// null until properties were first stored.
		return cachedProperties;
	}

	private void refreshCachedProperties() {
		// Reads with the global user ticket, then serializes through the RMI helper.
		final XMLData properties = getProperties(GlobalSystem.getUserTicket());
		
		ELTSystem.getLogFacility().debug().write(name_ + " is updating its cached properties");

		this.cachedProperties = RMIUtilityFunctions.convertXMLDataToRMI(properties);
	}

	public String getProtocolVersion(final ELTConnectionName connectionName) {
		return configManager.getProtocolVersion(connectionName);
	}
	
	/** support for ELTIdentifiedMessage based connections
	 * 
	 *@param connectionName full name of the connection
	 *@return id of the connection
	 */
	public String getConnectionId(final ELTConnectionName connectionName) {
		return configManager.getConnectionId(connectionName);
	}

	public ELTConnectionName getConnectionName(final String protocolSpecificConnectionName) {
		return configManager.getConnectionName(protocolSpecificConnectionName);
	}
	
	public int getSendingQueueThreshold(final UserTicket userTicket, final ELTConnectionName connectionName) {
		return configManager.getSendingQueueThreshold(userTicket, connectionName);
	}
	
	//*******************************************************************

	/** authenticate an admin message
	 * 
	 * @param adminMsgX admin message (containing for eventual posession by authentication element (a plugin))
	 * @return status resulted from the analysis by the authentication logic, 0 when no authenticator is set
	 */
	public final int authenticate(final UserTicket userTicket, final ELTAdminMessage adminMsgX) {
		// Without an authenticator every message gets status 0. Otherwise the status comes from
		// the plugin.
		if (null != authenticator_) {
			return authenticator_.authenticate(adminMsgX);
		}
		return 0;
	}

	public String[] getFaultToleranceClusterNameList(final UserTicket userTicket) {
		return configManager.getFaultToleranceClusterNameList(userTicket);
	}

	public XMLData getFaultToleranceClusterProperties(final UserTicket userTicket, final String clusterName) {
		return configManager.getFaultToleranceClusterProperties(userTicket, clusterName);
	}

	public String getFaultToleranceClusterStateResourceName(final UserTicket userTicket) {
		return configManager.getFaultToleranceClusterStateResourceName(userTicket);
	}

	public String getFaultToleranceClusterNameForEngineProxy(final UserTicket userTicket, String engineProxyName) {
		return configManager.getFaultToleranceClusterNameForEngineProxy(userTicket, engineProxyName);
	}

	public String getPersistenceResourceName(final UserTicket userTicket) {
		return configManager.getPersistenceResourceName(userTicket);
	}

	public void reinitialize() {
		// The RMI string is rebuilt after the config manager reinitializes, so it reflects the
		// reinitialized state.
		configManager.reinitialize();
		refreshCachedProperties();
	}

	/** set the authenticator for admin message
	 * 
	 * @param authenticatorX adapter implementing authentication service in certain way
	 */
	public final synchronized void setAuthenticator(final ELTAuthenticationAdapter authenticatorX) {
		// Replaces any authenticator created from authenticatorImplementationClass during startup.
		authenticator_ = authenticatorX;
	}

	public final synchronized ELTAuthenticationAdapter getAuthenticator() {
		return authenticator_;
	}
	
	public final String getName() {
		return name_;
	}

	/**
	 * Returns existing or registers new ELTFilteredSubscription.
	 */
	public ELTFilteredSubscription getFilteredSubscription(final ELTConnectionName connName, final IELTMessageFilter filter) {
		// Returns an existing subscription for the connection and filter, or registers a new one
		// through the manager.
		return filteredSubscriptionManager.getSubscription(connName, filter);
	}

	/**
	 * Returns all filtered subscriptions.
	 */
	public ELTFilteredSubscription[] getAllFilteredSubscriptions(final ELTConnectionName connName) {
        return filteredSubscriptionManager.getAllSubscription(connName);
    }

	/**
	 * Returns the connection config.
	 */
	public IELTConnectionConfig getConnectionConfig(UserTicket userTicket, ELTConnectionName connName) {
		return configManager.getConnectionConfig(userTicket, connName);
	}

	public ELTTimeFrames getConnectionProdTimeFrames(final String protocolSpecificConnectionName) {
		return configManager.getConnectionProdTimeFrames(protocolSpecificConnectionName);
	}

	public boolean isAnyProdTimeSet() {
		return configManager.isAnyProdTimeSet();
	}    
	
	protected IELTConfigManager getConfigManager() {
		return configManager;
	}
    
	/**
	 * Gives each connection its expected id: the value that loadConnectionIdMap maps to its name,
	 * or the name itself. A connection that is in use and already has a different id keeps it.
	 */
	private void fixConnectionIds(final XMLData configData) {
	    
		// Expects a ConnectionList part in the configuration being fixed.
		final XMLData connectionList = configData.getDocumentPart("ConnectionList", false);
	    
		final Map<String, String> connectionIdMap = loadConnectionIdMap(configData); 

	    Iterator it = connectionList.getDocumentPartsByTagName("Connection");
	    while (it.hasNext()) {
	        XMLData connection = (XMLData)it.next();
	        
	        String connName = connection.getAttributeStringValue("name");
	        String currentId = connection.getAttributeStringValue("id", null);

	        // For example, connection "A" with no map entry expects id "A". An element with no id,
	        // or any id other than "A", is set to "A" unless the exception below applies.
	        String expectedId = connectionIdMap.get(connName);
	        if (expectedId == null) {
	            expectedId = connName;
	        }
	        
	        if (!expectedId.equals(currentId)) {
		        // The id of a running connection is never changed. Before the assistant exists,
		        // during the first preparation, every id is corrected.
		        if (currentId != null && engineProxyAssistant_ != null
		        		&& engineProxyAssistant_.isConnectionInUse(connName)) {
		    		ELTSystem.getLogFacility().warning()
		    			.write(0, new Object[] {getName() + ": ", "Connection \"", connName, "\" - attribute '", "id",
		    					"' cannot be changed at runtime (will remain '" + currentId + "')."});
		    		
		        } else {
		            connection.setAttributeValue("id", expectedId);
		        }
	        }
	    }
	}
	
	/**
	 * Reads key/value pairs from the connectionIdResource directory entry. A missing attribute or
	 * a load failure leaves an empty map, so every connection's expected id falls back to its own
	 * name.
	 */
	private static Map<String, String> loadConnectionIdMap(final XMLData configData) {
	    final Configurator connectionIdMapContainer = new Configurator();
	    final String resourceName = configData.getAttributeStringValue("connectionIdResource", null);
	    if (resourceName != null) {
	        try {
	            connectionIdMapContainer.loadFromDirectory(resourceName);
	        } catch (Exception e) {
	    		ELTSystem.getLogFacility().warning()
	    			.write(0, "Cannot load connection id resource from " + resourceName);
	        }
	    }
	    
	    // inverted: id -> connection name
	    final Map result = new HashMap();
	    // Each stored value becomes a key and its stored key becomes the value. fixConnectionIds
	    // then looks up connection names in the result.
	    for (Map.Entry e: (Set<Map.Entry>)connectionIdMapContainer.entrySet()) {
	        result.put(e.getValue(), e.getKey());
	    }
	    
	    return result;
	}
	
	/**  main entry for standalone application AppAdmin
	 * 
	 * @param arguments command line arguments
	 */
	public static void main(final String[] arguments) {
		// Standalone entry point. It initializes the global and ELT systems from a bootstrap file,
		// offers the reloadConfig command when an EngineManager part exists, and then runs the
		// command interpreter.
		try {
			// verify command line args
			final CmdArgParser cliArgParser = new CmdArgParser(arguments);
			final Map validCliArgsMetaData = new HashMap(5, 1.0f);
			
			// bootstrapDataFile takes a value and "h" takes none. Both counts are given as
			// two-element arrays to the parser.
			validCliArgsMetaData.put("bootstrapDataFile", new int[] {1, 1});
			validCliArgsMetaData.put("h", new int[] {0, 0});
			
			cliArgParser.setValidOptionMetaData(validCliArgsMetaData);
			
			// Invalid arguments or -h print the usage line and return without initializing
			// anything.
			if (!cliArgParser.isValid() || cliArgParser.isOptionSet("h")) {
				System.out.println("Usage: " + "vbj " + ELTEngineManager.class.getName()
									+ CmdArgParser.generateValidSyntax(validCliArgsMetaData));
				return;
			}
			
			final String cliArgDataFile = cliArgParser.getOptionValue("bootstrapDataFile");
			
			// The global system must be initialized first, because ELTSystem and the bootstrap
			// lookups below read from it.
			GlobalSystem.initialize(new XMLData(cliArgDataFile), "EngineManagerComponent");
			ELTSystem.initialize();
			
			
			final XMLData eltsConfigData = GlobalSystem.getBootstrapConfigData()
					.getDocumentPart(new XMLDataPathElement("ELTSystem"));
			
			XMLData configData = null;
			final XMLData engineConfigData = eltsConfigData.getDocumentPart(new XMLDataPathElement("Engine"));
			
			if (engineConfigData != null) {
				// Looks for ELTSystem/Engine/EngineManager. When any level is missing, the reload
				// command is not registered.
				configData = engineConfigData.getDocumentPart(new XMLDataPathElement("EngineManager"), true);
			}
			
			CmdInterpreter interpreter = GlobalSystem.getCmdInterpreter();
			interpreter.setVersion(GlobalSystem.getVersion());
			
			if (configData != null) {
				interpreter.registerCmdHandler(	ReloadConfigDataCmdHandler.COMMAND,
												new ReloadConfigDataCmdHandler(configData),
												ReloadConfigDataCmdHandler.COMMAND_DESCR + ".\n"
												+ ReloadConfigDataCmdHandler.COMMAND);
			}
			
			System.out.println(interpreter.getHelp());
			
			interpreter.start();
			
			// Joining the current thread waits for it to end, which never happens, so main blocks
			// while the interpreter serves commands.
			Thread.currentThread().join();

		} catch (final Throwable t) {
			// Any failure during startup is printed and main returns.
			t.printStackTrace();
		}
	}

	
	/**
	 * The reloadConfig command. It reloads from the element captured at construction, so a
	 * configDataResource named there is read again on each call.
	 */
	private static final class ReloadConfigDataCmdHandler extends ELTCmdSelfRegistrar {
		
		public static final String COMMAND = "reloadConfig";
		public static final String COMMAND_DESCR = "Reload configuration data";
		
		private final XMLData configData;
		
		public ReloadConfigDataCmdHandler(final XMLData configData) {
			this.configData = configData;
		}

		public String getCommand() {
			return COMMAND;
		}

		public String getDescription() {
			return COMMAND_DESCR;
		}

		public int commandEntered(final Writer writer, final String command, final String[] arguments) {
			// Runs only without arguments. Any argument gets a message and no reload.
			if (arguments.length == 0) {
		        // The reload needs a local ELTEngineManager. Any other manager type throws an
		        // IllegalStateException.
		        if (!(ELTSystem.getEngineManager() instanceof ELTEngineManager)) {
		            throw new IllegalStateException("Can be called only from proccess with local engine manager.");
		        }
		        ((ELTEngineManager)ELTSystem.getEngineManager()).reloadConfigData(configData);
				UtilityFunctions.writeln(writer, "Configuration was successfully reloaded!");
				
			} else {
				UtilityFunctions.writeln(writer, "No arguments are necessary for this command.");
			}
			
			return 0;
		}
	}
	
    /**
     * The reloadMetadata command. Without arguments it asks the local engine manager to broadcast
     * a metadata reload to its proxies.
     */
    public static final class ReloadMetadataCmdHandler extends ELTCmdSelfRegistrar {

    	public static final String COMMAND = "reloadMetadata";
    	public static final String COMMAND_DESCR = "Reloads all protocols metadata.";

	    public String getCommand() {
	        return COMMAND;
	    }
    
	    public String getDescription() {
	        return COMMAND_DESCR;
	    }
    
	    public int commandEntered(Writer out, String command, String[] values) {
	        if (values.length == 0) {
		        // Same rule as reloadConfig: only a local ELTEngineManager can serve this command.
		        if (!(ELTSystem.getEngineManager() instanceof ELTEngineManager)) {
		            throw new IllegalStateException("Can be called only from proccess with local engine manager.");
		        }
		        ((ELTEngineManager)ELTSystem.getEngineManager()).reloadMetadata();
	            UtilityFunctions.writeln(out, "reloadMetadata - done.");
	        } else {
	            UtilityFunctions.writeln(out, "No arguments are necessary for this command.");
	        }
	        return 0;
	    }
	}

	
	// ----------------------------------------------
	
	protected class UnInitializer implements IUninitializer {
		
		/**
		 * Called by the global system on shutdown. It removes the persistence resource, if one is
		 * named, and clears the name. Any exception is logged as a warning and not rethrown.
		 */
		public final void uninitialize() {
	    	try {
		    	GlobalSystem.getLogFacility().warning().write("AppAdmin is uninitializing.");
		    	final String persistenceResource = configManager.getPersistenceResourceName(UserTicket.getSystemTicket());
	    		if (null != persistenceResource) {
	    			SimpleDirectoryAccess.removeResource(persistenceResource);
	    			configManager.setPersistenceResourceName(UserTicket.getSystemTicket(), null);
	    		}
	    	} catch (Exception e) {
	    		GlobalSystem.getLogFacility().warning().write(e);
	    	}
	    }
	}
	
	
	/**
	 * Immutable pair of a maintenance flag and its reason, stored per connection name.
	 */
	final static class MaintenanceInfo {
		MaintenanceInfo(final boolean maintenanceMode, final String maintenanceReason) {
			this.maintenanceMode = maintenanceMode;
			this.maintenanceReason = maintenanceReason;
		}
	    
		boolean isMaintenanceMode() {
			return maintenanceMode;
		}

		String getMaintenanceReason() {
			return maintenanceReason;
		}
		
	    /**
	     * Two infos are equal when both flag and reason match. For example, (true, "x") equals
	     * (true, "x") but not (false, "x").
	     */
	    public boolean equals(Object obj) {// Override equals method for Object
	    	boolean b = this == obj;

	    	if (b == false) {
	    		if (obj instanceof MaintenanceInfo) {
	    			final MaintenanceInfo omi = (MaintenanceInfo)obj;
			    	b = maintenanceMode == omi.maintenanceMode && maintenanceReason.equals(omi.maintenanceReason);
	    		}
	    	}
	    	
	    	return b;
	    }

	    /**
	     * Produces text such as ...MaintenanceInfo@[mode: "true", reason: "upgrade"], with the
	     * class name first.
	     */
	    public String toString() {
		    return new StringBuilder()
		    		.append(getClass().getName())
		    		.append("@").append("[")
		    		.append("mode: \"").append(maintenanceMode).append("\", ")
		    		.append("reason: \"").append(maintenanceReason).append("\"]").toString();
	    }

	    
	    private final boolean maintenanceMode;
	    private final String maintenanceReason;
	}
}
