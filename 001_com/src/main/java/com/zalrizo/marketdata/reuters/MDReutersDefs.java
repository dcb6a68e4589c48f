/*
 * Holds shared constants: integer record field identifiers for prices, sizes, times, depth levels
 * and chain links, plus configuration attribute and element names with their default values. Code
 * elsewhere reads them directly, such as the symbol converter's map attribute and the tool that
 * waits DFLT_WAIT_FOR_DATA_TIMEOUT per record fetch.
 */
package com.zalrizo.marketdata.reuters;

public class MDReutersDefs
{

  
  /**
   * The private constructor keeps the class from being instantiated, as it holds only constants.
   */
  private MDReutersDefs()
  {
  }
 
  /**
   * MDReutersSymbolToRICConverter reads this attribute as the name of its symbol map file; when
   * the attribute is absent or blank it uses an empty Configurator instead.
   */
  public static final String CFG_SYMBOLS_TO_RIC_MAP = "symbolsToRicMap";
    
  
  /**
   * Field identifiers are not ordered by meaning, for example bid price 22 but bid time 266, so no
   * offset arithmetic works across groups.
   */
  public static final int FIELD_BID_PRICE               = 22;
  
  public static final int FIELD_BID_SIZE                = 30;
  
  public static final int FIELD_BID_TIME                = 266;
  
   
  
  //ask
  public static final int FIELD_ASK_PRICE               = 25;
  
  public static final int FIELD_ASK_SIZE                = 31;
  
  public static final int FIELD_ASK_TIME                = 267;
  
  
  
  //trade
  public static final int FIELD_LAST_PRICE              = 6;
    
  public static final int FIELD_LAST_SIZE               = 178;

  public static final int FIELD_ACUM_SIZE               = 32;
  
  public static final int FIELD_HIGH                    = 12;
    
  public static final int FIELD_LOW                    = 13;
  
  public static final int FIELD_CLOSE                  = 21;
    
  public static final int FIELD_TRADE_TIME             = 18;
    
  public static final int FIELD_TICK_UP_DOWN           = 14;

  public static final int FIELD_VWAP                   = 1379;
     
  public static final int FIELD_OPEN                   = 19;
  
  //quotes
  public static final int FIELD_MID_PRICE              = 134;
  
  
  public static final int FIELD_PERCENTAGE_CHANGE      = 56;
  
  //option information            
 
  public static final int FIELD_PUTCALLIND             = 109;

  public static final int FIELD_STRIKE_PRC             = 66;
  
  public static final int FIELD_EXPIR_DATE             = 67;
 
  //Multilevel BBO
  
  public static final int FIELD_BESTBID1_PRICE         = 436;
  /**
   * Bid price levels 1 to 5 are consecutive, 436 to 440, so level n is 435 + n.
   */
  public static final int FIELD_BESTBID2_PRICE         = 437;
  public static final int FIELD_BESTBID3_PRICE         = 438;
  public static final int FIELD_BESTBID4_PRICE         = 439;
  public static final int FIELD_BESTBID5_PRICE         = 440;
    
  /**
   * Levels 6 to 10 restart at 2407, so level n is 2401 + n, e.g. level 8 is 2409; a loop over all
   * ten levels needs both bases.
   */
  public static final int FIELD_BESTBID6_PRICE         = 2407;
  public static final int FIELD_BESTBID7_PRICE         = 2408;
  public static final int FIELD_BESTBID8_PRICE         = 2409;
  public static final int FIELD_BESTBID9_PRICE         = 2410;
  public static final int FIELD_BESTBID10_PRICE        = 2411;
  
  /**
   * Ask prices follow the same split: 440 + n for levels 1 to 5, e.g. level 3 is 443, and 2406 + n
   * for levels 6 to 10.
   */
  public static final int FIELD_BESTASK1_PRICE         = 441;
  public static final int FIELD_BESTASK2_PRICE         = 442;
  public static final int FIELD_BESTASK3_PRICE         = 443;
  public static final int FIELD_BESTASK4_PRICE         = 444;
  public static final int FIELD_BESTASK5_PRICE         = 445;

