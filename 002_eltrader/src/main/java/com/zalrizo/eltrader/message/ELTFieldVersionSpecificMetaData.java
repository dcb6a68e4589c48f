/*
 * Holds the per-version rules for one field: its tag with an ASCII copy, a representation tag and
 * mode, a validation style and a '|'-delimited string of allowed values. addValueInfo appends each
 * non-null key to that string, removeAllValueInfos empties it, and getArrayOfValues splits it back
 * into tokens.
 */
package com.zalrizo.eltrader.message;

import com.zalrizo.eltrader.util.ELTAsciiUtilityFunctions;
import com.zalrizo.util.AbstractFieldMetaData;
import com.zalrizo.util.UtilityFunctions;

public class ELTFieldVersionSpecificMetaData extends AbstractFieldMetaData {

    // '|'-separated list of the allowed values
    String validationInfo_;
    byte[] asciiTag_;

    ELTFieldVersionSpecificMetaData() {

    }

    public ELTFieldVersionSpecificMetaData(int tag, int representationTag,
            int representationTagMode, int validationStyle, String validationInfo, String name_) {
        super(tag, name_);
        setRepresentationTag(representationTag);
        setRepresentationTagMode(representationTagMode);
        validationInfo_ = validationInfo;
        validationStyle_ = validationStyle;
    }

    @Override
    public final void setTag(int t) {
        super.setTag(t);
        asciiTag_ = ELTAsciiUtilityFunctions.tagToAscii(t);

    }

    public final void setValidationInfo(String v) {
        validationInfo_ = v;
    }

    @Override
    public void addValueInfo(Object key, Object value) {
        super.addValueInfo(key, value);
        if (key != null) {
            if (null == validationInfo_ || 0 == validationInfo_.length()) {
                // The first key opens and closes the list, so keys "A" then "B" give "|A|" and
                // then "|A|B|".
                validationInfo_ = '|' + key.toString() + '|';
            } else {
                validationInfo_ = validationInfo_ + key.toString() + '|';
            }
        }
    }

    public void copyValues(AbstractFieldMetaData e) {
        super.copyValues(e);
        // The cast throws ClassCastException unless the source is also an
        // ELTFieldVersionSpecificMetaData.
        validationInfo_ = ((ELTFieldVersionSpecificMetaData) e).getValidationInfo();
        validationStyle_ = e.getValidationStyle();
    }

    @Override
    public void removeAllValueInfos() {
        super.removeAllValueInfos();
        validationInfo_ = "";
    }

    @Override
    public String[] getArrayOfValues() {
        return UtilityFunctions.getTokens(validationInfo_, "|", true);
    }

    public final String getValidationInfo() {
        return validationInfo_;
    }

    public final byte[] getAsciiTag() {
        return asciiTag_;
    }

}
