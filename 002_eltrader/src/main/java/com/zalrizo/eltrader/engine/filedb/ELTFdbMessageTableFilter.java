/*
 * Collects optional criteria for reading rows of a message table: iteration direction, time,
 * sequence-number and message-id bounds, a poss-dup flag, excluded message types, and per-field
 * string or numeric filters keyed by field id. Each per-field filter is stored as parallel min/max
 * bound arrays, a separate list of exact values and an includeNull flag. Those filters are set
 * either through the validating setStringFieldFilter and setNumericFieldFilter methods or through
 * per-field builders. A builder keeps a union of Interval objects, narrows it with each
 * constraint, and then rewrites the field's entry through those same setters. A field id holds at
 * most one filter, and setting it a second time throws unless a builder first removes its own
 * entry.
 */
package com.zalrizo.eltrader.engine.filedb;

import com.zalrizo.util.ArrayUtilityFunctions;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every criterion field starts as null, meaning not set, and getters return that null so a reader
 * can tell an unset criterion from a false or zero one.
 */
public class ELTFdbMessageTableFilter {
        /**
         * Codes returned by getNumericFieldValuesType: NULL when the field has no numeric filter,
         * DOUBLE or LONG for the kind of ranges stored, which tells a caller which typed getters
         * can be used.
         */
        public static final int NUMERIC_DATA_TYPE_NULL = 0;
        public static final int NUMERIC_DATA_TYPE_DOUBLE = 1;
        public static final int NUMERIC_DATA_TYPE_LONG = 2;

        /**
         * Boxed types keep null available as the "not set" state; the setters take primitives, so
         * once set these are never null again.
         */
        private Boolean iterateBackward;
        private Long startingTime, endingTime;
        private Integer beginSeqNum, endSeqNum;
        /**
         * These arrays are kept by reference as passed and returned as is by their getters, with
         * no check on length or content.
         */
        private int[] startMessageIds, endMessageIds;
        private Integer startMessageId, endMessageId;

        private Boolean isPossDupFlag;
        private String[] excludeMsgTypes;

        /**
         * Both maps are created on the first filter for their kind, so a null map means no filter
         * of that kind and the ids getters then return null instead of an empty array.
         */
        private Map<Integer, StringFilter> stringFilters;
        private Map<Integer, NumericRanges> numericFilters;

        /**
         * Double and long builders share one map and one id space; the typed getter casts what it
         * finds, so one field id can only ever hold one kind of numeric builder.
         */
        private Map<Integer, FilterBuilderBase<?>> numericFilterBuilders;
        private Map<Integer, StringFilterBuilder> stringFilterBuilders;

        public ELTFdbMessageTableFilter() {
            super();
        }

        public void setIterateBackward(boolean iterateBackward) {
            this.iterateBackward = new Boolean(iterateBackward);
        }

        public void setStartingTime(long startingTime) {
            this.startingTime = new Long(startingTime);
        }

        public void setEndingTime(long endingTime) {
            this.endingTime = new Long(endingTime);
        }

        /**
         * Both ends are stored as given, without comparing them with each other.
         */
        public void setSeqNumRange(int beginSeqNum, int endSeqNum) {
            this.beginSeqNum = beginSeqNum;
            this.endSeqNum = endSeqNum;
        }

        /**
         * The array is stored by reference, so later changes to it by the caller are seen through
         * getStartMessageIds.
         */
        public void setStartMessageIds(int[] messageIds) {
            this.startMessageIds = messageIds;
        }

        public void setEndMessageIds(int[] endMessageIds) {
            this.endMessageIds = endMessageIds;
        }

        public void setIsPossDupFlag(boolean isPossDupFlag) {
            this.isPossDupFlag = new Boolean(isPossDupFlag);
        }

        public void setExcludeMsgTypes(String[] excludeMsgTypes) {
            this.excludeMsgTypes = excludeMsgTypes;
        }

        /**
         * Exact-match form with no ranges; a null entry in values becomes includeNull rather than
         * a value.
         */
        public void setStringFieldFilter(int stringFieldId, String[] values) throws IllegalArgumentException {
            setStringFieldFilter(stringFieldId, null, null, values);
        }

        /**
         * Same as the full form with ignoreCase false, which is also the path StringFilterBuilder
         * uses for every range or value constraint.
         */
        public void setStringFieldFilter(int stringFieldId, String[] minValues, String[] maxValues, String[] values) throws IllegalArgumentException {
            setStringFieldFilter(stringFieldId, minValues, maxValues, values, false);
        }

