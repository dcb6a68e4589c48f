package com.zalrizo.eltrader;

/**
 * Field tags, field values & message types
 *
 * This class is intended to make FIX field references and usage more readable.
 * Instead of referencing these constants directly, use a static import.
 *
 * Declared abstract so it is never instantiated; it serves only as a holder for shared static
 * codes and the field tag key helper. Callers either qualify the names as
 * ELT.fieldX or subclass it to use them unqualified. Every field number is a compile-time constant, so
 * javac copies its value into each class that reads it. Changing a number here does not reach
 * already-compiled callers until they are recompiled as well.
 */
// Static constants for message field codes and enumerated values.
public abstract class ELT {

	/**
	  * Constant for indicating an operation 
	  * has been succefully executed.
	  **/
	public static final int OK = 1;
	
	/** True logical value. **/
	public static char YES = 'Y';
	/** False logical value. **/
	public static char NO = 'N';

	/**
	 * American dollar currency.
	 */	
	public static final String ISO_USD = "USD";
	
	/**
	 * API name/value pairs delimiter. It separates name/value pairs 
	 * and their elements when the name/value pair data is stored or 
	 * transmitted as a string.
	 */
	public static String DELIMITER = "\u0001";

	// Configuration file keywords

	/**
	 * Trader API license key mode.
	 * @see #CFG_COMP_ID
	 */
	public static final String CFG_LICENSE_KEY = "license_key";

	/**
	 * Company ID. It is used as a sender ID for orders 
	 * which have no sender ID assigned.
	 */
	public static final String CFG_COMP_ID = "company_ID";
	/**
	 * Company ID list. 
	 * The following value is expected for this parameter:
	 * <PRE><CODE>
	 * 
	 * company_ID_list		the comma-separated Company ID list.
	 *
	 * <PRE><CODE>
	 */
	public static final String CFG_COMP_ID_LIST = "company_ID_list";

	/**
	 * Company sub-id. It is used as a sender sub-id for orders 
	 * which have no sender sub-id assigned. 
	 * The name of this parameter is a key word (tag) which is a combination 
	 * of the <I>company ID</I>
	 * and this string:
	 * CFG_COMP_ID + CFG_COMP_SUB_ID
	 *
	 * @see #CFG_COMP_ID
	 */
	public static final String CFG_COMP_SUB_ID = "_company_sub_ID";

	/**
	 * Target company ID. It is used as a recipient ID for 
	 * orders which have no recipient ID assigned.
	 */
	public static final String CFG_TARGET_COMP_ID = "target_company_ID";

	/**
	 * Target company sub ID. It is used as a recipient sub 
	 * ID for orders which have no recipient sub ID assigned. 
	 * The name of this parameter is a combination of 
	 * the <I>company ID</I> and this string. For example if the value 
	 * of the <I>company ID</I> is &quot;comp1&quot; the value of this 
	 * parameter is &quot;comp1_company_sub_ID&quot;
	 */
	public static final String CFG_TARGET_COMP_SUB_ID = "_company_sub_ID";


    /**
	 * Target company ID list. Used to specify orders routing 
	 * for multiple target company IDs.
     * <PRE><CODE>
	 * # type                      description
	 *
	 * company_ID_list......comma separated list of comp ID 'multiple 
	 * routes' (broadcasts)
	 *
	 * <PRE><CODE>
	 */
    public static final String CFG_TARGET_COMP_ID_LIST  = "target_company_ID_list";

	/**
 	* Configuration parameter that specifies the path and name 
 	* of the resource (a file usually) that describes the 
	 * routing configuration for a connection.
 	**/
	public static final String CFG_ROUTING_CFG_RESOURCE = 
                                     "routing_config_resource";

	/**
 	* Configuration parameter that specifies the sender's 
 	* company IDs. The value of the parameter can be a 
 	* single company ID value or a comma-delimited list of them.
 	**/
        public static final String CFG_SENDER_COMP_ID_LIST = 
                                      "company_ID_list";

	/**
 	* Configuration parameter that specifies the order senders' 
 	* company IDs.
 	**/
	public static final String CFG_ORDER_SENDER_LIST = "order_sender_list";

	/**
 	 * Configuration parameter that specifies the order destinations' 
 	 * company IDs.
 	 **/
	public static final String CFG_ORDER_DESTINATION_LIST = "order_destination_list";

	/**
 	 * Configuration parameter that specifies the execution senders' 
 	 * company IDs.
 	 **/
	public static final String CFG_EXECUTION_SENDER_LIST = 
                                              "execution_sender_list";

	/**
 	* Configuration parameter that specifies the mapping of the sender 
 	* company IDs to recipient company IDs.
 	**/
	public static final String CFG_SENDER_COMP_ID_TO_TARGET_COMP_ID_MAP = 
                             "company_ID_to_target_company_ID_map";

	/**
 	* Configuration parameter that specifies the mapping of order 
 	* destinations to target company IDs, in the way described for 
 	* the CFG_SENDER_COMP_ID_TO_TARGET_COMP_ID_MAP keyword.
 	**/
	public static final String CFG_ORDER_DESTINATION_TO_TARGET_COMP_ID_MAP 
		= "order_destination_to_target_company_ID_map";

	/**
 	* Configuration parameter that specifies the mapping of order 
 	* destinations to deliver-to company IDs.
 	**/
	public static final String CFG_ORDER_DESTINATION_TO_DELIVER_TO_COMP_ID_MAP 
		= "order_destination_to_deliver_to_comp_ID_map";

	/**
 	* Configuration parameter that specifies the amount 
 	* of debug information that gets logged into an output.
 	**/
	public static final String CFG_DEBUG_LEVEL = "debug_level";

		/**
 	* Configuration parameter that specifies the name of the file 
 	* that stores the output and debug information.
 	**/
	public static final String CFG_DEBUG_OUTPUT_FILE = "debug_output_file";

	/**
	* Configuration parameter that can be used for creating 
	* JDBC type connections. The value of this parameter 
	* is the database driver.
	**/
	public final static String CFG_DRIVER = "_driver";
	/**
	* Configuration parameter that can be used for creating 
	* JDBC type connections. The value of this parameter 
	* is the URL of the database.
	**/
	public final static String CFG_URL = "_url";

	/**
	* Configuration parameter that can be used for creating 
	* connections. The value of this parameter 
	* is a user name to login.
	**/
	public final static String CFG_USER = "_user";

	/**
	* Configuration parameter that can be used for creating 
	* connections. The value of this parameter 
	* is a password to login.
	**/
	public final static String CFG_PASSWORD = "_password";

	/**
	* Configuration parameter that specifies the global name space.
	**/
        public final static String CFG_GLOBAL_NAME_SPACE = "global_name_space";

	/**
	* Configuration parameter that can be used for creating 
	* connections. The value of this parameter 
	* is an IP address.
	**/
	public final static String CFG_IP_ADDRESS = "_IP_address";

	/**
	* Configuration parameter that can be used for creating 
	* connections. The value of this parameter 
	* is a port number.
	**/
	public final static String CFG_PORT = "_port";

	/**
	 * Configuration keyword for the market data configuration file. Unlike CFG_URL or CFG_PORT it
	 * has no leading underscore and is used as a complete key.
	 */
	public final static String CFG_MARKET_DATA_CONFIG_FILE =
						"market_data_config_file";
	// Default values

	/**
	 * Default global name space, an empty string.
	 * @see #CFG_GLOBAL_NAME_SPACE
	 */
	public static final String DFLT_GLOBAL_NAME_SPACE = "";
	/**
	 * Default reasonable transmission time in milliseconds (7 seconds).
	 */
	public static final int DFLT_REASONABLE_TRANSMISSION_TIME = 7000;


	// Field numbers
	public static final int fieldInvalid = 0; // Used for an invalid 
	// field. For internal use only.

	public static final int fieldAccount = 1;
	/**
	 * Numbering starts at 1 because 0 is taken by fieldInvalid. Each value equals the FIX tag
	 * number of the field it names, so these constants can be written to and parsed from a message
	 * directly.
	 */
	public static final int fieldAdvID = 2;
	public static final int fieldAdvRefID = 3;
	public static final int fieldAdvSide = 4;
	public static final int fieldAdvTransType = 5;
	public static final int fieldAvgPx = 6;
	public static final int fieldBeginSeqNo = 7;
	/**
	 * BeginString (8), BodyLength (9) and CheckSum (10) frame a FIX message. BeginString and
	 * BodyLength open the header, and CheckSum is the last field.
	 */
	public static final int fieldBeginString = 8;
	/**
	 * BodyLength counts the bytes after this field up to the CheckSum field.
	 */
	public static final int fieldBodyLength = 9;
	public static final int fieldCheckSum = 10;
	public static final int fieldClOrdID = 11;
	public static final int fieldCommission = 12;
	public static final int fieldCommType = 13;
	public static final int fieldCumQty = 14;
	public static final int fieldCurrency = 15;
	public static final int fieldEndSeqNo = 16;
	public static final int fieldExecID = 17;
	public static final int fieldExecInst = 18;
	public static final int fieldExecRefID = 19;
	public static final int fieldExecTransType = 20;
	public static final int fieldHandlInst = 21;
	public static final int fieldIDSource = 22;
	/**
	 * Alias of fieldIDSource, so both names give 22. Two aliases of one number cannot both be case
	 * labels in the same switch; the compiler rejects the duplicate.
	 */
	public static final int fieldSecurityIDSource = fieldIDSource;
	public static final int fieldIOIid = 23;
	public static final int fieldIOIOthSvc = 24;
	public static final int fieldIOIQltyInd = 25;
	public static final int fieldIOIRefID = 26;
	public static final int fieldIOIShares = 27;
	/**
	 * Alias of fieldIOIShares (27). Either name selects the same field.
	 */
	public static final int fieldIOIQty = fieldIOIShares;
	public static final int fieldIOITransType = 28;
	public static final int fieldLastCapacity = 29;
	public static final int fieldLastMkt = 30;
	public static final int fieldLastPx = 31;
	public static final int fieldLastShares = 32;
	/**
	 * Alias of fieldLastShares (32). Either name selects the same field.
	 */
	public static final int fieldLastQty = fieldLastShares;
	public static final int fieldLinesOfText = 33;
	/**
	 * fieldMsgSeqNum (34) and fieldMsgType (35) belong to the header of every message, next to
	 * fieldSenderCompID (49) and fieldTargetCompID (56).
	 */
	public static final int fieldMsgSeqNum = 34;
	/**
	 * fieldMsgType holds the message type code that decides which other fields are expected.
	 */
	public static final int fieldMsgType = 35;
	public static final int fieldNewSeqNo = 36;
	public static final int fieldOrderID = 37;
	public static final int fieldOrderQty = 38;
	public static final int fieldOrdStatus = 39;
	public static final int fieldOrdType = 40;
	public static final int fieldOrigClOrdID = 41;
	public static final int fieldOrigTime = 42;
	/**
	 * fieldPossDupFlag (43) and fieldPossResend (97) mark repeated messages; fieldOrigSendingTime
	 * (122) holds the time of the first send.
	 */
	public static final int fieldPossDupFlag = 43;
	public static final int fieldPrice = 44;
	public static final int fieldRefSeqNum = 45;
	public static final int fieldRelatdSym = 46;
	public static final int fieldRule80A = 47;
	public static final int fieldSecurityID = 48;
	/**
	 * fieldSenderCompID and fieldSenderSubID carry the sender that CFG_COMP_ID and CFG_COMP_SUB_ID
	 * fill in when an order has none.
	 */
	public static final int fieldSenderCompID = 49;
	public static final int fieldSenderSubID = 50;
	public static final int fieldSendingDate = 51;
	public static final int fieldSendingTime = 52;
	public static final int fieldShares = 53;
	/**
	 * Alias of fieldShares (53). Any code keyed by field number treats quantity and shares as one
	 * field.
	 */
	public static final int fieldQuantity = fieldShares;
	public static final int fieldSide = 54;
	public static final int fieldSymbol = 55;
	/**
	 * fieldTargetCompID and fieldTargetSubID carry the recipient that the configuration keywords
	 * CFG_TARGET_COMP_ID and CFG_TARGET_COMP_SUB_ID fill in when an order has none.
	 */
	public static final int fieldTargetCompID = 56;
	public static final int fieldTargetSubID = 57;
	public static final int fieldText = 58;
	public static final int fieldTimeInForce = 59;
	public static final int fieldTransactTime = 60;
	public static final int fieldUrgency = 61;
	public static final int fieldValidUntilTime = 62;
	public static final int fieldSettlmntTyp = 63;
	/**
	 * Alias of fieldSettlmntTyp (63).
	 */
	public static final int fieldSettlType = fieldSettlmntTyp;
	public static final int fieldFutSettDate = 64;
	/**
	 * Alias of fieldFutSettDate (64).
	 */
	public static final int fieldSettlDate = fieldFutSettDate;
	public static final int fieldSymbolSfx = 65;
	public static final int fieldListID = 66;
	public static final int fieldListSeqNo = 67;
	public static final int fieldListNoOrds = 68;
	/**
	 * Alias of fieldListNoOrds (68). Both names read the same count.
	 */
	public static final int fieldTotNoOrders = fieldListNoOrds;
	public static final int fieldListExecInst = 69;
	public static final int fieldAllocID = 70;
	public static final int fieldAllocTransType = 71;
	public static final int fieldRefAllocID = 72;
	/**
	 * fields whose names start with "No", such as this one, hold the number of entries in the
	 * repeating group that follows.
	 */
	public static final int fieldNoOrders = 73;
	public static final int fieldAvgPrxPrecision = 74;
	/**
	 * Alias of fieldAvgPrxPrecision (74), which keeps both spellings available.
	 */
	public static final int fieldAvgPxPrecision = fieldAvgPrxPrecision;
	public static final int fieldTradeDate = 75;
	public static final int fieldExecBroker = 76;
	public static final int fieldOpenClose = 77;
	/**
	 * Alias of fieldOpenClose (77).
	 */
	public static final int fieldPositionEffect = fieldOpenClose;
	public static final int fieldNoAllocs = 78;
	public static final int fieldAllocAccount = 79;
	public static final int fieldAllocShares = 80;
	/**
	 * Alias of fieldAllocShares (80).
	 */
	public static final int fieldAllocQty = fieldAllocShares;
	public static final int fieldProcessCode = 81;
	public static final int fieldNoRpts = 82;
	public static final int fieldRptSeq = 83;
	public static final int fieldCxlQty = 84;
	public static final int fieldNoDvyInst = 85;
	public static final int fieldDlvyInst = 86;
	public static final int fieldAllocStatus = 87;
	public static final int fieldAllocRejCode = 88;
	public static final int fieldSignature = 89;
	/**
	 * fieldSecureDataLen (90) gives the byte length of fieldSecureData (91) and is sent before it.
	 */
	public static final int fieldSecureDataLen = 90;
	public static final int fieldSecureData = 91;
	public static final int fieldBrokerOfCredit = 92;
	/**
	 * fieldSignatureLength (93) gives the length of fieldSignature (89), although its number is
	 * higher than the field it measures.
	 */
	public static final int fieldSignatureLength = 93;
	public static final int fieldEmailType = 94;
	/**
	 * fieldRawDataLength (95) gives the byte length of fieldRawData (96) and is sent before it.
	 */
	public static final int fieldRawDataLength = 95;
	public static final int fieldRawData = 96;
	public static final int fieldPossResend = 97;
	public static final int fieldEncryptMethod = 98;
	public static final int fieldStopPx = 99;
	public static final int fieldExDestination = 100;
	/**
	 * Number 101 has no constant, so the numbering is not contiguous. The largest number is not a
	 * count of fields, and a table indexed by number has an unused slot here.
	 */
	public static final int fieldCxlRejReason = 102;
	public static final int fieldOrdRejReason = 103;
	public static final int fieldIOIQualifier = 104;
	public static final int fieldWaveNo = 105;
	public static final int fieldIssuer = 106;
	public static final int fieldSecurityDesc = 107;
	public static final int fieldHeartBtInt = 108;
	public static final int fieldClientID = 109;
	public static final int fieldMinQty = 110;
	public static final int fieldMaxFloor = 111;
	public static final int fieldTestReqID = 112;
	public static final int fieldReportToExch = 113;
	public static final int fieldLocateReqd = 114;
	public static final int fieldOnBehalfOfCompID = 115;
	public static final int fieldOnBehalfOfSubID = 116;
	public static final int fieldQuoteID = 117;
	public static final int fieldNetMoney = 118;
	public static final int fieldSettlCurrAmt = 119;
	public static final int fieldSettlCurrency = 120;
	public static final int fieldForexReq = 121;
	public static final int fieldOrigSendingTime = 122;
	/**
	 * fieldGapFillFlag (123) is used together with fieldNewSeqNo (36) when sequence numbers are
	 * skipped.
	 */
	public static final int fieldGapFillFlag = 123;
	public static final int fieldNoExecs = 124;
	public static final int fieldCxlType = 125;
	public static final int fieldExpireTime = 126;
	public static final int fieldDKReason = 127;
	/**
	 * fieldDeliverToCompID (128) corresponds to the target chosen through
	 * CFG_ORDER_DESTINATION_TO_DELIVER_TO_COMP_ID_MAP.
	 */
	public static final int fieldDeliverToCompID = 128;
	public static final int fieldDeliverToSubID = 129;
	public static final int fieldIOINaturalFlag = 130;
	public static final int fieldQuoteReqID = 131;
	public static final int fieldBidPx = 132;
	public static final int fieldOfferPx = 133;
	public static final int fieldBidSize = 134;
	public static final int fieldOfferSize = 135;
	public static final int fieldNoMiscFees = 136;
	public static final int fieldMiscFeeAmt = 137;
	public static final int fieldMiscFeeCurr = 138;
	public static final int fieldMiscFeeType = 139;
	public static final int fieldPrevClosePx = 140;
	/**
	 * fieldResetSeqNumFlag (141) marks a reset of the sequence numbers that fieldMsgSeqNum
	 * carries.
	 */
	public static final int fieldResetSeqNumFlag = 141;
	public static final int fieldSenderLocationID = 142;
	public static final int fieldTargetLocationID = 143;
	public static final int fieldOnBehalfOfLocationID = 144;
	public static final int fieldDeliverToLocationID = 145;
	public static final int fieldNoRelatedSym = 146;
	public static final int fieldSubject = 147;
	public static final int fieldHeadline = 148;
	public static final int fieldURLLink = 149;
	public static final int fieldExecType = 150;
	public static final int fieldLeavesQty = 151;
	public static final int fieldCashOrderQty = 152;
	public static final int fieldAllocAvgPx = 153;
	public static final int fieldAllocNetMoney = 154;
	public static final int fieldSettlCurrFxRate = 155;
	public static final int fieldSettlCurrFxRateCalc = 156;
	public static final int fieldNumDaysInterest = 157;
	public static final int fieldAccruedInterestRate = 158;
	public static final int fieldAccruedInterestAmt = 159;
	public static final int fieldSettlInstMode = 160;
	public static final int fieldAllocText = 161;
	public static final int fieldSettlInstID = 162;
	public static final int fieldSettlInstTransType = 163;
	public static final int fieldEmailThreadID = 164;
	public static final int fieldSettlInstSource = 165;
	public static final int fieldSettlLocation = 166;
	public static final int fieldSecurityType = 167;
	public static final int fieldEffectiveTime = 168;
	public static final int fieldStandInstDbType = 169;
	public static final int fieldStandInstDbName = 170;
	public static final int fieldStandInstDbID = 171;
	public static final int fieldSettlDeliveryType = 172;
	public static final int fieldSettlDepositoryCode = 173;
	public static final int fieldSettlBrkrCode = 174;
	public static final int fieldSettlInstCode = 175;
	public static final int fieldSecuritySettlAgentName = 176;
	public static final int fieldSecuritySettlAgentCode = 177;
	public static final int fieldSecuritySettlAgentAcctNum = 178;
	public static final int fieldSecuritySettlAgentAcctName = 179;
	public static final int fieldSecuritySettlAgentContactName = 180;
	public static final int fieldSecuritySettlAgentContactPhone = 181;
	public static final int fieldCashSettlAgentName = 182;
	public static final int fieldCashSettlAgentCode = 183;
	public static final int fieldCashSettlAgentAcctNum = 184;
	public static final int fieldCashSettlAgentAcctName = 185;
	public static final int fieldCashSettlAgentContactName = 186;
	public static final int fieldCashSettlAgentContactPhone = 187;
	public static final int fieldBidSpotRate = 188;
	public static final int fieldBidForwardPoints = 189;
	public static final int fieldOfferSpotRate = 190;
	public static final int fieldOfferForwardPoints = 191;
	public static final int fieldOrderQty2 = 192;
	public static final int fieldFutSettDate2 = 193;
	/**
	 * Alias of fieldFutSettDate2 (193).
	 */
	public static final int fieldSettlDate2 = fieldFutSettDate2;
	public static final int fieldLastSpotRate = 194;
	public static final int fieldLastForwardPoints = 195;
	public static final int fieldAllocLinkID = 196;
	public static final int fieldAllocLinkType = 197;
	public static final int fieldSecondaryOrderID = 198;
	public static final int fieldNoIOIQualifiers = 199;
	public static final int fieldMaturityMonthYear = 200;
	public static final int fieldPutOrCall = 201;
	public static final int fieldStrikePrice = 202;
	public static final int fieldCoveredOrUncovered = 203;
	public static final int fieldCustomerOrFirm = 204;
	public static final int fieldMaturityDay = 205;
	public static final int fieldOptAttribute = 206;
	public static final int fieldSecurityExchange = 207;
	public static final int fieldNotifyBrokerOfCredit = 208;
	public static final int fieldAllocHandlInst = 209;
	public static final int fieldMaxShow = 210;
	public static final int fieldPegDifference = 211;
	/**
	 * Alias of fieldPegDifference (211).
	 */
	public static final int fieldPegOffsetValue = fieldPegDifference;
	/**
	 * fieldXMLDataLen (212) gives the byte length of fieldXMLData (213) and is sent before it.
	 */
	public static final int fieldXMLDataLen = 212;
	public static final int fieldXMLData = 213;
	public static final int fieldSettlInstRefID = 214;
	public static final int fieldNoRoutingIDs = 215;
	public static final int fieldRoutingType = 216;
	public static final int fieldRoutingID = 217;
	public static final int fieldSpreadToBenchmark = 218;
	/**
	 * Alias of fieldSpreadToBenchmark (218).
	 */
	public static final int fieldSpread = fieldSpreadToBenchmark;
	public static final int fieldBenchmark = 219;
	public static final int fieldBenchmarkCurveCurrency = 220;
	public static final int fieldBenchmarkCurveName = 221;
	public static final int fieldBenchmarkCurvePoint = 222;
	public static final int fieldCouponRate = 223;
	public static final int fieldCouponPaymentDate = 224;
	public static final int fieldIssueDate = 225;
	public static final int fieldRepurchaseTerm = 226;
	public static final int fieldRepurchaseRate = 227;
	public static final int fieldFactor = 228;
	public static final int fieldTradeOriginationDate = 229;
	public static final int fieldExDate = 230;
	public static final int fieldContractMultiplier = 231;
	public static final int fieldNoStipulations = 232;
	public static final int fieldStipulationType = 233;
	public static final int fieldStipulationValue = 234;
	public static final int fieldYieldType = 235;
	public static final int fieldYield = 236;
	public static final int fieldTotalTakedown = 237;
	public static final int fieldConcession = 238;
	public static final int fieldRepoCollateralSecurityType = 239;
	public static final int fieldRedemptionDate = 240;
	public static final int fieldUnderlyingCouponPaymentDate = 241;
	public static final int fieldUnderlyingIssueDate = 242;
	public static final int fieldUnderlyingRepoCollateralSecurityType = 243;
	public static final int fieldUnderlyingRepurchaseTerm = 244;
	public static final int fieldUnderlyingRepurchaseRate = 245;
	public static final int fieldUnderlyingFactor = 246;
	public static final int fieldUnderlyingRedemptionDate = 247;
	public static final int fieldLegCouponPaymentDate = 248;
	public static final int fieldLegIssueDate = 249;
	public static final int fieldLegRepoCollateralSecurityType = 250;
	public static final int fieldLegRepurchaseTerm = 251;
	public static final int fieldLegRepurchaseRate = 252;
	public static final int fieldLegFactor = 253;
	public static final int fieldLegRedemptionDate = 254;
	public static final int fieldCreditRating = 255;
	public static final int fieldUnderlyingCreditRating = 256;
	public static final int fieldLegCreditRating = 257;
	public static final int fieldTradedFlatSwitch = 258;
	public static final int fieldBasisFeatureDate = 259;
	public static final int fieldBasisFeaturePrice = 260;
	/**
	 * Number 261 has no constant, the second gap in the numbering after 101.
	 */
	public static final int fieldMDReqID = 262;
	public static final int fieldSubscriptionRequestType = 263;
	public static final int fieldMarketDepth = 264;
	public static final int fieldMDUpdateType = 265;
	public static final int fieldAggregatedBook = 266;
	public static final int fieldNoMDEntryTypes = 267;
	public static final int fieldNoMDEntries = 268;
	public static final int fieldMDEntryType = 269;
	public static final int fieldMDEntryPx = 270;
	public static final int fieldMDEntrySize = 271;
	public static final int fieldMDEntryDate = 272;
	public static final int fieldMDEntryTime = 273;
	public static final int fieldTickDirection = 274;
	public static final int fieldMDMkt = 275;
	public static final int fieldQuoteCondition = 276;
	public static final int fieldTradeCondition = 277;
	public static final int fieldMDEntryID = 278;
	public static final int fieldMDUpdateAction = 279;
	public static final int fieldMDEntryRefID = 280;
	public static final int fieldMDReqRejReason = 281;
	public static final int fieldMDEntryOriginator = 282;
	public static final int fieldLocationID = 283;
	public static final int fieldDeskID = 284;
	public static final int fieldDeleteReason = 285;
	public static final int fieldOpenCloseSettleFlag = 286;
	/**
	 * Alias of fieldOpenCloseSettleFlag (286), which keeps both spellings available.
	 */
	public static final int fieldOpenCloseSettlFlag = fieldOpenCloseSettleFlag;
	public static final int fieldSellerDays = 287;
	public static final int fieldMDEntryBuyer = 288;
	public static final int fieldMDEntrySeller = 289;
	public static final int fieldMDEntryPositionNo = 290;
	public static final int fieldFinancialStatus = 291;
	public static final int fieldCorporateAction = 292;
	public static final int fieldDefBidSize = 293;
	public static final int fieldDefOfferSize = 294;
	public static final int fieldNoQuoteEntries = 295;
	public static final int fieldNoQuoteSets = 296;
	public static final int fieldQuoteAckStatus = 297;
	/**
	 * Alias of fieldQuoteAckStatus (297).
	 */
	public static final int fieldQuoteStatus = fieldQuoteAckStatus;
	public static final int fieldQuoteCancelType = 298;
	public static final int fieldQuoteEntryID = 299;
	public static final int fieldQuoteRejectReason = 300;
	public static final int fieldQuoteResponseLevel = 301;
	public static final int fieldQuoteSetID = 302;
	public static final int fieldQuoteRequestType = 303;
	public static final int fieldTotQuoteEntries = 304;
	/**
	 * Alias of fieldTotQuoteEntries (304).
	 */
	public static final int fieldTotNoQuoteEntries = fieldTotQuoteEntries;
	public static final int fieldUnderlyingIDSource = 305;
	/**
	 * Alias of fieldUnderlyingIDSource (305).
	 */
	public static final int fieldUnderlyingSecurityIDSource = fieldUnderlyingIDSource;
	public static final int fieldUnderlyingIssuer = 306;
	public static final int fieldUnderlyingSecurityDesc = 307;
	public static final int fieldUnderlyingSecurityExchange = 308;
	public static final int fieldUnderlyingSecurityID = 309;
	public static final int fieldUnderlyingSecurityType = 310;
	public static final int fieldUnderlyingSymbol = 311;
	public static final int fieldUnderlyingSymbolSfx = 312;
	public static final int fieldUnderlyingMaturityMonthYear = 313;
	public static final int fieldUnderlyingMaturityDay = 314;
	public static final int fieldUnderlyingPutOrCall = 315;
	public static final int fieldUnderlyingStrikePrice = 316;
	public static final int fieldUnderlyingOptAttribute = 317;
	public static final int fieldUnderlyingCurrency = 318;
	public static final int fieldRatioQty = 319;
	public static final int fieldSecurityReqID = 320;
	public static final int fieldSecurityRequestType = 321;
	public static final int fieldSecurityResponseID = 322;
	public static final int fieldSecurityResponseType = 323;
	public static final int fieldSecurityStatusReqID = 324;
	public static final int fieldUnsolicitedIndicator = 325;
	public static final int fieldSecurityTradingStatus = 326;
	public static final int fieldHaltReason = 327;
	public static final int fieldInViewOfCommon = 328;
	public static final int fieldDueToRelated = 329;
	public static final int fieldBuyVolume = 330;
	public static final int fieldSellVolume = 331;
	public static final int fieldHighPx = 332;
	public static final int fieldLowPx = 333;
	public static final int fieldAdjustment = 334;
	public static final int fieldTradSesReqID = 335;
	public static final int fieldTradingSessionID = 336;
	public static final int fieldContraTrader = 337;
	public static final int fieldTradSesMethod = 338;
	public static final int fieldTradSesMode = 339;
	public static final int fieldTradSesStatus = 340;
	public static final int fieldTradSesStartTime = 341;
	public static final int fieldTradSesOpenTime = 342;
	public static final int fieldTradSesPreCloseTime = 343;
	public static final int fieldTradSesCloseTime = 344;
	public static final int fieldTradSesEndTime = 345;
	public static final int fieldNumberOfOrders = 346;
	public static final int fieldMessageEncoding = 347;
	/**
	 * Each Encoded...Len constant is numbered one below its Encoded... field, for example 348 and
	 * 349. In a FIX message the length field comes before its data field, so the data can be read
	 * by byte count even when it contains the field delimiter.
	 */
	public static final int fieldEncodedIssuerLen = 348;
	public static final int fieldEncodedIssuer = 349;
	public static final int fieldEncodedSecurityDescLen = 350;
	public static final int fieldEncodedSecurityDesc = 351;
	public static final int fieldEncodedListExecInstLen = 352;
	public static final int fieldEncodedListExecInst = 353;
	public static final int fieldEncodedTextLen = 354;
	public static final int fieldEncodedText = 355;
	public static final int fieldEncodedSubjectLen = 356;
	public static final int fieldEncodedSubject = 357;
	public static final int fieldEncodedHeadlineLen = 358;
	public static final int fieldEncodedHeadline = 359;
	public static final int fieldEncodedAllocTextLen = 360;
	public static final int fieldEncodedAllocText = 361;
	public static final int fieldEncodedUnderlyingIssuerLen = 362;
	public static final int fieldEncodedUnderlyingIssuer = 363;
	public static final int fieldEncodedUnderlyingSecurityDescLen = 364;
	/**
	 * This is the highest field number of this block, 365. An array indexed directly by field number
	 * needs length 366 to hold it, with slot 0 left for fieldInvalid.
	 */
	public static final int fieldEncodedUnderlyingSecurityDesc = 365;


