package com.zalrizo.eventsrvc;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.PrimeNumbers;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDataPathElement;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds the EventBrokerManager configuration from XML and pushes the broker property map and
 * adjacency map into the configured manager. setConfiguredManager must be called before configure,
 * which dereferences the manager.
 */
class EventManagerConfigFacility
{
  /**
   * Initial capacity for hash maps, the nearest prime greater than 100.
   */
  public static final int DFLT_MAP_SIZE = PrimeNumbers.getNearestGreaterPrime (100);
  XMLData eventBrokerManagerConfigData_;
  XMLData defaultEventBrokerConfigData_;
  ESEventBrokerManager configuredManager_;

  	/**
	 * list of configured connector kinds, used to check for redundant
	 * definitions. Cleared before each non-empty ConnectorList is processed
	 */
	private List<String> connectorKinds;

	/*
	 * Inward adapters created for the EventBrokerManager, keyed by kind
	 */
	private Map<String,Object> inwardAdapters = new HashMap<String,Object> (6);

  /**
   * A null wrapper or a missing configDataResource attribute leads to an empty configuration with
   * no brokers and no connections, and a warning is logged.
   */
  public EventManagerConfigFacility (XMLData configDataWrapper)
  {
    connectorKinds = new ArrayList<String> (6);
      String dataResource = (null == configDataWrapper ? null: configDataWrapper.getAttributeStringValue("configDataResource",null));

      if(dataResource != null) {
      	  eventBrokerManagerConfigData_ = new XMLData(dataResource);
      } else { // no file specified --bring up with empty config
	      EventService.getLogFacility().warning().write(
	        "No EventService config file specified EventBrokerManager is starting empty!");
        eventBrokerManagerConfigData_ = XMLData.valueOf(
          "<?xml version=\"1.0\"?>\n<EventBrokerManager>\n" +
          "<EventBrokerList/>\n" +
          "<EventBrokerConnectionList/>\n" +
          "</EventBrokerManager>");
      }

  }

  public void setConfiguredManager (ESEventBrokerManager ebManager)
  {
    configuredManager_ = ebManager;
  }


  /**
	 * Configures the manager: resolves the default EventBroker values,
	 * precaches externalizable data implementations and sets up the
	 * brokers and their connections.
	 */
  public final void configure ()
  {
		// cache default EventBroker values, picked up from Defaults/EventBroker

    XMLData d = null;

    // The defaults must be resolved first, because initializeEventBrokerConfigData reads
    // defaultEventBrokerConfigData_ and it is still null during this call.
    XMLData def = eventBrokerManagerConfigData_.getDocumentPart("Defaults", false);
    if(def != null)
    {
      XMLData dp = def.getDocumentPart("EventBroker",false);

      if(dp != null)
      {
        // The defaults subtree is cloned so that filling in defaulted attributes never changes the
        // source document.
        d = new XMLData(dp.clone());
      }
    }
    // A null argument here yields a skeleton EventBroker, so the defaults object always exists
    // after this point even without a Defaults element.
    defaultEventBrokerConfigData_ = initializeEventBrokerConfigData(d);

    EventService.getLogFacility().debug().write(new Object[] {
        this.getClass().getName(), " DEFAULTS = ", defaultEventBrokerConfigData_, "\n"});

    // Implementation classes are precached before brokers and connections are set up.
    precacheExternalizableDataImpls();
    configureBrokersAndConnections();
  }

