package com.zalrizo.jmx;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;
import com.sun.jdmk.comm.AuthInfo;
import com.sun.jdmk.comm.HtmlAdaptorServer;

import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

/**
 * Encapsulates the functionality to create any/all components of the JMX
 * framework (e.g. create LocalMBServer, MBeans and notification handlers) to
 * process notifications.
 */
public final class JMXSystem
{
    // ----------------------------- Constants -----------------------------
    /**
     * Configuration tag name for the JMX framework used to configure
     * components for processing notifications.
     */
    public static final String          CFG_JMXSYSTEM = "JMXSystem";

    /**
     * Configuration tag name for the local MBServer.
     */
    private static final String         CFG_LOCAL_MBEAN_SERVER = "LocalMBeanServer";

    /**
     * Configuration tag name for the list of ConnectorServer that will be
     * hosted in the created MBServer.
     */
    private static final String         CFG_CONNECTOR_SERVER_LIST = "ConnectorServerList";

    /**
     * Configuration tag name for the list of connections to remote MBServers.
     */
    private static final String         CFG_REMOTE_MBEAN_SERVER_LIST = "RemoteMBeanServerList";

    /**
     * Configuration tag name for the list of MBeans that will be created in
     * this JVM.
     */
    private static final String         CFG_MBEAN_LIST = "MBeanList";

    /**
     * Configuration tag name for the list of notification handlers to be
     * created and registered with MBeans.
     */
    private static final String         CFG_HANDLER_LIST = "HandlerList";

    /**
     * Configuration tag name for the HTML adapter.
     */
    private static final String         CFG_HTML_ADAPTER = "HtmlAdapter";

    /**
     * Configuration attribute name of the LocalMBeanServer instance that
     * specifies the domain name for the MBServer to be created and used
     * for MBean registration.
     */
    private static final String         ATTR_DEFAULT_DOMAIN = "defaultDomain";

    /**
     * Configuration attribute name used on the root JMXSystem instance that
     * specifies the name of a resource that contains the configuration
     * information for this JMXSystem.
     */
    private static final String         ATTR_CONFIG_DATA_RESOURCE = "configDataResource";

    /**
     * Configuration attribute name used on an HTML adapter instance that
     * specifies the port from where it will reply to requests.
     */
    private static final String         ATTR_PORT = "port";

    /**
     * Configuration attribute name used on an HTML adapter instance that
     * specifies its full name.
     */
    private static final String         ATTR_NAME = "name";

    /**
     * Configuration attribute name used on an HTML adapter instance that
     * specifies the user its browser requests must log in as; with no user
     * the adapter asks for no login.
     */
    private static final String         ATTR_USER = "user";

    /**
     * Configuration attribute name used on an HTML adapter instance that
     * specifies the password of its user.
     */
    private static final String         ATTR_PASSWORD = "password";

    // ----------------------------- Fields -----------------------------
    /**
     * Flag indicating if this component has been initialized, by the first
     * invocation of the 'initialize' method.  This prevents JMXSystem from
     * being initialized twice.
     */
    private static boolean              initialized_ = false;

    /**
     * Instance of an HTML adaptor used to process requests.
     */
    private static HtmlAdaptorServer    htmlAdaptor_;

    /**
     * Instance of a local MBServer where MBeans are registered to and use
     * to aggregate notifications.
     */
    private static MBeanServer          mbServer_;

    /**
     * Cache of MBeans by the ObjectName under which they are registered.
     */
    private static Map <ObjectName, IMBean> mbeans_ = new HashMap <ObjectName, IMBean> ();

    /**
     * Map of notification handlers by their respective name.
     */
    private static Map                  notificationHandlers_ = new HashMap();

    /**
     * Map of MBeanServerConnections by their respective name in this local
     * JVM.  This will contain connections to MBeanServers that are either
     * created by the local JMXSystem or those MBeanServer whose instances
     * live in another JVM.
     */
    private static Map                  mbServerConnections_ = new HashMap();

    /**
     * Map of connector server strategies by their respective type.
     */
    private static Map                  connectorServers_ = new HashMap();

    /**
     * Flag indicating if the prod-time MBean and handler have been registered.
     */
    private static boolean prodTimeRegistered_ = false;

