/*
 * Defines the numbers of a framed, token-based message protocol, along with four static helpers
 * that use them. TOKEN_* ints identify message fields and are laid out in numeric blocks.
 * QUERY_STATUS_* ints are result codes: negative for errors and non-negative otherwise. Three
 * one-byte arrays hold framing bytes. FrameToText turns a raw frame into a log string: it checks
 * the second byte against PROTOCOL_SIGNATURE_20 and decodes four length bytes through
 * ByteArrayToLength, which, like LengthToByteArray, delegates to ByteUtils. isQueryStatusSuccess
 * reads a CTFMessage's status and judges it against an operation type defined in
 * ComStockConfigProvider.
 */
package com.zalrizo.util.comstock.ctf;

import com.zalrizo.bytes.ByteUtils;
import com.zalrizo.util.comstock.ComStockConfigProvider;

/**
 * Every int field is a compile-time constant, so Java inlines its value into each class that uses
 * it; changing a value here means recompiling those classes too. The three byte arrays are not
 * constants: final fixes only the reference, so each array is shared by every caller and must be
 * treated as read-only.
 */
public class CTF {
  /**
   * Holds the single byte 4, the ASCII EOT control code. Keeping it in an array lets it be passed
   * straight to byte-array writes or compared as EOT[0].
   */
  public static final byte EOT[] = {4};

  /**
   * Holds the single byte 3, the ASCII ETX control code. FrameToText never checks for it: it
   * prints whatever the last byte of a frame is, so a frame ending in 3 shows <3> at the end of
   * the dump.
   */
  public static final byte ETX[] = {3};

  /**
   * Holds 32, which is 0x20, the number in the name. FrameToText compares frame[1] with element 0
   * and only on a match reads bytes 2..5 as a length and the rest as text. TOKEN_BID_PART_PRICE is
   * also 0x20, so the value 32 alone does not say whether it is a frame byte or a token.
   */
  public static final byte PROTOCOL_SIGNATURE_20[] = {32};

  /**
   * The custom tokens count down from Integer.MAX_VALUE (0x7fffffff): this one is MAX_VALUE - 1 =
   * 2147483646, BID_DATETIME is MAX_VALUE - 2 and CLOSE_PRICE is MAX_VALUE - 3 = 2147483644. Every
   * other token is at most 0xc04a, so these three cannot collide with the numbered fields.
   */
  public static final int TOKEN_CUSTOM_ASK_DATETIME = 0x7ffffffe;

  public static final int TOKEN_CUSTOM_BID_DATETIME = 0x7ffffffd;

  public static final int TOKEN_CUSTOM_CLOSE_PRICE = 0x7ffffffc;
  /**
   * Regular field tokens start here at 3. The numbering is sparse: 5 is followed by 7, 0x0e by
   * 0x10, and 0x10 by 0x12. A table indexed by token value would therefore have holes, and
   * matching by value in a switch or a map avoids that.
   */
  public static final int TOKEN_PERMISSION = 0x00000003;
  /**
   * TOKEN_ENUM_SRC_ID (4) and TOKEN_SRC_ID (0xc9 = 201) are different field numbers despite the
   * similar names, so code that handles one does not see the other.
   */
  public static final int TOKEN_ENUM_SRC_ID = 0x00000004;
  public static final int TOKEN_SYMBOL_TICKER = 0x00000005;
  public static final int TOKEN_PART_CODE = 0x00000007;
  public static final int TOKEN_TRADE_PRICE = 0x00000008;
  public static final int TOKEN_TRADE_SIZE = 0x00000009;
  public static final int TOKEN_ASK_PRICE = 0x0000000a;
  public static final int TOKEN_ASK_SIZE = 0x0000000b;
  public static final int TOKEN_BID_PRICE = 0x0000000c;
  public static final int TOKEN_BID_SIZE = 0x0000000d;
  public static final int TOKEN_CURRENT_PRICE = 0x0000000e;
  /**
   * The ACTIVITY, TRADE and QUOTE datetimes are spaced two apart, at 16, 18 and 20.
   * TOKEN_QUOTE_OFFICIAL_TIME sits separately at 0x19 = 25.
   */
  public static final int TOKEN_ACTIVITY_DATETIME = 0x00000010;
  public static final int TOKEN_TRADE_DATETIME = 0x00000012;
  public static final int TOKEN_QUOTE_DATETIME = 0x00000014;
  public static final int TOKEN_TRADE_VOL = 0x00000016;
  public static final int TOKEN_SESSION_VOL = 0x00000017;
  /**
   * TOKEN_REFRESH (0x18 = 24) and TOKEN_CSP_REFRESH (0x1399 = 5017) are separate tokens, so each
   * has to be tested on its own.
   */
  public static final int TOKEN_REFRESH = 0x00000018;
  public static final int TOKEN_QUOTE_OFFICIAL_TIME = 0x00000019;
  public static final int TOKEN_EXCH_SEQ = 0x0000001c;
  /**
   * The four part-level quote tokens are consecutive: ask size 0x1d, bid size 0x1e, ask price 0x1f
   * and bid price 0x20, that is 29 to 32.
   */
  public static final int TOKEN_ASK_PART_SIZE = 0x0000001d;
  public static final int TOKEN_BID_PART_SIZE = 0x0000001e;
  public static final int TOKEN_ASK_PART_PRICE = 0x0000001f;
  public static final int TOKEN_BID_PART_PRICE = 0x00000020;
  /**
   * The part-level HIGH, LOW, OPEN, CLOSE and VOL tokens are the five consecutive values 0x21 to
   * 0x25 (33 to 37). TOKEN_YEST_PART_CLOSE follows at 0x26.
   */
  public static final int TOKEN_TRADE_PART_HIGH = 0x00000021;
  public static final int TOKEN_TRADE_PART_LOW = 0x00000022;
  public static final int TOKEN_TRADE_PART_OPEN = 0x00000023;
  public static final int TOKEN_TRADE_PART_CLOSE = 0x00000024;
  public static final int TOKEN_TRADE_PART_VOL = 0x00000025;
  public static final int TOKEN_YEST_PART_CLOSE = 0x00000026;
  public static final int TOKEN_CURRENT_TRADE_PART_PRICE = 0x00000027;
  public static final int TOKEN_DIV_DATE = 0x00000028;
  public static final int TOKEN_FIRST_MATURITY_DATE = 0x00000029;
  public static final int TOKEN_TRADE_GROUP_2 = 0x0000002a;
  public static final int TOKEN_TRADE_INDIC_SIZE = 0x0000002b;
  public static final int TOKEN_EXPIRATION_IND = 0x0000002c;
  public static final int TOKEN_TRADE_OFFICIAL_PRICE = 0x0000002d;
  public static final int TOKEN_BUYER_COND = 0x0000002e;
  public static final int TOKEN_MKT_COND = 0x0000002f;
  public static final int TOKEN_PRICE_CODE = 0x00000030;
  public static final int TOKEN_OFFICIAL_VWAP = 0x00000031;
  public static final int TOKEN_PART_COND = 0x00000032;
  public static final int TOKEN_EXMARKER_CODE = 0x00000033;
  public static final int TOKEN_INDEX_IND = 0x00000034;
  /**
   * TOKEN_LATE_TRADE_DATE at 0x35 = 53 is the highest of the small values. The next token,
   * TOKEN_SRC_ID, jumps to 0xc9 = 201.
   */
  public static final int TOKEN_LATE_TRADE_DATE = 0x00000035;
  public static final int TOKEN_SRC_ID = 0x000000c9;
  public static final int TOKEN_TRADE_CONTANGO_PRICE = 0x000000ca;
  public static final int TOKEN_ASK_BESTEX = 0x000000cc;
  public static final int TOKEN_ASK_BESTEX_SIZE = 0x000000cd;
  public static final int TOKEN_BID_AGGREGATE_SIZE = 0x000000ce;
  public static final int TOKEN_ASK_CLOSE = 0x000000cf;
  public static final int TOKEN_ASK_GATE_FILTER = 0x000000d0;
  public static final int TOKEN_ASK_COUNT = 0x000000d3;
  public static final int TOKEN_ASK_AGGREGATE_SIZE = 0x000000d4;
  public static final int TOKEN_PRE_OPEN_VOL = 0x000000d5;
  public static final int TOKEN_ASK_YIELD = 0x000000d6;
  public static final int TOKEN_AVG_MATURITY = 0x000000d7;
  public static final int TOKEN_BID_BESTEX = 0x000000d8;
  public static final int TOKEN_BID_BESTEX_SIZE = 0x000000d9;
  public static final int TOKEN_BID_CLOSE = 0x000000da;
  public static final int TOKEN_BID_GATE_FILTER = 0x000000db;
  public static final int TOKEN_BID_HIGH = 0x000000dc;
  public static final int TOKEN_BID_LOW = 0x000000dd;
  public static final int TOKEN_COUPON_DATE = 0x000000de;
  public static final int TOKEN_NETWORK_PRECISION = 0x000000df;
  public static final int TOKEN_BID_CHG = 0x000000e0;
  public static final int TOKEN_BID_COUNT = 0x000000e1;
  public static final int TOKEN_INDIC_NAV_PRICE = 0x000000e2;
  public static final int TOKEN_DIV_EXMARKER_CODE = 0x000000e3;
  public static final int TOKEN_DIV_MARKER_DATE = 0x000000e4;
  public static final int TOKEN_BID_TICK = 0x000000e5;
  public static final int TOKEN_BID_YIELD = 0x000000e6;
  public static final int TOKEN_MONTHLY_HIGH_PRICE = 0x000000e7;
  public static final int TOKEN_RECORD_DATE = 0x000000e8;
  public static final int TOKEN_INT_RATE = 0x000000e9;
  public static final int TOKEN_LONG_CAP_GAINS = 0x000000ea;
  public static final int TOKEN_MEDIUM_CAP_GAINS = 0x000000eb;
  public static final int TOKEN_CAP_RETURN = 0x000000ec;
  public static final int TOKEN_SHORT_CAP_GAINS = 0x000000ed;
  public static final int TOKEN_CERT_COUNT = 0x000000ee;
  public static final int TOKEN_CODE_ASSET_CLASS = 0x000000ef;
  public static final int TOKEN_ISSUE_COND_CODE = 0x000000f0;
  public static final int TOKEN_REDEMPTION_COND_CODE = 0x000000f1;
  public static final int TOKEN_FLAT_CODE = 0x000000f2;
  public static final int TOKEN_FREQ_INTEREST_CODE = 0x000000f3;
  public static final int TOKEN_PECULIAR_CODE = 0x000000f4;
  public static final int TOKEN_COLLECTIVE_INVESTMENT_VEHICLE = 0x000000f5;
  public static final int TOKEN_STOCK_TYPE = 0x000000f6;
  public static final int TOKEN_CONTRACT_VOL = 0x000000f7;
  public static final int TOKEN_CONTRIBUTOR_ID = 0x000000f8;
  public static final int TOKEN_CORRECTION_NEW_DELTA_TRADE_COUNT = 0x000000f9;
  public static final int TOKEN_CORRECTION_NEW_TRADE_PRICE = 0x000000fa;
  public static final int TOKEN_CORRECTION_NEW_TRADE_SIZE = 0x000000fb;
  public static final int TOKEN_CORRECTION_PREV_TRADE_PRICE = 0x000000fc;
  public static final int TOKEN_CORRECTION_PREV_TRADE_SIZE = 0x000000fd;
  /**
   * TOKEN_LAST_NAV_DATE at 0xfe = 254 is the last token below 256. From TOKEN_MONTHLY_LOW_PRICE
   * (0x100 = 256) on, token values no longer fit in a single unsigned byte.
   */
  public static final int TOKEN_LAST_NAV_DATE = 0x000000fe;
  public static final int TOKEN_MONTHLY_LOW_PRICE = 0x00000100;
  public static final int TOKEN_COUPON_PCT = 0x00000101;
  public static final int TOKEN_COUPON_PRICE = 0x00000102;
  public static final int TOKEN_COUPON_EX_AVG_PRICE = 0x00000103;
  public static final int TOKEN_COUPON_EX_OPEN = 0x00000104;
  public static final int TOKEN_YEST_COUPON_EX_PRICE = 0x00000105;
  public static final int TOKEN_CURRENCY = 0x00000106;
  public static final int TOKEN_LIFETIME_HIGH_DATE = 0x00000107;
  /**
   * Datetime fields are spread over several unrelated values. TOKEN_GMT_DATETIME is 0x10a = 266,
   * TOKEN_CURRENT_DATETIME is 0x1b5 = 437 and TOKEN_ACTIVITY_DATETIME is 0x10 = 16, so each must
   * be matched separately.
   */
  public static final int TOKEN_GMT_DATETIME = 0x0000010a;
  public static final int TOKEN_DELAY_MINS = 0x0000010d;
  public static final int TOKEN_ENUM_CURRENCY = 0x0000010e;
  public static final int TOKEN_ASK_LEVEL = 0x00000116;
  public static final int TOKEN_BID_LEVEL = 0x00000117;
  public static final int TOKEN_DISPLAY_PRECISION = 0x00000118;
  public static final int TOKEN_DIV_CURRENCY = 0x00000119;
  public static final int TOKEN_LAST_SUSPENDED_TIME = 0x0000011a;
  public static final int TOKEN_DIV_LEVEL = 0x0000011e;
  public static final int TOKEN_DIV_TYPE = 0x0000011f;
  public static final int TOKEN_EXER_DATE_EARLIEST = 0x00000120;
  public static final int TOKEN_EXER_DATE_LATEST = 0x00000121;
  public static final int TOKEN_EXER_WARRANT_PRICE = 0x00000123;
  public static final int TOKEN_EXPIRATION_DATE = 0x00000124;
  public static final int TOKEN_FUND_VOL = 0x00000133;
  public static final int TOKEN_ORDER_ID = 0x00000134;
  public static final int TOKEN_SELLER_ID = 0x00000135;
  public static final int TOKEN_OPTION_ACTIVE_IND = 0x00000136;
  public static final int TOKEN_IND_ACTIVE_INSTR = 0x00000137;
  public static final int TOKEN_CONVERTED_IND = 0x0000013a;
  public static final int TOKEN_IND_PRICE_VOL = 0x0000013b;
  public static final int TOKEN_TRADE_TICK = 0x0000013c;
  public static final int TOKEN_ASK_INDIC_PRICE = 0x00000141;
  public static final int TOKEN_ASK_INDIC_SIZE = 0x00000142;
  public static final int TOKEN_BID_INDIC_PRICE = 0x00000143;
  public static final int TOKEN_BID_INDIC_SIZE = 0x00000144;
  public static final int TOKEN_TRADE_INDIC_HIGH = 0x00000145;
  public static final int TOKEN_TRADE_INDIC_LOW = 0x00000146;
  public static final int TOKEN_TRADE_INDIC_OPEN = 0x00000147;
  public static final int TOKEN_INDIC_OPEN_VOL = 0x00000148;
  public static final int TOKEN_MIN_INDIC_CURRENCY = 0x00000149;
  public static final int TOKEN_MIN_INDIC_PRICE_DATE = 0x0000014a;
  public static final int TOKEN_TRADE_INDIC_PRICE = 0x0000014b;
  public static final int TOKEN_TRADE_INDIC_VOL = 0x0000014c;
  public static final int TOKEN_INTERIM_PROFIT = 0x0000014d;
  public static final int TOKEN_ASK_IRR = 0x0000014e;
  public static final int TOKEN_AVG_IRR = 0x0000014f;
  public static final int TOKEN_BID_IRR = 0x00000150;
  public static final int TOKEN_ISSUER = 0x00000151;
  public static final int TOKEN_LIMIT_HIGH = 0x00000152;
  public static final int TOKEN_LIMIT_LOW = 0x00000153;
  public static final int TOKEN_MIN_LOT = 0x00000154;
  public static final int TOKEN_MATURITY_DATE = 0x00000155;
  public static final int TOKEN_OFFICIAL_MID_CLOSE = 0x00000156;
  public static final int TOKEN_MID_HIGH = 0x00000157;
  public static final int TOKEN_MID_LOW = 0x00000158;
  public static final int TOKEN_OFFICIAL_MID_PRICE = 0x00000159;
  public static final int TOKEN_MID_OPEN = 0x0000015a;
  public static final int TOKEN_MID_PRICE = 0x0000015b;
  public static final int TOKEN_MKT_NORMAL_SIZE = 0x0000015d;
  public static final int TOKEN_MKT_PERIOD_CODE = 0x0000015e;
  public static final int TOKEN_MKT_PHASE = 0x0000015f;
  public static final int TOKEN_MKT_SEGMENT = 0x00000160;
  public static final int TOKEN_MM_COND = 0x00000162;
  public static final int TOKEN_MM_ID = 0x00000163;
  public static final int TOKEN_MM_STATUS_CODE = 0x00000164;
  public static final int TOKEN_NAV_PRICE = 0x00000165;
  public static final int TOKEN_NAV_CHG = 0x00000166;
  public static final int TOKEN_NAV_OPEN = 0x00000167;
  public static final int TOKEN_YEST_NAV_PRICE = 0x00000168;
  public static final int TOKEN_CHG = 0x00000169;
  public static final int TOKEN_PCT_CHG = 0x0000016a;
  public static final int TOKEN_HOLDERS_COUNT = 0x0000016b;
  public static final int TOKEN_LAST_FLOOR_OFF_PAID = 0x0000016e;
  public static final int TOKEN_FLOOR_OFF_TRADE_VOL = 0x0000016f;
  public static final int TOKEN_OFF_MARKET_TRADE = 0x00000170;
  public static final int TOKEN_OPEN_INT = 0x00000171;
  public static final int TOKEN_OPEN_COUNT = 0x00000172;
  public static final int TOKEN_BUYER_ID = 0x00000177;
  public static final int TOKEN_NEXT_ORDER_ID = 0x00000178;
  public static final int TOKEN_PREV_ORDER_ID = 0x00000179;
  public static final int TOKEN_ORDER_POSITION = 0x0000017a;
  public static final int TOKEN_ORDER_STATUS = 0x0000017b;
  public static final int TOKEN_OTC_NON_STANDARD_SIZE = 0x0000017c;
  public static final int TOKEN_TRADE_PRICE_OTC_NON_STANDARD = 0x0000017d;
  public static final int TOKEN_SECOND_PERFORM_ID = 0x0000017e;
  public static final int TOKEN_CASH_PRICE = 0x0000017f;
  /**
   * The close variants are 0x180..0x182, and their YEST_ counterparts are 0x197..0x199 in the same
   * order. Each YEST_ token is therefore its current-day token plus 0x17 (23); for example, 0x180
   * + 0x17 = 0x197.
   */
  public static final int TOKEN_TRADE_CLOSE = 0x00000180;
  public static final int TOKEN_TRADE_OFFICIAL_CLOSE = 0x00000181;
  public static final int TOKEN_TRADE_REF_CLOSE = 0x00000182;
  public static final int TOKEN_PRICE_FIXING = 0x00000183;
  /**
   * In each high/low/open pair, the OFFICIAL_ token is the plain token plus 1: HIGH is
   * 0x184/0x185, LOW is 0x18a/0x18b and OPEN is 0x190/0x191, just as CLOSE is 0x180/0x181.
   */
  public static final int TOKEN_TRADE_HIGH = 0x00000184;
  public static final int TOKEN_TRADE_OFFICIAL_HIGH = 0x00000185;
  public static final int TOKEN_ISSUE_PRICE = 0x00000186;
  public static final int TOKEN_LAST_VALID_PRICE_DATE = 0x00000188;
  public static final int TOKEN_PRICE_LEVEL = 0x00000189;
  public static final int TOKEN_TRADE_LOW = 0x0000018a;
  public static final int TOKEN_TRADE_OFFICIAL_LOW = 0x0000018b;
  public static final int TOKEN_TRADE_MEAN_PRICE = 0x0000018c;
  public static final int TOKEN_LAST_TRADE_MEAN_PRICE = 0x0000018d;
  public static final int TOKEN_TRADE_MEAN_OPEN = 0x0000018e;
  public static final int TOKEN_OFFER_PRICE = 0x0000018f;
  public static final int TOKEN_TRADE_OPEN = 0x00000190;
  public static final int TOKEN_TRADE_OFFICIAL_OPEN = 0x00000191;
  public static final int TOKEN_FIRST_RANGE_OPEN = 0x00000192;
  public static final int TOKEN_SECOND_RANGE_OPEN = 0x00000193;
  public static final int TOKEN_PARITY = 0x00000194;
  public static final int TOKEN_PERFORM_PRICE = 0x00000195;
  public static final int TOKEN_REDEMPTION_PRICE = 0x00000196;
  public static final int TOKEN_YEST_TRADE_CLOSE = 0x00000197;
  public static final int TOKEN_YEST_TRADE_OFFICIAL_CLOSE = 0x00000198;
  public static final int TOKEN_YEST_TRADE_REF_CLOSE = 0x00000199;
  public static final int TOKEN_RATIO_DECIMAL = 0x0000019b;
  public static final int TOKEN_LAST_RELEASE_DATE = 0x0000019f;
  public static final int TOKEN_RECORD_RESET = 0x000001a0;
  public static final int TOKEN_SETTLE_DATE = 0x000001a1;
  public static final int TOKEN_SETTLE_PRICE = 0x000001a2;
  public static final int TOKEN_YEST_SETTLE_PRICE = 0x000001a3;
  public static final int TOKEN_SOURCE_DATE = 0x000001a4;
  public static final int TOKEN_SOURCE_TIME = 0x000001a5;
  public static final int TOKEN_SOURCE_UPDATE = 0x000001a6;
  public static final int TOKEN_STRIKE_PRICE = 0x000001a7;
  public static final int TOKEN_LAST_SUSPENDED_DATE = 0x000001aa;
  public static final int TOKEN_THEORETICAL_HIGH = 0x000001ab;
  public static final int TOKEN_THEORETICAL_LOW = 0x000001ac;
  public static final int TOKEN_THEORETICAL_MATCH = 0x000001ad;
  public static final int TOKEN_THEORETICAL_OPEN = 0x000001ae;
  public static final int TOKEN_RECORD_DEL = 0x000001af;
  public static final int TOKEN_TRADE_TREND = 0x000001b0;
  public static final int TOKEN_NEWS_TIME_MESSAGE = 0x000001b2;
  public static final int TOKEN_CURRENT_DATETIME = 0x000001b5;
  public static final int TOKEN_TOP_BOOK_MARKER = 0x000001b7;
  public static final int TOKEN_TRADE_BLOCK_COUNT = 0x000001b8;
  public static final int TOKEN_TRADE_BLOCK_VOL = 0x000001b9;
  public static final int TOKEN_TRADE_COUNT = 0x000001ba;
  public static final int TOKEN_TRADE_OFFICIAL_DATE = 0x000001bc;
  public static final int TOKEN_TRADE_ISSUES = 0x000001bd;
  public static final int TOKEN_TRADE_COND_PRICE = 0x000001bf;
  public static final int TOKEN_TRADE_COND_SIZE = 0x000001c0;
  public static final int TOKEN_TRADE_NOMINAL_PRICE = 0x000001c2;
  public static final int TOKEN_PREV_TRADE_DATE = 0x000001c3;
  public static final int TOKEN_TRADE_SPECIAL_PRICE = 0x000001c5;
  public static final int TOKEN_TRADE_PRICE_QUESTIONABLE = 0x000001c6;
  public static final int TOKEN_TRADE_SEQ = 0x000001c7;
  public static final int TOKEN_MIN_TRADE_SIZE = 0x000001c8;
  public static final int TOKEN_TRADE_STATUS = 0x000001c9;
  public static final int TOKEN_TRADE_OFFICIAL_TIME = 0x000001cb;
  public static final int TOKEN_TRADE_TOTAL_VALUE = 0x000001cc;
  public static final int TOKEN_TRADE_UNIQUE_ID = 0x000001cd;
  public static final int TOKEN_TRADE_VALUE_CLASS = 0x000001ce;
  public static final int TOKEN_TRADE_OFFICIAL_VOL = 0x000001cf;
  public static final int TOKEN_TRADE_PRICE_VOLATILITY = 0x000001d0;
  public static final int TOKEN_TRADE_VOL_VOLATILITY = 0x000001d1;
  public static final int TOKEN_CSP_UDP_SEQ = 0x000001d2;
  public static final int TOKEN_UNALLOCATED_DIST = 0x000001d3;
  public static final int TOKEN_PRICE_UNCROSSING = 0x000001d4;
  public static final int TOKEN_UPDATE_ACTION = 0x000001d5;
  public static final int TOKEN_CASH_SIZE = 0x000001d6;
  public static final int TOKEN_YEST_TRADE_VOL = 0x000001d9;
  public static final int TOKEN_VWAP = 0x000001da;
  public static final int TOKEN_CUM_VWAP = 0x000001db;
  public static final int TOKEN_LIFETIME_LOW_DATE = 0x000001dc;
  public static final int TOKEN_RESET_VALUE = 0x000001dd;
  public static final int TOKEN_BID_PART_CODE = 0x000001de;
  public static final int TOKEN_ASK_PART_CODE = 0x000001df;
  /**
   * TOKEN_CSP_ORIG_VALUE (0x1e3 = 483) closes this run. The next group starts at
   * TOKEN_FIRST_TRADE_ALERT (0x247 = 583), exactly 100 higher.
   */
  public static final int TOKEN_CSP_ORIG_VALUE = 0x000001e3;

