/*
 * Holds the engine manager's XML configuration document and builds lookup tables from it for
 * connections, engines, engine proxies, fault-tolerance clusters and production time frames.
 * setProperties stores the root document and calls reinitialize, which runs initialize in a fixed
 * order: mode defaults first, then proxy attributes pushed down into engines and connections, then
 * caches cleared, then connections, engines, proxies and clusters loaded, and finally the global
 * time frames read. Static helpers rewrite a raw configuration document in place: they merge
 * custom params into connections, substitute environment variables, convert between engineName
 * attributes and AssociatedConnectionList elements, and check company-ID uniqueness per server
 * engine. Production time frames are resolved per connection by falling back from the connection
 * to its engine, then to that engine's proxy, then to the global default.
 */
package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.util.ELTProdTimeFrames;
import com.zalrizo.eltrader.engine.util.ELTTimeFrames;
import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.CaseInsensitiveTreeSet;
import com.zalrizo.util.ConfigElement;
import com.zalrizo.util.DualHashMap;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.map.ObjectToIntHashMap;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDataChangeRequest;
import com.zalrizo.util.xml.XMLDataPath;
import com.zalrizo.util.xml.XMLDataPathElement;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <P>Concrete implementation class of IELTConfigManager providing access to engine configuration information including description of engines and connections.<P>
 */

public class ELTConfigManager implements IELTConfigManager
{
  /**
   * Read once at class load from the JVM system property of that name, so it is false when the
   * property is unset. When false, every message log table prefix must be unique across
   * connections, and prefixes are rejected in engine and default sections.
   */
  public static final boolean ALLOW_MESSAGE_LOG_TABLES_SHARING =
    Boolean.getBoolean("allowMessageLogTablesSharing");

  /**
   * Root configuration document. Every load method reads from it, so setProperties must supply it
   * before any getter that depends on the loaded tables gives meaningful results.
   */
  private XMLData properties;
  private XMLData defaults;
  /**
   * clientDefaults, serverDefaults and loopbackDefaults are the per-mode Connection elements found
   * under Defaults. registerConnection sets the one whose mode matches as the fallback data of a
   * connection. Each is null when its mode has no default element.
   */
  private XMLData clientDefaults;
  private XMLData serverDefaults;
  private XMLData loopbackDefaults;
  /**
   * Connection names in registration order. The maps below are keyed by the same ELTConnectionName
   * values, and registerConnection and removeConnectionName keep them all in step.
   */
  private final List<ELTConnectionName> connectionNameList;
  private final Map<ELTConnectionName, XMLData> connectionProperties;
  /**
   * Built from the same XML object that connectionProperties holds, at the moment the connection
   * is registered.
   */
  private final Map<ELTConnectionName, IELTConnectionConfig> connectionConfigs =
    new HashMap<>();
  private final Map<ELTConnectionName, String> protocolVersions;
  /**
   * Per connection, 0 when useSendingQueue is false; otherwise the pendingQueueThreshold
   * attribute, or Integer.MAX_VALUE when that attribute is missing.
   */
  private final ObjectToIntHashMap<ELTConnectionName> sendingQueueThresholds;
  /**
   * Links each connection name to its id attribute, so getConnectionId and getConnectionName can
   * look it up in either direction.
   */
  private final DualHashMap<ELTConnectionName, String> connectionIds;
  /**
   * Table name prefixes already claimed by registered connections; registerConnection checks new
   * prefixes against it and throws on a repeat.
   */
  private final CaseInsensitiveTreeSet messageLogTablePrefixes;
  /**
   * Replaced by a new array on each loadEngines call. The getter returns this same array rather
   * than a copy.
   */
  private String[] engineNameList;
  private final Map<String, XMLData> engineProperties;
  private String[] engineProxyNameList;
  private final Map<String, XMLData> engineProxyProperties;
  private String[] faultToleranceClusterNameList;
  private final Map<String, XMLData> faultToleranceClusterProperties;
  /**
   * Engine proxy name to the name of the fault-tolerance cluster whose element lists it, filled by
   * mapEngineProxiesToCluster.
   */
  private final Map<String, String> engineProxyClusterNames;
  private String clusterStateResourceName;
  private String persistenceResourceName;
  private XMLData globalMessageIdGeneratorConfig;
  /**
   * True when the default, or any proxy, engine or connection, has non-null production time
   * frames. clearCaches resets it before a reload.
   */
  private boolean anyProdTimeSet;
  private ELTTimeFrames defaultProdTimeFrames;
  private Map<String, ELTTimeFrames> engineProxyProdTimeFrames;
  private Map<String, ELTTimeFrames> engineProdTimeFrames;
  private Map<String, ELTTimeFrames> connectionProdTimeFrames;
  /**
   * String connection name to owning engine name, filled from each engine's
   * AssociatedConnectionList in loadEngines.
   */
  private Map<String, String>  engineForConnection;
  /**
   * Engine name to owning engine proxy name, filled from each proxy's LocalEngineList in
   * loadEngineProxies.
   */
  private Map<String, String>  engineProxyForEngine;

  private static final boolean enabledFlag = false;

  /**
   * Creates empty tables only. Nothing is loaded until setProperties supplies a document, so until
   * then the name-list getters return null.
   */
  public ELTConfigManager()
  {
    this.connectionNameList = new ArrayList<>();
    this.connectionProperties = new HashMap<>();
    this.protocolVersions = new HashMap<>();
    this.connectionIds = new DualHashMap();
    this.messageLogTablePrefixes = new CaseInsensitiveTreeSet();
    this.engineProperties = new HashMap<>();
    this.engineProxyProperties = new HashMap<>();
    this.faultToleranceClusterProperties = new HashMap<>();
    this.engineProxyClusterNames = new HashMap<>();
    this.anyProdTimeSet = false;
    this.engineProxyProdTimeFrames = new HashMap<>();
    this.engineProdTimeFrames = new HashMap<>();
    this.connectionProdTimeFrames = new HashMap<>();
    this.engineForConnection = new HashMap<>();
    this.engineProxyForEngine = new HashMap<>();
    this.sendingQueueThresholds = new ObjectToIntHashMap();
  }

  /**
   * Returns a new array in registration order. The user ticket is not consulted.
   */
  public final ELTConnectionName[] getConnectionNameList(
    UserTicket userTicket)
  {
    return this.connectionNameList.toArray(
      new ELTConnectionName[this.connectionNameList.size()]);
  }

