/*
 * Holds the settings for the breakdown element: the kinds each record is duplicated for, the name
 * of the field that receives the kind, and an optional metadata id.
 */
package com.zalrizo.report.tree.breakdown;

import com.zalrizo.report.RPTAbstractElementSpec;
import com.zalrizo.report.RPTElementStructureException;

/**
 * Specification for RPTBreakdownElement. It must have two 
 * elements: String[] breakdownKinds, which is used to prepare 
 * breakdown basing on original value of record field 
 * with name stored in String breakdownByFieldName.
 */
public class RPTBreakdownElementSpec extends RPTAbstractElementSpec {

	private static final long serialVersionUID = 2560032429735600936L;
	
	private String[] breakdownKinds;
	private String breakdownByFieldName;
	private Object metaDataId;

	/**
	 * The kinds array is stored as passed, not copied, so later changes to the caller's array show
	 * through.
	 */
	public RPTBreakdownElementSpec(String[] breakdownKinds,
			String breakdownByFieldName) {
		this.breakdownKinds = breakdownKinds;
		this.breakdownByFieldName = breakdownByFieldName;
		this.metaDataId = null;
	}
	
	public RPTBreakdownElementSpec(String[] breakdownKinds,
			String breakdownByFieldName, Object metaDataId) {
		this.breakdownKinds = breakdownKinds;
		this.breakdownByFieldName = breakdownByFieldName;
		this.metaDataId = metaDataId;
	}

	/**
	 * Copies the kinds array, so the source's kinds must not be null, while the name and the
	 * metadata id are shared.
	 */
	public RPTBreakdownElementSpec(RPTBreakdownElementSpec spec) {
		this.breakdownKinds = spec.getBreakdownKinds().clone();
		this.breakdownByFieldName = spec.getBreakdownByFieldName();
		this.metaDataId = spec.getMetaDataId();
	}

	public String getBreakdownByFieldName() {
		return breakdownByFieldName;
	}

	public String[] getBreakdownKinds() {
		return breakdownKinds;
	}
	
	public Object getMetaDataId() {
		return metaDataId;
	}
	
	public void setMetaDataId(Object metaDataId) {
		this.metaDataId = metaDataId;
	}

	/**
	 * Only the field name is checked, so null or empty kinds pass.
	 */
	public void checkStructure() throws RPTElementStructureException {
		if (breakdownByFieldName == null)
			throw new RPTElementStructureException(
						RPTElementStructureException.createElementIsNull("Breakdown by field name"));
	}
	
	public RPTBreakdownElementSpec clone() {
		RPTBreakdownElementSpec that = (RPTBreakdownElementSpec)super.clone();
		// The copy gets its own kinds array, so changing one spec's kinds leaves the other
		// unchanged.
		that.breakdownKinds = this.breakdownKinds.clone();
		return that;
	}
		
}