  public static final int TOKEN_FIRST_TRADE_ALERT = 0x00000247;
  public static final int TOKEN_PREV_PRICE_VOL = 0x00000248;
  public static final int TOKEN_TRADE_TICK_UP = 0x00000249;
  public static final int TOKEN_TRADE_TICK_DOWN = 0x0000024a;
  /**
   * The week-52 and market high/low alert tokens and TOKEN_VOL_ALERT step by 2: 0x24b, 0x24d,
   * 0x24f, 0x251 and 0x253. The odd values in between belong to no constant, so a range test over
   * these five would also accept unrelated numbers.
   */
  public static final int TOKEN_WEEK52_TRADE_LOW_ALERT = 0x0000024b;
  public static final int TOKEN_WEEK52_TRADE_HIGH_ALERT = 0x0000024d;
  public static final int TOKEN_MARKET_LOW_ALERT = 0x0000024f;
  public static final int TOKEN_MARKET_HIGH_ALERT = 0x00000251;
  public static final int TOKEN_VOL_ALERT = 0x00000253;
  public static final int TOKEN_TRADE_AUTO_VWAP = 0x00000255;
  public static final int TOKEN_INDEX_ID = 0x00000256;
  public static final int TOKEN_YEST_TRADE_MEAN_PRICE = 0x00000257;
  public static final int TOKEN_PART_OPEN_INT = 0x0000025b;
  public static final int TOKEN_DIV_PCT_VALUE = 0x0000025c;
  public static final int TOKEN_PREV_PART_CODE = 0x0000025d;
  public static final int TOKEN_DIV_RECORD_DATE = 0x0000025e;
  public static final int TOKEN_NAV_LOW = 0x0000025f;
  public static final int TOKEN_DIRECT_YIELD = 0x00000260;
  /**
   * Depth-level tokens are interleaved with unrelated ones; TOKEN_NAV_HIGH sits at 0x263 between
   * bid size and bid price. TOKEN_PRICE_LEVEL_BID_COUNT (0x262) is also distinct from
   * TOKEN_LEVEL_BID_COUNT (0x268). Bid size to ask size is +4 but bid price to ask price is +2, so
   * no single offset maps one side to the other.
   */
  public static final int TOKEN_LEVEL_BID_SIZE = 0x00000261;
  public static final int TOKEN_PRICE_LEVEL_BID_COUNT = 0x00000262;
  public static final int TOKEN_NAV_HIGH = 0x00000263;
  public static final int TOKEN_LEVEL_BID_PRICE = 0x00000264;
  public static final int TOKEN_LEVEL_ASK_SIZE = 0x00000265;
  public static final int TOKEN_LEVEL_ASK_PRICE = 0x00000266;
  public static final int TOKEN_PRICE_LEVEL_ASK_COUNT = 0x00000267;
  public static final int TOKEN_LEVEL_BID_COUNT = 0x00000268;
  public static final int TOKEN_LEVEL_ASK_COUNT = 0x00000269;
  public static final int TOKEN_CHG_RATE = 0x0000026a;
  public static final int TOKEN_YEST_DIRECT_YIELD = 0x0000026b;
  public static final int TOKEN_ABVR_CURRENCY = 0x0000026c;
  public static final int TOKEN_SUSPEND_RESUME_IND = 0x0000026d;
  public static final int TOKEN_REF_PRICE = 0x0000026e;
  public static final int TOKEN_TRADE_NON_STANDARD_PRICE = 0x0000026f;
  public static final int TOKEN_AUCTION_PRICE = 0x00000270;
  public static final int TOKEN_ASK_AUTOQUOTE_PRICE = 0x00000271;
  public static final int TOKEN_BID_AUTOQUOTE_PRICE = 0x00000272;
  public static final int TOKEN_ASK_NONCONT_PRICE = 0x00000273;
  public static final int TOKEN_BID_NONCONT_PRICE = 0x00000274;
  public static final int TOKEN_CONTROL_PRICE = 0x00000275;
  public static final int TOKEN_LATE_TRADE_PRICE = 0x00000276;
  public static final int TOKEN_THRESHOLD_LOW = 0x00000277;
  public static final int TOKEN_ASK_AGGREGATE_PRICE = 0x00000278;
  public static final int TOKEN_BID_AGGREGATE_PRICE = 0x00000279;
  public static final int TOKEN_SUBSCRIPTION_PRICE = 0x0000027a;
  public static final int TOKEN_THRESHOLD_UP = 0x0000027b;
  public static final int TOKEN_DOL_HIGH = 0x0000027c;
  public static final int TOKEN_DOL_LOW = 0x0000027d;
  public static final int TOKEN_PRE_OPEN_FORRUNNER_PRICE = 0x0000027e;
  public static final int TOKEN_COUPON_EX_LOW = 0x0000027f;
  public static final int TOKEN_OPTION_LIQUIDATION_INDEX = 0x00000280;
  public static final int TOKEN_10YR_BETA_BOND = 0x00000281;
  public static final int TOKEN_COUPON_EX_HIGH = 0x00000282;
  public static final int TOKEN_ASK_NONCONT_SIZE = 0x00000283;
  public static final int TOKEN_BENCHMARK_BOND_IND = 0x00000284;
  public static final int TOKEN_AUCTION_VOL = 0x00000285;
  public static final int TOKEN_SETTLE_IND = 0x00000286;
  public static final int TOKEN_YIELD_IND = 0x00000287;
  public static final int TOKEN_TRANSACTION_PRICE_IND = 0x00000288;
  public static final int TOKEN_TRANSACTION_TYPE = 0x00000289;
  public static final int TOKEN_MSG_CLEAR_IND = 0x0000028a;
  public static final int TOKEN_TRADE_NON_STANDARD_VOL = 0x0000028b;
  public static final int TOKEN_EXPIRE_SOURCE = 0x0000028c;
  public static final int TOKEN_ASK_SIZE_IND = 0x0000028d;
  public static final int TOKEN_BID_NONCONT_SIZE = 0x0000028e;
  public static final int TOKEN_BID_STATUS = 0x0000028f;
  public static final int TOKEN_CLEAR_PRICE_IND = 0x00000290;
  public static final int TOKEN_LATE_TRADE_VOL = 0x00000291;
  public static final int TOKEN_QUOTE_ORDER_IND = 0x00000292;
  public static final int TOKEN_EVENT_TIME = 0x00000293;
  public static final int TOKEN_PERFORMANCE_ID = 0x00000294;
  public static final int TOKEN_PERFORMANCE_PCT_VALUE = 0x00000295;
  public static final int TOKEN_BLANK_IND = 0x00000296;
  public static final int TOKEN_INTEREST_NOMINAL_RATE = 0x00000297;
  public static final int TOKEN_BID_SIZE_IND = 0x00000298;
  public static final int TOKEN_CLOSE_FLAG = 0x00000299;
  public static final int TOKEN_BOOK_CLOSE_IND = 0x0000029a;
  public static final int TOKEN_ORDER_CROSS_IND = 0x0000029b;
  public static final int TOKEN_DATA_SOURCE = 0x0000029c;
  public static final int TOKEN_DIV_EX_CODE = 0x0000029d;
  public static final int TOKEN_FRACTIONAL_IND = 0x0000029e;
  public static final int TOKEN_HIDDEN_VOL = 0x0000029f;
  public static final int TOKEN_HIDDEN_VOL_IND = 0x000002a0;
  public static final int TOKEN_TRADE_GROUP_CODE = 0x000002a1;
  public static final int TOKEN_UNCROSSING_VOL = 0x000002a2;
  public static final int TOKEN_CHANGE_STATUS_DATE = 0x000002a3;
  public static final int TOKEN_DIV_REMOVAL_DATE = 0x000002a4;
  public static final int TOKEN_PURCHASE_RE_DATE = 0x000002a5;
  public static final int TOKEN_NAV_IND = 0x000002a6;
  public static final int TOKEN_FUND_EXCH_CERT_COUNT = 0x000002a7;
  public static final int TOKEN_SHRS_CIRCULATION_COUNT = 0x000002a8;
  public static final int TOKEN_BOND_PAY_DATE = 0x000002a9;
  public static final int TOKEN_BOND_ASK_AGGREGATE_COUNT = 0x000002aa;
  public static final int TOKEN_BOND_BID_AGGREGATE_COUNT = 0x000002ab;
  public static final int TOKEN_DIV_IND = 0x000002ac;
  public static final int TOKEN_EARLIEST_DATE = 0x000002ad;
  public static final int TOKEN_FINAL_DATE = 0x000002ae;
  public static final int TOKEN_LAST_TRADE_COND = 0x000002af;
  public static final int TOKEN_PURCHASE_DATE = 0x000002b0;
  public static final int TOKEN_WARRANT_RATIO_VALUE = 0x000002b1;
  public static final int TOKEN_SUSPEND_RESUME_TIME = 0x000002b2;
  public static final int TOKEN_TRADE_TIME_IND = 0x000002b3;
  public static final int TOKEN_TRADE_DEPTH_PHASE = 0x000002b4;
  public static final int TOKEN_BOND_DELIST_DATE = 0x000002b5;
  public static final int TOKEN_CYCLE_MSG_IND = 0x000002b6;
  public static final int TOKEN_PRICE_VOL_IND = 0x000002b7;
  public static final int TOKEN_DIV_OPTION = 0x000002b8;
  public static final int TOKEN_MODIFICATION_PRICE = 0x000002b9;
  public static final int TOKEN_COUPON_RATE = 0x000002ba;
  public static final int TOKEN_BID_ASK_LEVEL = 0x000002bb;
  public static final int TOKEN_BOND_RATING = 0x000002bc;
  public static final int TOKEN_XETRA_TRADE_SIZE = 0x000002bd;
  public static final int TOKEN_XETRA_TRADE_PRICE = 0x000002be;
  public static final int TOKEN_PRODUCT_STATUS = 0x000002bf;
  public static final int TOKEN_QUOTE_IND = 0x000002c0;
  public static final int TOKEN_INSTR_STATUS = 0x000002c1;
  public static final int TOKEN_QUOTE_SPREAD_VALUE = 0x000002c2;
  public static final int TOKEN_XETRA_TRADE_TYPE = 0x000002c3;
  public static final int TOKEN_ANNOUNCEMENT_PRESS_RELEASE = 0x000002c4;
  public static final int TOKEN_PERFORMANCE_FEE = 0x000002c5;
  public static final int TOKEN_DIV_EX_PROVISIONAL_DATE = 0x000002c6;
  public static final int TOKEN_BID_TAKEOVER_STATUS = 0x000002c7;
  public static final int TOKEN_HOLDERS = 0x000002c8;
  public static final int TOKEN_VOL_WEIGHTED_OPEN = 0x000002c9;
  public static final int TOKEN_SELL_VOL = 0x000002ca;
  public static final int TOKEN_SELL_PCT_VALUE = 0x000002cb;
  public static final int TOKEN_BUY_VOL = 0x000002cc;
  public static final int TOKEN_BUY_PCT_VALUE = 0x000002cd;
  public static final int TOKEN_PREPARE_DATE = 0x000002ce;
  public static final int TOKEN_PREPARE_TIME = 0x000002cf;
  public static final int TOKEN_BUY_NOT_EXECUTE_VALUE = 0x000002d0;
  public static final int TOKEN_SELL_NOT_EXECUTE_VALUE = 0x000002d1;
  public static final int TOKEN_MONEY_FLOW_EXECUTE_VALUE = 0x000002d2;
  public static final int TOKEN_MONEY_FLOW_BOOK_OFF_EXECUTE_VALUE = 0x000002d3;
  public static final int TOKEN_TIME_WEIGHTED_AVG_SPREAD_VALUE = 0x000002d4;
  public static final int TOKEN_PERIOD_LENGTH = 0x000002d5;
  public static final int TOKEN_TRUST_SECURITY_WEIGHT = 0x000002d6;
  public static final int TOKEN_SECURITY_WEIGHT = 0x000002d7;
  public static final int TOKEN_MANAGER_COUNT = 0x000002d8;
  public static final int TOKEN_FUND_COUNT = 0x000002d9;
  public static final int TOKEN_OVERWEIGHT_POSITION = 0x000002da;
  public static final int TOKEN_CONVICTION_FACTOR_VALUE = 0x000002db;
  public static final int TOKEN_GENERATE_DATE = 0x000002dc;
  public static final int TOKEN_MANAGER_ID = 0x000002dd;
  public static final int TOKEN_FUND_MANAGER_RATIO_VALUE = 0x000002de;
  public static final int TOKEN_CLASSIFICATION_CLASS_CODE = 0x000002df;
  public static final int TOKEN_MONTH_PERIOD_COUNT = 0x000002e0;
  public static final int TOKEN_PERIOD_START = 0x000002e1;
  public static final int TOKEN_PERIOD_END = 0x000002e2;
  public static final int TOKEN_MANAGER_PERFORMANCE_VALUE = 0x000002e3;
  public static final int TOKEN_MANAGER_PERFORMANCE_AVG_VALUE = 0x000002e4;
  public static final int TOKEN_MONTHLY_BEST_PERFORMANCE_VALUE = 0x000002e5;
  public static final int TOKEN_MONTHLY_BEST_PERFORMANCE_DATE = 0x000002e6;
  public static final int TOKEN_MONTHLY_WORST_PERFORMANCE_VALUE = 0x000002e7;
  public static final int TOKEN_MONTHLY_WORST_PERFORMANCE_DATE = 0x000002e8;
  /**
   * The period return tokens run from 0x2e9 to 0x2f2 as plain/DRIP pairs: 3MTHS is 0x2e9/0x2ea,
   * 1YR is 0x2ed/0x2ee and 5YR is 0x2f1/0x2f2. The alpha and beta tokens that follow use the same
   * period order: 3MTHS, 6MTHS, 1YR, 3YR, 5YR.
   */
  public static final int TOKEN_3MTHS_RETURN = 0x000002e9;
  public static final int TOKEN_3MTHS_DRIP_RETURN = 0x000002ea;
  public static final int TOKEN_6MTHS_RETURN = 0x000002eb;
  public static final int TOKEN_MTHS_DRIP_RETURN = 0x000002ec;
  public static final int TOKEN_1YR_RETURN = 0x000002ed;
  public static final int TOKEN_1YR_DRIP_RETURN = 0x000002ee;
  public static final int TOKEN_3YR_RETURN = 0x000002ef;
  public static final int TOKEN_3YR_DRIP_RETURN = 0x000002f0;
  public static final int TOKEN_5YR_RETURN = 0x000002f1;
  public static final int TOKEN_5YR_DRIP_RETURN = 0x000002f2;
  public static final int TOKEN_ANNUALIZED_NET_YIELD = 0x000002f3;
  /**
   * For each period, the beta token is the alpha token plus 5: 0x2f4 + 5 = 0x2f9 for 3MTHS, and
   * 0x2f8 + 5 = 0x2fd for 5YR.
   */
  public static final int TOKEN_3MTHS_ALPHA_VALUE = 0x000002f4;
  public static final int TOKEN_6MTHS_ALPHA_VALUE = 0x000002f5;
  public static final int TOKEN_1YR_ALPHA_VALUE = 0x000002f6;
  public static final int TOKEN_3YR_ALPHA_VALUE = 0x000002f7;
  public static final int TOKEN_5YR_ALPHA_VALUE = 0x000002f8;
  public static final int TOKEN_3MTHS_BETA_VALUE = 0x000002f9;
  public static final int TOKEN_6MTHS_BETA_VALUE = 0x000002fa;
  public static final int TOKEN_1YR_BETA_VALUE = 0x000002fb;
  public static final int TOKEN_3YR_BETA_VALUE = 0x000002fc;
  public static final int TOKEN_5YR_BETA_VALUE = 0x000002fd;
  /**
   * Average volume for the five periods runs 0x2ff..0x303. Cumulative volume runs 0x304..0x307 for
   * the first four periods, each being the average token plus 5 (0x2ff + 5 = 0x304).
   * TOKEN_5YR_CUM_VOL is 0x30e, not 0x308, which is TOKEN_HOLDER_RANKING, so it has to be used by
   * name rather than computed.
   */
  public static final int TOKEN_3MTHS_AVG_VOL = 0x000002ff;
  public static final int TOKEN_6MTHS_AVG_VOL = 0x00000300;
  public static final int TOKEN_1YR_AVG_VOL = 0x00000301;
  public static final int TOKEN_3YR_AVG_VOL = 0x00000302;
  public static final int TOKEN_5YR_AVG_VOL = 0x00000303;
  public static final int TOKEN_3MTHS_CUM_VOL = 0x00000304;
  public static final int TOKEN_6MTHS_CUM_VOL = 0x00000305;
  public static final int TOKEN_1YR_CUM_VOL = 0x00000306;
  public static final int TOKEN_3YR_CUM_VOL = 0x00000307;
  public static final int TOKEN_HOLDER_RANKING = 0x00000308;
  public static final int TOKEN_SHRS_COUNT = 0x00000309;
  public static final int TOKEN_SHRS_PCT_VALUE = 0x0000030a;
  public static final int TOKEN_PREV_SHRS_COUNT = 0x0000030b;
  public static final int TOKEN_PREV_SHRS_PCT_VALUE = 0x0000030c;
  public static final int TOKEN_PREV_DATE = 0x0000030d;
  public static final int TOKEN_5YR_CUM_VOL = 0x0000030e;
  public static final int TOKEN_CURRENT_INSIDE_MATCH = 0x0000030f;
  public static final int TOKEN_VARIATION_PRICE_IND = 0x00000310;
  public static final int TOKEN_IMBALANCE_SIDE = 0x00000311;
  public static final int TOKEN_NO_INDIC_CLEAR_PRICE = 0x00000312;
  public static final int TOKEN_BID_PREVAIL_PRICE = 0x00000313;
  public static final int TOKEN_ASK_PREVAIL_PRICE = 0x00000314;
  public static final int TOKEN_FAR_INDIC_CLEAR_PRICE = 0x00000315;
  public static final int TOKEN_BID_CLOSE_SIZE = 0x00000316;
  public static final int TOKEN_ASK_CLOSE_SIZE = 0x00000317;
  public static final int TOKEN_NEAR_INDIC_CLEAR_PRICE = 0x00000318;
  public static final int TOKEN_PREVAIL_PRICE_IND = 0x00000319;
  public static final int TOKEN_SHRS_PAIRED_NUM = 0x0000031a;
  public static final int TOKEN_SHRS_IMBALANCE_NUM = 0x0000031b;
  public static final int TOKEN_FLOOR_OFF_HIGH_PAID = 0x0000031d;
  public static final int TOKEN_FLOOR_OFF_LOW_PAID = 0x0000031e;
  public static final int TOKEN_SEVENDAY_YIELD_HIGH = 0x0000031f;
  public static final int TOKEN_SEVENDAY_YIELD_LOW = 0x00000320;
  public static final int TOKEN_SEVENDAY_YIELD_OPEN = 0x00000321;
  public static final int TOKEN_DIV_NET_RATE = 0x00000322;
  public static final int TOKEN_ANNOUNCEMENT_DATE = 0x00000323;
  public static final int TOKEN_MSG_WARNING_IND = 0x00000324;
  public static final int TOKEN_PRICE_COND = 0x00000325;
  public static final int TOKEN_PREV_MONTH_VOL = 0x00000326;
  public static final int TOKEN_TRADE_REPORT_COND = 0x00000327;
  public static final int TOKEN_BARGAIN_COND = 0x00000328;
  public static final int TOKEN_STRIKE_FRACTIONAL_IND = 0x00000329;
  public static final int TOKEN_CITY_ID = 0x0000032a;

