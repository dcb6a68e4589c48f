/*
 * Converts size fields of a market data record between lots and shares, choosing per field from
 * configured exchange lists whether to convert. The constructor reads four independent rules
 * (last, best bid/ask, montage, accumulated size), each made of a target unit and a
 * SetWithExceptions naming the reporting exchanges that need conversion. normalize reads the lot
 * size and the security exchange from the record, resolves the exchange for each size field, and
 * hands matching fields to RDInternalRecord.normalizeField. Configuration is fixed after
 * construction, and the record is changed in place.
 */
package com.zalrizo.marketdata;

import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.recorddata.RDInternalRecord;
import com.zalrizo.util.BadConfigFileException;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ObjectHolder;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Helper class that encapsulates some of the logic for data normalization;
 * initialization and "apply" methods.
 */
public class MDQuoteNormalizer {

    public static final String CFG_QUOTE_NORMALIZER = "QuoteNormalizer";
    public static final String CFG_LAST_SIZE_IN_LOTS = "outputLastSizesInLots";
    public static final String CFG_BIDASK_SIZE_IN_LOTS = "outputBestBidAskSizesInLots";
    public static final String CFG_QM_SIZE_IN_LOTS = "outputQuoteMontageSizesInLots";
    public static final String CFG_ACCUM_SIZE_IN_LOTS = "outputAccumSizeInLots";

    /**
     * Lists are named for the unit an exchange reports in; which list becomes the conversion set
     * and which the exception set depends on the chosen output unit.
     */
    public static final String CFG_EXCH_LAST_SIZE_IN_LOTS = "exchangesReportingLastSizesInLots";
    public static final String CFG_EXCH_BIDASK_SIZE_IN_LOTS = "exchangesReportingBestBidAskSizesInLots";
    public static final String CFG_EXCH_QM_SIZE_IN_LOTS = "exchangesReportingQuoteMontageSizesInLots";
    public static final String CFG_EXCH_ACCUM_SIZE_IN_LOTS = "exchangesReportingAccumSizeInLots";

    public static final String CFG_EXCH_LAST_SIZE_IN_SHARES = "exchangesReportingLastSizesInShares";
    public static final String CFG_EXCH_BIDASK_SIZE_IN_SHARES = "exchangesReportingBestBidAskSizesInShares";
    public static final String CFG_EXCH_QM_SIZE_IN_SHARES = "exchangesReportingQuoteMontageSizesInShares";
    public static final String CFG_EXCH_ACCUM_SIZE_IN_SHARES = "exchangesReportingAccumSizeInShares";

    /**
     * When true, montage sizes are matched against the record's security exchange instead of the
     * per-level exchange fields.
     */
    public static final String CFG_CHECK_SECURITY_EXCHANGE_ONLY = "checkSecurityExchangeOnly";

    /**
     * A list made of this single entry means all exchanges and is stored as a null set.
     */
    private final static String wildcard = "*";
    /*
     * QUOTE NORMALIZER RULES. TRUE means Output in LOTS, FALSE - in SHARES. null means no normalization is performed
     */
    private Boolean lastSizeInLots;
    private Boolean bidAskSizeInLots;
    private Boolean montageSizeInLots;
    private Boolean accumSizeInLots;

    /**
     * Each is paired with the rule of the same kind and is read only when that rule is non-null.
     */
    private SetWithExceptions lastSizeExceptions;
    private SetWithExceptions bidAskSizeExceptions;
    private SetWithExceptions montageSizeExceptions;
    private SetWithExceptions accumSizeExceptions;
    
	private boolean checkSecurityExchange;

    public MDQuoteNormalizer(XMLData quoteNormalizerXML) throws BadConfigFileException {
        // initialize normalization rules
        GlobalSystem.getLogFacility().debug().write(
                "QuoteNormalizer (" + UtilityFunctions.getShortClassName(getClass()) + ") with config:\n"
                        + quoteNormalizerXML);

        // One holder serves all four reads and is not reset between them; when a rule's attribute
        // is absent the holder keeps the previous set, so that kind's exceptions field may hold
        // another kind's set, which stays unread because every use first checks that the rule is
        // non-null.
        ObjectHolder<SetWithExceptions> ow = new ObjectHolder<SetWithExceptions>();

        this.lastSizeInLots = readNormalizationRule(quoteNormalizerXML, CFG_LAST_SIZE_IN_LOTS,
                CFG_EXCH_LAST_SIZE_IN_LOTS, CFG_EXCH_LAST_SIZE_IN_SHARES, ow, "last");
        this.lastSizeExceptions = ow.getObject();

        this.bidAskSizeInLots = readNormalizationRule(quoteNormalizerXML, CFG_BIDASK_SIZE_IN_LOTS,
                CFG_EXCH_BIDASK_SIZE_IN_LOTS, CFG_EXCH_BIDASK_SIZE_IN_SHARES, ow, "bid/ask");
        this.bidAskSizeExceptions = ow.getObject();

        this.montageSizeInLots = readNormalizationRule(quoteNormalizerXML, CFG_QM_SIZE_IN_LOTS, CFG_EXCH_QM_SIZE_IN_LOTS,
                CFG_EXCH_QM_SIZE_IN_SHARES, ow, "montage");
        this.montageSizeExceptions = ow.getObject();

        this.accumSizeInLots = readNormalizationRule(quoteNormalizerXML, CFG_ACCUM_SIZE_IN_LOTS,
                CFG_EXCH_ACCUM_SIZE_IN_LOTS, CFG_EXCH_ACCUM_SIZE_IN_SHARES, ow, "accumSize");
        this.accumSizeExceptions = ow.getObject();

        this.checkSecurityExchange = quoteNormalizerXML.getAttributeBooleanValue(CFG_CHECK_SECURITY_EXCHANGE_ONLY, false); 
    }

