package com.zalrizo.util.comstock.icl;

import com.zalrizo.util.map.IntToObjectHashMap;

import java.util.HashMap;

/**
 * Constants and builders for ICL messages. A command is its message name, then each argument
 * preceded by '{', then a closing '}'. STX/ETX framing is added by ICLConnector.write, not here.
 */
public class ICL {  
	
    // Character Codes
    public static final byte STX = 0x2; // start of text
    /**
     * STX, ETX and NEWS are all below 32, which is what lets ICLConnector.read end a chunk on
     * them. The brace codes below are printable and stay inside a chunk.
     */
    public static final byte ETX = 0x3; // end of text
    public static final byte NEWS = 0x5;
    /**
     * '(' and ')': ICLConnector.read ends a message name at '(' and starts the payload after ')'.
     */
    public static final byte LEFT_BRACE = 0x28;
    public static final byte RIGHT_BRACE = 0x29;
    /**
     * '}' closes a message. ICLConnector.read treats a chunk that does not contain it as
     * incomplete and keeps reading.
     */
    public static final byte RIGHT_FIGURED_BRACE = 0x7D;
    /**
     * '{' separates the message name from the first argument and each argument from the next.
     */
    public static final byte LEFT_FIGURED_BRACE = 0x7B ;

    // Message types
    public static final int CSP_ERROR = -1;
    /**
     * Returned by getMessageId for any name not registered in the static block below.
     */
    public static final int CSP_UNKNOWN = 0;
    public static final int CSP_QUOTE = 1;
    public static final int CSP_GET_SYMD = 2;
    /**
     * CSP_NEWS, CSP_ERROR and CSP_UNKNOWN have no message name in the maps below.
     * ICLConnector.read assigns CSP_NEWS from a leading NEWS byte.
     */
    public static final int CSP_NEWS = 3;
    public static final int CSP_GET_SYS = 4;
    public static final int CSP_SET_DDF = 5;
    public static final int CSP_CLEAR_EX_WL = 6;
    public static final int CSP_SET_USER = 7;
    public static final int CSP_ADD_EX_WL = 8;
    public static final int CSP_DEL_EX_WL = 9;
    public static final int CSP_INIT_EX_WL = 10;
    public static final int CSP_ADD_SYM_WL = 11;
    public static final int CSP_DEL_SYM_WL = 12;
    public static final int CSP_GET_SYM = 13;
    public static final int CSP_SET_TOKEN = 14;
    public static final int CSP_GET_CSD_B = 15;
    public static final int CSP_GET_CSD_S = 16;
    public static final int CSP_GET_NEXT_CSD = 17;
    public static final int CSP_GET_EXCH = 18;

    // ICL messages
    public static final String CSP_MSG_QUOTE = "Quote";
    /**
     * Incoming names are looked up exactly as received, case included, from the text between STX
     * and the first '(' or '{'. Outgoing commands start with these strings verbatim.
     */
    public static final String CSP_MSG_CLEAR_EX_WL = "Clear_ExWL";
    public static final String CSP_MSG_SET_USER = "Set_User";
    public static final String CSP_MSG_SET_DDF = "Set_DDF";
    public static final String CSP_MSG_INIT_EX_WL = "Init_ExWL";
    public static final String CSP_MSG_GET_SYS = "Get_SYS";
    public static final String CSP_MSG_GET_SYMD = "Get_SymD";
    public static final String CSP_MSG_ADD_EX_WL = "Add_ExWL";
    public static final String CSP_MSG_DEL_EX_WL = "Del_ExWL";
    public static final String CSP_MSG_ADD_SYM_WL = "Add_SymWL";
    public static final String CSP_MSG_DEL_SYM_WL = "Del_SymWL";
    public static final String CSP_MSG_GET_SYM = "Get_Sym";
    public static final String CSP_MSG_SET_TOKEN = "Set_Token";
    public static final String CSP_MSG_GET_CSD_B = "Get_CSD_B";
    public static final String CSP_MSG_GET_CSD_S = "Get_CSD_S";
    public static final String CSP_MSG_GET_NEXT_CSD = "Get_Next_CSD";
    public static final String CSP_MSG_GET_EXCH = "Get_Exch";
    