  private void configureBrokersAndConnections()
  {
    // Each EventBroker is completed with defaults and stored by its name attribute. A duplicate
    // name silently replaces the earlier entry.
    ISizedIterator iter = (new XMLData(eventBrokerManagerConfigData_.getDocumentPart("EventBrokerList", false))).getDocumentPartsByTagName("EventBroker");
    HashMap ebPropsMap = new HashMap();
    if (null != iter)
    {
      while (iter.hasNext())
      {
        // fill in the defaulted properties of each EventBroker before storing it by name
        XMLData xd = initializeEventBrokerConfigData((XMLData) (iter.next()));
        ebPropsMap.put(xd.getAttributeStringValue("name"), xd);
      }
    }

    configuredManager_.setBrokerPropsMap(ebPropsMap);

    XMLData connections = new XMLData(eventBrokerManagerConfigData_.getDocumentPart("EventBrokerConnectionList", false));
    HashMap adjSets     = new HashMap();

    // Each Connection must have exactly two Point children. At most one of the points may be
    // server only, and the other point is then forced to be client only.
    iter = connections.getDocumentPartsByTagName("Connection");
    if (null != iter)
    {
      while (iter.hasNext())
      {
        boolean serverFirst   = false;
        boolean serverSecond  = false;
        XMLData connection    = (XMLData)iter.next();
        ISizedIterator points = connection.getDocumentPartsByTagName("Point");
        if (2 != points.size())
        {
          throw new IllegalArgumentException("Invalid connection entry: " + connection.toString());
        }

        XMLData firstPointProps   = (XMLData)points.next();
        XMLData secondPointProps  = (XMLData)points.next();
        serverFirst  = firstPointProps.getAttributeBooleanValue("isServerOnly", false);
        serverSecond = secondPointProps.getAttributeBooleanValue("isServerOnly", false);

        if (serverFirst && serverSecond)
        {
          throw new IllegalStateException("EventBroker connection from " +
                                          firstPointProps.getAttributeStringValue("name") +
                                          " to " +
                                          secondPointProps.getAttributeStringValue("name") +
                                          " is invalid, both connection points cannot be server only.");
        }

        if (serverFirst)
        {
          secondPointProps.setAttributeValue("isClientOnly", true);
        }
        else if (serverSecond)
        {
          firstPointProps.setAttributeValue("isClientOnly", true);
        }
        // Each entry names the peer broker and carries the props of its own point. Entries are
        // filed under the peer's name, so adjSets maps a broker name to the entries of the brokers
        // adjacent to it.
        ESAdjacencyEntry head = new ESAdjacencyEntry(secondPointProps.getAttributeStringValue("name"), firstPointProps);
        ESAdjacencyEntry tail = new ESAdjacencyEntry(firstPointProps.getAttributeStringValue("name"), secondPointProps);

        List headAdjSet = (List)adjSets.get(tail.getName());
        if (null == headAdjSet)
        {
          // The connection count is only a capacity hint for the list.
          headAdjSet = new ArrayList(iter.size());
          adjSets.put(tail.getName(), headAdjSet);
        }
        // only register the connection in both directions if it isn't known yet
        if (!headAdjSet.contains(head))
        {
          headAdjSet.add(head);
          List tailAdjSet = (List)adjSets.get(head.getName());
          if (null == tailAdjSet)
          {
            tailAdjSet = new ArrayList(iter.size());
            adjSets.put(head.getName(), tailAdjSet);
          }
          // The reverse entry is added only when the forward entry was new. A repeated connection
          // is therefore registered once, provided ESAdjacencyEntry equality matches it.
          if (!tailAdjSet.contains(tail))
          {
            tailAdjSet.add(tail);
          }
        }
      }
    }

    configuredManager_.setAdjacencyMap(adjSets);
  }

  /**
   * A class that cannot be found is logged and skipped, so the remaining classes are still
   * registered.
   */
  private void precacheExternalizableDataImpls()
  {
    XMLData classesList = eventBrokerManagerConfigData_.getDocumentPart("ExternalizableDataImplPrecache", false);
    if (null != classesList)
    {
      Iterator iter = classesList.getDocumentPartsByTagName("ExternalizableDataImpl");
      while (null != iter && iter.hasNext())
      {
        try
        {
          configuredManager_.addObjectImpl(Class.forName(((XMLData)iter.next()).getAttributeStringValue("name")));
        }
        catch (ClassNotFoundException e)
        {
          EventService.getLogFacility().error().write(e);
        }
      }
    }
  }



