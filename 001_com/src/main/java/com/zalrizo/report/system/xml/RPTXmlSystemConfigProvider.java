package com.zalrizo.report.system.xml;

import com.zalrizo.recovery.IRecoveryNotificationHandler;
import com.zalrizo.recovery.RecoverySystem;
import com.zalrizo.report.IRPTElementCreatorRegistry;
import com.zalrizo.report.IRPTReportManager;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTBadResourceException;
import com.zalrizo.report.RPTConfigurationException;
import com.zalrizo.report.RPTReportManager;
import com.zalrizo.report.RPTReportManagerRegistry;
import com.zalrizo.report.RPTSecurityException;
import com.zalrizo.report.config.IRPTReportInfoLoader;
import com.zalrizo.report.config.xml.RPTXmlReportInfoLoader;
import com.zalrizo.report.distribution.RPTCannotConnectException;
import com.zalrizo.report.distribution.RPTReplicatedReportManagerProxy;
import com.zalrizo.report.distribution.RPTReportManagerProxy;
import com.zalrizo.report.distribution.config.IRPTReportManagerProxyConfigProvider;
import com.zalrizo.report.distribution.config.RPTDefaultReportManagerProxyConfigProvider;
import com.zalrizo.report.distribution.config.RPTDefaultReportProxyConfigProvider;
import com.zalrizo.report.distribution.domain.IRPTDomainReportManager;
import com.zalrizo.report.distribution.domain.IRPTDomainStatusCheckerConfigProvider;
import com.zalrizo.report.distribution.domain.RPTAssistantRegistrationException;
import com.zalrizo.report.distribution.domain.RPTDomainReportManager;
import com.zalrizo.report.distribution.domain.RPTDomainReportManagerAssistant;
import com.zalrizo.report.distribution.domain.RPTReplicatedDomainReportManager;
import com.zalrizo.report.distribution.system.IRPTDistributedSystemConfigProvider;
import com.zalrizo.report.specconverters.IRPTElementSpecClassExtractor;
import com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter;
import com.zalrizo.report.specconverters.RPTElementSpecToStringConverterRegistry;
import com.zalrizo.report.specconverters.xml.RPTDefaultElementSpecToStringConverter;
import com.zalrizo.report.specconverters.xml.RPTXmlElementSpecClassExtractor;
import com.zalrizo.report.util.xml.RPTXmlUtilityFunctions;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.configprovider.InwardAdapterConfigProvider;
import com.zalrizo.util.configprovider.OutwardAdapterConfigProvider;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is responsible for creation of RPTSystem from information
 * contained in the structured XML document.
 *
 * The following is the outline of the XML document used to define an RPTSystem.
 *
 <PRE>
   <RPTSystem>
        <ReportManagersConfiguration>
          <ReportManagerList defaultManagerName="someName">
            <?for each report manager?>
            <ReportManager name="someName" type="domainManagerProxy"
                           cannotCreateReports="false">
              <AdaptersList>
                <DomainManagerOutwardAdapter />
                <EventListenerInwardAdapter />
              </AdaptersList>
              <ReportManagerConfig>
                <ReportProxyConfig JMSSessionKind="shared"
                                   threadPerListener="false"/>
              </ReportManagerConfig>
              <DomainRegistryAdaptersList>
                <DomainAssistantInwardAdapter />
                <EventListenerOutwardAdapter />
                <ReportInwardAdapter />
              </DomainRegistryAdaptersList>
              <?repeat *?>
            </ReportManager>
          </ReportManagerList>
          <DomainManagerList>
            <DomainManager name=".." type=".." persistenceResource="..">
              <AdaptersList>
                <DomainManagerInwardAdapter />
                <EventListenerOutwardAdapter />
                <ReportInwardAdapter />
              </AdaptersList>
              <SystemStatusChecker checkIntervalInSeconds=".."
                                   removeUnusedReportsAfterSeconds=".." />
            </DomainManager>
          </DomainManagerList>
        </ReportManagersConfiguration>
    </RPTSystem>
 * </PRE>
 */
public class RPTXmlSystemConfigProvider implements IRPTDistributedSystemConfigProvider
{
    /**
     * Adapter kind used for event listener adapters when no adapter
     * configuration is given.
     */
    private static final String EVENT_SERVICE_KIND = "EVENTSERVICE";

    /**
     * This is the element containing the report manager and domain manager lists.
     */
    private static final String REPORT_MANAGERS_CONFIGURATION_ELEMENT = "ReportManagersConfiguration";

    /**
     * This is the element describing the list of report managers.
     */
    private static final String REPORT_MANAGER_LIST_ELEMENT = "ReportManagerList";

    /**
     * This is the element describing the list of managers used for domain
     * objects reports.
     */
    private static final String DOMAIN_MANAGER_LIST_ELEMENT = "DomainManagerList";

    /**
     * This is the element describing the individual report manager.
     */
    private static final String REPORT_MANAGER_ELEMENT = "ReportManager";

    /**
     * This is the element describing the individual domain report manager.
     */
    private static final String DOMAIN_MANAGER_ELEMENT = "DomainManager";