    // meta fields
    public static final int TRADE_PRICE = 10001;
    /**
     * Meta fields start at 10001 so they cannot collide with the security field ids below, which
     * run from 0 to 609.
     */
    public static final int VOLUME_MULTIPLIER = 10003;
    public static final int ASK_TIME = 10004;
    public static final int BID_TIME = 10005;
    public static final int MID = 10006;
    public static final int IS_CYCLE = 10007;
    public static final int IS_QUERY_RESPONSE = 10008;
    public static final int IS_QUESTIONABLE_TRADE = 10009;
    public static final int LIMIT_HIGH = 10010;
    public static final int LIMIT_LOW = 10011;
    public static final int REGIONAL_CURRENT = 10012;
    public static final int REGIONAL_VOLUME = 10013;
    public static final int ISIN = 10014;
    public static final int SEDOL = 10016;
    
    public static final int PRIMARY_EXCHANGE = 10021;
    public static final int IS_PRIMARY_EXCHANGE = 10022; // Boolean
    public static final int MARKET_MAKER_CODE = 10023;
    public static final int ORDER_IDENTIFIER = 10024; // The identifier of the order that is forming trade data
    
    // Security Fields
    public static final int SYMBOL = 0 ;//"Symbol" // String Security Symbols${*}
    /**
     * Security field ids are paired with message tokens by position in GeneralTokenProcessor. Only
     * EXP_DATE and DIVISOR_IND get special parsing there.
     */
    public static final int CUSIP = 1 ;//"CUSIP" // String CUSIP number for the security
    public static final int COMP_NAME = 2 ;//"Comp_Name" // String Company Name
    public static final int UNIQUE_CODE = 5 ;//"Unique_Code"  // String Comstock's Default Symbol for this security
    public static final int UCODE_ID = 6 ;//"UCode_ID"  // String Comstock's ID for this security
    public static final int UTC_DATE = 98 ;//"UTC_Date"  // Date UTC Date ($DAT) code
    public static final int UTC_TIME = 99 ;//"UTC_Time"  // Time UTC Time code (990Q) 00:15:00"
    public static final int CURRENT = 101 ;//"Current"  // Real Real Current Price
    public static final int BID = 102 ;//"Bid"  // Real Real BID
    public static final int ASK = 103 ;//"Ask"  // Real Real ASK
    public static final int HIGH = 104 ;//"High"  // Real Real High Price
    public static final int LOW = 105 ;//"Low"  // Real Real Low Price
    public static final int CUM_VOL = 106 ;//"Cum_Vol"  // Integer Cumulative Volume
    public static final int SETTLE = 107 ;//"Settle"  // Real Real Current Settle Price
    public static final int CHANGE = 108 ;//"Change"  // Real Price Change in Points,Ticks
    public static final int OPEN = 109 ;//"Open"  // Real Real Opening Price
    public static final int OPNINT = 110 ;//"Opnint"  // Integer Open Interest
    public static final int Y_CLOSE = 111 ;//"Y_Close"  // Real Real Close for Previous Day
    public static final int INC_VOL = 112 ;//"Inc_Vol"  // I1360 Incremental Volume (vol from PREV Trade - vol from NOW)
    public static final int TRADE_BLOCKS = 113 ;//"Trade_Blocks"  // String Trade Blocks
    public static final int EXCH_ID = 114 ;//"Exch_ID"  // String Primary Exchange Listing for Security
    public static final int TRADE_BLOCKS_VOLS = 115 ;//"Trade_Block_Vol"  // String Trade Block Volue Totals
    public static final int MKT = 116 ;//"Mkt"  // String Exchange of  Most Recent Trade
    public static final int TRADEMKT = 117 ;//"TradeMkt"  // String Market of Most Recent Trade
    public static final int BIDSIZE = 118 ;//"BidSize"  // Bid Size (Total / Round lot / MM  / AtClose)
    public static final int ASKSIZE = 119 ;//"AskSize"  // Ask Size (Total / Round lot / MM  / AtClose)
    public static final int BIDMKT = 120 ;//"axBidSiz"  // String Quote in Effect
    public static final int ASKMKT = 121 ;//"axAskSiz"  // String Quote in Effect
    public static final int CUR = 122 ;//"Cur"  // String Type of Currency
    public static final int TIME = 124 ;//"Time"  // String Time
    public static final int DATE = 125 ;//"Date"  // String Date ($DAT - MMDDYY)
    public static final int Y_VOLUME = 126 ;//"Y_Volume"  // Integer Volume from Previous Trading
    /**
     * GeneralTokenProcessor parses this as an MMddyy date. A token that does not parse leaves the
     * field unset.
     */
    public static final int EXP_DATE = 127 ;//"ExpDate"  // String  Expiration for Future/Option/Etc
    public static final int STRIKE_PRICE = 128 ;//"Strk_Prc"  // Real Real Strike Price for Option
    public static final int STRK_PRC_DIV = 129 ;//"Strk_Div"  // Real Real Divisor for Option Strike Prices
    public static final int UPDATE_TIME = 130 ;//"UpdateTime"  // String Time & Date of Last Change to Record ($990G)
    public static final int UPDATE_ACTN = 131 ;//"UpdateAction"  // String Action Taken on Latest Update
    public static final int ALERTS = 132 ;//"Alerts"  // String SDL Entities
    public static final int QUOTE_COND = 133 ;//"Quote_Cond"  // String Condition of Current Quote
    public static final int PCT_CHANGE = 134 ;//"PctChange"  // Real Real Current Change % (Ch/Prior)*100
    /**
     * GeneralTokenProcessor parses this as a hexadecimal integer, or -1 if it does not parse.
     */
    public static final int DIVISOR_IND = 135 ;//"Divisor_Ind"  // Integer 0x01=Data is delayed for Exchange or communications related reasons
    public static final int REC_STATUS = 136 ;//"Rec_Status"  // Integer 0x04=Queried Record Not Found
    public static final int UPDATE_DATE = 137 ;//"UpdateDate"  // Date Date of last Change Update($990G)
    public static final int DELAY_MINS = 138 ;//"Delay_Mins"  // String # Minutes Data is Delayed
    public static final int PREV_TRADE_DATE = 139 ;//"PrevTradeDate"  // String Date of Prior Trade ($310)
    public static final int TRADE_DATE = 140 ;//"TradeDate"  // String Latest Date Trade ($DAT) code
    public static final int TRADE_TIME = 141 ;//"TradeTime"  // String Latest Time Code (990Q), 00:15:00"
    public static final int QUOTE_DATE = 142 ;//"QuoteDate"  // String Latest Date Quote ($DAT) code
    public static final int QUOTE_TIME = 143 ;//"QuoteTime"  // String Latest Time of Quote (990Q), "00:15:00"
    public static final int SETTLE_DATE = 144 ;//"SettleDate"  // String Date of Settlement
    public static final int VWAP = 145 ;//"VWAP"  // Real Volume Weighted Average Price
    public static final int ACTIVITY_TIME = 146 ;//"ActivityTime"  // String Time of Latest
    public static final int ACTIVITY_DATE = 147 ;//"ActivityDate"  // String Date of Latest
    public static final int ACTIVITY_ACTN = 148 ;//"ActivityAction"  // String Action Taken
    public static final int OFFICAL_CLOSE = 151 ;//"OfficalClose"  
    
