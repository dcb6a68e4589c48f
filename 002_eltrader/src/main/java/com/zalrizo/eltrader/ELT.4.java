package com.zalrizo.eltrader;

/**
 * Declared abstract so it is never instantiated; it serves only as a holder for shared static
 * codes and the field tag key helper.
 */
public abstract class ELT {

    /**
     * Public and not final, so any code may replace it. Only reads made after the change see the
     * new value, and MSGTYPE_COMMAND keeps the value copied at class load.
     */
    public static String msgCommand = "UCC";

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
    public static char SIDE_CROSS_SHORT;
    public static char SIDE_CROSS_SHORT_EXEMPT;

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

    // cached Integer keys for field tags 0..integerCacheSize
    private static Integer[] fieldTagCache;
    /**
     * Upper bound, inclusive, of the tags served from fieldTagCache. Its default is 1444, and
     * setMaxTag may replace it at runtime.
     */
    private static int integerCacheSize = 1444;

    /**
     * Only the upper bound of the cached range changes here; fieldTagCache is not touched. Any
     * value set must stay at or below the array's last index, or an in-range lookup throws
     * ArrayIndexOutOfBoundsException. Lowering the bound is always in range and only sends more
     * tags down the new Integer path.
     */
    public static void setMaxTag(int value) {
        integerCacheSize = value;
    }

    /**
     * Maps a numeric field tag to an Integer key, reusing cached instances for tags 0 through
     * integerCacheSize. Being static and final, this method cannot be hidden by a subclass.
     */
    public final static Integer getFieldTagKey(int key) {
        // Both bounds are inclusive, so the in-range path indexes fieldTagCache from 0 through
        // integerCacheSize. With the default of 1444 that is 1445 slots, and the array must be at
        // least that long. A negative key or one above the bound skips the array entirely.
        if (key < 0 || key > integerCacheSize)
            return new Integer(key);
        // Every in-range call for the same tag returns the same array element, so callers may get
        // one shared key object per tag. Whatever the array holds at that index is returned as is.
        return fieldTagCache[key];
    }

}