        /**
         * Validates the parts, strips null entries out of values into the includeNull flag, and
         * stores one StringFilter for the id. Rules: id >= 0; at least one of the three arrays has
         * elements; minValues and maxValues have equal length; for each i, not both bounds null,
         * and when both are present max must sort strictly after min by String.compareTo.
         */
        public void setStringFieldFilter(int stringFieldId, String[] minValues, String[] maxValues, String[] values,
                boolean ignoreCase) throws IllegalArgumentException {
            if (stringFieldId < 0) {
                throw new IllegalArgumentException("string field id should be greater than or equal to 0");
            }
            final int minValuesLen = (minValues == null) ? 0 : minValues.length;
            final int maxValuesLen = (maxValues == null) ? 0 : maxValues.length;
            final int valuesLen = (values == null) ? 0 : values.length;
            // Null arrays count as length zero here, so passing three nulls, or three empty
            // arrays, throws.
            if ((minValuesLen + maxValuesLen + valuesLen) == 0) {
                throw new IllegalArgumentException("filter for the string field #" + stringFieldId + " should not be empty");
            }
            if (minValuesLen != maxValuesLen) {
                throw new IllegalArgumentException("minValues and maxValues of the string field #" + stringFieldId +
                        " must contain the same number of elements");
            }
            // A null bound is an unbounded side, so only the pair where both are null is rejected;
            // ("a", null) is a valid half-open range.
            for (int i = 0; i < minValuesLen; ++i) {
                if (maxValues[i] == null && minValues[i] == null) {
                    throw new IllegalArgumentException("minValues[" + i + "] and maxValues[" + i + "] of the string field #" +
                            stringFieldId + " should not be null");
                }
                // An equal pair such as ("k", "k") is rejected; a single exact match belongs in
                // values instead.
                if ((maxValues[i] != null) && (minValues[i] != null) && maxValues[i].compareTo(minValues[i]) <= 0) {
                    throw new IllegalArgumentException("minValues[" + i + "] (" + minValues[i] +
                            ") should be less than maxValues[" + i + "] (" + maxValues[i] + ") for the string field #" +
                            stringFieldId);
                }
            }

            // Compacts values in place, shifting non-null entries left over the nulls, so the
            // caller's array is modified. Example: {"A", null, "B"} becomes {"A", "B", "B"} in
            // place, then is copied to {"A", "B"} with includeNull true.
            boolean includeNull = false;
            int nullCounter = 0;
            for (int i = 0; i < valuesLen; ++i) {
                if (values[i] == null) {
                    ++nullCounter;
                    includeNull = true;
                    continue;
                }
                // i - nullCounter never exceeds i, so each write lands on a slot already read.
                values[i - nullCounter] = values[i];
            }
            // True only when at least one null was removed; if every entry was null the copy has
            // length zero rather than being null, unlike the double setter below.
            if (valuesLen != (valuesLen - nullCounter)) {
                values = Arrays.copyOf(values, valuesLen - nullCounter);
            }

            // A second filter for the same id throws; builders avoid this by removing their own
            // entry through resetFilter before writing again.
            if (stringFilters == null) {
                stringFilters = new HashMap<Integer, StringFilter>();
            }
            else if (stringFilters.get(stringFieldId) != null) {
                throw new IllegalArgumentException("filter already set for the string field #" + stringFieldId);
            }
            stringFilters.put(stringFieldId, new StringFilter(minValues, maxValues, values, includeNull, ignoreCase));
        }

        /**
         * Double form of the field filter, with NaN in values standing for "matches null". Rules:
         * id >= 0, at least one non-empty array, equal min/max lengths, and max strictly greater
         * than min for every pair.
         */
        public void setNumericFieldFilter(int numericFieldId, double[] minValues, double[] maxValues, double[] values)
                throws IllegalArgumentException {
            if (numericFieldId < 0) {
                throw new IllegalArgumentException("numeric field id should be greater than or equal to 0");
            }
            final int minValuesLen = (minValues == null) ? 0 : minValues.length;
            final int maxValuesLen = (maxValues == null) ? 0 : maxValues.length;
            final int valuesLen = (values == null) ? 0 : values.length;
            if ((minValuesLen + maxValuesLen + valuesLen) == 0) {
                throw new IllegalArgumentException("filter for the numeric field #" + numericFieldId + " should not be empty");
            }
            if (minValuesLen != maxValuesLen) {
                throw new IllegalArgumentException("minValues and maxValues of the numeric field #" + numericFieldId +
                        " must contain the same number of elements");
            }
            for (int i = 0; i < minValuesLen; ++i) {
                // Written as a negated greater-than so that a NaN bound also fails; for example
                // min 1.0 with max NaN makes the comparison false and the call throws.
                if (!(maxValues[i] > minValues[i])) {
                    throw new IllegalArgumentException("minValues[" + i + "] (" + minValues[i] +
                            ") should be less than maxValues[" + i + "] (" + maxValues[i] + ") for the numeric field #" +
                            numericFieldId);
                }
            }

            boolean includeNull = false;
            int nullCounter = 0;
            // Same in-place compaction as the string setter, with NaN as the null marker; the
            // caller's array is modified.
            for (int i = 0; i < valuesLen; ++i) {
                if (Double.isNaN(values[i])) {
                    ++nullCounter;
                    includeNull = true;
                    continue;
                }
                values[i - nullCounter] = values[i];
            }

            if (valuesLen != (valuesLen - nullCounter)) {
                // If every value was NaN, values becomes null rather than an empty array; for
                // example {NaN} gives values null and includeNull true, which is how
                // DoubleNumericFilterBuilder.setIsNull stores its filter.
                values = (valuesLen - nullCounter) == 0 ? null : Arrays.copyOf(values, valuesLen - nullCounter);
            }

            if (numericFilters == null) {
                numericFilters = new HashMap<Integer, NumericRanges>();
            }
            else if (numericFilters.get(numericFieldId) != null) {
                throw new IllegalArgumentException("filter already set for the numeric field #" + numericFieldId);
            }
            numericFilters.put(numericFieldId, new DoubleNumericRanges(minValues, maxValues, values, includeNull));
        }

        /**
         * Long form: there is no spare long value to mark null, so includeNull is passed
         * explicitly and the values array is stored without any compaction.
         */
        public void setNumericFieldFilter(int numericFieldId, long[] minValues, long[] maxValues, long[] values,
                boolean includeNull) throws IllegalArgumentException {
            if (numericFieldId < 0) {
                throw new IllegalArgumentException("numeric field id should be greater than or equal to 0");
            }
            final int minValuesLen = (minValues == null) ? 0 : minValues.length;
            final int maxValuesLen = (maxValues == null) ? 0 : maxValues.length;
            final int valuesLen = (values == null) ? 0 : values.length;
            // An empty filter is allowed here when includeNull is true, which gives a filter that
            // matches only null; LongNumericFilterBuilder.setIsNull relies on this.
            if ((minValuesLen + maxValuesLen + valuesLen) == 0 && !includeNull) {
                throw new IllegalArgumentException("filter for the numeric field #" + numericFieldId + " should not be empty");
            }
            if (minValuesLen != maxValuesLen) {
                throw new IllegalArgumentException("minValues and maxValues of the numeric field #" + numericFieldId +
                        " must contain the same number of elements");
            }
            for (int i = 0; i < minValuesLen; ++i) {
                if (maxValues[i] <= minValues[i]) {
                    throw new IllegalArgumentException("minValues[" + i + "] (" + minValues[i] +
                            ") should be less than maxValues[" + i + "] (" + maxValues[i] + ") for the numeric field #" +
                            numericFieldId);
                }
            }

            if (numericFilters == null) {
                numericFilters = new HashMap<Integer, NumericRanges>();
            }
            else if (numericFilters.get(numericFieldId) != null) {
                throw new IllegalArgumentException("filter already set for the numeric field #" + numericFieldId);
            }
            numericFilters.put(numericFieldId, new LongNumericRanges(minValues, maxValues, values, includeNull));
        }