    // --------------------------- Methods -----------------------------
    /**
     * Creates and initializes all components that are required to publish
     * notifications to via the configured handlers, to selected
     * MBeanServerConnections.  This guarantees that the handlers,
     * MBeanServerConnections and MBeans are only created once in the entire
     * JVM.
     */
    public static final synchronized void initialize(XMLData configData_)
    {
        if (initialized_)
            throw new IllegalStateException("JMXSystem already initialized.");

        initialized_ = true;

        // load the configuration from the referenced resource
        configData_ = new XMLData(
            configData_.getAttributeStringValue(ATTR_CONFIG_DATA_RESOURCE));

        if (null != configData_)
        {
            XMLData cfgData = configData_.getDocumentPart(
                CFG_LOCAL_MBEAN_SERVER,
                false);

            if (null != cfgData)
            {
                // initialize local MBServer
                initLocalMBeanServer(cfgData);
            }
            else
            {
                GlobalSystem.getLogFacility().warning().write(
                    "No MBeanServer will be created");
            }

            // initialize remote MBeanServer connection list
            cfgData = configData_.getDocumentPart(
                CFG_REMOTE_MBEAN_SERVER_LIST,
                false);

            if (null != cfgData)
                loadRemoteMBeanServers(cfgData);

            // initialize MBeans
            cfgData = configData_.getDocumentPart(CFG_MBEAN_LIST, false);
            if (null != cfgData)
                loadMBeans(cfgData);

            // initialize notification handlers
            cfgData = configData_.getDocumentPart(CFG_HANDLER_LIST, false);
            if (null != cfgData)
                loadHandlers(cfgData);

            // create the HTML adaptor
            cfgData = configData_.getDocumentPart(CFG_HTML_ADAPTER, false);
            if (null != cfgData)
                startHtmlAdaptor(cfgData);

            // allows the MBean to start after all Handlers have been registered
            for(IMBean mbean : mbeans_.values())
            {
                mbean.finishInitialization();
            }
        }
    }

    /**
     * Get an MBServerConnection that has been created in this JVM.
     *
     * @param   name Name of the connection to retrieve.
     * @return  The connection to an MBServer, or null if no local or remote
     *  MBeanServerConnection exist in the system under the given name.
     */
    public static final MBeanServerConnection getMBServerConnection(
            String name)
    {
        Object obj = mbServerConnections_.get(name);
        if (null == obj)
            return null;

        return (obj instanceof IConnectorServerStrategy)
            ? ((IConnectorServerStrategy)obj).getMBeanServerConnection()
            : ((IConnectorStrategy)obj).getMBeanServerConnection();
    }

    /**
     * Returns the MBServer that has been created in this JVM.  This will be
     * <code>null</code> if the MBServer has not been created by this JVM.
     *
     * @return  The MBServer created in this process, or <code>null</code> if
     *  none was created.
     */
    public static final MBeanServer getMBServer()
    {
        return mbServer_;
    }

    /**
     * This enables the processing of prod-time notifications by creating
     * and registering a prod-time MBean, including the handler for the
     * ConnectionIsDownDuringProductionTime and
     * ConnectionIsUpDuringProductionTime notifications.
     *
     * @param   adminMode Flag that must be set for the MBean and handler to
     *  be registered.
     */
    public static synchronized void registerProdTimeJMXServerAndHandler(
        boolean adminMode)
    {
        // only register MBean & handler once and only if requested
        if (!adminMode || prodTimeRegistered_)
            return;

        // the following MBean relays the prod-time notifications to the
        // registered handler (the one below)
        String mbeanXML = "<MBean                                                                                           connectionNamePattern=\".*\"                                                                   implClass=\"com.zalrizo.eltrader.engine.mbean.StandardEngine\"                               notificationList=\"ConnectionIsDownDuringProductionTime,ConnectionIsUpDuringProductionTime\"   type=\"EnginesProdTimeNotifier\"                                                             />                                                                                             ";
        ObjectName name = createMBean(
            new XMLData(
                new StringReader(mbeanXML)
            )
        );

        // finish MBean initialization, which may require the
        // registration of the notification listeners
        if(name != null)
        {
            mbeans_.get(name).finishInitialization();
        }

        // register a notification handler listening to the MBean above
        String handlerXML = "<Handler                                                                                          implClass=\"com.zalrizo.eltrader.engine.mbean.ProductionTimeEngineEventMonitor\"             name=\"ProductionTimeEngineEventMonitor\"                                                    >                                                                                                <ListenerList>                                                                                   <Listener                                                                                        mbeanServer=\"ELTServices\"                                                                    mbeanType=\"EnginesProdTimeNotifier\"                                                        />                                                                                           </ListenerList>                                                                             </Handler>                                                                                     ";
                createHandler(
            new XMLData(
                new StringReader(
                    handlerXML)));

        prodTimeRegistered_ = true;
    }

