package com.zalrizo.report.permissions;

import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.security.permissions.IParameterContainer;
import com.zalrizo.util.UtilityFunctions;

import java.security.Permission;

/**
 * The permission displays the list of filter names that cannot be used in the report for which the permission is owned. 
 * The filters list is stored in the parameters. 
 * The parameter filters contains a list of filter names. Patterns are not supported.
 * The permission does not support comparisons, such as "implies".
 */
public class RPTNotAllowedReportFiltersPermission extends BasePermission {
	
	private static final long serialVersionUID = 1L;
	
	public static final String NOT_ALLOWED_FILTERS_PARAM_ID = "filters";

	
	public RPTNotAllowedReportFiltersPermission(String name, String actions, IParameterContainer parameters) {
		super(name, actions, parameters);
	}
	
	
	@Override
	public boolean implies(Permission permission) {
		// This permission only carries data, so it is read through getNotAllowedReportFilters.
		throw new UnsupportedOperationException("This permission provides only information about restrictions.");
	}
	
	
	/**
	 * This returns null when the parameter is unset. Entries are taken as exact names, and no
	 * pattern matching is applied here.
	 */
	public String[] getNotAllowedReportFilters() {
		String parameterValue = (String)getParameters().getParameterValue(NOT_ALLOWED_FILTERS_PARAM_ID);    	    		
		
		return (parameterValue != null) ? UtilityFunctions.getTokens(parameterValue, ",", true) : null;
	}
	
	
	@Override
	public void merging(BasePermission permission) {
		// Merging keeps only the filters both permissions forbid. For example, "f1,f2" merged with
		// "f2,f3" gives "f2".
		if(this.equalsByName(permission)) {
			String notAllowedValues = (String)permission.getParameters().getParameterValue(NOT_ALLOWED_FILTERS_PARAM_ID);
			
			String notAllowedValuesThis = (String)this.getParameters().getParameterValue(NOT_ALLOWED_FILTERS_PARAM_ID);
			// If either value is null, this permission's value stays as it is.
			if(notAllowedValues != null && notAllowedValuesThis != null) {
				Object[] commonVal = (Object[])UtilityFunctions.findIntersectionOfArrays(
						UtilityFunctions.getTokens(notAllowedValues, ",", true),
						UtilityFunctions.getTokens(notAllowedValuesThis, ",", true));

				this.parameters_.setParameterValue(NOT_ALLOWED_FILTERS_PARAM_ID, UtilityFunctions.arrayToString((String[])commonVal, ","));
			}
		}
	}
}