        /**
         * Shortcut for a closed range. It produces the same layout the builder writes for [min,
         * max]: the two bounds as the range and both endpoints listed again as exact values.
         */
        public void setNumericFieldFilter(int numericFieldId, double minValue, double maxValue) throws IllegalArgumentException {
            // Example: (2.0, 5.0) stores minValues {2.0}, maxValues {5.0} and values {2.0, 5.0}.
            if (minValue < maxValue) {
                setNumericFieldFilter(numericFieldId, new double[] {minValue}, new double[] {maxValue}, new double[] {minValue, maxValue});
            }
            else if (minValue == maxValue) {
                // Equal ends collapse to a single exact value with no range; (3.0, 3.0) stores
                // values {3.0} only.
                setNumericFieldFilter(numericFieldId, null, null, new double[] {minValue});
            }
            else {
                // Reached when min is greater than max, and also when either end is NaN, since
                // both comparisons above are false for NaN.
                throw new IllegalArgumentException("minValue (" + minValue + ") should be less than or equal to maxValue (" + maxValue +
                        ") for " + "the numeric field #" + numericFieldId);
            }
        }

        public void setMessageIdRange(int startMessageId, int endMessageId) {
            this.startMessageId = startMessageId;
            this.endMessageId = endMessageId;
        }

        /**
         * Returns the one builder cached for this id, creating it on first request, so repeated
         * calls for the same id narrow the same interval set. Creating a builder writes nothing;
         * its first constraint replaces any filter already set for the id through the direct
         * setters.
         */
        public DoubleNumericFilterBuilder getDoubleNumericFilterBuilder(int numericFieldId) throws IllegalArgumentException {
            if (numericFieldId < 0) {
                throw new IllegalArgumentException("numeric field id should be greater than or equal to 0");
            }
            if (numericFilterBuilders == null) {
                numericFilterBuilders = new HashMap<Integer, FilterBuilderBase<?>>();
            }
            // If this id already holds a LongNumericFilterBuilder, this cast throws
            // ClassCastException.
            DoubleNumericFilterBuilder result = (DoubleNumericFilterBuilder) numericFilterBuilders.get(numericFieldId);
            if (result == null) {
                result = new DoubleNumericFilterBuilder(numericFieldId);
                numericFilterBuilders.put(numericFieldId, result);
            }

            return result;
        }

        /**
         * Long counterpart of getDoubleNumericFilterBuilder; it uses the same shared map, so the
         * cast below fails if a double builder was created first for this id.
         */
        public LongNumericFilterBuilder getLongNumericFilterBuilder(int numericFieldId) throws IllegalArgumentException {
            if (numericFieldId < 0) {
                throw new IllegalArgumentException("numeric field id should be greater than or equal to 0");
            }
            if (numericFilterBuilders == null) {
                numericFilterBuilders = new HashMap<Integer, FilterBuilderBase<?>>();
            }
            LongNumericFilterBuilder result = (LongNumericFilterBuilder) numericFilterBuilders.get(numericFieldId);
            if (result == null) {
                result = new LongNumericFilterBuilder(numericFieldId);
                numericFilterBuilders.put(numericFieldId, result);
            }

            return result;
        }

        /**
         * String builders have their own map, so a string builder and a numeric builder may share
         * an id number without clashing.
         */
        public StringFilterBuilder getStringFilterBuilder(int stringFieldId) throws IllegalArgumentException {
            if (stringFieldId < 0) {
                throw new IllegalArgumentException("string field id should be greater than or equal to 0");
            }
            if (stringFilterBuilders == null) {
                stringFilterBuilders = new HashMap<Integer, StringFilterBuilder>();
            }
            StringFilterBuilder result = stringFilterBuilders.get(stringFieldId);
            if (result == null) {
                result = new StringFilterBuilder(stringFieldId);
                stringFilterBuilders.put(stringFieldId, result);
            }

            return result;
        }

        public Boolean getIterateBackward() {
            return iterateBackward;
        }

        public Long getStartingTime() {
            return startingTime;
        }

        public Long getEndingTime() {
            return endingTime;
        }

        public Integer getBeginSeqNum() {
            return beginSeqNum;
        }

        public Integer getEndSeqNum() {
            return endSeqNum;
        }

        /**
         * Returns the stored array itself, so changes to it change this filter.
         */
        public int[] getStartMessageIds() {
            return startMessageIds;
        }

        public int[] getEndMessageIds() {
            return endMessageIds;
        }

        public Boolean getIsPossDupFlag() {
            return isPossDupFlag;
        }

        public String[] getExcludeMsgTypes() {
            return excludeMsgTypes;
        }

        /**
         * Order of the returned ids follows the HashMap's iteration, reversed, so callers cannot
         * rely on it being sorted.
         */
        public int[] getStringFieldsIds() {
            return stringFilters == null ? null : toIntArray(stringFilters.keySet());
        }

        /**
         * Each of these getters returns null both when no string filter exists and when the
         * field's filter simply lacks that part; for example values is null for a pure range
         * filter.
         */
        public String[] getStringFieldValues(int stringFieldId) {
            StringFilter f = (stringFilters == null) ? null : stringFilters.get(stringFieldId);
            return (f == null) ? null : f.values;
        }

        public String[] getStringFieldMinValues(int stringFieldId) {
            StringFilter f = (stringFilters == null) ? null : stringFilters.get(stringFieldId);
            return (f == null) ? null : f.minValues;
        }

        public String[] getStringFieldMaxValues(int stringFieldId) {
            StringFilter f = (stringFilters == null) ? null : stringFilters.get(stringFieldId);
            return (f == null) ? null : f.maxValues;
        }

        public Boolean getStringFieldIgnoreCase(int stringFieldId) {
            StringFilter f = (stringFilters == null) ? null : stringFilters.get(stringFieldId);
            return (f == null) ? null : f.ignoreCase;
        }

