/*
 * Supplies a fixed field table for tests: a record context built with no arguments that always
 * describes the same 60 fields. Test code can therefore create records against a known layout
 * without any configuration. The class adds nothing but the constructor, and everything else it
 * does is inherited from RDRecordContext.
 */
package com.zalrizo.recorddata.test;

import com.zalrizo.recorddata.RDRecordContext;
import com.zalrizo.recorddata.RDRecordFieldInfo;

/**
 * A record context for tests
 */
public class RDRecordContextForTests extends RDRecordContext {
    /**
     * Pins the serialization version; changing it makes instances serialized under the old value
     * fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Each of the 60 entries passes a number, a field name and a further number to
     * RDRecordFieldInfo, and no two entries share either the first number or the name. Editing,
     * adding or removing an entry changes the layout seen by every test that uses this context.
     */
    public RDRecordContextForTests() {
        // The entries are not sorted by their first number: Instrument, 1141, comes before
        // AccumSize, 1000. Any test that depends on position sees the order written here.
        super(new RDRecordFieldInfo[] {
                new RDRecordFieldInfo(1141, "Instrument", 3),
                new RDRecordFieldInfo(1000, "AccumSize", 1),
                new RDRecordFieldInfo(1009, "LastPx", 2),
                new RDRecordFieldInfo(1010, "LastSize", 2),
                new RDRecordFieldInfo(1015, "TradeTime", 7),
                new RDRecordFieldInfo(1016, "TickUp/Down", 1),
                new RDRecordFieldInfo(1018, "LastChange", 2),
                new RDRecordFieldInfo(1001, "AskPx", 2),
                new RDRecordFieldInfo(1002, "AskSize", 2),
                new RDRecordFieldInfo(1003, "AskTime", 7),
                new RDRecordFieldInfo(1004, "BidPx", 2),
                new RDRecordFieldInfo(1005, "BidSize", 1),
                new RDRecordFieldInfo(1006, "BidTime", 7),
                new RDRecordFieldInfo(1012, "MidPx", 2),
                new RDRecordFieldInfo(1017, "VWAP", 2),
                new RDRecordFieldInfo(1008, "HighPx", 2),
                new RDRecordFieldInfo(1011, "LowPx", 2),
                new RDRecordFieldInfo(1013, "OpenPx", 2),
                new RDRecordFieldInfo(1007, "ClosePx", 2),
                new RDRecordFieldInfo(1023, "SourceId", 3),
                new RDRecordFieldInfo(1024, "SecurityId", 3),
                new RDRecordFieldInfo(1025, "SecurityExch", 3),
                new RDRecordFieldInfo(1108, "Underlying", 3),
                new RDRecordFieldInfo(1137, "Strike", 2),
                new RDRecordFieldInfo(1107, "SecurityType", 3),
                new RDRecordFieldInfo(1133, "BidSource", 3),
                new RDRecordFieldInfo(1134, "AskSource", 3),
                new RDRecordFieldInfo(1146, "LastSource", 3),
                new RDRecordFieldInfo(1113, "Delta", 2),
                new RDRecordFieldInfo(1114, "Gamma", 2),
                new RDRecordFieldInfo(1115, "Vega", 2),
                new RDRecordFieldInfo(1116, "Theta", 2),
                new RDRecordFieldInfo(1117, "Rho", 2),
                new RDRecordFieldInfo(1118, "Beta", 2),
                new RDRecordFieldInfo(1111, "TheoreticalVol", 2),
                new RDRecordFieldInfo(1110, "TheoreticalPx", 2),
                new RDRecordFieldInfo(1112, "ImpliedVol", 2),
                new RDRecordFieldInfo(1109, "UnderlyingPx", 2),
                new RDRecordFieldInfo(1142, "Avg30DayVolume", 1),
                new RDRecordFieldInfo(1156, "Provider", 3),
                new RDRecordFieldInfo(1202, "LotSize", 1),
                new RDRecordFieldInfo(1226, "RgnlAccumSize", 1),
                new RDRecordFieldInfo(1276, "NASDImbalance", 2),
                new RDRecordFieldInfo(1277, "NYSEImbalance", 2),
                new RDRecordFieldInfo(1278, "ARCAImbalance", 2),
                new RDRecordFieldInfo(1280, "VWAPMarketHours", 2),
                new RDRecordFieldInfo(1306, "NumberOfSubscriptionsIssued", 1),
                new RDRecordFieldInfo(1307, "NumberOfSnapshotsReceived", 1),
                new RDRecordFieldInfo(1308, "RecentAccumSize", 2),
                new RDRecordFieldInfo(1320, "EntitlementId", 3),
                new RDRecordFieldInfo(1321, "UKSector", 3),
                new RDRecordFieldInfo(1322, "News", 3),
                new RDRecordFieldInfo(1323, "NewsTime", 3),
                new RDRecordFieldInfo(1324, "ShortInterest", 2),
                new RDRecordFieldInfo(1325, "SharesOutstanding", 1),
                new RDRecordFieldInfo(1326, "State", 1),
                new RDRecordFieldInfo(1328, "TodaysClosePx", 2),
                new RDRecordFieldInfo(1329, "TradeId", 10),
                new RDRecordFieldInfo(1333, "ShortSaleIndicator", 3),
                new RDRecordFieldInfo(1357, "PrevClosePx", 2)});
    }

}
