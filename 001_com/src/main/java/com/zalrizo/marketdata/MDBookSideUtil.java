package com.zalrizo.marketdata;

/**
 * Utility class that contains constants related to BookSide.
 */
public class MDBookSideUtil {

    /* Bad/Invalid BookSide
     */
	public static final byte SIDE_BAD    = -1;
    
    /* BookSide constant of BID, used as array index.
     */
	public static final byte SIDE_BID    =  0;
    
    /* BookSide constant of ASK, used as array index.
     */
	public static final byte SIDE_ASK    =  1;
    
    /* Used in arrays that define data structures with 2 sides
     */
	public static final byte SIDES       =  2;

    /* BookSide bit mask for all BID
     */
	public static final byte SIDEMASK_BID  = 1<<SIDE_BID;
    
    /* BookSide bit mask for all ASK
     */
	public static final byte SIDEMASK_ASK  = 1<<SIDE_ASK;
    
    /* BookSide bit mask for ALL (BID && ASK)
     */
	public static final byte SIDEMASK_ALL = (SIDEMASK_BID | SIDEMASK_ASK);


    /**
     * Matching ignores case, so "BID" and "Bid" both work. A null sideName throws
     * NullPointerException. Any other name throws, with reportingToken naming the source.
     */
    public static byte getSideByName(String sideName, Object reportingToken) {
        switch (sideName.toLowerCase()) {
            case "bid":
                return SIDE_BID;
            case "ask":
                return SIDE_ASK;
            default:
                throw new IllegalArgumentException(reportingToken + ": wrong side: [" + sideName + "], expected either 'bid' or 'ask'");
        }
    }

    /**
     * Unknown values are returned as text, not as an exception, so this can be used safely in log
     * messages.
     */
    public static Object getSideName(byte side) {
        switch (side) {
            case SIDE_BID:
                return "Bid";
            case SIDE_ASK:
                return "Ask";
            default:
                return "Unknown:" + side;
        }
    }

    /**
     * A mask is a bit set built from 1 << side: bid is 1, ask is 2 and both is 3. Zero means no
     * side.
     */
    public static Object getSideMaskName(byte sidemask) {
        switch (sidemask) {
            case 0:
                return "Nothing";
            case SIDEMASK_BID:
                return "BidOnly";
            case SIDEMASK_ASK:
                return "AskOnly";
            case SIDEMASK_ALL:
                return "Bid+Ask";
            default:
                return "Unknown:" + sidemask;
        }
    }
}