        public Boolean getStringFieldIncludeNull(int stringFieldId) {
            StringFilter f = (stringFilters == null) ? null : stringFilters.get(stringFieldId);
            return (f == null) ? null : f.includeNull;
        }

        public Integer getStartMessageId() {
            return startMessageId;
        }

        public Integer getEndMessageId() {
            return endMessageId;
        }

        public int[] getNumericFieldsIds() {
            return numericFilters == null ? null : toIntArray(numericFilters.keySet());
        }

        /**
         * Callers should check this before using the typed getters below, since those cast the
         * stored ranges and throw ClassCastException on the other kind.
         */
        public Integer getNumericFieldValuesType(int numericFieldId) {
            NumericRanges r = (numericFilters == null) ? null : numericFilters.get(numericFieldId);
            return (r == null) ? NUMERIC_DATA_TYPE_NULL : r.getNumericDataType();
        }

        /**
         * The result is null when the field has no filter or when the filter has no exact values;
         * for example a double filter set only by setIsNull has values null.
         */
        public double[] getDoubleNumericFieldValues(int numericFieldId) {
            DoubleNumericRanges r = (numericFilters == null) ? null : (DoubleNumericRanges) numericFilters.get(numericFieldId);
            return (r == null) ? null : r.values;
        }

        public double[] getDoubleNumericFieldMinValues(int numericFieldId) {
            DoubleNumericRanges r = (numericFilters == null) ? null : (DoubleNumericRanges) numericFilters.get(numericFieldId);
            return (r == null) ? null : r.minValues;
        }

        public double[] getDoubleNumericFieldMaxValues(int numericFieldId) {
            DoubleNumericRanges r = (numericFilters == null) ? null : (DoubleNumericRanges) numericFilters.get(numericFieldId);
            return (r == null) ? null : r.maxValues;
        }

        public long[] getLongNumericFieldValues(int numericFieldId) {
            LongNumericRanges r = (numericFilters == null) ? null : (LongNumericRanges) numericFilters.get(numericFieldId);
            return (r == null) ? null : r.values;
        }

        public long[] getLongNumericFieldMinValues(int numericFieldId) {
            LongNumericRanges r = (numericFilters == null) ? null : (LongNumericRanges) numericFilters.get(numericFieldId);
            return (r == null) ? null : r.minValues;
        }

        public long[] getLongNumericFieldMaxValues(int numericFieldId) {
            LongNumericRanges r = (numericFilters == null) ? null : (LongNumericRanges) numericFilters.get(numericFieldId);
            return (r == null) ? null : r.maxValues;
        }

        /**
         * Null means there is no numeric filter for the id; otherwise it holds the flag from
         * whichever typed setter stored the ranges.
         */
        public Boolean getNumericFieldIncludeNull(int numericFieldId) {
            NumericRanges r = (numericFilters == null) ? null : numericFilters.get(numericFieldId);
            return (r == null) ? null : r.includeNull;
        }

        /**
         * Used to turn a filter map's key set into the int[] returned by the ids getters.
         */
        private static int[] toIntArray(Set<Integer> ids) {
            int size = ids.size();
            int[] result = new int[size];
            // filled from the end, so the ids come out in reverse iteration order
            Iterator<Integer> it = ids.iterator();
            while (it.hasNext()) {
                size--;
                result[size] = it.next();
            }
            return result;
        }

        /**
         * Shared interval logic behind the three builders. Subclasses supply the markers used for
         * unbounded ends, per-value validation, and how an entry is written to or removed from the
         * enclosing filter. Each constraint intersects the current interval set, then
         * applyIntervals rewrites the whole field filter from the result.
         */
        abstract static class FilterBuilderBase<T extends Comparable<T>> {
            private final int fieldId;
            /**
             * Union of intervals still allowed for the field; a null endpoint is an unbounded
             * side.
             */
            private List<Interval<T>> intervals;

            /**
             * Starts from the single interval (-infinity, +infinity), so the first constraint
             * fully decides the set.
             */
            protected FilterBuilderBase(int fieldId) {
                super();
                this.fieldId = fieldId;
                this.intervals = new ArrayList<Interval<T>>();
                this.intervals.add(new Interval<T>(null, false, null, false));
            }

            /**
             * Constraints accumulate by intersection: setGreaterThan(5) followed by
             * setLessThan(10) leaves the single interval (5, 10).
             */
            public void setLessThan(T value) {
                validateValue(value);
                intersectWith(new Interval<T>(null, false, value, false));
                applyIntervals();
            }

            public void setLessThanOrEqualTo(T value) {
                validateValue(value);
                intersectWith(new Interval<T>(null, false, value, true));
                applyIntervals();
            }

            public void setGreaterThan(T value) {
                validateValue(value);
                intersectWith(new Interval<T>(value, false, null, false));
                applyIntervals();
            }

            public void setGreaterThanOrEqualTo(T value) {
                validateValue(value);
                intersectWith(new Interval<T>(value, true, null, false));
                applyIntervals();
            }

            /**
             * Keeps only the listed values that fall inside the current set: with intervals {(5,
             * 10)}, setInValues({3, 7}) leaves just [7, 7], and 3 is dropped.
             */
            public void setInValues(Collection<T> values) {
                validateValues(values);
                List<Interval<T>> intervals = new ArrayList<Interval<T>>(values.size());
                for (T value: values) {
                    intervals.add(new Interval<T>(value, true, value, true));
                }
                intersectWithAll(intervals);
                applyIntervals();
            }

            /**
             * Excludes the values by keeping the gaps between them, which requires values to be
             * iterated in strictly ascending order. A duplicate or a descending pair makes an
             * empty open interval, and the Interval constructor then throws. Example: {3, 7} gives
             * (-inf, 3), (3, 7) and (7, +inf).
             */
            public void setNotInValues(Collection<T> values) {
                validateValues(values);
                List<Interval<T>> intervals = new ArrayList<Interval<T>>(values.size() + 1);
                Iterator<T> it = values.iterator();
                // Cannot fail on an empty collection, because validateValues has already rejected
                // one.
                T value = it.next();
                intervals.add(new Interval<T>(null, false, value, false));
                // value trails one step behind otherValue, so each loop pass adds the gap between
                // two neighbours; after the loop value is the last element, used for the final
                // open-ended gap.
                for (T otherValue; it.hasNext(); value = otherValue) {
                    otherValue = it.next();
                    intervals.add(new Interval<T>(value, false, otherValue, false));
                }
                intervals.add(new Interval<T>(value, false, null, false));
                intersectWithAll(intervals);
                applyIntervals();
            }