    /**
     * This attribute must contain the logical name of the domain object report
     * manager used for creating reports. This attribute is mandatory for
     * every DomainManager.
     */
    private static final String NAME_ATTRIBUTE = "name";

    /**
     * This attribute specifies the name of the particular report manager.
     * This attribute is mandatory
     */
    private static final String MANAGER_NAME_ATTRIBUTE = "name";

    /**
     * This attribute specifies the type of the particular domain manager.
     * Currently supported values include "regular" and "replicated".
     */
    private static final String TYPE_ATTRIBUTE = "type";

    /**
     * Type of regular domain manager
     */
    private static final String REGULAR_TYPE = "regular";

    /**
     * Type of replicated domain manager
     */
    private static final String REPLICATED_TYPE = "replicated";

    /**
     * This attribute specifies how the particular report manager will
     * be accessed. Currently supported values include
     * "localManager", "domainManagerProxy", "domainManagerAssistant",
     * "domainManagerProxyReplicated" and "domainManagerAssistantReplicated".
     */
    private static final String MANAGER_TYPE_ATTRIBUTE = "type";

    /**
     * Type of local report manager.
     */
    private static final String LOCAL_MANAGER_TYPE = "localManager";

    /**
     * Type of report manager proxy.
     */
    private static final String DOMAIN_MANAGER_PROXY_TYPE = "domainManagerProxy";

    /**
     * Type of replicated report manager proxy.
     */
    private static final String DOMAIN_MANAGER_PROXY_REPLICATED_TYPE = "domainManagerProxyReplicated";

    /**
     * Type of domain report manager assistant.
     */
    private static final String DOMAIN_MANAGER_ASSISTANT_TYPE = "domainManagerAssistant";

    /**
     * Type of domain report manager assistant using a replicated proxy.
     */
    private static final String DOMAIN_MANAGER_ASSISTANT_REPLICATED_TYPE = "domainManagerAssistantReplicated";

    /**
     * This attribute specifies the name of the default report manager.
     * If missing, and only if only one manager is configured, then this
     * manager becomes the default manager.
     */
    private static final String DEFAULT_MANAGER_NAME_ATTRIBUTE = "defaultManagerName";

    /**
     * This attribute specifies the name of the actual manager class.
     * Custom manager classes are not supported yet.
     */
    private static final String CLASS_ATTRIBUTE = "class";

    /**
     * This element must contain information about used adapters.
     */
    private static final String ADAPTERS_LIST_ELEMENT = "AdaptersList";

    /**
     * This element may contain additional configuration of the report manager proxy.
     */
    private static final String REPORT_MANAGER_CONFIG_ELEMENT = "ReportManagerConfig";

    /**
     * This element may contain the JMS session kind and the thread per
     * listener policy of the report proxy.
     */
    private static final String REPORT_PROXY_CONFIG_ELEMENT = "ReportProxyConfig";

    /**
     * This element must contain information about the registry adapters used
     * by domain report manager assistants.
     */
    private static final String DOMAIN_REGISTRY_ADAPTERS_LIST_ELEMENT = "DomainRegistryAdaptersList";

    /**
     * Outward adapter used by report manager proxies to access the domain
     * report manager.
     */
    private static final String DOMAIN_MANAGER_OUTWARD_ADAPTER_ELEMENT = "DomainManagerOutwardAdapter";

    /**
     * Inward adapter of the domain report manager.
     */
    private static final String DOMAIN_MANAGER_INWARD_ADAPTER_ELEMENT = "DomainManagerInwardAdapter";

    /**
     * Outward adapter used to send events to the event listeners.
     */
    private static final String EVENT_LISTENER_OUTWARD_ADAPTER_ELEMENT = "EventListenerOutwardAdapter";

    /**
     * Inward adapter of a domain report manager assistant.
     */
    private static final String DOMAIN_ASSISTANT_INWARD_ADAPTER_ELEMENT = "DomainAssistantInwardAdapter";

    /**
     * Inward adapter used by the report manager proxies to receive events.
     */
    private static final String EVENT_LISTENER_INWARD_ADAPTER_ELEMENT = "EventListenerInwardAdapter";

    /**
     * Inward adapter used for incoming report messages.
     */
    private static final String REPORT_INWARD_ADAPTER_ELEMENT = "ReportInwardAdapter";

    /**
     * Optional persistence resource of a domain report manager.
     */
    private static final String PERSISTENCE_RESOURCE_ATTRIBUTE = "persistenceResource";

    /**
     * Optional flag of report manager elements, passed on to the domain
     * report manager assistant. Defaults to false.
     */
    private static final String CANNOT_CREATE_REPORTS_ATTRIBUTE = "cannotCreateReports";

    /**
     * Set of parameters needed in order to start checking report instances.
     */
    private static final String SYSTEM_STATUS_CHECKER_ELEMENT = "SystemStatusChecker";

    /**
     * A report checker's run interval.
     */
    private static final String CHECK_INTERVAL_ATTRIBUTE = "checkIntervalInSeconds";

    /**
     * The time to wait before reports are removed from the report manager after
     * they are not being used anymore.
     */
    private static final String REMOVE_UNUSED_REPORTS_AFTER_ATTRIBUTE = "removeUnusedReportsAfterSeconds";