    /**
     * Initializes the LocalMBServer.
     *
     * @param   cfgData XMLData with the configuration data for the JMXSystem
     *  subsystem.
     */
    private static final void initLocalMBeanServer(XMLData cfgData)
    {
        // retrieve the MBServer name, if any
        final String mbsName =
            cfgData.getAttributeStringValue(ATTR_DEFAULT_DOMAIN, null);

        // create the LocalMBServer
        mbServer_ = (null != mbsName)
            ? MBeanServerFactory.createMBeanServer(mbsName)
            : ManagementFactory.getPlatformMBeanServer();

        // get the list of connector servers that are defined and create them
        XMLData connectorData = cfgData.getDocumentPart(
            CFG_CONNECTOR_SERVER_LIST);

        if (null != connectorData)
        {
            Iterator connectors = connectorData.getDocumentPartsByTagName(
                "ConnectorServer");

            while((null != connectors) && connectors.hasNext())
            {
                XMLData currData = (XMLData) connectors.next();

                try
                {
                    // create the connector server strategy from the given attributes
                    IConnectorServerStrategy currServer = (IConnectorServerStrategy)
                        UtilityFunctions.createInstance(currData.getAttributeStringValue(
                            "implClass"));

                    currServer.initialize(mbServer_, currData);

                    // add the connector server to the connector server list, disallowing
                    // duplicate entries
                    if (null != connectorServers_.put(currServer.getType(), currServer))
                    {
                        throw new IllegalStateException(
                            "Cannot add '"+
                            currServer.getType()+
                            "' because a "+
                            "ConnectorServer"+
                            " of the same "+
                            "type"+
                            " already exists.");
                    }

                    // if an associated name has been defined, it must not be an
                    // duplicate either
                    if ((null != currServer.getMBeanServerConnectionName()) &&
                        (null != mbServerConnections_.put(
                            currServer.getMBeanServerConnectionName(), currServer)))
                    {
                         throw new IllegalStateException(
                             "Cannot add '"+
                             currServer.getMBeanServerConnectionName()+
                             "' because a "+
                             "local MBeanServerConnection with the same "+
                             "serverConnectionName"+
                             " already exists.");
                    }
                }
                catch(Exception exp)
                {
                    GlobalSystem.getLogFacility().error().write(exp);
                }
            }
        }
    }

    /**
     * Creates MBeanServerConnections to remote MBServers.
     *
     * @param   cfgData Config data for the remote connections.
     */
    private static final void loadRemoteMBeanServers(
        XMLData cfgData)
    {
        Iterator connEntries = cfgData.getDocumentPartsByTagName(
            "RemoteMBeanServer");

        while((null != connEntries) && connEntries.hasNext())
        {
            XMLData currData = (XMLData) connEntries.next();

            try
            {
                // create the connector strategy from the given attributes
                IConnectorStrategy currServer = (IConnectorStrategy)
                    UtilityFunctions.createInstance(
                        currData.getAttributeStringValue(
                            "implClass"));

                currServer.initialize(currData);

                // add the new strategy, while disallowing a name that is
                // already used by a local or remote connection
                Object old = mbServerConnections_.put(
                    currServer.getName(),
                    currServer);

                if (null != old)
                {
                    throw new IllegalStateException(
                        "Cannot add RemoteMBeanServer '"+
                        currServer.getName()+
                        "' because a "+
                        ((old instanceof IConnectorServerStrategy)
                          ? "local"
                          : "remote")+
                        " MBeanServerConnection has already been added.");
                }
            }
            catch(Exception exp)
            {
                GlobalSystem.getLogFacility().error().write(exp);
            }
        }
    }

