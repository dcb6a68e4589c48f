/*
 * Defines numeric ids and display-name strings for market data record fields, along with a few
 * small code sets used next to them. Every real id lies between 1000 and 1499. Per-level
 * order-book fields sit in blocks of twenty: ten bid levels, then ten ask levels. That layout lets
 * a level's id be computed from the first id of its block. The names form a second list, and the
 * class stores no table linking an id to its name, so an RDFIELD_ constant and an RDFIELDNAME_
 * constant pair up only through the suffix they share. After the names come tick direction codes,
 * tick-size labels, a default event source name taken from the defaultRecordDataFacility system
 * property, subscription counter commands and suspension states.
 */
package com.zalrizo.marketdata;

/**
 * Holds only static constants and no instance state. Each int here, and each String set from a
 * literal, is a compile-time constant, so Java copies its value into every class that reads it.
 * After changing such a value, recompile every user, or it keeps the old number. Two members are
 * not constant expressions and are read at run time: the null unknown name, and the default event
 * source name. The default name is read once, when this class is initialized, so setting the
 * system property after that point has no effect on it.
 */
public class MDDefs {
		/**
		 * Sentinel for a field that has no known id. It equals Integer.MIN_VALUE, far below the
		 * 1000 to 1499 span that every other id in this class uses, so no real id here can equal
		 * it. Code that tests for an unknown field can compare against this value instead of
		 * guessing a spare number in the range.
		 */
		public static final int RDFIELD_UNKNOWN	= -2147483648;
		/**
		 * Lower bound of the id span, equal to RDFIELD_ACUM_SIZE. Subtracting it from an id gives
		 * an offset from zero. For example, RDFIELD_LAST_PRICE 1009 minus 1000 gives 9, and the
		 * highest id here, RDFIELD_BESTASK10_MIN_SIZE 1499, gives 499.
		 */
		public static final int RDFIELD_FIRST	=				1000;
		
		// Non-market-depth fields
		
		public static final int RDFIELD_ACUM_SIZE	=				1000; // AccumSize
		/**
		 * Ids from RDFIELD_ACUM_SIZE at 1000 up to RDFIELD_INDUSTRY at 1026 rise by exactly one
		 * per line, with no jumps. Inserting a constant in this run shifts nothing else only if it
		 * takes a value not already used further down.
		 */
		public static final int RDFIELD_ASK_PRICE	=				1001; // AskPx
		public static final int RDFIELD_ASK_SIZE	=				1002; // AskSize
		public static final int RDFIELD_ASK_TIME	=				1003; // AskTime
		public static final int RDFIELD_BID_PRICE	=				1004; // BidPx
		public static final int RDFIELD_BID_SIZE	=				1005; // BidSize
		public static final int RDFIELD_BID_TIME	=				1006; // BidTime
		public static final int RDFIELD_CLOSE	=				1007; // ClosePx
		public static final int RDFIELD_HIGH	=				1008; // HighPx
		/**
		 * RDFIELD_LAST_PRICE at 1009 is a separate id from RDFIELD_LAST_TRADE_RATE at 1228 and
		 * RDFIELD_LAST_PX_TRADING_HOURS at 1474. Each of the three has its own name string:
		 * "LastPx", "LastTradeRate" and "LastPxTradingHours".
		 */
		public static final int RDFIELD_LAST_PRICE	=				1009; // LastPx
		public static final int RDFIELD_LAST_SIZE	=				1010; // LastSize
		public static final int RDFIELD_LOW	=				1011; // LowPx
		public static final int RDFIELD_MID_PRICE	=				1012; // MidPx
		public static final int RDFIELD_OPEN	=				1013; // OpenPx
		public static final int RDFIELD_PERCENTAGE_CHANGE	=				1014; // PctChange
		public static final int RDFIELD_TRADE_TIME	=				1015; // TradeTime
		public static final int RDFIELD_TICK_UP_DOWN	=				1016; // TickUp/Down
		public static final int RDFIELD_VWAP	=				1017;
		public static final int RDFIELD_LAST_CHANGE	=				1018;
		/**
		 * RDFIELD_IS_VALID, RDFIELD_IS_RESTRICTED and RDFIELD_DECIMALIZATION are consecutive at
		 * 1019 to 1021. Their names, "IsValid", "IsRestricted" and "Decimalization", carry the
		 * same trailing comments further down.
		 */
		public static final int RDFIELD_IS_VALID	=				1019;	// This data can be trusted
		public static final int RDFIELD_IS_RESTRICTED	=				1020;	// This data may not be traded on or off this system
		public static final int RDFIELD_DECIMALIZATION=				1021; // Can legally trade on or off decimal levels only
		public static final int RDFIELD_EXCHANGE_SYMBOL=				1022; // Symbol for a record used by its originating exchange
		public static final int RDFIELD_SOURCE_ID	=				1023; // An easy-to-read identifier for the original source of this updating data (example: "BL")
		public static final int RDFIELD_SECURITY_ID	=				1024; // Security identifier supplied by the vendor
		public static final int RDFIELD_SECURITY_EXCHANGE	=			1025;
		/**
		 * RDFIELD_INDUSTRY at 1026 is the last id before the first per-level block. The next id,
		 * 1027, is bid level 1's price.
		 */
		public static final int RDFIELD_INDUSTRY	=				1026;
		// Market-depth fields ( should be contiguous due to Field% functionality)
		public static final int RDFIELD_BESTBID1_PRICE	=				1027; // BestBidPrice1
		/**
		 * Bid price levels: level n has id 1026 + n. BESTBID1 is 1027 and BESTBID10 is 1036, and
		 * this line is level 2 at 1028. Ask levels follow with no jump, so asking for level 11 by
		 * the bid formula would land on BESTASK1 at 1037.
		 */
		public static final int RDFIELD_BESTBID2_PRICE	=				1028; // BestBidPrice2
		public static final int RDFIELD_BESTBID3_PRICE	=				1029; // BestBidPrice3
		public static final int RDFIELD_BESTBID4_PRICE	=				1030; // BestBidPrice4
		public static final int RDFIELD_BESTBID5_PRICE	=				1031; // BestBidPrice5
		public static final int RDFIELD_BESTBID6_PRICE	=				1032; // BestBidPrice6
		public static final int RDFIELD_BESTBID7_PRICE	=				1033; // BestBidPrice7
		public static final int RDFIELD_BESTBID8_PRICE	=				1034; // BestBidPrice8
		public static final int RDFIELD_BESTBID9_PRICE	=				1035; // BestBidPrice9
		public static final int RDFIELD_BESTBID10_PRICE	=				1036; // BestBidPrice10
		/**
		 * Ask prices begin at 1037, exactly ten above the first bid price. For any level n, the
		 * ask id is the bid id plus 10. For example, level 3: BESTBID3_PRICE 1029 + 10 = 1039,
		 * which is BESTASK3_PRICE.
		 */
		public static final int RDFIELD_BESTASK1_PRICE	=				1037; // BestAskPrice1
		public static final int RDFIELD_BESTASK2_PRICE	=				1038; // BestAskPrice2
		public static final int RDFIELD_BESTASK3_PRICE	=				1039; // BestAskPrice3
		public static final int RDFIELD_BESTASK4_PRICE	=				1040; // BestAskPrice4
		public static final int RDFIELD_BESTASK5_PRICE	=				1041; // BestAskPrice5
		public static final int RDFIELD_BESTASK6_PRICE	=				1042; // BestAskPrice6
		public static final int RDFIELD_BESTASK7_PRICE	=				1043; // BestAskPrice7
		public static final int RDFIELD_BESTASK8_PRICE	=				1044; // BestAskPrice8
		public static final int RDFIELD_BESTASK9_PRICE	=				1045; // BestAskPrice9
		public static final int RDFIELD_BESTASK10_PRICE	=				1046; // BestAskPrice10
		/**
		 * The size block lies 20 above the price block. Bid size for level n is 1046 + n, and ask
		 * size is 1056 + n. For example, BESTBID4_SIZE = 1030 + 20 = 1050. The four blocks from
		 * 1027 to 1106 are price, size, time and provider, in that order, so adding or removing a
		 * constant inside this run breaks these offsets.
		 */
		public static final int RDFIELD_BESTBID1_SIZE	=				1047; // BestBidSize1
		public static final int RDFIELD_BESTBID2_SIZE	=				1048; // BestBidSize2
		public static final int RDFIELD_BESTBID3_SIZE	=				1049; // BestBidSize3
		public static final int RDFIELD_BESTBID4_SIZE	=				1050; // BestBidSize4
		public static final int RDFIELD_BESTBID5_SIZE	=				1051; // BestBidSize5
		public static final int RDFIELD_BESTBID6_SIZE	=				1052; // BestBidSize6
		public static final int RDFIELD_BESTBID7_SIZE	=				1053; // BestBidSize7
		public static final int RDFIELD_BESTBID8_SIZE	=				1054; // BestBidSize8
		public static final int RDFIELD_BESTBID9_SIZE	=				1055; // BestBidSize9
		public static final int RDFIELD_BESTBID10_SIZE	=				1056; // BestBidSize10
		/**
		 * Ask sizes run from 1057 to 1066. Level n's ask size equals its bid size plus 10: for
		 * level 1, 1047 + 10 = 1057.
		 */
		public static final int RDFIELD_BESTASK1_SIZE	=				1057; // BestAskSize1
		public static final int RDFIELD_BESTASK2_SIZE	=				1058; // BestAskSize2
		public static final int RDFIELD_BESTASK3_SIZE	=				1059; // BestAskSize3
		public static final int RDFIELD_BESTASK4_SIZE	=				1060; // BestAskSize4
		public static final int RDFIELD_BESTASK5_SIZE	=				1061; // BestAskSize5
		public static final int RDFIELD_BESTASK6_SIZE	=				1062; // BestAskSize6
		public static final int RDFIELD_BESTASK7_SIZE	=				1063; // BestAskSize7
		public static final int RDFIELD_BESTASK8_SIZE	=				1064; // BestAskSize8
		public static final int RDFIELD_BESTASK9_SIZE	=				1065; // BestAskSize9
		public static final int RDFIELD_BESTASK10_SIZE	=				1066; // BestAskSize10
		/**
		 * The time block lies 40 above the price block. Bid time for level n is 1066 + n, and ask
		 * time is 1076 + n. For example, BESTASK7_TIME = BESTASK7_PRICE 1043 + 40 = 1083.
		 */
		public static final int RDFIELD_BESTBID1_TIME	=				1067; // BestBidTime1
		public static final int RDFIELD_BESTBID2_TIME	=				1068; // BestBidTime2
		public static final int RDFIELD_BESTBID3_TIME	=				1069; // BestBidTime3
		public static final int RDFIELD_BESTBID4_TIME	=				1070; // BestBidTime4
		public static final int RDFIELD_BESTBID5_TIME	=				1071; // BestBidTime5
		public static final int RDFIELD_BESTBID6_TIME	=				1072; // BestBidTime6
		public static final int RDFIELD_BESTBID7_TIME	=				1073; // BestBidTime7
		public static final int RDFIELD_BESTBID8_TIME	=				1074; // BestBidTime8
		public static final int RDFIELD_BESTBID9_TIME	=				1075; // BestBidTime9
		public static final int RDFIELD_BESTBID10_TIME	=				1076; // BestBidTime10
		/**
		 * Ask times run from 1077 to 1086, so BESTASK10_TIME at 1086 sits right before the first
		 * provider id at 1087.
		 */
		public static final int RDFIELD_BESTASK1_TIME	=				1077; // BestAskTime1
		public static final int RDFIELD_BESTASK2_TIME	=				1078; // BestAskTime2
		public static final int RDFIELD_BESTASK3_TIME	=				1079; // BestAskTime3
		public static final int RDFIELD_BESTASK4_TIME	=				1080; // BestAskTime4
		public static final int RDFIELD_BESTASK5_TIME	=				1081; // BestAskTime5
		public static final int RDFIELD_BESTASK6_TIME	=				1082; // BestAskTime6
		public static final int RDFIELD_BESTASK7_TIME	=				1083; // BestAskTime7
		public static final int RDFIELD_BESTASK8_TIME	=				1084; // BestAskTime8
		public static final int RDFIELD_BESTASK9_TIME	=				1085; // BestAskTime9
		public static final int RDFIELD_BESTASK10_TIME	=				1086; // BestAskTime10
		/**
		 * The provider block lies 60 above the price block. Bid provider for level n is 1086 + n,
		 * and ask provider is 1096 + n. For example, level 5's ask provider = 1041 + 60 = 1101.
		 */
		public static final int RDFIELD_BESTBID1_PROVIDER	=				1087; // BestBidProvider1
		public static final int RDFIELD_BESTBID2_PROVIDER	=				1088; // BestBidProvider2
		public static final int RDFIELD_BESTBID3_PROVIDER	=				1089; // BestBidProvider3
		public static final int RDFIELD_BESTBID4_PROVIDER	=				1090; // BestBidProvider4
		public static final int RDFIELD_BESTBID5_PROVIDER	=				1091; // BestBidProvider5
		public static final int RDFIELD_BESTBID6_PROVIDER	=				1092; // BestBidProvider6
		public static final int RDFIELD_BESTBID7_PROVIDER	=				1093; // BestBidProvider7
		public static final int RDFIELD_BESTBID8_PROVIDER	=				1094; // BestBidProvider8
		public static final int RDFIELD_BESTBID9_PROVIDER	=				1095; // BestBidProvider9
		public static final int RDFIELD_BESTBID10_PROVIDER	=				1096; // BestBidProvider10
		public static final int RDFIELD_BESTASK1_PROVIDER	=				1097; // BestAskProvider1
		public static final int RDFIELD_BESTASK2_PROVIDER	=				1098; // BestAskProvider2
		public static final int RDFIELD_BESTASK3_PROVIDER	=				1099; // BestAskProvider3
		public static final int RDFIELD_BESTASK4_PROVIDER	=				1100; // BestAskProvider4
		public static final int RDFIELD_BESTASK5_PROVIDER	=				1101; // BestAskProvider5
		public static final int RDFIELD_BESTASK6_PROVIDER	=				1102; // BestAskProvider6
		public static final int RDFIELD_BESTASK7_PROVIDER	=				1103; // BestAskProvider7
		public static final int RDFIELD_BESTASK8_PROVIDER	=				1104; // BestAskProvider8
		public static final int RDFIELD_BESTASK9_PROVIDER	=				1105; // BestAskProvider9
		/**
		 * BESTASK10_PROVIDER at 1106 closes the 80 ids from 1027 to 1106. The next id, 1107, is
		 * RDFIELD_SECURITY_TYPE, which is not per level.
		 */
		public static final int RDFIELD_BESTASK10_PROVIDER	=				1106; // BestAskProvider10
		