    /**
     * Values in this block run upward by one from 366 to 770 with no gaps. A number is repeated
     * only where a second name is an alias for the same field. A new field name should take the
     * next free number, and a new alias should reuse the existing number. Both names in an alias
     * pair then compare equal, so code cannot tell which name was used to set a value.
     */
    final public static int fieldAllocPrice = 366;
    final public static int fieldQuoteSetValidUntilTime = 367;
    final public static int fieldQuoteEntryRejectReason = 368;
    final public static int fieldLastMsgSeqNumProcessed = 369;
    final public static int fieldOnBehalfOfSendingTime = 370;
    final public static int fieldRefTagID = 371;
    final public static int fieldRefMsgType = 372;
    final public static int fieldSessionRejectReason = 373;
    final public static int fieldBidRequestTransType = 374;
    final public static int fieldContraBroker = 375;
    final public static int fieldComplianceID = 376;
    final public static int fieldSolicitedFlag = 377;
    final public static int fieldExecRestatementReason = 378;
    final public static int fieldBusinessRejectRefID = 379;
    final public static int fieldBusinessRejectReason = 380;
    final public static int fieldGrossTradeAmt = 381;
    final public static int fieldNoContraBrokers = 382;
    final public static int fieldMaxMessageSize = 383;
    final public static int fieldNoMsgTypes = 384;
    final public static int fieldMsgDirection = 385;
    final public static int fieldNoTradingSessions = 386;
    final public static int fieldTotalVolumeTraded = 387;
    final public static int fieldDiscretionInst = 388;
    final public static int fieldDiscretionOffset = 389;
    /**
     * Alias of fieldDiscretionOffset with the same number, 389. Because the two are equal
     * constants, a switch over field numbers may hold a case for only one of them. Listing both is
     * a duplicate case label, which does not compile.
     */
    final public static int fieldDiscretionOffsetValue = 389;
    final public static int fieldBidID = 390;
    final public static int fieldClientBidID = 391;
    final public static int fieldListName = 392;
    final public static int fieldTotalNumSecurities = 393;
    /**
     * Alias of fieldTotalNumSecurities, both 393. Lookups by number cannot distinguish the two
     * names, so only one of them can be recovered from 393.
     */
    final public static int fieldTotNoRelatedSym = 393;
    final public static int fieldBidType = 394;
    final public static int fieldNumTickets = 395;
    final public static int fieldSideValue1 = 396;
    final public static int fieldSideValue2 = 397;
    final public static int fieldNoBidDescriptors = 398;
    final public static int fieldBidDescriptorType = 399;
    final public static int fieldBidDescriptor = 400;
    final public static int fieldSideValueInd = 401;
    final public static int fieldLiquidityPctLow = 402;
    final public static int fieldLiquidityPctHigh = 403;
    final public static int fieldLiquidityValue = 404;
    final public static int fieldEFPTrackingError = 405;
    final public static int fieldFairValue = 406;
    final public static int fieldOutsideIndexPct = 407;
    final public static int fieldValueOfFutures = 408;
    final public static int fieldLiquidityIndType = 409;
    final public static int fieldWtAverageLiquidity = 410;
    final public static int fieldExchangeForPhysical = 411;
    final public static int fieldOutSideMainCountryIndex = 412;
    final public static int fieldCrossPercent = 413;
    final public static int fieldProgRptReqs = 414;
    final public static int fieldProgPeriodInterval = 415;
    final public static int fieldIncTaxInd = 416;
    final public static int fieldNumBidders = 417;
    final public static int fieldTradeType = 418;
    /**
     * Alias of fieldTradeType, both 418. The same rule applies: a single case or map entry for 418
     * serves both names.
     */
    final public static int fieldBidTradeType = 418;
    final public static int fieldBasisPxType = 419;
    final public static int fieldNoBidComponents = 420;
    final public static int fieldCountry = 421;
    final public static int fieldTotNoStrikes = 422;
    final public static int fieldPriceType = 423;
    final public static int fieldDayOrderQty = 424;
    final public static int fieldDayCumQty = 425;
    final public static int fieldDayAvgPx = 426;
    final public static int fieldGTBookingInst = 427;
    final public static int fieldNoStrikes = 428;
    final public static int fieldListStatusType = 429;
    final public static int fieldNetGrossInd = 430;
    final public static int fieldListOrderStatus = 431;
    final public static int fieldExpireDate = 432;
    final public static int fieldListExecInstType = 433;
    final public static int fieldCxlRejResponseTo = 434;
    final public static int fieldUnderlyingCouponRate = 435;
    final public static int fieldUnderlyingContractMultiplier = 436;
    final public static int fieldContraTradeQty = 437;
    final public static int fieldContraTradeTime = 438;
    final public static int fieldClearingFirm = 439;
    final public static int fieldClearingAccount = 440;
    final public static int fieldLiquidityNumSecurities = 441;
    final public static int fieldMultiLegReportingType = 442;
    final public static int fieldStrikeTime = 443;
    final public static int fieldListStatusText = 444;
    final public static int fieldEncodedListStatusTextLen = 445;
    /**
     * fieldEncodedListStatusTextLen and fieldListStatusEncodedTextLen are two spellings of 445.
     * Changing one without the other would split a single field into two numbers.
     */
    final public static int fieldListStatusEncodedTextLen = 445;
    final public static int fieldEncodedListStatusText = 446;
    /**
     * fieldEncodedListStatusText and fieldListStatusEncodedText are two spellings of 446. It sits
     * directly after the length field at 445, and the two are kept one apart like the other
     * Encoded...Len / Encoded... pairs in this file (618/619 and 621/622).
     */
    final public static int fieldListStatusEncodedText = 446;
    final public static int fieldPartyIDSource = 447;
    final public static int fieldPartyID = 448;
    final public static int fieldTotalVolumeTradedDate = 449;
    final public static int fieldTotalVolumeTradedTime = 450;
    final public static int fieldNetChgPrevDay = 451;
    final public static int fieldPartyRole = 452;
    final public static int fieldNoPartyIDs = 453;
    final public static int fieldNoSecurityAltID = 454;
    final public static int fieldSecurityAltID = 455;
    final public static int fieldSecurityAltIDSource = 456;
    final public static int fieldNoUnderlyingSecurityAltID = 457;
    final public static int fieldUnderlyingSecurityAltID = 458;
    final public static int fieldUnderlyingSecurityAltIDSource = 459;
    final public static int fieldProduct = 460;
    final public static int fieldCFICode = 461;
    final public static int fieldUnderlyingProduct = 462;
    final public static int fieldUnderlyingCFICode = 463;
    final public static int fieldTestMessageIndicator = 464;
    final public static int fieldQuantityType = 465;
    final public static int fieldBookingRefID = 466;
    final public static int fieldIndividualAllocID = 467;
    final public static int fieldRoundingDirection = 468;
    final public static int fieldRoundingModulus = 469;
    final public static int fieldCountryOfIssue = 470;
    final public static int fieldStateOrProvinceOfIssue = 471;
    final public static int fieldLocaleOfIssue = 472;
    final public static int fieldNoRegistDtls = 473;
    final public static int fieldMailingDtls = 474;
    final public static int fieldInvestorCountryOfResidence = 475;
    final public static int fieldPaymentRef = 476;
    final public static int fieldDistribPaymentMethod = 477;
    final public static int fieldCashDistribCurr = 478;
    final public static int fieldCommCurrency = 479;
    final public static int fieldCancellationRights = 480;
    final public static int fieldMoneyLaunderingStatus = 481;
    final public static int fieldMailingInst = 482;
    final public static int fieldTransBkdTime = 483;
    final public static int fieldExecPriceType = 484;
    final public static int fieldExecPriceAdjustment = 485;
    final public static int fieldDateOfBirth = 486;
    final public static int fieldTradeReportTransType = 487;
    final public static int fieldCardHolderName = 488;
    final public static int fieldCardNumber = 489;
    final public static int fieldCardExpDate = 490;
    final public static int fieldCardIssNo = 491;
    final public static int fieldPaymentMethod = 492;
    final public static int fieldRegistAcctType = 493;
    final public static int fieldDesignation = 494;
    final public static int fieldTaxAdvantageType = 495;
    final public static int fieldRegistRejReasonText = 496;
    final public static int fieldFundRenewWaiv = 497;
    final public static int fieldCashDistribAgentName = 498;
    final public static int fieldCashDistribAgentCode = 499;
    final public static int fieldCashDistribAgentAcctNumber = 500;
    final public static int fieldCashDistribPayRef = 501;
    final public static int fieldCashDistribAgentAcctName = 502;
    final public static int fieldCardStartDate = 503;
    final public static int fieldPaymentDate = 504;
    final public static int fieldPaymentRemitterID = 505;
    final public static int fieldRegistStatus = 506;
    final public static int fieldRegistRejReasonCode = 507;
    final public static int fieldRegistRefID = 508;
    final public static int fieldRegistDetls = 509;
    final public static int fieldNoDistribInsts = 510;
    final public static int fieldRegistEmail = 511;
    final public static int fieldDistribPercentage = 512;
    final public static int fieldRegistID = 513;
    final public static int fieldRegistTransType = 514;
    final public static int fieldExecValuationPoint = 515;
    final public static int fieldOrderPercent = 516;
    final public static int fieldOwnershipType = 517;
    final public static int fieldNoContAmts = 518;
    final public static int fieldContAmtType = 519;
    final public static int fieldContAmtValue = 520;
    final public static int fieldContAmtCurr = 521;
    final public static int fieldOwnerType = 522;
    final public static int fieldPartySubID = 523;
    final public static int fieldNestedPartyID = 524;
    final public static int fieldNestedPartyIDSource = 525;
    final public static int fieldSecondaryClOrdID = 526;
    final public static int fieldSecondaryExecID = 527;
    final public static int fieldOrderCapacity = 528;
    final public static int fieldOrderRestrictions = 529;
    final public static int fieldMassCancelRequestType = 530;
    final public static int fieldMassCancelResponse = 531;
    final public static int fieldMassCancelRejectReason = 532;
    final public static int fieldTotalAffectedOrders = 533;
    final public static int fieldNoAffectedOrders = 534;
    final public static int fieldAffectedOrderID = 535;
    final public static int fieldAffectedSecondaryOrderID = 536;
    final public static int fieldQuoteType = 537;
    final public static int fieldNestedPartyRole = 538;
    final public static int fieldNoNestedPartyIDs = 539;
    final public static int fieldTotalAccruedInterestAmt = 540;
    final public static int fieldMaturityDate = 541;
    final public static int fieldUnderlyingMaturityDate = 542;
    final public static int fieldInstrRegistry = 543;
    final public static int fieldCashMargin = 544;
    final public static int fieldNestedPartySubID = 545;
    final public static int fieldScope = 546;
    final public static int fieldMDImplicitDelete = 547;
    final public static int fieldCrossID = 548;
    final public static int fieldCrossType = 549;
    final public static int fieldCrossPrioritization = 550;
    final public static int fieldOrigCrossID = 551;
    final public static int fieldNoSides = 552;
    final public static int fieldUsername = 553;
    final public static int fieldPassword = 554;
    final public static int fieldNoLegs = 555;
    final public static int fieldLegCurrency = 556;
    final public static int fieldTotalNumSecurityTypes = 557;
    /**
     * Alias of fieldTotalNumSecurityTypes, both 557. The next number, 558, belongs to
     * fieldNoSecurityTypes, so moving this pair would collide with it.
     */
    final public static int fieldTotNoSecurityTypes = 557;
    final public static int fieldNoSecurityTypes = 558;
    final public static int fieldSecurityListRequestType = 559;
    final public static int fieldSecurityRequestResult = 560;
    final public static int fieldRoundLot = 561;
    final public static int fieldMinTradeVol = 562;
    final public static int fieldMultiLegRptTypeReq = 563;
    final public static int fieldLegPositionEffect = 564;
    final public static int fieldLegCoveredOrUncovered = 565;
    final public static int fieldLegPrice = 566;
    final public static int fieldTradSesStatusRejReason = 567;
    final public static int fieldTradeRequestID = 568;
    final public static int fieldTradeRequestType = 569;
    final public static int fieldPreviouslyReported = 570;
    final public static int fieldTradeReportID = 571;
    final public static int fieldTradeReportRefID = 572;
    final public static int fieldMatchStatus = 573;
    final public static int fieldMatchType = 574;
    final public static int fieldOddLot = 575;
    final public static int fieldNoClearingInstructions = 576;
    final public static int fieldClearingInstruction = 577;
    final public static int fieldTradeInputSource = 578;
    final public static int fieldTradeInputDevice = 579;
    final public static int fieldNoDates = 580;
    final public static int fieldAccountType = 581;
    final public static int fieldCustOrderCapacity = 582;
    final public static int fieldClOrdLinkID = 583;
    final public static int fieldMassStatusReqID = 584;
    final public static int fieldMassStatusReqType = 585;
    final public static int fieldOrigOrdModTime = 586;
    final public static int fieldLegSettlmntTyp = 587;
    /**
     * fieldLegSettlmntTyp and fieldLegSettlType are both 587. Either name may appear in callers,
     * so both must stay and keep the same value.
     */
    final public static int fieldLegSettlType = 587;
    final public static int fieldLegFutSettDate = 588;
    /**
     * fieldLegFutSettDate and fieldLegSettlDate are both 588. As with 587, the older and newer
     * names must keep one shared value.
     */
    final public static int fieldLegSettlDate = 588;
    final public static int fieldDayBookingInst = 589;
    final public static int fieldBookingUnit = 590;
    final public static int fieldPreallocMethod = 591;
    final public static int fieldUnderlyingCountryOfIssue = 592;
    final public static int fieldUnderlyingStateOrProvinceOfIssue = 593;
    final public static int fieldUnderlyingLocaleOfIssue = 594;
    final public static int fieldUnderlyingInstrRegistry = 595;
    final public static int fieldLegCountryOfIssue = 596;
    final public static int fieldLegStateOrProvinceOfIssue = 597;
    final public static int fieldLegLocaleOfIssue = 598;
    final public static int fieldLegInstrRegistry = 599;
    final public static int fieldLegSymbol = 600;
    final public static int fieldLegSymbolSfx = 601;
    final public static int fieldLegSecurityID = 602;
    final public static int fieldLegSecurityIDSource = 603;
    final public static int fieldNoLegSecurityAltID = 604;
    final public static int fieldLegSecurityAltID = 605;
    final public static int fieldLegSecurityAltIDSource = 606;
    final public static int fieldLegProduct = 607;
    final public static int fieldLegCFICode = 608;
    final public static int fieldLegSecurityType = 609;
    final public static int fieldLegMaturityMonthYear = 610;
    final public static int fieldLegMaturityDate = 611;
    final public static int fieldLegStrikePrice = 612;
    final public static int fieldLegOptAttribute = 613;
    final public static int fieldLegContractMultiplier = 614;
    final public static int fieldLegCouponRate = 615;
    final public static int fieldLegSecurityExchange = 616;
    final public static int fieldLegIssuer = 617;
    final public static int fieldEncodedLegIssuerLen = 618;
    final public static int fieldEncodedLegIssuer = 619;
    final public static int fieldLegSecurityDesc = 620;
    final public static int fieldEncodedLegSecurityDescLen = 621;
    final public static int fieldEncodedLegSecurityDesc = 622;
    final public static int fieldLegRatioQty = 623;
    final public static int fieldLegSide = 624;
    final public static int fieldTradingSessionSubID = 625;
    final public static int fieldAllocType = 626;
    final public static int fieldNoHops = 627;
    final public static int fieldHopCompID = 628;
    final public static int fieldHopSendingTime = 629;
    final public static int fieldHopRefID = 630;
    final public static int fieldMidPx = 631;
    final public static int fieldBidYield = 632;
    final public static int fieldMidYield = 633;
    final public static int fieldOfferYield = 634;
    final public static int fieldClearingFeeIndicator = 635;
    final public static int fieldWorkingIndicator = 636;
    final public static int fieldLegLastPx = 637;
    final public static int fieldPriorityIndicator = 638;
    final public static int fieldPriceImprovement = 639;
    final public static int fieldPrice2 = 640;
    final public static int fieldLastForwardPoints2 = 641;
    final public static int fieldBidForwardPoints2 = 642;
    final public static int fieldOfferForwardPoints2 = 643;
    final public static int fieldRFQReqID = 644;
    final public static int fieldMktBidPx = 645;
    final public static int fieldMktOfferPx = 646;
    final public static int fieldMinBidSize = 647;
    final public static int fieldMinOfferSize = 648;
    final public static int fieldQuoteStatusReqID = 649;
    final public static int fieldLegalConfirm = 650;
    final public static int fieldUnderlyingLastPx = 651;
    final public static int fieldUnderlyingLastQty = 652;
    final public static int fieldSecDefStatus = 653;
    final public static int fieldLegRefID = 654;
    final public static int fieldContraLegRefID = 655;
    final public static int fieldSettlCurrBidFxRate = 656;
    final public static int fieldSettlCurrOfferFxRate = 657;
    final public static int fieldQuoteRequestRejectReason = 658;
    final public static int fieldSideComplianceID = 659;
    final public static int fieldAcctIDSource = 660;
    final public static int fieldAllocAcctIDSource = 661;
    final public static int fieldBenchmarkPrice = 662;
    final public static int fieldBenchmarkPriceType = 663;
    final public static int fieldConfirmID = 664;
    final public static int fieldConfirmStatus = 665;
    final public static int fieldConfirmTransType = 666;
    final public static int fieldContractSettlMonth = 667;
    final public static int fieldDeliveryForm = 668;
    final public static int fieldLastParPx = 669;
    final public static int fieldNoLegAllocs = 670;
    final public static int fieldLegAllocAccount = 671;
    final public static int fieldLegIndividualAllocID = 672;
    final public static int fieldLegAllocQty = 673;
    final public static int fieldLegAllocAcctIDSource = 674;
    final public static int fieldLegSettlCurrency = 675;
    final public static int fieldLegBenchmarkCurveCurrency = 676;
    final public static int fieldLegBenchmarkCurveName = 677;
    final public static int fieldLegBenchmarkCurvePoint = 678;
    final public static int fieldLegBenchmarkPrice = 679;
    final public static int fieldLegBenchmarkPriceType = 680;
    final public static int fieldLegBidPx = 681;
    final public static int fieldLegIOIQty = 682;
    final public static int fieldNoLegStipulations = 683;
    final public static int fieldLegOfferPx = 684;
    final public static int fieldLegOrderQty = 685;
    final public static int fieldLegPriceType = 686;
    final public static int fieldLegQty = 687;
    final public static int fieldLegStipulationType = 688;
    final public static int fieldLegStipulationValue = 689;
    final public static int fieldLegSwapType = 690;
    final public static int fieldPool = 691;
    final public static int fieldQuotePriceType = 692;
    final public static int fieldQuoteRespID = 693;
    final public static int fieldQuoteRespType = 694;
    final public static int fieldQuoteQualifier = 695;
    final public static int fieldYieldRedemptionDate = 696;
    final public static int fieldYieldRedemptionPrice = 697;
    final public static int fieldYieldRedemptionPriceType = 698;
    final public static int fieldBenchmarkSecurityID = 699;
    final public static int fieldReversalIndicator = 700;
    final public static int fieldYieldCalcDate = 701;
    final public static int fieldNoPositions = 702;
    final public static int fieldPosType = 703;
    final public static int fieldLongQty = 704;
    final public static int fieldShortQty = 705;
    final public static int fieldPosQtyStatus = 706;
    final public static int fieldPosAmtType = 707;
    final public static int fieldPosAmt = 708;
    final public static int fieldPosTransType = 709;
    final public static int fieldPosReqID = 710;
    final public static int fieldNoUnderlyings = 711;
    final public static int fieldPosMaintAction = 712;
    final public static int fieldOrigPosReqRefID = 713;
    final public static int fieldPosMaintRptRefID = 714;
    final public static int fieldClearingBusinessDate = 715;
    final public static int fieldSettlSessID = 716;
    final public static int fieldSettlSessSubID = 717;
    final public static int fieldAdjustmentType = 718;
    final public static int fieldContraryInstructionIndicator = 719;
    final public static int fieldPriorSpreadIndicator = 720;
    final public static int fieldPosMaintRptID = 721;
    final public static int fieldPosMaintStatus = 722;
    final public static int fieldPosMaintResult = 723;
    final public static int fieldPosReqType = 724;
    final public static int fieldResponseTransportType = 725;
    final public static int fieldResponseDestination = 726;
    final public static int fieldTotalNumPosReports = 727;
    final public static int fieldPosReqResult = 728;
    final public static int fieldPosReqStatus = 729;
    final public static int fieldSettlPrice = 730;
    final public static int fieldSettlPriceType = 731;
    final public static int fieldUnderlyingSettlPrice = 732;
    final public static int fieldUnderlyingSettlPriceType = 733;
    final public static int fieldPriorSettlPrice = 734;
    final public static int fieldNoQuoteQualifiers = 735;
    final public static int fieldAllocSettlCurrency = 736;
    final public static int fieldAllocSettlCurrAmt = 737;
    final public static int fieldInterestAtMaturity = 738;
    final public static int fieldLegDatedDate = 739;
    final public static int fieldLegPool = 740;
    final public static int fieldAllocInterestAtMaturity = 741;
    final public static int fieldAllocAccruedInterestAmt = 742;
    final public static int fieldDeliveryDate = 743;
    final public static int fieldAssignmentMethod = 744;
    final public static int fieldAssignmentUnit = 745;
    final public static int fieldOpenInterest = 746;
    final public static int fieldExerciseMethod = 747;
    final public static int fieldTotNumTradeReports = 748;
    final public static int fieldTradeRequestResult = 749;
    final public static int fieldTradeRequestStatus = 750;
    final public static int fieldTradeReportRejectReason = 751;
    final public static int fieldSideMultiLegReportingType = 752;
    final public static int fieldNoPosAmt = 753;
    final public static int fieldAutoAcceptIndicator = 754;
    final public static int fieldAllocReportID = 755;
    final public static int fieldNoNested2PartyIDs = 756;
    final public static int fieldNested2PartyID = 757;
    final public static int fieldNested2PartyIDSource = 758;
    final public static int fieldNested2PartyRole = 759;
    final public static int fieldNested2PartySubID = 760;
    final public static int fieldBenchmarkSecurityIDSource = 761;
    final public static int fieldSecuritySubType = 762;
    final public static int fieldUnderlyingSecuritySubType = 763;
    final public static int fieldLegSecuritySubType = 764;
    final public static int fieldAllowableOneSidednessPct = 765;
    final public static int fieldAllowableOneSidednessValue = 766;
    final public static int fieldAllowableOneSidednessCurr = 767;
    final public static int fieldNoTrdRegTimestamps = 768;
    final public static int fieldTrdRegTimestamp = 769;
    /**
     * Highest number defined here. There are 405 distinct numbers from 366 to 770, so a lookup
     * array indexed by value minus 366 would need 405 slots. Nine of these numbers carry two names
     * each.
     */
    final public static int fieldTrdRegTimestampType = 770;


