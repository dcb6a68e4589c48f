/*
 * Reads the AppAdmin element of an XML configuration into ping timing, component readiness timing,
 * resource names, inward and outward adapter settings, a scheduled-command list and an optional
 * monitoring agent. When the element is missing or has useDefault set, initDefaults builds adapter
 * and schedule providers and every other value keeps its field initializer. Otherwise the
 * constructor reads each attribute in turn, applies an optional adapter name override, and creates
 * the monitoring agent by reflection. After construction only getters are offered, so the object
 * is read-only to callers.
 */
package com.zalrizo.appadmin.configprovider;

import com.zalrizo.appadmin.ISystemMonitoringAgent;
import com.zalrizo.appadmin.schedule.configprovider.IScheduledCommandListConfigProvider;
import com.zalrizo.appadmin.schedule.configprovider.ScheduledCommandListConfigProvider;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.configprovider.IInwardAdapterConfigProvider;
import com.zalrizo.util.configprovider.IInwardAdapterListConfigProvider;
import com.zalrizo.util.configprovider.IOutwardAdapterConfigProvider;
import com.zalrizo.util.configprovider.InwardAdapterConfigProvider;
import com.zalrizo.util.configprovider.InwardAdapterListConfigProvider;
import com.zalrizo.util.configprovider.OutwardAdapterConfigProvider;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDataPathElement;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