  public static final int TOKEN_REGION_ID = 0x0000032b;
  public static final int TOKEN_ISSUE_DATE = 0x0000032c;
  public static final int TOKEN_ISSUE_ID = 0x0000032d;
  public static final int TOKEN_LOT_SIZE = 0x0000032e;
  public static final int TOKEN_NO_SEQ = 0x0000032f;
  public static final int TOKEN_MSG_TYPE = 0x00000330;
  public static final int TOKEN_ORDER_IMBALANCE_VOL = 0x00000331;
  public static final int TOKEN_INDEX_INDIC_PRICE = 0x00000333;
  public static final int TOKEN_TRADE_OFFICIAL_HIGH_TIME = 0x00000334;
  public static final int TOKEN_TRADE_OFFICIAL_LOW_TIME = 0x00000335;
  public static final int TOKEN_OFFICIAL_OPEN_TIME = 0x00000336;
  /**
   * TOKEN_OFFICIAL_CLOSE_TIME (0x337 = 823) is the last of the field tokens below 1000. The
   * condition tokens that follow start at 0x7d0 = 2000.
   */
  public static final int TOKEN_OFFICIAL_CLOSE_TIME = 0x00000337;

  /**
   * QUOTE_COND_1..5 are consecutive from 0x7d0 (2000), so condition n is 0x7d0 + n - 1. For n = 4
   * that gives 0x7d3, which is TOKEN_QUOTE_COND_4.
   */
  public static final int TOKEN_QUOTE_COND_1 = 0x000007d0;
  public static final int TOKEN_QUOTE_COND_2 = 0x000007d1;
  public static final int TOKEN_QUOTE_COND_3 = 0x000007d2;
  public static final int TOKEN_QUOTE_COND_4 = 0x000007d3;
  public static final int TOKEN_QUOTE_COND_5 = 0x000007d4;
  /**
   * TRADE_COND_1..5 are consecutive from 0x9c4 (2500), so condition n is 0x9c4 + n - 1. For
   * example, n = 3 gives 0x9c6 = 2502.
   */
  public static final int TOKEN_TRADE_COND_1 = 0x000009c4;
  public static final int TOKEN_TRADE_COND_2 = 0x000009c5;
  public static final int TOKEN_TRADE_COND_3 = 0x000009c6;
  public static final int TOKEN_TRADE_COND_4 = 0x000009c7;
  public static final int TOKEN_TRADE_COND_5 = 0x000009c8;
  /**
   * TOKEN_MKT_TYPE (0x9c9) comes right after TOKEN_TRADE_COND_5 (0x9c8). A loop that computes
   * trade-condition tokens must stop at n = 5, or it reaches this unrelated field.
   */
  public static final int TOKEN_MKT_TYPE = 0x000009c9;
  public static final int TOKEN_STOCK_GROUP_STATUS = 0x000009ca;