  /**
	 * If any EventBroker properties are not set, get them from either the
	 * <Defaults> element (if specified) or set to the default value.
	 * Also resolves the ConnectorList of the EventBroker.
	 */
  XMLData initializeEventBrokerConfigData (XMLData ebConfig)
  {
    // Fills every unset broker attribute from the defaults. Without defaults it uses fixed values:
    // thresholds 0, isEndPoint true, isSingleton false, thread per adjacent broker true, blocking
    // advertisements false. Explicitly set values always win.
    if (null == ebConfig)
    {
      ebConfig = XMLData.valueOf("<?xml version=\"1.0\"?>\n<EventBroker/>");
    }

    if (!(ebConfig.isAttributeSet("outgoingQueueThreshold")))
      ebConfig.setAttributeValue("outgoingQueueThreshold",
                                 (defaultEventBrokerConfigData_ != null
                                  ? defaultEventBrokerConfigData_.getAttributeIntValue(
                                      "outgoingQueueThreshold",
                                      0)
                                  : 0));

    if (!(ebConfig.isAttributeSet("dispatchLagThreshold")))
      ebConfig.setAttributeValue("dispatchLagThreshold",
                                 (defaultEventBrokerConfigData_ != null
                                  ? defaultEventBrokerConfigData_.getAttributeIntValue(
                                      "dispatchLagThreshold",
                                      0)
                                  : 0));

    if (!(ebConfig.isAttributeSet("maxWaitToEmptyQueuesOnExit")))
      ebConfig.setAttributeValue("maxWaitToEmptyQueuesOnExit",
                                 (null != defaultEventBrokerConfigData_
                                  ? defaultEventBrokerConfigData_.getAttributeIntValue(
                                      "maxWaitToEmptyQueuesOnExit",
                                      0)
                                  : 0));

    // configure the end point flag
    if (!ebConfig.isAttributeSet("isEndPoint"))
    {
      ebConfig.setAttributeValue("isEndPoint",
                                 (null != defaultEventBrokerConfigData_ ?
                                  defaultEventBrokerConfigData_.getAttributeBooleanValue("isEndPoint", true) :
                                  true));
    }

    if (!ebConfig.isAttributeSet("isSingleton"))
    {
      ebConfig.setAttributeValue("isSingleton",
                                 (null != defaultEventBrokerConfigData_ ?
                                  defaultEventBrokerConfigData_.getAttributeBooleanValue("isSingleton", false) :
                                  false));
    }

    // configure thread per EventBroker attribute
    if (!ebConfig.isAttributeSet("enableThreadPerAdjacentEventBroker"))
    {
      ebConfig.setAttributeValue("enableThreadPerAdjacentEventBroker",
                                 (null != defaultEventBrokerConfigData_ ?
                                  defaultEventBrokerConfigData_.getAttributeBooleanValue("enableThreadPerAdjacentEventBroker", true) :
                                  true));  // enabled
    }
    // configure blocking vs. non-blocking for advertisement forwarding
    if (!ebConfig.isAttributeSet("isBlockingAdvertisements"))
    {
      ebConfig.setAttributeValue("isBlockingAdvertisements",
                                 (null != defaultEventBrokerConfigData_ ?
                                  defaultEventBrokerConfigData_.getAttributeBooleanValue("isBlockingAdvertisements", false) :
                                  false));
    }
    // configure the group of EB without routing between them.
    if (!ebConfig.isAttributeSet("nonIntraRoutingEBGroup"))
    {
      // nonIntraRoutingEBGroup has no fixed fallback and stays unset when the defaults lack it.
      String[] nonRoutingGroup = (null != defaultEventBrokerConfigData_ ?
                                  defaultEventBrokerConfigData_.getAttributeArrayValue("nonIntraRoutingEBGroup", (String[])null) :
                                  null);
      if (null != nonRoutingGroup)
      {
        ebConfig.setAttributeValue("nonIntraRoutingEBGroup", nonRoutingGroup);
      }
    }
    // copy the default BinFactory node into ebConfig if it has none
    if(null == ebConfig.getDocumentPart("BinFactory",false) && null != defaultEventBrokerConfigData_)
    {
      XMLData source = defaultEventBrokerConfigData_.getDocumentPart("BinFactory",false);
      if(null != source)
        ebConfig.addData(source.clone());
    }

    // The ConnectorList is always rebuilt. If it is absent or empty, it gets a single default
    // connector.
    XMLData connectorsNode = XMLData.valueOf("<?xml version=\"1.0\"?>\n<ConnectorList/>");
    XMLData connectorSource = ebConfig.getDocumentPart("ConnectorList",false);

    if(connectorSource != null)
    {
      // rebuild the ConnectorList, each kind may be configured only once
      ISizedIterator iter = connectorSource.getDocumentPartsByTagName ("Connector");
      if(0 < iter.size()) {
        // Kinds are checked for duplicates within one broker only, since this facility-wide list
        // is cleared for each non-empty list. A repeated kind throws.
        connectorKinds.clear();
        while(iter.hasNext()) {
          XMLData connectorCfg = createConnectorConfig((XMLData)(iter.next()));
          String kind = connectorCfg.getAttributeStringValue ("kind");
          if (connectorKinds.contains (kind))
            throw new IllegalArgumentException(
              "Configuration specified a redundant "
              + kind + " " + "Connector");
          connectorKinds.add (kind);
          connectorsNode.addData(connectorCfg);
        }
      } else connectorsNode.addData(createConnectorConfig((XMLData)null)); // default
      // remove the node from ebConfig; it is replaced below
      ebConfig.removeChildNode("ConnectorList");
    } else connectorsNode.addData(createConnectorConfig((XMLData)null)); // default
    // finally update ebConfig
    ebConfig.addData(connectorsNode);
    return ebConfig;
  }

