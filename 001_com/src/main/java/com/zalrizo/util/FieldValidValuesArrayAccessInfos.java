package com.zalrizo.util;

import com.zalrizo.collections.map.Int2IntMap;
import com.zalrizo.collections.map.Object2IntMap;
import com.zalrizo.report.fields.aon.RPTAoNConstants;
import com.zalrizo.util.map.DoubleToObjectHashMap;
import com.zalrizo.util.map.LongToIntHashMap;
import com.zalrizo.util.value.Value;

import javax.annotation.Nonnull;

/**
 * Implementations of {@link IFieldValidValuesArrayAccessInfo} interface.
 */
class FieldValidValuesArrayAccessInfos
{

    /**
     * Holds cached value representation.
     */
    static abstract class AbstractArrayAccessInfo implements IFieldValidValuesArrayAccessInfo
    {
        /**
         * Every accessor here fails by default, so a subclass overrides only the string pair or
         * the numeric pair that fits its value kind, and calling the other kind fails at once.
         */
        @Override
        public int getNumericValueArrayIndex(double value) {
            throw new UnsupportedOperationException("Numeric values are not supported");        // NOI18N
        }

        @Override
        public double getNumericValue(int index) {
            throw new UnsupportedOperationException("Numeric values are not supported");        // NOI18N
        }

        @Override
        public int getStringValueArrayIndex(String value) {
            throw new UnsupportedOperationException("String values are not supported");        // NOI18N
        }

        @Override
        public String getStringValue(int index) {
            throw new UnsupportedOperationException("String values are not supported");        // NOI18N
        }
    }

    /**
     * Holds cached value representation when valid values set represents string values.
     */
    final static class StringValidValuesArrayAccessInfo extends AbstractArrayAccessInfo
    {
        /**
         * Map between values and their mapping to array indices.
         */
        @Nonnull
        final Object2IntMap<String> valueToIndexMap_;

        /**
         * Valid values of the field, followed by the default value and a trailing <tt>null</tt>.
         */
        @Nonnull
        final String[] values_;

        /**
         * Constructor - creates cache for passed valid field values.
         * 
         * @param objects
         *        array of valid values.
         * @param defaultValue
         *        default value stored after the valid values.
         */
        StringValidValuesArrayAccessInfo(@Nonnull Object[] objects, String defaultValue) {
            // Layout is the valid values at 0..length-1, the default value at length, and null at
            // length+1, which makes the array two slots longer than the input.
            int length = objects.length;
            valueToIndexMap_ = new Object2IntMap<>(length + 2);
            values_ = new String[length + 2];
            for (int i = 0; i < length; i++) {
                // Each element is turned into its text with toString, so a null element throws
                // here, and two elements with the same text leave the map holding the later index.
                String text = objects[i].toString();
                values_[i] = text;
                valueToIndexMap_.put(text, i);
            }
            //
            // Add default value
            values_[length] = defaultValue;
            // If the default value equals one of the valid values, the map entry is moved to the
            // default slot, so that value now resolves to index length.
            valueToIndexMap_.put(defaultValue, length);
            // Last value is null
            values_[length + 1] = null;
        }

        @Override
        public final int getArraySize() {
            return values_.length;
        }

        @Override
        public final int getStringValueArrayIndex(String value) {
            // Any value not in the map, null included if the map does not hold it, resolves to the
            // last slot, whose stored value is null.
            int entry = valueToIndexMap_.getEntry(value);
            //
            // Values are memorized in the map and in the array
            return entry >= 0 ? valueToIndexMap_.getValue(entry) : values_.length - 1;
        }

        @Override
        public final String getStringValue(int index) {
            // No bounds clamp is applied, so an index outside 0..length+1 throws.
            return values_[index];
        }

    }

    /**
     * Array access info for integer range numeric field.
     */
    final static class IntRangeValidValuesArrayAccessInfo extends AbstractArrayAccessInfo {

        /**
         * Minimal int value.
         */
        private final int minValue;
        /**
         * Maximum int value.
         */
        private final int maxValue;
        /**
         * Size of information array.
         */
        private final int arraySize;