    public static final int QUOTE_COND2 = 152 ;//"QuoteCond2"  
    public static final int SALE_COND1 = 153 ;//"SaleCond1"  
    public static final int SALE_COND2 = 154 ;//"SaleCond2"  
    public static final int MAXIMUM_PRICE = 155 ;//"MaximumPrice"  
    public static final int MINIMUM_PRICE = 156 ;//"MinimumPrice"  
    public static final int YIELD = 157 ;//"Yield"  
    public static final int TICTREND_IND = 158 ;//"TicTrendInd"  
    public static final int BID_HIGH = 159 ;//"BidHigh"  
    public static final int BID_LOW = 160 ;//"BidLow"  
    public static final int BID_NET_CHANGE = 161 ;//"BidNetChg"  
    public static final int BID_CLOSE = 162 ;//"BidClose"  
    public static final int ASK_CLOSE = 163 ;//"AskClose"  
    public static final int PE_RATIO = 500 ;//"P_E Ratio"  
    public static final int F30_D_AV_VOL = 501 ;//"30_D_Av_Vol"  
    public static final int F52_W_HIGH = 502 ;//"52_Wk_High"  
    public static final int F52_W_LOW = 503 ;//"52_Wk_Low"  
    public static final int CAL_YR_HIGH = 504 ;//"Cal_Yr_High"  
    public static final int CAL_YR_LOW = 505 ;//"Cal_Yr_Low"  
    public static final int DIV_YIELD = 506 ;//"Div_Yield"  
    public static final int DIV_AMTOUNT = 507 ;//"Div_Amount"  
    public static final int DIV_RATE = 508 ;//"Div_Rate"  
    public static final int PAY_DATE = 509 ;//"Pay_Date"  
    public static final int EX_DIV_DATE = 510 ;//"Ex_Div_Date"  
    public static final int INT_ERN_PRD = 511 ;//"Int_Ern_Prd"  
    public static final int LAT_INT_EPS = 512 ;//"Lat_Int_EPS"  
    public static final int R_MO_EPS = 513 ;//"R_Mo_EPS"  
    public static final int REF_YR_EPS = 514 ;//"Ref_Yr_EPS"  
    public static final int CUR_YR_EPS = 515 ;//"Cur_Yr_EPS"  
    public static final int NXT_YR_EPS_EST = 516 ;//"Nxt_Yr_EPS_Est"  
    public static final int EST_COMMENT = 517 ;//"Est_Comments"  
    public static final int INT_EARN_COMMENT = 518 ;//"Int_Eran_Comment"  
    public static final int F5_YR_GR_PCT = 519 ;//"5_Yr_Gr_pct"  
    public static final int FISCAL_YE = 520 ;//"Fiscal_YE"  
    public static final int SP_RANK = 523 ;//"SP_Rank"  
    public static final int OPT_SYM = 524 ;//"Opt_Symbs"  
    public static final int SP600_IND = 525 ;//"SP600_Ind"  
    public static final int PCT_INST = 526 ;//"Pct_Inst"  
    public static final int SP_STARS = 527 ;//"SP_Stars"  
    public static final int BETA = 528 ;//"Beta"  
    public static final int LEAPS = 529 ;//"Leaps"  
    public static final int CUR_ASSETS = 530 ;//"Cur_Assets"  
    public static final int CUR_LIAB = 531 ;//"Cur_Liab"  
    public static final int BAL_SHT_DATE = 532 ;//"Bal_Sht_Date"  
    public static final int LONG_ERM_DEBT = 533 ;//"Long_Term_Debt"  
    public static final int COM_SHRS_OUT = 534 ;//"Com_Shrs_Out"  
    public static final int PRFD_SHRS_OUT = 535 ;//"Prfd_Shrs_Out"  
    public static final int FIN_COMMENT = 536 ;//"Fin_Comment"  
    public static final int WRAPS = 539 ;//"Wraps"  
    public static final int MARKET_CAP = 540 ;//"Mkt_Cap"  
    public static final int SP400_IND = 541 ;//"SP400_Ind"  
    public static final int SP500_IND = 542 ;//"SP500_Ind"  
    public static final int BUSINESS_DESC = 543 ;//"Buisness_Desc"  
    public static final int CONTRACT_HIGH_PRICE = 544 ;//"Cont_High_Price"  
    public static final int CONTRACT_LOW_PRICE = 545 ;//"Cont_Low_Price"  
    public static final int YR_HIGH_DATE = 546 ;//"High_Date"  
    public static final int YR_LOW_DATE = 547 ;//"Low_Date"  
    public static final int REF_YR_HL = 550 ;//"Ref_Yr_H_L"  
    public static final int YR1_HIGH = 551 ;//"Yr_1_High"  
    public static final int YR1_LOW = 552 ;//"Yr_1_Low"  
    public static final int YR2_HIGH = 553 ;//"Yr_2_High"  
    public static final int YR2_LOW = 554 ;//"Yr_2_Low"  
    public static final int YR3_HIGH = 555 ;//"Yr_3_High"  
    public static final int YR3_LOW = 556 ;//"Yr_3_Low"  
    public static final int YR4_HIGH = 557 ;//"Yr_4_High"  
    public static final int YR4_LOW = 558 ;//"Yr_4_Low"  
    public static final int REF_YR_DIV = 559 ;//"Ref_Yr_Div"  
    public static final int YR1_DIV = 560 ;//"Yr1_Div"  
    public static final int YR2_DIV = 561 ;//"Yr2_Div"  
    public static final int YR3_DIV = 562 ;//"Yr3_Div"  
    public static final int YR4_DIV = 563 ;//"Yr4_Div"  
    public static final int REF_YR_EQRN = 564 ;//"Ref_Yr_Eqrn"  
    public static final int YR1_EPS = 565 ;//"Yr1_EPS"  
    public static final int YR2_EPS = 566 ;//"Yr2_EPS"  
    public static final int YR3_EPS = 567 ;//"Yr3_EPS"  
    public static final int YR4_EPS = 568 ;//"Yr4_EPS"  
    public static final int YR1_EQPS = 569 ;//"Yr1_Eqps"  
    public static final int YR2_EQPS = 570 ;//"Yr2_Eqps"  
    public static final int YR3_EQPS = 571 ;//"Yr3_Eqps"  
    public static final int YR4_EQPS = 572 ;//"Yr4_Eqps"  
    public static final int YR1_REV = 573 ;//"Yr1_Rev"  
    public static final int YR2_REV = 574 ;//"Yr2_Rev"  
    public static final int YR3_REV = 575 ;//"Yr3_Rev"  
    public static final int YR4_REV = 576 ;//"Yr4_Rev"  
    public static final int YR1_NET = 577 ;//"Yr1_Net"  
    public static final int YR2_NET = 578 ;//"Yr2_Net"  
    public static final int YR3_NET = 579 ;//"Yr3_Net"  
    public static final int YR4_NET = 580 ;//"Yr4_Net"  
    public static final int SPLIT_FACTOR1 = 581 ;//"Split_Factor_1"  
    public static final int SPLIT_DATE1 = 582 ;//"Split_Date_1"  
    public static final int SPLIT_FACTOR2 = 583 ;//"Split_Factor_2"  
    public static final int SPLIT_DATE2 = 584 ;//"Split_Date_2"  
    public static final int SPLIT_FACTOR3 = 585 ;//"Split_Factor_3"  
    public static final int SPLIT_DATE3 = 586 ;//"Split_Date_3"  
    public static final int BOOK_VALUE_PS = 587 ;//"Book_Value_Ps"  
    public static final int WEB_ADDRESS = 588 ;//"Web_Address"  
    public static final int ADR_RATIO = 589 ;//"Adr_Ratio"  
    public static final int LONG_DESCRIPTION = 590 ;//"Long_Description"  
    public static final int UNDERLYING_SYMBOL = 591 ;//"Underlying_Symbol"  
    public static final int LOW_SPEED_SYMBOL = 592 ;//"Low_Speed_Symbol"  
    public static final int INSTRUMENT_TYPE = 593 ;//"Instrument_Type"  
    public static final int INSTRUMENT_DESC = 594 ;//"Instrument_Desc"    
    public static final int UNDERLYING_EXCH_ID = 595 ;//"Underlying_Exch_Id"  
    public static final int GICS_CODE = 596 ;//"Gics"  
    public static final int CONTRACT_SIZE = 602 ;//"Contract_Size"  
    public static final int CONTRACT_UNIT = 603 ;//"Contract_Unit"  
    public static final int CONTRACT_DESC = 604 ;//"Contract_Desc"  
    public static final int SUB_MARKET = 605;//"Sub_Market"  
    public static final int SUB_MARKET_CODE = 608;//"Sub_Market_Code"  
    public static final int SUB_MARKET_DESC = 609;//"Sub_Market_Desc"    
    