  public static final int FIELD_BESTASK6_PRICE         = 2412;
  public static final int FIELD_BESTASK7_PRICE         = 2413;
  public static final int FIELD_BESTASK8_PRICE         = 2414;
  public static final int FIELD_BESTASK9_PRICE         = 2415;
  public static final int FIELD_BESTASK10_PRICE        = 2416;
  
  /**
   * Bid sizes are 729 + n for levels 1 to 5 and 2411 + n for levels 6 to 10.
   */
  public static final int FIELD_BESTBID1_SIZE          = 730;
  public static final int FIELD_BESTBID2_SIZE          = 731;
  public static final int FIELD_BESTBID3_SIZE          = 732;
  public static final int FIELD_BESTBID4_SIZE          = 733;
  public static final int FIELD_BESTBID5_SIZE          = 734;

  public static final int FIELD_BESTBID6_SIZE          = 2417;
  public static final int FIELD_BESTBID7_SIZE          = 2418;
  public static final int FIELD_BESTBID8_SIZE          = 2419;
  public static final int FIELD_BESTBID9_SIZE          = 2420;
  public static final int FIELD_BESTBID10_SIZE         = 2421;
  
  /**
   * Ask sizes are 734 + n and 2416 + n; level 10 is 2426, the end of the 2407 to 2426 block that
   * holds the four level-6-to-10 groups in the order bid price, ask price, bid size, ask size.
   */
  public static final int FIELD_BESTASK1_SIZE          = 735;
  public static final int FIELD_BESTASK2_SIZE          = 736;
  public static final int FIELD_BESTASK3_SIZE          = 737;
  public static final int FIELD_BESTASK4_SIZE          = 738;
  public static final int FIELD_BESTASK5_SIZE          = 739;

  public static final int FIELD_BESTASK6_SIZE          = 2422;
  public static final int FIELD_BESTASK7_SIZE          = 2423;
  public static final int FIELD_BESTASK8_SIZE          = 2424;
  public static final int FIELD_BESTASK9_SIZE          = 2425;
  public static final int FIELD_BESTASK10_SIZE         = 2426;
  
  
  //chain links
  
  
  public static final int FIELD_LONGLINK1       = 800;
  /**
   * The fourteen link fields run 800 to 813 without gaps, so link k is 799 + k.
   */
  public static final int FIELD_LONGLINK2           = 801;
  public static final int FIELD_LONGLINK3           = 802;
  public static final int FIELD_LONGLINK4           = 803;
  public static final int FIELD_LONGLINK5           =  804;
  public static final int FIELD_LONGLINK6           =  805;
  public static final int FIELD_LONGLINK7           =  806;
  public static final int FIELD_LONGLINK8           =  807;
  public static final int FIELD_LONGLINK9           =  808;
  public static final int FIELD_LONGLINK10          =  809;
  public static final int FIELD_LONGLINK11          =  810;
  public static final int FIELD_LONGLINK12          =  811;
  public static final int FIELD_LONGLINK13          =  812;
  public static final int FIELD_LONGLINK14          =  813;
  
  /**
   * The previous and next link fields follow directly after the last link, at 814 and 815.
   */
  public static final int FIELD_LONGPREVLR          = 814;
  public static final int FIELD_LONGNEXTLR          = 815;
  
  public static final int FIELD_OPTION_XID          = 340;
  
  
  public static final int FIELD_ASK_SOURCE          = 296;
  public static final int FIELD_BID_SOURCE          = 293;
  public static final int FIELD_LAST_SOURCE          = 44;
  
  
  