    /**
     * The time to wait before a report might be considered to be unused.
     */
    private static final String CONSIDER_UNUSED_AFTER_ATTRIBUTE = "considerUnusedAfterSeconds";
    /**
     * Kept as a string because it is passed as the attribute default and then parsed and checked
     * like a configured value.
     */
    private static final String DEFAULT_CONSIDER_UNUSED_AFTER_SECONDS = "10";

    /**
     * A comma separated list of reports that will be exempted from removal.
     */
    private static final String REPORTS_NOT_TO_REMOVE_ATTRIBUTE = "reportsNotToRemove";

    /**
     * The JMS session kind used by the report proxy.
     * Can be set to "shared" or to "per query".
     * Shared session is used by default.
     */
    private static final String JMS_SESSION_KIND_ATTRIBUTE = "JMSSessionKind";
    private static final String SHARED_SESSION_KIND = "shared";
    /**
     * Only this exact value selects a session per query; any other value, including a missing one,
     * gives the shared session.
     */
    private static final String PER_QUERY_SESSION_KIND = "per query";

    /**
     * Thread per listener policy of the report proxy. Defaults to false.
     */
    private static final String THREAD_PER_LISTENER_ATTRIBUTE = "threadPerListener";

    /**
     * Domain report manager assistants, mapped to the names of their
     * outward adapters.
     */
    private final Map<String, RPTDomainReportManagerAssistant> domainAssistants;
    /**
     * These registries are never assigned here, so their getters return null unless a subclass
     * sets them.
     */
    private RPTReportManagerRegistry reportManagerRegistry;
    private IRPTElementCreatorRegistry elementCreatorRegistry;
    private RPTElementSpecToStringConverterRegistry elementSpecToStringConverterRegistry;

    /**
     * Name of the default report manager.
     */
    private String defaultReportManagerName;

    /**
     * Map containing the report managers, mapped to their
     * respective logical names.
     */
    private HashMap reportManagers;

    /**
     * Map containing the domain report managers, mapped to their
     * respective logical names.
     */
    private HashMap domainReportManagers;

    public RPTXmlSystemConfigProvider(String id) throws RPTConfigurationException, RPTBadResourceException,
                                                        RPTAccessException, RPTAssistantRegistrationException
    {
        // Loads the XML from the resource id and then defers to the XMLData constructor.
        this(RPTXmlUtilityFunctions.createXmlDataFromResource(id));
    }