  /**
   * Null when the configuration has no Defaults element, and null before the first load.
   */
  public final XMLData getDefaults(UserTicket userTicket)
  {
    return this.defaults;
  }

  public final String[] getEngineNameList(UserTicket userTicket)
  {
    return this.engineNameList;
  }

  /**
   * Null when the connection is not listed in any engine's AssociatedConnectionList.
   */
  public String getEngineForConnection(String connectionName)
  {
    return this.engineForConnection.get(connectionName);
  }

  /**
   * Null when the engine is not listed in any proxy's LocalEngineList.
   */
  public String getEngineProxyForEngine(String engineName)
  {
    return this.engineProxyForEngine.get(engineName);
  }

  /**
   * Selects the Connection element under Defaults whose connectionMode attribute equals the
   * argument. Calling this while defaults is null throws NullPointerException.
   */
  public XMLData getDefaultConnectionProperties(UserTicket userTicket, String connectionMode)
  {
    return this.defaults.getDocumentPart(new XMLDataPathElement("Connection", "connectionMode", connectionMode));
  }

  public final XMLData getConnectionProperties(UserTicket userTicket,
    ELTConnectionName connectionName)
  {
    return this.connectionProperties.get(connectionName);
  }

  /**
   * Returns one slot per requested name, in the same order as the input, with null for unknown
   * names. A null or empty input yields an empty array rather than null.
   */
  public final XMLData[] getMultipleConnectionProperties(
    UserTicket userTicket, ELTConnectionName[] conNames)
  {
    if(conNames == null || conNames.length == 0) return new XMLData[0];
    XMLData [] res = new XMLData[conNames.length];
    for(int i = conNames.length - 1; i>=0; i--)
      res[i] = getConnectionProperties(userTicket, conNames[i]);
    return res;
  }
  /**
   * Replaces the content of the registered XML object from its root, in place, so anyone holding
   * that object from getConnectionProperties sees the new data. The values derived at registration
   * (protocol version, threshold, id, connection config, prefixes) are left as they were. An
   * unknown name throws IllegalStateException.
   */
  public final void setConnectionProperties(UserTicket userTicket,
    ELTConnectionName connectionName, XMLData properties)
  {
    XMLData connectionProperties = this.connectionProperties.get(connectionName);
    if(null==connectionProperties) throw new IllegalStateException("Cannot change properties for connection \""+connectionName+"\" - there is no such connection.");
		XMLDataChangeRequest xcr = new XMLDataChangeRequest();
		xcr.addReplaceInstruction(new XMLDataPath(), properties);
		connectionProperties.changeData(xcr);
  }

  public void addEngineName(UserTicket userTicket,
    String engineName, XMLData engineProperties) {

  }

  public void removeEngineName(UserTicket userTicket,
    String engineName) {

  }

  /**
   * Replaces the registered engine XML in place from its root, like setConnectionProperties.
   * Connection-to-engine mappings and engine time frames are not recomputed here.
   */
  public void setEngineProperties(UserTicket userTicket,
    String engineName, XMLData engineProperties)
  {
    XMLData engineProps = this.engineProperties.get(engineName);
    if(null==engineProps) throw new IllegalStateException("Cannot change properties for engine \""+engineName+"\" - there is no such engine.");
		XMLDataChangeRequest xcr = new XMLDataChangeRequest();
		xcr.addReplaceInstruction(new XMLDataPath(), engineProperties);
    engineProps.changeData(xcr);
  }

  public XMLData getEngineProperties(UserTicket userTicket,
    String engineName)
  {
    return this.engineProperties.get(engineName);
  }

  /**
   * Goes through the same path as configuration loading, so the new connection gets mode defaults,
   * time frames, protocol version, threshold, id and the prefix uniqueness check. That prefix
   * check runs last, so when it throws, the connection is already present in the name list and the
   * maps.
   */
  public void addConnectionName(UserTicket ticket, ELTConnectionName connectionName,
    XMLData properties)
  {
    registerConnection(connectionName, properties);
  }

  /**
   * Removes the connection from every per-connection table. When sharing is disallowed and the
   * connection existed, its prefixes are also released from the claimed set, so a later
   * registration may reuse them.
   */
  public void removeConnectionName(UserTicket ticket, ELTConnectionName connectionName)
  {
    this.connectionNameList.remove(connectionName);
    XMLData properties = this.connectionProperties.remove(connectionName);
    this.connectionConfigs.remove(connectionName);
    this.protocolVersions.remove(connectionName);
    this.sendingQueueThresholds.remove(connectionName);
    this.connectionIds.removeByKey(connectionName);
    this.engineForConnection.remove(connectionName);
    if (! ALLOW_MESSAGE_LOG_TABLES_SHARING && properties != null) {
      this.messageLogTablePrefixes.removeAll(getMessageLogTablePrefixes(properties));
    }
  }

  public String[] getEngineProxyNameList(UserTicket userTicket)
  {
    return this.engineProxyNameList;
  }

  public void addEngineProxyName(UserTicket ticket, String engineProxyName,
    XMLData engineProxyProperties) {

  }

  public void removeEngineProxyName(UserTicket ticket, String engineProxyName) {

  }

  /**
   * Replaces the registered proxy XML in place from its root. An unknown proxy name throws
   * IllegalStateException.
   */
  public void setEngineProxyProperties(UserTicket userTicket,
    String engineProxyName, XMLData engineProxyProperties)
  {
    XMLData engineProxyProps = this.engineProxyProperties.get(engineProxyName);
    if(null==engineProxyProps) throw new IllegalStateException("Cannot change properties for engine proxy \""+engineProxyName+"\" - there is no such proxy.");
		XMLDataChangeRequest xcr = new XMLDataChangeRequest();
		xcr.addReplaceInstruction(new XMLDataPath(), engineProxyProperties);
    engineProxyProps.changeData(xcr);
  }

  public XMLData getEngineProxyProperties(UserTicket userTicket,
    String engineProxyName)
  {
    return this.engineProxyProperties.get(engineProxyName);
  }

  public XMLData getProperties(UserTicket userTicket)
  {
    return this.properties;
  }

  /**
   * Null for an unknown connection. A registered connection without a protocolVersion attribute
   * gets "FIX.4.1".
   */
  public String getProtocolVersion(ELTConnectionName connectionName)
  {
    return this.protocolVersions.get(connectionName);
  }

  /**
   * A value of 0 means the connection does not use a sending queue.
   */
  public int getSendingQueueThreshold(UserTicket userTicket, ELTConnectionName connectionName)
  {
    return this.sendingQueueThresholds.get(connectionName);
  }