    /**
     * Name-to-id and id-to-name lookups. Both are filled only in the static block and are kept in
     * step by one pair of put calls per message.
     */
    protected static final HashMap MessageIdMap_ = new HashMap();
    protected static final IntToObjectHashMap MessageNameMap_ = new IntToObjectHashMap();
    
    static {
        // Every message type except CSP_ERROR, CSP_UNKNOWN and CSP_NEWS gets both entries.
        // Repeating a pair replaces the earlier entries with equal ones, so the order of these
        // calls does not matter.
        MessageIdMap_.put(CSP_MSG_CLEAR_EX_WL, new Integer(CSP_CLEAR_EX_WL));
        MessageNameMap_.put(CSP_CLEAR_EX_WL, CSP_MSG_CLEAR_EX_WL);
        MessageIdMap_.put(CSP_MSG_SET_USER, new Integer(CSP_SET_USER));
        MessageNameMap_.put(CSP_SET_USER, CSP_MSG_SET_USER);
        MessageIdMap_.put(CSP_MSG_SET_DDF, new Integer(CSP_SET_DDF));
        MessageNameMap_.put(CSP_SET_DDF, CSP_MSG_SET_DDF);
        MessageIdMap_.put(CSP_MSG_GET_SYS, new Integer(CSP_GET_SYS));
        MessageNameMap_.put(CSP_GET_SYS, CSP_MSG_GET_SYS);
        MessageIdMap_.put(CSP_MSG_GET_SYMD, new Integer(CSP_GET_SYMD));
        MessageNameMap_.put(CSP_GET_SYMD, CSP_MSG_GET_SYMD);
        MessageIdMap_.put(CSP_MSG_ADD_EX_WL, new Integer(CSP_ADD_EX_WL));
        MessageNameMap_.put(CSP_ADD_EX_WL, CSP_MSG_ADD_EX_WL);
        MessageIdMap_.put(CSP_MSG_DEL_EX_WL, new Integer(CSP_DEL_EX_WL));
        MessageNameMap_.put(CSP_DEL_EX_WL, CSP_MSG_DEL_EX_WL);
        MessageIdMap_.put(CSP_MSG_INIT_EX_WL, new Integer(CSP_INIT_EX_WL));
        MessageNameMap_.put(CSP_INIT_EX_WL, CSP_MSG_INIT_EX_WL);
        MessageIdMap_.put(CSP_MSG_ADD_SYM_WL, new Integer(CSP_ADD_SYM_WL));
        MessageNameMap_.put(CSP_ADD_SYM_WL, CSP_MSG_ADD_SYM_WL);
        MessageIdMap_.put(CSP_MSG_DEL_SYM_WL, new Integer(CSP_DEL_SYM_WL));
        MessageNameMap_.put(CSP_DEL_SYM_WL, CSP_MSG_DEL_SYM_WL);
        MessageIdMap_.put(CSP_MSG_QUOTE, new Integer(CSP_QUOTE));
        MessageNameMap_.put(CSP_QUOTE, CSP_MSG_QUOTE);
        MessageIdMap_.put(CSP_MSG_GET_SYM, new Integer(CSP_GET_SYM));
        MessageNameMap_.put(CSP_GET_SYM, CSP_MSG_GET_SYM);
        MessageIdMap_.put(CSP_MSG_SET_TOKEN, new Integer(CSP_SET_TOKEN));
        MessageNameMap_.put(CSP_SET_TOKEN, CSP_MSG_SET_TOKEN);
        MessageIdMap_.put(CSP_MSG_GET_CSD_B, new Integer(CSP_GET_CSD_B));
        MessageNameMap_.put(CSP_GET_CSD_B, CSP_MSG_GET_CSD_B);
        MessageIdMap_.put(CSP_MSG_GET_CSD_S, new Integer(CSP_GET_CSD_S));
        MessageNameMap_.put(CSP_GET_CSD_S, CSP_MSG_GET_CSD_S);
        MessageIdMap_.put(CSP_MSG_GET_NEXT_CSD, new Integer(CSP_GET_NEXT_CSD));
        MessageNameMap_.put(CSP_GET_NEXT_CSD, CSP_MSG_GET_NEXT_CSD);
        MessageIdMap_.put(CSP_MSG_GET_EXCH, new Integer(CSP_GET_EXCH));
        MessageNameMap_.put(CSP_GET_EXCH, CSP_MSG_GET_EXCH);
        MessageIdMap_.put(CSP_MSG_CLEAR_EX_WL, new Integer(CSP_CLEAR_EX_WL));
        MessageNameMap_.put(CSP_CLEAR_EX_WL, CSP_MSG_CLEAR_EX_WL);
    }
    