            public int getFieldId() {
                return fieldId;
            }

            protected String getFieldName() {
                return "field #" + fieldId;
            }

            protected abstract T getNegativeInfinity();

            protected abstract T getPositiveInfinity();

            protected abstract boolean isInfinityIncludedInValues();

            protected abstract void validateValue(T value);

            protected abstract void setFilter(Collection<T> minValues, Collection<T> maxValues, Collection<T> values);

            protected abstract void resetFilter();

            /**
             * Intervals that do not meet the new one are dropped, so the list can shrink to empty.
             */
            private void intersectWith(Interval<T> interval) {
                List<Interval<T>> intersection = new ArrayList<Interval<T>>(intervals.size() + 1);
                for (Interval<T> i: intervals) {
                    i = i.getIntersection(interval);
                    if (i != null) {
                        intersection.add(i);
                    }
                }
                intervals = intersection;
            }

            /**
             * The result is the union of every pairwise intersection of the current intervals with
             * the given ones.
             */
            private void intersectWithAll(Collection<Interval<T>> otherIntervals) {
                List<Interval<T>> intersection = new ArrayList<Interval<T>>(intervals.size() + otherIntervals.size());
                for (Interval<T> i1: intervals) {
                    for (Interval<T> i2: otherIntervals) {
                        Interval<T> i = i1.getIntersection(i2);
                        if (i != null) {
                            intersection.add(i);
                        }
                    }
                }
                intervals = intersection;
            }

            /**
             * Turns the interval set into min/max/value collections. A degenerate [v, v] becomes
             * an exact value. Other intervals give a min and a max bound, and each closed endpoint
             * is also listed as an exact value. Unbounded sides use the subclass's infinity
             * marker.
             */
            private void applyIntervals() {
                // The interval list has already been replaced, so after this throw the builder
                // keeps an empty set, every later constraint on it throws too, and the field's
                // previous entry is left in place.
                if (intervals.isEmpty()) {
                    throw new IllegalArgumentException("filter for the " + getFieldName() + " should not be empty");
                }

                // Must run before setFilter, because the setters throw "filter already set" when
                // an entry for the id still exists.
                resetFilter();

                // A single unbounded interval places no constraint, so the field is left with no
                // entry at all.
                if (intervals.size() == 1 && intervals.get(0).isUnbounded()) {
                    return;
                }

                List<T> minValues = null, maxValues = null, values = null;
                for (Interval<T> i: intervals) {
                    // Exact values skip the bounds lists entirely; an interval list of only
                    // degenerate intervals yields null minValues and maxValues.
                    if (i.isDegenerate()) {
                        values = appendEndpoint(values, i.getLeftEndpoint());
                        continue;
                    }
                    if (i.isLeftBounded()) {
                        minValues = appendEndpoint(minValues, i.getLeftEndpoint());
                        if (i.isLeftClosed()) {
                            values = appendEndpoint(values, i.getLeftEndpoint());
                        }
                    }
                    else {
                        // Example for the double builder: setLessThanOrEqualTo(2.5) gives (-inf,
                        // 2.5], producing minValues {-Infinity}, maxValues {2.5} and values {2.5}.
                        minValues = appendEndpoint(minValues, getNegativeInfinity());
                        // True only for the long builder, where setGreaterThan(5) gives (5, +inf),
                        // producing minValues {5}, maxValues {Long.MAX_VALUE} and values
                        // {Long.MAX_VALUE}; 5 itself is not listed because that end is open.
                        if (isInfinityIncludedInValues()) {
                            values = appendEndpoint(values, getNegativeInfinity());
                        }
                    }
                    if (i.isRightBounded()) {
                        maxValues = appendEndpoint(maxValues, i.getRightEndpoint());
                        if (i.isRightClosed()) {
                            values = appendEndpoint(values, i.getRightEndpoint());
                        }
                    }
                    else {
                        maxValues = appendEndpoint(maxValues, getPositiveInfinity());
                        if (isInfinityIncludedInValues()) {
                            values = appendEndpoint(values, getPositiveInfinity());
                        }
                    }
                }

                // Lists never appended to stay null, and the subclass converts them to null
                // arrays, which the setters treat as absent parts.
                setFilter(minValues, maxValues, values);
            }

            /**
             * Creates the list lazily so that an unused part stays null rather than becoming an
             * empty list.
             */
            private List<T> appendEndpoint(List<T> list, T endpoint) {
                if (list == null) {
                    list = new ArrayList<T>(intervals.size());
                }
                list.add(endpoint);
                return list;
            }

            /**
             * A null or empty collection is rejected before any interval is built, which also
             * protects the first it.next() in setNotInValues.
             */
            private void validateValues(Collection<T> values) {
                if (values == null || values.isEmpty()) {
                    throw new IllegalArgumentException("filter values for the " + getFieldName() + " should not be empty");
                }
                for (T value: values) {
                    validateValue(value);
                }
            }
        }

        /**
         * Non-static inner class, so its resetFilter and setFilter act directly on the enclosing
         * filter's numericFilters map.
         */
        public class DoubleNumericFilterBuilder extends FilterBuilderBase<Double> {
            /**
             * Cleared by setIsNull; after that resetFilter no longer removes the entry, so any
             * further range constraint on this builder reaches setFilter with the entry still
             * present and throws.
             */
            private boolean active = true;

            private DoubleNumericFilterBuilder(int fieldId) {
                super(fieldId);
            }

            public void setLessThan(double value) throws IllegalArgumentException {
                setLessThan(Double.valueOf(value));
            }

            public void setLessThanOrEqualTo(double value) throws IllegalArgumentException {
                setLessThanOrEqualTo(Double.valueOf(value));
            }