        /**
         * Constructor - create array access info.
         * 
         * @param minValue
         *        min field value.
         * @param maxValue
         *        max field value.
         */
        IntRangeValidValuesArrayAccessInfo(int minValue, int maxValue) {
            this.minValue = minValue;
            this.maxValue = maxValue;

            // The two extra slots hold the multi value and NaN. For example, min 5 and max 9 gives
            // 5 range slots plus 2, so the size is 7.
            arraySize = this.maxValue - this.minValue + 1 + 2;
        }

        @Override
        public final int getArraySize() {
            return this.arraySize;
        }

        @Override
        public final int getNumericValueArrayIndex(double value) {
            // The cast truncates toward zero, so 6.7 with min 5 maps to offset 1. NaN is kept out of
            // the range, and a value beyond the int range saturates before the offset is subtracted.
            int offset = (int)value - this.minValue;
            int index;
            // Range values take indices 0..arraySize-3, the multi value takes arraySize-2, and
            // anything else takes the last slot.
            if (!Double.isNaN(value) && offset >= 0 && offset < this.arraySize - 2) {
                index = offset;
            } else if (Double.compare(RPTAoNConstants.getMultiNumericValue(), value) == 0) {
                index = this.arraySize - 2;
            } else {
                index = this.arraySize - 1;
            }
            return index;
        }

        @Override
        public final double getNumericValue(int index) {
            // This is the inverse of the index lookup. Any index at or past the last slot yields
            // NaN instead of throwing.
            return index < this.arraySize - 2 ? index + this.minValue
                    : index == this.arraySize - 2 ? RPTAoNConstants.getMultiNumericValue() : Double.NaN;
        }
    }

    /**
     * Array access info for boolean field.
     */
    final static class BooleanValidValuesArrayAccessInfo extends AbstractArrayAccessInfo {

        /**
         * Array with possible values.
         */
        final double[] values_;

        /**
         * Default constructor - create array access info for boolean field.
         */
        BooleanValidValuesArrayAccessInfo() {
            // The slot order is yes, no, multi value, NaN, and it must match the indices returned
            // by getNumericValueArrayIndex.
            this.values_ = new double[4];
            this.values_[0] = Value.YES;
            this.values_[1] = Value.NO;
            this.values_[2] = RPTAoNConstants.getMultiNumericValue();
            this.values_[3] = Double.NaN;
        }

        @Override
        public final int getArraySize() {
            return this.values_.length;
        }

        @Override
        public final int getNumericValueArrayIndex(double value) {
            // The value is compared as a char, so fractional parts are dropped and a multi value
            // that is not a whole char code cannot match index 2.
            char c = (char)(int) value;
            return c == Value.YES ? 0 : c == Value.NO ? 1 : c == RPTAoNConstants.getMultiNumericValue() ? 2 : 3;
        }

        @Override
        public final double getNumericValue(int index) {
            // Indices past the end are clamped to the NaN slot. A negative index still throws.
            return this.values_[index >= this.values_.length ? this.values_.length - 1 : index];
        }
    }

    /**
     * Holds cached value representation for int values.
     */
    final static class IntValidValuesArrayAccessInfo extends AbstractArrayAccessInfo
    {

        /**
         * Map between values and their mapping to array indices.
         */
        private final Int2IntMap valueToIndexMap;

        /**
         * Valid actual values of the field. Note, the last 2 values in this array are the multi value and
         * {@link Double#NaN}.
         */
        private final double[] values;

        /**
         * Constructor - creates cache for passed valid field values.
         * 
         * @param actValues
         *        array of valid values.
         */
        IntValidValuesArrayAccessInfo(double[] actValues) {
            // Layout is the actual values first, then the multi value at length-2 and NaN at
            // length-1.
            this.values = new double[actValues.length + 2];
            this.valueToIndexMap = new Int2IntMap(values.length);
            System.arraycopy(actValues, 0, values, 0, actValues.length);
            //
            // Add multi value and NaN
            values[values.length - 2] = RPTAoNConstants.getMultiNumericValue();
            values[values.length - 1] = Double.NaN;
            //
            // Init lookup map
            for (int i = 0; i < actValues.length; i++) {
                // Keys are truncated to int, so values that share an integer part collide and the
                // later index wins.
                valueToIndexMap.put((int)actValues[i], i);
            }
        }

        @Override
        public final int getArraySize() {
            return this.values.length;
        }