	/**
	 * Each of these is a static final int set from a literal, which makes it a compile-time
	 * constant. Java copies the value into every class that uses it, including through a static
	 * import. If a number here changes, every class that uses it must be recompiled, or it keeps
	 * the old value. From here to fieldStrategyParameterValue the tags rise by one, 771 to 960,
	 * with one gap.
	 */
	public static final int fieldTrdRegTimestampOrigin = 771;
	public static final int fieldConfirmRefID = 772;
	public static final int fieldConfirmType = 773;
	public static final int fieldConfirmRejReason = 774;
	public static final int fieldBookingType = 775;
	public static final int fieldIndividualAllocRejCode = 776;
	public static final int fieldSettlInstMsgID = 777;
	public static final int fieldNoSettlInst = 778;
	public static final int fieldLastUpdateTime = 779;
	public static final int fieldAllocSettlInstType = 780;
	public static final int fieldNoSettlPartyIDs = 781;
	public static final int fieldSettlPartyID = 782;
	public static final int fieldSettlPartyIDSource = 783;
	public static final int fieldSettlPartyRole = 784;
	public static final int fieldSettlPartySubID = 785;
	public static final int fieldSettlPartySubIDType = 786;
	public static final int fieldDlvyInstType = 787;
	public static final int fieldTerminationType = 788;
	public static final int fieldNextExpectedMsgSeqNum = 789;
	public static final int fieldOrdStatusReqID = 790;
	public static final int fieldSettlInstReqID = 791;
	public static final int fieldSettlInstReqRejCode = 792;
	public static final int fieldSecondaryAllocID = 793;
	public static final int fieldAllocReportType = 794;
	public static final int fieldAllocReportRefID = 795;
	public static final int fieldAllocCancReplaceReason = 796;
	public static final int fieldCopyMsgIndicator = 797;
	public static final int fieldAllocAccountType = 798;
	public static final int fieldOrderAvgPx = 799;
	public static final int fieldOrderBookingQty = 800;
	public static final int fieldNoSettlPartySubIDs = 801;
	public static final int fieldNoPartySubIDs = 802;
	public static final int fieldPartySubIDType = 803;
	public static final int fieldNoNestedPartySubIDs = 804;
	public static final int fieldNestedPartySubIDType = 805;
	public static final int fieldNoNested2PartySubIDs = 806;
	public static final int fieldNested2PartySubIDType = 807;
	public static final int fieldAllocIntermedReqType = 808;
	/**
	 * No constant holds tag 809; the run goes straight from 808 to 810. Code that walks tags by
	 * adding one will reach a number with no name here.
	 */
	public static final int fieldUnderlyingPx = 810;
	public static final int fieldPriceDelta = 811;
	public static final int fieldApplQueueMax = 812;
	public static final int fieldApplQueueDepth = 813;
	public static final int fieldApplQueueResolution = 814;
	public static final int fieldApplQueueAction = 815;
	public static final int fieldNoAltMDSource = 816;
	public static final int fieldAltMDSourceID = 817;
	public static final int fieldSecondaryTradeReportID = 818;
	public static final int fieldAvgPxIndicator = 819;
	public static final int fieldTradeLinkID = 820;
	public static final int fieldOrderInputDevice = 821;
	public static final int fieldUnderlyingTradingSessionID = 822;
	public static final int fieldUnderlyingTradingSessionSubID = 823;
	public static final int fieldTradeLegRefID = 824;
	public static final int fieldExchangeRule = 825;
	public static final int fieldTradeAllocIndicator = 826;
	public static final int fieldExpirationCycle = 827;
	public static final int fieldTrdType = 828;
	public static final int fieldTrdSubType = 829;
	public static final int fieldTransferReason = 830;
	public static final int fieldAsgnReqID = 831;
	public static final int fieldTotNumAssignmentReports = 832;
	public static final int fieldAsgnRptID = 833;
	public static final int fieldThresholdAmount = 834;
	public static final int fieldPegMoveType = 835;
	public static final int fieldPegOffsetType = 836;
	public static final int fieldPegLimitType = 837;
	public static final int fieldPegRoundDirection = 838;
	public static final int fieldPeggedPrice = 839;
	public static final int fieldPegScope = 840;
	public static final int fieldDiscretionMoveType = 841;
	public static final int fieldDiscretionOffsetType = 842;
	public static final int fieldDiscretionLimitType = 843;
	public static final int fieldDiscretionRoundDirection = 844;
	public static final int fieldDiscretionPrice = 845;
	public static final int fieldDiscretionScope = 846;
	public static final int fieldTargetStrategy = 847;
	public static final int fieldTargetStrategyParameters = 848;
	public static final int fieldParticipationRate = 849;
	public static final int fieldTargetStrategyPerformance = 850;
	public static final int fieldLastLiquidityInd = 851;
	public static final int fieldPublishTrdIndicator = 852;
	public static final int fieldShortSaleReason = 853;
	public static final int fieldQtyType = 854;
	public static final int fieldSecondaryTrdType = 855;
	public static final int fieldTradeReportType = 856;
	public static final int fieldAllocNoOrdersType = 857;
	public static final int fieldSharedCommission = 858;
	public static final int fieldConfirmReqID = 859;
	public static final int fieldAvgParPx = 860;
	public static final int fieldReportedPx = 861;
	public static final int fieldNoCapacities = 862;
	public static final int fieldOrderCapacityQty = 863;
	public static final int fieldNoEvents = 864;
	public static final int fieldEventType = 865;
	public static final int fieldEventDate = 866;
	public static final int fieldEventPx = 867;
	public static final int fieldEventText = 868;
	public static final int fieldPctAtRisk = 869;
	public static final int fieldNoInstrAttrib = 870;
	public static final int fieldInstrAttribType = 871;
	public static final int fieldInstrAttribValue = 872;
	public static final int fieldDatedDate = 873;
	public static final int fieldInterestAccrualDate = 874;
	public static final int fieldCPProgram = 875;
	public static final int fieldCPRegType = 876;
	public static final int fieldUnderlyingCPProgram = 877;
	public static final int fieldUnderlyingCPRegType = 878;
	public static final int fieldUnderlyingQty = 879;
	public static final int fieldTrdMatchID = 880;
	public static final int fieldSecondaryTradeReportRefID = 881;
	public static final int fieldUnderlyingDirtyPrice = 882;
	public static final int fieldUnderlyingEndPrice = 883;
	public static final int fieldUnderlyingStartValue = 884;
	public static final int fieldUnderlyingCurrentValue = 885;
	public static final int fieldUnderlyingEndValue = 886;
	public static final int fieldNoUnderlyingStips = 887;
	public static final int fieldUnderlyingStipType = 888;
	public static final int fieldUnderlyingStipValue = 889;
	public static final int fieldMaturityNetMoney = 890;
	public static final int fieldMiscFeeBasis = 891;
	public static final int fieldTotNoAllocs = 892;
	public static final int fieldLastFragment = 893;
	public static final int fieldCollReqID = 894;
	public static final int fieldCollAsgnReason = 895;
	public static final int fieldCollInquiryQualifier = 896;
	public static final int fieldNoTrades = 897;
	public static final int fieldMarginRatio = 898;
	public static final int fieldMarginExcess = 899;
	public static final int fieldTotalNetValue = 900;
	public static final int fieldCashOutstanding = 901;
	public static final int fieldCollAsgnID = 902;
	public static final int fieldCollAsgnTransType = 903;
	public static final int fieldCollRespID = 904;
	public static final int fieldCollAsgnRespType = 905;
	public static final int fieldCollAsgnRejectReason = 906;
	public static final int fieldCollAsgnRefID = 907;
	public static final int fieldCollRptID = 908;
	public static final int fieldCollInquiryID = 909;
	public static final int fieldCollStatus = 910;
	public static final int fieldTotNumReports = 911;
	public static final int fieldLastRptRequested = 912;
	public static final int fieldAgreementDesc = 913;
	public static final int fieldAgreementID = 914;
	public static final int fieldAgreementDate = 915;
	public static final int fieldStartDate = 916;
	public static final int fieldEndDate = 917;
	public static final int fieldAgreementCurrency = 918;
	public static final int fieldDeliveryType = 919;
	public static final int fieldEndAccruedInterestAmt = 920;
	public static final int fieldStartCash = 921;
	public static final int fieldEndCash = 922;
	public static final int fieldUserRequestID = 923;
	public static final int fieldUserRequestType = 924;
	public static final int fieldNewPassword = 925;
	public static final int fieldUserStatus = 926;
	public static final int fieldUserStatusText = 927;
	public static final int fieldStatusValue = 928;
	public static final int fieldStatusText = 929;
	public static final int fieldRefCompID = 930;
	public static final int fieldRefSubID = 931;
	public static final int fieldNetworkResponseID = 932;
	public static final int fieldNetworkRequestID = 933;
	public static final int fieldLastNetworkResponseID = 934;
	public static final int fieldNetworkRequestType = 935;
	public static final int fieldNoCompIDs = 936;
	public static final int fieldNetworkStatusResponseType = 937;
	public static final int fieldNoCollInquiryQualifier = 938;
	public static final int fieldTrdRptStatus = 939;
	public static final int fieldAffirmStatus = 940;
	public static final int fieldUnderlyingStrikeCurrency = 941;
	public static final int fieldLegStrikeCurrency = 942;
	public static final int fieldTimeBracket = 943;
	public static final int fieldCollAction = 944;
	public static final int fieldCollInquiryStatus = 945;
	public static final int fieldCollInquiryResult = 946;
	public static final int fieldStrikeCurrency = 947;
	public static final int fieldNoNested3PartyIDs = 948;
	public static final int fieldNested3PartyID = 949;
	public static final int fieldNested3PartyIDSource = 950;
	public static final int fieldNested3PartyRole = 951;
	public static final int fieldNoNested3PartySubIDs = 952;
	public static final int fieldNested3PartySubID = 953;
	public static final int fieldNested3PartySubIDType = 954;
	public static final int fieldLegContractSettlMonth = 955;
	public static final int fieldLegInterestAccrualDate = 956;
	public static final int fieldNoStrategyParameters = 957;
	public static final int fieldStrategyParameterName = 958;
	public static final int fieldStrategyParameterType = 959;
	public static final int fieldStrategyParameterValue = 960;
	/**
	 * From here the tags are no longer consecutive: 960 is followed by 1003, then 1026, 1027, 1041
	 * and so on. Stepping by one from the previous block will not land on these.
	 */
	public static final int fieldTradeID = 1003;
	public static final int fieldMDEntrySpotRate = 1026;
	public static final int fieldMDEntryForwardPoints = 1027;
	public static final int fieldFirmTradeID = 1041;
	public static final int fieldMDQuoteType = 1070;
	public static final int fieldOrderCategory = 1115;
	public static final int fieldTradeHandlingInstr = 1123;
	public static final int fieldOrigTradeHandlingInstr = 1124;
	public static final int fieldApplVerID = 1128;
	public static final int fieldDefaultApplVerID = 1137;
	public static final int fieldApplID = 1180;
	public static final int fieldApplSeqNum = 1181;
	public static final int fieldApplBegSeqNum = 1182;
	public static final int fieldApplEndSeqNum = 1183;
	public static final int fieldRefreshIndicator = 1187;
	public static final int fieldApplReqID = 1346;
	public static final int fieldApplReqType = 1347;
	public static final int fieldApplLastSeqNum = 1350;
	public static final int fieldNoApplIDs = 1351;
	public static final int fieldApplResendFlag = 1352;
	public static final int fieldApplResponseID = 1353;
	public static final int fieldApplResponseError = 1354;
	public static final int fieldRefApplID = 1355;
	/**
	 * Tag 1356 has no constant; the run goes from 1355 to 1357.
	 */
	public static final int fieldRefApplLastSeqNum = 1357;
	public static final int fieldSessionStatus = 1409;
	public static final int fieldSideExecID = 1427;
	public static final int fieldSideLiquidityInd = 1444;
	/**
	 * Upper bound of the standard tags, equal to fieldSideLiquidityInd, the highest tag in the run
	 * above. A table indexed from 0 to MAX_FIELD_TAG needs 1444 + 1 = 1445 slots. The custom tags
	 * declared below start at 16500, far above this bound, so such a table has no slot for them.
	 * The cache size declared further down is the literal 1444, not a reference to this constant,
	 * so changing MAX_FIELD_TAG leaves that size unchanged.
	 */
	public static final int MAX_FIELD_TAG = 1444;