    public RPTXmlSystemConfigProvider(XMLData data) throws RPTConfigurationException, RPTAccessException, RPTAssistantRegistrationException
    {
        // RPTSystem Element must be present.
        if (data == null)
        throw new RPTConfigurationException("RPTSystem");

        // ReportManagersConfiguration Element  must be present.
        final XMLData reportManagersData = 
        	GlobalSystem.getProcessData(
        			data.getDocumentPart(REPORT_MANAGERS_CONFIGURATION_ELEMENT));

        // A missing ReportManagersConfiguration element is a configuration error, not an empty
        // system.
        if (reportManagersData == null)
        {
            throw new RPTConfigurationException(XMLException.createElementNotFoundInElement(GlobalSystem.getProcessType(), REPORT_MANAGERS_CONFIGURATION_ELEMENT));
        }
        // Initialize variables
        reportManagers = new HashMap(1);
        // Filled only for assistant types and read later by the recovery handler.
        domainAssistants = new HashMap();
        domainReportManagers = new HashMap(1);

        //
        // Domain report managers are initialized before the report managers.
        //
        XMLData domainManagerListData = reportManagersData.getDocumentPart(DOMAIN_MANAGER_LIST_ELEMENT);

        // Domain managers are built first; a missing DomainManagerList just leaves no domain
        // managers.
        if(domainManagerListData != null)
        {
            ISizedIterator domainManagerNodes = domainManagerListData.getDocumentPartsByTagName(DOMAIN_MANAGER_ELEMENT);

            while(domainManagerNodes.hasNext())
            {
                // A domain manager that cannot connect is logged and skipped, so it is absent from
                // the domain map; other configuration errors still abort construction.
                try
                {
                    initializeDomainManager((XMLData) domainManagerNodes.next());
                }
                catch(RPTCannotConnectException e)
                {
                    // The domain report manager could not be initialized. Log the error and continue.
                    GlobalSystem.getLogFacility().error().write(e);
                }
            }
        }

        // A missing ReportManagerList leaves no report managers and a null default name.
        XMLData reportManagerListData = reportManagersData.getDocumentPart(REPORT_MANAGER_LIST_ELEMENT);

        if(reportManagerListData != null)
        {
            // Set the logical name of the default report manager.
            defaultReportManagerName = reportManagerListData.getAttributeStringValue(DEFAULT_MANAGER_NAME_ATTRIBUTE, null);

            // Initialize each individual report manager.
            ISizedIterator reportManagerNodes = reportManagerListData.getDocumentPartsByTagName(REPORT_MANAGER_ELEMENT);

            while(reportManagerNodes.hasNext())
            {
                initializeManager((XMLData) reportManagerNodes.next());
            }

            // Check if the default report manager name is defined.
            // Check if there is only one configured manager. In this case, it can
            // be the default, without being explicitly mentioned in  the
            // configuration file.
            if(defaultReportManagerName == null)
            {
                // With zero or several managers and no explicit default, the default name stays
                // null.
                if(reportManagers.size() == 1)
                {
                    defaultReportManagerName = (String) reportManagers.keySet().iterator().next();
                }
            }
            // In case the default report manager name is set, check if the
            // configuration file contains a report manager with this name.
            // If not, the configuration is incorrect. 
            else
            {
            	// resolve environment variables in the default manager name
            	try {
        			// If substitution fails the unsubstituted name is kept and the lookup below
        			// decides.
        			defaultReportManagerName = UtilityFunctions.substituteEnvironmentVariables(defaultReportManagerName);	
        		} catch (ParseException e) {
        			// log and go on; the check below rejects an unknown name
        			GlobalSystem.getLogFacility().error().write(e);
        		}
            	
                // Names are matched after substitution on both sides, e.g. a default and a manager
                // both written with the same variable resolve to the same key.
                if(!reportManagers.containsKey(defaultReportManagerName))
                {
                    throw new RPTConfigurationException(new XMLException(DEFAULT_MANAGER_NAME_ATTRIBUTE, REPORT_MANAGER_LIST_ELEMENT, defaultReportManagerName, reportManagers.keySet().toArray()));
                }
            }
        }
        // The recovery handler is registered only when a registry exists; without one, assistants
        // are never re-registered after recovery.
        if(null != RecoverySystem.getNotificationHandlerRegistry())
        {
            RecoverySystem.getNotificationHandlerRegistry().register("RPTSystem",
                new IRecoveryNotificationHandler()
                {
                    @Override
                    public final void onRecovery()
                    {
                        // Reads domainAssistants at recovery time, so it sees every assistant
                        // added during construction.
                        if(domainAssistants.isEmpty())
                        {
                            GlobalSystem.getLogFacility().warning().write("No assistants to recover");
                        }
                        else
                        {
                            Iterator iterAssistants = domainAssistants.values().iterator();
                            while(iterAssistants.hasNext())
                            {
                                RPTDomainReportManagerAssistant assistant = (RPTDomainReportManagerAssistant) iterAssistants.next();
                                
                                // Re-register the assistant with its outward adapter.
                                try
                                {
                                    // Each assistant is re-registered with its domain manager
                                    // first, then its reports; a failure in one step is logged and
                                    // does not stop the other step or the remaining assistants.
                                    assistant.getDomainReportManagerOutwardAdapter().registerAssistant(assistant.getName(), assistant.getAccessInfo(), GlobalSystem.getUserTicket());
                                    GlobalSystem.getLogFacility().warning().write("Re-registering RPT assistant "
                                        + assistant.getName() + " on "
                                        + assistant.getDomainReportManagerOutwardAdapter().getName());
                                }
                                catch(RPTAssistantRegistrationException e)
                                {
                                    GlobalSystem.getLogFacility().error().write(e);
                                }
                                catch(RPTAccessException e)
                                {
                                    GlobalSystem.getLogFacility().error().write(e);
                                }
                                catch(RPTSecurityException e)
                                {
                                    GlobalSystem.getLogFacility().error().write(e);
                                }

                                // Re-register the reports hosted by the assistant.
                                try
                                {
                                    assistant.reregisterReports();
                                }
                                catch(RPTAccessException e)
                                {
                                    GlobalSystem.getLogFacility().error().write(e);
                                }
                            }
                        }
                    }
                });
        }
    }

    @Override
    public String getDefaultReportManagerName()
    {
        return defaultReportManagerName;
    }

    @Override
    public String[] getReportManagerNames()
    {
        // Returns a new array on each call; order follows the HashMap and is not stable.
        String[] managerNames = new String[reportManagers.size()];
        reportManagers.keySet().toArray(managerNames);
        return managerNames;
    }

    @Override
    public IRPTReportManager getReportManager(String managerName)
    {
        // Returns null both for an unknown name and for a proxy that could not connect.
        return (IRPTReportManager) reportManagers.get(managerName);
    }

    @Override
    public RPTReportManagerRegistry getReportManagerRegistry()
    {
        return reportManagerRegistry;
    }

    @Override
    public IRPTElementCreatorRegistry getElementCreatorRegistry()
    {
        return this.elementCreatorRegistry;
    }

    @Override
    public RPTElementSpecToStringConverterRegistry getElementSpecToStringConverterRegistry()
    {
        return this.elementSpecToStringConverterRegistry;
    }

    @Override
    public IRPTElementSpecClassExtractor getSpecClassExtractor()
    {
        // A new extractor is created on every call.
        return new RPTXmlElementSpecClassExtractor();
    }
    
    @Override
    public IRPTReportInfoLoader getReportInfoLoader()
    {
    	return new RPTXmlReportInfoLoader();
    }
    