            public void setGreaterThan(double value) throws IllegalArgumentException {
                setGreaterThan(Double.valueOf(value));
            }

            public void setGreaterThanOrEqualTo(double value) throws IllegalArgumentException {
                setGreaterThanOrEqualTo(Double.valueOf(value));
            }

            public void setInValues(double[] values) throws IllegalArgumentException {
                setInValues(toDoubleList(values));
            }

            public void setNotInValues(double[] values) throws IllegalArgumentException {
                setNotInValues(toDoubleList(values));
            }

            /**
             * Stores a null-only filter by passing the NaN marker, which the setter turns into
             * includeNull true with values null. It throws if an entry already exists for the id,
             * including one this builder wrote, and active changes only after the call succeeds.
             */
            public void setIsNull() throws IllegalArgumentException {
                ELTFdbMessageTableFilter.this.setNumericFieldFilter(getFieldId(), null, null, new double[] { Double.NaN });
                active = false;
            }

            /**
             * NaN is refused because setNumericFieldFilter would read a NaN in values as the null
             * marker instead of as a number.
             */
            @Override
            protected void validateValue(Double value) throws IllegalArgumentException {
                if (Double.isNaN(value)) {
                    throw new IllegalArgumentException("filter value for the " + getFieldName() + " should not be NaN");
                }
            }

            @Override
            protected void resetFilter() {
                if (active && numericFilters != null) {
                    numericFilters.remove(getFieldId());
                }
            }

            /**
             * Goes through the validating double setter, so the bounds must still satisfy max
             * greater than min for every pair.
             */
            @Override
            protected void setFilter(Collection<Double> minValues, Collection<Double> maxValues, Collection<Double> values) {
                ELTFdbMessageTableFilter.this.setNumericFieldFilter(getFieldId(), toDoubleArray(minValues), toDoubleArray(maxValues),
                        toDoubleArray(values));
            }

            @Override
            protected Double getNegativeInfinity() {
                return doubleNegativeInfinity;
            }

            @Override
            protected Double getPositiveInfinity() {
                return doublePositiveInfinity;
            }

            /**
             * Double bounds use the real infinities, so they are not listed again as exact values.
             */
            @Override
            protected boolean isInfinityIncludedInValues() {
                return false;
            }

            @Override
            protected String getFieldName() {
                return "numeric " + super.getFieldName();
            }

            private double[] toDoubleArray(Collection<Double> values) {
                if (values == null) {
                    return null;
                }
                double[] result = new double[values.size()];
                int i = 0;
                for (double value: values) {
                    result[i++] = value;
                }

                return result;
            }

            /**
             * Wraps the array as a fixed-size list view without copying; a null array stays null
             * and is then rejected by validateValues.
             */
            private List<Double> toDoubleList(final double[] values) {
                return values == null ? null : new AbstractList<Double>() {
                    @Override
                    public Double get(int index) {
                        return values[index];
                    }

                    @Override
                    public int size() {
                        return values.length;
                    }
                };
            }
        }

        /**
         * Same shape as the double builder over long values; Long.MIN_VALUE and Long.MAX_VALUE
         * serve as the unbounded markers.
         */
        public class LongNumericFilterBuilder extends FilterBuilderBase<Long> {
            private boolean active = true;

            private LongNumericFilterBuilder(int fieldId) {
                super(fieldId);
            }

            public void setLessThan(long value) throws IllegalArgumentException {
                setLessThan(Long.valueOf(value));
            }

            public void setLessThanOrEqualTo(long value) throws IllegalArgumentException {
                setLessThanOrEqualTo(Long.valueOf(value));
            }

            public void setGreaterThan(long value) throws IllegalArgumentException {
                setGreaterThan(Long.valueOf(value));
            }

            public void setGreaterThanOrEqualTo(long value) throws IllegalArgumentException {
                setGreaterThanOrEqualTo(Long.valueOf(value));
            }

            public void setInValues(long[] values) throws IllegalArgumentException {
                setInValues(toLongList(values));
            }

            public void setNotInValues(long[] values) throws IllegalArgumentException {
                setNotInValues(toLongList(values));
            }

            /**
             * Uses the explicit includeNull argument with no bounds or values, which the long
             * setter accepts because includeNull is true.
             */
            public void setIsNull() throws IllegalArgumentException {
                ELTFdbMessageTableFilter.this.setNumericFieldFilter(getFieldId(), null, null, null, true);
                active = false;
            }

            /**
             * Every long is a valid filter value, so nothing is rejected here.
             */
            @Override
            protected void validateValue(Long value) throws IllegalArgumentException {
            }

            @Override
            protected void resetFilter() {
                if (active && numericFilters != null) {
                    numericFilters.remove(getFieldId());
                }
            }

            @Override
            protected void setFilter(Collection<Long> minValues, Collection<Long> maxValues, Collection<Long> values) {
                ELTFdbMessageTableFilter.this.setNumericFieldFilter(getFieldId(), toLongArray(minValues), toLongArray(maxValues),
                        toLongArray(values), false);
            }

            @Override
            protected Long getNegativeInfinity() {
                return longMinValue;
            }

            @Override
            protected Long getPositiveInfinity() {
                return longMaxValue;
            }

            /**
             * Unbounded long sides are listed as exact values as well as bounds, as traced in
             * applyIntervals above.
             */
            @Override
            protected boolean isInfinityIncludedInValues() {
                return true;
            }

            @Override
            protected String getFieldName() {
                return "numeric " + super.getFieldName();
            }

            private long[] toLongArray(Collection<Long> values) {
                if (values == null) {
                    return null;
                }
                long[] result = new long[values.size()];
                int i = 0;
                for (long value: values) {
                    result[i++] = value;
                }

                return result;
            }

            private List<Long> toLongList(final long[] values) {
                return values == null ? null : new AbstractList<Long>() {
                    @Override
                    public Long get(int index) {
                        return values[index];
                    }

                    @Override
                    public int size() {
                        return values.length;
                    }
                };
            }
        }