	/**
	 * Non-composing field
	 */
	public static final int NON_COMPOSING_FIELD = -1;

	/** Base tag for custom fields. */
	private static final int baseCustomFieldTag = 16500;

	// Some custom field constants
	/** Field #16500. */
	public static final int fieldOrderSender = 16500;

	/** Field #16501. */
	public static final int fieldTransactionDestination = 16501;

	/** Field #16501. */
	public static final int fieldOrderDestination = 16501;

	/** Field #16502. */
	public static final int fieldGroupID = 16502;

	/** Field #16503. */
	public static final int fieldParentGroupID = 16503;

	/** Field #16504. */
	public static final int fieldMsgRecNumber = 16504;

	/** Field #16505 */
	public static final int fieldInstrument = 16505;

	/** Field #16506 */
	public static final int fieldContractSize = 16506;

	/** Field #16507 */
	public static final int fieldExecutionReportSender = 16507;

	/** Field #16508 */
	public static final int fieldTransactionDestinationAlias = 16508;

	/** Field #16509 */
	public static final int fieldOrigOrdTime = 16509;

	/** Field #109 */
	public static final int fieldCustodian = 109;

	/** Field #16529. */
	public static final int fieldCommandFlags = 16529;

	/** Field #16530. */
	public static final int fieldCommandID = 16530;

	/** Field #16531. */
	public static final int fieldCommandType = 16531;

	/** Field #16532. */
	public static final int fieldTransType = 16532;

	/** Field #16533. */
	public static final int fieldTransID = 16533;

	/** Field #16534. */
	public static final int fieldTagsChanged = 16534;

	/** Field #16536. */
	public static final int fieldMessageFormat = 16536;

	/** Field #16537. */
	public static final int fieldLatencyMeasureStartTime = 16537;

	/** Field #16538. */
	public static final int fieldIndustry = 16538;

	/** Field #16539. */
	public static final int fieldQuoteSource = 16539;

	/** Field #16568. */
	public static final int fieldOriginatingMsgSeqNum = 16568;

	/** Field #16569. */
	public static final int fieldRefGlobalMsgId = 16569;

	/** Field #16570. */
	public static final int fieldOriginatingOrderManagerId = 16570;

	/** Field #16571. */
	public static final int fieldOriginatingOrderId = 16571;

	/** Field #16572. */
	public static final int fieldOriginatingClOrdID = 16572;

	/** Field #16573. */
	public static final int fieldMsgRouterInjectedRequest = 16573;

	/** Field #16574. */
	public static final int fieldMsgRouterMark = 16574;

	/** Field #16575. */
	public static final int fieldIsFromCounterParty = 16575;

	/** Field #16576. */
	public static final int fieldConnectionName = 16576;

	/** Field #16577. */
	public static final int fieldTimestamp = 16577;

	/** Field #16578. */
	public static final int fieldOriginatingConnectionName = 16578;

	/** Field #16579. */
	public static final int fieldOriginatingConnectionMsgId = 16579;

	/** Field #16580. */
	public static final int fieldConnectionMessageId = 16580;

	/** Field #16581. */
	public static final int fieldGlobalMessageId = 16581;

	/** Field #16582. */
	public static final int fieldDetailedLogTimestamp = 16582;

	/** Field #16583. */
	public static final int fieldServerEngineName = 16583;

	/** Field #16584. */
	public static final int fieldMessageErrors = 16584;

	/** Field #16585. */
	public static final int fieldIsOutOfSequence = 16585;

	/** Field #16586. */
	public static final int fieldWireProtocolVersion = 16586;

	/** Field #16587. */
	public static final int fieldOriginatingGlobalMsgId = 16587;

	/** Field #16588. */
	public static final int fieldDoNotPersistFlag = 16588;

	/** Field #16589. */
	public static final int fieldConnectionUniformMessageId = 16589;

	/** Field #16590. */
	public static final int fieldDoNotValidateFlag = 16590;

	/** Field #16591. */
	public static final int fieldPrevSeqNum = 16591;

	/** Field #16592. */
	public static final int fieldOriginatingExecId = 16592;

	/** Field #16593. */
	public static final int fieldELTDebugInfo = 16593;

	/** Field #16594. */
	public static final int fieldAllowPassThroughFields = 16594;

	/** Field #16595. */
	public static final int fieldAdminFromCounterPartyId = 16595;

	/** Field #16596. */
	public static final int fieldAdminToCounterPartyId = 16596;

	/** Field #16597. */
	public static final int fieldAppFromCounterPartyId = 16597;

	/** Field #16598. */
	public static final int fieldAppToCounterPartyId = 16598;

	/** Field #16599. */
	public static final int fieldResentMessageId = 16599;

	/** Field #16601. */
	public static final int fieldConnectionState = 16601;

	/** Field #16603. */
	public static final int fieldTimePrecisionSchemaID = 16603;
	
	/**
	 * Unlike the field tags, these message types are not final. Because they are not
	 * compile-time constants, every reader sees the value current at run time, and a later
	 * assignment is seen by all users of the class.
	 */
	public static String msgInvalid = String.valueOf('\0');
	public static String msgHeartbeat = "0";
	public static String msgTestRequest = "1";
	public static String msgResendRequest = "2";
	public static String msgReject = "3";
	public static String msgSequenceReset = "4";
	public static String msgLogout = "5";
	public static String msgIndicationOfInterest = "6";
	public static String msgAdvertisements = "7";
	public static String msgNews = "B";
	public static String msgEmail = "C";
	public static String msgExecutionReport = "8";
	public static String msgOrderCancelReject = "9";
	public static String msgLogon = "A";
	/**
	 * This is a separate field from msgNewOrderSingle, with the same value. Assigning one leaves
	 * the other as it was.
	 */
	public static String msgOrderSingle = "D";
	public static String msgNewOrderList = "E";
	public static String msgOrderCancelRequest = "F";
	public static String msgOrderCancelReplaceRequest = "G";
	public static String msgOrderStatusRequest = "H";
	public static String msgAllocation = "J";
	public static String msgListCancelRequest = "K";
	public static String msgListExecute = "L";
	public static String msgListStatusRequest = "M";
	public static String msgListStatus = "N";
	public static String msgAllocationAck = "P";
	public static String msgDontKnowTrade = "Q";
	public static String msgQuoteRequest = "R";
	public static String msgQuote = "S";
	public static String msgSettlementInstructions = "T";
	public static String msgBookRequest = "r";
	public static String msgBookFull = "s";
	public static String msgBookIncremental = "t";
	public static String msgBookRequestReject = "u";
	/**
	 * Not final, like the other message types. Assigning it replaces "UCC" for every user of the
	 * class.
	 */
	public static String msgCommand = "UCC";
	/**
	 * Separate from msgAdvertisements; each is assigned on its own.
	 */
	public static String msgAdvertisement = "7";
	public static String msgDerivativeSecurityList = "AA";
	public static String msgNewOrderMultileg = "AB";
	public static String msgMultilegOrderCancelReplaceRequest = "AC";
	public static String msgTradeCaptureReportRequest = "AD";
	public static String msgTradeCaptureReport = "AE";
	public static String msgOrderMassStatusRequest = "AF";
	public static String msgQuoteRequestReject = "AG";
	public static String msgRFQRequest = "AH";
	public static String msgQuoteStatusReport = "AI";
	public static String msgQuoteResponse = "AJ";
	public static String msgConfirmation = "AK";
	public static String msgPositionMaintenanceRequest = "AL";
	public static String msgPositionMaintenanceReport = "AM";
	public static String msgRequestForPositions = "AN";
	public static String msgRequestforPositionsAck = "AO";
	public static String msgPositionReport = "AP";
	public static String msgTradeCaptureReportRequestAck = "AQ";
	public static String msgTradeCaptureReportAck = "AR";
	public static String msgAllocationReport = "AS";
	public static String msgAllocationReportAck = "AT";
	public static String msgConfirmationAck = "AU";
	public static String msgSettlementInstructionRequest = "AV";
	public static String msgAssignmentReport = "AW";
	public static String msgCollateralRequest = "AX";
	public static String msgCollateralAssignment = "AY";
	public static String msgCollateralResponse = "AZ";
	public static String msgCollateralReport = "BA";
	public static String msgCollateralInquiry = "BB";
	public static String msgNetworkStatusRequest = "BC";
	public static String msgNetworkStatusResponse = "BD";
	public static String msgUserRequest = "BE";
	public static String msgUserResponse = "BF";
	public static String msgCollateralInquiryAck = "BG";
	public static String msgConfirmationRequest = "BH";
	public static String msgNewOrderSingle = "D";
	public static String msgMarketDataRequest = "V";
	public static String msgMarketDataSnapshotFullRefresh = "W";
	public static String msgMarketDataIncrementalRefresh = "X";
	public static String msgMarketDataRequestReject = "Y";
	public static String msgQuoteCancel = "Z";
	public static String msgQuoteStatusRequest = "a";
	public static String msgMassQuoteAcknowledgement = "b";
	public static String msgSecurityDefinitionRequest = "c";
	public static String msgSecurityDefinition = "d";
	public static String msgSecurityStatusRequest = "e";
	public static String msgSecurityStatus = "f";
	public static String msgTradingSessionStatusRequest = "g";
	public static String msgTradingSessionStatus = "h";
	public static String msgMassQuote = "i";
	public static String msgBusinessMessageReject = "j";
	public static String msgBidRequest = "k";
	public static String msgBidResponse = "l";
	public static String msgListStrikePrice = "m";
	public static String msgXMLMessage = "n";
	public static String msgRegistrationInstructions = "o";
	public static String msgRegistrationInstructionsResponse = "p";
	public static String msgOrderMassCancelRequest = "q";
	public static String msgOrderMassCancelReport = "r";
	public static String msgNewOrderCross = "s";
	public static String msgCrossOrderCancelReplaceRequest = "t";
	public static String msgCrossOrderCancelRequest = "u";
	public static String msgSecurityTypeRequest = "v";
	public static String msgSecurityTypes = "w";
	public static String msgSecurityListRequest = "x";
	public static String msgSecurityList = "y";
	public static String msgDerivativeSecurityListRequest = "z";

	/**
	 * Left null by its declaration. Being private and static, only this class can reach it, and
	 * whatever is stored here is shared by every user of the class.
	 */
	private static Integer [] fieldTagCache;

	 /**
	  * Cache size for integer values 
	  * 
 	  * This value is set to MAX_FIELD_TAG by default.
 	  */
	private static int integerCacheSize = 1444;
	public static char ADVSIDE_BUY = 'B';
	public static char ADVSIDE_SELL = 'S';
	public static char ADVSIDE_CROSS = 'X';
	public static char ADVSIDE_TRADE = 'T';
	public static char ADVTRANSTYPE_NEW = 'N';
	public static char ADVTRANSTYPE_CANCEL = 'C';
	public static char ADVTRANSTYPE_REPLACE = 'R';
	public static char COMMTYPE_PER_SHARE = '1';
	public static char COMMTYPE_PERCENTAGE = '2';
	public static char COMMTYPE_ABSOLUTE = '3';

	public static char EXECINST_NOT_HELD = '1'; //Not Held (Will allow a best- efforthandling of the trade.);
	public static char EXECINST_WORK = '2'; //Work  (Abbreviation for \"Work back\", generally applies to times when the market is closed.);
	public static char EXECINST_GO_ALONG = '3'; //Go Along   (Tells the executing broker that the account will follow along. Example: stock will unwind at end of day and can be sold at VWAP for the day.But \"go along\" implies if there is an up tick, the entire order will be sold.);
	public static char EXECINST_OVER_THE_DAY = '4'; //Over The Day    (Provides time and discretion.  Time    = keep the order active for 3 months beyond its trade date but handle and execute as a DAY order.Discretion   = trader has additional private informationthat requests maximum discretion of the orderbeing handled to correspond with the insight.);
	public static char EXECINST_HELD = '5'; //Held     (Accepts Partial Executions.  Undefined if  order is truly \"HELD\" versus a \"GTC\" order.);
	public static char EXECINST_PARTICIPATE_DONT_INITIATE = '6'; //Participate   (Don\'t Initiate;
	public static char EXECINST_STRICT_SCALE = '7'; //Strict Scale  (Scale my order.Do not guarantee it.);
	public static char EXECINST_TRY_TO_SCALE; //Try to Scale  (Scale my order -- or at least give me a chance to join or work in the market with other market participants. Customer is willing to work gradually in the market.This should be a specific %.);
	public static char EXECINST_STAY_ON_BIDSIDE; //Stay on Bid Side    (Willing to buy but only if bidis going up;
	public static char EXECINST_STAY_ON_OFFERSIDE; //Stay on Offer Side  (Willing to sell but only ifoffer is going down.  Like selling puts.);
	public static char EXECINST_NO_CROSS; //No Cross?
	public static char EXECINST_OK_TO_CROSS; //Crossing is OK?
	public static char EXECINST_CALL_FIRST; //Call First  (Give me a ring before attempting to fill my order.);
	public static char EXECINST_PERCENT_OF_VOLMUME; //Percent of Volume  (%) Limit order\'s volume to a certain percentage of dollar share volume on the exchange.Applies to %VWAP order functionality as well.However if a limit is specified, do not exceed it\';
	public static char EXECINST_DO_NOT_INCREASE; //Do Not Increase  (Cumulative total of an orderand all its fills.);
	public static char EXECINST_DO_NOT_REDUCE; //Do Not Reduce  (Allow a Buy order to continue toincrement higher and a Sell order to decrement lower. Specifically targeted to worked ordersin my behalf to manage market moves.);
	public static char EXECINST_ALL_OR_NONE; //All or None   (Generally applies to a RegisteredRep unwinding an order with all cumulative fills being complete.);
	public static char EXECINST_INSTITUTIONS_ONLY; //Institutions Only  (Do not delivery order to retail.Regulation specifies retail priority and forcing institutions to wait until retail gets filled exceeds all best and customized efforts to achieve full executions by an institution.);
	public static char EXECINST_LAST_PEG; //Last Peg   (Applies to trailing stop orders).  Execution price should be based off last sale price reported.);
	public static char EXECINST_MIDPRICE_PEG; //Mid-Price Peg   (Applies to trailing stop orders).  Execution price should be based off mid-price of current bid/offer.);
	public static char EXECINST_NON_NEGOTIABLE; //Non-Negotiable    (My price is my price I don\'t needto hear from you);
	public static char EXECINST_OPENING_PEG; //Opening Peg   (Applies to trailing stop orders).  Execution price should be based off opening price.);
	public static char EXECINST_MARKET_PEG; //Market Peg   (Applies to trailing stop orders).  Execution price should be based off current marketprice of the security being traded.);
	public static char EXECINST_PRIMARY_PEG; //Primary Peg   (Applies to trailing stop orders).  Execution price should be based off current pricesavailable on the primary market of the security being traded.);
	public static char EXECINST_SUSPEND; //Suspend     (Used to suspend activity of the order.  No executions should occur on this order unless additional activity occurs regarding this order such as cancel or replace.);
	public static char EXECINST_CUSTOMER_DISPLAY_INSTRUCTION; //Customer Display Instruction   (Used to modify the default way orders are handled and typically used by exchanges or ECNs.  If a value of \"P\" is received in this field, publish this order in a manner consistent with the exchange regulations, definition and terminology regarding publishing.  For the NASD, this means publish these income orders to the Nasdaq.  For the NYSE, this means publish these limit orders to the NYSE.  For the ECN, regulatory issues need to be clearly addressed for the order handling and execution process for each customer.);
	public static char EXECINST_NETTING; //Netting   (Used to indicate customer is trying to reduce an existing position.  Exchanges and ECNs are required to transmit and publish orders in a two-sided format and this must have specialized handling from both the broker and exchange due to regulatory issues.);
	public static char EXECINST_FIXED_PEG; //Fixed Peg  (This would be used to create a trailing stop order that is constantly entered at a fixed distancefrom the market.A retail trailing stop is instead based off the last sale price, not the market price.);
	public static char EXECINST_PEG_TO_VWAP; //Peg to VWAP   (Specific VWAP execution algorithm for a worked order);
	public static char EXECINST_REINSTATE_ON_SYSTEM_FAILURE; //Reinstate on System Failure    (Re-instate an order from the customer\'soriginal terms after a system failure);
	public static char EXECINST_REINSTATE_ON_TRADING_HALT; //Reinstate on Trading Hault    (Re-instate an order from the client\'sterms after a trading halt);
	public static char EXECINST_CANCEL_ON_TRADING_HALT; //Cancel on Trading Hault   (Cancel an order at the point ofa trading halt);
	public static char EXECINST_CANCEL_ON_SYSTEM_FAILURE; //Cancel on System Failure    (Cancel an order at the point of a systemfailure);
	public static char EXECINST_TRADE_ALONG; //Trade Along   (Trade with contra-order ofthe same value.Opt icon desk equivalent of a traditional cross);
	public static char EXECINST_TRY_TO_STOP; //Try to Stop   (Try not to give up anythingin this trade);
	public static char EXECINST_CANCEL_IF_NOT_BEST; //Cancel if Not Best    (Cancel this order if it is not the best market - Cancel when there is a trade- through);
	public static char EXECINST_TRAILING_STOP_PEG; //Trailing Stop Peg   (Follow the movements of this order if there is a trade.  This will continue to trail up or down in successive trades);
	public static char EXECINST_STRICT_LIMIT; //Strict Limit    (You limit was thelimit and there is no limit range forthis trade);
	public static char EXECINST_IGNORE_PRICE_VALIDITY_CHECKS; //Ignore Price Validity Checks
	public static char EXECINST_PEG_TO_LIMIT_PRICE; //Peg to Limit Price   (Moves in any conformationwith any changes in the underlying ECN ship book);
	public static char EXECINST_WORK_TO_TARGET_STRATEGY; //Work to Target Strategy   (Scale my order Withina specific strategy system ECN)
	public static char EXECTRANSTYPE_NEW;
	public static char EXECTRANSTYPE_CANCEL;