    /**
     * Builds one report manager from a ReportManager element and stores it under its substituted
     * name; a later element with the same name replaces the earlier one.
     */
    protected void initializeManager(XMLData reportManagerData)
    throws RPTConfigurationException, RPTAssistantRegistrationException, RPTAccessException
    {
        // The report manager should not be empty.
        if(reportManagerData == null)
        {
            throw new RPTConfigurationException(new XMLException(REPORT_MANAGER_ELEMENT));
        }

        XMLData adapters = reportManagerData.getDocumentPart(ADAPTERS_LIST_ELEMENT);
        XMLData config = reportManagerData.getDocumentPart(REPORT_MANAGER_CONFIG_ELEMENT);
        XMLData registryAdapters = reportManagerData.getDocumentPart(DOMAIN_REGISTRY_ADAPTERS_LIST_ELEMENT);

        // Get the name of the class used by the manager.
        String className = reportManagerData.getAttributeStringValue(CLASS_ATTRIBUTE, null);

        // Get the logical name of the report manager used
        // while processing report queries.
        String managerName = reportManagerData.getAttributeStringValue(NAME_ATTRIBUTE, null);

        // Get the type of the report manager used
        // while processing report queries.
        String managerType = reportManagerData.getAttributeStringValue(MANAGER_TYPE_ATTRIBUTE, null);

        // Only read for assistant types; ignored for local and plain proxy managers.
        boolean cannotCreateReports = reportManagerData.getAttributeBooleanValue(CANNOT_CREATE_REPORTS_ATTRIBUTE, false);

        // Check if the manager type is specified.
        if(managerType == null)
        {
            // Type is checked before name, so an element missing both reports the missing type.
            throw new RPTConfigurationException(new XMLException(MANAGER_TYPE_ATTRIBUTE, REPORT_MANAGER_ELEMENT));
        }

        // Check if the manager name is specified.
        if(managerName == null)
        {
            throw new RPTConfigurationException(new XMLException(MANAGER_NAME_ATTRIBUTE, REPORT_MANAGER_ELEMENT));
        }

        // Replace the manager name with actual values in environment
        // variables.
        try
        {
            managerName = UtilityFunctions.substituteEnvironmentVariables(managerName);
        }
        catch(ParseException ex)
        {
            // The properties still contain illegal environment variables. Log
            // the error message.
            GlobalSystem.getLogFacility().error().write(ex);
        }

        // If no manager class is defined, then instantiate a RPTReportManager or a 
        // RPTReportManagerProxy object, depending of the type of the report manager.
        if(className == null)
        {
            // The local manager is created for every type; assistants use it as their local manager.
            RPTReportManager manager = new RPTReportManager(managerName);

            // String switch on managerType; matching is exact and case sensitive.
            switch(managerType)
            {
                case LOCAL_MANAGER_TYPE:
                    // This is a manager that handles the local domain.
                    // The local manager will not be registered in the domain registry, it will simply
                    // be part of this reportSystem.
                    reportManagers.put(managerName, manager);
                    break;

                case DOMAIN_MANAGER_PROXY_TYPE:
                case DOMAIN_MANAGER_ASSISTANT_TYPE:
                case DOMAIN_MANAGER_PROXY_REPLICATED_TYPE:
                case DOMAIN_MANAGER_ASSISTANT_REPLICATED_TYPE:
                    // The adapters element configures the proxy; for assistants, registryAdapters
                    // configures the assistant side separately.
                    IRPTReportManagerProxyConfigProvider proxyConfigProvider =
                    getReportManagerProxyConfigProvider(adapters, config, managerName);

                    RPTReportManagerProxy proxy = null;
                    try
                    {
                        if((managerType.equals(DOMAIN_MANAGER_ASSISTANT_TYPE)) || (managerType.equals(DOMAIN_MANAGER_ASSISTANT_REPLICATED_TYPE)))
                        {
                            InwardAdapterConfigProvider assistantConfigProvider = getAssistantProvider(registryAdapters);
                            OutwardAdapterConfigProvider assistantEventListenerConfigProvider = getEventListenerProvider(registryAdapters);
                            InwardAdapterConfigProvider outwardDomainReportManagerAdapterConfigProvider = getReportProvider(registryAdapters);

                            // Create the domain report manager assistant.
                            RPTDomainReportManagerAssistant assistant = new RPTDomainReportManagerAssistant(
                            proxyConfigProvider.getOutwardDomainReportManagerAdapterConfig(),
                            assistantConfigProvider,     manager /* immediately local */,
                            outwardDomainReportManagerAdapterConfigProvider,
                            assistantEventListenerConfigProvider,
                            managerType.equals(DOMAIN_MANAGER_ASSISTANT_REPLICATED_TYPE), cannotCreateReports);

                            // Keyed by outward adapter name, so two assistants whose adapters
                            // share a name leave only the last one for recovery.
                            domainAssistants.put(assistant.getDomainReportManagerOutwardAdapter().getName(), assistant);

                            // The created assistant is passed on to the proxy.
                            if(managerType.equals(DOMAIN_MANAGER_ASSISTANT_TYPE))
                            {
                                proxy = new RPTReportManagerProxy(proxyConfigProvider, assistant);
                            }
                            else
                            {
                                proxy = new RPTReplicatedReportManagerProxy(proxyConfigProvider, assistant);
                            }
                        }
                        // Create the report manager proxy instance.
                        else if(managerType.equals(DOMAIN_MANAGER_PROXY_TYPE))
                        {
                            proxy = new RPTReportManagerProxy(proxyConfigProvider);
                        }
                        else
                        {
                            // domainManagerProxyReplicated
                            proxy = new RPTReplicatedReportManagerProxy(proxyConfigProvider);
                        }
                    }
                    catch(RPTCannotConnectException e)
                    {
                        // The report manager could not be initialized. Log the error and continue.
                        GlobalSystem.getLogFacility().error().write(e);
                    }

                    // Add to the list; the proxy is null if it could not connect.
                    reportManagers.put(managerName, proxy);
                    break;

                default:
                    // An unknown type is fatal, unlike a failed connection.
                    throw new RPTConfigurationException(new XMLException(MANAGER_TYPE_ATTRIBUTE, REPORT_MANAGER_ELEMENT,
                                                                         managerType));
            } // end switch managerType

            return;
        } // end className == null

        // Reached only when a class attribute is present.
        throw new UnsupportedOperationException("TODO - reflection should be realized here");
    }