		// Non-market-depth fields
		
		public static final int RDFIELD_SECURITY_TYPE	=				1107; // SecurityType
		/**
		 * Ids from RDFIELD_SECURITY_TYPE at 1107 up to RDFIELD_PROVIDER at 1156 rise by one per
		 * line with no jumps. This run covers option, chain, rate and source fields.
		 */
		public static final int RDFIELD_UNDERLYING	=				1108; // Underlying
		public static final int RDFIELD_UNDERLYING_LAST_PRICE	=				1109; // UnderlyingPx
		public static final int RDFIELD_THEORETICAL_LAST_PRICE	=				1110; // TheoreticalPx
		public static final int RDFIELD_THEORETICAL_VOL	=				1111; // TheoreticalVol
		public static final int RDFIELD_IMPLIED_VOL	=				1112; // ImpliedVol
		/**
		 * The five option sensitivities Delta, Gamma, Vega, Theta and Rho take 1113 to 1117, and
		 * Beta follows at 1118. Their name strings are the bare words "Delta" through "Beta".
		 */
		public static final int RDFIELD_DELTA	=				1113; // Delta
		public static final int RDFIELD_GAMMA	=				1114; // Gamma
		public static final int RDFIELD_VEGA	=				1115; // Vega
		public static final int RDFIELD_THETA	=				1116; // Theta
		public static final int RDFIELD_RHO	=				1117; // Rho
		public static final int RDFIELD_BETA	=				1118; // Beta
		/**
		 * Chain1 to Chain14 occupy 1119 to 1132, so chain k has id 1118 + k. For example, CHAIN14
		 * = 1118 + 14 = 1132. The name strings follow the same pattern, "Chain" + k.
		 */
		public static final int RDFIELD_CHAIN1	=				1119; // Chain1
		public static final int RDFIELD_CHAIN2	=				1120; // Chain2
		public static final int RDFIELD_CHAIN3	=				1121; // Chain3
		public static final int RDFIELD_CHAIN4	=				1122; // Chain4
		public static final int RDFIELD_CHAIN5	=				1123; // Chain5
		public static final int RDFIELD_CHAIN6	=				1124; // Chain6
		public static final int RDFIELD_CHAIN7	=				1125; // Chain7
		public static final int RDFIELD_CHAIN8	=				1126; // Chain8
		public static final int RDFIELD_CHAIN9	=				1127; // Chain9
		public static final int RDFIELD_CHAIN10	=				1128; // Chain10
		public static final int RDFIELD_CHAIN11	=				1129; // Chain11
		public static final int RDFIELD_CHAIN12	=				1130; // Chain12
		public static final int RDFIELD_CHAIN13	=				1131; // Chain13
		public static final int RDFIELD_CHAIN14	=				1132; // Chain14
		/**
		 * These single-value bid and ask source ids, 1133 and 1134, are distinct from the
		 * per-level provider ids 1087 to 1106. Their names use "Source" ("BidSource", "AskSource")
		 * instead of "Provider".
		 */
		public static final int RDFIELD_BID_PROVIDER	=				1133; // BidSource
		public static final int RDFIELD_ASK_PROVIDER	=				1134; // AskSource
		public static final int RDFIELD_OPTION_EXCHANGE_IDS	=				1135; // OptionExchangeIDs
		/**
		 * The option contract fields put/call, strike and expiration take the consecutive ids 1136
		 * to 1138. Their names are "PutCall", "Strike" and "ExpirationDate".
		 */
		public static final int RDFIELD_PUTCALLIND	=				1136;					 // Put/Call
		public static final int RDFIELD_STRIKE	=				1137;					 // Strike Price
		public static final int RDFIELD_EXPIRATION_DATE	=				1138;					 // Expiration Date
		
		/**
		 * In the id list, ChainNext at 1139 comes before ChainPrev at 1140, while the name list
		 * below declares "ChainPrev" first. The order of the name declarations has no numeric
		 * meaning.
		 */
		public static final int RDFIELD_CHAINNEXT	=				1139; // ChainNext
		public static final int RDFIELD_CHAINPREV	=				1140; // ChainPrev
		public static final int RDFIELD_INSTRUMENT	=				1141; // Instrument
		public static final int RDFIELD_AVG_30DAY_VOLUME	=				1142; // Avg30DayVolume
		public static final int RDFIELD_IMPLIED_VOL_BID	=				1143; // ImpliedVolBid
		public static final int RDFIELD_IMPLIED_VOL_ASK	=				1144; // ImpliedVolAsk
		public static final int RDFIELD_IMPLIED_VOL_MID	=				1145; // ImpliedVolMid
		public static final int RDFIELD_LAST_PROVIDER	=				1146; // LastSource
		/**
		 * The rate fields RDFIELD_ASK_RATE through RDFIELD_RECENT_PX_AVG take 1147 to 1155 in one
		 * unbroken run. They are separate ids from the price fields at 1001, 1004 and 1007 to
		 * 1013.
		 */
		public static final int RDFIELD_ASK_RATE	=				1147;
		public static final int RDFIELD_BID_RATE	=				1148;
		public static final int RDFIELD_MID_RATE	=				1149;
		public static final int RDFIELD_HIGH_RATE	=				1150;
		public static final int RDFIELD_LOW_RATE	=				1151;
		public static final int RDFIELD_OPEN_RATE	=				1152;
		public static final int RDFIELD_CLOSE_RATE	=				1153;
		public static final int RDFIELD_NET_RATE_CHANGE	=				1154;
		public static final int RDFIELD_RECENT_PX_AVG	=				1155;
		/**
		 * RDFIELD_PROVIDER at 1156 is the last id before the request-count block at 1157. It also
		 * serves as the base for that block's arithmetic, since bid level n there is 1156 + n.
		 */
		public static final int RDFIELD_PROVIDER	=				1156;  // Provider
		
		
		// Market-depth fields ( should be contiguous due to Field% functionality)
		public static final int RDFIELD_BID1_NUM_REQUEST	=				1157; // BidNumRqst1
		/**
		 * Request counts per level: bid level n is 1156 + n, giving 1157 to 1166, and ask level n
		 * is 1166 + n, giving 1167 to 1176. This line is bid level 2 at 1158, and ASK1_NUM_REQUEST
		 * is 1167.
		 */
		public static final int RDFIELD_BID2_NUM_REQUEST	=				1158; // BidNumRqst2
		public static final int RDFIELD_BID3_NUM_REQUEST	=				1159; // BidNumRqst3
		public static final int RDFIELD_BID4_NUM_REQUEST	=				1160; // BidNumRqst4
		public static final int RDFIELD_BID5_NUM_REQUEST	=				1161; // BidNumRqst5
		public static final int RDFIELD_BID6_NUM_REQUEST	=				1162; // BidNumRqst6
		public static final int RDFIELD_BID7_NUM_REQUEST	=				1163; // BidNumRqst7
		public static final int RDFIELD_BID8_NUM_REQUEST	=				1164; // BidNumRqst8
		public static final int RDFIELD_BID9_NUM_REQUEST	=				1165; // BidNumRqst9
		public static final int RDFIELD_BID10_NUM_REQUEST	=				1166; // BidNumRqst10
		/**
		 * Ask request counts begin here at 1167. Level n's ask id equals its bid id plus 10: for
		 * level 4, 1160 + 10 = 1170.
		 */
		public static final int RDFIELD_ASK1_NUM_REQUEST	=				1167; // AskNumRqst1
		public static final int RDFIELD_ASK2_NUM_REQUEST	=				1168; // AskNumRqst2
		public static final int RDFIELD_ASK3_NUM_REQUEST	=				1169; // AskNumRqst3
		public static final int RDFIELD_ASK4_NUM_REQUEST	=				1170; // AskNumRqst4
		public static final int RDFIELD_ASK5_NUM_REQUEST	=				1171; // AskNumRqst5
		public static final int RDFIELD_ASK6_NUM_REQUEST	=				1172; // AskNumRqst6
		public static final int RDFIELD_ASK7_NUM_REQUEST	=				1173; // AskNumRqst7
		public static final int RDFIELD_ASK8_NUM_REQUEST	=				1174; // AskNumRqst8
		public static final int RDFIELD_ASK9_NUM_REQUEST	=				1175; // AskNumRqst9
		public static final int RDFIELD_ASK10_NUM_REQUEST	=				1176; // AskNumRqst10
		/**
		 * The side totals BID_NUM_REQUEST and ASK_NUM_REQUEST come right after the level-10 ask,
		 * at 1177 and 1178. Ids computed as 1156 + n or 1166 + n for n from 1 to 10 never reach
		 * these two.
		 */
		public static final int RDFIELD_BID_NUM_REQUEST	=				1177; // BidNumRqst
		public static final int RDFIELD_ASK_NUM_REQUEST	=				1178; // AskNumRqst
		
		/**
		 * RDFIELD_CHILD_RECORD_ID_LIST takes 1179. The next id declared here is 1181, so no
		 * constant in this class holds 1180.
		 */
		public static final int RDFIELD_CHILD_RECORD_ID_LIST	=				1179;
		
		/**
		 * The quote id block starts at 1181, not 1180. Bid level n is 1180 + n, and ask level n is
		 * 1190 + n. For example, BESTASK5_QUOTE_ID = 1190 + 5 = 1195. Using 1179 as the base, by
		 * carrying on from the field above, would be off by one.
		 */
		public static final int RDFIELD_BESTBID1_QUOTE_ID	=				1181; // BestBidQuoteId1
		public static final int RDFIELD_BESTBID2_QUOTE_ID	=				1182; // BestBidQuoteId2
		public static final int RDFIELD_BESTBID3_QUOTE_ID	=				1183; // BestBidQuoteId3
		public static final int RDFIELD_BESTBID4_QUOTE_ID	=				1184; // BestBidQuoteId4
		public static final int RDFIELD_BESTBID5_QUOTE_ID	=				1185; // BestBidQuoteId5
		public static final int RDFIELD_BESTBID6_QUOTE_ID	=				1186; // BestBidQuoteId6
		public static final int RDFIELD_BESTBID7_QUOTE_ID	=				1187; // BestBidQuoteId7
		public static final int RDFIELD_BESTBID8_QUOTE_ID	=				1188; // BestBidQuoteId8
		public static final int RDFIELD_BESTBID9_QUOTE_ID	=				1189; // BestBidQuoteId9
		public static final int RDFIELD_BESTBID10_QUOTE_ID	=				1190; // BestBidQuoteId10
		/**
		 * Ask quote ids run from 1191 to 1200. Each is ten above the matching bid level: for level
		 * 1, 1181 + 10 = 1191.
		 */
		public static final int RDFIELD_BESTASK1_QUOTE_ID	=				1191; // BestAskQuoteId1
		public static final int RDFIELD_BESTASK2_QUOTE_ID	=				1192; // BestAskQuoteId2
		public static final int RDFIELD_BESTASK3_QUOTE_ID	=				1193; // BestAskQuoteId3
		public static final int RDFIELD_BESTASK4_QUOTE_ID	=				1194; // BestAskQuoteId4
		public static final int RDFIELD_BESTASK5_QUOTE_ID	=				1195; // BestAskQuoteId5
		public static final int RDFIELD_BESTASK6_QUOTE_ID	=				1196; // BestAskQuoteId6
		public static final int RDFIELD_BESTASK7_QUOTE_ID	=				1197; // BestAskQuoteId7
		public static final int RDFIELD_BESTASK8_QUOTE_ID	=				1198; // BestAskQuoteId8
		public static final int RDFIELD_BESTASK9_QUOTE_ID	=				1199; // BestAskQuoteId9
		public static final int RDFIELD_BESTASK10_QUOTE_ID	=				1200; // BestAskQuoteId10
		