    /**
     * Retrieves ICL message id for the given ICL message name.
     * @param msgName ICL message name.
     * @return ICL message id for the given ICL message name, or CSP_UNKNOWN if the name is not known.
     */
    public static int getMessageId(String msgName) {
        int msgId = CSP_UNKNOWN;
        // A null name finds nothing in the HashMap and yields CSP_UNKNOWN.
        Integer id = (Integer)MessageIdMap_.get(msgName);
        if (id != null)
            msgId = id.intValue();
        return msgId;
    }

    /**
     * Retrieves ICL message name for the given ICL message id.
     * @param msgId ICL message id to retrieve the name of.
     * @return ICL message name for the given ICL message id.
     */
    public static String getMesageName(int msgId) {
        // Only ids registered in the static block have a name here.
        return (String)MessageNameMap_.get(msgId);
    }    

    public static String createSetUserCmd(String login, String password) {        
        // Example: createSetUserCmd("u", "p") gives "Set_User{u{p}". Values are appended as is, so
        // a '{' or '}' inside one appears in the command as an extra separator or closer.
        return CSP_MSG_SET_USER + (char)LEFT_FIGURED_BRACE+ login+(char)LEFT_FIGURED_BRACE + password + (char)RIGHT_FIGURED_BRACE;
    }
    