    /**
     * Reads ReportInwardAdapter from the given list; a missing list or element gives the default
     * inward adapter settings.
     */
    protected InwardAdapterConfigProvider getReportProvider(XMLData provider) throws RPTConfigurationException
    {
        InwardAdapterConfigProvider configProvider = null;

        if(provider != null)
        {
            provider = provider.getDocumentPart(REPORT_INWARD_ADAPTER_ELEMENT);
            if(provider != null)
            {
                configProvider = new InwardAdapterConfigProvider(provider);
            }
        }

        // If no information on configuring the inward adapter is available, use the
        // default parameters.
        if(configProvider == null)
        {
            configProvider = new InwardAdapterConfigProvider();
        }

        return configProvider;
    }

    /**
     * Reads DomainAssistantInwardAdapter, falling back to defaults when absent.
     */
    protected InwardAdapterConfigProvider getAssistantProvider(XMLData provider) throws RPTConfigurationException
    {
        InwardAdapterConfigProvider configProvider = null;

        if(provider != null)
        {
            provider = provider.getDocumentPart(DOMAIN_ASSISTANT_INWARD_ADAPTER_ELEMENT);
            if(provider != null)
            {
                configProvider = new InwardAdapterConfigProvider(provider);
            }
        }

        // If no information on configuring the inward adapter is available, use the
        // default parameters.
        if(configProvider == null)
        {
            configProvider = new InwardAdapterConfigProvider();
        }

        return configProvider;
    }
    

    /**
     * The adapter name is always overridden with the given name, even when the XML configures one.
     */
    protected OutwardAdapterConfigProvider getDomainManagerProvider(XMLData provider, String clusterAddressablePOA) throws RPTConfigurationException
    {
        OutwardAdapterConfigProvider configProvider = null;

        if(provider != null)
        {
            provider = provider.getDocumentPart(DOMAIN_MANAGER_OUTWARD_ADAPTER_ELEMENT);
            if(provider != null)
            {
                configProvider = new OutwardAdapterConfigProvider(provider);
            }
        }

        // If no information on configuring the outward adapter is available, use the
        // default parameters.
        if(configProvider == null)
        {
            configProvider = new OutwardAdapterConfigProvider();
        }

        // give the adapter the requested name.
        configProvider.setAdapterName(clusterAddressablePOA);

        return configProvider;
    }

    /**
     * Missing configuration gives an EVENTSERVICE kind adapter rather than the plain default used
     * for the other adapters.
     */
    protected OutwardAdapterConfigProvider getEventListenerProvider(XMLData provider) throws RPTConfigurationException
    {
        OutwardAdapterConfigProvider configProvider = null;

        if(provider != null)
        {
            provider = provider.getDocumentPart(EVENT_LISTENER_OUTWARD_ADAPTER_ELEMENT);
            if(provider != null)
            {
                configProvider = new OutwardAdapterConfigProvider(provider);
            }
        }

        // If no information on configuring the outward adapter is available, use the
        // default parameters with an EVENTSERVICE kind of adapter.
        if(configProvider == null)
        {
            configProvider = new OutwardAdapterConfigProvider();
            configProvider.setAdapterKind(EVENT_SERVICE_KIND);
        }

        return configProvider;
    }