    /**
     * Fields declared static without final and without an initializer start at 0, '\000' or null,
     * and any code can reassign them at any time. With no volatile or locking, a write made after
     * startup is not guaranteed to be seen by other threads. Only the final fields with constant
     * initializers are compile-time constants, which javac copies into calling classes, so
     * changing one of those means recompiling the callers.
     */
    public static char IOIQUALIFIER_PREOPEN;
    public static char REPORTTOEXCH_PARTY_RECEIVING_MESSAGE_REPORT_TRADE;
    public static char REPORTTOEXCH_PARTY_SENDING_MESSAGE_WILL_REPORT_TRADE;
    public static char LOCATEREQD_BROKER_RESPONSIBLE_FOR_LOCATING_THE_STOCK;
    public static char LOCATEREQD_BROKER_IS_NOT_REQUIRED_TO_LOCATE;
    public static char FOREXREQ_EXECUTE_FOREX_AFTER_SECURITY_TRADE;
    public static char FOREXREQ_DO_NOT_EXECUTE_FOREX_AFTER_SECURITY_TRADE;
    public static char GAPFILLFLAG_GAP_FILL_MESSAGE_MSGSEQNUM_VALID;
    public static char GAPFILLFLAG_SEQUENCE_RESET_IGNORE_MSGSEQNUM;
    public static char CXLTYPE_PARTIAL;
    public static char CXLTYPE_FULL;
    public static char DKREASON_UNKNOWN_SYMBOL;
    public static char DKREASON_WRONG_SIDE;
    public static char DKREASON_QUANTITY_EXCEEDS_ORDER;
    public static char DKREASON_NO_MATCHING_ORDER;
    public static char DKREASON_PRICE_EXCEEDS_LIMIT;
    public static char DKREASON_OTHER;
    public static char IOINATURALFLAG_NATURAL;
    public static char IOINATURALFLAG_NOT_NATURAL;
    public static char MISCFEETYPE_REGULATORY;
    public static char MISCFEETYPE_TAX;
    public static char MISCFEETYPE_LOCAL_COMMISSION;
    public static char MISCFEETYPE_EXCHANGE_FEES;
    public static char MISCFEETYPE_STAMP;
    public static char MISCFEETYPE_LEVY;
    public static char MISCFEETYPE_OTHER;
    public static char MISCFEETYPE_MARKUP;
    public static char RESETSEQNUMFLAG_YES;
    public static char RESETSEQNUMFLAG_NO;
    public static char EXECTYPE_TRADE;
    public static char EXECTYPE_TRADE_CORRECT;
    public static char EXECTYPE_TRADE_CANCEL;
    public static char EXECTYPE_ORDER_STATUS;
    public static char SETTLCURRFXRATECALC_MULTIPLY;
    public static char SETTLCURRFXRATECALC_DIVIDE;
    public static char SETTLINSTMODE_DEFAULT;
    public static char SETTLINSTMODE_STANDING_INSTRUCTIONS_PROVIDED;
    public static char SETTLINSTMODE_SPECIFIC_ALLOCATION_ACCOUNT_OVERRIDING;
    public static char SETTLINSTMODE_SPECIFIC_ALLOCATION_ACCOUNT_STANDING;
    public static char SETTLINSTTRANSTYPE_NEW;
    public static char SETTLINSTTRANSTYPE_CANCEL;
    public static char SETTLINSTTRANSTYPE_REPLACE;
    public static char SETTLINSTSOURCE_BROKER_INSTRUCTIONS;
    public static char SETTLINSTSOURCE_INSTITUTION_INSTRUCTIONS;
    public static String SETTLLOCATION_CEDEL;
    public static String SETTLLOCATION_DEPOSITORY_TRUST_COMPANY;
    public static String SETTLLOCATION_EUROCLEAR;
    public static String SETTLLOCATION_FEDERAL_BOOK_ENTRY;
    public static String SETTLLOCATION_PHYSICAL;
    public static String SETTLLOCATION_PARTICIPANT_TRUST_COMPANY;
    public static String SETTLLOCATION_LOCAL_MARKET_SETTLE_LOCATION;
    public static String SECURITYTYPE_BANKERS_ACCEPTANCE;
    public static String SECURITYTYPE_CERTIFICATE_OF_DEPOSIT;
    public static String SECURITYTYPE_COLLATERALIZE_MORTGAGE_OBLIGATION;
    public static String SECURITYTYPE_CORPORATE_BOND;
    public static String SECURITYTYPE_COMMERCIAL_PAPER;
    public static String SECURITYTYPE_CORPORATE_PRIVATE_PLACEMENT;
    public static String SECURITYTYPE_COMMON_STOCK;
    public static String SECURITYTYPE_FEDERAL_HOUSING_AUTHORITY;
    public static String SECURITYTYPE_FEDERAL_HOME_LOAN;
    public static String SECURITYTYPE_FEDERAL_NATIONAL_MORTGAGE_ASSOCIATION;
    public static String SECURITYTYPE_FOREIGN_EXCHANGE_CONTRACT;
    public static String SECURITYTYPE_FUTURE;
    public static String SECURITYTYPE_GOVERNMENT_NATIONAL_MORTGAGE_ASSOCIATION;
    public static String SECURITYTYPE_TREASURIES_AGENCY_DEBENTURE;
    public static String SECURITYTYPE_MORTGAGE_IOETTE;
    public static String SECURITYTYPE_MUTUAL_FUND;
    public static String SECURITYTYPE_MORTGAGE_INTEREST_ONLY;
    public static String SECURITYTYPE_MORTGAGE_PRINCIPLE_ONLY;
    public static String SECURITYTYPE_MORTGAGE_PRIVATE_PLACEMENT;
    public static String SECURITYTYPE_MISCELLANEOUS_PASS_THRU;
    public static String SECURITYTYPE_MUNICIPAL_BOND;
    public static String SECURITYTYPE_NO_ISITC_SECURITY_TYPE;
    public static String SECURITYTYPE_OPTION;
    public static String SECURITYTYPE_PREFERRED_STOCK;
    public static String SECURITYTYPE_REPURCHASE_AGREEMENT;
    public static String SECURITYTYPE_REVERSE_REPURCHASE_AGREEMENT;
    public static String SECURITYTYPE_STUDENT_LOAN_MARKETING_ASSOCIATION;
    public static String SECURITYTYPE_TIME_DEPOSIT;
    public static String SECURITYTYPE_US_TREASURY_BILL;
    public static String SECURITYTYPE_WARRANT;
    public static String SECURITYTYPE_US_TREASURY_RECEIPTS;
    public static String SECURITYTYPE_CONVERTIBLE_BOND;
    public static String SECURITYTYPE_MULTI_LEG;
    public static String SECURITYTYPE_FX_SPOT;
    public static String SECURITYTYPE_FX_FORWARD;
    public static String SECURITYTYPE_FX_NDF;
    public static String SECURITYTYPE_FX_SWAP;
    public static int STANDINSTDBTYPE_OTHER;
    public static int STANDINSTDBTYPE_DTC_SID;
    public static int STANDINSTDBTYPE_THOMSON_ALERT;
    public static int STANDINSTDBTYPE_GLOBAL_CUSTODIAN;
    public static int SETTLDELIVERYTYPE_VERSUS_PAYMENT;
    public static int SETTLDELIVERYTYPE_FREE;
    public static int ALLOCLINKTYPE_FX_NETTING;
    public static int ALLOCLINKTYPE_FX_SWAP;
    public static int PUTORCALL_PUT;
    public static int PUTORCALL_CALL;
    public static int COVEREDORUNCOVERED_COVERED;
    public static int COVEREDORUNCOVERED_UNCOVERED;
    public static int CUSTOMERORFIRM_CUSTOMER;
    public static int CUSTOMERORFIRM_FIRM;
    public static char OPTATTRIBUTE_MONEP_LONG_AKA_AMERICAN;
    public static char OPTATTRIBUTE_MONEP_SHORT_AKA_EUROPEAN;
    public static char NOTIFYBROKEROFCREDIT_DETAILS_SHOULD_BE_COMMUNICATED;
    public static char NOTIFYBROKEROFCREDIT_DETAILS_SHOULD_NOT_BE_COMMUNICATED;
    public static int ALLOCHANDLINST_MATCH;
    public static int ALLOCHANDLINST_FORWARD;
    public static int ALLOCHANDLINST_FORWARD_AND_MATCH;
    /**
     * Final with constant initializers, so usable as switch case labels. ROUTINGTYPE and
     * QUOTECANCEL both use 1 to 4, so the same int means different things in each set.
     */
    public final static int ROUTINGTYPE_TARGETFIRM = 1;
    public final static int ROUTINGTYPE_TARGETLIST = 2;
    public final static int ROUTINGTYPE_BLOCKFIRM = 3;
    public final static int ROUTINGTYPE_BLOCKLIST = 4;
    /**
     * These have initializers but are not final, so they are not constants: they cannot be switch
     * case labels, and a reassignment anywhere changes the value every reader sees. The values are
     * sparse (0, 5, 7, 9, 10, 11, 16, 17), so a range check such as 0 to 7 does not cover them
     * all.
     */
    public static int QUOTESTATUS_ACCEPTED = 0;
    public static int QUOTESTATUS_REJECTED = 5;
    public static int QUOTESTATUS_EXPIRED = 7;
    public static int QUOTESTATUS_QUOTE_NOT_FOUND = 9;
    public static int QUOTESTATUS_PENDING = 10;
    public static int QUOTESTATUS_PASS = 11;
    public static int QUOTESTATUS_ACTIVE = 16;
    public static int QUOTESTATUS_CANCELED = 17;
    public static final int QUOTECANCEL_SYMBOL = 1;
    public static final int QUOTECANCEL_SECURITY_TYPE = 2;
    public static final int QUOTECANCEL_UNDERLYING_SYMBOL = 3;
    public static final int QUOTECANCEL_ALL = 4;
    public static int QUOTEREQUESTTYPE_MANUAL = 1;
    public static int QUOTEREQUESTTYPE_AUTOMATIC = 2;
    public static int BUSINESSREJREASON_OTHER;
    public static int BUSINESSREJREASON_UNKNOWN_ID;
    public static int BUSINESSREJREASON_UNKNOWN_SECURITY;
    public static int BUSINESSREJREASON_UNSUPPORTED_MESSAGE_TYPE;
    public static int BUSINESSREJREASON_APPLICATION_NOT_AVAILABLE;
    public static int BUSINESSREJREASON_CONDITIONALLY_REQUIRED_FIELD_MISSING;
    public static char DISCRETIONINST_RELATED_TO_DISPLAYED_PRICE;
    public static char DISCRETIONINST_RELATED_TO_MARKET_PRICE;
    public static char DISCRETIONINST_RELATED_TO_PRIMARY_PRICE;
    public static char DISCRETIONINST_RELATED_TO_LOCAL_PRIMARY_PRICE;
    public static char DISCRETIONINST_RELATED_TO_MIDPOINT_PRICE;
    public static char DISCRETIONINST_RELATED_TO_LAST_TRADE_PRICE;
    public static char DISCRETIONINST_RELATED_TO_VWAP;
    public static char CXL_REJ_RESPONSE_TO_CANCEL_REQUEST;
    public static char CXL_REJ_RESPONSE_TO_CANCEL_REPLACE_REQUEST;
    /**
     * These are the characters '1' to '3', not the ints 1 to 3; comparing one against the int 1
     * does not match, since '1' has a different numeric value.
     */
    public final static char MLREPORTTYPE_SINGLE_SECURITY = '1';
    public final static char MLREPORTTYPE_INDIVIDUAL_LEG = '2';
    public final static char MLREPORTTYPE_MULTILEG_SECURITY = '3';
    public static char TRADEREPORTTRANSTYPE_NEW43;
    public static char TRADEREPORTTRANSTYPE_CANCEL43;
    public static char TRADEREPORTTRANSTYPE_REPLACE43;
    public static char TRADEREPORTTRANSTYPE_NEW;
    public static char TRADEREPORTTRANSTYPE_CANCEL;
    public static char TRADEREPORTTRANSTYPE_REPLACE;
    public static char TRADEREPORTTRANSTYPE_RELEASE;
    public static char TRADEREPORTTRANSTYPE_REVERSE;
    public static char TRADEREPORTTRANSTYPE_CANCEL_DUE_TO_BACK_OUT_OF_TRADE;
    public static int PARTY_ROLE_CLEARING_FIRM = 4;
    public static int PARTY_ROLE_ENTERING_TRADER = 36;
    public static int PARTY_ROLE_RECIPIENT_OF_RFQ = 66;
    public static int PARTY_ROLE_EXECUTION_VENUE = 73;
    public static char ORDERCAPACITY_AGENCY;
    public static char ORDERCAPACITY_INTRABROKER_INTERNAL;
    public static char ORDERCAPACITY_PROPRIETARY;
    public static char ORDERCAPACITY_INDIVIDUAL;
    public static char ORDERCAPACITY_PRINCIPAL;
    public static char ORDERCAPACITY_RISKLESS_PRINCIPAL;
    public static char ORDERCAPACITY_AGENT_FOR_OTHER_MEMBER;
    public static int QUOTERESPTYPE_HIT = 1;
    public static int QUOTERESPTYPE_END_RFQ_SESSION = 7;
    public static int SHORTSALEREASON_DEALER_SOLD_SHORT;
    public static int SHORTSALEREASON_DEALER_SOLD_SHORT_EXEMPT;
    public static int SHORTSALEREASON_SELLING_CUSTOMER_SOLD_SHORT;
    public static int SHORTSALEREASON_SELLING_CUSTOMER_SOLD_SHORT_EXEMPT;
    public static int SHORTSALEREASON_CONTRA_SIDE_SOLD_SHORT;
    public static int SHORTSALEREASON_CONTRA_SIDE_SOLD_SHORT_EXEMPT;
    public static int TRADEREPORTTYPE_SUBMIT;
    public static int TRADEREPORTTYPE_ALLEGED;
    public static int TRADEREPORTTYPE_ACCEPT;
    public static int TRADEREPORTTYPE_DECLINE;
    public static int TRADEREPORTTYPE_ADDENDUM;
    public static int TRADEREPORTTYPE_NO_WAS;
    public static int TRADEREPORTTYPE_TRADE_REPORT_CANCEL;
    public static int TRADEREPORTTYPE_LOCKED_IN_TRADE_BREAK;
    public static int TRDRPTSTATUS_ACCEPTED;
    public static int TRDRPTSTATUS_REJECTED;
    public static int TRDRPTSTATUS_ACCEPTED_WITH_ERRORS;
    public static int STGY_PARAM_TYPE_INT;
    public static int STGY_PARAM_TYPE_LENGTH;
    public static int STGY_PARAM_TYPE_NUMINGROUP;
    public static int STGY_PARAM_TYPE_SEQNUM;
    public static int STGY_PARAM_TYPE_TAGNUM;
    public static int STGY_PARAM_TYPE_FLOAT;
    public static int STGY_PARAM_TYPE_QTY;
    public static int STGY_PARAM_TYPE_PRICE;
    public static int STGY_PARAM_TYPE_PRICE_OFFSET;
    public static int STGY_PARAM_TYPE_AMT;
    public static int STGY_PARAM_TYPE_PERCENTAGE;
    public static int STGY_PARAM_TYPE_CHAR;
    public static int STGY_PARAM_TYPE_BOOLEAN;
    public static int STGY_PARAM_TYPE_STRING;
    public static int STGY_PARAM_TYPE_MULTI_CHAR_VALUE;
    public static int STGY_PARAM_TYPE_CURRENCY;
    public static int STGY_PARAM_TYPE_EXCHANGE;
    public static int STGY_PARAM_TYPE_MONTH_YEAR;
    public static int STGY_PARAM_TYPE_UTCTIMESTAMP;
    public static int STGY_PARAM_TYPE_UTCTIMEONLY;
    public static int STGY_PARAM_TYPE_LOCALMKTDATE;
    public static int STGY_PARAM_TYPE_UTCDATE;
    public static int STGY_PARAM_TYPE_DATA;
    public static int STGY_PARAM_TYPE_MULTI_STRING_VALUE;
    /**
     * Values 0 to 3 match QUOTETYPE_INDICATIVE through QUOTETYPE_COUNTER. Only 4 has no QUOTETYPE
     * counterpart, so a mapping between the two sets must handle 4 separately.
     */
    public final static int MD_QUOTE_TYPE_INDICATIVE = 0;
    public final static int MD_QUOTE_TYPE_TRADEABLE = 1;
    public final static int MD_QUOTE_TYPE_RESTRICTED_TRADEABLE = 2;
    public final static int MD_QUOTE_TYPE_COUNTER = 3;
    public final static int MD_QUOTE_TYPE_INDICATIVE_AND_TRADEABLE = 4;
    public static char TRADEHANDLINGINSTR_TRADE_CONFIRMATION;
    public static char TRADEHANDLINGINSTR_TWO_PARTY_REPORT;
    public static char TRADEHANDLINGINSTR_ONE_PARTY_REPORT_FOR_MATCHING;
    public static char TRADEHANDLINGINSTR_ONE_PARTY_REPORT_FOR_PASS_THROUGH;
    public static char TRADEHANDLINGINSTR_AUTOMATED_FLOOR_ORDER_ROUTING;
    public static char TRADEHANDLINGINSTR_TWO_PARTY_REPORT_FOR_CLAIM;
    public static char TRADEHANDLINGINSTR_ONE_PARTY_REPORT;
    /**
     * Single-character strings rather than chars; compare with equals, since == checks identity
     * and a string parsed from a message is a different object from this literal.
     */
    public static final String REFRESH_INDICATOR_MANDATORY = "Y";
    public static final String REFRESH_INDICATOR_AS_REQUIRED = "N";
    public static int BOOKREQTYPE_SNAPSHOT;
    public static int BOOKREQTYPE_SNAPSHOT_PLUS_UPDATES;
    public static int BOOKREQTYPE_DISABLE_PREVIOUS_SNAPSHOT_PLUS_UPDATE_REQUEST;
    public static int SUBSCRIPTION_REQUEST_SNAPSHOT;
    public static int SUBSCRIPTION_REQUEST_SNAPSHOT_PLUS_UPDATES;
    public static int SUBSCRIPTION_REQUEST_DISABLE;
    public static int MARKETDEPTH_FULL_BOOK;
    public static int MARKETDEPTH_TOP_OF_BOOK;
    public static int BOOKUPDATETYPE_FULL_REFRESH;
    public static int BOOKUPDATETYPE_INCREMENTAL_REFRESH;
    public static char AGGREGATEBOOK_ONE_BOOK_ENTRY_PER_SIDE_PER_PRICE;
    public static char AGGREGATEBOOK_MULTI_BOOK_ENTRY_PER_SIDE_PER_PRICE;
    public static int QUOTESORTRADES_QUOTES_ONLY;
    public static int QUOTESORTRADES_TRADES_ONLY;
    public static int QUOTESORTRADES_QUOTES_AND_TRADES;
    /**
     * These share the values 48 to 50 with BOOKUPDATEACTION below, so a bare int does not say
     * which kind of code it is; the field it came from decides.
     */
    public final static int BOOKENTRYTYPE_BID = 48;
    public final static int BOOKENTRYTYPE_ASK = 49;
    public final static int BOOKENTRYTYPE_TRADE = 50;
    public static int BOOKENTRYDIRECTION_PLUS_TICK;
    public static int BOOKENTRYDIRECTION_ZERO_PLUS_TICK;
    public static int BOOKENTRYDIRECTION_MINUS_TICK;
    public static int BOOKENTRYDIRECTION_ZERO_MINUS_TICK;
    public static int BOOKENTRYSTATUS_OPEN;
    public static int BOOKENTRYSTATUS_CLOSED;
    public final static int BOOKUPDATEACTION_NEW = 48;
    public final static int BOOKUPDATEACTION_CHANGE = 49;
    public final static int BOOKUPDATEACTION_DELETE = 50;
    public static char ISBESTBIDOFFER_YES;
    public static char ISBESTBIDOFFER_NO;
    public static char BOOKREQREJREASON_UNKNOWN_SYMBOL;
    public static char BOOKREQREJREASON_DUPLICATE_BOOKREQID;
    public static char BOOKREQREJREASON_INSUFFICIENT_BANDWIDTH;
    public static char BOOKREQREJREASON_INSUFFICIENT_PERMISSIONS;
    public static char BOOKREQREJREASON_UNSUPPORTED_BOOKREQTYPE;
    public static char BOOKREQREJREASON_UNSUPPORTED_MARKETDEPTH;
    public static char BOOKREQREJREASON_UNSUPPORTED_BOOKUPDATETYPE;
    public static char BOOKREQREJREASON_UNSUPPORTED_AGGREGATEDBOOK;
    public static char BOOKREQREJREASON_UNSUPPORTED_QUOTESORTRADES;
    /**
     * Blank finals: each must be assigned exactly once during class initialization, and the
     * compiler rejects any later assignment. Since they have no constant initializer, their values
     * are read at run time rather than inlined, and they cannot serve as switch case labels.
     */
    public static final int TRADSESSTATUS_UNKNOWN;
    public static final int TRADSESSTATUS_HALTED;
    public static final int TRADSESSTATUS_OPEN;
    public static final int TRADSESSTATUS_CLOSED;
    public static final int TRADSESSTATUS_PRE_OPEN;
    public static final int TRADSESSTATUS_PRE_CLOSE;
    public static final int TRADSESSTATUS_REQUEST_REJECTED;
    public static char IOISTATUS_CURRENT = '0';
    public static char IOISTATUS_REPLACED = '1';
    public static char IOISTATUS_CANCELED = '2';
    public static char IOISTATUS_CLOSED = '3';
    public static int ACCOUNTTYPE_CUSTOMER = 1;
    public static int ACCOUNTTYPE_NON_CUSTOMER = 2;
    public static int ACCOUNTTYPE_HOUSE_TRADER = 3;
    public static int ACCOUNTTYPE_FLOOR_TRADER = 4;
    public static int ACCOUNTTYPE_NON_CUSTOMER_CROSS_MARGINED = 6;
    public static int ACCOUNTTYPE_HOUSE_TRADER_CROSS_MARGINED = 7;
    public static int ACCOUNTTYPE_JBO = 8;
    public final static int QUOTETYPE_INDICATIVE = 0;
    public final static int QUOTETYPE_TRADEABLE = 1;
    public final static int QUOTETYPE_RESTRICTED_TRADEABLE = 2;
    public final static int QUOTETYPE_COUNTER = 3;
    /**
     * Equal to Integer.MIN_VALUE, so it cannot collide with any count, quantity or code that is
     * zero or positive; test for it with ==.
     */
    public final static int FIELD_INT_VALUE_UNDEFINED = -2147483648;
    /**
     * Equal to -Double.MAX_VALUE, a finite number rather than NaN or negative infinity, so an
     * exact == test against this constant does find it. Arithmetic on the value before the test
     * can change it, for example doubling gives -Infinity, which no longer matches.
     */
    public final static double FIELD_DBL_VALUE_UNDEFINED = -1.7976931348623157E308D;
    /**
     * A char field that is never assigned also holds '\000', so such a field reads as undefined
     * when tested against this value.
     */
    public final static char FIELD_CHAR_VALUE_UNDEFINED = '\000';
    /**
     * Includes the leading dot, so it is appended directly: "name" + PREFFERED_STACK_SUFFIX gives
     * "name.pr".
     */
    public static final String PREFFERED_STACK_SUFFIX = ".pr";



    public static char EXECTRANSTYPE_CORRECT;
    public static char EXECTRANSTYPE_STATUS;

    // handling instruction
    public static char HANDLINST_AUTOMATED_EXECUTION_ORDER_PRIVATE_NO_BROKER_INTERVENTION;
    public static char HANDLINST_AUTOMATED_EXECUTION_ORDER_PUBLIC_BROKER_INTERVENTION_OK;
    public static char HANDLINST_MANUAL_ORDER_BEST_EXECUTION;