  public String getConnectionId(ELTConnectionName connectionName)
  {
    return this.connectionIds.getValue(connectionName);
  }

  public ELTConnectionName getConnectionName(String connectionId)
  {
    return this.connectionIds.getKey(connectionId);
  }

  /**
   * Replaces the root document and rebuilds every derived table. Exceptions from loading propagate
   * to the caller: IllegalStateException when ConnectionList, EngineList or EngineProxyList is
   * missing, and BadConfigInfoException when a prefix rule is broken.
   */
  public void setProperties(UserTicket userTicket, XMLData properties)
  {
    this.properties = properties;
    reinitialize();
  }

  public IELTConnectionConfig getConnectionConfig(UserTicket userTicket, ELTConnectionName connectionName)
  {
    return this.connectionConfigs.get(connectionName);
  }

  /**
   * Rebuilds everything from the current root document and then logs the reload at info level 2.
   */
  public void reinitialize()
  {
    initialize();
    ELTSystem.getLogFacility().info().write(2, "Configuration manager was reinitialized.");
  }

  /**
   * The order matters. loadDefaults must run before loadConnections, because registerConnection
   * reads the per-mode defaults. inheritEngineProxyAttributes must run before loadConnections, so
   * the inherited attributes are already in the connection XML when each ELTConnectionConfig is
   * built. clearCaches and the prefix clear must run before the loaders refill those tables;
   * otherwise a reload would collide with its own earlier prefixes.
   */
  protected void initialize()
  {
    loadDefaults();
    inheritEngineProxyAttributes();
    clearCaches();
    this.messageLogTablePrefixes.clear();
    loadConnections();
    loadEngines();
    loadEngineProxies();
    loadFaultToleranceClusters();
    // Both resource names become null when their attributes are absent.
    this.clusterStateResourceName = this.properties.getAttributeStringValue("clusterStatePersistenceResource", null);
    this.persistenceResourceName = this.properties.getAttributeStringValue("engineManagerPersistenceResource", null);
    // Kept as the XML element itself, and returned as is by getGlobalMessageIdGeneratorConfigData.
    this.globalMessageIdGeneratorConfig =
      this.properties.getDocumentPart("GlobalMessageIdGenerator", false);

    loadProdTimeFrames();
  }

  /**
   * Resets only the time-frame state and the two name mappings. Connection tables are cleared in
   * loadConnections and cluster tables in loadFaultToleranceClusters.
   */
  private void clearCaches()
  {
    this.anyProdTimeSet = false;
    this.defaultProdTimeFrames = null;
    this.engineProxyProdTimeFrames.clear();
    this.engineProdTimeFrames.clear();
    this.connectionProdTimeFrames.clear();
    this.engineForConnection.clear();
    this.engineProxyForEngine.clear();
  }

  /**
   * Global time frames come from the root document. Connection, engine and proxy frames were
   * already stored by the loaders, so this step only adds the final fallback.
   */
  private void loadProdTimeFrames()
  {
    this.defaultProdTimeFrames =
      ELTProdTimeFrames.readTimeFramesFromXML(this.properties);
    if(this.defaultProdTimeFrames != null)
      this.anyProdTimeSet = true;
  }

  /**
   * Joins the four IDs into one comparison key. For example, companyId "A", an empty companySubId,
   * counterCompanyId "B" and an empty counterCompanySubId give "[A, , B, ]". A null argument
   * appears as "null".
   */
  private static final String formatCompanyKey(String companyId, String companySubId, String counterCompanyId, String counterCompanySubId)
  {
    StringBuffer sb = new StringBuffer(100);
    sb.append("[");
    sb.append(companyId);
    sb.append(", ");
    sb.append(companySubId);
    sb.append(", ");
    sb.append(counterCompanyId);
    sb.append(", ");
    sb.append(counterCompanySubId);
    sb.append("]");
    return sb.toString();
  }

	/**
	 * Wraps the document in a ConfigElement, lets UtilityFunctions resolve its include tags, and
	 * returns the XML produced from the result.
	 */
	public static XMLData includeExternalLinks(XMLData properties)
	{
		ConfigElement ce = ConfigElement.createConfigElement(properties);
		UtilityFunctions.resolveIncludeTags(ce);
		return ce.getAsXml();
	}

  /**
   * Each ConnectionCustomParams element is merged into the first Connection with the same name
   * attribute. Its attributes, apart from the identifying ones filtered below, overwrite the
   * connection's. Its child elements replace same-named children or are added. Params with no
   * matching connection are logged as errors and dropped. The ConnectionList is then rebuilt from
   * the Connection elements alone. Nothing changes when there is no ConnectionList.
   */
  public static void combineCustomParamsWithConnections(XMLData properties)
  {
    XMLData connListData = properties.getDocumentPart("ConnectionList", false);

    XMLData unitedConnListData = new XMLData();
    unitedConnListData.setDocumentRoot(unitedConnListData.createNewElement("ConnectionList"));

    if(connListData != null) {
      // Connections are collected first so that each custom-params element can scan the whole set
      // again.
      List<XMLData> copiedParts = new ArrayList<XMLData>();
      ISizedIterator itConns = connListData.getDocumentPartsByTagName("Connection");

      while (itConns.hasNext())
        copiedParts.add((XMLData)itConns.next());

      ISizedIterator itParams = connListData.getDocumentPartsByTagName("ConnectionCustomParams");
      while(itParams.hasNext()) {
        XMLData paramOnly = (XMLData)itParams.next();
        // Stays false when no connection name matches, which triggers the error log below.
        boolean paramApplied = false;
        Iterator itCopiedParts = copiedParts.iterator();
        while(itCopiedParts.hasNext()) {
          XMLData part = (XMLData)itCopiedParts.next();
          if(!part.getAttributeStringValue("name").equals(paramOnly.getAttributeStringValue("name")))
             continue;
          paramApplied = true;

          Iterator it = paramOnly.getAttributeList().iterator();
          while (it.hasNext())
          {
            XMLData.XMLAttrNameValuePair pair = (XMLData.XMLAttrNameValuePair)it.next();
            String key = pair.getKey();
            if (!"included-by".endsWith(key) && !"reference".equals(key) && !"name".equals(key)) {
              part.setAttributeValue(pair.getKey(), pair.getValue());
            }
          }

          Iterator itChildNodes = paramOnly.getChildElementsAsArrayList().iterator();
          while (itChildNodes.hasNext()) {
            XMLData currentChildNode = (XMLData)itChildNodes.next();
            String currentChildNodeName = currentChildNode.getName();
            // An existing child with the same tag is removed first, so the custom child replaces
            // it instead of sitting beside it.
            if ((part.getDocumentPart(currentChildNodeName, false)) != null) {
              part.removeChildNode(currentChildNodeName);
            }
            part.addData(currentChildNode);
          }
          // Stops after the first matching connection, so duplicate connection names receive the
          // params only once.
          break;
        }
        if(!paramApplied)
          ELTSystem.getLogFacility().error().write("Custom params for connection " + paramOnly.getAttributeStringValue("name") + " is ignored because this connection is not found.");
      }

      // Only Connection elements are carried into the new list. ConnectionCustomParams and any
      // other child of the old ConnectionList are gone once it is replaced.
      Iterator itCopiedParts = copiedParts.iterator();
      while(itCopiedParts.hasNext()) {
        XMLData part = (XMLData)itCopiedParts.next();
        unitedConnListData.addData(part);
      }
      properties.removeChildNode("ConnectionList");
      properties.addData(unitedConnListData);
    }
  }