    public static String createSetDDFOn() {        
        // Produces "Set_DDF{ON}". The other Set_DDF builders differ only in that single argument.
        return CSP_MSG_SET_DDF + (char)LEFT_FIGURED_BRACE + "ON" + (char)RIGHT_FIGURED_BRACE;
    }    

    public static String createSetDDFFilter() {        
        return CSP_MSG_SET_DDF + (char)LEFT_FIGURED_BRACE + "Filter" + (char)RIGHT_FIGURED_BRACE;
    }
    
    public static String createSetDDFNoNews() {        
        return CSP_MSG_SET_DDF + (char)LEFT_FIGURED_BRACE + "NoNews" + (char)RIGHT_FIGURED_BRACE;
    }    

    public static String createSetDDFNews() {        
        return CSP_MSG_SET_DDF + (char)LEFT_FIGURED_BRACE + "News" + (char)RIGHT_FIGURED_BRACE;
    }
    
    public static String createSetDDFDigital() {        
        return CSP_MSG_SET_DDF + (char)LEFT_FIGURED_BRACE + "Digital" + (char)RIGHT_FIGURED_BRACE;
    } 
    
    public static String createSetDDFExtended() {        
        return CSP_MSG_SET_DDF + (char)LEFT_FIGURED_BRACE + "Extended" + (char)RIGHT_FIGURED_BRACE;
    }    