    // IDSource
    public static char IDSOURCE_CUSIP;
    public static char IDSOURCE_SEDOL;
    public static char IDSOURCE_QUIK;
    public static char IDSOURCE_ISIN_NUMBER;
    public static char IDSOURCE_RIC_CODE;
    public static char IDSOURCE_ISO_CURRENCY_CODE;
    public static char IDSOURCE_ISO_COUNTRY_CODE;
    public static char IDSOURCE_EXCHANGE_SYMBOL;
    public static char IDSOURCE_CTA_SYMBOL;
    public static char IDSOURCE_BLOOMBERG_SYMBOL;
    public static char IDSOURCE_WERTPAPIER;
    public static char IDSOURCE_DUTCH;
    public static char IDSOURCE_VALOREN;
    public static char IDSOURCE_SICOVAM;
    public static char IDSOURCE_BELGIAN;
    public static char IDSOURCE_COMMON;
    public static char IDSOURCE_CLEARING_HOUSE;
    public static char IDSOURCE_ISDA_FPML;
    public static char IDSOURCE_OPTIONS_PRICE_REPORTING_AUTHORITY;

    // IOI other service
    public static char IOIOTHSVC_AUTEX;
    public static char IOIOTHSVC_BRIDGE;

    // IOI quality indicator
    public static char IOIQLTYIND_LOW;
    public static char IOIQLTYIND_MEDIUM;
    public static char IOIQLTYIND_HIGH;

    // IOI shares
    public static char IOISHARES_SMALL;
    public static char IOISHARES_MEDIUM;
    public static char IOISHARES_LARGE;

    // IOI trans type
    public static char IOITRANSTYPE_NEW;
    public static char IOITRANSTYPE_CANCEL;
    public static char IOITRANSTYPE_REPLACE;

    // last capacity
    public static char LASTCAPACITY_AGENT;
    public static char LASTCAPACITY_CROSS_AS_AGENT;
    public static char LASTCAPACITY_CROSS_AS_PRINCIPAL;
    public static char LASTCAPACITY_PRINCIPAL;

    // MsgType
    public static String MSGTYPE_HEARTBEAT;
    public static String MSGTYPE_TEST_REQUEST;
    public static String MSGTYPE_RESEND_REQUEST;
    public static String MSGTYPE_REJECT;
    public static String MSGTYPE_SEQUENCE_RESET;
    public static String MSGTYPE_LOGOUT;
    public static String MSGTYPE_INDICATION_OF_INTEREST;
    public static String MSGTYPE_ADVERTISEMENT;
    public static String MSGTYPE_EXECUTION_REPORT;
    public static String MSGTYPE_ORDER_CANCEL_REJECT;
    public static String MSGTYPE_LOGON;
    public static String MSGTYPE_NEWS;
    public static String MSGTYPE_EMAIL;
    public static String MSGTYPE_ORDER_SINGLE;
    public static String MSGTYPE_ORDER_LIST;
    public static String MSGTYPE_ORDER_CANCEL_REQUEST;
    public static String MSGTYPE_ORDER_CANCEL_REPLACE_REQUEST;
    public static String MSGTYPE_ORDER_STATUS_REQUEST;
    public static String MSGTYPE_ALLOCATION;
    public static String MSGTYPE_LIST_CANCEL_REQUEST;
    public static String MSGTYPE_LIST_EXECUTE;
    public static String MSGTYPE_LIST_STATUS_REQUEST;
    public static String MSGTYPE_LIST_STATUS;
    public static String MSGTYPE_ALLOCATION_ACK;
    public static String MSGTYPE_DONT_KNOW_TRADE;
    public static String MSGTYPE_QUOTE_REQUEST;
    public static String MSGTYPE_QUOTE;
    public static String MSGTYPE_SETTLEMENT_INSTRUCTIONS;
    public static String MSGTYPE_BOOK_REQUEST;
    public static String MSGTYPE_BOOK_FULL;
    public static String MSGTYPE_BOOK_INCREMENTAL;
    public static String MSGTYPE_BOOK_REQUESTREJECT;
    /**
     * The value is copied from msgCommand once, during class initialization, so it starts as
     * "UCC". Reassigning msgCommand later does not change this field. This works only because
     * msgCommand is declared above; declared below, this would read null.
     */
    public static String MSGTYPE_COMMAND = msgCommand;
    public static String MSGTYPE_DERIVATIVE_SECURITY_LIST;
    public static String MSGTYPE_NEW_ORDER_MULTILEG;
    public static String MSGTYPE_MULTILEG_ORDER_CANCEL_REPLACE_REQUEST;
    public static String MSGTYPE_TRADE_CAPTURE_REPORT_REQUEST;
    public static String MSGTYPE_TRADE_CAPTURE_REPORT;
    public static String MSGTYPE_ORDER_MASS_STATUS_REQUEST;
    public static String MSGTYPE_QUOTE_REQUEST_REJECT;
    public static String MSGTYPE_RFQ_REQUEST;
    public static String MSGTYPE_QUOTE_STATUS_REPORT;
    public static String MSGTYPE_QUOTE_RESPONSE;
    public static String MSGTYPE_CONFIRMATION;
    public static String MSGTYPE_POSITION_MAINTENANCE_REQUEST;
    public static String MSGTYPE_POSITION_MAINTENANCE_REPORT;
    public static String MSGTYPE_REQUEST_FOR_POSITIONS;
    public static String MSGTYPE_REQUEST_FOR_POSITIONS_ACK;
    public static String MSGTYPE_POSITION_REPORT;
    public static String MSGTYPE_TRADE_CAPTURE_REPORT_REQUEST_ACK;
    public static String MSGTYPE_TRADE_CAPTURE_REPORT_ACK;
    public static String MSGTYPE_ALLOCATION_REPORT;
    public static String MSGTYPE_ALLOCATION_REPORT_ACK;
    public static String MSGTYPE_CONFIRMATION_ACK;
    public static String MSGTYPE_SETTLEMENT_INSTRUCTION_REQUEST;
    public static String MSGTYPE_ASSIGNMENT_REPORT;
    public static String MSGTYPE_COLLATERAL_REQUEST;
    public static String MSGTYPE_COLLATERAL_ASSIGNMENT;
    public static String MSGTYPE_COLLATERAL_RESPONSE;
    public static String MSGTYPE_COLLATERAL_REPORT;
    public static String MSGTYPE_COLLATERAL_INQUIRY;
    public static String MSGTYPE_NETWORK_STATUS_REQUEST;
    public static String MSGTYPE_NETWORK_STATUS_RESPONSE;
    public static String MSGTYPE_USER_REQUEST;
    public static String MSGTYPE_USER_RESPONSE;
    public static String MSGTYPE_COLLATERAL_INQUIRY_ACK;
    public static String MSGTYPE_CONFIRMATION_REQUEST;
    public static String MSGTYPE_NEW_ORDER_SINGLE;
    public static String MSGTYPE_NEW_ORDER_LIST;
    public static String MSGTYPE_MARKET_DATA_REQUEST;
    public static String MSGTYPE_MARKET_DATA_SNAPSHOT_FULL_REFRESH;
    public static String MSGTYPE_MARKET_DATA_INCREMENTAL_REFRESH;
    public static String MSGTYPE_MARKET_DATA_REQUEST_REJECT;
    public static String MSGTYPE_QUOTE_CANCEL;
    public static String MSGTYPE_QUOTE_STATUS_REQUEST;
    public static String MSGTYPE_MASS_QUOTE_ACKNOWLEDGEMENT;
    public static String MSGTYPE_SECURITY_DEFINITION_REQUEST;
    public static String MSGTYPE_SECURITY_DEFINITION;
    public static String MSGTYPE_SECURITY_STATUS_REQUEST;
    public static String MSGTYPE_SECURITY_STATUS;
    public static String MSGTYPE_TRADING_SESSION_STATUS_REQUEST;
    public static String MSGTYPE_TRADING_SESSION_STATUS;
    public static String MSGTYPE_MASS_QUOTE;
    public static String MSGTYPE_BUSINESS_MESSAGE_REJECT;
    public static String MSGTYPE_BID_REQUEST;
    public static String MSGTYPE_BID_RESPONSE;
    public static String MSGTYPE_LIST_STRIKE_PRICE;
    public static String MSGTYPE_REGISTRATION_INSTRUCTIONS;
    public static String MSGTYPE_REGISTRATION_INSTRUCTIONS_RESPONSE;
    public static String MSGTYPE_ORDER_MASS_CANCEL_REQUEST;
    public static String MSGTYPE_ORDER_MASS_CANCEL_REPORT;
    public static String MSGTYPE_NEW_ORDER_CROSS;
    public static String MSGTYPE_CROSS_ORDER_CANCEL_REPLACE_REQUEST;
    public static String MSGTYPE_CROSS_ORDER_CANCEL_REQUEST;
    public static String MSGTYPE_SECURITY_TYPE_REQUEST;
    public static String MSGTYPE_SECURITY_TYPES;
    public static String MSGTYPE_SECURITY_LIST_REQUEST;
    public static String MSGTYPE_SECURITY_LIST;
    public static String MSGTYPE_DERIVATIVE_SECURITY_LIST_REQUEST;

    // Order Status
    public static char ORDSTATUS_UNACKNOWLEDGED;
    public static char ORDSTATUS_NEW;
    public static char ORDSTATUS_PARTIALLY_FILLED;
    public static char ORDSTATUS_FILLED;
    public static char ORDSTATUS_DONE_FOR_DAY;
    public static char ORDSTATUS_CANCELED;
    public static char ORDSTATUS_REPLACED;
    public static char ORDSTATUS_PENDING_CANCEL;
    public static char ORDSTATUS_PENDING_CANCEL_REPLACE;
    public static char ORDSTATUS_STOPPED;
    public static char ORDSTATUS_REJECTED;
    public static char ORDSTATUS_SUSPENDED;
    public static char ORDSTATUS_PENDING_NEW;
    public static char ORDSTATUS_CALCULATED;
    public static char ORDSTATUS_EXPIRED;
    public static char ORDSTATUS_ACCEPTED_FOR_BIDDING;
    public static char ORDSTATUS_PENDING_REPLACE;
    public static char ORDSTATUS_RESTATED;

    // Order type
    public static char ORDTYPE_MARKET;
    public static char ORDTYPE_LIMIT;
    public static char ORDTYPE_STOP;
    public static char ORDTYPE_STOP_LIMIT;
    public static char ORDTYPE_MARKET_ON_CLOSE;
    public static char ORDTYPE_WITH_OR_WITHOUT;
    public static char ORDTYPE_LIMIT_OR_BETTER;
    public static char ORDTYPE_LIMIT_WITH_OR_WITHOUT;
    public static char ORDTYPE_ON_BASIS;
    public static char ORDTYPE_ON_CLOSE;
    public static char ORDTYPE_LIMIT_ON_CLOSE;
    public static char ORDTYPE_FOREX_MARKET;
    public static char ORDTYPE_PREVIOUSLY_QUOTED;
    public static char ORDTYPE_PREVIOUSLY_INDICATED;
    public static char ORDTYPE_FOREX_LIMIT;
    public static char ORDTYPE_FOREX_SWAP;
    public static char ORDTYPE_FOREX_PREVIOUSLY_QUOTED;
    public static char ORDTYPE_FUNARI;
    public static char ORDTYPE_MARKET_IF_TOUCHED;
    public static char ORDTYPE_MARKET_WITH_LEFTOVER;
    public static char ORDTYPE_PREVIOUS_FUND_VALIDATION_POINT;
    public static char ORDTYPE_NEXT_FUND_VALIDATION_POINT;
    public static char ORDTYPE_PEGGED;

    // Poss Dup Flag
    public static char POSSDUPFLAG_POSSIBLE_DUPLICATE;
    public static char POSSDUPFLAG_ORIGINAL_TRANSMISSION;

    // RULE80A
    public static char RULE80A_AGENCY_SINGLE_ORDER;
    public static char RULE80A_SHORT_EXEMPT_TRANSACTION_A;
    public static char RULE80A_PROGRAM_ORDER_NON_INDEX_ARB_FOR_MEMBER_FIRM;
    public static char RULE80A_PROGRAM_ORDER_INDEX_ARB_FOR_MEMBER_FIRM;
    public static char RULE80A_REGISTERED_EQUITY_MARKET_MAKER_TRADES;
    public static char RULE80A_SHORT_EXEMPT_TRANSACTION_W;
    public static char RULE80A_SHORT_EXEMPT_TRANSACTION_I;
    public static char RULE80A_INDIVIDUAL_INVESTOR_SINGLE_ORDER;
    public static char RULE80A_PROGRAM_ORDER_INDEX_ARB_FOR_INDIVIDUAL_CUSTOMER;
    public static char RULE80A_PROGRAM_ORDER_NON_INDEX_ARB_FOR_INDIVIDUAL_CUSTOMER;
    public static char RULE80A_SHORT_EXEMPT_TRANSACTION_PO;
    public static char RULE80A_PROGRAM_ORDER_INDEX_ARB_FOR_OTHER_MEMBER;
    public static char RULE80A_PROGRAM_ORDER_NON_INDEX_ARB_FOR_OTHER_MEMBER;
    public static char RULE80A_COMPETING_DEALER_TRADES_O;
    public static char RULE80A_PRINCIPAL;
    public static char RULE80A_COMPETING_DEALER_TRADES_R;
    public static char RULE80A_SPECIALIST_TRADES;
    public static char RULE80A_COMPETING_DEALER_TRADES_T;
    public static char RULE80A_PROGRAM_ORDER_INDEX_ARB_FOR_OTHER_AGENCY;
    public static char RULE80A_ALL_OTHER_ORDERS_AS_AGENT_FOR_OTHER_MEMBER;
    public static char RULE80A_SHORT_EXEMPT_TRANSACTION_WT;
    public static char RULE80A_PROGRAM_ORDER_NON_INDEX_ARB_FOR_OTHER_AGENCY;
    public static char RULE80A_SHORT_EXEMPT_TRANSACTION_AR;

    // Side
    public static final char SIDE_BUY_COVER = '0';
    /**
     * The Side codes '0' through '8' are compile-time constants. The compiler inlines them into
     * the code that uses them, so changing one means recompiling every user. Unlike the non-final
     * fields here, they can also serve as switch case labels.
     */
    public final static char SIDE_BUY = '1';
    public final static char SIDE_SELL = '2';
    public static final char SIDE_BUY_MINUS = '3';
    public static final char SIDE_SELL_PLUS = '4';
    public static final char SIDE_SELL_SHORT = '5';
    public static final char SIDE_SELL_SHORT_EXEMPT = '6';
    public static final char SIDE_UNDISCLOSED = '7';
    public static final char SIDE_CROSS = '8';
    public static char SIDE_CROSS_SHORT = '9';
    public static char SIDE_CROSS_SHORT_EXEMPT = 'A';

    // time in force
    public static char TIMEINFORCE_DAY;
    public static char TIMEINFORCE_GOOD_TILL_CANCEL;
    public static char TIMEINFORCE_AT_THE_OPENING;
    public static char TIMEINFORCE_IMMEDIATE_OR_CANCEL;
    public static char TIMEINFORCE_FILL_OR_KILL;
    public static char TIMEINFORCE_GOOD_TILL_CROSSING;
    public static char TIMEINFORCE_GOOD_TILL_DATE;

    // urgency
    public static char URGENCY_NORMAL;
    public static char URGENCY_FLASH;
    public static char URGENCY_BACKGROUND;

    // settlement type
    public static char SETTLMNTTYP_REGULAR;
    public static char SETTLMNTTYP_CASH;
    public static char SETTLMNTTYP_NEXT_DAY;
    public static char SETTLMNTTYP_T_PLUS_2;
    public static char SETTLMNTTYP_T_PLUS_3;
    public static char SETTLMNTTYP_T_PLUS_4;
    public static char SETTLMNTTYP_FUTURE;
    public static char SETTLMNTTYP_WHEN_ISSUED;
    public static char SETTLMNTTYP_SELLERS_OPTION;
    public static char SETTLMNTTYP_T_PLUS_5;
    public static char SETTLMNTTYP_BROKEN_DATE;
    public static char SETTLMNTTYP_FX_SPOT_NEXT;

    // alloc trans type
    public static char ALLOCTRANSTYPE_NEW;
    public static char ALLOCTRANSTYPE_REPLACE;
    public static char ALLOCTRANSTYPE_CANCEL;
    public static char ALLOCTRANSTYPE_PRELIMINARY;
    public static char ALLOCTRANSTYPE_CALCULATED;
    public static char ALLOCTRANSTYPE_CALCULATED_WITHOUT_PRELIMINARY;

    // open close
    public static char OPENCLOSE_OPEN;
    public static char OPENCLOSE_CLOSE;

    // processing code
    public static char PROCESSCODE_REGULAR;
    public static char PROCESSCODE_SOFT_DOLLAR;
    public static char PROCESSCODE_STEP_IN;
    public static char PROCESSCODE_STEP_OUT;
    public static char PROCESSCODE_SOFT_DOLLAR_STEP_IN;
    public static char PROCESSCODE_SOFT_DOLLAR_STEP_OUT;
    public static char PROCESSCODE_PLAN_SPONSOR;

    // alloc status
    public static int ALLOCSTATUS_UNACKNOWLEDGED;
    public static int ALLOCSTATUS_ACCEPTED;
    public static int ALLOCSTATUS_REJECTED;
    public static int ALLOCSTATUS_PARTIAL_ACCEPT;
    public static int ALLOCSTATUS_RECEIVED;
    public static int ALLOCSTATUS_REPLACED;
    public static int ALLOCSTATUS_CANCELED;
    public static int ALLOCSTATUS_CLOSED;

    // alloc reject code
    public static int ALLOCREJCODE_UNKNOWN_ACCOUNT;
    public static int ALLOCREJCODE_INCORRECT_QUANTITY;
    public static int ALLOCREJCODE_INCORRECT_AVERAGE_PRICE;
    public static int ALLOCREJCODE_UNKNOWN_EXECUTING_BROKER;
    public static int ALLOCREJCODE_COMMISSION_DIFFERENCE;
    public static int ALLOCREJCODE_UNKNOWN_ORDER_ID;
    public static int ALLOCREJCODE_UNKOWN_LIST_ID;
    public static int ALLOCREJCODE_OTHER;

    // email type
    public static char EMAILTYPE_NEW;
    public static char EMAILTYPE_REPLY;
    public static char EMAILTYPE_ADMIN_REPLY;

    // poss resend
    public static char POSSRESEND_YES;
    public static char POSSRESEND_NO;

    // encrypt method
    public static int ENCRYPTMETHOD_NONE_OR_OTHER;
    public static int ENCRYPTMETHOD_PKCS;
    public static int ENCRYPTMETHOD_DES;
    public static int ENCRYPTMETHOD_PKCS_DES;
    public static int ENCRYPTMETHOD_PGP_DES;
    public static int ENCRYPTMETHOD_PGP_DES_MD5;
    public static int ENCRYPTMETHOD_PEM_DES_MD5;

    // cxl rej reason
    public static int CXLREJREASON_TOO_LATE_TO_CANCEL;
    public static int CXLREJREASON_UNKNOWN_ORDER;
    public static int CXLREJREASON_BROKER_OPTION;
    public static int CXLREJREASON_ORDER_ALREADY_IN_PENDING_CANCEL_REPLACE_STATUS;
    public static int CXLREJREASON_UNABLE_TO_PROCESS_ORDER_MASS_CANCEL_REQUEST;
    public static int CXLREJREASON_ORIGORDMODTIME_DID_NOT_MATCH_LAST_TRANSACTTIME;
    public static int CXLREJREASON_DUPLICATE_CLORDID_RECEIVED;
    public static int CXLREJREASON_OTHER;
    public static int CXLREJREASON_INVALID_PRICE_INCRIMENT;

    // ord rej reason
    public static int ORDREJREASON_BROKER_OPTION;
    public static int ORDREJREASON_UNKNOWN_SYMBOL;
    public static int ORDREJREASON_EXCHANGE_CLOSED;
    public static int ORDREJREASON_ORDER_EXCEEDS_LIMIT;
    public static int ORDREJREASON_TOO_LATE_TO_ENTER;
    public static int ORDREJREASON_UNKNOWN_ORDER;
    public static int ORDREJREASON_DUPLICATE_ORDER;
    public static int ORDREJREASON_STALE_ORDER;

    // ioi qualifier
    public static char IOIQUALIFIER_CROSSING_OPPORTUNITY;
    public static char IOIQUALIFIER_AT_THE_OPEN;
    public static char IOIQUALIFIER_MORE_BEHIND;
    public static char IOIQUALIFIER_TAKING_POSITION;
    public static char IOIQUALIFIER_VERSUS;
    public static char IOIQUALIFIER_AT_THE_MARKET;
    public static char IOIQUALIFIER_AT_THE_CLOSE;
    public static char IOIQUALIFIER_PORTFOLIO_SHOWN;
    public static char IOIQUALIFIER_IN_TOUCH_WITH;
    public static char IOIQUALIFIER_INDICATION_WORKING_AWAY;
    public static char IOIQUALIFIER_ALL_OR_NONE;
    public static char IOIQUALIFIER_LIMIT;
    public static char IOIQUALIFIER_THROUGH_THE_DAY;
    public static char IOIQUALIFIER_AT_THE_MIDPOINT;


    /**
     * Only the upper bound of the cached range changes here; fieldTagCache is not touched. Tags
     * above the array's last index get a new Integer even when the bound is raised past it.
     * Lowering the bound only sends more tags down the new Integer path.
     */
    public static void setMaxTag(int value) {
        integerCacheSize = value;
    }