		/**
		 * RDFIELD_QUOTE_ID at 1201 is the single-value quote id, placed right after
		 * BESTASK10_QUOTE_ID at 1200. Its name string is "QuoteId", with no level number.
		 */
		public static final int RDFIELD_QUOTE_ID	=				1201;	// QuoteId
		
		
		/**
		 * RDFIELD_LOT_SIZE at 1202 and RDFIELD_SETTLEMENT_DATE at 1203 are followed by
		 * RDFIELD_SETTLEMENT_DATE2 at 1224. No constant in this class takes a value from 1204 to
		 * 1223.
		 */
		public static final int RDFIELD_LOT_SIZE	=				1202;                // LotSize
		
		public static final int RDFIELD_SETTLEMENT_DATE	=				1203;                // SettlDate
		
		/**
		 * Ids from RDFIELD_SETTLEMENT_DATE2 at 1224 up to RDFIELD_ACCUM_SIZE_ORIG at 1233 rise by
		 * one per line. Its name is "SettlDate2", the first settlement date's "SettlDate" plus a
		 * digit.
		 */
		public static final int RDFIELD_SETTLEMENT_DATE2	=				1224;
		public static final int RDFIELD_CUSTOM_FLAGS	=				1225; // CustomFlags
		public static final int RDFIELD_ACUM_SIZE_REGIONAL	=				1226; // RgnlAccumSize
		public static final int RDFIELD_LAST_TRADE_TIME	=				1227; 
		public static final int RDFIELD_LAST_TRADE_RATE	=				1228; // LastTradeRate (the price has changed)
		public static final int RDFIELD_LAST_TRADE_SIZE	=				1229; 
		/**
		 * The codes 1 and 2 in the trailing comment are the values of UPTICK and DOWNTICK near the
		 * end of this class, so code writing this field can use those constants.
		 */
		public static final int RDFIELD_LAST_TRADE_DIRECTION	=				1230; // LastTradeDirection (1 is upticked, 2 is downticked)
		public static final int RDFIELD_RECENT_TICK_TREND	=				1231; 
		/**
		 * The regional, block and original accumulated size fields take 1226, 1232 and 1233. They
		 * are separate ids from RDFIELD_ACUM_SIZE at 1000, RDFIELD_RECENT_ACCUM_SIZE at 1308 and
		 * RDFIELD_ACCUM_VOL at 1313.
		 */
		public static final int RDFIELD_BLOCK_ACCUM_SIZE	=				1232;
		public static final int RDFIELD_ACCUM_SIZE_ORIG	=				1233;
		
		
		/**
		 * The imbalance ids take 1275 to 1278 after a jump from 1233. RDFIELD_VWAP_MARKET_HOURS
		 * follows at 1280, and no constant here takes 1279 or 1281 to 1284.
		 */
		public static final int RDFIELD_IMBALANCE_VOLUME	=				1275; 
		public static final int RDFIELD_NASD_IMBALANCE	=				1276; // NASDImbalance
		public static final int RDFIELD_NYSE_IMBALANCE	=				1277; // NYSEImbalance
		public static final int RDFIELD_ARCA_IMBALANCE	=				1278; 
		public static final int RDFIELD_VWAP_MARKET_HOURS	=				1280; // VWAPMarketHours
		/**
		 * Order counts per level: bid level n is 1284 + n, giving 1285 to 1294, and ask level n is
		 * 1294 + n, giving 1295 to 1304. For example, BESTBID7_ORDERNUM = 1284 + 7 = 1291.
		 */
		public static final int RDFIELD_BESTBID1_ORDERNUM	=				1285; // BestBidOrderNum1
		public static final int RDFIELD_BESTBID2_ORDERNUM	=				1286; // BestBidOrderNum2
		public static final int RDFIELD_BESTBID3_ORDERNUM	=				1287; // BestBidOrderNum3
		public static final int RDFIELD_BESTBID4_ORDERNUM	=				1288; // BestBidOrderNum4
		public static final int RDFIELD_BESTBID5_ORDERNUM	=				1289; // BestBidOrderNum5
		public static final int RDFIELD_BESTBID6_ORDERNUM	=				1290; // BestBidOrderNum6
		public static final int RDFIELD_BESTBID7_ORDERNUM	=				1291; // BestBidOrderNum7
		public static final int RDFIELD_BESTBID8_ORDERNUM	=				1292; // BestBidOrderNum8
		public static final int RDFIELD_BESTBID9_ORDERNUM	=				1293; // BestBidOrderNum9
		public static final int RDFIELD_BESTBID10_ORDERNUM	=				1294; // BestBidOrderNum10
		/**
		 * Ask order counts run from 1295 to 1304. Level n's ask id is ten above its bid id: for
		 * level 9, 1293 + 10 = 1303.
		 */
		public static final int RDFIELD_BESTASK1_ORDERNUM	=				1295; // BestAskOrderNum1
		public static final int RDFIELD_BESTASK2_ORDERNUM	=				1296; // BestAskOrderNum2
		public static final int RDFIELD_BESTASK3_ORDERNUM	=				1297; // BestAskOrderNum3
		public static final int RDFIELD_BESTASK4_ORDERNUM	=				1298; // BestAskOrderNum4
		public static final int RDFIELD_BESTASK5_ORDERNUM	=				1299; // BestAskOrderNum5
		public static final int RDFIELD_BESTASK6_ORDERNUM	=				1300; // BestAskOrderNum6
		public static final int RDFIELD_BESTASK7_ORDERNUM	=				1301; // BestAskOrderNum7
		public static final int RDFIELD_BESTASK8_ORDERNUM	=				1302; // BestAskOrderNum8
		public static final int RDFIELD_BESTASK9_ORDERNUM	=				1303; // BestAskOrderNum9
		public static final int RDFIELD_BESTASK10_ORDERNUM	=				1304; // BestAskOrderNum10
		/**
		 * Ids from 1305 up to RDFIELD_SHORT_SALE_INDICATOR at 1333 rise by one per line with no
		 * jumps. The name for this id is declared as RDFIELDNAME_IS_HALTED, with the value
		 * "IsHalted".
		 */
		public static final int RDFIELD__IS_HALTED	=				1305;
		/**
		 * The two counters at 1306 and 1307 have the names "NumberOfSubscriptionsIssued" and
		 * "NumberOfSnapshotsReceived". The SUBSCRIPTION_CNTR_CMD codes below describe set and
		 * increment commands in terms of issued and received counts.
		 */
		public static final int RDFIELD_NUMBER_OF_SUBSCRIPTIONS_ISSUED	=				1306; 
		public static final int RDFIELD_NUMBER_OF_SNAPSHOTS_RECEIVED	=				1307; 
		public static final int RDFIELD_RECENT_ACCUM_SIZE	=				1308; // RecentAccumSize
		public static final int RDFIELD_NUMBER_OF_TRADES	=				1309; // NumberOfTrades
		public static final int RDFIELD_AVG_TRADE_PX	=				1310; // AvgTradePx
		public static final int RDFIELD_TRADED_VAL	=				1311; // TradedVal
		public static final int RDFIELD_TRADED_VOL	=				1312; // TradedVol
		public static final int RDFIELD_ACCUM_VOL	=				1313; // AccumVol
		/**
		 * The bar fields open, close, high and low take 1314 to 1317, in that order. Note that
		 * this is not the order used for the day fields at 1007, 1008, 1011 and 1013.
		 * RDFIELD_BAR_IS_LAST follows at 1318.
		 */
		public static final int RDFIELD_BAR_OPEN_PX	=				1314; // BarOpenPx
		public static final int RDFIELD_BAR_CLOSE_PX	=				1315; // BarClosePx
		public static final int RDFIELD_BAR_HIGH_PX	=				1316; // BarHighPx
		public static final int RDFIELD_BAR_LOW_PX	=				1317; // BarLowPx
		public static final int RDFIELD_BAR_IS_LAST	=				1318; // BarIsLast
		/**
		 * RDFIELD_TIMESTAMP at 1319 is a separate id from the three per-side time fields at 1003,
		 * 1006 and 1015 and from the performance timestamps at 1354 to 1356.
		 */
		public static final int RDFIELD_TIMESTAMP	=				1319; // Timestamp
		public static final int RDFIELD_ENTITLEMENT_ID	=				1320;
		public static final int RDFIELD_UK_SECTOR	=				1321;
		public static final int RDFIELD_NEWS	=				1322;  // News
		public static final int RDFIELD_NEWS_TIME	=				1323; // NewsTime
		
		public static final int RDFIELD_SHORT_INTEREST	=				1324;  // ShortInterest
		public static final int RDFIELD_SHARES_OUTSTANDING	=				1325;  // SharesOutstanding
		
		public static final int RDFIELD_STATE	=				1326; // State
		
		public static final int RDFIELD_TICK_SIZE	=				1327; // TickSize
		
		/**
		 * Three distinct close ids exist: RDFIELD_CLOSE at 1007, RDFIELD_TODAYS_CLOSE here at 1328
		 * and RDFIELD_PREVIOUS_CLOSE at 1357. Their names are "ClosePx", "TodaysClosePx" and
		 * "PrevClosePx".
		 */
		public static final int RDFIELD_TODAYS_CLOSE	=				1328; // TodaysClosePx
		
		public static final int RDFIELD_TRADE_ID	=				1329; // TradeId
		/**
		 * The condition ids for bid, ask and trade take 1330 to 1332, right after RDFIELD_TRADE_ID
		 * at 1329.
		 */
		public static final int RDFIELD_BID_CONDITION	=				1330; // BidCond
		public static final int RDFIELD_ASK_CONDITION	=				1331; // AskCond
		public static final int RDFIELD_TRADE_CONDITION	=				1332; // TradeCond
		
		public static final int RDFIELD_SHORT_SALE_INDICATOR	=				1333; // ShortSaleIndicator
		
		// Market-depth fields ( should be contiguous due to Field% functionality)
		public static final int RDFIELD_BESTBID1_FWD_POINTS	=				1334;
		/**
		 * Forward points per level: bid level n is 1333 + n, and ask level n is 1343 + n. BESTBID1
		 * at 1334 is on the line above, this is level 2 at 1335, and BESTASK1 is 1344. The name
		 * strings for this block begin "BidForwardPoints" and "AskForwardPoints", not "BestBid".
		 */
		public static final int RDFIELD_BESTBID2_FWD_POINTS	=				1335;
		public static final int RDFIELD_BESTBID3_FWD_POINTS	=				1336;
		public static final int RDFIELD_BESTBID4_FWD_POINTS	=				1337;
		public static final int RDFIELD_BESTBID5_FWD_POINTS	=				1338;
		public static final int RDFIELD_BESTBID6_FWD_POINTS	=				1339;
		public static final int RDFIELD_BESTBID7_FWD_POINTS	=				1340;
		public static final int RDFIELD_BESTBID8_FWD_POINTS	=				1341;
		public static final int RDFIELD_BESTBID9_FWD_POINTS	=				1342;
		public static final int RDFIELD_BESTBID10_FWD_POINTS	=				1343;
		/**
		 * Ask forward points run from 1344 to 1353. BESTASK10_FWD_POINTS at 1353 is followed
		 * directly by the performance timestamp at 1354.
		 */
		public static final int RDFIELD_BESTASK1_FWD_POINTS	=				1344;
		public static final int RDFIELD_BESTASK2_FWD_POINTS	=				1345;
		public static final int RDFIELD_BESTASK3_FWD_POINTS	=				1346;
		public static final int RDFIELD_BESTASK4_FWD_POINTS	=				1347;
		public static final int RDFIELD_BESTASK5_FWD_POINTS	=				1348;
		public static final int RDFIELD_BESTASK6_FWD_POINTS	=				1349;
		public static final int RDFIELD_BESTASK7_FWD_POINTS	=				1350;
		public static final int RDFIELD_BESTASK8_FWD_POINTS	=				1351;
		public static final int RDFIELD_BESTASK9_FWD_POINTS	=				1352;
		public static final int RDFIELD_BESTASK10_FWD_POINTS	=				1353;
		
		// Global Optimization Timestamps
		public static final int RDFIELD_PERF_COUNTER_WIRE_TIMESTAMP	=				1354;
		/**
		 * The wire, provider and record-update performance ids take 1354 to 1356. The two FIX
		 * performance ids come at 1359 and 1360, after RDFIELD_PREVIOUS_CLOSE at 1357 and
		 * RDFIELD_TRADE_SOURCE_EXCHANGE at 1358. All five names begin with "Perf".
		 */
		public static final int RDFIELD_PERF_COUNTER_PROVIDER_TIMESTAMP	=				1355;
		public static final int RDFIELD_PERF_COUNTER_RECORD_UPDATE_TIMESTAMP	=				1356;
		
