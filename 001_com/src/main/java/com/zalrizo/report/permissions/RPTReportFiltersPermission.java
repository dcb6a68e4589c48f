package com.zalrizo.report.permissions;

import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.security.permissions.IParameterContainer;
import com.zalrizo.util.UtilityFunctions;

import java.security.Permission;

/**
 * This is informative permission. Shows which filters functions are NOT allowable for using in any report.
 * 
 * List of not allowed filters stored in parameters, separated by comma symbol.
 *
 */
public class RPTReportFiltersPermission extends BasePermission {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Name of parameter which value contains not allowed reports filters
	 */
	public static final String NOT_ALLOWED_FILTERS_PARAM_ID = "notAllowedReportFilters";
	
	/**
	 * Constructor
	 * @param name
	 * @param actions
	 * @param parameters
	 */
	public RPTReportFiltersPermission(String name, String actions, IParameterContainer parameters) {
		super(name, actions, parameters);
	}
	
	@Override
	public boolean implies(Permission permission) {
		// This permission only carries data, so it is read through getNotAllowedReportFilters.
		throw new UnsupportedOperationException("This permission provides only information about restrictions.");
	}
	
	
	/**
	 * This returns null when the parameter is unset, and an array of the comma-separated entries
	 * otherwise.
	 */
	public String[] getNotAllowedReportFilters() {
		String parameterValue = (String)getParameters().getParameterValue(NOT_ALLOWED_FILTERS_PARAM_ID);    	    		
		
		return (parameterValue != null) ? 
				UtilityFunctions.getTokens(parameterValue, ",", true) :
				null;
	}

	
	/**
	 * merge permissions in this object state
	 */
	@Override
	public void merging(BasePermission permission) {
		// Merging keeps only the filters both permissions forbid. For example, "x,y" merged with
		// "y" gives "y".
		if(this.equalsByName(permission)) {
			String notAllowedIdentifiersOfReports = (String)permission.getParameters().getParameterValue(NOT_ALLOWED_FILTERS_PARAM_ID);
			
			String notAllowedIdentifiersReportsThis = (String)this.getParameters().getParameterValue(NOT_ALLOWED_FILTERS_PARAM_ID);
			// If either side has no value, this permission is not changed.
			if(notAllowedIdentifiersReportsThis != null && notAllowedIdentifiersOfReports != null) {
				Object[] commonNotAllowedIdentifiers = (Object[])UtilityFunctions.findIntersectionOfArrays(
						UtilityFunctions.getTokens(notAllowedIdentifiersOfReports, ",", true),
						UtilityFunctions.getTokens(notAllowedIdentifiersReportsThis, ",", true));
				
				this.parameters_.setParameterValue(NOT_ALLOWED_FILTERS_PARAM_ID,
						UtilityFunctions.arrayToString((String[])commonNotAllowedIdentifiers, ","));
			}
		}
	}	
}