    public static String createInitExWl() {        
        // Produces "Init_ExWL{}", with an empty argument list. createInitExWlDone sends the same
        // message name with the argument "Done".
        return CSP_MSG_INIT_EX_WL + (char)LEFT_FIGURED_BRACE + (char)RIGHT_FIGURED_BRACE;
    }   
    
    public static String createClearExWl() {        
        return CSP_MSG_CLEAR_EX_WL + (char)LEFT_FIGURED_BRACE + (char)RIGHT_FIGURED_BRACE;
    }    
    
    public static String createInitExWlDone() {        
        return CSP_MSG_INIT_EX_WL + (char)LEFT_FIGURED_BRACE + "Done" + (char)RIGHT_FIGURED_BRACE;
    }   
    
    public static String createGetSymD(String symbol, String field) {        
        // The field comes before the symbol in the command, although the parameters are (symbol,
        // field). createGetSymD("S1", "F1") gives "Get_SymD{F1{S1}". createGetSym, createAddSymWL,
        // createDelSymWL, createGetCsdB and createGetCsdS use the same order.
        return CSP_MSG_GET_SYMD + (char)LEFT_FIGURED_BRACE+ field+(char)LEFT_FIGURED_BRACE + symbol + (char)RIGHT_FIGURED_BRACE;
    }    