        /**
         * String values already match the generic setLessThan and related methods, so only the
         * array forms of the in and not-in setters need wrappers here. Example:
         * setNotInValues({"B", "D"}) writes minValues {null, "B", "D"}, maxValues {"B", "D", null}
         * and values null.
         */
        public class StringFilterBuilder extends FilterBuilderBase<String> {
            private boolean active = true;

            private StringFilterBuilder(int fieldId) {
                super(fieldId);
            }

            public void setInValues(String[] values) throws IllegalArgumentException {
                setInValues(toStringList(values));
            }

            public void setNotInValues(String[] values) throws IllegalArgumentException {
                setNotInValues(toStringList(values));
            }

            /**
             * A single null value makes the setter record includeNull true, and values becomes a
             * zero-length array.
             */
            public void setIsNull() throws IllegalArgumentException {
                ELTFdbMessageTableFilter.this.setStringFieldFilter(getFieldId(), new String[] { null });
                active = false;
            }

            /**
             * Writes its filter directly with ignoreCase true instead of going through intervals,
             * and then stops the builder removing that entry. It throws if the field already has
             * an entry, for example from an earlier constraint on this builder.
             */
            public void setEqualsIgnoreCase(String value) {
                ELTFdbMessageTableFilter.this.setStringFieldFilter(getFieldId(), null, null, new String[] { value }, true);
                active = false;
            }

            @Override
            protected void validateValue(String value) throws IllegalArgumentException {
                if (value == null) {
                    throw new IllegalArgumentException("filter value for the " + getFieldName() + " should not be null");
                }
            }

            @Override
            protected void resetFilter() {
                if (active && stringFilters != null) {
                    stringFilters.remove(getFieldId());
                }
            }

            @Override
            protected void setFilter(Collection<String> minValues, Collection<String> maxValues, Collection<String> values) {
                ELTFdbMessageTableFilter.this.setStringFieldFilter(getFieldId(), toStringArray(minValues), toStringArray(maxValues),
                        toStringArray(values));
            }

            /**
             * Null is the unbounded marker for strings, matching how StringFilter reads a null min
             * or max; it is not listed as an exact value because the setter would turn it into
             * includeNull.
             */
            @Override
            protected String getNegativeInfinity() {
                return null;
            }

            @Override
            protected String getPositiveInfinity() {
                return null;
            }

            @Override
            protected boolean isInfinityIncludedInValues() {
                return false;
            }

            @Override
            protected String getFieldName() {
                return "string " + super.getFieldName();
            }

            private String[] toStringArray(Collection<String> values) {
                return values == null ? null : values.toArray(new String[values.size()]);
            }

            private List<String> toStringList(String[] values) {
                return values == null ? null : ArrayUtilityFunctions.asList(values);
            }
        }

        /**
         * Common base so one map can hold both double and long ranges; getNumericDataType tells
         * them apart for getNumericFieldValuesType.
         */
        private abstract static class NumericRanges {
            public final Boolean includeNull;

            public abstract int getNumericDataType();

            public NumericRanges(boolean includeNull) {
                this.includeNull = includeNull;
            }
        }

        /**
         * Arrays are stored by reference from the setter, after NaN compaction when values held
         * NaN.
         */
        private static class DoubleNumericRanges extends NumericRanges {
            public final double[] minValues;
            public final double[] maxValues;
            // arbitrary array, not sorted
            public final double[] values;

            public DoubleNumericRanges(double[] minValues, double[] maxValues, double[] values, boolean includeNull) {
                super(includeNull);
                this.maxValues = maxValues;
                this.minValues = minValues;
                this.values = values;
            }

            @Override
            public int getNumericDataType() {
                return ELTFdbMessageTableFilter.NUMERIC_DATA_TYPE_DOUBLE;
            }
        }

        private static class LongNumericRanges extends NumericRanges {
            public final long[] minValues;
            public final long[] maxValues;
            // arbitrary array, not sorted
            public final long[] values;

            public LongNumericRanges(long[] minValues, long[] maxValues, long[] values, boolean includeNull) {
                super(includeNull);
                this.maxValues = maxValues;
                this.minValues = minValues;
                this.values = values;
            }

            @Override
            public int getNumericDataType() {
                return ELTFdbMessageTableFilter.NUMERIC_DATA_TYPE_LONG;
            }
        }

        /**
         * Holds one string field's filter exactly as setStringFieldFilter produced it; the getters
         * hand its arrays out directly.
         */
        private static class StringFilter {
            // if minValue[i] or maxValue[i] equals null, then it is considered
            // -infinity or infinity correspondingly
            // minValues.length == maxValues.length
            // values is an arbitrary array, not sorted
            public String[] minValues = null, maxValues = null;
            public String[] values = null;
            public Boolean includeNull = null;
            public Boolean ignoreCase;

            // minValues and maxValues can be null
            public StringFilter(String[] minValues, String[] maxValues, String[] values, boolean includeNull, boolean ignoreCase) {
                this.minValues = minValues;
                this.maxValues = maxValues;
                this.values = values;
                this.includeNull = new Boolean(includeNull);
                this.ignoreCase = new Boolean(ignoreCase);
            }
        }

        /**
         * Boxed once and returned by the builders' infinity getters, so applyIntervals can add
         * them to its lists without boxing again.
         */
        private static final Double doubleNegativeInfinity = Double.NEGATIVE_INFINITY;

        private static final Double doublePositiveInfinity = Double.POSITIVE_INFINITY;

        private static final Long longMinValue = Long.MIN_VALUE;

        private static final Long longMaxValue = Long.MAX_VALUE;

        /**
         * Immutable interval over a Comparable type. A null endpoint means that side is unbounded,
         * and throughout this code a closed flag is true only on a non-null endpoint.
         */
        static class Interval<T extends Comparable<T>> {
            private final T leftEndpoint;
            private final boolean leftClosed;
            private final T rightEndpoint;
            private final boolean rightClosed;

