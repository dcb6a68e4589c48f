/*
 * Builds the ComStock feed settings from a flat Properties set or from an XML element, validates
 * them, and exposes them through read-only getters. The Properties constructor fills connection,
 * login, output mode, per-exchange calculation flags, trade-type filters and an optional
 * field-mapping table. The XML constructor first converts the root element's attributes into
 * Properties and runs that constructor. It then adds currency multipliers, the
 * provider-to-exchange request map and heartbeat settings, which only that path can change.
 * Per-connection getters take an index into the combined login array, so callers should loop up to
 * getLoginCount().
 */
package com.zalrizo.util.comstock;

import com.zalrizo.marketdata.MDDefs;
import com.zalrizo.util.BadConfigFileException;
import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.Pair;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.comstock.ctf.CTF;
import com.zalrizo.util.login.LoginInfo;
import com.zalrizo.util.login.LoginInfoList;
import com.zalrizo.util.map.LongToObjectHashMap;
import com.zalrizo.util.xml.XMLData;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class ComStockConfigProvider {

  public static final String DEFAULT_PORT            = "4000";

  public static final String DEFAULT_CONNECT_ATTEMPTS = "1";
  
  public static final String DEFAULT_OUTPUT          = "StandardAndUser";

  public static final String TYPE_NAME_ICL        = "ICL";
  public static final String TYPE_NAME_CTF        = "CTF";
  public static final String TYPE_NAME_CTF_XS     = "CTF-XS";
  public static final String TYPE_NAME_CTF_XS_PS  = "CTF-XS-PS";

  /**
   * Codes stored in type_; the constructor maps each TYPE_NAME_ string to the code with the
   * matching suffix.
   */
  public static final int TYPE_ICL        = 1;
  public static final int TYPE_CTF        = 2;
  public static final int TYPE_CTF_XS     = 3;
  public static final int TYPE_CTF_XS_PS  = 4;

  public final static String CFG_EXCHANGE_SUBSCRIPTION_LIST                        = "ExchangeSubscriptionList";
  public final static String CFG_SUBSCRIPTION                 = "Subscription";
  public final static String CFG_REQUEST_LIST                 = "RequestList";
  public final static String CFG_REQUEST                = "Request";
  public final static String CFG_HOST               = "host";
  public final static String CFG_PORT               = "port";
  public final static String CFG_LOGIN              = "login";
  public final static String CFG_PASSWORD             = "password";
  public final static String CFG_CONNECT_ATTEMPTS         = "connectAttempts";
  public final static String CFG_EXCHANGE_MAP_RESOURCE          = "exchangeConfigResource";
  public final static String CFG_SUBSCRPTION_SDF_COLUMN_NAME     = "subscriptionInfoSecurityMasterColumnName";
  public final static String CFG_TYPE                 = "type";
  public final static String CFG_PRIMARY_EXCHANGE_LIST          = "primaryExchangeList"; 
  public final static String CFG_SOURCES                = "sources";
  public final static String CFG_PROVIDER               = "provider";
  public final static String CFG_OUTPUT               = "output";
  public final static String CFG_LAST_SIZE_FROM_VOL_EXCH_LIST     = "lastSizeFromVolExchangeList";
  public final static String CFG_HIGH_LOW_FROM_LAST_EXCH_LIST     = "highlowFromLastExchangeList";
  
  public final static String CFG_TRADE_TYPES_LIST           = "filterTradeTypesPerExchangeList"; 

  public final static String CFG_FIELDS_MAPPING_RESOURCE        = "fieldsMappingResource";
  public final static String CFG_FIELD                = "Field";
  public final static String CFG_COMSTOCK_ID            = "comStockId";
  public final static String CFG_TMS_FIELD_TAG              = "tmsFieldTag";
  
  public final static String CFG_MULTIPLIERS              = "Multipliers";
  public final static String CFG_MULTIPLIER             = "Multiplier";
  public final static String CFG_COMSTOCK_CURRENCY_CODE     = "comStockCurrencyCode";
  public final static String CFG_MULTIPLIER_VALUE           = "value";
  
  /**
   * Read from the properties and left null when that key is absent.
   */
  private String subscriptionInfoSdfColumnName;

  /**
   * These heartbeat defaults stay in effect unless the XML constructor finds the matching root
   * attributes.
   */
  private boolean heartbeatEnabled = true;
  private String heartbeatSourceId = "922";
  private String heartbeatSymbol = ".UTC.TIME.DATE";
  private int heartbeatLogInterval = 60;
  public final static String CFG_HEARTBEAT_ENABLED = "heartbeatEnabled";
  public final static String CFG_HEARTBEAT_SOURCE_ID = "heartbeatSourceId";
  public final static String CFG_HEARTBEAT_SYMBOL = "heartbeatSymbol";
  public final static String CFG_HEARTBEAT_LOG_INTERVAL = "heartbeatLogEveryNthTick";

  protected int           type_;
  protected String        host_;
  protected String        port_;
  protected String        connectAttempts_;
  /**
   * Entries from the supplied LoginInfoList come first, then at most one entry built from the
   * top-level host/port/login settings; the i parameter of the per-connection getters indexes this
   * array.
   */
  protected LoginInfo[]   loginInfos_;
  /**
   * Maps a provider name to a Map from exchange name to ComStockRequestInfo[]; filled only by the
   * XML constructor.
   */
  protected Map       providerToExchangeRequestMap_ = new HashMap();
  protected String        output_;
  /**
   * Used as a set: each exchange label is stored as both key and value, so a non-null get means
   * membership.
   */
  protected HashMap       lastSizeFromVolExchangeList_; 
  protected HashMap       highlowFromLastExchangeList_;
  /**
   * Maps an exchange label to a HashMap used as a set of trade-type strings.
   */
  protected HashMap       filterTradeTypesPerExchangeList_;
  protected HashMap       isFilteringReversedPerExchange_; // indicates that we should store only the types listed in filterTradeTypesPerExchangeList
  /**
   * Two parallel arrays: first[i] is a ComStock field id and second[i] is the matching internal
   * field tag. Null when no mapping resource was given or it failed to load.
   */
  protected Pair<int[], int[]> fieldsMapping_;
  /**
   * Currency code to price multiplier; only entries with a non-zero code and a non-zero value are
   * stored.
   */
  protected LongToObjectHashMap<Double> currencyEnumMap_ = new LongToObjectHashMap<Double>();

  public ComStockConfigProvider(Properties prop, LoginInfoList loginInfos) {
    String type = prop.getProperty(CFG_TYPE, TYPE_NAME_CTF);

    // The match is exact and case-sensitive; a name that matches none leaves type_ at 0, which
    // equals no TYPE_ constant. An absent key means CTF.
    if (TYPE_NAME_CTF_XS.equals(type)) type_ = TYPE_CTF_XS;
    else if (TYPE_NAME_CTF_XS_PS.equals(type)) type_ = TYPE_CTF_XS_PS;
    else if (TYPE_NAME_CTF.equals(type)) type_ = TYPE_CTF;
    else if (TYPE_NAME_ICL.equals(type)) type_ = TYPE_ICL;

    host_ = prop.getProperty(CFG_HOST, null);
    port_ = prop.getProperty(CFG_PORT, DEFAULT_PORT);
    String login = prop.getProperty(CFG_LOGIN, "");
    String password = prop.getProperty(CFG_PASSWORD, "");
    connectAttempts_ = prop.getProperty(CFG_CONNECT_ATTEMPTS, DEFAULT_CONNECT_ATTEMPTS);
    String exchangeMapResource = prop.getProperty(CFG_EXCHANGE_MAP_RESOURCE, null);
    
    // port_, login and password always get non-null defaults here, so in practice only a
    // configured host adds an entry of its own.
    boolean newLoginInfo = host_!=null && port_!=null && login!=null && password!=null;
    int loginCount = 0;
    if (loginInfos == null) {
      loginInfos_ = new LoginInfo[(newLoginInfo) ? 1 : 0];
    }
    else {
      loginCount = loginInfos.getLoginInfoCount();
      // Reserves one extra slot at the end for the entry built from the top-level settings.
      loginInfos_ = new LoginInfo[(newLoginInfo) ? loginCount + 1 : loginCount];
      for (int i = 0; i < loginCount; i++) {
        loginInfos_[i] = loginInfos.getLoginInfoAt(i); 
      }
    }
    if (newLoginInfo) {
      // Written to the last slot, index loginCount, so it follows every entry from the supplied
      // list.
      loginInfos_[loginInfos_.length - 1] = 
          new LoginInfo(
              new String[] {CFG_HOST, CFG_PORT, CFG_LOGIN, CFG_PASSWORD, 
                CFG_CONNECT_ATTEMPTS, CFG_EXCHANGE_MAP_RESOURCE}, 
              new String[] {
                host_, port_, login, password, connectAttempts_, exchangeMapResource
              } );
    }
    
    output_ = prop.getProperty(CFG_OUTPUT, DEFAULT_OUTPUT);
    // Only these three exact strings are accepted; any other value, including a different case,
    // aborts construction.
    if (!(output_.equals("Standard") ||
        output_.equals("StandardAndUser") ||
        output_.equals("User")))
    {
      throw new BadConfigInfoException("Invalid output mode specified for Comstock: " + output_ + ", allowed modes are: Standard, StandardAndUser, User.");
    }

    // Each loader replaces its maps with new ones, so an absent key leaves an empty map, never
    // null.
    loadLastSizeFromVolumeExchanges(prop);
    loadHighLowFromLastExchanges(prop);
    loadFilterTradeTypesPerExchange(prop);
    
    try {
      // A missing resource yields null. A load failure is only logged, leaving fieldsMapping_ null
      // as well.
      fieldsMapping_ = loadFieldsMapping(prop.getProperty(CFG_FIELDS_MAPPING_RESOURCE, null));
    }
    catch (BadConfigFileException e) {
      GlobalSystem.getLogFacility().error().write("Failed to read fields mapping, will use default mapping", e);
    }

    subscriptionInfoSdfColumnName = prop.getProperty(CFG_SUBSCRPTION_SDF_COLUMN_NAME, null);
  }
  
  public ComStockConfigProvider(XMLData config, LoginInfoList loginInfos) {
    // Every root attribute becomes a property, so all settings read by the other constructor come
    // from this element's attributes.
    this(UtilityFunctions.xmlAttrsToProperties(config), loginInfos);
    Map exchangeRequestMap;

    XMLData multipliersXMLData = config.getDocumentPart(CFG_MULTIPLIERS);
    if (multipliersXMLData!=null) {
      XMLData[] multiplierXMLData = multipliersXMLData.getChildrenByTagName(CFG_MULTIPLIER);
      for (int i=0; i<multiplierXMLData.length; i++) {
        // A missing attribute reads as 0 and the entry is then skipped by the check below.
        long currencyEnum = multiplierXMLData[i].getAttributeLongValue(CFG_COMSTOCK_CURRENCY_CODE, 0);
        double multiplier = multiplierXMLData[i].getAttributeDoubleValue(CFG_MULTIPLIER_VALUE, 0);
        if (currencyEnum==0 || multiplier==0) continue;
        
        currencyEnumMap_.put(currencyEnum, new Double(multiplier) );
      }
    }

    // For each subscription list, every exchange named by each Subscription is mapped, under every
    // provider in the list's provider attribute, to that Subscription's request array.
    ISizedIterator subscrList = config.getDocumentPartsByTagName(CFG_EXCHANGE_SUBSCRIPTION_LIST);
    while (subscrList.hasNext()) {
      XMLData subList = (XMLData)subscrList.next();
      String[] sources = subList.getAttributeArrayValue(CFG_PROVIDER);
      List requests = new ArrayList();
      
      XMLData[] subscrInfo = subList.getChildrenByTagName(CFG_SUBSCRIPTION);
      for (int i = 0; i < subscrInfo.length; i++) {
        exchangeRequestMap = null;
        ComStockRequestInfo[] comStockRequests = null;
        // The list is reused across Subscriptions. This is harmless because toArray below copies
        // its contents into a new array each time.
        requests.clear();
        
        XMLData reqs = subscrInfo[i].getDocumentPart(CFG_REQUEST_LIST);
        if (reqs != null) {
          XMLData requestsArray[] = reqs.getChildrenByTagName(CFG_REQUEST);
          for (int c = 0; c < requestsArray.length; c++) {
            requests.add(new ComStockRequestInfo(
                requestsArray[c].getAttributeStringValue(CFG_TYPE),
                UtilityFunctions.getTokensWithFullDelimeter( 
                    requestsArray[c].getAttributeStringValue(CFG_SOURCES, ""), ",")));
          }

          // Built only when a RequestList is present; otherwise null is stored for the listed
          // exchanges.
          comStockRequests = (ComStockRequestInfo[]) requests.toArray(new ComStockRequestInfo[requests.size()]);
        }
        String[] exchanges = UtilityFunctions.getTokens(
            subscrInfo[i].getAttributeStringValue(CFG_PRIMARY_EXCHANGE_LIST,""), ",", true);
        for (int sourceIdx = 0; sourceIdx < sources.length; sourceIdx++) {
          // Gets the provider's exchange map, creating it on first use so that several lists can
          // add exchanges to the same provider.
          exchangeRequestMap = (Map)providerToExchangeRequestMap_.get(sources[sourceIdx]);
          if (exchangeRequestMap == null) {
            exchangeRequestMap = new HashMap();
            providerToExchangeRequestMap_.put(sources[sourceIdx], exchangeRequestMap);
          }
          
          for (int c = 0; c < exchanges.length; c++) {
            // A later Subscription naming the same provider and exchange replaces the earlier
            // array. The same array object is shared by all providers of one list.
            exchangeRequestMap.put(exchanges[c], comStockRequests);
          }
        }
      }
    }

    heartbeatEnabled = config.getAttributeBooleanValue(CFG_HEARTBEAT_ENABLED, heartbeatEnabled);
    heartbeatSourceId = config.getAttributeStringValue(CFG_HEARTBEAT_SOURCE_ID, heartbeatSourceId);
    heartbeatSymbol = config.getAttributeStringValue(CFG_HEARTBEAT_SYMBOL, heartbeatSymbol);
    heartbeatLogInterval = config.getAttributeIntValue(CFG_HEARTBEAT_LOG_INTERVAL, heartbeatLogInterval);
  }
  
  /**
   * Parses a comma-separated list of exchange labels into lastSizeFromVolExchangeList_, trimming
   * each label and skipping empty ones. For example, " A, ,B" stores A and B.
   */
  private void loadLastSizeFromVolumeExchanges(Properties prop) {
      
      lastSizeFromVolExchangeList_ = new HashMap();
      String lastSizeFromVolumeExchanges = prop.getProperty(CFG_LAST_SIZE_FROM_VOL_EXCH_LIST, null);
    
      if (lastSizeFromVolumeExchanges != null) {
        StringTokenizer tokenizer = new StringTokenizer(lastSizeFromVolumeExchanges, ",");
        while (tokenizer.hasMoreTokens())
        {
          String lastSizeFromVolumeExchange = tokenizer.nextToken();
          if (lastSizeFromVolumeExchange != null) lastSizeFromVolumeExchange = lastSizeFromVolumeExchange.trim();
          if (lastSizeFromVolumeExchange.length() > 0) {
            GlobalSystem.getLogFacility().info().write("Comstock: calc. last size from volume for exchange [" + lastSizeFromVolumeExchange + "]");
            lastSizeFromVolExchangeList_.put(lastSizeFromVolumeExchange,lastSizeFromVolumeExchange);
          }
        }
      }
  }

  /**
   * Same parsing as the last-size list, applied to the high/low-from-last exchange list.
   */
  private void loadHighLowFromLastExchanges(Properties prop) {
      
    highlowFromLastExchangeList_ = new HashMap();
    String highlowFromLastExchanges = prop.getProperty(CFG_HIGH_LOW_FROM_LAST_EXCH_LIST, null);
  
      if (highlowFromLastExchanges != null) {
        StringTokenizer tokenizer = new StringTokenizer(highlowFromLastExchanges, ",");
        while (tokenizer.hasMoreTokens())
        {
          String highlowFromLastExchange = tokenizer.nextToken();
          if (highlowFromLastExchange != null) highlowFromLastExchange = highlowFromLastExchange.trim();
          if (highlowFromLastExchange.length() > 0) {
            GlobalSystem.getLogFacility().info().write("Comstock: calc. high/low  from last for exchange [" + highlowFromLastExchange + "]");
            highlowFromLastExchangeList_.put(highlowFromLastExchange, highlowFromLastExchange);
          }
        }
      }
  }

  /**
   * Parses a value of the form "X:12,13;!Y:1". Entries are separated by ';', and each holds an
   * exchange label, a colon and comma-separated trade types. A leading '!' marks the exchange as
   * reversed, meaning the listed types are the ones kept.
   */
  private void loadFilterTradeTypesPerExchange(Properties prop) {
    
    filterTradeTypesPerExchangeList_ = new HashMap();
    isFilteringReversedPerExchange_ = new HashMap();
    String filterTradeTypesPerExchange = prop.getProperty(CFG_TRADE_TYPES_LIST, null);

    if (filterTradeTypesPerExchange != null) {
      StringTokenizer tokenizer1 = new StringTokenizer(filterTradeTypesPerExchange, ";");
      while (tokenizer1.hasMoreTokens())
      {
        String filterTypes = tokenizer1.nextToken();
        if (filterTypes != null) filterTypes = filterTypes.trim();
        boolean reverse = false;
        if (filterTypes.startsWith("!")) {
          reverse = true;
          filterTypes = filterTypes.substring(1);
        }
        if (filterTypes.length() > 0) {
          int i = filterTypes.indexOf(':');
          // The colon must be neither the first nor the last character, so ":5" and "X:" are
          // silently ignored.
          if ((i > 0) && (i < filterTypes.length()-1)) {
            String filterExchange = filterTypes.substring(0, i);
            String filterTypesList = filterTypes.substring(i+1);
            HashMap tradeTypesPerExchange = new HashMap();
            // A later entry for the same exchange replaces both the type set and the reversed flag
            // of an earlier one.
            filterTradeTypesPerExchangeList_.put(filterExchange, tradeTypesPerExchange);
            isFilteringReversedPerExchange_.put(filterExchange, new Boolean(reverse));
            StringTokenizer tokenizer2 = new StringTokenizer(filterTypesList, ",");
            while (tokenizer2.hasMoreTokens())
            {
              String tradeType = tokenizer2.nextToken();
              if (tradeType != null) tradeType = tradeType.trim();
              if (tradeType.length() > 0) {
                if (reverse) {
                  GlobalSystem.getLogFacility().info().write("Comstock: pass through trade type for exchange [" + 
                                          filterExchange + ":" + tradeType  + "]");
                }
                else {
                  GlobalSystem.getLogFacility().info().write("Comstock: filter trade type for exchange [" + 
                                          filterExchange + ":" + tradeType  + "]");
                }
                tradeTypesPerExchange.put(tradeType, tradeType);
              }
            }
          }
        }
      }
    }
  }
  
  public String getExchangeConfigResource(int i) {
    // Returns only the per-login value; there is no top-level fallback, so an entry without the
    // key yields whatever that LoginInfo returns for a missing parameter.
    return loginInfos_[i].getParameterValue(CFG_EXCHANGE_MAP_RESOURCE); 
  }
  
  /**
   * Starts from the top-level port and overrides it with the login entry's port when that parses
   * as an int. Example: top-level "4000" with an entry port "x" gives 4000. The top-level value
   * itself is parsed without a guard.
   */
  public int getPort(int i) {
    int result = Integer.parseInt(port_);
    
    String localConnectionPort = loginInfos_[i].getParameterValue(CFG_PORT);
    try { 
      if (localConnectionPort != null) result = Integer.parseInt(localConnectionPort); 
    } catch (Exception e) { }
    
    return result;
  }

  /**
   * Same override rule as getPort, applied to the connect-attempt count, which defaults to "1".
   */
  public int getConnectAttempts(int i) {
    int result = Integer.parseInt(connectAttempts_);
    
    String localConnectAttempts = loginInfos_[i].getParameterValue(CFG_CONNECT_ATTEMPTS);
    try { 
    	if (localConnectAttempts != null) result = Integer.parseInt(localConnectAttempts);
    } catch (Exception e) { }

    return result;
  } 
  public String getHost(int i) {
    String result = loginInfos_[i].getParameterValue(CFG_HOST); 
    // Falls back to the top-level host, which may itself be null.
    if (result == null) result = host_;
    return result;
  }

  public String getLogin(int i) {
    // No fallback here; the entry built from top-level settings holds the top-level login and
    // password.
    return loginInfos_[i].getParameterValue(CFG_LOGIN);
  }

  public String getPassword(int i) {
    return loginInfos_[i].getParameterValue(CFG_PASSWORD);
  }
  
  public int getType() {
    return type_;
  }

  /**
   * An unknown provider yields an empty array. A known provider with an unmapped exchange yields
   * null, as does an exchange whose Subscription had no RequestList.
   */
  public ComStockRequestInfo[] getRequestsByExchange(String provider, String exchange) {
    ComStockRequestInfo[] result = null;
    Map exchangeRequestMap = (Map)providerToExchangeRequestMap_.get(provider);
    if (exchangeRequestMap != null) 
      result = (ComStockRequestInfo[])exchangeRequestMap.get(exchange);
    else
      result = new ComStockRequestInfo[0];
    return result;
  }
  
  public int getLoginCount() {
    return loginInfos_.length;  
  }
  
  public String getOutput() {
    return output_;
  }

  /**
   * True only when the label exactly matches a configured entry.
   */
  public boolean calculateLastSizeFromVolume(String securityExchangeLabel) {
    boolean retval = false;
    
    if (lastSizeFromVolExchangeList_.get(securityExchangeLabel) != null) retval = true;
    
    return retval;
  }
  
  public boolean calculateHighLowFromLast(String securityExchangeLabel) {
    boolean retval = false;
    
    if (highlowFromLastExchangeList_.get(securityExchangeLabel) != null) retval = true;
    
    return retval;
  }
  
  /**
   * Returns true when the trade should be dropped. With "X:12,13;!Y:1", X type 12 gives true and
   * type 14 false, while Y type 1 gives false and type 5 true. Exchanges that are not configured
   * always give false.
   */
  public boolean shouldFilterTradeType(String sdfExchangeLabel, int tag277ShortValue) {
    boolean retval = false;
    
    HashMap tradeTypesPerExchange = (HashMap)filterTradeTypesPerExchangeList_.get(sdfExchangeLabel);
    if (tradeTypesPerExchange != null) {
      // The flag is stored together with each type set, so it is present whenever the set is
      // found.
      boolean filterReversed = ((Boolean)isFilteringReversedPerExchange_.get(sdfExchangeLabel)).booleanValue();
      try {
        // Types were stored as the trimmed text from the config, so a value such as "012" never
        // matches the decimal form produced here.
        if (tradeTypesPerExchange.get(Integer.toString(tag277ShortValue)) != null) {
          if (filterReversed) retval = false;
          else retval = true;
        } else {
          if (filterReversed) retval = true;
          else retval = false;
        }
      } catch (NumberFormatException e) {
        retval = false;
      }
    } 
    
    return retval;
  }

  public Pair<int[], int[]> getFieldsMapping() {
    return fieldsMapping_;
  }

  /**
   * Reads every Field element of the XML resource into the parallel id/tag arrays, in document
   * order. Returns null when the path is null or no Field elements exist. An unresolvable name, or
   * a count differing from the iterator's size, throws BadConfigFileException.
   */
  private Pair<int[], int[]> loadFieldsMapping(String fieldsFilePath) throws BadConfigFileException {

    Pair<int[], int[]> result = null;
    ISizedIterator fields;
    XMLData field;
    
    if (fieldsFilePath != null) {
      XMLData rootElement = new XMLData(fieldsFilePath);
      fields = rootElement.getDocumentPartsByTagName(CFG_FIELD);
    
      if ((fields != null) && (fields.size() > 0)) {
        int[] comStockIds = new int[fields.size()];
        int[] tmsFieldTags = new int[fields.size()];
        int i = 0;
        
        while (fields.hasNext()) {
          // Guards against the iterator yielding more elements than its reported size, which would
          // overflow the arrays.
          if (i >= comStockIds.length) {
            throw new BadConfigFileException(
                "Could not initialize ComStock fields mapping from '" + fieldsFilePath + 
                "': expected " + comStockIds.length + 
                " fields, encountered more."
                );
          }
          
          field = (XMLData)fields.next();
          comStockIds[i] = getComStockId(field);
          tmsFieldTags[i] = getTmsTag(field);
          
          i++;
        }
        
        // Fewer elements than reported would leave trailing zeros in both arrays, so that case is
        // also rejected.
        if (i != comStockIds.length) {
          throw new BadConfigFileException(
              "Could not initialize ComStock fields mapping from '" + fieldsFilePath + 
              "': expected " + comStockIds.length + 
              " fields, encountered " + i
              );
        }
        result = new Pair<int[], int[]> (comStockIds, tmsFieldTags);
      }
    }
    return result;
  }

  /**
   * Resolves a name to an int by first looking for a public field of that name on holder and
   * reading it statically. If no such field exists, the text itself is parsed as a decimal number.
   * For example, "5" gives 5 unless holder has a public field named "5". Any other reflection
   * failure, such as a non-static or non-int field, becomes BadConfigFileException.
   */
  private static int parseStaticIntField(Class<?> holder, String fieldName) throws BadConfigFileException {
    try {
      Field field = holder.getField(fieldName);
      return (field.getInt(null));
    } catch (NoSuchFieldException e) {
      // fieldName was not literal value, try parsing it as number
      try {
        return Integer.parseInt(fieldName);
      } catch (NumberFormatException ne) {
        throw new BadConfigFileException("Failed to get integer for field '" + fieldName + "' in class '" + holder.getSimpleName() + "': " + e);
      }
    } catch (Exception e) {
      throw new BadConfigFileException("Failed to get value for field '" + fieldName + "' in class '" + holder.getSimpleName() + "': " + e);
    }
  }

  /**
   * Reads the comStockId attribute as a constant name on CTF or as a plain number.
   */
  public static int getComStockId(XMLData element) throws BadConfigFileException {
    final String attributeName = ComStockConfigProvider.CFG_COMSTOCK_ID;
    String attributeValue = element.getAttributeStringValue(attributeName);
    return parseStaticIntField(CTF.class, attributeValue);
  }

  /**
   * Reads the tmsFieldTag attribute as a constant name on MDDefs or as a plain number.
   */
  public static int getTmsTag(XMLData element) throws BadConfigFileException {
    final String attributeName = ComStockConfigProvider.CFG_TMS_FIELD_TAG;
    String attributeValue = element.getAttributeStringValue(attributeName);
    return parseStaticIntField(MDDefs.class, attributeValue);
  }
  
  /**
   * Currencies without a configured multiplier get 1, leaving prices unchanged.
   */
  public double getMultiplierForComStockCurrencyEnum(long currencyEnum) {
    double retValue = 1;
    
    if (currencyEnumMap_.containsKey(currencyEnum)) {
      retValue = currencyEnumMap_.get(currencyEnum).doubleValue();
    }
    
    return retValue;
  }

  public String getSubscriptionInfoSdfColumnName() {
    return subscriptionInfoSdfColumnName;
  }

  public boolean isHeartbeatEnabled() {
    return heartbeatEnabled;
  }

  public String getHeartbeatSourceId() {
    return heartbeatSourceId;
  }

  public String getHeartbeatSymbol() {
    return heartbeatSymbol;
  }

  public int getHeartbeatLogInterval() {
    return heartbeatLogInterval;
  }
}