  /**
   * Builds one Connector node. Values are layered in this order, with later layers overriding
   * earlier ones: zero connection times, then the middleware defaults for the kind, then the
   * matching Defaults connector, then templateData. The AdapterTemplate is merged the same way
   * into a single child that is appended last.
   */
  private final XMLData createConnectorConfig(XMLData templateData)
  {
    // connectorNode stores the resulting node, initialize with a skeleton
    XMLData connectorNode = XMLData.valueOf("<?xml version=\"1.0\"?>\n<Connector/>");
    // taskTemplate stores the task template to put in connectorNode,
    // initialize with a skeleton
    XMLData taskTemplate = XMLData.valueOf("<?xml version=\"1.0\"?>\n<AdapterTemplate/>");
    // connectorSource supplies values for connectorNode from <Defaults>
    XMLData connectorSource = null;
    // sourceKind and kind are used to determine the kind of connector
    // we're looking for, first from <Defaults>, then from templateData
    String sourceKind = null,kind = null;

    // look for default values
    if(null != defaultEventBrokerConfigData_)
    {
      // grab the ConnectorList node from the defaults
      XMLData connectorList = defaultEventBrokerConfigData_.getDocumentPart("ConnectorList",false);
      if(null != connectorList)
      {
        // grab the connector
        if(null != templateData && templateData.isAttributeSet("kind"))
        {
          // When the template names a kind, only the default connector of that same kind is used
          // as the source.
          sourceKind = templateData.getAttributeStringValue("kind");
          connectorSource = connectorList.getDocumentPart(
            new XMLDataPathElement("Connector", "kind", sourceKind),
            false);
        }
        else
        {
          // With no kind given, the first default connector decides the kind. SOCKETS is used if
          // that connector has no kind attribute.
          connectorSource = connectorList.getDocumentPart("Connector",false);
          if(null != connectorSource)
            sourceKind = connectorSource.getAttributeStringValue("kind","SOCKETS");
        }
      }
    }
    // look for kind
    if(null != sourceKind) kind = sourceKind;
    else if (null == templateData) kind = "SOCKETS";// default!
    else kind = templateData.getAttributeStringValue("kind","SOCKETS");
    // default connection establishment times
    connectorNode.setAttributeValue("timeAllowedToEstablishConnection", 0);
    connectorNode.setAttributeValue("timeAllowedPerConnectionAttempt", 0);

    // get initial configuration values from ObjectMiddleware, copy them to both
    // template and node. That way, if present, they'll be overridden by user
    // settings, if not they'll be defaulted
    {
      XMLData middlewareConfig = GlobalSystem.getObjectMiddleware(kind);
      if(null != middlewareConfig) {
        connectorNode.copyData(middlewareConfig);
        taskTemplate.copyData(middlewareConfig);
      } else {
        connectorNode.setAttributeValue("kind",kind);
        taskTemplate.setAttributeValue("kind",kind);
      }

      // now copy default values over the current node to get any defaults
      // for kind
      if(null != connectorSource) {
        connectorNode.copyData(connectorSource);
        // use the source's AdapterTemplate
        if (connectorNode.getDocumentPart("AdapterTemplate",false) != null) {
          // The copied AdapterTemplate child is dropped, because taskTemplate accumulates the
          // merged version and is added once at the end.
          connectorNode.removeChildNode("AdapterTemplate");
        }
        XMLData adapterTemplate = connectorSource.getDocumentPart("AdapterTemplate",false);
        if(adapterTemplate != null)
        taskTemplate.copyData(adapterTemplate);
      }

      // now copy values set by the user in this connector,
      // including its AdapterTemplate
      if(null != templateData) {
        connectorNode.copyData(templateData);
        // use the current AdapterTemplate
        if(connectorNode.getDocumentPart("AdapterTemplate",false) != null) {
          connectorNode.removeChildNode("AdapterTemplate");
        }
        // use the AdapterTemplate to fill out the task template, if present
        XMLData adapterTemplate = templateData.getDocumentPart("AdapterTemplate",false);
        if(adapterTemplate != null)
        taskTemplate.copyData(adapterTemplate);
      }
    }
    // now add the resulting AdapterTemplate to the connectorNode
    connectorNode.addData(taskTemplate);
    return connectorNode;
  }

