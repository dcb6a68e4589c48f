/*
 * Decides, per record, whether trade, bid and ask data are older than a configured interval
 * measured from a supplied current time, and overwrites the stale groups' fields with negative
 * infinity. The XML constructor resolves each group's switch and interval once into final fields,
 * with each specific key falling back to a broader one, while the no-argument constructor leaves
 * every switch off. clearPreviousDayInfo asks isTimeNew once per group, using a different
 * time-stamp field for each, and writes only fields the record already has in context. After
 * construction an instance holds no mutable state.
 */
package com.zalrizo.marketdata;

import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.TimeUnitUtil;
import com.zalrizo.util.xml.XMLData;

import java.util.concurrent.TimeUnit;

/**
 * Helper class used to check conditions and clear previous day info.
 */
public class MDPreviousDayInfoClearer {

    /**
     * Master switch key; it is also the prefix for the per-group keys built with the suffixes
     * below and for the two sub-options.
     */
    static final String CFG_CLEAR_PREVIOUS_DAY_INFO = "clearPreviousDayInfo";

    static final String CFG_CLEAR_STALE_DATA_INTERVAL = "clearStaleDataInterval";

    static final String CFG_LOG_STALE_DATA_CLEARING = "logStaleDataClearing";

    static final String CFG_CLEAR_ACCUM_SIZE_TO_ZERO = CFG_CLEAR_PREVIOUS_DAY_INFO
            + ".clearAccumSizeToZero";

    static final String CFG_TREAT_NO_TIME_AS_CLEAR = CFG_CLEAR_PREVIOUS_DAY_INFO
            + ".treatNoTimeAsClear";

    static final String SUFFIX_TRADE = ".Trade";
    static final String SUFFIX_QUOTE = ".Quote";
    static final String SUFFIX_BID = ".Bid";
    static final String SUFFIX_ASK = ".Ask";

    /**
     * Interval text used when no interval key is set; TimeUnitUtil turns it into milliseconds.
     */
    static final String DEFAULT_INTERVAL = "10h";
    // default gap used to decide whether a time stamp is new
    static final long IS_TIME_NEW_GAP = TimeUnitUtil.valueOf(DEFAULT_INTERVAL, TimeUnit.MILLISECONDS);

    private final boolean clearTrade;
    private final long staleTradeInterval;

    private final boolean clearQuoteBid;
    private final long staleQuoteBidInterval;

    private final boolean clearQuoteAsk;
    private final long staleQuoteAskInterval;

    private final boolean logStaleDataClearing;
    private final boolean clearAccumSizeToZero;
    private final boolean treatNoTimeAsClear;

    /**
     * Written to field 1000 when trade data is cleared: 0.0 if clearAccumSizeToZero is set,
     * otherwise negative infinity; computed once at construction.
     */
    private final double clearedAccumValue;

    /**
     * Create pass-through clearer.
     */
    MDPreviousDayInfoClearer() {
        // Every switch is off, so clearPreviousDayInfo finds every group fresh and never writes to
        // the record; the intervals still hold the default gap so the getters and toString report
        // a value.
        this.clearTrade = false;
        this.staleTradeInterval = IS_TIME_NEW_GAP;
        this.clearQuoteBid = false;
        this.staleQuoteBidInterval = IS_TIME_NEW_GAP;
        this.clearQuoteAsk = false;
        this.staleQuoteAskInterval = IS_TIME_NEW_GAP;
        this.logStaleDataClearing = false;
        this.clearAccumSizeToZero = false;
        this.treatNoTimeAsClear = false;
        this.clearedAccumValue = accumClearValue(clearAccumSizeToZero);
    }