    /**
     * Last size, accumulated size, best bid/ask and the ten montage levels are handled
     * independently; a field is skipped when its rule is null.
     */
    public void normalize(IRDRecord record) {
        int lotSize = getLotSize(record);
        // Used as the fallback exchange for any size field without its own exchange; it stays null
        // when 1025 is absent or unset.
        String securityExchange = record.isFieldInContext(1025)
                && record.isFieldValueSet(1025) ? record
                .getStringFieldValue(1025) : null;

        // ...last size
        normalizeSizeField(record, 1146, lastSizeExceptions, lastSizeInLots,
                1010, lotSize, securityExchange);

        // accum size
        if (record.isFieldInContext(1000) && accumSizeInLots != null) {
            // Accumulated size has no per-field exchange, so it goes straight to normalizeValue
            // with the exchange from getSecurityExchange; normalizeValue still requires a positive
            // size and lot size.
            normalizeValue(record, accumSizeExceptions, getSecurityExchange(record), accumSizeInLots,
                    1000, lotSize, record.getDoubleFieldValue(1000));
        }

        // ...best bid/ask sizes
        normalizeSizeField(record, 1134, bidAskSizeExceptions, bidAskSizeInLots,
                1002, lotSize, securityExchange);

        normalizeSizeField(record, 1133, bidAskSizeExceptions, bidAskSizeInLots,
                1005, lotSize, securityExchange);

        // montage sizes
		for (int i = 0; i < 10; i++) {
			// For levels i = 0 to 9, fields 1057+i and 1047+i are matched on the security exchange
			// alone and 1097+i and 1087+i are ignored; a null security exchange matches only when
			// the main set is unrestricted.
			if (checkSecurityExchange && montageSizeInLots != null) {
				normalizeValue(record, montageSizeExceptions, securityExchange, montageSizeInLots, 1057 + i, lotSize,
						record.getDoubleFieldValue(1057 + i));
				normalizeValue(record, montageSizeExceptions, securityExchange, montageSizeInLots, 1047 + i, lotSize,
						record.getDoubleFieldValue(1047 + i));
			} else {
				// Otherwise each level's own exchange field decides (1097+i for 1057+i, 1087+i for
				// 1047+i), falling back to the security exchange.
				normalizeSizeField(record, 1097 + i, montageSizeExceptions, montageSizeInLots, 1057 + i, lotSize,
						securityExchange);
				normalizeSizeField(record, 1087 + i, montageSizeExceptions, montageSizeInLots, 1047 + i, lotSize,
						securityExchange);
			}
		}
    }

    /**
     * @return lot size for current record
     */
    protected int getLotSize(IRDRecord record) {
        // Zero makes normalizeSizeField skip every field, and normalizeValue rejects any value
        // that is not positive.
        return record.getIntFieldValue(1202);
    }

    /**
     * @return security exchange of the record
     */
    protected String getSecurityExchange(IRDRecord record) {
        // Unlike the lookup at the top of normalize, this reads field 1025 without checking
        // whether it is in context or set.
        return record.getStringFieldValue(1025);
    }

    /**
     * Normalize size with exchange named possibly specified in different field. Falls back to security exchange if
     * that field is not in context or not set.
     */
    private void normalizeSizeField(IRDRecord record, int exchangeKey, SetWithExceptions ww, Boolean normRule,
			int sizeKey, int lotSize, String securityExchange) {
        // quick validation of fields
        if (normRule == null || lotSize == 0 || record.isFieldInContext(sizeKey) == false) {
            return;
        }

        double sizeValue = record.getDoubleFieldValue(sizeKey);
        // NaN and infinite sizes, such as the negative infinity written by stale-data clearing,
        // are left untouched.
        if (Double.isNaN(sizeValue) || Double.isInfinite(sizeValue)) {
            return;
        }

        String sizeExchange = null;

        if (record.isFieldInContext(exchangeKey) && record.isFieldValueSet(exchangeKey)) {
            sizeExchange = record.getStringFieldValue(exchangeKey);

        } else {
            sizeExchange = securityExchange;
        }

        // With neither a per-field exchange nor a security exchange the field cannot be matched,
        // so it is left as is.
        if (sizeExchange == null) {
            return;
        }

        normalizeValue(record, ww, sizeExchange, normRule, sizeKey, lotSize, sizeValue);
    }