  //
  // get config information on EventBrokerManager inward adapters
  //
  void createEventBrokerManagerInwardAdapters ()
  {
    // get list of inward adapter nodes from eventBrokerManagerConfigData_
    XMLData list = eventBrokerManagerConfigData_.getDocumentPart("InwardAdapterList",false);
    // Guarantees at least one InwardAdapter, using the default middleware kind, when none is
    // configured.
    XMLData template;
    // if we don't have one at all, create a skeleton to carry the single inwardAdapter
    // node below
    if(null == list)
    {
      template = null; // so we know to create it
      list = XMLData.valueOf("<?xml version=\"1.0\"?>\n<InwardAdapterList/>");
    }
    else template = list.getDocumentPart("InwardAdapter",false);

    // if we don't have an inwardAdapter node, then create one
    if(null == template) {
      template = XMLData.valueOf("<?xml version=\"1.0\"?>\n<InwardAdapter/>");
      template.setAttributeValue("kind", GlobalSystem.getDefaultObjectMiddleware());
      list.addData(template);
    }

    ISizedIterator iter = list.getDocumentPartsByTagName("InwardAdapter");
    while(iter.hasNext())
    {
      XMLData adapterNode = (XMLData)iter.next();
      // the kind of this adapter, defaulting to the default object middleware
      String kind = adapterNode.getAttributeStringValue("kind",GlobalSystem.getDefaultObjectMiddleware());// default

      // Each kind may occur only once. inwardAdapters persists across calls, so calling this
      // method a second time throws for kinds created earlier.
      if (inwardAdapters.containsKey (kind))
      {
        String oops = "Configuration specified a redundant "
                    + kind + " " + "EventBrokerManager" + " " + "InwardAdapter";
        throw new IllegalArgumentException(oops);
      }

      // system-wide defaults set in ObjectMiddleware
      XMLData midware = GlobalSystem.getObjectMiddleware(kind);
      XMLData values;
      if(null != midware) { // use defaults
        // The middleware defaults are copied onto a clone, so the configuration node itself is
        // left unchanged; the node's own attributes are then copied back over the defaults.
        values = adapterNode.clone();
        values.copyData(midware);
        values.copyAttributes(adapterNode);
      } else {
        values = adapterNode;
      }

      if (!values.isAttributeSet("name"))
      {
        values.setAttributeValue("name", "EventBrokerManager");
      }

      // Only the RMI kind is created, and it is loaded reflectively through a constructor taking
      // (IESEventBrokerManager, XMLData). Any failure is logged, not thrown.
      if("RMI".equals(kind))
      {
        String inwardAdapter = "com.zalrizo.eventsrvc.rmi.ESRmiInwardEventBrokerManagerAdapter";
        try
        {
          Class adapter = Class.forName(inwardAdapter);
          Class params[] = new Class[] {IESEventBrokerManager.class,
                                        XMLData.class};

          Constructor rmiConstructor = adapter.getConstructor(params);
          Object args[] = new Object[] {configuredManager_, values};
          Object rmiAdapter = rmiConstructor.newInstance(args);
          inwardAdapters.put(kind, rmiAdapter);
          EventService.getLogFacility().info().write(
              0, new Object[] {"Successfully created '", kind, "' inward adapter for the EventBrokerManager."});
        }
        catch(Throwable e)
        {
          EventService.getLogFacility().error().write(e);
        }
      }
      else
      {
        String errMsg = "ESEventBrokerManager does not support '"
                        + kind + "', no ESEventBrokerManager will be created";
        EventService.getLogFacility().warning().write(errMsg);
      }
    }
  }
}