    /**
     * Create clearer configured from the given parameters.
     */
    MDPreviousDayInfoClearer(XMLData params) {
        // Keys resolve from broad to narrow: an unset trade key inherits the master value, and an
        // unset bid or ask key inherits the Quote value, which itself inherits the master;
        // intervals follow the same chain. Example: clearPreviousDayInfo=true and
        // clearPreviousDayInfo.Quote=false with no .Quote.Bid key gives trade clearing on and bid
        // clearing off.
        boolean defaultState = params.getAttributeBooleanValue(CFG_CLEAR_PREVIOUS_DAY_INFO, false);
        String defaultInterval = params.getAttributeStringValue(CFG_CLEAR_STALE_DATA_INTERVAL, DEFAULT_INTERVAL);

        boolean tradeState = params.getAttributeBooleanValue(CFG_CLEAR_PREVIOUS_DAY_INFO + SUFFIX_TRADE,
                defaultState);
        String tradeInterval = params.getAttributeStringValue(CFG_CLEAR_STALE_DATA_INTERVAL + SUFFIX_TRADE,
                defaultInterval);

        boolean quoteState = params.getAttributeBooleanValue(CFG_CLEAR_PREVIOUS_DAY_INFO + SUFFIX_QUOTE,
                defaultState);
        String quoteInterval = params.getAttributeStringValue(CFG_CLEAR_STALE_DATA_INTERVAL + SUFFIX_QUOTE,
                defaultInterval);

        boolean quoteBidState = params.getAttributeBooleanValue(CFG_CLEAR_PREVIOUS_DAY_INFO + SUFFIX_QUOTE
                + SUFFIX_BID, quoteState);
        String quoteBidInterval = params.getAttributeStringValue(CFG_CLEAR_STALE_DATA_INTERVAL + SUFFIX_QUOTE
                + SUFFIX_BID, quoteInterval);

        boolean quoteAskState = params.getAttributeBooleanValue(CFG_CLEAR_PREVIOUS_DAY_INFO + SUFFIX_QUOTE
                + SUFFIX_ASK, quoteState);
        String quoteAskInterval = params.getAttributeStringValue(CFG_CLEAR_STALE_DATA_INTERVAL + SUFFIX_QUOTE
                + SUFFIX_ASK, quoteInterval);

        this.clearTrade = tradeState;
        // Interval strings are parsed here once, so each later check compares plain millisecond
        // longs.
        this.staleTradeInterval = TimeUnitUtil.valueOf(tradeInterval, TimeUnit.MILLISECONDS);
        this.clearQuoteBid = quoteBidState;
        this.staleQuoteBidInterval = TimeUnitUtil.valueOf(quoteBidInterval, TimeUnit.MILLISECONDS);
        this.clearQuoteAsk = quoteAskState;
        this.staleQuoteAskInterval = TimeUnitUtil.valueOf(quoteAskInterval, TimeUnit.MILLISECONDS);

        this.logStaleDataClearing = params.getAttributeBooleanValue(CFG_LOG_STALE_DATA_CLEARING, false);
        this.clearAccumSizeToZero = params.getAttributeBooleanValue(CFG_CLEAR_ACCUM_SIZE_TO_ZERO, false);
        // When true, a record without the time-stamp field, or with a stamp of zero or less, is
        // judged stale by isTimeNew and is cleared; with false such data is kept.
        this.treatNoTimeAsClear = params.getAttributeBooleanValue(CFG_TREAT_NO_TIME_AS_CLEAR, false);
        this.clearedAccumValue = accumClearValue(clearAccumSizeToZero);
    }

    /**
     * Clear previous day info.
     */
    void clearPreviousDayInfo(long currentTime, IRDRecord record) {

        // a flag is false when the corresponding data is stale and has to be cleared
        boolean isTradeClear = !shouldClearTrade()
                || isTimeNew(currentTime, getStaleTradeInterval(), record, 1015, isTreatNoTimeAsClear());
        boolean isBidClear = !shouldClearQuoteBid()
                || isTimeNew(currentTime, getStaleQuoteBidInterval(), record, 1006, isTreatNoTimeAsClear());
        boolean isAskClear = !shouldClearQuoteAsk()
                || isTimeNew(currentTime, getStaleQuoteAskInterval(), record, 1003, isTreatNoTimeAsClear());

        // Nothing is written or logged unless at least one enabled group is stale.
        if (isTradeClear == false || isBidClear == false || isAskClear == false) {
            // Field 1012 is cleared when either the bid or the ask side is stale; a side whose
            // switch is off counts as fresh.
            boolean isMidAcceptable = isBidClear && isAskClear;

            // Built once, so the before and after log lines name the same groups; it stays empty
            // when logging is off.
            String clearedFields = "";
            if (logStaleDataClearing) {
                StringBuilder sb = new StringBuilder();
                if (isTradeClear == false) {
                    sb.append("trade ");
                }
                if (isBidClear == false) {
                    sb.append("bid ");
                }
                if (isAskClear == false) {
                    sb.append("ask ");
                }
                if (isMidAcceptable == false) {
                    sb.append("mid ");
                }

                clearedFields = sb.toString();
                GlobalSystem.getLogFacility().debug().write(
                        "record before stale data clearing: " + clearedFields + record);
            }

            // Trade fields become negative infinity except 1000, which takes clearedAccumValue;
            // fields not in context are not added.
            if (isTradeClear == false) {
                setFieldValueIfInContext(record, 1015, Double.NEGATIVE_INFINITY);
                setFieldValueIfInContext(record, 1000, clearedAccumValue);
                setFieldValueIfInContext(record, 1009, Double.NEGATIVE_INFINITY);
                setFieldValueIfInContext(record, 1010, Double.NEGATIVE_INFINITY);
                setFieldValueIfInContext(record, 1014, Double.NEGATIVE_INFINITY);
                setFieldValueIfInContext(record, 1018, Double.NEGATIVE_INFINITY);
                setFieldValueIfInContext(record, 1016, Double.NEGATIVE_INFINITY);
            }

            // Bid and ask groups are cleared independently of each other and of trade.
            if (isBidClear == false) {
                setFieldValueIfInContext(record, 1006, Double.NEGATIVE_INFINITY);
                setFieldValueIfInContext(record, 1004, Double.NEGATIVE_INFINITY);
                setFieldValueIfInContext(record, 1005, Double.NEGATIVE_INFINITY);
            }

            if (isAskClear == false) {
                setFieldValueIfInContext(record, 1003, Double.NEGATIVE_INFINITY);
                setFieldValueIfInContext(record, 1001, Double.NEGATIVE_INFINITY);
                setFieldValueIfInContext(record, 1002, Double.NEGATIVE_INFINITY);
            }

            if (isMidAcceptable == false) {
                setFieldValueIfInContext(record, 1012, Double.NEGATIVE_INFINITY);
            }

            if (logStaleDataClearing) {
                GlobalSystem.getLogFacility().debug().write(
                        "record  after stale data clearing: " + clearedFields + record);
            }
        }
    }