  /**
   * Runs each Connection attribute value, apart from the identifying ones, through
   * UtilityFunctions.substituteEnvironmentVariables. On ParseException the attribute keeps its old
   * value and the error is logged. A ConnectionList element is required, since it is dereferenced
   * without a null check.
   */
  public static void substituteEnvVarsInConnectionAttributes(XMLData properties)
  {
    XMLData connectionList = properties.getDocumentPart("ConnectionList", false);
    ISizedIterator connections = connectionList.getDocumentPartsByTagName("Connection");
    while (connections.hasNext()) {
      XMLData connectionProperties = (XMLData)connections.next();
      Iterator it = connectionProperties.getAttributeList().iterator();
      while (it.hasNext()) {
        XMLData.XMLAttrNameValuePair pair = (XMLData.XMLAttrNameValuePair)it.next();
        String key = pair.getKey();
        if(!"included-by".endsWith(key) && !"reference".equals(key) && !"name".equals(key)) {

          try {

            String currentValue = pair.getValue();

            connectionProperties.setAttributeValue(
                pair.getKey(),
                UtilityFunctions.substituteEnvironmentVariables(currentValue));
          }
          catch (ParseException ex) {
            ELTSystem.getLogFacility().error().write("Could not substitute environment variable(s) in FIX connection " + connectionProperties.getAttributeStringValue("name") + ", attribute " + pair.getKey() + ". Attribute value is " + pair.getValue());
            ex.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Turns each connection's engineName attribute into an AssociatedConnection entry under the
   * Engine of that name. The engine's AssociatedConnectionList is created when missing, and an
   * entry whose name is already listed is not added again. For example, Connection name="C1"
   * engineName="E1" gives E1 an AssociatedConnection name="C1". Nothing happens when properties,
   * ConnectionList or EngineList is missing.
   */
  public static void buildAssociatedConnectionLists(XMLData properties) {
    if (properties == null)
      return;
    XMLData connectionList = properties.getDocumentPart("ConnectionList", false);
    XMLData engineList = properties.getDocumentPart("EngineList", false);
    if (connectionList == null || engineList == null)
      return;
    ISizedIterator it = connectionList.getDocumentPartsByTagName("Connection");
    while (it.hasNext()) {
      XMLData currentConnection = (XMLData)it.next();
      if (currentConnection.isAttributeSet("engineName")) {
        String engineName = currentConnection.getAttributeStringValue("engineName");
        XMLData engine = engineList.getDocumentPart(new XMLDataPathElement("Engine", "name",
          engineName), false);
        if (engine != null) {
          XMLData associatedConnectionList = engine.getDocumentPart("AssociatedConnectionList", false);
          if (associatedConnectionList == null) {
            // Looked up again after adding, so the entries below go into the list that is now part
            // of the engine.
            engine.addData(XMLData.newInstance("AssociatedConnectionList"));
            associatedConnectionList = engine.getDocumentPart("AssociatedConnectionList", false);
          }
          String connectionName = currentConnection.getAttributeStringValue("name");
          XMLData associatedConnection = associatedConnectionList.getDocumentPart(new XMLDataPathElement("AssociatedConnection",
            "name", connectionName), false);
          if (associatedConnection == null) {
            associatedConnection = XMLData.newInstance(
              "AssociatedConnection");
            associatedConnection.setAttributeValue("name", connectionName);
            associatedConnectionList.addData(associatedConnection);
          }
        }
      }
      // Checked outside the engine lookup, so engineName is dropped from the connection even when
      // no Engine of that name exists.
      if (currentConnection.isAttributeDefined("engineName"))
        currentConnection.removeAttribute("engineName");
    }
  }

  /**
   * Reverses buildAssociatedConnectionLists. Each AssociatedConnection sets engineName on the
   * matching Connection and marks it isChanged, then the engine's AssociatedConnectionList is
   * removed. Associated names with no matching connection are skipped. Nothing happens when
   * properties, ConnectionList or EngineList is missing.
   */
  public static void removeAssociatedConnectionLists(XMLData properties) {
    if (properties == null)
      return;
    XMLData connectionList = properties.getDocumentPart("ConnectionList", false);
    XMLData engineList = properties.getDocumentPart("EngineList", false);
    if (connectionList == null || engineList == null)
      return;
    ISizedIterator engines = engineList.getDocumentPartsByTagName("Engine");
    while (engines.hasNext()) {
      XMLData engine = (XMLData)engines.next();
      ISizedIterator associatedConnections = engine.getDocumentPartsByTagName("AssociatedConnection");
      while (associatedConnections.hasNext()) {
        String connectionName = ((XMLData)associatedConnections.next()).getAttributeStringValue("name");
        XMLData currentConnection = connectionList.getDocumentPart(new XMLDataPathElement("Connection", "name", connectionName), false);
        if (currentConnection != null) {
          currentConnection.setAttributeValue("engineName", engine.getAttributeStringValue("name"));
          currentConnection.setAttributeValue("isChanged", true);
        }
      }
      engine.removeChildNode("AssociatedConnectionList");
    }
  }

  /**
   * Checks that every connection has a name, a companyId and a counterCompanyId. It also checks
   * that, within each server-mode engine, no two associated connections share the same four-part
   * company key. All problems are gathered into one message and thrown together as
   * BadConfigInfoException; a null document throws at once. A missing ConnectionList or EngineList
   * is only logged at debug level, and an empty list skips the checks silently.
   */
  static void checkConfigurationConsistency(XMLData configData)
  {
    if (configData == null)
      throw new BadConfigInfoException("EngineManager configuration cannot be null.");
    StringBuffer excMessage = new StringBuffer();

    XMLData connectionListData = configData.getDocumentPart("ConnectionList", false);
    if (null != connectionListData) {
      ISizedIterator connectionListIterator = connectionListData.getDocumentPartsByTagName("Connection");
      if (connectionListIterator.size() > 0) {
        XMLData engineListData = configData.getDocumentPart("EngineList", false);
        if (null != engineListData) {
          ISizedIterator engineListIterator = engineListData.getDocumentPartsByTagName("Engine");
          if (engineListIterator.size() > 0)
          {
            // Connection name to its formatCompanyKey string. A connection that fails the name or
            // ID checks never enters this map.
            Map connectionCompanyRelation = new HashMap(connectionListIterator.size());
            while (connectionListIterator.hasNext()) {
              XMLData connData = (XMLData)connectionListIterator.next();
              String connectionName = connData.getAttributeStringValue("name", null);
              if ((null == connectionName) || (connectionName.length() < 1))
                excMessage.append("\nConnection name should be specified.");
              else {
                String companyID = connData.getAttributeStringValue("companyId", null);
                if ((null == companyID) || (companyID.length() < 1))
                  excMessage.append("\nConnection '" + connectionName + "' should have specified company ID.");
                else {
                  String companySubID = connData.getAttributeStringValue("companySubId", "");
                  String targetCompanyID = connData.getAttributeStringValue("counterCompanyId", null);
                  if ((null == targetCompanyID) || (targetCompanyID.length() < 1))
                    excMessage.append("\nConnection '" + connectionName + "' should have specified target company ID.");
                  else
                    connectionCompanyRelation.put(connectionName, formatCompanyKey(companyID, companySubID, targetCompanyID, connData.getAttributeStringValue("counterCompanySubId", "")));
                }
              }
            }
            while (engineListIterator.hasNext()) {
              XMLData engineData = (XMLData)engineListIterator.next();
              String engineName = engineData.getAttributeStringValue("name", null);
              if ((null == engineName) || (engineName.length() < 1))
                excMessage.append("\nEngine name should be specified");
              else if (engineData.getAttributeStringValue("connectionMode").equals("server")) {
                XMLData associatedConnectionListData = engineData.getDocumentPart("AssociatedConnectionList", false);
                if (null != associatedConnectionListData) {
                  ISizedIterator associatedConnectionListIterator = associatedConnectionListData.getDocumentPartsByTagName("AssociatedConnection");
                  if (associatedConnectionListIterator.size() > 0) {
                    // Company key to the first associated connection name that used it, rebuilt
                    // for each engine. The same key under two different engines is therefore
                    // allowed.
                    Map engineConnectionRelation = new HashMap(associatedConnectionListIterator.size());
                    while (associatedConnectionListIterator.hasNext()) {
                      XMLData associatedConnectionData = (XMLData)associatedConnectionListIterator.next();
                      String associatedConnectionName = associatedConnectionData.getAttributeStringValue("name", null);
                      if ((null == associatedConnectionName) || (associatedConnectionName.length() < 1)) {
                        excMessage.append("\nAssociated connection should be named.");
                      } else {
                        // For example, if C1 and C2 both map to "[A, , B, ]" under server engine
                        // E, the message reports C1 and C2 with that key.
                        if (! engineConnectionRelation.containsKey(connectionCompanyRelation.get(associatedConnectionName))) {
                          engineConnectionRelation.put(connectionCompanyRelation.get(associatedConnectionName), associatedConnectionName);
                        } else {
                          excMessage.append("\nEngine '");
                          excMessage.append(engineName);
                          excMessage.append(": connections '");
                          excMessage.append(((String)engineConnectionRelation.get(connectionCompanyRelation.get(associatedConnectionName))).toString());
                          excMessage.append("' and '");
                          excMessage.append(associatedConnectionName);
                          excMessage.append("' have the same set of [CompId, CompSubId, TargetId, TargetSubId]: ");
                          excMessage.append(connectionCompanyRelation.get(associatedConnectionName));
                          excMessage.append(".");
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        } else {
          ELTSystem.getLogFacility().debug().write(2, "Configuration manager: Engine list is missed.");
        }
      } } else { ELTSystem.getLogFacility().debug().write(2, "Configuration manager: Connection list is missed.");
    }
    // Thrown only after every connection and engine has been examined, so one exception lists
    // every problem found.
    if (excMessage.length() > 0)
      throw new BadConfigInfoException(excMessage.toString());
  }

  /**
   * Null when the configuration has no FaultToleranceClusterList.
   */
  public String[] getFaultToleranceClusterNameList(UserTicket userTicket)
  {
    return this.faultToleranceClusterNameList;
  }

  /**
   * The map is keyed by cluster name, as stored in loadFaultToleranceClusters, so the argument is
   * used as a cluster name.
   */
  public XMLData getFaultToleranceClusterProperties(UserTicket userTicket,
    String engineProxyName)
  {
    return this.faultToleranceClusterProperties.get(engineProxyName);
  }

  public String getFaultToleranceClusterStateResourceName(UserTicket userTicket)
  {
    return this.clusterStateResourceName;
  }

  public String getFaultToleranceClusterNameForEngineProxy(UserTicket userTicket,
    String engineProxyName)
  {
    return this.engineProxyClusterNames.get(engineProxyName);
  }

  public String getPersistenceResourceName(UserTicket userTicket)
  {
    return this.persistenceResourceName;
  }

  /**
   * Overrides the value read from engineManagerPersistenceResource until the next reinitialize
   * reads it again.
   */
  public void setPersistenceResourceName(UserTicket userTicket, String logFileName)
  {
    this.persistenceResourceName = logFileName;
  }

  /**
   * Lookup falls back from the connection's own frames, to its engine's, then to that engine's
   * proxy's, then to the global default. When all are missing it returns a new empty
   * ELTTimeFrames, so the result is never null. For example, C1 with no frames, in engine E1 with
   * none, in proxy P1 with frames F, returns F.
   */
  public ELTTimeFrames getConnectionProdTimeFrames(String connectionName)
  {
    ELTTimeFrames timeFrames = this.connectionProdTimeFrames.get(connectionName);
    if(timeFrames == null) {
      String engineName = this.engineForConnection.get(connectionName);
      if(engineName != null)
        timeFrames = getEngineProdTimeFrames(engineName);
    }
    if(timeFrames == null)
      timeFrames = new ELTTimeFrames();
      return timeFrames;
  }

  /**
   * Lets callers skip per-connection time-frame lookups when no level configured any frames.
   */
  public boolean isAnyProdTimeSet()
  {
    return this.anyProdTimeSet;
  }

  /**
   * Writes the flags into the live connection XML obtained with the system ticket, so
   * isMaintenanceMode and getMaintenanceReason read them back from there. An unknown connection
   * throws NullPointerException.
   */
  public void setMaintenanceMode(ELTConnectionName connName, boolean inMaintenance, String maintenanceReason) {

    XMLData props = getConnectionProperties(UserTicket.getSystemTicket(), connName);

    props.setAttributeValue("inMaintenanceMode", inMaintenance);
    props.setAttributeValue("maintenanceReason", maintenanceReason);
  }

  public boolean isMaintenanceMode(ELTConnectionName connName) {
    return getConnectionProperties(UserTicket.getSystemTicket(), connName).getAttributeBooleanValue("inMaintenanceMode");
  }

  public String getMaintenanceReason(ELTConnectionName connName) {
    return getConnectionProperties(UserTicket.getSystemTicket(), connName).getAttributeStringValue("maintenanceReason");
  }

  public XMLData getGlobalMessageIdGeneratorConfigData()
  {
    return this.globalMessageIdGeneratorConfig;
  }

  /**
   * Engine's own frames first, then through the proxy mapping. May return null when no default
   * frames are configured.
   */
  private ELTTimeFrames getEngineProdTimeFrames(String engineName)
  {
    ELTTimeFrames timeFrames = this.engineProdTimeFrames.get(engineName);
    if(timeFrames == null) {
      String engineProxyName = this.engineProxyForEngine.get(engineName);
      if(engineName != null)
        timeFrames = getEngineProxyProdTimeFrames(engineProxyName);
    }
    return timeFrames;
  }

  /**
   * A proxy with no own frames gets the global default, which may be null. A null proxy name also
   * finds nothing and falls through to the default.
   */
  private ELTTimeFrames getEngineProxyProdTimeFrames(String engineProxyName)
  {
    ELTTimeFrames timeFrames = this.engineProxyProdTimeFrames.get(engineProxyName);
    if(timeFrames == null)
      timeFrames = this.defaultProdTimeFrames;
    return timeFrames;
  }

  /**
   * A null value is stored too, so a later lookup still finds null and moves on to the next level.
   */
  private void putEngineProdTimeFrames(String engineName, ELTTimeFrames timeFrames)
  {
    this.engineProdTimeFrames.put(engineName, timeFrames);
      if(timeFrames != null)
        this.anyProdTimeSet = true;
  }

  private void putEngineProxyProdTimeFrames(String engineProxyName, ELTTimeFrames timeFrames)
  {
    this.engineProxyProdTimeFrames.put(engineProxyName, timeFrames);
      if(timeFrames != null)
        this.anyProdTimeSet = true;
  }

  private void putConnectionProdTimeFrames(String connectionName, ELTTimeFrames timeFrames)
  {
    this.connectionProdTimeFrames.put(connectionName, timeFrames);
        if(timeFrames != null)
          this.anyProdTimeSet = true;
  }

  private void putEngineForConnection(String connectionName, String engineName)
  {
    this.engineForConnection.put(connectionName, engineName);
  }

  private void putEngineProxyForEngine(String engineName, String engineProxyName)
  {
    this.engineProxyForEngine.put(engineName, engineProxyName);
  }

  /**
   * Requires a ConnectionList, otherwise it throws IllegalStateException. The connection tables
   * are cleared and then each Connection is registered in document order.
   */
  private final void loadConnections()
  {
    XMLData connectionListData = this.properties.getDocumentPart("ConnectionList", false);
    if(null==connectionListData) throw new IllegalStateException(
      "Wrong configuration: ConnectionList element is absent.");
    this.connectionIds.clear();
    this.connectionProperties.clear();
    this.protocolVersions.clear();
    this.sendingQueueThresholds.clear();
    this.connectionNameList.clear();
    ISizedIterator connectionListIterator =
      connectionListData.getDocumentPartsByTagName("Connection");

    while (connectionListIterator.hasNext()) {
      XMLData connData = (XMLData)connectionListIterator.next();
      // The connection name is taken from the name attribute of the element.
      registerConnection(new ELTConnectionName(connData.getAttributeStringValue("name")), connData);
    }
  }

  /**
   * Attaches the default element for the connection's mode (client, server or loopback) as
   * fallback data; a missing or other mode gets none. It then derives and stores the
   * per-connection values and enforces prefix uniqueness.
   */
  private void registerConnection(ELTConnectionName connectionName, XMLData connData)
  {
    String connectionMode = connData.getAttributeStringValue("connectionMode", null);
    if ("client".equals(connectionMode) && this.clientDefaults != null) {
      connData.setDefaultData(this.clientDefaults);
    } else {
      if (("server".equals(connectionMode)) && (this.serverDefaults != null)) {
        connData.setDefaultData(this.serverDefaults);
      } else {
        if (("loopback".equals(connectionMode)) && (this.loopbackDefaults != null)) {
          connData.setDefaultData(this.loopbackDefaults);
        }
      }
    }
    // Null frames are stored as null, so getConnectionProdTimeFrames falls back to the engine
    // level.
    putConnectionProdTimeFrames(connectionName.getName(),
      ELTProdTimeFrames.readTimeFramesFromXML(connData));
    this.connectionNameList.add(connectionName);
    this.connectionProperties.put(connectionName, connData);
    this.connectionConfigs.put(connectionName, new ELTConnectionConfig(connData));
    String protocolVersion = connData.getAttributeStringValue("protocolVersion", "FIX.4.1");
    this.protocolVersions.put(connectionName, protocolVersion);
    // With useSendingQueue false the threshold is 0 even if pendingQueueThreshold is set. With it
    // true and no pendingQueueThreshold, the threshold is Integer.MAX_VALUE.
    int sendingQueueThreshold = 0;
    if (connData.getAttributeBooleanValue("useSendingQueue", false)) {
      sendingQueueThreshold =
        connData.getAttributeIntegerValue("pendingQueueThreshold", Integer.MAX_VALUE);
    }
    this.sendingQueueThresholds.put(connectionName, sendingQueueThreshold);
    String connectionId = connData.getAttributeStringValue("id");
    this.connectionIds.put(connectionName, connectionId);

    // Skipped when sharing is allowed or the connection sets disableDBLogging, so such connections
    // claim no prefixes.
    if (! ALLOW_MESSAGE_LOG_TABLES_SHARING && ! connData.getAttributeBooleanValue("disableDBLogging", false)) {
      List<String> prefixes = getMessageLogTablePrefixes(connData);
      // Blank prefixes become the single marker "<emtpy>", so two connections that both leave a
      // prefix unset collide. Repeats within one connection do not throw, because the check runs
      // against the set before this connection's prefixes are added.
      prefixes.replaceAll(prefix -> prefix.trim().isEmpty() ? "<emtpy>" : prefix);
      for(String prefix : prefixes) {
        if (this.messageLogTablePrefixes.contains(prefix)) {
          throw new BadConfigInfoException("Message log table name prefix \"" + prefix + "\" is not unique in configuration.");
        }
      }
      this.messageLogTablePrefixes.addAll(prefixes);
    }
  }

  /**
   * Returns the incoming, outgoing and pending prefixes, each defaulting to "", when a real
   * MessageLogFacility element is present, and an empty list otherwise. The list is mutable
   * because registerConnection rewrites it in place.
   */
  private List<String> getMessageLogTablePrefixes(XMLData connData) {
    List<String> prefixes = new ArrayList<>();

    XMLData msgLogFacilityData = connData.getDocumentPart("MessageLogFacility", false);
    if (msgLogFacilityData != null && !msgLogFacilityData.isDummyRoot()) {
      prefixes.add(msgLogFacilityData.getAttributeStringValue("incomingTableNamePrefix", ""));
      prefixes.add(msgLogFacilityData.getAttributeStringValue("outgoingTableNamePrefix", ""));
      prefixes.add(msgLogFacilityData.getAttributeStringValue("pendingTableNamePrefix", ""));
    }

    return prefixes;
  }

  /**
   * Pushes the listed attributes down from the root to the proxy, engine and connection, but only
   * for connections reached through a proxy's LocalEngineList and an engine's
   * AssociatedConnectionList. A connection's own value wins; otherwise the engine's is copied.
   * Failing that, the proxy's is written to the engine and connection, and failing that, the
   * root's is written to all three. EngineList and ConnectionList must exist when any proxy lists
   * local engines.
   */
  private void inheritEngineProxyAttributes()
  {
    String[] attributesToInherit =
    {
    "connectionAuthenticatorImplementationClass", "logonTimeout", "limitUnidentifiedConnections",
        "limitUnidentifiedConnectionsTimeUnit", "enableStats", "resendOrderAndModify",
        "watchActivity", "sendResendRequest", "forceDisconnectionIfInactive", "delayedDeliveryFlagTag",
        "enableSocketWriteDurationWatcher", "socketWriteDurationLimitMillis",
        "dumpStacksWhenSocketWriteDurationLimitReached", "exitOnPreprocessorInitFailure",
        "outgoingSeqNumIncrement",  "suspendReceiverUntilPendingMessagesAreReleased"
    };
    XMLData engineProxyList = this.properties.getDocumentPart("EngineProxyList", false);
    XMLData engineList = this.properties.getDocumentPart("EngineList", false);
    XMLData connectionList = this.properties.getDocumentPart("ConnectionList", false);
    if (engineProxyList != null) {
      ISizedIterator engineProxies = engineProxyList.getDocumentPartsByTagName("EngineProxy");
      while (engineProxies.hasNext()) {
        XMLData engineProxy = (XMLData)engineProxies.next();
        XMLData localEngineList = engineProxy.getDocumentPart("LocalEngineList", false);
        if (localEngineList != null) {
          ISizedIterator localEngines = localEngineList.getDocumentPartsByTagName("Engine");
          while (localEngines.hasNext()) {
            XMLData localEngine = (XMLData)localEngines.next();
            String engineName = localEngine.getAttributeStringValue("name");
            XMLData engine = engineList.getDocumentPart(new XMLDataPathElement("Engine", "name",
              engineName), false);
            if (engine != null) {
              XMLData associatedConnectionList = engine.getDocumentPart(
                "AssociatedConnectionList", false);
              if (associatedConnectionList != null) {
                ISizedIterator associatedConnections = associatedConnectionList.getDocumentPartsByTagName("AssociatedConnection");
                while (associatedConnections.hasNext()) {
                  XMLData associatedConnection = (XMLData)associatedConnections.next();
                  String connectionName = associatedConnection.getAttributeStringValue("name");
                  XMLData connection = connectionList.getDocumentPart(new XMLDataPathElement("Connection",
                    "name", connectionName), false);
                  if (connection != null) {
                    // For example, if logonTimeout is set only on the root, the first connection
                    // of E1 under P1 writes it to P1, E1 and that connection. The next connection
                    // of E1 then finds it already on E1.
                    for (int i = 0; i < attributesToInherit.length; i++) {
                      String attributeName = attributesToInherit[i];
                      if (!connection.isAttributeSet(attributeName))
                        if (engine.isAttributeSet(attributeName)) {
                          connection.setAttributeValue(attributeName, engine.getAttributeStringValue(attributeName));
                        } else if (engineProxy.isAttributeSet(attributeName)) {
                          String value = engineProxy.getAttributeStringValue(attributeName);
                          engine.setAttributeValue(attributeName, value);
                          connection.setAttributeValue(attributeName, value);
                        } else if (this.properties.isAttributeSet(attributeName)) {
                          String value = this.properties.getAttributeStringValue(attributeName);
                          engineProxy.setAttributeValue(attributeName, value);
                          engine.setAttributeValue(attributeName, value);
                          connection.setAttributeValue(attributeName, value);
                        }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Requires an EngineList, otherwise it throws IllegalStateException. Engine names are kept in
   * document order, and each engine's XML, time frames and associated-connection mappings are
   * recorded.
   */
  private final void loadEngines()
  {
    XMLData engineListData = this.properties.getDocumentPart("EngineList", false);
    if(null==engineListData) throw new IllegalStateException(
    		"Wrong configuration: EngineList element is absent."); 
    ISizedIterator engineListIterator = engineListData.getDocumentPartsByTagName("Engine");
    this.engineNameList = new String[engineListIterator.size()];
    int i = 0;
    while (engineListIterator.hasNext()) {
      XMLData engineData = (XMLData)engineListIterator.next();
      this.engineNameList[i] = engineData.getAttributeStringValue("name");
      this.engineProperties.put(this.engineNameList[i], engineData);
      this.putEngineProdTimeFrames(this.engineNameList[i],
        ELTProdTimeFrames.readTimeFramesFromXML(engineData));

      // With sharing disallowed, any real MessageLogFacility element inside an engine yields three
      // prefixes, so its presence alone is rejected.
      if (! ALLOW_MESSAGE_LOG_TABLES_SHARING && getMessageLogTablePrefixes(engineData).size() > 0) {
        throw new BadConfigInfoException("Message log table name prefixes configuration is not allowed in engine \""
          + this.engineNameList[i] + "\".");
      }

      XMLData associatedConnectionListData = engineData.getDocumentPart("AssociatedConnectionList", false);
      if (associatedConnectionListData != null) {
        ISizedIterator associatedConnectionListIterator = associatedConnectionListData.getDocumentPartsByTagName("AssociatedConnection", false);

        while (associatedConnectionListIterator.hasNext()) {
          XMLData associatedConnectionData = (XMLData)associatedConnectionListIterator.next();
          String associatedConnectionName = associatedConnectionData.getAttributeStringValue("name", null);
          // A connection listed under two engines maps to the later one, because put overwrites
          // the earlier entry.
          if (associatedConnectionName != null)
            this.putEngineForConnection(associatedConnectionName, this.engineNameList[i]);
        }
      }
      i++;
    }
  }

  /**
   * Requires an EngineProxyList, otherwise it throws IllegalStateException. Proxy names,
   * properties and time frames are recorded, and each LocalEngineList entry is mapped to its
   * proxy. An engine listed under two proxies maps to the later one.
   */
  private final void loadEngineProxies()
  {
    XMLData engineProxyListData = this.properties.getDocumentPart("EngineProxyList", false);
    if(null==engineProxyListData) throw new IllegalStateException(
    		"Wrong configuration: EngineProxyList element is absent."); 
    ISizedIterator engineProxyListIterator =
      engineProxyListData.getDocumentPartsByTagName("EngineProxy");
    this.engineProxyNameList = new String[engineProxyListIterator.size()];
    int i = 0;
    while (engineProxyListIterator.hasNext()) {
      XMLData engineProxyData = (XMLData)engineProxyListIterator.next();
      this.engineProxyNameList[i] = engineProxyData.getAttributeStringValue("name");
      this.engineProxyProperties.put(this.engineProxyNameList[i], engineProxyData);
      this.putEngineProxyProdTimeFrames(this.engineProxyNameList[i],
        ELTProdTimeFrames.readTimeFramesFromXML(engineProxyData));

      XMLData localEngineListData = engineProxyData.getDocumentPart("LocalEngineList", false);
      if (localEngineListData != null) {
        ISizedIterator localEngineListIterator = localEngineListData.getDocumentPartsByTagName("Engine", false);
        while (localEngineListIterator.hasNext()) {
          XMLData localEngineData = (XMLData)localEngineListIterator.next();
          String localEngineName = localEngineData.getAttributeStringValue("name", null);
          if (localEngineName != null)
          {
            this.putEngineProxyForEngine(localEngineName, this.engineProxyNameList[i]);
          }
        }

      }

      i++;
    }
  }

  /**
   * Optional section. When it is absent, the name list is null and the properties map is left
   * empty.
   */
  private final void loadFaultToleranceClusters()
  {
    XMLData clusterListData = this.properties.getDocumentPart("FaultToleranceClusterList", false);
    this.faultToleranceClusterNameList = null;
    this.faultToleranceClusterProperties.clear();
    if (null != clusterListData) {
      ISizedIterator clusterListIterator =
        clusterListData.getDocumentPartsByTagName("FaultToleranceCluster");

      this.faultToleranceClusterNameList = new String[clusterListIterator.size()];
      int i = 0;
      while (clusterListIterator.hasNext()) {
        XMLData clusterData = (XMLData)clusterListIterator.next();
        this.faultToleranceClusterNameList[i] = clusterData.getAttributeStringValue("name");
        this.faultToleranceClusterProperties.put(this.faultToleranceClusterNameList[i],
          clusterData);
        mapEngineProxiesToCluster(this.faultToleranceClusterNameList[i], clusterData);
        i++;
      }
    }
  }

  /**
   * Maps every EngineProxy element listed under the cluster to the cluster name. A proxy listed in
   * two clusters ends up with the later one.
   */
  private final void mapEngineProxiesToCluster(String clusterName, XMLData clusterData)
  {
    ISizedIterator engineProxyListIterator =
      clusterData.getDocumentPartsByTagName("EngineProxy");
    while (engineProxyListIterator.hasNext()) {
      XMLData engineProxyData = (XMLData)engineProxyListIterator.next();
      String engineProxyName = engineProxyData.getAttributeStringValue("name");
      this.engineProxyClusterNames.put(engineProxyName, clusterName);
    }
  }

  /**
   * Resets all default references, then reads the Defaults element. For each mode, the last
   * Connection default of that mode wins. With sharing disallowed, a MessageLogFacility with
   * prefixes under Defaults is rejected, because such a default would hand the same prefixes to
   * many connections.
   */
  private final void loadDefaults()
  {
    this.defaults = null;
    this.clientDefaults = null;
    this.serverDefaults = null;
    this.loopbackDefaults = null;
    this.defaults = this.properties.getDocumentPart("Defaults", false);
    if (this.defaults != null) {
      for (ISizedIterator coll = this.defaults.getDocumentPartsByTagName("Connection", false); coll.hasNext(); ) {
        XMLData defaultConnection = (XMLData)coll.next();
        String connectionMode = defaultConnection.getAttributeStringValue("connectionMode", null);
        if ("client".equals(connectionMode)) {
          this.clientDefaults = defaultConnection;
        }
        else if ("server".equals(connectionMode)) {
          this.serverDefaults = defaultConnection;
        } else if ("loopback".equals(connectionMode)) {
          this.loopbackDefaults = defaultConnection;
        }
      }

      if (! ALLOW_MESSAGE_LOG_TABLES_SHARING) {
        XMLData msgLogFacil = this.defaults.getDocumentPart(new XMLDataPathElement("MessageLogFacility"), false);
        if(msgLogFacil != null && getMessageLogTablePrefixes(msgLogFacil).size() > 0) {
          throw new BadConfigInfoException("Default message log facility tables configuration is not allowed due to restriction on message log tables sharing.");
        }
      }
    }
  }
}
