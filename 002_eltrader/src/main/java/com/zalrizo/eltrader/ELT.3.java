package com.zalrizo.eltrader;

/**
 * Field tags, field values & message types
 *
 * This class is intended to make FIX field references and usage more readable.
 * Instead of referencing these constants directly, use a static import.
 */
public abstract class ELT {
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
	 * Unlike the field tags, these message types are neither final nor initialised, except
	 * msgCommand. Each one is null until something assigns it, and calling equals on it before
	 * then throws NullPointerException. Because they are not compile-time constants, every reader
	 * sees the value current at run time, and a later assignment is seen by all users of the
	 * class.
	 */
	public static String msgInvalid;
	public static String msgHeartbeat;
	public static String msgTestRequest;
	public static String msgResendRequest;
	public static String msgReject;
	public static String msgSequenceReset;
	public static String msgLogout;
	public static String msgIndicationOfInterest;
	public static String msgAdvertisements;
	public static String msgNews;
	public static String msgEmail;
	public static String msgExecutionReport;
	public static String msgOrderCancelReject;
	public static String msgLogon;
	/**
	 * This is a separate field from msgNewOrderSingle. Assigning one leaves the other as it was,
	 * null if nothing set it.
	 */
	public static String msgOrderSingle;
	public static String msgNewOrderList;
	public static String msgOrderCancelRequest;
	public static String msgOrderCancelReplaceRequest;
	public static String msgOrderStatusRequest;
	public static String msgAllocation;
	public static String msgListCancelRequest;
	public static String msgListExecute;
	public static String msgListStatusRequest;
	public static String msgListStatus;
	public static String msgAllocationAck;
	public static String msgDontKnowTrade;
	public static String msgQuoteRequest;
	public static String msgQuote;
	public static String msgSettlementInstructions;
	public static String msgBookRequest;
	public static String msgBookFull;
	public static String msgBookIncremental;
	public static String msgBookRequestReject;
	/**
	 * The only message type with a default value, and it is not final. Assigning it replaces "UCC"
	 * for every user of the class.
	 */
	public static String msgCommand = "UCC";
	/**
	 * Separate from msgAdvertisements; each is assigned, or left null, on its own.
	 */
	public static String msgAdvertisement;
	public static String msgDerivativeSecurityList;
	public static String msgNewOrderMultileg;
	public static String msgMultilegOrderCancelReplaceRequest;
	public static String msgTradeCaptureReportRequest;
	public static String msgTradeCaptureReport;
	public static String msgOrderMassStatusRequest;
	public static String msgQuoteRequestReject;
	public static String msgRFQRequest;
	public static String msgQuoteStatusReport;
	public static String msgQuoteResponse;
	public static String msgConfirmation;
	public static String msgPositionMaintenanceRequest;
	public static String msgPositionMaintenanceReport;
	public static String msgRequestForPositions;
	public static String msgRequestforPositionsAck;
	public static String msgPositionReport;
	public static String msgTradeCaptureReportRequestAck;
	public static String msgTradeCaptureReportAck;
	public static String msgAllocationReport;
	public static String msgAllocationReportAck;
	public static String msgConfirmationAck;
	public static String msgSettlementInstructionRequest;
	public static String msgAssignmentReport;
	public static String msgCollateralRequest;
	public static String msgCollateralAssignment;
	public static String msgCollateralResponse;
	public static String msgCollateralReport;
	public static String msgCollateralInquiry;
	public static String msgNetworkStatusRequest;
	public static String msgNetworkStatusResponse;
	public static String msgUserRequest;
	public static String msgUserResponse;
	public static String msgCollateralInquiryAck;
	public static String msgConfirmationRequest;
	public static String msgNewOrderSingle;
	public static String msgMarketDataRequest;
	public static String msgMarketDataSnapshotFullRefresh;
	public static String msgMarketDataIncrementalRefresh;
	public static String msgMarketDataRequestReject;
	public static String msgQuoteCancel;
	public static String msgQuoteStatusRequest;
	public static String msgMassQuoteAcknowledgement;
	public static String msgSecurityDefinitionRequest;
	public static String msgSecurityDefinition;
	public static String msgSecurityStatusRequest;
	public static String msgSecurityStatus;
	public static String msgTradingSessionStatusRequest;
	public static String msgTradingSessionStatus;
	public static String msgMassQuote;
	public static String msgBusinessMessageReject;
	public static String msgBidRequest;
	public static String msgBidResponse;
	public static String msgListStrikePrice;
	public static String msgXMLMessage;
	public static String msgRegistrationInstructions;
	public static String msgRegistrationInstructionsResponse;
	public static String msgOrderMassCancelRequest;
	public static String msgOrderMassCancelReport;
	public static String msgNewOrderCross;
	public static String msgCrossOrderCancelReplaceRequest;
	public static String msgCrossOrderCancelRequest;
	public static String msgSecurityTypeRequest;
	public static String msgSecurityTypes;
	public static String msgSecurityListRequest;
	public static String msgSecurityList;
	public static String msgDerivativeSecurityListRequest;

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
	public static char ADVSIDE_BUY;
	public static char ADVSIDE_SELL;
	public static char ADVSIDE_CROSS;
	public static char ADVSIDE_TRADE;
	public static char ADVTRANSTYPE_NEW;
	public static char ADVTRANSTYPE_CANCEL;
	public static char ADVTRANSTYPE_REPLACE;
	public static char COMMTYPE_PER_SHARE;
	public static char COMMTYPE_PERCENTAGE;
	public static char COMMTYPE_ABSOLUTE;

	public static char EXECINST_NOT_HELD; //Not Held (Will allow a best- efforthandling of the trade.);
	public static char EXECINST_WORK; //Work  (Abbreviation for \"Work back\", generally applies to times when the market is closed.);
	public static char EXECINST_GO_ALONG; //Go Along   (Tells the executing broker that the account will follow along. Example: stock will unwind at end of day and can be sold at VWAP for the day.But \"go along\" implies if there is an up tick, the entire order will be sold.);
	public static char EXECINST_OVER_THE_DAY; //Over The Day    (Provides time and discretion.  Time    = keep the order active for 3 months beyond its trade date but handle and execute as a DAY order.Discretion   = trader has additional private informationthat requests maximum discretion of the orderbeing handled to correspond with the insight.);
	public static char EXECINST_HELD; //Held     (Accepts Partial Executions.  Undefined if  order is truly \"HELD\" versus a \"GTC\" order.);
	public static char EXECINST_PARTICIPATE_DONT_INITIATE; //Participate   (Don\'t Initiate;
	public static char EXECINST_STRICT_SCALE; //Strict Scale  (Scale my order.Do not guarantee it.);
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
}