    /**
     * Returns true when the data is fresh. A null record, an absent field or a stamp of zero or
     * less all give !treatNoTimeAsClear. Otherwise the age must be strictly below maxOldInterval:
     * with interval 1000 and current time 5000, stamp 4200 gives age 800 and passes, while stamp
     * 4000 gives age 1000 and fails.
     */
    static boolean isTimeNew(long currentTime, long maxOldInterval, IRDRecord record, int updateTimeFieldID, boolean treatNoTimeAsClear) {
        if (record == null || record.isFieldInContext(updateTimeFieldID) == false) {
            return !treatNoTimeAsClear;
        }

        long timeStamp = record.getLongFieldValue(updateTimeFieldID);
        return timeStamp > 0 ? (currentTime - timeStamp) < maxOldInterval : !treatNoTimeAsClear;
    }

    /**
     * Checks field 1015 against the fixed default gap; a missing or non-positive stamp counts as
     * new because false is passed for treatNoTimeAsClear.
     */
    public static boolean isTradingTimeNew(long currentTime, IRDRecord record) {
        return isTimeNew(currentTime, IS_TIME_NEW_GAP, record, 1015, false);
    }

    /**
     * Writes only fields already in context, so clearing never adds fields to a record that lacked
     * them.
     */
    void setFieldValueIfInContext(IRDRecord record, int fieldID, double value) {
        if (record.isFieldInContext(fieldID)) {
            record.setDoubleFieldValue(fieldID, value);
        }
    }

    boolean shouldClearTrade() {
        return clearTrade;
    }

    long getStaleTradeInterval() {
        return staleTradeInterval;
    }

    boolean shouldClearQuoteBid() {
        return clearQuoteBid;
    }

    long getStaleQuoteBidInterval() {
        return staleQuoteBidInterval;
    }

    boolean shouldClearQuoteAsk() {
        return clearQuoteAsk;
    }

    long getStaleQuoteAskInterval() {
        return staleQuoteAskInterval;
    }

    boolean isClearAccumSizeToZero() {
        return clearAccumSizeToZero;
    }

    /**
     * @return Returns the treatNoTimeAsClear.
     */
    public boolean isTreatNoTimeAsClear() {
        return treatNoTimeAsClear;
    }

    @Override
    public String toString() {
        // Produces [trade=[clear=...,interval=...ms]][quote.bid=...][quote.ask=...] followed by
        // the two sub-option flags; the logging flag is not included.
        StringBuilder sb = new StringBuilder();
        toString(sb, "trade", shouldClearTrade(), getStaleTradeInterval());
        toString(sb, "quote.bid", shouldClearQuoteBid(), getStaleQuoteBidInterval());
        toString(sb, "quote.ask", shouldClearQuoteAsk(), getStaleQuoteAskInterval());
        sb.append(", ").append(CFG_CLEAR_ACCUM_SIZE_TO_ZERO).append('=').append(isClearAccumSizeToZero());
        sb.append(", ").append(CFG_TREAT_NO_TIME_AS_CLEAR).append('=').append(isTreatNoTimeAsClear());
        return sb.toString();
    }

    /**
     * Appends one bracketed group and returns the same builder.
     */
    StringBuilder toString(StringBuilder sb, String tag, boolean isClear, long interval) {
        sb.append("[").append(tag).append("=[");
        sb.append("clear=").append(isClear);
        sb.append(',').append("interval=").append(interval);
        sb.append("ms]").append(']');
        return sb;
    }

    private static double accumClearValue(boolean clearAccumSizeToZero) {
        return clearAccumSizeToZero ? 0.0 : Double.NEGATIVE_INFINITY;
    }
}
