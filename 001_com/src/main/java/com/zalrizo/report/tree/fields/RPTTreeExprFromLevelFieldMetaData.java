/*
 * Metadata for a tree expression field that works from one or more designated grouping levels. The
 * levels arrive as one comma-separated string. Setting that string also splits it into an array,
 * which the field classes use for membership tests. checkStructure requires the raw string, and
 * equals compares both the string and the array. The metadata also carries an optional summation
 * type, wrapped in a provider when set, and an integer precision parsed from text.
 */
package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTMetaDataException;
import com.zalrizo.util.UtilityFunctions;

public class RPTTreeExprFromLevelFieldMetaData extends RPTTreeExprFieldMetaData implements IRPTTreeSummationFieldMetaData {
    protected String grouperIdentifierOfDesignatedLevel_;
    protected String[] grouperIdentifierOfDesignatedLevels_;
	/**
	 * Stays -1 until setPrecision is called.
	 */
	private int precision = -1; 
    /** 
     * @deprecated This method is deprecated. Use {@link #getGrouperIdentifiersOfDesignatedLevel()} instead.
     */
    @Deprecated
    public String getGrouperIdentifierOfDesignatedLevel() {
        return grouperIdentifierOfDesignatedLevel_;
    }

    private SummationTypeProvider summationTypeProvider;

    public void setSummationType(String summationType) {
        this.summationTypeProvider =
                new SummationTypeProvider(summationType);
    }

    public SummationType getSummationType(Object obj) {
        // Returns null when setSummationType was never called, so callers must handle a missing
        // type.
        return this.summationTypeProvider != null ?
                summationTypeProvider.getSummationType(obj) : null;
    }
    
    public void setPrecision(String precision) {
		// Integer.parseInt throws NumberFormatException for null or non-numeric text: "2" gives 2
		// but "2.0" fails.
		this.precision   = Integer.parseInt(precision);
	}
	
	public int getPrecision() {		
		return this.precision;
	}

    public String[] getGrouperIdentifiersOfDesignatedLevel() {
        return grouperIdentifierOfDesignatedLevels_;
    }

    public void setGrouperIdentifierOfDesignatedLevel(String grouperIdentifier) {
        grouperIdentifierOfDesignatedLevel_ = grouperIdentifier;
        // Both fields are set together here; membership checks read the array, so assigning the
        // string field alone would leave them out of step.
        grouperIdentifierOfDesignatedLevels_ = UtilityFunctions.getTokens(grouperIdentifierOfDesignatedLevel_, ",", true);
    }

    public void checkStructure() throws RPTMetaDataException {
        super.checkStructure();

        // Only a null string fails; the split array is not checked on its own.
        if (grouperIdentifierOfDesignatedLevel_ == null) {
            throw RPTMetaDataException.createAttributeIsMissing("grouperIdentifierOfDesignatedLevel", getIdentifier());
        }
    }

    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }

        if (!(obj instanceof RPTTreeExprFromLevelFieldMetaData)) {
            return false;
        }

        RPTTreeExprFromLevelFieldMetaData other = (RPTTreeExprFromLevelFieldMetaData) obj;
        return UtilityFunctions.eq(grouperIdentifierOfDesignatedLevel_, other.grouperIdentifierOfDesignatedLevel_) &&
                UtilityFunctions.propertiesEqual(grouperIdentifierOfDesignatedLevels_, other.grouperIdentifierOfDesignatedLevels_);
    }
}