		public static final int RDFIELD_PREVIOUS_CLOSE	=				1357; // PrevClosePx
		
		public static final int RDFIELD_TRADE_SOURCE_EXCHANGE	=				1358; // TradeSourceExchange
		
		// Global Optimization QoS fields
		public static final int RDFIELD_PERF_COUNTER_FIX_SENDING_TIME	=				1359;
		/**
		 * RDFIELD_PERF_COUNTER_FIX_TIMESTAMP at 1360 is the last of the performance ids. The
		 * suspended indicator takes the next value, 1361.
		 */
		public static final int RDFIELD_PERF_COUNTER_FIX_TIMESTAMP	=				1360;
		
		// Suspended Indicator support
		public static final int RDFIELD_SUSPENDED_INDICATOR	=				1361; // fdSuspendedIndicator
		
		/**
		 * RDFIELD_EX_DIV takes 1362 and RDFIELD_ACUM_SIZE_SRC_COUNT takes 1363. The next block
		 * starts at 1370, so no constant in this class holds a value from 1364 to 1369.
		 */
		public static final int RDFIELD_EX_DIV	=				1362; // fdExDiv
		
		public static final int RDFIELD_ACUM_SIZE_SRC_COUNT	=				1363;
		
		//FR market data
		public static final int RDFIELD_BESTBID1_SPOT_RATE	=				1370;
		/**
		 * Spot rate per level: bid level n is 1369 + n, and ask level n is 1379 + n. This is the
		 * first of five back-to-back 20-wide blocks covering 1370 to 1469: spot rate, far price,
		 * far spot rate, far forward points and far size. Each block sits 20 above the one before
		 * it.
		 */
		public static final int RDFIELD_BESTBID2_SPOT_RATE	=				1371;
		public static final int RDFIELD_BESTBID3_SPOT_RATE	=				1372;
		public static final int RDFIELD_BESTBID4_SPOT_RATE	=				1373;
		public static final int RDFIELD_BESTBID5_SPOT_RATE	=				1374;
		public static final int RDFIELD_BESTBID6_SPOT_RATE	=				1375;
		public static final int RDFIELD_BESTBID7_SPOT_RATE	=				1376;
		public static final int RDFIELD_BESTBID8_SPOT_RATE	=				1377;
		public static final int RDFIELD_BESTBID9_SPOT_RATE	=				1378;
		public static final int RDFIELD_BESTBID10_SPOT_RATE	=				1379;
		/**
		 * Ask spot rates run from 1380 to 1389. For level n, the ask id is ten above the bid id:
		 * for level 6, 1375 + 10 = 1385.
		 */
		public static final int RDFIELD_BESTASK1_SPOT_RATE	=				1380;
		public static final int RDFIELD_BESTASK2_SPOT_RATE	=				1381;
		public static final int RDFIELD_BESTASK3_SPOT_RATE	=				1382;
		public static final int RDFIELD_BESTASK4_SPOT_RATE	=				1383;
		public static final int RDFIELD_BESTASK5_SPOT_RATE	=				1384;
		public static final int RDFIELD_BESTASK6_SPOT_RATE	=				1385;
		public static final int RDFIELD_BESTASK7_SPOT_RATE	=				1386;
		public static final int RDFIELD_BESTASK8_SPOT_RATE	=				1387;
		public static final int RDFIELD_BESTASK9_SPOT_RATE	=				1388;
		public static final int RDFIELD_BESTASK10_SPOT_RATE	=				1389;
		
		/**
		 * The far price block lies 20 above the spot rate block. Bid level n is 1389 + n, and ask
		 * level n is 1399 + n. For example, BESTBID3_FAR_PRICE = 1372 + 20 = 1392. The names for
		 * these ids are "BidFarRate" and "AskFarRate" plus the level number.
		 */
		public static final int RDFIELD_BESTBID1_FAR_PRICE	=				1390;
		public static final int RDFIELD_BESTBID2_FAR_PRICE	=				1391;
		public static final int RDFIELD_BESTBID3_FAR_PRICE	=				1392;
		public static final int RDFIELD_BESTBID4_FAR_PRICE	=				1393;
		public static final int RDFIELD_BESTBID5_FAR_PRICE	=				1394;
		public static final int RDFIELD_BESTBID6_FAR_PRICE	=				1395;
		public static final int RDFIELD_BESTBID7_FAR_PRICE	=				1396;
		public static final int RDFIELD_BESTBID8_FAR_PRICE	=				1397;
		public static final int RDFIELD_BESTBID9_FAR_PRICE	=				1398;
		public static final int RDFIELD_BESTBID10_FAR_PRICE	=				1399;
		/**
		 * Ask far prices run from 1400 to 1409. BESTASK10_FAR_PRICE at 1409 is followed directly
		 * by the first far spot rate at 1410.
		 */
		public static final int RDFIELD_BESTASK1_FAR_PRICE	=				1400;
		public static final int RDFIELD_BESTASK2_FAR_PRICE	=				1401;
		public static final int RDFIELD_BESTASK3_FAR_PRICE	=				1402;
		public static final int RDFIELD_BESTASK4_FAR_PRICE	=				1403;
		public static final int RDFIELD_BESTASK5_FAR_PRICE	=				1404;
		public static final int RDFIELD_BESTASK6_FAR_PRICE	=				1405;
		public static final int RDFIELD_BESTASK7_FAR_PRICE	=				1406;
		public static final int RDFIELD_BESTASK8_FAR_PRICE	=				1407;
		public static final int RDFIELD_BESTASK9_FAR_PRICE	=				1408;
		public static final int RDFIELD_BESTASK10_FAR_PRICE	=				1409;
		
		/**
		 * The far spot rate block lies 40 above the spot rate block. Bid level n is 1409 + n, and
		 * ask level n is 1419 + n. For example, BESTASK2_FAR_SPOT_RATE = 1381 + 40 = 1421.
		 */
		public static final int RDFIELD_BESTBID1_FAR_SPOT_RATE	=				1410; // BidFarSpotRate1
		public static final int RDFIELD_BESTBID2_FAR_SPOT_RATE	=				1411; // BidFarSpotRate2
		public static final int RDFIELD_BESTBID3_FAR_SPOT_RATE	=				1412; // BidFarSpotRate3
		public static final int RDFIELD_BESTBID4_FAR_SPOT_RATE	=				1413; // BidFarSpotRate4
		public static final int RDFIELD_BESTBID5_FAR_SPOT_RATE	=				1414; // BidFarSpotRate5
		public static final int RDFIELD_BESTBID6_FAR_SPOT_RATE	=				1415; // BidFarSpotRate6
		public static final int RDFIELD_BESTBID7_FAR_SPOT_RATE	=				1416; // BidFarSpotRate7
		public static final int RDFIELD_BESTBID8_FAR_SPOT_RATE	=				1417; // BidFarSpotRate8
		public static final int RDFIELD_BESTBID9_FAR_SPOT_RATE	=				1418; // BidFarSpotRate9
		public static final int RDFIELD_BESTBID10_FAR_SPOT_RATE	=				1419;
		public static final int RDFIELD_BESTASK1_FAR_SPOT_RATE	=				1420; // AskFarSpotRate1
		public static final int RDFIELD_BESTASK2_FAR_SPOT_RATE	=				1421; // AskFarSpotRate2
		public static final int RDFIELD_BESTASK3_FAR_SPOT_RATE	=				1422; // AskFarSpotRate3
		public static final int RDFIELD_BESTASK4_FAR_SPOT_RATE	=				1423; // AskFarSpotRate4
		public static final int RDFIELD_BESTASK5_FAR_SPOT_RATE	=				1424; // AskFarSpotRate5
		public static final int RDFIELD_BESTASK6_FAR_SPOT_RATE	=				1425; // AskFarSpotRate6
		public static final int RDFIELD_BESTASK7_FAR_SPOT_RATE	=				1426; // AskFarSpotRate7
		public static final int RDFIELD_BESTASK8_FAR_SPOT_RATE	=				1427; // AskFarSpotRate8
		public static final int RDFIELD_BESTASK9_FAR_SPOT_RATE	=				1428; // AskFarSpotRate9
		public static final int RDFIELD_BESTASK10_FAR_SPOT_RATE	=				1429; // AskFarSpotRate10
		
		/**
		 * The far forward points block lies 60 above the spot rate block. Bid level n is 1429 + n,
		 * and ask level n is 1439 + n. For example, BESTBID8_FAR_FWD_POINTS = 1377 + 60 = 1437.
		 */
		public static final int RDFIELD_BESTBID1_FAR_FWD_POINTS	=				1430;
		public static final int RDFIELD_BESTBID2_FAR_FWD_POINTS	=				1431;
		public static final int RDFIELD_BESTBID3_FAR_FWD_POINTS	=				1432;
		public static final int RDFIELD_BESTBID4_FAR_FWD_POINTS	=				1433;
		public static final int RDFIELD_BESTBID5_FAR_FWD_POINTS	=				1434;
		public static final int RDFIELD_BESTBID6_FAR_FWD_POINTS	=				1435;
		public static final int RDFIELD_BESTBID7_FAR_FWD_POINTS	=				1436;
		public static final int RDFIELD_BESTBID8_FAR_FWD_POINTS	=				1437;
		public static final int RDFIELD_BESTBID9_FAR_FWD_POINTS	=				1438;
		public static final int RDFIELD_BESTBID10_FAR_FWD_POINTS	=				1439;
		/**
		 * Ask far forward points run from 1440 to 1449. Level n's ask id is ten above its bid id:
		 * for level 10, 1439 + 10 = 1449.
		 */
		public static final int RDFIELD_BESTASK1_FAR_FWD_POINTS	=				1440;
		public static final int RDFIELD_BESTASK2_FAR_FWD_POINTS	=				1441;
		public static final int RDFIELD_BESTASK3_FAR_FWD_POINTS	=				1442;
		public static final int RDFIELD_BESTASK4_FAR_FWD_POINTS	=				1443;
		public static final int RDFIELD_BESTASK5_FAR_FWD_POINTS	=				1444;
		public static final int RDFIELD_BESTASK6_FAR_FWD_POINTS	=				1445;
		public static final int RDFIELD_BESTASK7_FAR_FWD_POINTS	=				1446;
		public static final int RDFIELD_BESTASK8_FAR_FWD_POINTS	=				1447;
		public static final int RDFIELD_BESTASK9_FAR_FWD_POINTS	=				1448;
		public static final int RDFIELD_BESTASK10_FAR_FWD_POINTS	=				1449;
		
		/**
		 * The far size block lies 80 above the spot rate block. Bid level n is 1449 + n, and ask
		 * level n is 1459 + n. For example, ask level 3 = 1382 + 80 = 1462, which is
		 * BESTASK3_FAR_SIZE. Changing any id from 1370 to 1469 shifts these offsets.
		 */
		public static final int RDFIELD_BESTBID1_FAR_SIZE	=				1450; // BidFarSize1
		public static final int RDFIELD_BESTBID2_FAR_SIZE	=				1451; // BidFarSize2
		public static final int RDFIELD_BESTBID3_FAR_SIZE	=				1452; // BidFarSize3
		public static final int RDFIELD_BESTBID4_FAR_SIZE	=				1453; // BidFarSize4
		public static final int RDFIELD_BESTBID5_FAR_SIZE	=				1454; // BidFarSize5
		public static final int RDFIELD_BESTBID6_FAR_SIZE	=				1455; // BidFarSize6
		public static final int RDFIELD_BESTBID7_FAR_SIZE	=				1456; // BidFarSize7
		public static final int RDFIELD_BESTBID8_FAR_SIZE	=				1457; // BidFarSize8
		public static final int RDFIELD_BESTBID9_FAR_SIZE	=				1458; // BidFarSize9
		public static final int RDFIELD_BESTBID10_FAR_SIZE	=				1459;
		public static final int RDFIELD_BESTASK1_FAR_SIZE	=				1460; // AskFarSize1
		public static final int RDFIELD_BESTASK2_FAR_SIZE	=				1461; // AskFarSize2
		public static final int RDFIELD_BESTASK3_FAR_SIZE	=				1462; // AskFarSize3
		public static final int RDFIELD_BESTASK4_FAR_SIZE	=				1463; // AskFarSize4
		public static final int RDFIELD_BESTASK5_FAR_SIZE	=				1464; // AskFarSize5
		public static final int RDFIELD_BESTASK6_FAR_SIZE	=				1465; // AskFarSize6
		public static final int RDFIELD_BESTASK7_FAR_SIZE	=				1466; // AskFarSize7
		public static final int RDFIELD_BESTASK8_FAR_SIZE	=				1467; // AskFarSize8
		public static final int RDFIELD_BESTASK9_FAR_SIZE	=				1468; // AskFarSize9
		/**
		 * BESTASK10_FAR_SIZE at 1469 ends the five-block run that began at 1370.
		 */
		public static final int RDFIELD_BESTASK10_FAR_SIZE	=				1469; // AskFarSize10
		