  /**
   * The reference and fundamental fields from here to TOKEN_LOCAL_CODE have no gaps: the 171
   * constants take exactly the values 3000 (0xbb8) through 3170 (0xc62), each one more than the
   * line before.
   */
  public static final int TOKEN_30DAY_MEAN_VOL = 0x00000bb8;
  public static final int TOKEN_FUND_5YR_PCT_GROWTH = 0x00000bb9;
  public static final int TOKEN_ADJ_FACTOR = 0x00000bba;
  public static final int TOKEN_ADR_RATIO = 0x00000bbb;
  public static final int TOKEN_DIV_RATE = 0x00000bbc;
  public static final int TOKEN_FUND_BETA = 0x00000bbd;
  public static final int TOKEN_RATING = 0x00000bbe;
  public static final int TOKEN_RATING_ID = 0x00000bbf;
  public static final int TOKEN_BOND_TYPE = 0x00000bc0;
  public static final int TOKEN_BOOK_VAL_PER_SHR = 0x00000bc1;
  public static final int TOKEN_BUSINESS_DESC = 0x00000bc2;
  public static final int TOKEN_CA_COMMENT = 0x00000bc3;
  public static final int TOKEN_CAL_YR_TRADE_HIGH = 0x00000bc4;
  public static final int TOKEN_CAL_YR_TRADE_LOW = 0x00000bc5;
  public static final int TOKEN_CONTRACT_UNITS = 0x00000bc6;
  public static final int TOKEN_CONTRACT_SIZE = 0x00000bc7;
  public static final int TOKEN_ENUM_CONTRACT_UNITS = 0x00000bc8;
  public static final int TOKEN_LIFETIME_HIGH = 0x00000bc9;
  public static final int TOKEN_CURRENT_ASSETS = 0x00000bca;
  public static final int TOKEN_CURRENT_LIAB = 0x00000bcb;
  public static final int TOKEN_ERN_CURRENTYR_PS_PRICE = 0x00000bcc;
  public static final int TOKEN_BAL_SHT_DATE = 0x00000bcd;
  public static final int TOKEN_CAL_YR_TRADE_HIGH_DATE = 0x00000bce;
  public static final int TOKEN_CAL_YR_TRADE_LOW_DATE = 0x00000bcf;
  public static final int TOKEN_WEEK52_TRADE_HIGH_DATE = 0x00000bd0;
  public static final int TOKEN_WEEK52_TRADE_LOW_DATE = 0x00000bd1;
  public static final int TOKEN_FUND_SYMBOL_DELISTED = 0x00000bd2;
  public static final int TOKEN_PREV_SRC_ID = 0x00000bd3;
  public static final int TOKEN_YEST_DIV_PCT_CLOSE = 0x00000bd4;
  public static final int TOKEN_ERN_COMMENT = 0x00000bd5;
  public static final int TOKEN_EFFECTIVE_DATE = 0x00000bd6;
  public static final int TOKEN_DIV_EX_DATE = 0x00000bd7;
  public static final int TOKEN_SRC_DESC = 0x00000bd8;
  public static final int TOKEN_FUND_COMMENT = 0x00000bd9;
  public static final int TOKEN_FUND_YR_FISCAL = 0x00000bda;
  public static final int TOKEN_FUND_FOOTNOTE = 0x00000bdb;
  public static final int TOKEN_ERN_INTERIM_COMMENT = 0x00000bdc;
  public static final int TOKEN_ERN_INTERIM_DATE_PERIOD = 0x00000bdd;
  public static final int TOKEN_SYMBOL_IPO = 0x00000bde;
  public static final int TOKEN_DIV_PRICE = 0x00000bdf;
  public static final int TOKEN_ERN_INTERIM_PS_PRICE = 0x00000be0;
  public static final int TOKEN_LEAPS = 0x00000be1;
  public static final int TOKEN_INSTR_LOCAL_TYPE = 0x00000be2;
  public static final int TOKEN_FUND_LONG_TERM_DEBT = 0x00000be3;
  public static final int TOKEN_FUND_MARKET_CAP = 0x00000be4;
  public static final int TOKEN_WEEK52_HIGH_COUNT = 0x00000be5;
  public static final int TOKEN_WEEK52_LOW_COUNT = 0x00000be6;
  public static final int TOKEN_ERN_NEXTYR_PS_PRICE = 0x00000be7;
  public static final int TOKEN_OPTION_ROOT = 0x00000be8;
  public static final int TOKEN_VOLATILITY = 0x00000be9;
  public static final int TOKEN_COMMON_SHRS_OUT = 0x00000bea;
  public static final int TOKEN_ENUM_PREV_SRC_ID = 0x00000beb;
  public static final int TOKEN_DIV_PAY_DATE = 0x00000bec;
  public static final int TOKEN_FUND_PCT_INST_HLD = 0x00000bed;
  public static final int TOKEN_RATIO_PE = 0x00000bee;
  public static final int TOKEN_PREV_INSTR_NAME = 0x00000bef;
  public static final int TOKEN_FUND_PREV_CUSIP = 0x00000bf0;
  public static final int TOKEN_PREV_SRC_DESC = 0x00000bf1;
  public static final int TOKEN_YR_DIV_RANGE_REF_PRICE = 0x00000bf2;
  public static final int TOKEN_PREV_SYMBOL_TICKER = 0x00000bf3;
  public static final int TOKEN_WEEK52_TRADE_HIGH = 0x00000bf4;
  public static final int TOKEN_WEEK52_TRADE_LOW = 0x00000bf5;
  public static final int TOKEN_PRICE_UNIT_CODE = 0x00000bf6;
  public static final int TOKEN_RECORD_STATUS = 0x00000bf7;
  public static final int TOKEN_ERN_YR_REF_DATE = 0x00000bf8;
  public static final int TOKEN_YR_RANGE_REF_HILO = 0x00000bf9;
  public static final int TOKEN_SYMBOL_RESUMED = 0x00000bfa;
  public static final int TOKEN_FUND_SP_RANK = 0x00000bfb;
  public static final int TOKEN_FUND_SP_STARS = 0x00000bfc;
  public static final int TOKEN_FUND_IND_SP400 = 0x00000bfd;
  public static final int TOKEN_FUND_IND_SP500 = 0x00000bfe;
  public static final int TOKEN_FUND_IND_SP600 = 0x00000bff;
  /**
   * SPLIT_1_DATE..SPLIT_3_DATE are 0xc00..0xc02. SPLIT_FACTOR is 0xc03, and SPLIT_FACTOR_1..3 are
   * 0xc04..0xc06. So SPLIT_FACTOR_n = SPLIT_FACTOR + n and SPLIT_n_DATE = SPLIT_1_DATE + n - 1;
   * for n = 2 these give 0xc05 and 0xc01.
   */
  public static final int TOKEN_SPLIT_1_DATE = 0x00000c00;
  public static final int TOKEN_SPLIT_2_DATE = 0x00000c01;
  public static final int TOKEN_SPLIT_3_DATE = 0x00000c02;
  public static final int TOKEN_SPLIT_FACTOR = 0x00000c03;
  public static final int TOKEN_SPLIT_FACTOR_1 = 0x00000c04;
  public static final int TOKEN_SPLIT_FACTOR_2 = 0x00000c05;
  public static final int TOKEN_SPLIT_FACTOR_3 = 0x00000c06;
  public static final int TOKEN_SPLIT_RATIO = 0x00000c07;
  public static final int TOKEN_LIFETIME_LOW = 0x00000c08;
  public static final int TOKEN_SYMBOL_SUSPENDED = 0x00000c09;
  public static final int TOKEN_TOTAL_VALUE = 0x00000c0a;
  public static final int TOKEN_SYMBOL_UNDERLYING_TICKER = 0x00000c0b;
  public static final int TOKEN_WEB_ADDRESS = 0x00000c0c;
  public static final int TOKEN_WRAPS = 0x00000c0d;
  public static final int TOKEN_YIELD = 0x00000c0e;
  public static final int TOKEN_SEVENDAY_YIELD = 0x00000c0f;
  public static final int TOKEN_SEVENDAY_ANNUALIZED_YIELD = 0x00000c10;
  public static final int TOKEN_ERN_PREV_INTERIM_PS_PRICE = 0x00000c11;
  public static final int TOKEN_DIV_YIELD = 0x00000c12;
  public static final int TOKEN_YEST_YIELD = 0x00000c13;
  public static final int TOKEN_FUND_ENUM_FOOTNOTE = 0x00000c14;
  public static final int TOKEN_YEST_MATURITY_YIELD = 0x00000c15;
  public static final int TOKEN_ERN_12MTHS_PS_PRICE = 0x00000c16;
  /**
   * Each of the four years has the same seven fields in the same order: DIV_PRICE, ERN PS_PRICE,
   * ERN PS_EQU, TRADE_HIGH, TRADE_LOW, FUND NET_INCOME and REVENUE. Each year's block starts 7
   * after the previous one, so year n's field is the YR1 token plus 7 * (n - 1). For example,
   * TOKEN_ERN_YR1_PS_PRICE 0xc18 + 14 = 0xc26 = TOKEN_ERN_YR3_PS_PRICE.
   */
  public static final int TOKEN_YR1_DIV_PRICE = 0x00000c17;
  public static final int TOKEN_ERN_YR1_PS_PRICE = 0x00000c18;
  public static final int TOKEN_ERN_YR1_PS_EQU = 0x00000c19;
  public static final int TOKEN_YR1_TRADE_HIGH = 0x00000c1a;
  public static final int TOKEN_YR1_TRADE_LOW = 0x00000c1b;
  public static final int TOKEN_FUND_YR1_NET_INCOME = 0x00000c1c;
  public static final int TOKEN_YR1_REVENUE = 0x00000c1d;
  public static final int TOKEN_YR2_DIV_PRICE = 0x00000c1e;
  public static final int TOKEN_ERN_YR2_PS_PRICE = 0x00000c1f;
  public static final int TOKEN_ERN_YR2_PS_EQU = 0x00000c20;
  public static final int TOKEN_YR2_TRADE_HIGH = 0x00000c21;
  public static final int TOKEN_YR2_TRADE_LOW = 0x00000c22;
  public static final int TOKEN_FUND_YR2_NET_INCOME = 0x00000c23;
  public static final int TOKEN_YR2_REVENUE = 0x00000c24;
  public static final int TOKEN_YR3_DIV_PRICE = 0x00000c25;
  public static final int TOKEN_ERN_YR3_PS_PRICE = 0x00000c26;
  public static final int TOKEN_ERN_YR3_PS_EQU = 0x00000c27;
  public static final int TOKEN_YR3_TRADE_HIGH = 0x00000c28;
  public static final int TOKEN_YR3_TRADE_LOW = 0x00000c29;
  public static final int TOKEN_FUND_YR3_NET_INCOME = 0x00000c2a;
  public static final int TOKEN_YR3_REVENUE = 0x00000c2b;
  public static final int TOKEN_YR4_DIV_PRICE = 0x00000c2c;
  public static final int TOKEN_ERN_YR4_PS_PRICE = 0x00000c2d;
  public static final int TOKEN_ERN_YR4_PS_EQU = 0x00000c2e;
  public static final int TOKEN_YR4_TRADE_HIGH = 0x00000c2f;
  public static final int TOKEN_YR4_TRADE_LOW = 0x00000c30;
  public static final int TOKEN_FUND_YR4_NET_INCOME = 0x00000c31;
  public static final int TOKEN_YR4_REVENUE = 0x00000c32;
  public static final int TOKEN_CUSIP = 0x00000c33;
  public static final int TOKEN_GICS = 0x00000c34;
  public static final int TOKEN_ISIN = 0x00000c35;
  public static final int TOKEN_SEDOL = 0x00000c36;
  public static final int TOKEN_INSTR_NAME = 0x00000c37;
  public static final int TOKEN_EQRN_YR_REF_DATE = 0x00000c38;
  public static final int TOKEN_ENUM_SRC_PRIMARY_ID = 0x00000c39;
  public static final int TOKEN_ENUM_SRC_UNDERLYING_ID = 0x00000c3a;
  public static final int TOKEN_PREF_SHRS_OUT = 0x00000c3b;
  public static final int TOKEN_INSTR_TYPE = 0x00000c3c;
  public static final int TOKEN_ENUM_INSTR_TYPE = 0x00000c3d;
  public static final int TOKEN_FUND_LOCAL_IND_SECTOR = 0x00000c3e;
  public static final int TOKEN_SYMBOL_LOW_SPEED = 0x00000c3f;
  public static final int TOKEN_MATURITY_YIELD = 0x00000c40;
  public static final int TOKEN_FUND_INDEX_MEMBERSHIP = 0x00000c41;
  public static final int TOKEN_FUND_52WEEK_TRADE_HIGH_DATE = 0x00000c42;
  public static final int TOKEN_DIV_EXMARKER_START = 0x00000c43;
  public static final int TOKEN_DIV_EXMARKER_END = 0x00000c44;
  public static final int TOKEN_FUND_52WEEK_TRADE_LOW_DATE = 0x00000c45;
  /**
   * The HISTORICAL_ DATE, CLOSE, OPEN, TRADE_HIGH, TRADE_LOW and TRADE_VOL tokens are the six
   * consecutive values 0xc46..0xc4b, in that order.
   */
  public static final int TOKEN_HISTORICAL_DATE = 0x00000c46;
  public static final int TOKEN_HISTORICAL_CLOSE = 0x00000c47;
  public static final int TOKEN_HISTORICAL_OPEN = 0x00000c48;
  public static final int TOKEN_HISTORICAL_TRADE_HIGH = 0x00000c49;
  public static final int TOKEN_HISTORICAL_TRADE_LOW = 0x00000c4a;
  public static final int TOKEN_HISTORICAL_TRADE_VOL = 0x00000c4b;
  public static final int TOKEN_ERN_12MTHS_DILUTED_PS_PRICE = 0x00000c4c;
  public static final int TOKEN_ERN_DILUTED_PS_DATE = 0x00000c4d;
  public static final int TOKEN_ERN_12MTHS_UNDILUTED_PS_PRICE = 0x00000c4e;
  public static final int TOKEN_ERN_UNDILUTED_PS_DATE = 0x00000c4f;
  public static final int TOKEN_FREQ_DIV_COUNT = 0x00000c50;
  public static final int TOKEN_DIV_SPECIAL_PRICE = 0x00000c51;
  public static final int TOKEN_DIV_SPECIAL_TYPE = 0x00000c52;
  public static final int TOKEN_FREQ_DIV_SPECIAL_COUNT = 0x00000c53;
  public static final int TOKEN_DIV_SPECIAL_EX_DATE = 0x00000c54;
  public static final int TOKEN_DIV_SPECIAL_DATE = 0x00000c55;
  public static final int TOKEN_DIV_SPECIAL_PAY_DATE = 0x00000c56;
  public static final int TOKEN_FUND_CATEGORY = 0x00000c57;
  public static final int TOKEN_CALL_DATE = 0x00000c58;
  public static final int TOKEN_INTEREST_PAY = 0x00000c59;
  public static final int TOKEN_REC_INTEREST_PAY_DATE = 0x00000c5a;
  public static final int TOKEN_INTEREST_PAY_DATE = 0x00000c5b;
  public static final int TOKEN_BOND_TAX_CODE = 0x00000c5c;
  public static final int TOKEN_DEBT = 0x00000c5d;
  public static final int TOKEN_TRADE_CODE = 0x00000c5e;
  public static final int TOKEN_CALL_AMT = 0x00000c5f;
  public static final int TOKEN_HISTORICAL_VOLITILITY_VALUE = 0x00000c60;
  public static final int TOKEN_CALL_PRICE = 0x00000c61;
  public static final int TOKEN_LOCAL_CODE = 0x00000c62;