    /**
     * Both adapter providers are built from the same AdaptersList; domainClusterName becomes the
     * outward adapter name.
     */
    protected IRPTReportManagerProxyConfigProvider getReportManagerProxyConfigProvider(XMLData provider,
                                                                                       XMLData configProvider,
                                                                                       String domainClusterName) throws RPTConfigurationException
    {
    	OutwardAdapterConfigProvider dmConfigProvider = getDomainManagerProvider(provider, domainClusterName);
    	InwardAdapterConfigProvider elConfigProvider = getEventListenerInwardProvider(provider);
                
        RPTDefaultReportManagerProxyConfigProvider proxyConfigProvider = null;
        if(configProvider != null)
        {
            configProvider = configProvider.getDocumentPart(REPORT_PROXY_CONFIG_ELEMENT);
            if(configProvider != null)
            {
                // 0 - shared session, 1 - session per query
                int sessionKind = 0;

                // The attribute is read without a default; a missing value is assumed to come back
                // as null, which keeps the shared session.
                String sessionKindAttr = configProvider.getAttributeStringValue(JMS_SESSION_KIND_ATTRIBUTE);
                if(PER_QUERY_SESSION_KIND.equals(sessionKindAttr))
                {
                    sessionKind = 1;
                }
                // Note that if "shared" or any other string value specified, "shared" mode
                // will be used by default.

                boolean threadPerListener =
                configProvider.getAttributeBooleanValue(THREAD_PER_LISTENER_ATTRIBUTE, false);

                proxyConfigProvider = new RPTDefaultReportManagerProxyConfigProvider(
                new RPTDefaultReportProxyConfigProvider(sessionKind, threadPerListener),
                    elConfigProvider, dmConfigProvider);
            }
        }

        // If no proxy configuration is available, use the default parameters.
        if(proxyConfigProvider == null)
        {
            // Used when ReportManagerConfig or its ReportProxyConfig child is missing; no session
            // or thread settings are passed.
            proxyConfigProvider = new RPTDefaultReportManagerProxyConfigProvider(elConfigProvider, dmConfigProvider);
        }

        return proxyConfigProvider;
    }
    

    /**
     * Like getEventListenerProvider, but for the inward side: missing configuration defaults to
     * the EVENTSERVICE kind.
     */
    protected InwardAdapterConfigProvider getEventListenerInwardProvider(XMLData provider) throws RPTConfigurationException
    {
        InwardAdapterConfigProvider configProvider = null;
        
        if(provider != null)
        {
            provider = provider.getDocumentPart(EVENT_LISTENER_INWARD_ADAPTER_ELEMENT);
            if(provider != null)
            {
                configProvider = new InwardAdapterConfigProvider(provider);
            }
        }

        // If no information on configuring the inward adapter is available, use the
        // default parameters with an EVENTSERVICE kind of adapter.
        if(configProvider == null)
        {
        	configProvider = new InwardAdapterConfigProvider();
        	configProvider.setAdapterKind(EVENT_SERVICE_KIND);
        }
        
        return configProvider;
    }

    
    @Override
    public String[] getDomainReportManagerNames()
    {
        // Snapshot array in HashMap order.
        String[] managerNames = new String[domainReportManagers.size()];
        domainReportManagers.keySet().toArray(managerNames);
        return managerNames;
    }

    
    @Override
    public IRPTDomainReportManager getDomainReportManager(String name)
    {
        return (IRPTDomainReportManager) domainReportManagers.get(name);
    }


    /**
     * Builds one domain manager; type defaults to "regular", and the manager name is used as its
     * inward adapter name.
     */
    protected void initializeDomainManager(XMLData managerData)
    throws RPTConfigurationException, RPTCannotConnectException
    {
        IRPTDomainReportManager regularManager = null;

        XMLData adaptersData = managerData.getDocumentPart(ADAPTERS_LIST_ELEMENT);

        String managerName = managerData.getAttributeStringValue(NAME_ATTRIBUTE, null);
        // Only "regular" and "replicated" are accepted; the check comes after the status checker
        // is read, so checker errors surface first.
        String managerTypeStr = managerData.getAttributeStringValue(TYPE_ATTRIBUTE, REGULAR_TYPE);
        if(managerName == null)
        {
            throw new RPTConfigurationException(new XMLException(NAME_ATTRIBUTE, DOMAIN_MANAGER_ELEMENT));
        }

        // initialize parameters
        InwardAdapterConfigProvider domainManagerProvider = getDomainManagerInwardProvider(adaptersData, managerName);
        OutwardAdapterConfigProvider eventListenerProvider = getEventListenerProvider(adaptersData);
        InwardAdapterConfigProvider reportProvider = getReportProvider(adaptersData);
        String persistenceResource = managerData.getAttributeStringValue(PERSISTENCE_RESOURCE_ATTRIBUTE, null);
        // Null when no SystemStatusChecker element exists; both manager types receive it as is.
        IRPTDomainStatusCheckerConfigProvider statusCheckerConfigProvider = createStatusChekerConfigProvider(managerData);

        if(REGULAR_TYPE.equals(managerTypeStr))
        {
          // create a regular manager
          regularManager = new RPTDomainReportManager(domainManagerProvider,
          eventListenerProvider, reportProvider, managerName, persistenceResource, statusCheckerConfigProvider);
        }
        else if(REPLICATED_TYPE.equals(managerTypeStr))
        {
          // create a replicated manager
          regularManager = new RPTReplicatedDomainReportManager(domainManagerProvider,
          eventListenerProvider, reportProvider, managerName, persistenceResource, statusCheckerConfigProvider);
        }
        else
        {
          throw new RPTConfigurationException(new XMLException(TYPE_ATTRIBUTE
          , DOMAIN_MANAGER_ELEMENT, managerTypeStr, new String[] { REGULAR_TYPE , REPLICATED_TYPE }));
        }

        // A duplicate name replaces the earlier domain manager.
        domainReportManagers.put(managerName, regularManager);
    }