		/**
		 * RDFIELD_AGGR_FROM through RDFIELD_AGGREGATION_GROUP take the consecutive ids 1470 to
		 * 1475. The next block starts at 1480, so no constant here holds 1476 to 1479.
		 */
		public static final int RDFIELD_AGGR_FROM	=				1470; // Number of aggregated records in aggregation group
		public static final int RDFIELD_TICK_SIZE_SCHEMA_NAME	=				1471;
		public static final int RDFIELD_CHECKSUM	=				1472;
		
		public static final int RDFIELD_SECURITY_STATUS	=				1473;
		public static final int RDFIELD_LAST_PX_TRADING_HOURS	=				1474; // LastPxTradingHours
		public static final int RDFIELD_AGGREGATION_GROUP	=				1475;
		
		/**
		 * Minimum size per level: bid level n is 1479 + n, giving 1480 to 1489, and ask level n is
		 * 1489 + n, giving 1490 to 1499. For example, BESTBID1_MIN_SIZE = 1479 + 1 = 1480.
		 */
		public static final int RDFIELD_BESTBID1_MIN_SIZE	=				1480;
		public static final int RDFIELD_BESTBID2_MIN_SIZE	=				1481;
		public static final int RDFIELD_BESTBID3_MIN_SIZE	=				1482;
		public static final int RDFIELD_BESTBID4_MIN_SIZE	=				1483;
		public static final int RDFIELD_BESTBID5_MIN_SIZE	=				1484;
		public static final int RDFIELD_BESTBID6_MIN_SIZE	=				1485;
		public static final int RDFIELD_BESTBID7_MIN_SIZE	=				1486;
		public static final int RDFIELD_BESTBID8_MIN_SIZE	=				1487;
		public static final int RDFIELD_BESTBID9_MIN_SIZE	=				1488;
		public static final int RDFIELD_BESTBID10_MIN_SIZE	=				1489;
		/**
		 * Ask minimum sizes begin here at 1490. Level n's ask id is ten above its bid id: for
		 * level 5, 1484 + 10 = 1494.
		 */
		public static final int RDFIELD_BESTASK1_MIN_SIZE	=				1490;
		public static final int RDFIELD_BESTASK2_MIN_SIZE	=				1491;
		public static final int RDFIELD_BESTASK3_MIN_SIZE	=				1492;
		public static final int RDFIELD_BESTASK4_MIN_SIZE	=				1493;
		public static final int RDFIELD_BESTASK5_MIN_SIZE	=				1494;
		public static final int RDFIELD_BESTASK6_MIN_SIZE	=				1495;
		public static final int RDFIELD_BESTASK7_MIN_SIZE	=				1496;
		public static final int RDFIELD_BESTASK8_MIN_SIZE	=				1497;
		public static final int RDFIELD_BESTASK9_MIN_SIZE	=				1498;
		/**
		 * 1499 is the highest id declared in this class. An offset from RDFIELD_FIRST therefore
		 * stays between 0 and 499 for every id here except RDFIELD_UNKNOWN.
		 */
		public static final int RDFIELD_BESTASK10_MIN_SIZE	=				1499;  
		///////////////////////////////////////////////////////////////////////
		// field defintions ends here
		///////////////////////////////////////////////////////////////////////

		public static final String RDFIELDNAME_UNKNOWN	=				null;
		
		/**
		 * The name for id 1000 begins the name list. The names are declared in a different order
		 * from the ids: the regional, block and original accumulated size names come next, while
		 * their ids are 1226, 1232 and 1233. Nothing in this class depends on the order in which
		 * the names are declared.
		 */
		public static final String RDFIELDNAME_ACUM_SIZE	=				"AccumSize"; // Non-market-depth fields
		
		public static final String RDFIELDNAME_ACUM_SIZE_REGIONAL	=				"RgnlAccumSize";
		public static final String RDFIELDNAME_BLOCK_ACCUM_SIZE	=				"BlockAccumSize";
		public static final String RDFIELDNAME_ACCUM_SIZE_ORIG	=				"AccumSizeOrig";
		/**
		 * Name strings are compared with String.equals, which is case-sensitive, so "AskPx" and
		 * "askpx" are different names. Each name is a fixed literal, and the class applies no case
		 * folding.
		 */
		public static final String RDFIELDNAME_ASK_PRICE	=				"AskPx";
		public static final String RDFIELDNAME_ASK_SIZE	=				"AskSize";
		public static final String RDFIELDNAME_ASK_TIME	=				"AskTime";
		public static final String RDFIELDNAME_BID_PRICE	=				"BidPx";
		public static final String RDFIELDNAME_BID_SIZE	=				"BidSize";
		public static final String RDFIELDNAME_BID_TIME	=				"BidTime";
		public static final String RDFIELDNAME_CLOSE	=				"ClosePx";
		public static final String RDFIELDNAME_HIGH	=				"HighPx";
		public static final String RDFIELDNAME_LAST_PRICE	=				"LastPx";
		/**
		 * The name for id 1474 is placed here among the early price names rather than next to
		 * RDFIELDNAME_SECURITY_STATUS, whose id, 1473, sits next to it.
		 */
		public static final String RDFIELDNAME_LAST_PX_TRADING_HOURS	=	"LastPxTradingHours";
		public static final String RDFIELDNAME_LAST_SIZE	=				"LastSize";
		public static final String RDFIELDNAME_LOW	=				"LowPx";
		public static final String RDFIELDNAME_MID_PRICE	=				"MidPx";
		public static final String RDFIELDNAME_OPEN	=				"OpenPx";
		public static final String RDFIELDNAME_PERCENTAGE_CHANGE	=				"PctChange";
		public static final String RDFIELDNAME_TRADE_TIME	=				"TradeTime";
		/**
		 * The value contains a slash, "TickUp/Down", and matches the trailing comment on
		 * RDFIELD_TICK_UP_DOWN at 1016. Compare it whole as a string.
		 */
		public static final String RDFIELDNAME_TICK_UP_DOWN	=				"TickUp/Down";
		public static final String RDFIELDNAME_VWAP	=				"VWAP";
		public static final String RDFIELDNAME_LAST_CHANGE	=				"LastChange";
		public static final String RDFIELDNAME_IS_VALID	=				"IsValid";	// This data can be trusted
		public static final String RDFIELDNAME_IS_RESTRICTED	=				"IsRestricted";	// This data may not be traded on or off this system
		public static final String RDFIELDNAME_DECIMALIZATION	=				"Decimalization"; // Can legally trade on or off decimal levels only
		/**
		 * The value "ExchSymbol" is shorter than the suffix of its constant name. Lookups by
		 * string must use the literal value, not text built from the constant name.
		 */
		public static final String RDFIELDNAME_EXCHANGE_SYMBOL	=				"ExchSymbol"; // Symbol for a record used by its originating exchange
		public static final String RDFIELDNAME_SOURCE_ID	=				"SourceId"; // An easy-to-read identifier for the original source of this updating data (example: "BL")
		public static final String RDFIELDNAME_SECURITY_ID	=				"SecurityId"; // Security identifier supplied by the vendor (example: "12345")
		/**
		 * The value "SecurityExch" likewise abbreviates the constant's suffix, SECURITY_EXCHANGE,
		 * which is id 1025.
		 */
		public static final String RDFIELDNAME_SECURITY_EXCHANGE	=				"SecurityExch";
		
		public static final String RDFIELDNAME_INDUSTRY	=				"Industry";
		
		/**
		 * These names for ids 1133 and 1134 use the word "Source" and carry no level number. They
		 * differ from the per-level provider names, which use "Provider" and end in 1 to 10.
		 */
		public static final String RDFIELDNAME_BID_PROVIDER	=				"BidSource";
		public static final String RDFIELDNAME_ASK_PROVIDER	=				"AskSource";
		
		// Market-depth fields ( should be contiguous due to Field% functionality)
		public static final String RDFIELDNAME_BESTBID1_PRICE =					"BestBidPrice1";
		/**
		 * Each per-level name in this list ends with its level number, so "BestBidPrice" plus n
		 * gives level n's name for n from 1 to 10. For example, n = 10 gives "BestBidPrice10", the
		 * value of RDFIELDNAME_BESTBID10_PRICE.
		 */
		public static final String RDFIELDNAME_BESTBID2_PRICE =					"BestBidPrice2";
		public static final String RDFIELDNAME_BESTBID3_PRICE =					"BestBidPrice3";
		public static final String RDFIELDNAME_BESTBID4_PRICE =					"BestBidPrice4";
		public static final String RDFIELDNAME_BESTBID5_PRICE =					"BestBidPrice5";
		public static final String RDFIELDNAME_BESTBID6_PRICE =					"BestBidPrice6";
		public static final String RDFIELDNAME_BESTBID7_PRICE =					"BestBidPrice7";
		public static final String RDFIELDNAME_BESTBID8_PRICE =					"BestBidPrice8";
		public static final String RDFIELDNAME_BESTBID9_PRICE =					"BestBidPrice9";
		public static final String RDFIELDNAME_BESTBID10_PRICE =					"BestBidPrice10";
		public static final String RDFIELDNAME_BESTASK1_PRICE =					"BestAskPrice1";
		public static final String RDFIELDNAME_BESTASK2_PRICE =					"BestAskPrice2";
		public static final String RDFIELDNAME_BESTASK3_PRICE =					"BestAskPrice3";
		public static final String RDFIELDNAME_BESTASK4_PRICE =					"BestAskPrice4";
		public static final String RDFIELDNAME_BESTASK5_PRICE =					"BestAskPrice5";
		public static final String RDFIELDNAME_BESTASK6_PRICE =					"BestAskPrice6";
		public static final String RDFIELDNAME_BESTASK7_PRICE =					"BestAskPrice7";
		public static final String RDFIELDNAME_BESTASK8_PRICE =					"BestAskPrice8";
		public static final String RDFIELDNAME_BESTASK9_PRICE =					"BestAskPrice9";
		public static final String RDFIELDNAME_BESTASK10_PRICE =					"BestAskPrice10";
		/**
		 * Size names follow the same pattern: "BestBidSize" or "BestAskSize" plus the level.
		 * BESTBID1_SIZE is "BestBidSize1", for id 1047.
		 */
		public static final String RDFIELDNAME_BESTBID1_SIZE =					"BestBidSize1";
		public static final String RDFIELDNAME_BESTBID2_SIZE =					"BestBidSize2";
		public static final String RDFIELDNAME_BESTBID3_SIZE =					"BestBidSize3";
		public static final String RDFIELDNAME_BESTBID4_SIZE =					"BestBidSize4";
		public static final String RDFIELDNAME_BESTBID5_SIZE =					"BestBidSize5";
		public static final String RDFIELDNAME_BESTBID6_SIZE =					"BestBidSize6";
		public static final String RDFIELDNAME_BESTBID7_SIZE =					"BestBidSize7";
		public static final String RDFIELDNAME_BESTBID8_SIZE =					"BestBidSize8";
		public static final String RDFIELDNAME_BESTBID9_SIZE =					"BestBidSize9";
		public static final String RDFIELDNAME_BESTBID10_SIZE =					"BestBidSize10";
		public static final String RDFIELDNAME_BESTASK1_SIZE =					"BestAskSize1";
		public static final String RDFIELDNAME_BESTASK2_SIZE =					"BestAskSize2";
		public static final String RDFIELDNAME_BESTASK3_SIZE =					"BestAskSize3";
		public static final String RDFIELDNAME_BESTASK4_SIZE =					"BestAskSize4";
		public static final String RDFIELDNAME_BESTASK5_SIZE =					"BestAskSize5";
		public static final String RDFIELDNAME_BESTASK6_SIZE =					"BestAskSize6";
		public static final String RDFIELDNAME_BESTASK7_SIZE =					"BestAskSize7";
		public static final String RDFIELDNAME_BESTASK8_SIZE =					"BestAskSize8";
		public static final String RDFIELDNAME_BESTASK9_SIZE =					"BestAskSize9";
		public static final String RDFIELDNAME_BESTASK10_SIZE =					"BestAskSize10";
		/**
		 * Time names are "BestBidTime" or "BestAskTime" plus the level, for ids 1067 to 1086.
		 */
		public static final String RDFIELDNAME_BESTBID1_TIME =					"BestBidTime1";
		public static final String RDFIELDNAME_BESTBID2_TIME =					"BestBidTime2";
		public static final String RDFIELDNAME_BESTBID3_TIME =					"BestBidTime3";
		public static final String RDFIELDNAME_BESTBID4_TIME =					"BestBidTime4";
		public static final String RDFIELDNAME_BESTBID5_TIME =					"BestBidTime5";
		public static final String RDFIELDNAME_BESTBID6_TIME =					"BestBidTime6";
		public static final String RDFIELDNAME_BESTBID7_TIME =					"BestBidTime7";
		public static final String RDFIELDNAME_BESTBID8_TIME =					"BestBidTime8";
		public static final String RDFIELDNAME_BESTBID9_TIME =					"BestBidTime9";
		public static final String RDFIELDNAME_BESTBID10_TIME =				"BestBidTime10";
		public static final String RDFIELDNAME_BESTASK1_TIME =					"BestAskTime1";
		public static final String RDFIELDNAME_BESTASK2_TIME =					"BestAskTime2";
		public static final String RDFIELDNAME_BESTASK3_TIME =					"BestAskTime3";
		public static final String RDFIELDNAME_BESTASK4_TIME =					"BestAskTime4";
		public static final String RDFIELDNAME_BESTASK5_TIME =					"BestAskTime5";
		public static final String RDFIELDNAME_BESTASK6_TIME =					"BestAskTime6";
		public static final String RDFIELDNAME_BESTASK7_TIME =					"BestAskTime7";
		public static final String RDFIELDNAME_BESTASK8_TIME =					"BestAskTime8";
		public static final String RDFIELDNAME_BESTASK9_TIME =					"BestAskTime9";
		public static final String RDFIELDNAME_BESTASK10_TIME =				"BestAskTime10";
		/**
		 * Provider names are "BestBidProvider" or "BestAskProvider" plus the level, for ids 1087
		 * to 1106.
		 */
		public static final String RDFIELDNAME_BESTBID1_PROVIDER =				"BestBidProvider1";
		public static final String RDFIELDNAME_BESTBID2_PROVIDER =				"BestBidProvider2";
		public static final String RDFIELDNAME_BESTBID3_PROVIDER =				"BestBidProvider3";
		public static final String RDFIELDNAME_BESTBID4_PROVIDER =				"BestBidProvider4";
		public static final String RDFIELDNAME_BESTBID5_PROVIDER =				"BestBidProvider5";
		public static final String RDFIELDNAME_BESTBID6_PROVIDER =				"BestBidProvider6";
		public static final String RDFIELDNAME_BESTBID7_PROVIDER =				"BestBidProvider7";
		public static final String RDFIELDNAME_BESTBID8_PROVIDER =				"BestBidProvider8";
		public static final String RDFIELDNAME_BESTBID9_PROVIDER =				"BestBidProvider9";
		public static final String RDFIELDNAME_BESTBID10_PROVIDER =			"BestBidProvider10";
		public static final String RDFIELDNAME_BESTASK1_PROVIDER =				"BestAskProvider1";
		public static final String RDFIELDNAME_BESTASK2_PROVIDER =				"BestAskProvider2";
		public static final String RDFIELDNAME_BESTASK3_PROVIDER =				"BestAskProvider3";
		public static final String RDFIELDNAME_BESTASK4_PROVIDER =				"BestAskProvider4";
		public static final String RDFIELDNAME_BESTASK5_PROVIDER =				"BestAskProvider5";
		public static final String RDFIELDNAME_BESTASK6_PROVIDER =				"BestAskProvider6";
		public static final String RDFIELDNAME_BESTASK7_PROVIDER =				"BestAskProvider7";
		public static final String RDFIELDNAME_BESTASK8_PROVIDER =				"BestAskProvider8";
		public static final String RDFIELDNAME_BESTASK9_PROVIDER =				"BestAskProvider9";
		public static final String RDFIELDNAME_BESTASK10_PROVIDER =			"BestAskProvider10";
		