  /**
   * The market-sub fields sit at 0xe52 = 3666 and at 0xe54..0xe56. The value 0xe53 belongs to no
   * constant.
   */
  public static final int TOKEN_FUND_RECORD_STATUS = 0x00000e52;
  public static final int TOKEN_ENUM_MKT_SUB_ID = 0x00000e54;
  public static final int TOKEN_MKT_SUB_DESC = 0x00000e55;
  public static final int TOKEN_MKT_SUB_ABVR = 0x00000e56;

  /**
   * Query and control tokens start at 0x1388 = 5000. TOKEN_ENUM_QUERY_STATUS (0x1389) and
   * TOKEN_QUERY_STATUS (0x13a1) are field numbers. The QUERY_STATUS_* constants below, which
   * isQueryStatusSuccess compares getQueryStatus() against, are a separate numbering that overlaps
   * with tokens: QUERY_STATUS_NO_MORE_MSGS and TOKEN_TRADE_SIZE are both 9.
   */
  public static final int TOKEN_QUERY_COUNT = 0x00001388;
  public static final int TOKEN_ENUM_QUERY_STATUS = 0x00001389;
  public static final int TOKEN_CTF_TOKEN_STORE = 0x0000138a;
  public static final int TOKEN_CSP_ID = 0x0000138b;
  public static final int TOKEN_TOKEN_DEL = 0x0000138c;
  public static final int TOKEN_CSP_NEWS = 0x0000138d;
  public static final int TOKEN_CSP_REALTIME = 0x0000138e;
  public static final int TOKEN_CSP_STATUS = 0x0000138f;
  public static final int TOKEN_CSP_VERSION = 0x00001390;
  public static final int TOKEN_CTF_TOKEN_NAME = 0x00001392;
  public static final int TOKEN_CTF_TOKEN_SIZE = 0x00001393;
  public static final int TOKEN_CTF_TOKEN_TYPE = 0x00001394;
  public static final int TOKEN_CSP_DDF_BATE = 0x00001395;
  public static final int TOKEN_CSP_MARKET = 0x00001397;
  public static final int TOKEN_CSP_REFRESH = 0x00001399;
  public static final int TOKEN_CSP_OUTPUT_STATE = 0x0000139a;
  public static final int TOKEN_CSP_OUTPUT_TOKENS = 0x0000139b;
  public static final int TOKEN_CSP_WATCH_LIST = 0x0000139c;
  public static final int TOKEN_QUERY_COMMAND = 0x0000139e;
  public static final int TOKEN_QUERY_MESSAGE = 0x0000139f;
  public static final int TOKEN_QUERY_PARAM = 0x000013a0;
  public static final int TOKEN_QUERY_STATUS = 0x000013a1;
  public static final int TOKEN_QUERY_TAG = 0x000013a2;
  public static final int TOKEN_CSP_USER_PORT = 0x000013a3;
  public static final int TOKEN_USER_NAME = 0x000013a4;
  public static final int TOKEN_USER_PASSWORD = 0x000013a5;
  public static final int TOKEN_QUERY_ACK = 0x000013a6;
  public static final int TOKEN_CTF_TOKEN_UNKNOWN_VALUE = 0x000013a7;
  public static final int TOKEN_CTF_TOKEN_UNKNOWN_NAME = 0x000013a8;
  public static final int TOKEN_CTF_ENUM_DESC = 0x000013a9;
  public static final int TOKEN_CTF_ENUM_VALUE = 0x000013aa;
  public static final int TOKEN_CTF_TOKEN_NUM = 0x000013ab;
  public static final int TOKEN_CTF_TOKEN_UNKNOWN_FIELD = 0x000013ac;
  public static final int TOKEN_CTF_TOKEN_UNKNOWN_NUM = 0x000013ad;
  public static final int TOKEN_CORRECTION_TRADE_SEQ = 0x000013ae;

  /**
   * The TAS request tokens are consecutive from 0x13b0 to 0x13b9 (5040..5049). TOKEN_TAS_INTERVAL
   * here (0x13b3) is a different number from TOKEN_TAS_INTERVAL_TIME and the other TAS_INTERVAL_*
   * tokens in the 0xbfc0 group.
   */
  public static final int TOKEN_TAS_CORR_TYPE = 0x000013b0;
  public static final int TOKEN_TAS_FIELD_INCLUDE = 0x000013b1;
  public static final int TOKEN_TAS_FROM_DATETIME = 0x000013b2;
  public static final int TOKEN_TAS_INTERVAL = 0x000013b3;
  public static final int TOKEN_TAS_PAGE_NEXTPTR = 0x000013b4;
  public static final int TOKEN_TAS_PAGE_NOFTICKS_BACK = 0x000013b5;
  public static final int TOKEN_TAS_PAGE_POINTER = 0x000013b6;
  public static final int TOKEN_TAS_PIVOT_COUNT = 0x000013b7;
  public static final int TOKEN_TAS_PIVOT_DATETIME = 0x000013b8;
  public static final int TOKEN_TAS_TO_DATETIME = 0x000013b9;
  public static final int TOKEN_ENUM_DICTIONARY_VERSION = 0x000013ba;
  public static final int TOKEN_DICTIONARY_VERSION = 0x000013bb;
  public static final int TOKEN_QUERY_REF_TAG = 0x000013bc;
  public static final int TOKEN_API_VERSION = 0x000013bd;

  /**
   * The BEGIN and END exchange-sequence tokens are four apart, at 0x13c1 = 5057 and 0x13c5 = 5061.
   * The BEGIN/END encoded-string pair further down is adjacent (0x13d1, 0x13d2), so neither pair
   * can be derived from the other.
   */
  public static final int TOKEN_RNR_BEGIN_EXCH_SEQ = 0x000013c1;
  public static final int TOKEN_RNR_END_EXCH_SEQ = 0x000013c5;

  /**
   * The IDLE, BLOCK, LOST_BLOCK and INCR_LOST_BLOCK counts are 0x13c9..0x13cc. TOKEN_ORDER_DEL
   * follows immediately at 0x13cd.
   */
  public static final int TOKEN_IDLE_COUNT = 0x000013c9;
  public static final int TOKEN_BLOCK_COUNT = 0x000013ca;
  public static final int TOKEN_LOST_BLOCK_COUNT = 0x000013cb;
  public static final int TOKEN_INCR_LOST_BLOCK_COUNT = 0x000013cc;

  public static final int TOKEN_ORDER_DEL = 0x000013cd;

  public static final int TOKEN_RNR_FLAG = 0x000013ce;
  public static final int TOKEN_USER_ACTION = 0x000013cf;
  public static final int TOKEN_RNR_EXCH_ORIGINAL_SEQ = 0x000013d0;

  public static final int TOKEN_RNR_BEGIN_ENCODED_STRING = 0x000013d1;
  public static final int TOKEN_RNR_END_ENCODED_STRING = 0x000013d2;

  public static final int TOKEN_HISTORY_DELETE_COMMAND = 0x000013d3;

  /**
   * These two close the 5000 group, at 0x13d4 = 5076 and 0x13d5 = 5077.
   */
  public static final int TOKEN_RECORD_STALE_IND = 0x000013d4;
  public static final int TOKEN_DB_INVALID_IND = 0x000013d5;

  /**
   * News tokens occupy 0x1770 = 6000 up to TOKEN_NEWS_EXCH at 0x17b7 = 6071.
   */
  public static final int TOKEN_NEWS_ACCESSION_NUM = 0x00001770;

  public static final int TOKEN_NEWS_ACTION = 0x00001771;
  public static final int TOKEN_NEWS_BRAND_CODE = 0x00001772;

  public static final int TOKEN_NEWS_CATEGORY = 0x00001773;
  public static final int TOKEN_NEWS_COMPANY_IND = 0x00001774;
  public static final int TOKEN_NEWS_CONTINUATION_IND = 0x00001776;
  public static final int TOKEN_NEWS_CRC = 0x00001777;
  public static final int TOKEN_NEWS_ITEM_DAILY_REVISION = 0x00001778;
  public static final int TOKEN_NEWS_DATETIME = 0x00001779;
  public static final int TOKEN_NEWS_DAYS_RETENTION = 0x0000177a;
  /**
   * TOKEN_NEWS_DISPLAY_DATE (0x177b) and TOKEN_NEWS_DATE_DISPLAY (0x17af) differ only in word
   * order but carry different values, so a handler for one never matches the other.
   */
  public static final int TOKEN_NEWS_DISPLAY_DATE = 0x0000177b;
  public static final int TOKEN_NEWS_DOCUMENT_ID = 0x0000177c;

  public static final int TOKEN_NEWS_DOCUMENT_TYPE = 0x0000177d;
  public static final int TOKEN_NEWS_EDITOR_INITIALS = 0x0000177e;
  public static final int TOKEN_NEWS_FILE_FORMAT = 0x0000177f;

  public static final int TOKEN_NEWS_FILTER_CODE = 0x00001780;

  public static final int TOKEN_NEWS_GOV_CODE = 0x00001781;
  public static final int TOKEN_NEWS_HEADLINE = 0x00001782;
  public static final int TOKEN_NEWS_INDUSTRY_CODE = 0x00001783;
  public static final int TOKEN_NEWS_ITEM_ENTRY_DATE = 0x00001784;
  public static final int TOKEN_NEWS_ITEM_HISTORY_REVISION = 0x00001785;
  public static final int TOKEN_NEWS_ITEM_SEQ = 0x00001786;
  public static final int TOKEN_NEWS_JOURNAL_CODE = 0x00001787;

  public static final int TOKEN_NEWS_KEYWORD = 0x00001788;
  public static final int TOKEN_NEWS_LINE_COUNT = 0x00001789;
  public static final int TOKEN_NEWS_MARKET_CODE = 0x0000178a;
  public static final int TOKEN_NEWS_MSG_DATE = 0x0000178b;

