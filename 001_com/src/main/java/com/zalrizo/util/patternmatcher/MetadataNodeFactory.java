/*
 * Picks, for each position in a pattern, which kind of state-machine node to build, using field
 * metadata analysed once in the constructor. The constructor records per position whether the
 * field type is held as an int or a char. For such fields that are limited to allowed values, it
 * also records whether those values are dense enough to index an array. createNode reads that
 * record and returns an array node for dense ranges, an int-map node for other int-like fields,
 * and a hash-map node for everything else.
 */
package com.zalrizo.util.patternmatcher;

import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.value.Value;

public class MetadataNodeFactory<I, V> 
        implements IFSMNodeFactory<I, V> {
    
    public MetadataNodeFactory(IFieldsMetaData metadata, Object[] fields) {
        // Field ids are resolved to metadata before delegating, and a single unknown id fails the
        // whole construction with a NullPointerException.
        this(resolveFieldMetaData(metadata, fields));
    }
    
    public MetadataNodeFactory(IFieldMetaData[] fieldsMetaData) {
        patternItemDescriptors_ = new PatternItemDescriptor[fieldsMetaData.length];
        for (int i = 0; i < fieldsMetaData.length; i++) {
            patternItemDescriptors_[i] = new PatternItemDescriptor();
            int type = fieldsMetaData[i].getType();
            // Char-represented types count as int-like, so they can also get array or int-map
            // nodes.
            patternItemDescriptors_[i].isIntType_ =  Value.isTypeRepresentedAsInt(type) || Value.isTypeRepresentedAsChar(type);
            if (patternItemDescriptors_[i].isIntType_ && fieldsMetaData[i].hasOnlyAllowedValues()) {
                int counter = 0;
                int min = Integer.MAX_VALUE;
                int max = Integer.MIN_VALUE;
                for (Object value : fieldsMetaData[i].getValueArray()) {
                    counter++;
                    
                    // Each allowed value is parsed from its string form as the field's type and
                    // then truncated to int; duplicates are counted too.
                    int intValue = (int) Value.convertStringValueToNumeric(value.toString(), type, null);
                    if (intValue > max) max = intValue;
                    if (intValue < min) min = intValue;
                }

                // An array is chosen only when the span is below twice the value count. For
                // example, 5 values from 10 to 18 give a span of 8, which is less than 10, so the
                // array is used; values 0 and 100 give 100, which is not less than 4. With no
                // allowed values the subtraction wraps to 1, which is not below 0, so no array is
                // used.
                if ((max - min) < 2*counter) {
                    patternItemDescriptors_[i].canUseArray_ = true;
                    patternItemDescriptors_[i].minValue_ = min;
                    patternItemDescriptors_[i].maxValue_ = max;
                }
            }
        }
    }

    /**
     * patternItemNumber indexes descriptors in constructor metadata order, and a number outside
     * that range throws ArrayIndexOutOfBoundsException.
     */
    public IFSMNode<I, V> createNode(int patternItemNumber, Object patternItemId) {
       return patternItemDescriptors_[patternItemNumber].canUseArray_ ?
               (IFSMNode<I, V>)(new FSMArrayNode<I, V>(patternItemDescriptors_[patternItemNumber].minValue_, patternItemDescriptors_[patternItemNumber].maxValue_, patternItemId)) :
               (IFSMNode<I, V>)(patternItemDescriptors_[patternItemNumber].isIntType_? 
                    new FSMIntMapNode<I, V>(patternItemId) : new FSMHashMapNode<I, V>(patternItemId));
    }
    

    protected PatternItemDescriptor patternItemDescriptors_[];
    
    
    /**
     * The result keeps the order of fields, and that order is what createNode's patternItemNumber
     * refers to.
     */
    private static IFieldMetaData[] resolveFieldMetaData(IFieldsMetaData metadata, Object[] fields) {
        IFieldMetaData[] resolved = new IFieldMetaData[fields.length];
        for (int i = 0; i < fields.length; i++) {
            IFieldMetaData fieldMetaData = metadata.getFieldMetaDataById(fields[i]);
            if (fieldMetaData == null) {
                throw new NullPointerException("Metadata for field " + fields[i] + " is not found");
            }
            resolved[i] = fieldMetaData;
        }
        return resolved;
    }
    
    /**
     * Holds the constructor's analysis for one position; min and max are set only when
     * canUseArray_ is true.
     */
    protected static class PatternItemDescriptor {
        protected boolean isIntType_;
        protected boolean canUseArray_;
        protected int minValue_;
        protected int maxValue_;
    }

}