  /**
   * CFG_ values name configuration attributes and elements, and DFLT_ values are the matching
   * defaults.
   */
  public static final String CFG_FACILITY_NAME = "facilityName";
  public static final String CFG_SERVICE_NAME = "serviceName";
  public static final String CFG_HOST = "host";
  public static final String CFG_PORT = "port";
  public static final String CFG_MAX_PENDING_REQUESTS = "maxPendingRequests";
  public static final String CFG_WAIT_FOR_DATA_TIMEOUT = "waitForDataTimeout";
  public static final String CFG_SETTING_INVALID_PRICE_ALLOWED = "allowInvalidPrice";
  public static final String CFG_DIAGNOSTIC_LIST = "diagnosticList";
  public static final String CFG_START_TIME_INTERVAL = "startTime";
  public static final String CFG_END_TIME_INTERVAL = "endTime";
  public static final String CFG_RECORD_NAME = "recordName";
  public static final String CFG_DIAGNOSTIC_LIST_TAG = "DiagnosticList";
  public static final String CFG_DIAGNOSTIC_INTERVAL = "interval";
  
    
  /************************\
  * reuters specific       *
  \************************/
  public static final String CFG_BASE_FIELDS = "baseFields";
  public static final String CFG_ADDITIONAL_FIELDS = "additionalFields";
  
  public static final String CFG_EXCHANGE_SPECIFIC_FIELDS = "exchangeSpecificFields";
  public static final String CFG_SECURITYTYPE_SPECIFIC_FIELDS = "securityTypeSpecificFields";
  public static final String CFG_EXCHANGE_CONFIG = "exchangeConfig";
  public static final String CFG_SDK_VERSION = "sdkVersion";
  
  /**
   * Version values are strings, so they are compared as text rather than as numbers.
   */
  public static final String SDK_VERSION_20 = "2.0";
  public static final String SDK_VERSION_33 = "3.3";
  /**
   * DFLT_SDK_VERSION is the same constant as SDK_VERSION_20, so changing that constant also
   * changes the default.
   */
  public static final String DFLT_SDK_VERSION = SDK_VERSION_20;
  
  /**
   * The value starts with a capital letter, as CFG_DIAGNOSTIC_LIST_TAG's does, while the other
   * CFG_ values start in lower case.
   */
  public static final String CFG_ADDITIONAL_PARAMETERS_ELEMENT = "AdditionalParameters";
  
  public static final String CFG_SRV_TYPE   = "serverType";
  public static final String CFG_RVDAEMON       = "rvDaemon";
  public static final String CFG_RVSERVICE      = "rvService";
  public static final String CFG_RVNETWORK      = "rvNetwork";
  public static final String CFG_ENABLE_PERMISSION = "enablePermission";
  
  public static final String CFG_DATA_URL    = "dataURL";
  
  /**
   * These defaults are strings even where they hold digits, as DFLT_RVSERVICE does, while
   * DFLT_PORT and the defaults after it are ints.
   */
  public static final String DFLT_SRV_TYPE  = "sass3";
  public static final String DFLT_RVDAEMON  = "tcp:localhost:7500";
  public static final String DFLT_RVSERVICE = "7500";
  public static final String DFLT_RVNETWORK = "";
  public static final String DFLT_ENABLE_PERMISSION  = "false";
  public static final String DFLT_SERVICE_NAME_FOR_33 = "IDN_RDF";
  
  public static final String DFLT_DATA_URL   = "http://localhost:7600";
  public static final String DFLT_FACILITY_NAME = "Record Quote Facility";
  public static final String DFLT_SERVICE_NAME = "CHIDEV_IDNFEED";
  public static final String DFLT_HOST = "localhost";
  public static final int DFLT_PORT = 8603;
  public static final int DFLT_MAX_PENDING_REQUESTS = 1;
  /**
   * MDInstrumentInfoAdmin uses this constant directly, multiplying it by 1000L into a wait of 2000
   * passed to each getRemoteRecords call, rather than reading CFG_WAIT_FOR_DATA_TIMEOUT.
   */
  public static final int DFLT_WAIT_FOR_DATA_TIMEOUT = 2;
  public static final int DFLT_LIVE_FEED_DIAGNOSTIC_INTERVAL = 30;
  public static final String DFLT_FEED_DIAGNOSTIC_RECORD_NAME = "CSCO";

}