		/**
		 * The option names are "SecurityType", "Underlying", "PutCall", "Strike", "ExpirationDate"
		 * and "OptionExchangeIDs". The value "PutCall" has no slash, unlike the id's trailing
		 * comment "Put/Call".
		 */
		public static final String RDFIELDNAME_SECURITY_TYPE	=				"SecurityType";
		public static final String RDFIELDNAME_UNDERLYING	=				"Underlying";
		public static final String RDFIELDNAME_PUTCALLIND	=				"PutCall";
		public static final String RDFIELDNAME_STRIKE	=				"Strike";
		public static final String RDFIELDNAME_EXPIRATION_DATE	=				"ExpirationDate";
		public static final String RDFIELDNAME_OPTION_EXCHANGE_IDS	=				"OptionExchangeIDs";
		
		public static final String RDFIELDNAME_UNDERLYING_LAST_PRICE	=				"UnderlyingPx";
		public static final String RDFIELDNAME_THEORETICAL_LAST_PRICE	=				"TheoreticalPx";
		
		/**
		 * Option sensitivity names are the bare Greek letter or word, "Delta" through "Beta",
		 * matching the trailing comments on ids 1113 to 1118.
		 */
		public static final String RDFIELDNAME_THEORETICAL_VOL	=				"TheoreticalVol";
		public static final String RDFIELDNAME_IMPLIED_VOL	=				"ImpliedVol";
		public static final String RDFIELDNAME_DELTA	=				"Delta";
		public static final String RDFIELDNAME_GAMMA	=				"Gamma";
		public static final String RDFIELDNAME_VEGA	=				"Vega";
		public static final String RDFIELDNAME_THETA	=				"Theta";
		public static final String RDFIELDNAME_RHO	=				"Rho";
		public static final String RDFIELDNAME_BETA	=				"Beta";
		
		/**
		 * Chain names "Chain1" to "Chain14" map to ids 1119 to 1132. Building the name as "Chain"
		 * plus k gives the name whose id is 1118 + k.
		 */
		public static final String RDFIELDNAME_CHAIN1	=				"Chain1";
		public static final String RDFIELDNAME_CHAIN2	=				"Chain2";
		public static final String RDFIELDNAME_CHAIN3	=				"Chain3";
		public static final String RDFIELDNAME_CHAIN4	=				"Chain4";
		public static final String RDFIELDNAME_CHAIN5	=				"Chain5";
		public static final String RDFIELDNAME_CHAIN6	=				"Chain6";
		public static final String RDFIELDNAME_CHAIN7	=				"Chain7";
		public static final String RDFIELDNAME_CHAIN8	=				"Chain8";
		public static final String RDFIELDNAME_CHAIN9	=				"Chain9";
		public static final String RDFIELDNAME_CHAIN10	=				"Chain10";
		public static final String RDFIELDNAME_CHAIN11	=				"Chain11";
		public static final String RDFIELDNAME_CHAIN12	=				"Chain12";
		public static final String RDFIELDNAME_CHAIN13	=				"Chain13";
		public static final String RDFIELDNAME_CHAIN14	=				"Chain14";
		/**
		 * "ChainPrev" is declared before "ChainNext" here, the reverse of their ids, 1140 and
		 * 1139. Pair them by suffix, not by position.
		 */
		public static final String RDFIELDNAME_CHAINPREV	=				"ChainPrev";
		public static final String RDFIELDNAME_CHAINNEXT	=				"ChainNext";
		public static final String RDFIELDNAME_INSTRUMENT	=				"Instrument";
		
		public static final String RDFIELDNAME_AVG_30DAY_VOLUME	=				"Avg30DayVolume";
		public static final String RDFIELDNAME_IMPLIED_VOL_BID	=				"ImpliedVolBid";
		public static final String RDFIELDNAME_IMPLIED_VOL_ASK	=				"ImpliedVolAsk";
		public static final String RDFIELDNAME_IMPLIED_VOL_MID	=				"ImpliedVolMid";
		/**
		 * The name for id 1146 is "LastSource", using "Source" where the constant's suffix says
		 * LAST_PROVIDER.
		 */
		public static final String RDFIELDNAME_LAST_PROVIDER	=				"LastSource";
		
		public static final String RDFIELDNAME_ASK_RATE	=				"AskRate";
		public static final String RDFIELDNAME_BID_RATE	=				"BidRate";
		public static final String RDFIELDNAME_MID_RATE	=				"MidRate";
		/**
		 * This constant, spelled RDFIELDNAME_HIGHT_RATE, holds "HighRate". Its id counterpart is
		 * RDFIELD_HIGH_RATE at 1150, so a search on the shared suffix has to allow for the two
		 * spellings.
		 */
		public static final String RDFIELDNAME_HIGHT_RATE	=				"HighRate";
		public static final String RDFIELDNAME_LOW_RATE	=				"LowRate";
		public static final String RDFIELDNAME_OPEN_RATE	=				"OpenRate";
		public static final String RDFIELDNAME_CLOSE_RATE	=				"CloseRate";
		public static final String RDFIELDNAME_NET_RATE_CHANGE	=				"NetRateChange";
		public static final String RDFIELDNAME_RECENT_PX_AVG	=				"RecentPxAvg";
		
		/**
		 * "Provider" is the name for id 1156. It is a separate name from the per-level
		 * "BestBidProvider" and "BestAskProvider" names and from "BidSource" and "AskSource".
		 */
		public static final String RDFIELDNAME_PROVIDER	=				"Provider";

		// Market-depth fields ( should be contiguous due to Field% functionality)
		public static final String RDFIELDNAME_BID1_NUM_REQUEST	=				"BidNumRqst1";
		/**
		 * Request-count names use the short form "NumRqst", as in "BidNumRqst" plus the level, for
		 * ids 1157 to 1176. The side totals below, "BidNumRqst" and "AskNumRqst", are the same
		 * strings with no digit.
		 */
		public static final String RDFIELDNAME_BID2_NUM_REQUEST	=				"BidNumRqst2";
		public static final String RDFIELDNAME_BID3_NUM_REQUEST	=				"BidNumRqst3";
		public static final String RDFIELDNAME_BID4_NUM_REQUEST	=				"BidNumRqst4";
		public static final String RDFIELDNAME_BID5_NUM_REQUEST	=				"BidNumRqst5";
		public static final String RDFIELDNAME_BID6_NUM_REQUEST	=				"BidNumRqst6";
		public static final String RDFIELDNAME_BID7_NUM_REQUEST	=				"BidNumRqst7";
		public static final String RDFIELDNAME_BID8_NUM_REQUEST	=				"BidNumRqst8";
		public static final String RDFIELDNAME_BID9_NUM_REQUEST	=				"BidNumRqst9";
		public static final String RDFIELDNAME_BID10_NUM_REQUEST	=				"BidNumRqst10";
		public static final String RDFIELDNAME_ASK1_NUM_REQUEST	=				"AskNumRqst1";
		public static final String RDFIELDNAME_ASK2_NUM_REQUEST	=				"AskNumRqst2";
		public static final String RDFIELDNAME_ASK3_NUM_REQUEST	=				"AskNumRqst3";
		public static final String RDFIELDNAME_ASK4_NUM_REQUEST	=				"AskNumRqst4";
		public static final String RDFIELDNAME_ASK5_NUM_REQUEST	=				"AskNumRqst5";
		public static final String RDFIELDNAME_ASK6_NUM_REQUEST	=				"AskNumRqst6";
		public static final String RDFIELDNAME_ASK7_NUM_REQUEST	=				"AskNumRqst7";
		public static final String RDFIELDNAME_ASK8_NUM_REQUEST	=				"AskNumRqst8";
		public static final String RDFIELDNAME_ASK9_NUM_REQUEST	=				"AskNumRqst9";
		public static final String RDFIELDNAME_ASK10_NUM_REQUEST	=				"AskNumRqst10";
		/**
		 * The names for the side totals at 1177 and 1178 are prefixes of every per-level request
		 * name. A prefix match on "BidNumRqst" therefore also matches "BidNumRqst1" to
		 * "BidNumRqst10"; only an exact equals check tells them apart.
		 */
		public static final String RDFIELDNAME_BID_NUM_REQUEST	=				"BidNumRqst";
		public static final String RDFIELDNAME_ASK_NUM_REQUEST	=				"AskNumRqst";
		
		/**
		 * The name for id 1179 is "ChildRecordIdList".
		 */
		public static final String RDFIELDNAME_CHILD_RECORD_ID_LIST	=				"ChildRecordIdList";
		
