/*
 * Converts group filters of one class to strings and back; the type string names which filter kind
 * this converter handles.
 */
package com.zalrizo.report.tree;

public interface IRPTGroupFilterConverter {

	public Class<? extends IRPTGroupFilter> getGroupFilterClass();
	
	/**
	 * Returns unique string equivalent for this filter type.
	 */
	public String getGroupFilterTypeString();
    
	public String convertFilterToString(IRPTGroupFilter groupFilter) throws RPTGroupFilterConversionException;
	
	public IRPTGroupFilter convertStringToFilter(String filterString) throws RPTGroupFilterConversionException;
	
}