  /**
   * These names have near-twins later in the list with other values: TOKEN_NEWS_NEW_NEWS_SRC
   * (0x178c) versus TOKEN_NEWS_SOURCE_NEW (0x17ad), and TOKEN_NEWS_ORIGINAL_NEWS_SRC (0x178d)
   * versus TOKEN_NEWS_SOURCE_OLD (0x17ae).
   */
  public static final int TOKEN_NEWS_NEW_NEWS_SRC = 0x0000178c;
  public static final int TOKEN_NEWS_ORIGINAL_NEWS_SRC = 0x0000178d;
  public static final int TOKEN_NEWS_PACKAGE = 0x0000178e;
  public static final int TOKEN_NEWS_PAGE_CODE = 0x0000178f;

  public static final int TOKEN_NEWS_PAGE_COUNT = 0x00001790;
  public static final int TOKEN_NEWS_PROVIDER_INFO = 0x00001791;
  public static final int TOKEN_NEWS_PRIORITY_CODE = 0x00001792;
  public static final int TOKEN_NEWS_PRODUCT_CODE = 0x00001793;

  public static final int TOKEN_NEWS_PRODUCT_KEYWORD = 0x00001794;
  public static final int TOKEN_NEWS_REF_CODE = 0x00001795;
  public static final int TOKEN_NEWS_REGION_CODE = 0x00001796;
  public static final int TOKEN_NEWS_RETENTION_DATE = 0x00001797;
  public static final int TOKEN_SECOND_SIC = 0x00001798;
  public static final int TOKEN_NEWS_SEGMENT = 0x00001799;
  public static final int TOKEN_SIC = 0x0000179a;
  public static final int TOKEN_NEWS_SLUGWORD = 0x0000179b;

  public static final int TOKEN_NEWS_SPECIAL_CODE = 0x0000179c;
  public static final int TOKEN_NEWS_STATE_CODE = 0x0000179d;
  public static final int TOKEN_NEWS_STATISTICAL_CODE = 0x0000179e;

  /**
   * TOKEN_NEWS_STORY_DATETIME (0x179f) and TOKEN_NEWS_DATE_TIME_STORY (0x17b0) are distinct
   * tokens. Likewise, TOKEN_NEWS_STORY_NUM (0x17a0) is distinct from TOKEN_NEWS_CODE_STORYNUMBER
   * (0x17b1).
   */
  public static final int TOKEN_NEWS_STORY_DATETIME = 0x0000179f;

  public static final int TOKEN_NEWS_STORY_NUM = 0x000017a0;
  public static final int TOKEN_NEWS_STORY_TEXT = 0x000017a1;
  public static final int TOKEN_NEWS_SUBJECT = 0x000017a2;
  public static final int TOKEN_NEWS_TRANSACTION_ID = 0x000017a3;
  public static final int TOKEN_NEWS_TRANSACTION_TYPE = 0x000017a4;
  public static final int TOKEN_NEWS_TRANSMIT_DATE = 0x000017a5;
  public static final int TOKEN_NEWS_TRANSMIT_TIME = 0x000017a6;
  public static final int TOKEN_NEWS_UPDATE_REF = 0x000017a7;
  public static final int TOKEN_NEWS_VARIABLE_TEXT = 0x000017a8;
  public static final int TOKEN_NEWS_VENDOR_SEQ = 0x000017a9;
  public static final int TOKEN_NEWS_VERSION = 0x000017aa;
  public static final int TOKEN_NEWS_VISIBILITY_CODE = 0x000017ab;

  /**
   * From TOKEN_NEWS_TRAILER (0x17ac) on, the list continues with a second run of news names,
   * several of them rewordings of earlier ones. Each keeps its own value, so matching code has to
   * list both forms if it should accept either.
   */
  public static final int TOKEN_NEWS_TRAILER = 0x000017ac;
  public static final int TOKEN_NEWS_SOURCE_NEW = 0x000017ad;
  public static final int TOKEN_NEWS_SOURCE_OLD = 0x000017ae;
  public static final int TOKEN_NEWS_DATE_DISPLAY = 0x000017af;
  public static final int TOKEN_NEWS_DATE_TIME_STORY = 0x000017b0;
  public static final int TOKEN_NEWS_CODE_STORYNUMBER = 0x000017b1;
  public static final int TOKEN_NEWS_CODE_SEQ = 0x000017b2;
  public static final int TOKEN_NEWS_CODE_SPECIAL = 0x000017b3;
  public static final int TOKEN_NEWS_CODE_STATISTICAL = 0x000017b4;

  public static final int TOKEN_NEWS_CODE_TIMESTAMP = 0x000017b5;
  public static final int TOKEN_NEWS_COUNTRY_CODE = 0x000017b6;
  public static final int TOKEN_NEWS_EXCH = 0x000017b7;

  public static final int TOKEN_MSG_COUNT = 0x00003389;

  /**
   * The eight PROP tokens are consecutive, 0x7fb8..0x7fbf (32696..32703). They end one below
   * 0x7fc0 = 32704, the base the next group adds its offsets to.
   */
  public static final int TOKEN_PROP_OPTION_CTLMESSAGES = 0x00007fb8;
  public static final int TOKEN_PROP_MSGS_OUT = 0x00007fb9;
  public static final int TOKEN_PROP_MSGS_IN_UNREAD = 0x00007fba;
  public static final int TOKEN_PROP_MSGS_IN_DROPPED = 0x00007fbb;
  public static final int TOKEN_PROP_MSGS_IN_ATTEMPTED = 0x00007fbc;
  public static final int TOKEN_PROP_MSGS_IN_PRIMARY = 0x00007fbd;
  public static final int TOKEN_PROP_MSGS_IN_CTL = 0x00007fbe;
  public static final int TOKEN_PROP_MSGS_IN_ALL = 0x00007fbf;

  /**
   * Both operands are literals, so base plus offset is still a compile-time constant (here 0x7fc6
   * = 32710) and can be used as a switch case label.
   */
  public static final int TOKEN_EXAMPLE_RESULT = 0x00007fc0 + 0x00000006;

  public static final int TOKEN_CURSOR_TOTAL = 0x00007fc0 + 0x00000007;

  public static final int TOKEN_CURSOR_STOP = 0x00007fc0 + 0x00000008;

  public static final int TOKEN_CURSOR_START = 0x00007fc0 + 0x00000009;
  /**
   * The offset is hex 0x10 = 16, not decimal 10, so this token is 0x7fd0. It is not adjacent to
   * TOKEN_CURSOR_START at 0x7fc9.
   */
  public static final int TOKEN_QUERY_TRID_COUNT = 0x00007fc0 + 0x00000010;

  /**
   * The control tokens COMMIT, CANCEL, CLOSE, CURSOR, MISSED_ONE, MISSED_MULTI and HEARTBEAT are
   * the consecutive values 0x7fe6..0x7fec (offsets 0x26..0x2c).
   */
  public static final int TOKEN_MSG_CTL_COMMIT = 0x00007fc0 + 0x00000026;

  public static final int TOKEN_MSG_CTL_CANCEL = 0x00007fc0 + 0x00000027;

  public static final int TOKEN_MSG_CTL_CLOSE = 0x00007fc0 + 0x00000028;

  public static final int TOKEN_MSG_CTL_CURSOR = 0x00007fc0 + 0x00000029;

  public static final int TOKEN_MSG_CTL_MISSED_ONE = 0x00007fc0 + 0x0000002a;

  public static final int TOKEN_MSG_CTL_MISSED_MULTI = 0x00007fc0 + 0x0000002b;

  public static final int TOKEN_MSG_CTL_HEARTBEAT = 0x00007fc0 + 0x0000002c;
  public static final int TOKEN_MSG_RE_CONTROL = 0x00007fc0 + 0x00000030;

  public static final int TOKEN_MSG_REPLY_SPACE = 0x00007fc0 + 0x00000031;
  /**
   * The reply and addressing tokens fill the top of this group: RE_TOPIC/RE_TYPE/RE_MSGID are
   * 0x7ff5..0x7ff7, REPLY_ID/FROM_ID/RE_TRID are 0x7ffa..0x7ffc, and TO_TOPIC/TO_ID are 0x7ffe and
   * 0x7fff.
   */
  public static final int TOKEN_MSG_RE_TOPIC = 0x00007fc0 + 0x00000035;
  public static final int TOKEN_MSG_RE_TYPE = 0x00007fc0 + 0x00000036;
  public static final int TOKEN_MSG_RE_MSGID = 0x00007fc0 + 0x00000037;
  public static final int TOKEN_MSG_REPLY_ID = 0x00007fc0 + 0x0000003a;
  public static final int TOKEN_MSG_FROM_ID = 0x00007fc0 + 0x0000003b;
  public static final int TOKEN_MSG_RE_TRID = 0x00007fc0 + 0x0000003c;
  public static final int TOKEN_MSG_TO_TOPIC = 0x00007fc0 + 0x0000003e;
  /**
   * 0x7fc0 + 0x3f = 0x7fff = 32767, which is Short.MAX_VALUE. It is the largest token in this
   * group that still fits in a signed 16-bit short.
   */
  public static final int TOKEN_MSG_TO_ID = 0x00007fc0 + 0x0000003f;

  /**
   * 0x7fc0 + 0x40 = 0x8000 = 32768, one past Short.MAX_VALUE. From here on, token values exceed
   * the signed short range and need an int.
   */
  public static final int TOKEN_WARN_MSG_FETCH = 0x00007fc0 + 0x00000040;

  /**
   * 0xbfc0 + 0x32 = 0xbff2 = 49138. This token shares its name ending with
   * QUERY_STATUS_ERR_MSG_FORMAT, whose value is 0xFFFFFFE1 = -31. One is a field number and the
   * other a status code, so they are never interchangeable.
   */
  public static final int TOKEN_ERR_MSG_FORMAT = 0x0000bfc0 + 0x00000032;

  public static final int TOKEN_ERR_PARAM = 0x0000bfc0 + 0x0000003c;

  /**
   * TAS_INTERVAL_TIME is 0xbfc0 + 0x3f = 0xbfff, and OPEN, HIGH, LOW, CLOSE and VOL follow as
   * 0xc000..0xc004. The six interval tokens cross the 0xc000 boundary but stay consecutive.
   */
  public static final int TOKEN_TAS_INTERVAL_TIME = 0x0000bfc0 + 0x0000003f;
  public static final int TOKEN_TAS_INTERVAL_OPEN = 0x0000bfc0 + 0x00000040;
  public static final int TOKEN_TAS_INTERVAL_HIGH = 0x0000bfc0 + 0x00000041;
  public static final int TOKEN_TAS_INTERVAL_LOW = 0x0000bfc0 + 0x00000042;
  public static final int TOKEN_TAS_INTERVAL_CLOSE = 0x0000bfc0 + 0x00000043;
  public static final int TOKEN_TAS_INTERVAL_VOL = 0x0000bfc0 + 0x00000044;
  public static final int TOKEN_TAS_RECORD_TYPE = 0x0000bfc0 + 0x00000050;
  public static final int TOKEN_TAS_SEQ = 0x0000bfc0 + 0x00000051;

  /**
   * LOAD_1, LOAD_5 and LOAD_15 are the consecutive values 0xc012..0xc014. The 1, 5 and 15 in the
   * names are not offsets.
   */
  public static final int TOKEN_LOAD_1 = 0x0000bfc0 + 0x00000052;
  public static final int TOKEN_LOAD_5 = 0x0000bfc0 + 0x00000053;
  public static final int TOKEN_LOAD_15 = 0x0000bfc0 + 0x00000054;
  public static final int TOKEN_FREE_RAM = 0x0000bfc0 + 0x00000055;
  public static final int TOKEN_PROCS = 0x0000bfc0 + 0x00000056;
  public static final int TOKEN_XS_MODULE_NAME = 0x0000bfc0 + 0x00000057;
  public static final int TOKEN_XS_MODULE_VERSION = 0x0000bfc0 + 0x00000058;
  public static final int TOKEN_XS_MODULE_PID = 0x0000bfc0 + 0x00000059;
  public static final int TOKEN_CPU_USER = 0x0000bfc0 + 0x0000005a;
  public static final int TOKEN_CPU_NICE = 0x0000bfc0 + 0x0000005b;
  public static final int TOKEN_CPU_SYSTEM = 0x0000bfc0 + 0x0000005c;
  public static final int TOKEN_CPU_IDLE = 0x0000bfc0 + 0x0000005d;
  public static final int TOKEN_DISK_READ_OPS = 0x0000bfc0 + 0x0000005e;
  public static final int TOKEN_DISK_WRITE_OPS = 0x0000bfc0 + 0x0000005f;
  public static final int TOKEN_DISK_READ_BPS = 0x0000bfc0 + 0x00000060;
  public static final int TOKEN_DISK_WRITE_BPS = 0x0000bfc0 + 0x00000061;
  /**
   * Each numbered network interface has a read/write pair: NET_n_READ_KBPS is 0xc022 + 2n, and the
   * WRITE token is READ + 1. Interface 2 thus gives 0xc026 and 0xc027, matching offsets 0x66 and
   * 0x67.
   */
  public static final int TOKEN_NET_0_READ_KBPS = 0x0000bfc0 + 0x00000062;
  public static final int TOKEN_NET_0_WRITE_KBPS = 0x0000bfc0 + 0x00000063;
  public static final int TOKEN_NET_1_READ_KBPS = 0x0000bfc0 + 0x00000064;
  public static final int TOKEN_NET_1_WRITE_KBPS = 0x0000bfc0 + 0x00000065;
  public static final int TOKEN_NET_2_READ_KBPS = 0x0000bfc0 + 0x00000066;
  public static final int TOKEN_NET_2_WRITE_KBPS = 0x0000bfc0 + 0x00000067;
  public static final int TOKEN_XS_SNAP_RATE = 0x0000bfc0 + 0x00000068;
  public static final int TOKEN_XS_DEPTH_RATE = 0x0000bfc0 + 0x00000069;
  public static final int TOKEN_XS_WILDCARD_RATE = 0x0000bfc0 + 0x0000006a;
  public static final int TOKEN_XS_FEED_KBPS = 0x0000bfc0 + 0x0000006b;
  public static final int TOKEN_XS_FEED_MSG_RATE = 0x0000bfc0 + 0x0000006c;
  public static final int TOKEN_XS_RECORD_COUNT = 0x0000bfc0 + 0x0000006d;
  public static final int TOKEN_XS_DEPTH_RECORD_COUNT = 0x0000bfc0 + 0x0000006e;

  public static final int TOKEN_XS_TAS_RATE = 0x0000bfc0 + 0x0000006f;
  public static final int TOKEN_XS_INTERVAL_RATE = 0x0000bfc0 + 0x00000070;
  public static final int TOKEN_XS_CONN_COUNT = 0x0000bfc0 + 0x00000071;
  public static final int TOKEN_XS_TX_KBPS = 0x0000bfc0 + 0x00000072;
  public static final int TOKEN_XS_TX_MSG_RATE = 0x0000bfc0 + 0x00000073;