public class AppAdminConfigProvider
   {
    public static final String CFG_APPADMIN = "AppAdmin";
    public static final String CFG_USE_DEFAULT = "useDefault";
    public static final String CFG_PING_INTERVAL = "pingInterval";
    public static final String CFG_PINGER_TIMEOUT = "pingerTimeout";
    public static final String CFG_COMPONENT_DEPENDENCY_MAP_RESOURCE = "componentDependencyMapResource";
    public static final String CFG_SCHEDULED_COMMAND_RESOURCE = "scheduledCommandResource";
    public static final String CFG_COMPONENT_IS_READY_CHECK_INTERVAL =
        "componentIsReadyCheckInterval";
    public static final String CFG_COMPONENT_IS_READY_MAX_CHECK_TIME =
        "componentIsReadyMaxCheckTime";
    public static final String CFG_STATE_PERSISTENCE_RESOURCE = "statePersistenceResource";

    /**
     * Both the inward template and the outward provider start with this name, and a name attribute
     * on the AppAdmin element can replace it.
     */
    public final String DEFAULT_ADAPTER_NAME = "AppAdmin";

    /**
     * In case a pingerTimeout is not provided in the configuration, we will need
     * to create a default value using the following multiple of pingInterval_.
     */
    public static final int PINGER_INTERVAL_MULTIPLE_FOR_PINGER_TIMEOUT = 2;

    /**
     * DEFAULT Constructor.
     */
    public AppAdminConfigProvider()
       {
        // Field initializers have already set pingInterval to 15 and pingerTimeout to 30, so only
        // the providers need building here; systemMonitoringAgent and statePersistenceResource
        // stay null.
        initDefaults();
       }

    public AppAdminConfigProvider(XMLData xmldata)
       {
        // xmldata must not be null because it is dereferenced at once; only its AppAdmin child is
        // read below, apart from the agent lookup.
        XMLData d = xmldata.getDocumentPart(new XMLDataPathElement(CFG_APPADMIN));

        // On this path nothing else in the element is read, including the monitoring agent
        // configuration.
        if ((d == null) || (d.getAttributeBooleanValue(CFG_USE_DEFAULT, false)))
           {
            initDefaults();
           }
        else
           {
            // Read now but applied only once both adapter providers exist, since the override has
            // to reach each of them.
            String adapterName = d.getAttributeStringValue("name", null);

            // Only the presence of the element counts here, not what it contains.
            if (d.getDocumentPart(new XMLDataPathElement("InwardAdapterList")) != null)
               {
                installInwardAdapters = true;
               }

            // The template carries the default adapter name into the list provider, which also
            // receives the AppAdmin element.
            InwardAdapterConfigProvider iacp = new InwardAdapterConfigProvider();
            iacp.setAdapterName(DEFAULT_ADAPTER_NAME);
            inwardAdapterListConfigProvider =
                new InwardAdapterListConfigProvider(d, iacp);

            OutwardAdapterConfigProvider oacp = new OutwardAdapterConfigProvider();
            oacp.setAdapterName(DEFAULT_ADAPTER_NAME);
            outwardAdapterConfigProvider = new OutwardAdapterConfigProvider(d, oacp);

            // The defaults 5000 and 0 match the field initializers, so an absent attribute gives
            // the same value as the no-argument constructor.
            componentIsReadyCheckInterval = d.getAttributeLongValue(
                    CFG_COMPONENT_IS_READY_CHECK_INTERVAL, 5000L);

            componentIsReadyMaxCheckTime = d.getAttributeLongValue(
                    CFG_COMPONENT_IS_READY_MAX_CHECK_TIME, 0L);

            statePersistenceResource = d.getAttributeStringValue(
                    CFG_STATE_PERSISTENCE_RESOURCE, null);

            // The override reaches the outward provider and each inward provider the list yields;
            // each element must implement IInwardAdapterConfigProvider or the cast throws.
            if (adapterName != null)
               {
                outwardAdapterConfigProvider.setAdapterName(adapterName);

                for (Iterator it = inwardAdapterListConfigProvider.iterator(); it.hasNext();)
                   {
                    IInwardAdapterConfigProvider cp =
                        (IInwardAdapterConfigProvider)it.next();

                    cp.setAdapterName(adapterName);
                   }
               }

            try
               {
                // The current field value, 15, is passed as the default, so a missing attribute
                // changes nothing; if the call throws NumberFormatException the assignment is
                // skipped and 15 remains.
                pingInterval =
                    d.getAttributeIntegerValue(CFG_PING_INTERVAL, pingInterval);
               }
            catch (NumberFormatException e)
               {
                GlobalSystem.getLogFacility().error().write("Bad entry for " + CFG_PING_INTERVAL + " in " + xmldata);
               }

            try
               {
                // This must come after the pingInterval read because its default derives from it:
                // pingInterval="20" with no pingerTimeout gives 40, while a bad pingInterval
                // leaves 15 and gives 30.
                pingerTimeout =
                    d.getAttributeIntegerValue(CFG_PINGER_TIMEOUT,
                                               pingInterval *
                                               PINGER_INTERVAL_MULTIPLE_FOR_PINGER_TIMEOUT);
               }
            catch (NumberFormatException e)
               {
                GlobalSystem.getLogFacility().error().write("Bad entry for " + CFG_PINGER_TIMEOUT + " in " + xmldata);
               }

            // Absent gives an empty string, not null.
            componentDependencyMapResource =
                d.getAttributeStringValue(CFG_COMPONENT_DEPENDENCY_MAP_RESOURCE, "");

            // The attribute value is handed to the XMLData constructor as the resource; when the
            // attribute is absent, scheduledCommandListConfigProvider stays null on this path,
            // unlike initDefaults.
            if (d.isAttributeDefined(CFG_SCHEDULED_COMMAND_RESOURCE) == true)
               {
                XMLData scheduledCommandData =
                    new XMLData(d.getAttributeStringValue(CFG_SCHEDULED_COMMAND_RESOURCE));

                scheduledCommandListConfigProvider =
                    new ScheduledCommandListConfigProvider(scheduledCommandData);
               }
               
            // The search runs on the whole xmldata, not on the AppAdmin element, so the agent
            // element sits alongside AppAdmin or is the root itself.
            XMLData agentConfigData = SystemMonitoringAgentConfigProvider.getAgentConifgData(xmldata);
            
            if (agentConfigData != null)
               {
                try
                   {
                    // The named class needs a public constructor taking a single XMLData, and the
                    // instance it builds must implement ISystemMonitoringAgent.
                    Class implementationClass =
                        Class.forName(SystemMonitoringAgentConfigProvider.getImplementationClassName(agentConfigData));
                    
                    Class[] argTypes = new Class[] { XMLData.class };
                    
                    Constructor constructor = implementationClass.getConstructor(argTypes);
                    
                    Object[] constructorArgs = new Object[] { agentConfigData };
                    
                    systemMonitoringAgent = (ISystemMonitoringAgent)constructor.newInstance(constructorArgs);
                   }
                catch (ClassNotFoundException cnfe)
                   {
                    GlobalSystem.getLogFacility().error().write(cnfe);
                   }
                catch (NoSuchMethodException nsme)
                   {
                    GlobalSystem.getLogFacility().error().write(nsme);
                   }
                catch (InvocationTargetException ite)
                   {
                    GlobalSystem.getLogFacility().error().write(ite);
                   }
                catch (IllegalAccessException iae)
                   {
                    GlobalSystem.getLogFacility().error().write(iae);
                   }
                catch (InstantiationException ie)
                   {
                    GlobalSystem.getLogFacility().error().write(ie);
                   }
                catch (Exception e)
                   {
                    // This catch also takes any exception the earlier catches miss, such as a
                    // failed cast; in each case the error is logged, systemMonitoringAgent stays
                    // null and construction goes on.
                    GlobalSystem.getLogFacility().error().write(e);
                   }
               }
           }
       }

    /**
     * Initialize required properties with default values.
     */
    private void initDefaults()
       {
        // The inward list is built from the template alone, with no XML; installInwardAdapters is
        // not touched and stays false.
        InwardAdapterConfigProvider iacp = new InwardAdapterConfigProvider();
        iacp.setAdapterName(DEFAULT_ADAPTER_NAME);
        inwardAdapterListConfigProvider = new InwardAdapterListConfigProvider(iacp);
        outwardAdapterConfigProvider = new OutwardAdapterConfigProvider();
        outwardAdapterConfigProvider.setAdapterName(DEFAULT_ADAPTER_NAME);
        scheduledCommandListConfigProvider = new ScheduledCommandListConfigProvider();
       }
    
    
    /**
     * Null on the defaults path, when no agent element exists, or when creating the agent failed.
     */
    public ISystemMonitoringAgent getSystemMonitoringAgent()
       {
        return systemMonitoringAgent;
       }

    public IInwardAdapterListConfigProvider getInwardAdapterListConfigProvider()
       {
        return inwardAdapterListConfigProvider;
       }

    public IOutwardAdapterConfigProvider getOutwardAdapterConfigProvider()
       {
        return outwardAdapterConfigProvider;
       }

    public long getComponentIsReadyCheckInterval()
       {
        return componentIsReadyCheckInterval;
       }

    public long getComponentIsReadyMaxCheckTime()
       {
        return componentIsReadyMaxCheckTime;
       }

    public IScheduledCommandListConfigProvider getScheduledCommandListConfigProvider()
       {
        return scheduledCommandListConfigProvider;
       }

    /**
     * True only when the AppAdmin element contains an InwardAdapterList element.
     */
    public boolean isInstallInwardAdapters()
       {
        return installInwardAdapters;
       }

    public int getPingInterval()
       {
        return pingInterval;
       }

    public int getPingerTimeout()
       {
        return pingerTimeout;
       }

    public String getComponentDependencyMapResource()
       {
        return componentDependencyMapResource;
       }

    public String getStatePersistenceResource()
       {
        return statePersistenceResource;
       }

    /**
     * The text leaves out the readiness timings, statePersistenceResource and the monitoring
     * agent.
     */
    public String toString()
       {
        StringBuffer sb = new StringBuffer();

        sb.append("[ ").append("inward adapter list: ").append(this.inwardAdapterListConfigProvider).append(" ");
        sb.append("outward adapter: ").append(this.outwardAdapterConfigProvider).append(" ");
        sb.append("scheduledCommandConfigProvider_: ").append(this.scheduledCommandListConfigProvider).append(" ");
        sb.append("installInwardAdapters: ").append(this.installInwardAdapters).append(" ");
        sb.append("pingInterval_: ").append(this.pingInterval).append(" ");
        sb.append("pingerTimeout_: ").append(this.pingerTimeout).append(" ");
        sb.append("componentDependencyMapResource_: ").append(this.componentDependencyMapResource).append(" ");
        sb.append("]");

        return sb.toString();
       }

    /**
     * These initializers run before any constructor body even though they are declared last, which
     * is why the constructors can read pingInterval as a default.
     */
    private IInwardAdapterListConfigProvider inwardAdapterListConfigProvider = null;
    private IOutwardAdapterConfigProvider outwardAdapterConfigProvider = null;
    private IScheduledCommandListConfigProvider scheduledCommandListConfigProvider = null;
    private boolean installInwardAdapters = false;
    private int pingInterval = 15;
    /**
     * Evaluated after pingInterval, so it starts at 15 * 2 = 30.
     */
    private int pingerTimeout = pingInterval *
                                PINGER_INTERVAL_MULTIPLE_FOR_PINGER_TIMEOUT;
    private String componentDependencyMapResource = "";
    private long componentIsReadyCheckInterval = 5000L;
    private long componentIsReadyMaxCheckTime = 0;
    private ISystemMonitoringAgent systemMonitoringAgent;
    /**
     * Null unless the AppAdmin element sets statePersistenceResource.
     */
    private String statePersistenceResource;
   }