        @Override
        public final int getNumericValueArrayIndex(double value) {
            // The lookup truncates the same way as the keys were built, so 3.9 finds the entry
            // stored for 3.
            int entry = Double.isNaN(value) ? -1 : this.valueToIndexMap.getEntry((int)value);
            //
            // Values are memorized in the map and in the array
            return entry >= 0 ? this.valueToIndexMap.getValue(entry)
                    : Double.compare(value, RPTAoNConstants.getMultiNumericValue()) == 0 ? this.values.length - 2
                            : this.values.length - 1;
        }

        @Override
        public final double getNumericValue(int index) {
            return this.values[index];
        }

    }

    /**
     * Holds cached value representation for long values.
     */
    final static class LongValidValuesArrayAccessInfo extends AbstractArrayAccessInfo
    {

        /**
         * Map between values and their mapping to array indices.
         */
        private final LongToIntHashMap valueToIndexMap;

        /**
         * Valid actual values of the field. Note, the last 2 values in this array are the multi value and
         * {@link Double#NaN}.
         */
        private final double[] values;

        /**
         * Constructor - creates cache for passed valid field values.
         * 
         * @param actValues
         *        array of valid values.
         */
        LongValidValuesArrayAccessInfo(double[] actValues) {
            // Same layout as the int variant: actual values, then the multi value, then NaN.
            this.values = new double[actValues.length + 2];
            this.valueToIndexMap = new LongToIntHashMap(values.length);
            System.arraycopy(actValues, 0, values, 0, actValues.length);
            //
            // Add multi value and NaN
            values[values.length - 2] = RPTAoNConstants.getMultiNumericValue();
            values[values.length - 1] = Double.NaN;
            //
            // Init lookup map
            for (int i = 0; i < actValues.length; i++) {
                // Keys are truncated to long, so values that differ only in their fraction collide
                // and the later index wins.
                this.valueToIndexMap.put((long)actValues[i], i);
            }
        }

        @Override
        public final int getArraySize() {
            return this.values.length;
        }

        @Override
        public final int getNumericValueArrayIndex(double value) {
            // A negative result means not found.
            int index = Double.isNaN(value) ? -1 : this.valueToIndexMap.get((long)value);
            return index >= 0 ? index
                    : Double.compare(value, RPTAoNConstants.getMultiNumericValue()) == 0 ? this.values.length - 2
                            : this.values.length - 1;
        }

        @Override
        public final double getNumericValue(int index) {
            return this.values[index];
        }

    }

    /**
     * Holds cached value representation for double values.
     */
    final static class DoubleValidValuesArrayAccessInfo extends AbstractArrayAccessInfo
    {

        /**
         * Map between values and their mapping to array indices.
         */
        private final DoubleToObjectHashMap valueToIndexMap;

        /**
         * Valid actual values of the field. Note, the last 2 values in this array are the multi value and
         * {@link Double#NaN}.
         */
        private final double[] values;

        /**
         * Constructor - creates cache for passed valid field values.
         * 
         * @param actValues
         *        array of valid values.
         */
        DoubleValidValuesArrayAccessInfo(double[] actValues) {
            // Same layout: actual values, then the multi value, then NaN.
            this.values = new double[actValues.length + 2];
            this.valueToIndexMap = new DoubleToObjectHashMap(this.values.length);
            System.arraycopy(actValues, 0, this.values, 0, actValues.length);
            //
            // Add multi value and NaN
            this.values[this.values.length - 2] = RPTAoNConstants.getMultiNumericValue();
            this.values[this.values.length - 1] = Double.NaN;
            //
            // Init lookup map
            for (int i = 0; i < actValues.length; i++) {
                // Keys are the exact doubles, so no truncation applies here, unlike the int and
                // long variants.
                this.valueToIndexMap.put(actValues[i], new Integer(i));
            }
        }

        @Override
        public final int getArraySize() {
            return this.values.length;
        }

        @Override
        public final int getNumericValueArrayIndex(double value) {
            // An exact match is required. Any value not found that is not the multi value goes to
            // the NaN slot.
            Integer index = (Integer)this.valueToIndexMap.get(value);
            return index != null ? index.intValue()
                    : Double.compare(value, RPTAoNConstants.getMultiNumericValue()) == 0 ? this.values.length - 2
                            : this.values.length - 1;
        }

        @Override
        public final double getNumericValue(int index) {
            return this.values[index];
        }
    }
}