  /**
   * The bus resource tokens come as TOTAL/AVAIL pairs with AVAIL = TOTAL + 1: MEM is
   * 0xc034/0xc035, TRIDS 0xc037/0xc038, MSGIDS 0xc039/0xc03a and CONNECTIONS 0xc03b/0xc03c. Memory
   * adds AVAIL_LARGEST as a third value at 0xc036.
   */
  public static final int TOKEN_XS_BUS_MEM_TOTAL = 0x0000bfc0 + 0x00000074;
  public static final int TOKEN_XS_BUS_MEM_AVAIL = 0x0000bfc0 + 0x00000075;
  public static final int TOKEN_XS_BUS_MEM_AVAIL_LARGEST = 0x0000bfc0 + 0x00000076;

  public static final int TOKEN_XS_BUS_TRIDS_TOTAL = 0x0000bfc0 + 0x00000077;
  public static final int TOKEN_XS_BUS_TRIDS_AVAIL = 0x0000bfc0 + 0x00000078;

  public static final int TOKEN_XS_BUS_MSGIDS_TOTAL = 0x0000bfc0 + 0x00000079;
  public static final int TOKEN_XS_BUS_MSGIDS_AVAIL = 0x0000bfc0 + 0x0000007a;

  public static final int TOKEN_XS_BUS_CONNECTIONS_TOTAL = 0x0000bfc0 + 0x0000007b;
  public static final int TOKEN_XS_BUS_CONNECTIONS_AVAIL = 0x0000bfc0 + 0x0000007c;
  public static final int TOKEN_XS_TRACED = 0x0000bfc0 + 0x0000007e;
  public static final int TOKEN_XS_USER_IP = 0x0000bfc0 + 0x0000007f;
  public static final int TOKEN_XS_SOCKOUT_FULL = 0x0000bfc0 + 0x00000080;
  public static final int TOKEN_XS_MSGS_DROPPED = 0x0000bfc0 + 0x00000081;

  public static final int TOKEN_XS_MSG_DROP_COUNT = 0x0000bfc0 + 0x00000082;
  public static final int TOKEN_XS_MSG_DROP_ALL_COUNT = 0x0000bfc0 + 0x00000083;

  public static final int TOKEN_XS_RECORD_ADD_NUM = 0x0000bfc0 + 0x00000086;
  public static final int TOKEN_XS_RECORD_DELETE_NUM = 0x0000bfc0 + 0x00000087;
  /**
   * 0xbfc0 + 0x8a = 0xc04a = 49226. This is the largest token apart from the three custom ones
   * near Integer.MAX_VALUE.
   */
  public static final int TOKEN_XS_DAYS_INACTIVE_COUNT = 0x0000bfc0 + 0x0000008a;


  /**
   * The status codes are written as 32-bit two's-complement hex, so every ERR value is a negative
   * int; 0xFFFFFF2A is 256 - 0x2A = 214 below zero, that is -214. The ERR codes run from -214 here
   * up to QUERY_STATUS_ERR = -1, while OK and the other codes are 0 or positive, so a negative
   * status matches an ERR constant.
   */
  public static final int QUERY_STATUS_ERR_REGEXP_SYNTAX = 0xFFFFFF2A;

  public static final int QUERY_STATUS_ERR_TRID_CANCEL_FAILED = 0xFFFFFF2B;

  public static final int QUERY_STATUS_ERR_API_BAD_ALLOC = 0xFFFFFF2C;
  /**
   * The PROXY_nnn suffix is only part of the name, not the code.
   * QUERY_STATUS_ERR_TRID_CANNOT_OPEN_PROXY_154 is 0xFFFFFF2D = -211.
   */
  public static final int QUERY_STATUS_ERR_TRID_CANNOT_OPEN_PROXY_154 = 0xFFFFFF2D;
  public static final int QUERY_STATUS_ERR_FORCEFEED_PROXY_153 = 0xFFFFFF2E;
  public static final int QUERY_STATUS_ERR_REQ_CSPID_PROXY_152 = 0xFFFFFF2F;
  public static final int QUERY_STATUS_ERR_AUTH_NOCSP_PROXY_151 = 0xFFFFFF30;
  public static final int QUERY_STATUS_ERR_AUTH_ADMIN_PROXY_150 = 0xFFFFFF31;

  public static final int QUERY_STATUS_ERR_BACKWARD_TIME = 0xFFFFFF32;

  public static final int QUERY_STATUS_ERR_BAD_RECORD_TYPE = 0xFFFFFF33;
  public static final int QUERY_STATUS_ERR_BAD_COUNT = 0xFFFFFF34;

  /**
   * Several not-found codes have distinct values: NO_DATA_FOUND_2 is -203, NO_DATA_FOUND_1 is -202
   * and QUERY_STATUS_ERR_NO_DATA_FOUND is -182. QUERY_STATUS_WARN_NO_DATA_FOUND is the
   * non-negative 14. isQueryStatusSuccess treats all four as failure.
   */
  public static final int QUERY_STATUS_ERR_NO_DATA_FOUND_2 = 0xFFFFFF35;

  public static final int QUERY_STATUS_ERR_NO_DATA_FOUND_1 = 0xFFFFFF36;

  public static final int QUERY_STATUS_ERR_REQ_NONADMIN_PROXY_149 = 0xFFFFFF37;
  public static final int QUERY_STATUS_ERR_REQ_SYMBOL_PROXY_148 = 0xFFFFFF38;
  public static final int QUERY_STATUS_ERR_REQ_SRCID_PROXY_147 = 0xFFFFFF39;
  public static final int QUERY_STATUS_ERR_PARAM_USERNAME_PROXY_146 = 0xFFFFFF3A;
  public static final int QUERY_STATUS_ERR_DISCONN_USERNAME_PROXY_145 = 0xFFFFFF3B;
  public static final int QUERY_STATUS_ERR_STATS_USERNAME_PROXY_144 = 0xFFFFFF3C;
  public static final int QUERY_STATUS_ERR_INTL_PROXY_143 = 0xFFFFFF3D;
  public static final int QUERY_STATUS_ERR_MSG_MISSING_VERSION = 0xFFFFFF3E;

  public static final int QUERY_STATUS_ERR_TRID_NOTSUBSCRIPTION = 0xFFFFFF40;
  /**
   * The internal DB codes do not follow their suffix in a fixed step. DB_15 is 0xFFFFFF41 = -191
   * and DB_7 is 0xFFFFFF49 = -183, but DB_6 is 0xFFFFFF4D = -179, so a suffix cannot be turned
   * into its code by arithmetic.
   */
  public static final int QUERY_STATUS_ERR_INTL_DB_15 = 0xFFFFFF41;
  public static final int QUERY_STATUS_ERR_INTL_DB_14 = 0xFFFFFF42;
  public static final int QUERY_STATUS_ERR_INTL_DB_13 = 0xFFFFFF43;
  public static final int QUERY_STATUS_ERR_INTL_DB_12 = 0xFFFFFF44;

  public static final int QUERY_STATUS_ERR_INTL_DB_11 = 0xFFFFFF45;
  public static final int QUERY_STATUS_ERR_INTL_DB_10 = 0xFFFFFF46;

  public static final int QUERY_STATUS_ERR_INTL_DB_8 = 0xFFFFFF48;

  public static final int QUERY_STATUS_ERR_INTL_DB_7 = 0xFFFFFF49;

  public static final int QUERY_STATUS_ERR_NO_DATA_FOUND = 0xFFFFFF4A;

  public static final int QUERY_STATUS_ERR_REQ_CONFIG_1 = 0xFFFFFF4B;

  /**
   * Three parameter-missing codes coexist: this one (0xFFFFFF4C) is -180, PARAM_MISSING_1
   * (0xFFFFFF54) is -172 and QUERY_STATUS_ERR_PARAM_MISSING (0xFFFFFFDC) is -36. A check for a
   * missing parameter has to compare against each.
   */
  public static final int QUERY_STATUS_ERR_PARAM_MISSING_2 = 0xFFFFFF4C;

  public static final int QUERY_STATUS_ERR_INTL_DB_6 = 0xFFFFFF4D;
  public static final int QUERY_STATUS_ERR_INTL_DB_5 = 0xFFFFFF4E;
  public static final int QUERY_STATUS_ERR_INTL_DB_4 = 0xFFFFFF4F;
  public static final int QUERY_STATUS_ERR_INTL_DB_3 = 0xFFFFFF50;

  /**
   * QUERY_STATUS_ERR_AUTH_REQ_1 is 0xFFFFFF51 = -175, unrelated numerically to
   * QUERY_STATUS_ERR_AUTH_REQ (-12) and QUERY_STATUS_ERR_AUTH_REQ_SYS (-13).
   */
  public static final int QUERY_STATUS_ERR_AUTH_REQ_1 = 0xFFFFFF51;

  public static final int QUERY_STATUS_ERR_INTL_DB_2 = 0xFFFFFF52;
  public static final int QUERY_STATUS_ERR_INTL_DB_1 = 0xFFFFFF53;
  public static final int QUERY_STATUS_ERR_PARAM_MISSING_1 = 0xFFFFFF54;

  /**
   * The largest proxy group runs from -171 (PROXY_142) to -130 (PROXY_101). The suffix falls by
   * one each time the value rises by one, and the suffixes 133, 131 and 129 do not occur, so their
   * values carry no constant.
   */
  public static final int QUERY_STATUS_ERR_INTL_PROXY_142 = 0xFFFFFF55;
  public static final int QUERY_STATUS_ERR_INTL_PROXY_141 = 0xFFFFFF56;
  public static final int QUERY_STATUS_ERR_INTL_PROXY_140 = 0xFFFFFF57;
  public static final int QUERY_STATUS_ERR_INTL_TEMP_PROXY_139 = 0xFFFFFF58;
  public static final int QUERY_STATUS_ERR_INTL_PROXY_138 = 0xFFFFFF59;
  public static final int QUERY_STATUS_ERR_INTL_PROXY_137 = 0xFFFFFF5A;
  public static final int QUERY_STATUS_ERR_REQ_ENUMSRCID_PROXY_136 = 0xFFFFFF5B;
  public static final int QUERY_STATUS_ERR_REQ_QRYCMD_PROXY_135 = 0xFFFFFF5C;
  public static final int QUERY_STATUS_ERR_REQ_TOTOPIC_PROXY_134 = 0xFFFFFF5D;
  public static final int QUERY_STATUS_ERR_REQ_TOTOPIC_PROXY_132 = 0xFFFFFF5F;

  public static final int QUERY_STATUS_ERR_REQ_QRYTAG_PROXY_130 = 0xFFFFFF61;

  public static final int QUERY_STATUS_ERR_REQ_QRYID_PROXY_128 = 0xFFFFFF63;
  public static final int QUERY_STATUS_ERR_INTL_PROXY_127 = 0xFFFFFF64;
  public static final int QUERY_STATUS_ERR_AUTH_TIMEOUT_PROXY_126 = 0xFFFFFF65;
  public static final int QUERY_STATUS_ERR_INTL_PROXY_125 = 0xFFFFFF66;
  public static final int QUERY_STATUS_ERR_INTL_PROXY_124 = 0xFFFFFF67;

  public static final int QUERY_STATUS_ERR_REQ_TOTOPIC_PROXY_123 = 0xFFFFFF68;

  public static final int QUERY_STATUS_ERR_REQ_CANCELID_PROXY_122 = 0xFFFFFF69;

  public static final int QUERY_STATUS_ERR_REQ_TOTOPIC_PROXY_121 = 0xFFFFFF6A;
  public static final int QUERY_STATUS_ERR_INTL_PROXY_120 = 0xFFFFFF6B;
  public static final int QUERY_STATUS_ERR_INTL_PROXY_119 = 0xFFFFFF6C;
  public static final int QUERY_STATUS_ERR_INTL_PROXY_118 = 0xFFFFFF6D;
  public static final int QUERY_STATUS_ERR_INTL_PROXY_117 = 0xFFFFFF6E;
  public static final int QUERY_STATUS_ERR_REQ_QRYCMD_PROXY_116 = 0xFFFFFF6F;
  public static final int QUERY_STATUS_ERR_INTL_PROXY_115 = 0xFFFFFF70;
  public static final int QUERY_STATUS_ERR_INTL_PROXY_114 = 0xFFFFFF71;
  public static final int QUERY_STATUS_ERR_REQ_PWD_PROXY_113 = 0xFFFFFF72;
  public static final int QUERY_STATUS_ERR_REQ_USER_PROXY_112 = 0xFFFFFF73;
  public static final int QUERY_STATUS_ERR_AUTH_INTL_PROXY_111 = 0xFFFFFF74;
  public static final int QUERY_STATUS_ERR_AUTH_TWICE_PROXY_110 = 0xFFFFFF75;
  public static final int QUERY_STATUS_ERR_AUTH_INTL_PROXY_109 = 0xFFFFFF76;
  public static final int QUERY_STATUS_ERR_AUTH_LOGIN_PROXY_108 = 0xFFFFFF77;
  public static final int QUERY_STATUS_ERR_AUTH_LOGIN_PROXY_107 = 0xFFFFFF78;
  public static final int QUERY_STATUS_ERR_AUTH_INTL_PROXY_106 = 0xFFFFFF79;
  public static final int QUERY_STATUS_ERR_AUTH_INTL_PROXY_105 = 0xFFFFFF7A;
  public static final int QUERY_STATUS_ERR_AUTH_INTL_OS_PROXY_104 = 0xFFFFFF7B;
  public static final int QUERY_STATUS_ERR_AUTH_INTL_OS_PROXY_103 = 0xFFFFFF7C;
  public static final int QUERY_STATUS_ERR_AUTH_INTL_PROXY_102 = 0xFFFFFF7D;
  public static final int QUERY_STATUS_ERR_AUTH_INTL_PROXY_101 = 0xFFFFFF7E;

  public static final int QUERY_STATUS_ERR_CLIENT_TRID_NOTOPEN = 0xFFFFFF80;
  public static final int QUERY_STATUS_ERR_SVC_FULLQUEUE = 0xFFFFFF81;

  /**
   * The API failure codes are -122 (SOCKET_READ), -120 (RECEIVE_EXCEPTION), -119 (CNX_EXCEPTION)
   * and -118 (EXCEPTION). For example, 0xFFFFFF86 gives 256 - 134 = 122 below zero.
   */
  public static final int QUERY_STATUS_ERR_API_SOCKET_READ = 0xFFFFFF86;

  public static final int QUERY_STATUS_ERR_API_RECEIVE_EXCEPTION = 0xFFFFFF88;

  public static final int QUERY_STATUS_ERR_API_CNX_EXCEPTION = 0xFFFFFF89;