    /**
     * The adapter name is always set to the manager name, whatever the XML says.
     */
    protected InwardAdapterConfigProvider getDomainManagerInwardProvider(XMLData provider, String domainClusterName) throws RPTConfigurationException
    {
        InwardAdapterConfigProvider configProvider = null;

        if(provider != null)
        {
            provider = provider.getDocumentPart(DOMAIN_MANAGER_INWARD_ADAPTER_ELEMENT);
            if(provider != null)
            {
                configProvider = new InwardAdapterConfigProvider(provider);
            }
        }

        // If no information on configuring the inward adapter is available, use the
        // default parameters.
        if(configProvider == null)
        {
            configProvider = new InwardAdapterConfigProvider();
        }

        // give the adapter the requested name.
        configProvider.setAdapterName(domainClusterName);

        return configProvider;
    }


    /**
     * Check interval and removal delay are mandatory once the element is present;
     * considerUnusedAfterSeconds defaults to 10.
     */
    protected IRPTDomainStatusCheckerConfigProvider createStatusChekerConfigProvider(XMLData managerData) throws RPTConfigurationException
    {
        XMLData statusData = managerData.getDocumentPart(SYSTEM_STATUS_CHECKER_ELEMENT);
        if(statusData == null)
        {
            return null;
        }

        // A list such as "a, b" is split on commas; the final argument of getTokens is passed as
        // true.
        String untochableReports = statusData.getAttributeStringValue(REPORTS_NOT_TO_REMOVE_ATTRIBUTE, null);

        final RPTDomainStatusCheckerConfigProvider result = 
                new RPTDomainStatusCheckerConfigProvider(readPositiveLongAttribute(statusData, CHECK_INTERVAL_ATTRIBUTE, null),
                                                         readPositiveLongAttribute(statusData, REMOVE_UNUSED_REPORTS_AFTER_ATTRIBUTE, null),
                                                         readPositiveLongAttribute(statusData, CONSIDER_UNUSED_AFTER_ATTRIBUTE, DEFAULT_CONSIDER_UNUSED_AFTER_SECONDS),
                                                         (untochableReports != null ? UtilityFunctions.getTokens(untochableReports, ",", true) : null));

        return result;
    }


    /**
     * Convenience method for reading a positive long value.
     *
     * @param argument The XMLData instance that to be got the attribute from.
     * @param key The key of the attribute to be read.
     * @param defaultValue The default value of the attribute.
     *
     * @return The value of the specified <code>key</code> attribute.
     * @throws RPTConfigurationException if the attribute is missing or not a positive number.
     */
    private long readPositiveLongAttribute(final XMLData argument, final String key, final String defaultValue) throws RPTConfigurationException
    {
        // The default stands in only for a missing attribute; a present but invalid value is still
        // rejected.
        final String valueSt = argument.getAttributeStringValue(key, defaultValue);

        if(valueSt == null)
        {
            throw new RPTConfigurationException(new XMLException(key, SYSTEM_STATUS_CHECKER_ELEMENT));
        }

        long value = -1;
        boolean numberFormatException = false;

        try
        {
            // Any parse failure, including overflow or non numeric text, is reported with the raw
            // value.
            value = Long.valueOf(valueSt).longValue();
        }
        catch(Exception e)
        {
            numberFormatException  = true;
        }

        // Zero and negative values are rejected, e.g. "0" or "-5" fail while "30" gives 30.
        if(numberFormatException || (value <= 0))
        {
            throw new RPTConfigurationException(new XMLException(key, SYSTEM_STATUS_CHECKER_ELEMENT, valueSt));
        }
        return value;
    }

    /**
     * Holds the status checker values as given; the report list may be null when no
     * reportsNotToRemove attribute exists.
     */
    static class RPTDomainStatusCheckerConfigProvider implements IRPTDomainStatusCheckerConfigProvider
    {
        long checkIntervalInSeconds_;
        long reportLifeTimeInSeconds_;
        long considerUnusedAfterInSeconds_;
        String[] untouchableReports_;

        public RPTDomainStatusCheckerConfigProvider(long checkIntervalInSeconds_, long reportLifeTimeInSeconds_, long considerUnusedAfterInSeconds_, String[] untouchableReports_)
        {
            this.checkIntervalInSeconds_ = checkIntervalInSeconds_;
            this.reportLifeTimeInSeconds_ = reportLifeTimeInSeconds_;
            this.considerUnusedAfterInSeconds_ = considerUnusedAfterInSeconds_;
            this.untouchableReports_ = untouchableReports_;
        }

        @Override
        public long getCheckIntervalInSeconds()
        {
            return checkIntervalInSeconds_;
        }

        @Override
        public long getReportLifeTimeInSeconds()
        {
            return reportLifeTimeInSeconds_;
        }

        @Override
        public long getConsiderUnusedAfterInSeconds()
        {
            return considerUnusedAfterInSeconds_;
        }

        @Override
        public String[] getUntouchableReports()
        {
            // Returns the stored array itself, not a copy.
            return untouchableReports_;
        }
    }


    /**
     * Creates IRPTElementSpecToStringConverter using default implementation.
     *
     * @return IRPTElementSpecToStringConverter using default implementation.
     */
    private IRPTElementSpecToStringConverter createElementSpecToStringConverter()
    {
        return new RPTDefaultElementSpecToStringConverter(false);
    }
}
