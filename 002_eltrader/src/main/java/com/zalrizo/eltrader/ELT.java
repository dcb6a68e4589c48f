package com.zalrizo.eltrader;

public abstract class ELT {

	/**
	  * Constant for indicating an operation 
	  * has been succefully executed.
	  **/
	public static final int OK = 1;
	
	/** True logical value. **/
	public static char YES;
	/** False logical value. **/
	public static char NO;

	/**
	 * American dollar currency.
	 */	
	public static final String ISO_USD = "USD";
	
	/**
	 * API name/value pairs delimiter. It separates name/value pairs 
	 * and their elements when the name/value pair data is stored or 
	 * transmitted as a string.
	 */
	public static String DELIMITER;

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
	 * This is the highest field number defined, 365. An array indexed directly by field number
	 * needs length 366 to hold it, with slot 0 left for fieldInvalid.
	 */
	public static final int fieldEncodedUnderlyingSecurityDesc = 365;

}
