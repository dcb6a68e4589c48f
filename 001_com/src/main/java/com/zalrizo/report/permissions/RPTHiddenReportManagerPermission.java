package com.zalrizo.report.permissions;

import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.security.permissions.IParameterContainer;
import com.zalrizo.util.UtilityFunctions;

import java.security.Permission;

/**
 * Permission used to restrict list of "managers" of reports.
 * Permission has only one parameter that contains list of not allowed "managers" in patterns form, "*" can be used
 * to represent information that all names can be not allowed.
 * 
 */
public class RPTHiddenReportManagerPermission extends BasePermission {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Single parameter of this permission. Its value represents list of names of not allowed "managers".   
	 */
	public static final String HIDDEN_MANAGERS_PARAM_ID = "hiddenManagers";

	
	/**
	 * Constructor
	 * @param name
	 * @param actions
	 * @param parameters
	 */
	public RPTHiddenReportManagerPermission(String name, String actions, IParameterContainer parameters) {
		super(name, actions, parameters);
	}
	
	@Override
	public boolean implies(Permission permission) {
		// This permission only carries data, so it is read through getHiddenReportManagers rather
		// than checked.
		throw new UnsupportedOperationException("This permission provides only information about restrictions.");
	}
	
	
	/**
	 * This returns null, not an empty array, when the parameter is unset. Callers have to tell
	 * null apart from an empty list.
	 */
	public String[] getHiddenReportManagers() {
		String parameterValue = (String)getParameters().getParameterValue(HIDDEN_MANAGERS_PARAM_ID);    	    		
		
		return (parameterValue != null) ? 
				UtilityFunctions.getTokens(parameterValue, ",", true) :
				null;
	}

	
	/**
	 * merge permissions in this object state
	 */
	@Override
	public void merging(BasePermission permission) {
		// Merging keeps only the managers hidden by both permissions. For example, "m1,m2" merged
		// with "m2,m3" gives "m2".
		if(this.equalsByName(permission)) {
			String notAllowedIdentifiersOfReports = (String)permission.getParameters().getParameterValue(HIDDEN_MANAGERS_PARAM_ID);
			
			String notAllowedIdentifiersReportsThis = (String)this.getParameters().getParameterValue(HIDDEN_MANAGERS_PARAM_ID);
			// If either side has no value, the current list is left as it is.
			if(notAllowedIdentifiersReportsThis != null && notAllowedIdentifiersOfReports != null) {
				Object[] commonNotAllowedIdentifiers = (Object[])UtilityFunctions.findIntersectionOfArrays(
						UtilityFunctions.getTokens(notAllowedIdentifiersOfReports, ",", true),
						UtilityFunctions.getTokens(notAllowedIdentifiersReportsThis, ",", true));
				
				this.parameters_.setParameterValue(HIDDEN_MANAGERS_PARAM_ID,
						UtilityFunctions.arrayToString((String[])commonNotAllowedIdentifiers, ","));
			}
		}
	}	
}