    /**
     * Creates the MBeans found in the configuration data.
     *
     * @param   cfgData XMLData for a MBeanList configuration entry with the
     *  MBeans to be created.
     */
    private static final void loadMBeans(XMLData cfgData)
    {
        Iterator mbeanConfigData = cfgData.getDocumentPartsByTagName(
            "MBean");

         // Anymore MBeans to process?
         if (null != mbeanConfigData)
         {
             if (null == getMBServer())
             {
                 throw new IllegalStateException(
                     "Unable to create managed entites because MBServer was "+
                         "not created in this process.");
             }

             while(mbeanConfigData.hasNext())
                createMBean((XMLData) mbeanConfigData.next());
         }
    }

    /**
     * Creates and publishes a single MBean to the current process' MBeanServer.
     *
     * @param   cfgData XMLData with the configuration data for the MBean.
     * @return  The ObjectName of the created MBean, null if an error occurred.
     */
    private static final ObjectName createMBean(XMLData cfgData)
    {
        ObjectName name = null;

        try
        {
            // create the MBean instance based on the implementation class,
            // assuming that this class implements the IMBean interface
            IMBean mbean = (IMBean) UtilityFunctions.createInstance(
                cfgData.getAttributeStringValue("implClass"));

            // initialize the new MBean
            mbean.initialize(cfgData);

            // affix name to MBean and publish it
            name = mbean.getName();

            getMBServer().registerMBean(mbean, name);

            // register the MBean so that it can be further initialized
            mbeans_.put(name, mbean);
        }
        catch(Exception exp)
        {
            GlobalSystem.getLogFacility().error().write(exp);
            return null;
        }

        return name;
    }

    /**
     * Creates notification handler.
     *
     * @param   cfgData XMLData for a HandlerList configuration entry with the
     *  handlers to be created.
     */
    private static final void loadHandlers(XMLData cfgData)
    {
        Iterator handlers = cfgData.getDocumentPartsByTagName(
            "Handler");

        while((null != handlers) && handlers.hasNext())
        {
            createHandler((XMLData)handlers.next());
        }
    }

    /**
     * Creates a single notification handler.
     *
     * @param   cfgData XMLData with the configuration data for the
     *  INotificationHandler.
     */
    private static final synchronized void createHandler(XMLData cfgData)
    {
        try
        {
            INotificationHandler handler =
                (INotificationHandler)UtilityFunctions.createInstance(
                    cfgData.getAttributeStringValue(
                        "implClass"));

            handler.initialize(cfgData);

            // keep the handler by its name
            notificationHandlers_.put(handler.getName(), handler);
        }
        catch(Exception exp)
        {
            GlobalSystem.getLogFacility().error().write(exp);
        }
    }

    /**
     * Creates the HTML adaptor used to process user requests, via the browser
     * interface.
     *
     * @param   cfgData XMLData for a HTML adaptor configuration entry.
     */
    private static final void startHtmlAdaptor(XMLData cfgData)
    {
        int port = cfgData.getAttributeIntValue(ATTR_PORT);
        String name = cfgData.getAttributeStringValue(
            ATTR_NAME,
            "Adaptor:name=html,port="+port);

        // create the adaptor
        htmlAdaptor_ = new HtmlAdaptorServer(port);

        // requests must log in as the configured user, when there is one
        String user = cfgData.getAttributeStringValue(ATTR_USER);
        if (null != user)
            htmlAdaptor_.addUserAuthenticationInfo(new AuthInfo(user,
                cfgData.getAttributeStringValue(ATTR_PASSWORD, "")));

        // make it available to accept requests
        htmlAdaptor_.start();

        // register the adaptor on the local MBServer
        try
        {
            if (null != getMBServer())
                getMBServer().registerMBean(htmlAdaptor_, new ObjectName(name));
        }
        catch(Exception exp)
        {
            GlobalSystem.getLogFacility().error().write(exp);
        }
    }
}