		// Market-depth fields ( should be contiguous due to Field% functionality)
		public static final String RDFIELDNAME_BESTBID1_QUOTE_ID	=				"BestBidQuoteId1";
		/**
		 * Quote id names are "BestBidQuoteId" or "BestAskQuoteId" plus the level, for ids 1181 to
		 * 1200. The single "QuoteId" for 1201 is declared further down.
		 */
		public static final String RDFIELDNAME_BESTBID2_QUOTE_ID	=				"BestBidQuoteId2";
		public static final String RDFIELDNAME_BESTBID3_QUOTE_ID	=				"BestBidQuoteId3";
		public static final String RDFIELDNAME_BESTBID4_QUOTE_ID	=				"BestBidQuoteId4";
		public static final String RDFIELDNAME_BESTBID5_QUOTE_ID	=				"BestBidQuoteId5";
		public static final String RDFIELDNAME_BESTBID6_QUOTE_ID	=				"BestBidQuoteId6";
		public static final String RDFIELDNAME_BESTBID7_QUOTE_ID	=				"BestBidQuoteId7";
		public static final String RDFIELDNAME_BESTBID8_QUOTE_ID	=				"BestBidQuoteId8";
		public static final String RDFIELDNAME_BESTBID9_QUOTE_ID	=				"BestBidQuoteId9";
		public static final String RDFIELDNAME_BESTBID10_QUOTE_ID	=				"BestBidQuoteId10";
		public static final String RDFIELDNAME_BESTASK1_QUOTE_ID	=				"BestAskQuoteId1";
		public static final String RDFIELDNAME_BESTASK2_QUOTE_ID	=				"BestAskQuoteId2";
		public static final String RDFIELDNAME_BESTASK3_QUOTE_ID	=				"BestAskQuoteId3";
		public static final String RDFIELDNAME_BESTASK4_QUOTE_ID	=				"BestAskQuoteId4";
		public static final String RDFIELDNAME_BESTASK5_QUOTE_ID	=				"BestAskQuoteId5";
		public static final String RDFIELDNAME_BESTASK6_QUOTE_ID	=				"BestAskQuoteId6";
		public static final String RDFIELDNAME_BESTASK7_QUOTE_ID	=				"BestAskQuoteId7";
		public static final String RDFIELDNAME_BESTASK8_QUOTE_ID	=				"BestAskQuoteId8";
		public static final String RDFIELDNAME_BESTASK9_QUOTE_ID	=				"BestAskQuoteId9";
		public static final String RDFIELDNAME_BESTASK10_QUOTE_ID	=				"BestAskQuoteId10";

		/**
		 * Forward point names drop the "Best" prefix used for the constants: "BidForwardPoints" or
		 * "AskForwardPoints" plus the level, for ids 1334 to 1353.
		 */
		public static final String RDFIELDNAME_BESTBID1_FWD_POINTS	=				"BidForwardPoints1";
		public static final String RDFIELDNAME_BESTBID2_FWD_POINTS	=				"BidForwardPoints2";
		public static final String RDFIELDNAME_BESTBID3_FWD_POINTS	=				"BidForwardPoints3";
		public static final String RDFIELDNAME_BESTBID4_FWD_POINTS	=				"BidForwardPoints4";
		public static final String RDFIELDNAME_BESTBID5_FWD_POINTS	=				"BidForwardPoints5";
		public static final String RDFIELDNAME_BESTBID6_FWD_POINTS	=				"BidForwardPoints6";
		public static final String RDFIELDNAME_BESTBID7_FWD_POINTS	=				"BidForwardPoints7";
		public static final String RDFIELDNAME_BESTBID8_FWD_POINTS	=				"BidForwardPoints8";
		public static final String RDFIELDNAME_BESTBID9_FWD_POINTS	=				"BidForwardPoints9";
		public static final String RDFIELDNAME_BESTBID10_FWD_POINTS	=				"BidForwardPoints10";
		public static final String RDFIELDNAME_BESTASK1_FWD_POINTS	=				"AskForwardPoints1";
		public static final String RDFIELDNAME_BESTASK2_FWD_POINTS	=				"AskForwardPoints2";
		public static final String RDFIELDNAME_BESTASK3_FWD_POINTS	=				"AskForwardPoints3";
		public static final String RDFIELDNAME_BESTASK4_FWD_POINTS	=				"AskForwardPoints4";
		public static final String RDFIELDNAME_BESTASK5_FWD_POINTS	=				"AskForwardPoints5";
		public static final String RDFIELDNAME_BESTASK6_FWD_POINTS	=				"AskForwardPoints6";
		public static final String RDFIELDNAME_BESTASK7_FWD_POINTS	=				"AskForwardPoints7";
		public static final String RDFIELDNAME_BESTASK8_FWD_POINTS	=				"AskForwardPoints8";
		public static final String RDFIELDNAME_BESTASK9_FWD_POINTS	=				"AskForwardPoints9";
		public static final String RDFIELDNAME_BESTASK10_FWD_POINTS	=				"AskForwardPoints10";
		
		/**
		 * Spot rate names are "BidSpotRate" or "AskSpotRate" plus the level, for ids 1370 to 1389.
		 */
		public static final String RDFIELDNAME_BESTBID1_SPOT_RATE	=				"BidSpotRate1";
		public static final String RDFIELDNAME_BESTBID2_SPOT_RATE	=				"BidSpotRate2";
		public static final String RDFIELDNAME_BESTBID3_SPOT_RATE	=				"BidSpotRate3";
		public static final String RDFIELDNAME_BESTBID4_SPOT_RATE	=				"BidSpotRate4";
		public static final String RDFIELDNAME_BESTBID5_SPOT_RATE	=				"BidSpotRate5";
		public static final String RDFIELDNAME_BESTBID6_SPOT_RATE	=				"BidSpotRate6";
		public static final String RDFIELDNAME_BESTBID7_SPOT_RATE	=				"BidSpotRate7";
		public static final String RDFIELDNAME_BESTBID8_SPOT_RATE	=				"BidSpotRate8";
		public static final String RDFIELDNAME_BESTBID9_SPOT_RATE	=				"BidSpotRate9";
		public static final String RDFIELDNAME_BESTBID10_SPOT_RATE	=				"BidSpotRate10";
		public static final String RDFIELDNAME_BESTASK1_SPOT_RATE	=				"AskSpotRate1";
		public static final String RDFIELDNAME_BESTASK2_SPOT_RATE	=				"AskSpotRate2";
		public static final String RDFIELDNAME_BESTASK3_SPOT_RATE	=				"AskSpotRate3";
		public static final String RDFIELDNAME_BESTASK4_SPOT_RATE	=				"AskSpotRate4";
		public static final String RDFIELDNAME_BESTASK5_SPOT_RATE	=				"AskSpotRate5";
		public static final String RDFIELDNAME_BESTASK6_SPOT_RATE	=				"AskSpotRate6";
		public static final String RDFIELDNAME_BESTASK7_SPOT_RATE	=				"AskSpotRate7";
		public static final String RDFIELDNAME_BESTASK8_SPOT_RATE	=				"AskSpotRate8";
		public static final String RDFIELDNAME_BESTASK9_SPOT_RATE	=				"AskSpotRate9";
		public static final String RDFIELDNAME_BESTASK10_SPOT_RATE	=				"AskSpotRate10";
		
		/**
		 * The value "QuoteId" is also the start of every per-level "BestBidQuoteId" name after its
		 * "BestBid" or "BestAsk" prefix. Match it with equals, not contains.
		 */
		public static final String RDFIELDNAME_QUOTE_ID	=				"QuoteId";
		
		public static final String RDFIELDNAME_LOT_SIZE	=				"LotSize";
		
		/**
		 * The name for 1203 is "SettlDate", and the name for 1224 is "SettlDate2". "SettlDate" is
		 * a prefix of "SettlDate2", so a startsWith check matches both.
		 */
		public static final String RDFIELDNAME_SETTLEMENT_DATE	=				"SettlDate";
		
		public static final String RDFIELDNAME_SETTLEMENT_DATE2	=				"SettlDate2";
		
		/**
		 * The name for id 1225 is "CustomFlags".
		 */
		public static final String RDFIELDNAME_CUSTOM_FLAGS	=				"CustomFlags";
		
		/**
		 * The last-trade names for ids 1227 to 1231 all begin with "LastTrade", except
		 * "RecentTickTrend".
		 */
		public static final String RDFIELDNAME_LAST_TRADE_TIME	=		"LastTradeTime";
		public static final String RDFIELDNAME_LAST_TRADE_RATE	=		"LastTradeRate";	// the price has changed
		public static final String RDFIELDNAME_LAST_TRADE_SIZE	=		"LastTradeSize";
		public static final String RDFIELDNAME_LAST_TRADE_DIRECTION	=		"LastTradeDirection";	// 1 is upticked, 2 is downticked
		public static final String RDFIELDNAME_RECENT_TICK_TREND	=		"RecentTickTrend";
		
		/**
		 * "IsHalted" is the name for id 1305. It sits apart from the suspended indicator at 1361,
		 * which has its own code set at the end of this class.
		 */
		public static final String RDFIELDNAME_IS_HALTED	=			"IsHalted";
		
		/**
		 * Imbalance names for ids 1275 to 1278. "ARCAImbalance" spells out the exchange in
		 * capitals, as "NASDImbalance" and "NYSEImbalance" do.
		 */
		public static final String RDFIELDNAME_IMBALANCE_VOLUME	=			"ImbalanceVolume";
		public static final String RDFIELDNAME_NASD_IMBALANCE	=			"NASDImbalance";
		public static final String RDFIELDNAME_NYSE_IMBALANCE	=			"NYSEImbalance";
		public static final String RDFIELDNAME_ARCA_IMBALANCE	=			"ARCAImbalance";
		
		public static final String RDFIELDNAME_VWAP_MARKET_HOURS	=				"VWAPMarketHours";
		
		/**
		 * Counter names for ids 1306 and 1307, with "RecentAccumSize" for 1308 below them.
		 */
		public static final String RDFIELDNAME_NUMBER_OF_SUBSCRIPTIONS_ISSUED	=			"NumberOfSubscriptionsIssued"; 
		public static final String RDFIELDNAME_NUMBER_OF_SNAPSHOTS_RECEIVED	=			"NumberOfSnapshotsReceived"; 
		public static final String RDFIELDNAME_RECENT_ACCUM_SIZE	=		"RecentAccumSize";
		
		/**
		 * Names for ids 1320 to 1323: "EntitlementId", "UKSector", "News" and "NewsTime". Note
		 * that "News" is a prefix of "NewsTime".
		 */
		public static final String RDFIELDNAME_ENTITLEMENT_ID	=				"EntitlementId";
		public static final String RDFIELDNAME_UK_SECTOR	=				"UKSector";
		public static final String RDFIELDNAME_NEWS	=				"News";
		public static final String RDFIELDNAME_NEWS_TIME	=				"NewsTime";
		
		/**
		 * Names for ids 1324 and 1325: "ShortInterest" and "SharesOutstanding".
		 */
		public static final String RDFIELDNAME_SHORT_INTEREST	=				"ShortInterest";
		public static final String RDFIELDNAME_SHARES_OUTSTANDING	=				"SharesOutstanding";
		
		/**
		 * "State" is the name for id 1326. It is a separate field from "SecurityStatus" at 1473.
		 */
		public static final String RDFIELDNAME_STATE	=				"State";
		
		public static final String RDFIELDNAME_TODAYS_CLOSE	=				"TodaysClosePx";
		
		/**
		 * "TradeId" is the name for id 1329.
		 */
		public static final String RDFIELDNAME_TRADE_ID	=				"TradeId";
		
		public static final String RDFIELDNAME_SHORT_SALE_INDICATOR	=				"ShortSaleIndicator";
		
		/**
		 * All five performance names start with "Perf", so a prefix check on that string selects
		 * exactly these five among the names in this class.
		 */
		public static final String RDFIELDNAME_PERF_COUNTER_WIRE_TIMESTAMP	=				"PerfWireTimestamp";
		public static final String RDFIELDNAME_PERF_COUNTER_PROVIDER_TIMESTAMP	=				"PerfProviderTimestamp";
		public static final String RDFIELDNAME_PERF_COUNTER_RECORD_UPDATE_TIMESTAMP	=				"PerfRecordUpdateTimestamp";
		public static final String RDFIELDNAME_PERF_COUNTER_FIX_SENDING_TIME	=				"PerfFixSendingTime";
		public static final String RDFIELDNAME_PERF_COUNTER_FIX_TIMESTAMP	=				"PerfFixTimestamp";
		
		/**
		 * "PrevClosePx" is the name for id 1357, distinct from "ClosePx" and "TodaysClosePx".
		 */
		public static final String RDFIELDNAME_PREVIOUS_CLOSE	=				"PrevClosePx";
		
		/**
		 * Far price names use "FarRate": "BidFarRate" or "AskFarRate" plus the level, for ids 1390
		 * to 1409, whose constants are called FAR_PRICE.
		 */
		public static final String RDFIELDNAME_BESTBID1_FAR_PRICE	=				"BidFarRate1";
		public static final String RDFIELDNAME_BESTBID2_FAR_PRICE	=				"BidFarRate2";
		public static final String RDFIELDNAME_BESTBID3_FAR_PRICE	=				"BidFarRate3";
		public static final String RDFIELDNAME_BESTBID4_FAR_PRICE	=				"BidFarRate4";
		public static final String RDFIELDNAME_BESTBID5_FAR_PRICE	=				"BidFarRate5";
		public static final String RDFIELDNAME_BESTBID6_FAR_PRICE	=				"BidFarRate6";
		public static final String RDFIELDNAME_BESTBID7_FAR_PRICE	=				"BidFarRate7";
		public static final String RDFIELDNAME_BESTBID8_FAR_PRICE	=				"BidFarRate8";
		public static final String RDFIELDNAME_BESTBID9_FAR_PRICE	=				"BidFarRate9";
		public static final String RDFIELDNAME_BESTBID10_FAR_PRICE	=				"BidFarRate10";
		public static final String RDFIELDNAME_BESTASK1_FAR_PRICE	=				"AskFarRate1";
		public static final String RDFIELDNAME_BESTASK2_FAR_PRICE	=				"AskFarRate2";
		public static final String RDFIELDNAME_BESTASK3_FAR_PRICE	=				"AskFarRate3";
		public static final String RDFIELDNAME_BESTASK4_FAR_PRICE	=				"AskFarRate4";
		public static final String RDFIELDNAME_BESTASK5_FAR_PRICE	=				"AskFarRate5";
		public static final String RDFIELDNAME_BESTASK6_FAR_PRICE	=				"AskFarRate6";
		public static final String RDFIELDNAME_BESTASK7_FAR_PRICE	=				"AskFarRate7";
		public static final String RDFIELDNAME_BESTASK8_FAR_PRICE	=				"AskFarRate8";
		public static final String RDFIELDNAME_BESTASK9_FAR_PRICE	=				"AskFarRate9";
		public static final String RDFIELDNAME_BESTASK10_FAR_PRICE	=				"AskFarRate10";
		
