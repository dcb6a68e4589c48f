package com.zalrizo.eltrader;

// Static constants for message field codes and enumerated values.
public abstract class ELT {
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
}
