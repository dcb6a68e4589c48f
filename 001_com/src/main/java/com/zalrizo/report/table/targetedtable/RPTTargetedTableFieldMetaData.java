/*
 * Metadata for targeted table fields. It holds the source record field id, whether empty source
 * values may overwrite the table value, whether the source index is cached, and the targeting
 * source dependencies. Dependencies are given as one ';'-separated string and are parsed into
 * objects by initialize, before the base metadata is initialised.
 */
package com.zalrizo.report.table.targetedtable;

import com.zalrizo.report.table.fields.RPTTableFieldMetaData;
import com.zalrizo.report.targeting.IRPTTargetedFieldMetaData;
import com.zalrizo.report.targeting.RPTTargetingEventSourceDependency;
import com.zalrizo.util.UtilityFunctions;

public class RPTTargetedTableFieldMetaData 	extends RPTTableFieldMetaData implements IRPTTargetedFieldMetaData {
	
	public RPTTargetedTableFieldMetaData() {
	}
	
	public RPTTargetedTableFieldMetaData(Object inputValue) {
		super(inputValue);
	}
	
	@Override
	public void initialize() throws Exception {		
		initializeDependencies();
		super.initialize();
	}

	protected void initializeDependencies() {
    	// Each token becomes one dependency through fromString, so a string with two tokens yields
    	// two dependencies.
    	String[] s = UtilityFunctions.getTokens( dependenciesString_ , ";" , true );
    	dependencies_ = new RPTTargetingEventSourceDependency[ s.length ];
    	for (int i=0;i<s.length;i++) {
    		dependencies_[i] = RPTTargetingEventSourceDependency.fromString( s[i] );
    	}
	}

	public void setTargetingSourcesDependencies(String targetingSourcesDependenciesString) {
		dependenciesString_ = targetingSourcesDependenciesString;
	}

	public RPTTargetingEventSourceDependency[] getTargetingSourceDependencies() {
		return dependencies_;
	}

	public void setAllowToOverrideWithEmptyValue(String override) {
        // Boolean.parseBoolean gives true only for "true" in any letter case; null or any other
        // text gives false, even though the field's default is true.
        allowToOverrideWithEmptyValue_ = Boolean.parseBoolean(override);
    }

	public void setAllowToOverrideWithEmptyValue(boolean override) {
        allowToOverrideWithEmptyValue_ = override;
	}	
	
	public boolean isAllowToOverrideWithEmptyValue() {
		return allowToOverrideWithEmptyValue_;
	}
    
	public Object getRecordFieldId() {
		return recordFieldId_;
	}

	public void setRecordFieldId(String recordFieldId) {
		recordFieldId_ = recordFieldId;
	}
	
	public boolean isCacheRecordFieldIndex() {
		return cacheRecordFieldIndex;
	}

	public void setCacheRecordFieldIndex(String cacheRecordFieldIndex) {
		setCacheRecordFieldIndex(Boolean.parseBoolean(cacheRecordFieldIndex));
	}

	public void setCacheRecordFieldIndex(boolean cacheRecordFieldIndex) {
		this.cacheRecordFieldIndex = cacheRecordFieldIndex;
	}

	public String getTargetingSourcesDependencies() {
		// Returns the raw string if one was set. Otherwise it joins the parsed dependencies'
		// asString forms with ';' and no trailing separator, so two dependencies give "x;y". It
		// returns null if neither exists.
		if (dependenciesString_!=null)
			return dependenciesString_;
		else if (dependencies_ != null) {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < dependencies_.length; i++) {
				RPTTargetingEventSourceDependency d = dependencies_[i];
				b.append( d.asString() );
				if (i!=dependencies_.length-1) {
					b.append(';');
				}
			}
			return b.toString();
		}
		else
			return null;
	}

    /**
     * Default true: an empty source value overwrites the table value unless this is set to false.
     */
    protected boolean allowToOverrideWithEmptyValue_ = true;
    protected String recordFieldId_;

    // targeting fields
    protected String dependenciesString_;
    protected RPTTargetingEventSourceDependency[] dependencies_;

	/**
	 * Off by default, so RPTTargetedTableField looks up the source index for each record.
	 */
	private boolean cacheRecordFieldIndex = false;
	
}