    public static String createGetSym(String symbol, String field) {        
        return CSP_MSG_GET_SYM + (char)LEFT_FIGURED_BRACE+ field+(char)LEFT_FIGURED_BRACE + symbol + (char)RIGHT_FIGURED_BRACE;
    }    

    public static String createAddSymWL(String symbol, String field) {        
        return CSP_MSG_ADD_SYM_WL + (char)LEFT_FIGURED_BRACE+ field+(char)LEFT_FIGURED_BRACE + symbol + (char)RIGHT_FIGURED_BRACE;
    }    

    public static String createDelSymWL(String symbol, String field) {        
        return CSP_MSG_DEL_SYM_WL + (char)LEFT_FIGURED_BRACE+ field+(char)LEFT_FIGURED_BRACE + symbol + (char)RIGHT_FIGURED_BRACE;
    }    


    public static String createGetSys() {        
        // Produces "Get_SYS{}". createGetNextCsd builds the same shape for Get_Next_CSD.
        return CSP_MSG_GET_SYS + (char)LEFT_FIGURED_BRACE + (char)RIGHT_FIGURED_BRACE;
    }        
    
    /**
     * Creates Set_Token command from the array of meta-symbols to receive.
     * Each token is appended after a '{' separator; a <code>null</code> or
     * empty array produces an empty token.
     * @param tokens array of meta-symbols
     * @return "Set_Token" ICL command.
     */    
    public static String createSetToken(String[] tokens) {        
        // 1024 is only the initial capacity, and StringBuffer grows past it as needed.
        StringBuffer sb = new StringBuffer(1024);
        sb.append(CSP_MSG_SET_TOKEN);        
        // Example: {"A", "B"} gives "Set_Token{A{B}", while null or an empty array gives
        // "Set_Token{}". StringBuffer appends a null element as the text "null".
        if (tokens == null || tokens.length < 1) {
            sb.append((char)LEFT_FIGURED_BRACE); // mark empty token
        } else {
            for (int i = 0; i < tokens.length; i++) {
                sb.append((char)LEFT_FIGURED_BRACE);
                sb.append(tokens[i]);
            } 
        }
        sb.append((char)RIGHT_FIGURED_BRACE);
        return sb.toString();
    }
    
    public static String createGetCsdB(String symbol, String field) {        
        return CSP_MSG_GET_CSD_B + (char)LEFT_FIGURED_BRACE+ field+(char)LEFT_FIGURED_BRACE + symbol + (char)RIGHT_FIGURED_BRACE;
    }        
    
    public static String createGetCsdS(String symbol, String field) {        
        return CSP_MSG_GET_CSD_S + (char)LEFT_FIGURED_BRACE+ field+(char)LEFT_FIGURED_BRACE + symbol + (char)RIGHT_FIGURED_BRACE;
    }        
    
    public static String createGetNextCsd() {        
        return CSP_MSG_GET_NEXT_CSD + (char)LEFT_FIGURED_BRACE + (char)RIGHT_FIGURED_BRACE;
    }        
    
    public static String createGetExch(String exchangeId) {        
        // The first argument is always the literal "Generic". createGetExch("N") gives
        // "Get_Exch{Generic{N}".
        return CSP_MSG_GET_EXCH + (char)LEFT_FIGURED_BRACE + "Generic" + (char)LEFT_FIGURED_BRACE + exchangeId + (char)RIGHT_FIGURED_BRACE;
    }        
        
}