		/**
		 * Far spot rate names are "BidFarSpotRate" or "AskFarSpotRate" plus the level, for ids
		 * 1410 to 1429. They match the trailing comments on those ids.
		 */
		public static final String RDFIELDNAME_BESTBID1_FAR_SPOT_RATE	=				"BidFarSpotRate1";
		public static final String RDFIELDNAME_BESTBID2_FAR_SPOT_RATE	=				"BidFarSpotRate2";
		public static final String RDFIELDNAME_BESTBID3_FAR_SPOT_RATE	=				"BidFarSpotRate3";
		public static final String RDFIELDNAME_BESTBID4_FAR_SPOT_RATE	=				"BidFarSpotRate4";
		public static final String RDFIELDNAME_BESTBID5_FAR_SPOT_RATE	=				"BidFarSpotRate5";
		public static final String RDFIELDNAME_BESTBID6_FAR_SPOT_RATE	=				"BidFarSpotRate6";
		public static final String RDFIELDNAME_BESTBID7_FAR_SPOT_RATE	=				"BidFarSpotRate7";
		public static final String RDFIELDNAME_BESTBID8_FAR_SPOT_RATE	=				"BidFarSpotRate8";
		public static final String RDFIELDNAME_BESTBID9_FAR_SPOT_RATE	=				"BidFarSpotRate9";
		public static final String RDFIELDNAME_BESTBID10_FAR_SPOT_RATE	=				"BidFarSpotRate10";
		public static final String RDFIELDNAME_BESTASK1_FAR_SPOT_RATE	=				"AskFarSpotRate1";
		public static final String RDFIELDNAME_BESTASK2_FAR_SPOT_RATE	=				"AskFarSpotRate2";
		public static final String RDFIELDNAME_BESTASK3_FAR_SPOT_RATE	=				"AskFarSpotRate3";
		public static final String RDFIELDNAME_BESTASK4_FAR_SPOT_RATE	=				"AskFarSpotRate4";
		public static final String RDFIELDNAME_BESTASK5_FAR_SPOT_RATE	=				"AskFarSpotRate5";
		public static final String RDFIELDNAME_BESTASK6_FAR_SPOT_RATE	=				"AskFarSpotRate6";
		public static final String RDFIELDNAME_BESTASK7_FAR_SPOT_RATE	=				"AskFarSpotRate7";
		public static final String RDFIELDNAME_BESTASK8_FAR_SPOT_RATE	=				"AskFarSpotRate8";
		public static final String RDFIELDNAME_BESTASK9_FAR_SPOT_RATE	=				"AskFarSpotRate9";
		public static final String RDFIELDNAME_BESTASK10_FAR_SPOT_RATE	=				"AskFarSpotRate10";
		
		/**
		 * Far forward point names are "BidFarForwardPoints" or "AskFarForwardPoints" plus the
		 * level, for ids 1430 to 1449.
		 */
		public static final String RDFIELDNAME_BESTBID1_FAR_FWD_POINTS	=				"BidFarForwardPoints1";
		public static final String RDFIELDNAME_BESTBID2_FAR_FWD_POINTS	=				"BidFarForwardPoints2";
		public static final String RDFIELDNAME_BESTBID3_FAR_FWD_POINTS	=				"BidFarForwardPoints3";
		public static final String RDFIELDNAME_BESTBID4_FAR_FWD_POINTS	=				"BidFarForwardPoints4";
		public static final String RDFIELDNAME_BESTBID5_FAR_FWD_POINTS	=				"BidFarForwardPoints5";
		public static final String RDFIELDNAME_BESTBID6_FAR_FWD_POINTS	=				"BidFarForwardPoints6";
		public static final String RDFIELDNAME_BESTBID7_FAR_FWD_POINTS	=				"BidFarForwardPoints7";
		public static final String RDFIELDNAME_BESTBID8_FAR_FWD_POINTS	=				"BidFarForwardPoints8";
		public static final String RDFIELDNAME_BESTBID9_FAR_FWD_POINTS	=				"BidFarForwardPoints9";
		public static final String RDFIELDNAME_BESTBID10_FAR_FWD_POINTS	=				"BidFarForwardPoints10";
		public static final String RDFIELDNAME_BESTASK1_FAR_FWD_POINTS	=				"AskFarForwardPoints1";
		public static final String RDFIELDNAME_BESTASK2_FAR_FWD_POINTS	=				"AskFarForwardPoints2";
		public static final String RDFIELDNAME_BESTASK3_FAR_FWD_POINTS	=				"AskFarForwardPoints3";
		public static final String RDFIELDNAME_BESTASK4_FAR_FWD_POINTS	=				"AskFarForwardPoints4";
		public static final String RDFIELDNAME_BESTASK5_FAR_FWD_POINTS	=				"AskFarForwardPoints5";
		public static final String RDFIELDNAME_BESTASK6_FAR_FWD_POINTS	=				"AskFarForwardPoints6";
		public static final String RDFIELDNAME_BESTASK7_FAR_FWD_POINTS	=				"AskFarForwardPoints7";
		public static final String RDFIELDNAME_BESTASK8_FAR_FWD_POINTS	=				"AskFarForwardPoints8";
		public static final String RDFIELDNAME_BESTASK9_FAR_FWD_POINTS	=				"AskFarForwardPoints9";
		public static final String RDFIELDNAME_BESTASK10_FAR_FWD_POINTS	=				"AskFarForwardPoints10";

		/**
		 * Far size names are "BidFarSize" or "AskFarSize" plus the level, for ids 1450 to 1469.
		 */
		public static final String RDFIELDNAME_BESTBID1_FAR_SIZE	=				"BidFarSize1";
		public static final String RDFIELDNAME_BESTBID2_FAR_SIZE	=				"BidFarSize2";
		public static final String RDFIELDNAME_BESTBID3_FAR_SIZE	=				"BidFarSize3";
		public static final String RDFIELDNAME_BESTBID4_FAR_SIZE	=				"BidFarSize4";
		public static final String RDFIELDNAME_BESTBID5_FAR_SIZE	=				"BidFarSize5";
		public static final String RDFIELDNAME_BESTBID6_FAR_SIZE	=				"BidFarSize6";
		public static final String RDFIELDNAME_BESTBID7_FAR_SIZE	=				"BidFarSize7";
		public static final String RDFIELDNAME_BESTBID8_FAR_SIZE	=				"BidFarSize8";
		public static final String RDFIELDNAME_BESTBID9_FAR_SIZE	=				"BidFarSize9";
		public static final String RDFIELDNAME_BESTBID10_FAR_SIZE	=				"BidFarSize10";
		public static final String RDFIELDNAME_BESTASK1_FAR_SIZE	=				"AskFarSize1";
		public static final String RDFIELDNAME_BESTASK2_FAR_SIZE	=				"AskFarSize2";
		public static final String RDFIELDNAME_BESTASK3_FAR_SIZE	=				"AskFarSize3";
		public static final String RDFIELDNAME_BESTASK4_FAR_SIZE	=				"AskFarSize4";
		public static final String RDFIELDNAME_BESTASK5_FAR_SIZE	=				"AskFarSize5";
		public static final String RDFIELDNAME_BESTASK6_FAR_SIZE	=				"AskFarSize6";
		public static final String RDFIELDNAME_BESTASK7_FAR_SIZE	=				"AskFarSize7";
		public static final String RDFIELDNAME_BESTASK8_FAR_SIZE	=				"AskFarSize8";
		public static final String RDFIELDNAME_BESTASK9_FAR_SIZE	=				"AskFarSize9";
		public static final String RDFIELDNAME_BESTASK10_FAR_SIZE	=				"AskFarSize10";
		
		/**
		 * Names for ids 1470 and 1471: "AggrFrom" and "TickSizeSchemaName".
		 */
		public static final String RDFIELDNAME_AGGR_FROM	=							"AggrFrom";
		public static final String RDFIELDNAME_TICK_SIZE_SCHEMA_NAME	=				"TickSizeSchemaName";
		
		/**
		 * "SecurityStatus" is the last field name declared; its id is 1473.
		 */
		public static final String RDFIELDNAME_SECURITY_STATUS	=			"SecurityStatus";
			
			/**
			 * Direction codes 1 and 2, the same values that the trailing comment on
			 * RDFIELD_LAST_TRADE_DIRECTION gives for upticked and downticked. Neither constant is
			 * 0, so a zero in that field matches neither code.
			 */
			public static final int UPTICK	=				1;
			public static final int DOWNTICK	=				2;

			// Possible values for tick-size inputs / internal calcs.
			public static final String DIME	=									"DIME";
			/**
			 * Each tick-size label's value is its own constant name in capitals, "DIME", "NICKEL"
			 * and "PENNY". Comparisons with String.equals are case-sensitive, so "Penny" matches
			 * none of them.
			 */
			public static final String NICKEL	=								"NICKEL";
			public static final String PENNY	=								"PENNY";

			/**
			 * Default event source name for new market data records, which can be overridden for the entire application by setting the 
			 * "defaultRecordDataFacility" system property.
			 */
			public static final String DEFAULT_MARKET_DATA_EVENT_SOURCE_NAME	=				System.getProperty("defaultRecordDataFacility", "MarketData");
		
			// -----------------------------------------------------------------------------
			//  Constants used with the fdSubscriptionsIssuedAndRecieved field
			// -----------------------------------------------------------------------------
			public static final int SUBSCRIPTION_CNTR_CMD_SET_ISSUED_AND_RECEIVED	=				1;	// Sets both the "subscripted issued" and "subscriptions received" fields.
			/**
			 * Subscription counter commands take 1 to 5. Code 1 sets both counts, 2 and 3 set one
			 * count each, and 4 and 5 increment one count each. No command here uses 0.
			 */
			public static final int SUBSCRIPTION_CNTR_CMD_SET_ISSUED	=				2;					// Set the "subscriptions issued" field.
			public static final int SUBSCRIPTION_CNTR_CMD_SET_RECEIVED	=				3;					// Set the "subscriptions received" field.
			/**
			 * The increment commands 4 and 5 follow the set commands, so a check of code >= 4
			 * selects exactly the two increment commands among these five values.
			 */
			public static final int SUBSCRIPTION_CNTR_CMD_INCREMENT_ISSUED	=				4;				// Increment the "subscriptions issued" field
			public static final int SUBSCRIPTION_CNTR_CMD_INCREMENT_RECEIVED	=				5;				// Increment the "subscriptions received" field.
			
			// -----------------------------------------------------------------------------
			//  Constants used with the fdSuspendedIndicator field
			// -----------------------------------------------------------------------------
			public static final int SUSPENDED_INDICATOR_NONE	=				0;					// Security is not marked as suspended, halted, or as having paused trading for any reason
			/**
			 * Suspension states take 0 to 5, with NONE at 0. Since 0 is Java's default for int
			 * fields and array slots, an int that has never been assigned reads as
			 * SUSPENDED_INDICATOR_NONE.
			 */
			public static final int SUSPENDED_INDICATOR_RESUME	=				1;					// Security has recently resumed trading
			public static final int SUSPENDED_INDICATOR_HALT	=				2;					// Security trading is currently halted
			/**
			 * States 2 to 5 (halt, volatility auction, trading pause and circuit breaker) describe
			 * trading that is stopped or paused, while 1 marks a recent resume. A range test of
			 * value >= 2 selects exactly those four among the six codes here.
			 */
			public static final int SUSPENDED_INDICATOR_VOLATILITY_AUCTION	=				3;		// Security has entered a volatility auction
			public static final int SUSPENDED_INDICATOR_TRADING_PAUSE	=				4;				// Trading has currently paused on the security
			/**
			 * SUSPENDED_INDICATOR_CIRCUIT_BREAKER at 5 is the highest suspension code, so any
			 * value above 5 or below 0 matches none of these constants.
			 */
			public static final int SUSPENDED_INDICATOR_CIRCUIT_BREAKER	=				5;			// A circuit breaker has halted the security

	}