  public static final int QUERY_STATUS_ERR_API_EXCEPTION = 0xFFFFFF8A;

  public static final int QUERY_STATUS_ERR_MSG_MISSING_STATUS = 0xFFFFFF8B;
  /**
   * The connection codes from DISCONNECT to CANNOTOPEN are consecutive: DISCONNECT is -116,
   * PARAM_PORT -115, PARAM_PASSWORD -114, PARAM_USER -113 and CANNOTOPEN -112.
   */
  public static final int QUERY_STATUS_ERR_CNX_DISCONNECT = 0xFFFFFF8C;
  public static final int QUERY_STATUS_ERR_CNX_PARAM_PORT = 0xFFFFFF8D;
  public static final int QUERY_STATUS_ERR_CNX_PARAM_PASSWORD = 0xFFFFFF8E;
  public static final int QUERY_STATUS_ERR_CNX_PARAM_USER = 0xFFFFFF8F;
  public static final int QUERY_STATUS_ERR_CNX_CANNOTOPEN = 0xFFFFFF90;

  /**
   * The dictionary codes are FILE_PARSE -110, FILE_OPEN -109, UPDATE_NAME -108, UPDATE_TYPE -107
   * and UPDATE_ALLOC -106.
   */
  public static final int QUERY_STATUS_ERR_DICT_FILE_PARSE = 0xFFFFFF92;

  public static final int QUERY_STATUS_ERR_DICT_FILE_OPEN = 0xFFFFFF93;

  public static final int QUERY_STATUS_ERR_DICT_UPDATE_NAME = 0xFFFFFF94;
  public static final int QUERY_STATUS_ERR_DICT_UPDATE_TYPE = 0xFFFFFF95;
  public static final int QUERY_STATUS_ERR_DICT_UPDATE_ALLOC = 0xFFFFFF96;

  public static final int QUERY_STATUS_ERR_MSG_MISSING_TO_TOPIC = 0xFFFFFF99;
  public static final int QUERY_STATUS_ERR_MSG_MISSING_FROM_ID = 0xFFFFFF9A;
  /**
   * The shared-memory and bus connection codes run from -101 (0xFFFFFF9B, SHARED_MEMORY_MAP) to
   * -94 (0xFFFFFFA2, CNX_NOTOPEN).
   */
  public static final int QUERY_STATUS_ERR_CNX_SHARED_MEMORY_MAP = 0xFFFFFF9B;
  public static final int QUERY_STATUS_ERR_CNX_SHARED_MEMORY_ID = 0xFFFFFF9C;
  public static final int QUERY_STATUS_ERR_CNX_BUS_CONFIG = 0xFFFFFF9D;
  public static final int QUERY_STATUS_ERR_CNX_BUS_CANNOT_OPEN_SESSION = 0xFFFFFF9E;
  public static final int QUERY_STATUS_ERR_CNX_BUS_NOCNXSERVER = 0xFFFFFF9F;
  public static final int QUERY_STATUS_ERR_CNX_BUS_NOTFOUND = 0xFFFFFFA0;
  public static final int QUERY_STATUS_ERR_CNX_NOTCLOSED = 0xFFFFFFA1;
  public static final int QUERY_STATUS_ERR_CNX_NOTOPEN = 0xFFFFFFA2;

  /**
   * QUERY_STATUS_ERR_TRID_NOTOPEN is 0xFFFFFFA4 = -92. It is distinct from
   * QUERY_STATUS_ERR_CLIENT_TRID_NOTOPEN at 0xFFFFFF80 = -128.
   */
  public static final int QUERY_STATUS_ERR_TRID_NOTOPEN = 0xFFFFFFA4;
  public static final int QUERY_STATUS_ERR_TRID_ID_FUTURISTIC = 0xFFFFFFA5;
  public static final int QUERY_STATUS_ERR_TRID_ID_REALLOCATED = 0xFFFFFFA6;
  public static final int QUERY_STATUS_ERR_TRID_ID_CORRUPT = 0xFFFFFFA7;
  public static final int QUERY_STATUS_ERR_TRID_CLOSED_BY_CNX = 0xFFFFFFA8;

  public static final int QUERY_STATUS_ERR_MSG_ID_CORRUPT = 0xFFFFFFAE;

  public static final int QUERY_STATUS_ERR_MSG_ID_REALLOCATED = 0xFFFFFFB0;

  public static final int QUERY_STATUS_ERR_MSG_ID_INVALID = 0xFFFFFFB1;

  /**
   * 0xFFFFFFB3 is 256 - 179 = 77 below zero, so a timed-out status arrives as -77.
   */
  public static final int QUERY_STATUS_ERR_TRID_TIMEOUT = 0xFFFFFFB3;

  public static final int QUERY_STATUS_ERR_TRID_ID = 0xFFFFFFB5;
  public static final int QUERY_STATUS_ERR_TRID_CANNOTOPEN = 0xFFFFFFB9;
  public static final int QUERY_STATUS_ERR_TRID_CANCEL = 0xFFFFFFBA;

  /**
   * The topic codes sit between -68 (TOPIC_NOTSUBSCRIBED) and -62 (TOPIC_EXISTS).
   * QUERY_STATUS_ERR_TOKEN_COUNT comes right after at -61.
   */
  public static final int QUERY_STATUS_ERR_TOPIC_NOTSUBSCRIBED = 0xFFFFFFBC;
  public static final int QUERY_STATUS_ERRTOPIC_NOTSPECIFIED = 0xFFFFFFBD;
  public static final int QUERY_STATUS_ERR_TOPIC_NOTREGISTERED = 0xFFFFFFBE;
  public static final int QUERY_STATUS_ERR_TOPIC_NOTFOUND = 0xFFFFFFBF;

  public static final int QUERY_STATUS_ERR_TOPIC_FORMAT = 0xFFFFFFC1;
  public static final int QUERY_STATUS_ERR_TOPIC_EXISTS = 0xFFFFFFC2;

  public static final int QUERY_STATUS_ERR_TOKEN_COUNT = 0xFFFFFFC3;

  public static final int QUERY_STATUS_ERR_SVC = 0xFFFFFFC9;

  public static final int QUERY_STATUS_ERR_REQ_OS = 0xFFFFFFCE;

  public static final int QUERY_STATUS_ERR_REQ_INVALID = 0xFFFFFFD2;

  public static final int QUERY_STATUS_ERR_REQ_GENERIC = 0xFFFFFFD5;

  public static final int QUERY_STATUS_ERR_PARAM_MISSING = 0xFFFFFFDC;

  /**
   * PARAM_BOUNDARY is 0xFFFFFFDF = -33 and MSG_FORMAT is 0xFFFFFFE1 = -31. Together with
   * PARAM_MISSING (-36), these are the small-magnitude request errors.
   */
  public static final int QUERY_STATUS_ERR_PARAM_BOUNDARY = 0xFFFFFFDF;

  public static final int QUERY_STATUS_ERR_MSG_FORMAT = 0xFFFFFFE1;

  public static final int QUERY_STATUS_ERR_EXIST_TOKEN = 0xFFFFFFE8;

  /**
   * The authorization codes are SUBSUBSCRIBE -19, SUBSCRIBE -18, PUBLISH -15, TOKEN -14, REQ_SYS
   * -13 and REQ -12.
   */
  public static final int QUERY_STATUS_ERR_AUTH_TOPIC_SUBSUBSCRIBE = 0xFFFFFFED;
  public static final int QUERY_STATUS_ERR_AUTH_TOPIC_SUBSCRIBE = 0xFFFFFFEE;

  public static final int QUERY_STATUS_ERR_AUTH_TOPIC_PUBLISH = 0xFFFFFFF1;

  public static final int QUERY_STATUS_ERR_AUTH_TOKEN = 0xFFFFFFF2;
  public static final int QUERY_STATUS_ERR_AUTH_REQ_SYS = 0xFFFFFFF3;

  public static final int QUERY_STATUS_ERR_AUTH_REQ = 0xFFFFFFF4;
  /**
   * The login-related codes are the smallest in magnitude besides the generic one: LOGIN_COUNT -6,
   * LOGIN -5 and AUTH -3.
   */
  public static final int QUERY_STATUS_ERR_AUTH_LOGIN_COUNT = 0xFFFFFFFA;

  public static final int QUERY_STATUS_ERR_AUTH_LOGIN = 0xFFFFFFFB;
  public static final int QUERY_STATUS_ERR_AUTH = 0xFFFFFFFD;

  /**
   * Java accepts 0xFFFFFFFF as an int literal because it fits in 32 bits; its value is -1, the
   * highest ERR code.
   */
  public static final int QUERY_STATUS_ERR = 0xFFFFFFFF;

  /**
   * Status 0 is the one value isQueryStatusSuccess accepts for every operation type it recognizes.
   */
  public static final int QUERY_STATUS_OK = 0;
  /**
   * The informational codes fill 9..16 with no gaps. Of these, only QUERY_STATUS_SUBSCRIPTION_OPEN
   * (11) can count as success, and only for TYPE_CTF_XS and TYPE_CTF_XS_PS.
   */
  public static final int QUERY_STATUS_NO_MORE_MSGS = 9;

  public static final int QUERY_STATUS_WARN_MSG_DROPS = 10;

  public static final int QUERY_STATUS_SUBSCRIPTION_OPEN = 11;

  /**
   * isQueryStatusSuccess reports status 12 as failure for every operation type, so a caller that
   * has to carry on after it must test for this value itself.
   */
  public static final int QUERY_STATUS_MORE_COMMING = 12;

  public static final int QUERY_STATUS_WARN_INCOMPLETE_PERM_RESP = 13;

  public static final int QUERY_STATUS_WARN_NO_DATA_FOUND = 14;

  public static final int QUERY_STATUS_WARN_API_RECEIVE_INTERRUPTED = 15;

  public static final int QUERY_STATUS_WARN_NOTIFICATION_DROPS = 16;
  /**
   * The value 10000 lies outside both the negative error range and the 0..16 range of the other
   * codes, so it cannot equal any of them; isQueryStatusSuccess returns false for it.
   */
  public static final int QUERY_STATUS_NONE = 10000;

  /**
   * Encodes a frame length by delegating to ByteUtils.intToBytes, so the byte order and array size
   * are fixed there. FrameToText reads a frame's length from bytes 2..5, so a frame built with
   * this result places it at that offset.
   */
  public static byte[] LengthToByteArray(int length) {
    return ByteUtils.intToBytes(length);
  }

  /**
   * Decodes through ByteUtils.bytesToInt starting at index 0, so a length embedded at another
   * offset must first be copied to the front of its own array, as FrameToText does. Encoding and
   * decoding both go through ByteUtils, so a change of byte order there affects both sides alike.
   */
  public static int ByteArrayToLength(byte[] lengthInByte) {
    return ByteUtils.bytesToInt(lengthInByte, 0);
  }

  /**
   * Builds a log string in which each single byte is shown as <hex>, the length field as <hex of
   * the decoded int>, and the body as text. For a 12-byte frame with second byte 32, it prints
   * <first>, <20>, <length>, then the five body bytes at indexes 6..10, then the hex of byte 11.
   * The body span comes from frame.length, not from the decoded length, so the two may disagree
   * without any error.
   */
  public static String FrameToText(byte[] frame) {
    // 1024 is only the starting capacity; a longer dump grows the buffer automatically.
    StringBuffer sb = new StringBuffer(1024);
    // Integer.toHexString widens the byte with sign extension and does not pad. The byte 0x02
    // prints as "2", but (byte)0x90 prints as "ffffff90". A null or empty frame fails here before
    // anything else, and frame[1] below needs at least two bytes.
    sb.append('<').append(Integer.toHexString(frame[0])).append('>');
    // The second byte is printed before the check, so it shows even for an unknown signature; the
    // value 32 appears as <20>.
    sb.append('<').append(Integer.toHexString(frame[1])).append('>');
    // Only this signature tells FrameToText how to lay out the rest. Any other value skips the
    // length and body and keeps just the first two bytes and the last.
    if (frame[1] == PROTOCOL_SIGNATURE_20[0]) {
      // ByteArrayToLength always reads from index 0, so bytes 2..5 are copied into a fresh 4-byte
      // array. A frame shorter than 6 bytes makes arraycopy throw IndexOutOfBoundsException.
      byte[] lengthInByte = new byte[4];
      System.arraycopy(frame, 2, lengthInByte, 0, 4);
      int length = ByteArrayToLength(lengthInByte);
      // The decoded length is printed in hex, so a length of 300 appears as <12c>.
      sb.append('<').append(Integer.toHexString(length)).append('>');
      // The body count is frame.length minus 7 (2 leading bytes, 4 length bytes and 1 trailing
      // byte), decoded with the platform default charset. A 7-byte frame gives an empty body; a
      // 6-byte frame gives -1, and the String constructor throws IndexOutOfBoundsException.
      sb.append(new String(frame, 6, frame.length - 7));
    }
    else {
      // This marker replaces only the length and body; the surrounding byte dumps are still
      // written.
      sb.append("<unknown protocol signature>");
    }
    // This runs in both branches. With the signature present, the body stops one byte before it,
    // so the final byte appears only here.
    sb.append('<').append(Integer.toHexString(frame[frame.length - 1])).append('>');
    return sb.toString();
  }
  /**
   * Reads the status once and judges it by opType, which is compared against the TYPE_CTF,
   * TYPE_CTF_XS and TYPE_CTF_XS_PS constants. Warning codes such as 12 (QUERY_STATUS_MORE_COMMING)
   * or 14 (QUERY_STATUS_WARN_NO_DATA_FOUND) count as failure under every type.
   */
  public static boolean isQueryStatusSuccess(CTFMessage msg,int opType){
    // A null msg throws NullPointerException here, before opType is looked at.
    int queryStatus = msg.getQueryStatus();
    // operation type 2 accepts only OK; types 3 and 4 also accept an open subscription
    if(ComStockConfigProvider.TYPE_CTF == opType){
      // Plain int equality with 0. Every other value, including QUERY_STATUS_NONE (10000) and the
      // negative ERR codes, returns false.
      return queryStatus == CTF.QUERY_STATUS_OK;
    }else if(ComStockConfigProvider.TYPE_CTF_XS == opType || ComStockConfigProvider.TYPE_CTF_XS_PS == opType){
      // Both TYPE_CTF_XS and TYPE_CTF_XS_PS share this rule and return true for 0 or 11 only. For
      // example, status 9 (QUERY_STATUS_NO_MORE_MSGS) returns false.
      return ( queryStatus == CTF.QUERY_STATUS_OK|| queryStatus == CTF.QUERY_STATUS_SUBSCRIPTION_OPEN );
    }else{
      // Any other opType is reported as failure even when the status is 0, so a new operation type
      // needs its own branch above before any of its messages can pass.
      return false;
    }

  }


}