    /**
     * Maps a numeric field tag to an Integer key, reusing cached instances for tags 0 through
     * integerCacheSize that lie within fieldTagCache. Being static and final, this method cannot
     * be hidden by a subclass.
     */
    public final static Integer getFieldTagKey(int key) {
        // Both bounds are inclusive, so the in-range path indexes fieldTagCache from 0 through
        // integerCacheSize. With the default of 1444 that is 1445 slots. A negative key, one above
        // the bound, or one past the end of the array skips the array entirely.
        if (key < 0 || key > integerCacheSize || key >= fieldTagCache.length)
            return new Integer(key);
        // Every in-range call for the same tag returns the same array element, so callers may get
        // one shared key object per tag. Whatever the array holds at that index is returned as is.
        return fieldTagCache[key];
    }

    // Boxed Integer instances for the values 0..integerCacheSize, filled in the static initializer
    static
    {
        fieldTagCache = new Integer[integerCacheSize + 1];
        for (int i = fieldTagCache.length - 1; i >= 0; --i)
        {
            fieldTagCache[i] = new Integer(i);
        }

        EXECINST_TRY_TO_SCALE = '8';
        EXECINST_STAY_ON_BIDSIDE = '9';
        EXECINST_STAY_ON_OFFERSIDE = '0';
        EXECINST_NO_CROSS = 'A';
        EXECINST_OK_TO_CROSS = 'B';
        EXECINST_CALL_FIRST = 'C';
        EXECINST_PERCENT_OF_VOLMUME = 'D';
        EXECINST_DO_NOT_INCREASE = 'E';
        EXECINST_DO_NOT_REDUCE = 'F';
        EXECINST_ALL_OR_NONE = 'G';
        EXECINST_INSTITUTIONS_ONLY = 'I';
        EXECINST_LAST_PEG = 'L';
        EXECINST_MIDPRICE_PEG = 'M';
        EXECINST_NON_NEGOTIABLE = 'N';
        EXECINST_OPENING_PEG = 'O';
        EXECINST_MARKET_PEG = 'P';
        EXECINST_PRIMARY_PEG = 'R';
        EXECINST_SUSPEND = 'S';
        EXECINST_CUSTOMER_DISPLAY_INSTRUCTION = 'U';
        EXECINST_NETTING = 'V';
        EXECINST_FIXED_PEG = 'T';
        EXECINST_PEG_TO_VWAP = 'W';
        EXECINST_REINSTATE_ON_SYSTEM_FAILURE = 'H';
        EXECINST_REINSTATE_ON_TRADING_HALT = 'J';
        EXECINST_CANCEL_ON_TRADING_HALT = 'K';
        EXECINST_CANCEL_ON_SYSTEM_FAILURE = 'Q';
        EXECINST_TRADE_ALONG = 'X';
        EXECINST_TRY_TO_STOP = 'Y';
        EXECINST_CANCEL_IF_NOT_BEST = 'Z';
        EXECINST_TRAILING_STOP_PEG = 'a';
        EXECINST_STRICT_LIMIT = 'b';
        EXECINST_IGNORE_PRICE_VALIDITY_CHECKS = 'c';
        EXECINST_PEG_TO_LIMIT_PRICE = 'd';
        EXECINST_WORK_TO_TARGET_STRATEGY = 'e';
        EXECTRANSTYPE_NEW = '0';
        EXECTRANSTYPE_CANCEL = '1';
        EXECTRANSTYPE_CORRECT = '2';
        EXECTRANSTYPE_STATUS = '3';
        HANDLINST_AUTOMATED_EXECUTION_ORDER_PRIVATE_NO_BROKER_INTERVENTION = '1';
        HANDLINST_AUTOMATED_EXECUTION_ORDER_PUBLIC_BROKER_INTERVENTION_OK = '2';
        HANDLINST_MANUAL_ORDER_BEST_EXECUTION = '3';
        IDSOURCE_CUSIP = '1';
        IDSOURCE_SEDOL = '2';
        IDSOURCE_QUIK = '3';
        IDSOURCE_ISIN_NUMBER = '4';
        IDSOURCE_RIC_CODE = '5';
        IDSOURCE_ISO_CURRENCY_CODE = '6';
        IDSOURCE_ISO_COUNTRY_CODE = '7';
        IDSOURCE_EXCHANGE_SYMBOL = '8';
        IDSOURCE_CTA_SYMBOL = '9';
        IDSOURCE_BLOOMBERG_SYMBOL = 'A';
        IDSOURCE_WERTPAPIER = 'B';
        IDSOURCE_DUTCH = 'C';
        IDSOURCE_VALOREN = 'D';
        IDSOURCE_SICOVAM = 'E';
        IDSOURCE_BELGIAN = 'F';
        IDSOURCE_COMMON = 'G';
        IDSOURCE_CLEARING_HOUSE = 'H';
        IDSOURCE_ISDA_FPML = 'I';
        IDSOURCE_OPTIONS_PRICE_REPORTING_AUTHORITY = 'J';
        IOIOTHSVC_AUTEX = 'A';
        IOIOTHSVC_BRIDGE = 'B';
        IOIQLTYIND_LOW = 'L';
        IOIQLTYIND_MEDIUM = 'M';
        IOIQLTYIND_HIGH = 'H';
        IOISHARES_SMALL = 'S';
        IOISHARES_MEDIUM = 'M';
        IOISHARES_LARGE = 'L';
        IOITRANSTYPE_NEW = 'N';
        IOITRANSTYPE_CANCEL = 'C';
        IOITRANSTYPE_REPLACE = 'R';
        LASTCAPACITY_AGENT = '1';
        LASTCAPACITY_CROSS_AS_AGENT = '2';
        LASTCAPACITY_CROSS_AS_PRINCIPAL = '3';
        LASTCAPACITY_PRINCIPAL = '4';
        MSGTYPE_HEARTBEAT = msgHeartbeat;
        MSGTYPE_TEST_REQUEST = msgTestRequest;
        MSGTYPE_RESEND_REQUEST = msgResendRequest;
        MSGTYPE_REJECT = msgReject;
        MSGTYPE_SEQUENCE_RESET = msgSequenceReset;
        MSGTYPE_LOGOUT = msgLogout;
        MSGTYPE_INDICATION_OF_INTEREST = msgIndicationOfInterest;
        MSGTYPE_ADVERTISEMENT = msgAdvertisements;
        MSGTYPE_EXECUTION_REPORT = msgExecutionReport;
        MSGTYPE_ORDER_CANCEL_REJECT = msgOrderCancelReject;
        MSGTYPE_LOGON = msgLogon;
        MSGTYPE_NEWS = msgNews;
        MSGTYPE_EMAIL = msgEmail;
        MSGTYPE_ORDER_SINGLE = msgOrderSingle;
        MSGTYPE_ORDER_LIST = msgNewOrderList;
        MSGTYPE_ORDER_CANCEL_REQUEST = msgOrderCancelRequest;
        MSGTYPE_ORDER_CANCEL_REPLACE_REQUEST = msgOrderCancelReplaceRequest;
        MSGTYPE_ORDER_STATUS_REQUEST = msgOrderStatusRequest;
        MSGTYPE_ALLOCATION = msgAllocation;
        MSGTYPE_LIST_CANCEL_REQUEST = msgListCancelRequest;
        MSGTYPE_LIST_EXECUTE = msgListExecute;
        MSGTYPE_LIST_STATUS_REQUEST = msgListStatusRequest;
        MSGTYPE_LIST_STATUS = msgListStatus;
        MSGTYPE_ALLOCATION_ACK = msgAllocationAck;
        MSGTYPE_DONT_KNOW_TRADE = msgDontKnowTrade;
        MSGTYPE_QUOTE_REQUEST = msgQuoteRequest;
        MSGTYPE_QUOTE = msgQuote;
        MSGTYPE_SETTLEMENT_INSTRUCTIONS = msgSettlementInstructions;
        MSGTYPE_BOOK_REQUEST = msgBookRequest;
        MSGTYPE_BOOK_FULL = msgBookFull;
        MSGTYPE_BOOK_INCREMENTAL = msgBookIncremental;
        MSGTYPE_BOOK_REQUESTREJECT = msgBookRequestReject;
        MSGTYPE_DERIVATIVE_SECURITY_LIST = msgDerivativeSecurityList;
        MSGTYPE_NEW_ORDER_MULTILEG = msgNewOrderMultileg;
        MSGTYPE_MULTILEG_ORDER_CANCEL_REPLACE_REQUEST = msgMultilegOrderCancelReplaceRequest;
        MSGTYPE_TRADE_CAPTURE_REPORT_REQUEST = msgTradeCaptureReportRequest;
        MSGTYPE_TRADE_CAPTURE_REPORT = msgTradeCaptureReport;
        MSGTYPE_ORDER_MASS_STATUS_REQUEST = msgOrderMassStatusRequest;
        MSGTYPE_QUOTE_REQUEST_REJECT = msgQuoteRequestReject;
        MSGTYPE_RFQ_REQUEST = msgRFQRequest;
        MSGTYPE_QUOTE_STATUS_REPORT = msgQuoteStatusReport;
        MSGTYPE_QUOTE_RESPONSE = msgQuoteResponse;
        MSGTYPE_CONFIRMATION = msgConfirmation;
        MSGTYPE_POSITION_MAINTENANCE_REQUEST = msgPositionMaintenanceRequest;
        MSGTYPE_POSITION_MAINTENANCE_REPORT = msgPositionMaintenanceReport;
        MSGTYPE_REQUEST_FOR_POSITIONS = msgRequestForPositions;
        MSGTYPE_REQUEST_FOR_POSITIONS_ACK = msgRequestforPositionsAck;
        MSGTYPE_POSITION_REPORT = msgPositionReport;
        MSGTYPE_TRADE_CAPTURE_REPORT_REQUEST_ACK = msgTradeCaptureReportRequestAck;
        MSGTYPE_TRADE_CAPTURE_REPORT_ACK = msgTradeCaptureReportAck;
        MSGTYPE_ALLOCATION_REPORT = msgAllocationReport;
        MSGTYPE_ALLOCATION_REPORT_ACK = msgAllocationReportAck;
        MSGTYPE_CONFIRMATION_ACK = msgConfirmationAck;
        MSGTYPE_SETTLEMENT_INSTRUCTION_REQUEST = msgSettlementInstructionRequest;
        MSGTYPE_ASSIGNMENT_REPORT = msgAssignmentReport;
        MSGTYPE_COLLATERAL_REQUEST = msgCollateralRequest;
        MSGTYPE_COLLATERAL_ASSIGNMENT = msgCollateralAssignment;
        MSGTYPE_COLLATERAL_RESPONSE = msgCollateralResponse;
        MSGTYPE_NEWS = msgNews;
        MSGTYPE_COLLATERAL_REPORT = msgCollateralReport;
        MSGTYPE_COLLATERAL_INQUIRY = msgCollateralInquiry;
        MSGTYPE_NETWORK_STATUS_REQUEST = msgNetworkStatusRequest;
        MSGTYPE_NETWORK_STATUS_RESPONSE = msgNetworkStatusResponse;
        MSGTYPE_USER_REQUEST = msgUserRequest;
        MSGTYPE_USER_RESPONSE = msgUserResponse;
        MSGTYPE_COLLATERAL_INQUIRY_ACK = msgCollateralInquiryAck;
        MSGTYPE_CONFIRMATION_REQUEST = msgConfirmationRequest;
        MSGTYPE_NEW_ORDER_SINGLE = msgNewOrderSingle;
        MSGTYPE_NEW_ORDER_LIST = msgNewOrderList;
        MSGTYPE_MARKET_DATA_REQUEST = msgMarketDataRequest;
        MSGTYPE_MARKET_DATA_SNAPSHOT_FULL_REFRESH = msgMarketDataSnapshotFullRefresh;
        MSGTYPE_MARKET_DATA_INCREMENTAL_REFRESH = msgMarketDataIncrementalRefresh;
        MSGTYPE_MARKET_DATA_REQUEST_REJECT = msgMarketDataRequestReject;
        MSGTYPE_QUOTE_CANCEL = msgQuoteCancel;
        MSGTYPE_QUOTE_STATUS_REQUEST = msgQuoteStatusRequest;
        MSGTYPE_MASS_QUOTE_ACKNOWLEDGEMENT = msgMassQuoteAcknowledgement;
        MSGTYPE_SECURITY_DEFINITION_REQUEST = msgSecurityDefinitionRequest;
        MSGTYPE_SECURITY_DEFINITION = msgSecurityDefinition;
        MSGTYPE_SECURITY_STATUS_REQUEST = msgSecurityStatusRequest;
        MSGTYPE_SECURITY_STATUS = msgSecurityStatus;
        MSGTYPE_TRADING_SESSION_STATUS_REQUEST = msgTradingSessionStatusRequest;
        MSGTYPE_TRADING_SESSION_STATUS = msgTradingSessionStatus;
        MSGTYPE_MASS_QUOTE = msgMassQuote;
        MSGTYPE_BUSINESS_MESSAGE_REJECT = msgBusinessMessageReject;
        MSGTYPE_BID_REQUEST = msgBidRequest;
        MSGTYPE_BID_RESPONSE = msgBidResponse;
        MSGTYPE_LIST_STRIKE_PRICE = msgListStrikePrice;
        MSGTYPE_REGISTRATION_INSTRUCTIONS = msgRegistrationInstructions;
        MSGTYPE_REGISTRATION_INSTRUCTIONS_RESPONSE = msgRegistrationInstructionsResponse;
        MSGTYPE_ORDER_MASS_CANCEL_REQUEST = msgOrderMassCancelRequest;
        MSGTYPE_ORDER_MASS_CANCEL_REPORT = msgOrderMassCancelReport;
        MSGTYPE_NEW_ORDER_CROSS = msgNewOrderCross;
        MSGTYPE_CROSS_ORDER_CANCEL_REPLACE_REQUEST = msgCrossOrderCancelReplaceRequest;
        MSGTYPE_CROSS_ORDER_CANCEL_REQUEST = msgCrossOrderCancelRequest;
        MSGTYPE_SECURITY_TYPE_REQUEST = msgSecurityTypeRequest;
        MSGTYPE_SECURITY_TYPES = msgSecurityTypes;
        MSGTYPE_SECURITY_LIST_REQUEST = msgSecurityListRequest;
        MSGTYPE_SECURITY_LIST = msgSecurityList;
        MSGTYPE_DERIVATIVE_SECURITY_LIST_REQUEST = msgDerivativeSecurityListRequest;
        ORDSTATUS_NEW = '0';
        ORDSTATUS_PARTIALLY_FILLED = '1';
        ORDSTATUS_FILLED = '2';
        ORDSTATUS_DONE_FOR_DAY = '3';
        ORDSTATUS_CANCELED = '4';
        ORDSTATUS_REPLACED = '5';
        ORDSTATUS_PENDING_CANCEL_REPLACE = '6';
        ORDSTATUS_PENDING_CANCEL = ORDSTATUS_PENDING_CANCEL_REPLACE;
        ORDSTATUS_STOPPED = '7';
        ORDSTATUS_REJECTED = '8';
        ORDSTATUS_SUSPENDED = '9';
        ORDSTATUS_PENDING_NEW = 'A';
        ORDSTATUS_CALCULATED = 'B';
        ORDSTATUS_EXPIRED = 'C';
        ORDSTATUS_ACCEPTED_FOR_BIDDING = 'D';
        ORDSTATUS_PENDING_REPLACE = 'E';
        ORDSTATUS_UNACKNOWLEDGED = ORDSTATUS_PENDING_NEW;
        ORDSTATUS_RESTATED = 'D';
        ORDTYPE_MARKET = '1';
        ORDTYPE_LIMIT = '2';
        ORDTYPE_STOP = '3';
        ORDTYPE_STOP_LIMIT = '4';
        ORDTYPE_MARKET_ON_CLOSE = '5';
        ORDTYPE_WITH_OR_WITHOUT = '6';
        ORDTYPE_LIMIT_OR_BETTER = '7';
        ORDTYPE_LIMIT_WITH_OR_WITHOUT = '8';
        ORDTYPE_ON_BASIS = '9';
        ORDTYPE_ON_CLOSE = 'A';
        ORDTYPE_LIMIT_ON_CLOSE = 'B';
        ORDTYPE_FOREX_MARKET = 'C';
        ORDTYPE_PREVIOUSLY_QUOTED = 'D';
        ORDTYPE_PREVIOUSLY_INDICATED = 'E';
        ORDTYPE_FOREX_LIMIT = 'F';
        ORDTYPE_FOREX_SWAP = 'G';
        ORDTYPE_FOREX_PREVIOUSLY_QUOTED = 'H';
        ORDTYPE_FUNARI = 'I';
        ORDTYPE_MARKET_IF_TOUCHED = 'J';
        ORDTYPE_MARKET_WITH_LEFTOVER = 'K';
        ORDTYPE_PREVIOUS_FUND_VALIDATION_POINT = 'L';
        ORDTYPE_NEXT_FUND_VALIDATION_POINT = 'M';
        ORDTYPE_PEGGED = 'P';
        POSSDUPFLAG_POSSIBLE_DUPLICATE = 'Y';
        POSSDUPFLAG_ORIGINAL_TRANSMISSION = 'N';
        RULE80A_AGENCY_SINGLE_ORDER = 'A';
        RULE80A_SHORT_EXEMPT_TRANSACTION_A = 'B';
        RULE80A_PROGRAM_ORDER_NON_INDEX_ARB_FOR_MEMBER_FIRM = 'C';
        RULE80A_PROGRAM_ORDER_INDEX_ARB_FOR_MEMBER_FIRM = 'D';
        RULE80A_REGISTERED_EQUITY_MARKET_MAKER_TRADES = 'E';
        RULE80A_SHORT_EXEMPT_TRANSACTION_W = 'F';
        RULE80A_SHORT_EXEMPT_TRANSACTION_I = 'H';
        RULE80A_INDIVIDUAL_INVESTOR_SINGLE_ORDER = 'I';
        RULE80A_PROGRAM_ORDER_INDEX_ARB_FOR_INDIVIDUAL_CUSTOMER = 'J';
        RULE80A_PROGRAM_ORDER_NON_INDEX_ARB_FOR_INDIVIDUAL_CUSTOMER = 'K';
        RULE80A_SHORT_EXEMPT_TRANSACTION_PO = 'L';
        RULE80A_PROGRAM_ORDER_INDEX_ARB_FOR_OTHER_MEMBER = 'M';
        RULE80A_PROGRAM_ORDER_NON_INDEX_ARB_FOR_OTHER_MEMBER = 'N';
        RULE80A_COMPETING_DEALER_TRADES_O = 'O';
        RULE80A_PRINCIPAL = 'P';
        RULE80A_COMPETING_DEALER_TRADES_R = 'R';
        RULE80A_SPECIALIST_TRADES = 'S';
        RULE80A_COMPETING_DEALER_TRADES_T = 'T';
        RULE80A_PROGRAM_ORDER_INDEX_ARB_FOR_OTHER_AGENCY = 'U';
        RULE80A_ALL_OTHER_ORDERS_AS_AGENT_FOR_OTHER_MEMBER = 'W';
        RULE80A_SHORT_EXEMPT_TRANSACTION_WT = 'X';
        RULE80A_PROGRAM_ORDER_NON_INDEX_ARB_FOR_OTHER_AGENCY = 'Y';
        RULE80A_SHORT_EXEMPT_TRANSACTION_AR = 'Z';
        TIMEINFORCE_DAY = '0';
        TIMEINFORCE_GOOD_TILL_CANCEL = '1';
        TIMEINFORCE_AT_THE_OPENING = '2';
        TIMEINFORCE_IMMEDIATE_OR_CANCEL = '3';
        TIMEINFORCE_FILL_OR_KILL = '4';
        TIMEINFORCE_GOOD_TILL_CROSSING = '5';
        TIMEINFORCE_GOOD_TILL_DATE = '6';
        URGENCY_NORMAL = '0';
        URGENCY_FLASH = '1';
        URGENCY_BACKGROUND = '2';
        SETTLMNTTYP_REGULAR = '0';
        SETTLMNTTYP_CASH = '1';
        SETTLMNTTYP_NEXT_DAY = '2';
        SETTLMNTTYP_T_PLUS_2 = '3';
        SETTLMNTTYP_T_PLUS_3 = '4';
        SETTLMNTTYP_T_PLUS_4 = '5';
        SETTLMNTTYP_FUTURE = '6';
        SETTLMNTTYP_WHEN_ISSUED = '7';
        SETTLMNTTYP_SELLERS_OPTION = '8';
        SETTLMNTTYP_T_PLUS_5 = '9';
        SETTLMNTTYP_BROKEN_DATE = 'B';
        SETTLMNTTYP_FX_SPOT_NEXT = 'C';
        ALLOCTRANSTYPE_NEW = '0';
        ALLOCTRANSTYPE_REPLACE = '1';
        ALLOCTRANSTYPE_CANCEL = '2';
        ALLOCTRANSTYPE_PRELIMINARY = '3';
        ALLOCTRANSTYPE_CALCULATED = '4';
        ALLOCTRANSTYPE_CALCULATED_WITHOUT_PRELIMINARY = '5';
        OPENCLOSE_OPEN = 'O';
        OPENCLOSE_CLOSE = 'C';
        PROCESSCODE_REGULAR = '0';
        PROCESSCODE_SOFT_DOLLAR = '1';
        PROCESSCODE_STEP_IN = '2';
        PROCESSCODE_STEP_OUT = '3';
        PROCESSCODE_SOFT_DOLLAR_STEP_IN = '4';
        PROCESSCODE_SOFT_DOLLAR_STEP_OUT = '5';
        PROCESSCODE_PLAN_SPONSOR = '6';
        ALLOCSTATUS_UNACKNOWLEDGED = 9;
        ALLOCSTATUS_ACCEPTED = 0;
        ALLOCSTATUS_REJECTED = 1;
        ALLOCSTATUS_PARTIAL_ACCEPT = 2;
        ALLOCSTATUS_RECEIVED = 3;
        ALLOCSTATUS_REPLACED = 4;
        ALLOCSTATUS_CANCELED = 5;
        ALLOCSTATUS_CLOSED = 6;
        ALLOCREJCODE_UNKNOWN_ACCOUNT = 0;
        ALLOCREJCODE_INCORRECT_QUANTITY = 1;
        ALLOCREJCODE_INCORRECT_AVERAGE_PRICE = 2;
        ALLOCREJCODE_UNKNOWN_EXECUTING_BROKER = 3;
        ALLOCREJCODE_COMMISSION_DIFFERENCE = 4;
        ALLOCREJCODE_UNKNOWN_ORDER_ID = 5;
        ALLOCREJCODE_UNKOWN_LIST_ID = 6;
        ALLOCREJCODE_OTHER = 7;
        EMAILTYPE_NEW = '0';
        EMAILTYPE_REPLY = '1';
        EMAILTYPE_ADMIN_REPLY = '2';
        POSSRESEND_YES = 'Y';
        POSSRESEND_NO = 'N';
        ENCRYPTMETHOD_NONE_OR_OTHER = 0;
        ENCRYPTMETHOD_PKCS = 1;
        ENCRYPTMETHOD_DES = 2;
        ENCRYPTMETHOD_PKCS_DES = 3;
        ENCRYPTMETHOD_PGP_DES = 4;
        ENCRYPTMETHOD_PGP_DES_MD5 = 5;
        ENCRYPTMETHOD_PEM_DES_MD5 = 6;
        CXLREJREASON_TOO_LATE_TO_CANCEL = 0;
        CXLREJREASON_UNKNOWN_ORDER = 1;
        CXLREJREASON_BROKER_OPTION = 2;
        CXLREJREASON_ORDER_ALREADY_IN_PENDING_CANCEL_REPLACE_STATUS = 3;
        CXLREJREASON_UNABLE_TO_PROCESS_ORDER_MASS_CANCEL_REQUEST = 4;
        CXLREJREASON_ORIGORDMODTIME_DID_NOT_MATCH_LAST_TRANSACTTIME = 5;
        CXLREJREASON_DUPLICATE_CLORDID_RECEIVED = 6;
        CXLREJREASON_OTHER = 99;
        CXLREJREASON_INVALID_PRICE_INCRIMENT = 18;
        ORDREJREASON_BROKER_OPTION = 0;
        ORDREJREASON_UNKNOWN_SYMBOL = 1;
        ORDREJREASON_EXCHANGE_CLOSED = 2;
        ORDREJREASON_ORDER_EXCEEDS_LIMIT = 3;
        ORDREJREASON_TOO_LATE_TO_ENTER = 4;
        ORDREJREASON_UNKNOWN_ORDER = 5;
        ORDREJREASON_DUPLICATE_ORDER = 6;
        ORDREJREASON_STALE_ORDER = 8;
        IOIQUALIFIER_CROSSING_OPPORTUNITY = 'X';
        IOIQUALIFIER_AT_THE_OPEN = 'O';
        IOIQUALIFIER_MORE_BEHIND = 'M';
        IOIQUALIFIER_TAKING_POSITION = 'P';
        IOIQUALIFIER_VERSUS = 'V';
        IOIQUALIFIER_AT_THE_MARKET = 'Q';
        IOIQUALIFIER_AT_THE_CLOSE = 'C';
        IOIQUALIFIER_PORTFOLIO_SHOWN = 'S';
        IOIQUALIFIER_IN_TOUCH_WITH = 'I';
        IOIQUALIFIER_INDICATION_WORKING_AWAY = 'W';
        IOIQUALIFIER_ALL_OR_NONE = 'A';
        IOIQUALIFIER_LIMIT = 'L';
        IOIQUALIFIER_THROUGH_THE_DAY = 'T';
        IOIQUALIFIER_AT_THE_MIDPOINT = 'Y';
        IOIQUALIFIER_PREOPEN = 'Z';
        REPORTTOEXCH_PARTY_RECEIVING_MESSAGE_REPORT_TRADE = 'Y';
        REPORTTOEXCH_PARTY_SENDING_MESSAGE_WILL_REPORT_TRADE = 'N';
        LOCATEREQD_BROKER_RESPONSIBLE_FOR_LOCATING_THE_STOCK = 'Y';
        LOCATEREQD_BROKER_IS_NOT_REQUIRED_TO_LOCATE = 'N';
        FOREXREQ_EXECUTE_FOREX_AFTER_SECURITY_TRADE = 'Y';
        FOREXREQ_DO_NOT_EXECUTE_FOREX_AFTER_SECURITY_TRADE = 'N';
        GAPFILLFLAG_GAP_FILL_MESSAGE_MSGSEQNUM_VALID = 'Y';        // Y = gap fill message, MsgSeqNum field valid
        GAPFILLFLAG_SEQUENCE_RESET_IGNORE_MSGSEQNUM = 'N';         // N = Sequence Reset, ignore MsgSeqNum field
        CXLTYPE_PARTIAL = 'P';
        CXLTYPE_FULL = 'F';
        DKREASON_UNKNOWN_SYMBOL = 'A';
        DKREASON_WRONG_SIDE = 'B';
        DKREASON_QUANTITY_EXCEEDS_ORDER = 'C';
        DKREASON_NO_MATCHING_ORDER = 'D';
        DKREASON_PRICE_EXCEEDS_LIMIT = 'E';
        DKREASON_OTHER = 'Z';
        IOINATURALFLAG_NATURAL = 'Y';
        IOINATURALFLAG_NOT_NATURAL = 'N';
        MISCFEETYPE_REGULATORY = '1';
        MISCFEETYPE_TAX = '2';
        MISCFEETYPE_LOCAL_COMMISSION = '3';
        MISCFEETYPE_EXCHANGE_FEES = '4';
        MISCFEETYPE_STAMP = '5';
        MISCFEETYPE_LEVY = '6';
        MISCFEETYPE_OTHER = '7';
        MISCFEETYPE_MARKUP = '8';
        RESETSEQNUMFLAG_YES = 'Y';
        RESETSEQNUMFLAG_NO = 'N';
        EXECTYPE_TRADE = 'F';                                      // Trade (partial fill or fill)
        EXECTYPE_TRADE_CORRECT = 'G';
        EXECTYPE_TRADE_CANCEL = 'H';
        EXECTYPE_ORDER_STATUS = 'I';
        SETTLCURRFXRATECALC_MULTIPLY = 'M';
        SETTLCURRFXRATECALC_DIVIDE = 'D';
        SETTLINSTMODE_DEFAULT = '0';
        SETTLINSTMODE_STANDING_INSTRUCTIONS_PROVIDED = '1';
        SETTLINSTMODE_SPECIFIC_ALLOCATION_ACCOUNT_OVERRIDING = '2';
        SETTLINSTMODE_SPECIFIC_ALLOCATION_ACCOUNT_STANDING = '3';
        SETTLINSTTRANSTYPE_NEW = 'N';
        SETTLINSTTRANSTYPE_CANCEL = 'C';
        SETTLINSTTRANSTYPE_REPLACE = 'R';
        SETTLINSTSOURCE_BROKER_INSTRUCTIONS = '1';
        SETTLINSTSOURCE_INSTITUTION_INSTRUCTIONS = '2';
        SETTLLOCATION_CEDEL = "CED";
        SETTLLOCATION_DEPOSITORY_TRUST_COMPANY = "DTC";
        SETTLLOCATION_EUROCLEAR = "EUR";
        SETTLLOCATION_FEDERAL_BOOK_ENTRY = "FED";
        SETTLLOCATION_PHYSICAL = "PNY";
        SETTLLOCATION_PARTICIPANT_TRUST_COMPANY = "PTC";
        SECURITYTYPE_BANKERS_ACCEPTANCE = "BA";
        SECURITYTYPE_CONVERTIBLE_BOND = "CB";
        SECURITYTYPE_CERTIFICATE_OF_DEPOSIT = "CD";
        SECURITYTYPE_COLLATERALIZE_MORTGAGE_OBLIGATION = "CMO";
        SECURITYTYPE_CORPORATE_BOND = "CORP";
        SECURITYTYPE_COMMERCIAL_PAPER = "CP";
        SECURITYTYPE_CORPORATE_PRIVATE_PLACEMENT = "CPP";
        SECURITYTYPE_COMMON_STOCK = "CS";
        SECURITYTYPE_FEDERAL_HOUSING_AUTHORITY = "FHA";
        SECURITYTYPE_FEDERAL_HOME_LOAN = "FHL";
        SECURITYTYPE_FEDERAL_NATIONAL_MORTGAGE_ASSOCIATION = "FN";
        SECURITYTYPE_FOREIGN_EXCHANGE_CONTRACT = "FOR";
        SECURITYTYPE_FUTURE = "FUT";
        SECURITYTYPE_GOVERNMENT_NATIONAL_MORTGAGE_ASSOCIATION = "GN";
        SECURITYTYPE_TREASURIES_AGENCY_DEBENTURE = "GOVT";
        SECURITYTYPE_MORTGAGE_IOETTE = "IET";
        SECURITYTYPE_MUTUAL_FUND = "MF";
        SECURITYTYPE_MORTGAGE_INTEREST_ONLY = "MIO";
        SECURITYTYPE_MORTGAGE_PRINCIPLE_ONLY = "MPO";
        SECURITYTYPE_MORTGAGE_PRIVATE_PLACEMENT = "MPP";
        SECURITYTYPE_MISCELLANEOUS_PASS_THRU = "MPT";
        SECURITYTYPE_MUNICIPAL_BOND = "MUNI";
        SECURITYTYPE_NO_ISITC_SECURITY_TYPE = "NONE";
        SECURITYTYPE_OPTION = "OPT";
        SECURITYTYPE_PREFERRED_STOCK = "PS";
        SECURITYTYPE_REPURCHASE_AGREEMENT = "RP";
        SECURITYTYPE_REVERSE_REPURCHASE_AGREEMENT = "RVRP";
        SECURITYTYPE_STUDENT_LOAN_MARKETING_ASSOCIATION = "SL";
        SECURITYTYPE_TIME_DEPOSIT = "TD";
        SECURITYTYPE_US_TREASURY_BILL = "USTB";
        SECURITYTYPE_WARRANT = "WAR";
        SECURITYTYPE_US_TREASURY_RECEIPTS = "ZOO";
        SECURITYTYPE_CONVERTIBLE_BOND = "CB";
        SECURITYTYPE_MULTI_LEG = "MLEG";
        SECURITYTYPE_FX_SPOT = "FXSPOT";           // FX Spot
        SECURITYTYPE_FX_FORWARD = "FXFWD";         // FX Forward
        SECURITYTYPE_FX_NDF = "FXNDF";             // FX NDF
        SECURITYTYPE_FX_SWAP = "FXSWAP";           // FX Swap
        STANDINSTDBTYPE_OTHER = 0;
        STANDINSTDBTYPE_DTC_SID = 1;
        STANDINSTDBTYPE_THOMSON_ALERT = 2;
        STANDINSTDBTYPE_GLOBAL_CUSTODIAN = 3;
        SETTLDELIVERYTYPE_VERSUS_PAYMENT = 0;
        SETTLDELIVERYTYPE_FREE = 1;
        ALLOCLINKTYPE_FX_NETTING = 0;
        ALLOCLINKTYPE_FX_SWAP = 1;
        PUTORCALL_PUT = 0;
        PUTORCALL_CALL = 1;
        COVEREDORUNCOVERED_COVERED = 0;
        COVEREDORUNCOVERED_UNCOVERED = 1;
        CUSTOMERORFIRM_CUSTOMER = 0;
        CUSTOMERORFIRM_FIRM = 1;
        OPTATTRIBUTE_MONEP_LONG_AKA_AMERICAN = 'L';
        OPTATTRIBUTE_MONEP_SHORT_AKA_EUROPEAN = 'S';
        NOTIFYBROKEROFCREDIT_DETAILS_SHOULD_BE_COMMUNICATED = 'Y';
        NOTIFYBROKEROFCREDIT_DETAILS_SHOULD_NOT_BE_COMMUNICATED = 'N';
        ALLOCHANDLINST_MATCH = 1;
        ALLOCHANDLINST_FORWARD = 2;
        ALLOCHANDLINST_FORWARD_AND_MATCH = 3;
        BUSINESSREJREASON_OTHER = 0;
        BUSINESSREJREASON_UNKNOWN_ID = 1;
        BUSINESSREJREASON_UNKNOWN_SECURITY = 2;
        BUSINESSREJREASON_UNSUPPORTED_MESSAGE_TYPE = 3;
        BUSINESSREJREASON_APPLICATION_NOT_AVAILABLE = 4;
        BUSINESSREJREASON_CONDITIONALLY_REQUIRED_FIELD_MISSING = 5;
        DISCRETIONINST_RELATED_TO_DISPLAYED_PRICE = '0';
        DISCRETIONINST_RELATED_TO_MARKET_PRICE = '1';
        DISCRETIONINST_RELATED_TO_PRIMARY_PRICE = '2';
        DISCRETIONINST_RELATED_TO_LOCAL_PRIMARY_PRICE = '3';
        DISCRETIONINST_RELATED_TO_MIDPOINT_PRICE = '4';
        DISCRETIONINST_RELATED_TO_LAST_TRADE_PRICE = '5';
        DISCRETIONINST_RELATED_TO_VWAP = '6';
        CXL_REJ_RESPONSE_TO_CANCEL_REQUEST = '1';
        CXL_REJ_RESPONSE_TO_CANCEL_REPLACE_REQUEST = '2';
        TRADEREPORTTRANSTYPE_NEW43 = 'N';
        TRADEREPORTTRANSTYPE_CANCEL43 = 'C';
        TRADEREPORTTRANSTYPE_REPLACE43 = 'R';
        TRADEREPORTTRANSTYPE_NEW = '0';
        TRADEREPORTTRANSTYPE_CANCEL = '1';
        TRADEREPORTTRANSTYPE_REPLACE = '2';
        TRADEREPORTTRANSTYPE_RELEASE = '3';
        TRADEREPORTTRANSTYPE_REVERSE = '4';
        TRADEREPORTTRANSTYPE_CANCEL_DUE_TO_BACK_OUT_OF_TRADE = '5';
        ORDERCAPACITY_AGENCY = 'A';
        ORDERCAPACITY_INTRABROKER_INTERNAL = 'B';
        ORDERCAPACITY_PROPRIETARY = 'G';
        ORDERCAPACITY_INDIVIDUAL = 'I';
        ORDERCAPACITY_PRINCIPAL = 'P';
        ORDERCAPACITY_RISKLESS_PRINCIPAL = 'R';
        ORDERCAPACITY_AGENT_FOR_OTHER_MEMBER = 'W';
        SHORTSALEREASON_DEALER_SOLD_SHORT = 0;
        SHORTSALEREASON_DEALER_SOLD_SHORT_EXEMPT = 1;
        SHORTSALEREASON_SELLING_CUSTOMER_SOLD_SHORT = 2;
        SHORTSALEREASON_SELLING_CUSTOMER_SOLD_SHORT_EXEMPT = 3;
        SHORTSALEREASON_CONTRA_SIDE_SOLD_SHORT = 4;
        SHORTSALEREASON_CONTRA_SIDE_SOLD_SHORT_EXEMPT = 5;
        TRADEREPORTTYPE_SUBMIT = 0;
        TRADEREPORTTYPE_ALLEGED = 1;
        TRADEREPORTTYPE_ACCEPT = 2;
        TRADEREPORTTYPE_DECLINE = 3;
        TRADEREPORTTYPE_ADDENDUM = 4;
        TRADEREPORTTYPE_NO_WAS = 5;
        TRADEREPORTTYPE_TRADE_REPORT_CANCEL = 6;
        TRADEREPORTTYPE_LOCKED_IN_TRADE_BREAK = 7;
        TRDRPTSTATUS_ACCEPTED = 0;                 // Accepted
        TRDRPTSTATUS_REJECTED = 1;                 // Rejected
        TRDRPTSTATUS_ACCEPTED_WITH_ERRORS = 3;     // Accepted with errors
        STGY_PARAM_TYPE_INT = 1;
        STGY_PARAM_TYPE_LENGTH = 2;
        STGY_PARAM_TYPE_NUMINGROUP = 3;
        STGY_PARAM_TYPE_SEQNUM = 4;
        STGY_PARAM_TYPE_TAGNUM = 5;
        STGY_PARAM_TYPE_FLOAT = 6;
        STGY_PARAM_TYPE_QTY = 7;
        STGY_PARAM_TYPE_PRICE = 8;
        STGY_PARAM_TYPE_PRICE_OFFSET = 9;
        STGY_PARAM_TYPE_AMT = 10;
        STGY_PARAM_TYPE_PERCENTAGE = 11;
        STGY_PARAM_TYPE_CHAR = 12;
        STGY_PARAM_TYPE_BOOLEAN = 13;
        STGY_PARAM_TYPE_STRING = 14;
        STGY_PARAM_TYPE_MULTI_CHAR_VALUE = 15;
        STGY_PARAM_TYPE_CURRENCY = 16;
        STGY_PARAM_TYPE_EXCHANGE = 17;
        STGY_PARAM_TYPE_MONTH_YEAR = 18;
        STGY_PARAM_TYPE_UTCTIMESTAMP = 19;
        STGY_PARAM_TYPE_UTCTIMEONLY = 20;
        STGY_PARAM_TYPE_LOCALMKTDATE = 21;
        STGY_PARAM_TYPE_UTCDATE = 22;
        STGY_PARAM_TYPE_DATA = 23;
        STGY_PARAM_TYPE_MULTI_STRING_VALUE = 24;
        TRADEHANDLINGINSTR_TRADE_CONFIRMATION = '0';
        TRADEHANDLINGINSTR_TWO_PARTY_REPORT = '1';
        TRADEHANDLINGINSTR_ONE_PARTY_REPORT_FOR_MATCHING = '2';
        TRADEHANDLINGINSTR_ONE_PARTY_REPORT_FOR_PASS_THROUGH = '3';
        TRADEHANDLINGINSTR_AUTOMATED_FLOOR_ORDER_ROUTING = '4';
        TRADEHANDLINGINSTR_TWO_PARTY_REPORT_FOR_CLAIM = '5';
        TRADEHANDLINGINSTR_ONE_PARTY_REPORT = '6';
        BOOKREQTYPE_SNAPSHOT = 0;
        BOOKREQTYPE_SNAPSHOT_PLUS_UPDATES = 1;
        BOOKREQTYPE_DISABLE_PREVIOUS_SNAPSHOT_PLUS_UPDATE_REQUEST = 2;
        SUBSCRIPTION_REQUEST_SNAPSHOT = 48;
        SUBSCRIPTION_REQUEST_SNAPSHOT_PLUS_UPDATES = 49;
        SUBSCRIPTION_REQUEST_DISABLE = 50;
        MARKETDEPTH_FULL_BOOK = 0;
        MARKETDEPTH_TOP_OF_BOOK = 1;
        BOOKUPDATETYPE_FULL_REFRESH = 0;
        BOOKUPDATETYPE_INCREMENTAL_REFRESH = 1;
        AGGREGATEBOOK_ONE_BOOK_ENTRY_PER_SIDE_PER_PRICE = 'Y';
        AGGREGATEBOOK_MULTI_BOOK_ENTRY_PER_SIDE_PER_PRICE = 'N';
        QUOTESORTRADES_QUOTES_ONLY = 0;
        QUOTESORTRADES_TRADES_ONLY = 1;
        QUOTESORTRADES_QUOTES_AND_TRADES = 2;
        BOOKENTRYDIRECTION_PLUS_TICK = 0;
        BOOKENTRYDIRECTION_ZERO_PLUS_TICK = 1;
        BOOKENTRYDIRECTION_MINUS_TICK = 2;
        BOOKENTRYDIRECTION_ZERO_MINUS_TICK = 3;
        BOOKENTRYSTATUS_OPEN = 0;
        BOOKENTRYSTATUS_CLOSED = 1;
        ISBESTBIDOFFER_YES = 'Y';
        ISBESTBIDOFFER_NO = 'N';
        BOOKREQREJREASON_UNKNOWN_SYMBOL = '0';
        BOOKREQREJREASON_DUPLICATE_BOOKREQID = '1';
        BOOKREQREJREASON_INSUFFICIENT_BANDWIDTH = '2';
        BOOKREQREJREASON_INSUFFICIENT_PERMISSIONS = '3';
        BOOKREQREJREASON_UNSUPPORTED_BOOKREQTYPE = '4';
        BOOKREQREJREASON_UNSUPPORTED_MARKETDEPTH = '5';
        BOOKREQREJREASON_UNSUPPORTED_BOOKUPDATETYPE = '6';
        BOOKREQREJREASON_UNSUPPORTED_AGGREGATEDBOOK = '7';
        BOOKREQREJREASON_UNSUPPORTED_QUOTESORTRADES = '8';
        TRADSESSTATUS_UNKNOWN = 0;
        TRADSESSTATUS_HALTED = 1;
        TRADSESSTATUS_OPEN = 2;
        TRADSESSTATUS_CLOSED = 3;
        TRADSESSTATUS_PRE_OPEN = 4;
        TRADSESSTATUS_PRE_CLOSE = 5;
        TRADSESSTATUS_REQUEST_REJECTED = 6;
    }
}