    private void normalizeValue(IRDRecord record, SetWithExceptions ww, String sizeExchange, Boolean normRule,
			int sizeKey, int lotSize, double sizeValue) {
        // normalize only if it has been updated already
		if (ww.contains(sizeExchange) == true) {
			RDInternalRecord rec = (RDInternalRecord) record;
			// positive value normalization
			if (sizeValue > 0 && lotSize > 0 && rec.isFieldUpdated(sizeKey) && rec.isFieldNormalized(sizeKey) == false) {
				rec.normalizeField(sizeKey, lotSize, normRule);
			}
		}
    }

    // initialize: null means all exchanges
    private Set<String> readExchangeSet(XMLData params, String configName) {
        // An absent attribute yields an empty array and so an empty set, which matches nothing; a
        // list of exactly one "*" yields null, meaning every exchange; "*" among other entries is
        // kept as a literal name.
        String[] exchanges = params.getAttributeArrayValue(configName, EmptyArrays.STRING_ARRAY);
        Set<String> exchangesSet = null;
        if (exchanges.length != 1 || exchanges[0].equals(wildcard) == false) {
            exchangesSet = new HashSet<String>((int) (exchanges.length * 1.5));
            UtilityFunctions.addAll(exchangesSet, exchanges);
        }

        return exchangesSet;
    }

    // initialize (return - true - lots, false - shares, null -none)
    private Boolean readNormalizationRule(XMLData params, String outputInLotsName, String exchangesInLotsName,
			String exchangesInSharesName, ObjectHolder<SetWithExceptions> ow, String name) {

        Boolean normRule = null;

        if (params.isAttributeSet(outputInLotsName)) {
            // Boolean.valueOf gives true only for "true" in any letter case, so any other text,
            // including an empty value, means output in shares.
            normRule = Boolean.valueOf(params.getAttributeStringValue(outputInLotsName, ""));

			String configName = null;
			String configExceptionsName = null;

			// check rules
			if (normRule.booleanValue()) {
                configName = exchangesInSharesName;
                configExceptionsName = exchangesInLotsName;

            } else {
                configName = exchangesInLotsName;
                configExceptionsName = exchangesInSharesName;
            }

            SetWithExceptions ww = new SetWithExceptions(readExchangeSet(params, configName), readExchangeSet(params,
                    configExceptionsName), name);

            // If the conversion list is absent, the main set is empty, isEmpty is true and nothing
            // is logged; such a rule converts nothing.
            if (ww.isEmpty() == false) {
                GlobalSystem.getLogFacility().debug().write(
                        "Quote Normalization Rule: convert " + name + ", source exchanges: " + ww.toString()
                                + (normRule.booleanValue() ? " to lots" : " to shares"));
            }

            ow.setObject(ww);
        }

        // Null means this kind of size is never normalized.
        return normRule;
    }

    /**
     * A value belongs when it is in the main set and not in the exceptions, where null stands for
     * every exchange; the one departure is that two null sets match everything.
     */
    private static class SetWithExceptions {
        private Set<String> includedSet;
        private Set<String> excludedSet;
        private static final boolean alwaysTrue = true;

        public SetWithExceptions(Set<String> includedSet, Set<String> excludedSet, String name) {

            this.includedSet = includedSet;
            this.excludedSet = excludedSet;

            // Both null would otherwise mean every value is also an exception, so the case is
            // logged as a warning and contains returns true for everything.
            if (this.includedSet == null && this.excludedSet == null) {
                GlobalSystem.getLogFacility().warning().write(
                        "Both main set and exceptions for " + name
                                + " contain all possible elements." + " The result will always be " + alwaysTrue);
            }
        }

        /**
         * True when both sets are unrestricted (null), or when the value is in the main set (a null main set holds
         * everything) and is not in the exceptions (null exceptions hold everything).
         */
        public boolean contains(Object o) {
            boolean bothSetsAllowAll = (includedSet == null && excludedSet == null);
            if (bothSetsAllowAll) {
                return alwaysTrue;
            }

            boolean result = this.setContains(includedSet, o) && !setContains(excludedSet, o);

            return result;
        }

        /**
         * True when no value can be contained: the exceptions hold everything or the main set is empty.
         */
        public boolean isEmpty() {

            boolean bothSetsAllowAll = (includedSet == null && excludedSet == null);
            if (bothSetsAllowAll) {
                return false;
            }

            boolean result =
                    (excludedSet == null)
                            || (includedSet != null && includedSet.size() == 0);

            return result;
        }

        @Override
        public String toString() {
            return "Included: " + setToString(includedSet) + ", excluded: " + setToString(excludedSet);
        }

        /**
         * Null prints as [*] to match the config wildcard.
         */
        private String setToString(Set set) {
            return set == null
                    ? "["+wildcard+"]"
                    : Arrays.toString(set.toArray());
        }

        private boolean setContains(Set set, Object o) {
            return set == null || set.contains(o);
        }
    }
}