            public Interval(T leftEndpoint, boolean leftClosed, T rightEndpoint, boolean rightClosed) {
                super();
                // Rejects only intervals that are empty by inspection: (3, 3) and (5, 3] throw,
                // while [3, 3] is allowed as a single point.
                if (leftEndpoint != null && rightEndpoint != null && ((!leftClosed && !rightClosed && leftEndpoint.compareTo(rightEndpoint) >= 0) || leftEndpoint.compareTo(rightEndpoint) > 0)) {
                    throw new IllegalArgumentException("Interval is empty. Endpoints: left=" + leftEndpoint + ", right=" + rightEndpoint);
                }
                this.leftEndpoint = leftEndpoint;
                this.leftClosed = leftClosed;
                this.rightEndpoint = rightEndpoint;
                this.rightClosed = rightClosed;
            }

            public boolean isLeftClosed() {
                return leftClosed;
            }

            public boolean isRightClosed() {
                return rightClosed;
            }

            /**
             * Dereferences both endpoints when both flags are closed, which is safe only because
             * closed ends always carry a non-null endpoint here.
             */
            public boolean isDegenerate() {
                return rightClosed && leftClosed && (leftEndpoint.compareTo(rightEndpoint) == 0);
            }

            public boolean isUnbounded() {
                return leftEndpoint == null && rightEndpoint == null;
            }

            public boolean isLeftBounded() {
                return leftEndpoint != null;
            }

            public boolean isRightBounded() {
                return rightEndpoint != null;
            }

            public T getLeftEndpoint() {
                return leftEndpoint;
            }

            public T getRightEndpoint() {
                return rightEndpoint;
            }

            /**
             * Two intervals meet when each one's right end reaches the other's left end. Touching
             * ends count only if both are closed: [1, 3] and [3, 5] meet, while [1, 3) and [3, 5]
             * do not. A null endpoint always reaches.
             */
            public boolean intersects(Interval<T> interval) {
                return (rightEndpoint == null || interval.leftEndpoint == null ||
                        (rightClosed && interval.leftClosed && rightEndpoint.compareTo(interval.leftEndpoint) >= 0) ||
                        rightEndpoint.compareTo(interval.leftEndpoint) > 0) &&
                       (leftEndpoint == null || interval.rightEndpoint == null ||
                        (leftClosed && interval.rightClosed && leftEndpoint.compareTo(interval.rightEndpoint) <= 0) ||
                        leftEndpoint.compareTo(interval.rightEndpoint) < 0);
            }

            /**
             * Takes the tighter left end and the tighter right end, each together with its closed
             * flag; for example (5, +inf) with (-inf, 10] gives (5, 10].
             */
            public Interval<T> getIntersection(Interval<T> interval) {
                if (!intersects(interval)) {
                    return null;
                }
                final Interval<T> leftEndpoints = narrowerLeft(this, interval);
                final Interval<T> rightEndpoints = narrowerRight(this, interval);
                return new Interval<T>(leftEndpoints.leftEndpoint, leftEndpoints.leftClosed, rightEndpoints.rightEndpoint, rightEndpoints.rightClosed);
            }

            @Override
            public int hashCode() {
                final int prime = 31;
                int result = 1;
                result = prime * result + (leftClosed ? 1231 : 1237);
                result = prime * result + ((leftEndpoint == null) ? 0 : leftEndpoint.hashCode());
                result = prime * result + (rightClosed ? 1231 : 1237);
                result = prime * result + ((rightEndpoint == null) ? 0 : rightEndpoint.hashCode());
                return result;
            }

            /**
             * Compares endpoints with equals rather than compareTo, and two null endpoints on the
             * same side are equal.
             */
            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (!(obj instanceof Interval)) {
                    return false;
                }
                Interval<?> other = (Interval<?>) obj;
                if (leftClosed != other.leftClosed) {
                    return false;
                }
                if (leftEndpoint == null) {
                    if (other.leftEndpoint != null) {
                        return false;
                    }
                }
                else if (!leftEndpoint.equals(other.leftEndpoint)) {
                    return false;
                }
                if (rightClosed != other.rightClosed) {
                    return false;
                }
                if (rightEndpoint == null) {
                    if (other.rightEndpoint != null) {
                        return false;
                    }
                }
                else if (!rightEndpoint.equals(other.rightEndpoint)) {
                    return false;
                }
                return true;
            }

            /**
             * Example output: "(5, 10]", or "[3, +infty)" for an interval with no right bound.
             */
            @Override
            public String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append(leftClosed ? '[' : '(');
                if (leftEndpoint == null) {
                    sb.append("-infty");
                }
                else {
                    sb.append(leftEndpoint.toString());
                }
                sb.append(", ");
                if (rightEndpoint == null) {
                    sb.append("+infty");
                }
                else {
                    sb.append(rightEndpoint.toString());
                }
                sb.append(rightClosed ? ']' : ')');

                return sb.toString();
            }

            /**
             * Returns whichever interval supplies the later left end; a null endpoint counts as
             * minus infinity and always loses.
             */
            private static <T extends Comparable<T>> Interval<T> narrowerLeft(Interval<T> i1, Interval<T> i2) {
                if (i1.leftEndpoint == null) {
                    return i2;
                }
                if (i2.leftEndpoint == null) {
                    return i1;
                }
                int res = i1.leftEndpoint.compareTo(i2.leftEndpoint);
                if (res > 0) {
                    return i1;
                }
                if (res < 0) {
                    return i2;
                }
                // On equal endpoints the open end is narrower, so (3, ... beats [3, ...; when both
                // are open or both closed, either can be returned, and i1 is.
                if (!i1.leftClosed) {
                    return i1;
                }
                if (!i2.leftClosed) {
                    return i2;
                }
                return i1;
            }

            /**
             * Mirror of narrowerLeft: the earlier right end wins, a null endpoint counts as plus
             * infinity, and on a tie the open end wins.
             */
            private static <T extends Comparable<T>> Interval<T> narrowerRight(Interval<T> i1, Interval<T> i2) {
                if (i1.rightEndpoint == null) {
                    return i2;
                }
                if (i2.rightEndpoint == null) {
                    return i1;
                }
                int res = i1.rightEndpoint.compareTo(i2.rightEndpoint);
                if (res < 0) {
                    return i1;
                }
                if (res > 0) {
                    return i2;
                }
                if (!i1.rightClosed) {
                    return i1;
                }
                if (!i2.rightClosed) {
                    return i2;
                }
                return i1;
            }
        }
    }
