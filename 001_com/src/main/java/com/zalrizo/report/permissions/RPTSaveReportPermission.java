/*
 * Models the right to save reports to the server, restricted by one String parameter of
 * comma-separated report-name patterns. implies passes only when the base check of name and
 * actions holds and no requested pattern is like a held pattern. merging folds another same-named
 * permission into this one through mergeParameterValue. createEmptyParameterContainer describes
 * the single parameter that instances are built with.
 */
package com.zalrizo.report.permissions;

import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.security.permissions.IParameterContainer;
import com.zalrizo.security.permissions.ParameterContainer;
import com.zalrizo.util.UtilityFunctions;

import java.security.Permission;

/**
 * This permission allows user to save reports to server.
 * The permission has a single parameter, which contains patterns of the names of the reports for which permission should not be granted.
 */
public class RPTSaveReportPermission extends BasePermission {

	
	private static final long serialVersionUID = 1L;

	
	public static final String PERMISSION_ID = "SaveServerReport";

	
	public static final String NOT_ALLOW_SAVE_REPORTS_PARAM_ID = "notAllowSaveReports";

	
	public RPTSaveReportPermission(String name, String actions, IParameterContainer parameters) {
		super(name, actions, parameters);
	}

	
	@Override
	public boolean implies(Permission permission) {
		if(!super.implies(permission)) { // name and actions
			return false;
		}
		if(!(permission instanceof RPTSaveReportPermission)) {
			return false;
		}

		// The instanceof check above guards this cast, so a permission of another class is refused
		// before any parameter is read.
		RPTSaveReportPermission rptAllowSaveReports = (RPTSaveReportPermission) permission;
		
		String notAllowedNamesOfReportsThis = (String)this.getParameters().getParameterValue(NOT_ALLOW_SAVE_REPORTS_PARAM_ID);
		String notAllowedNamesOfReportsOther = (String)rptAllowSaveReports.getParameters().getParameterValue(NOT_ALLOW_SAVE_REPORTS_PARAM_ID);
		// A null list on either side skips the loop, so the result is true.
		if(notAllowedNamesOfReportsThis != null && notAllowedNamesOfReportsOther != null) {		
			String[] namesPatternsReportsThis = UtilityFunctions.getTokens(notAllowedNamesOfReportsThis, ",", true);
			String[] namesPatternsReportsOther = UtilityFunctions.getTokens(notAllowedNamesOfReportsOther, ",", true);
			// The outer loop walks the requested patterns and the inner loop this object's; for
			// example 3 requested and 1 held give 3 isStringLike calls unless one matches first.
			for(int i = 0; i < namesPatternsReportsOther.length; i++) {
				for(int j = 0; j < namesPatternsReportsThis.length; j++) {
					if(UtilityFunctions.isStringLike(namesPatternsReportsOther[i], namesPatternsReportsThis[j])) {
						return false;
					}
				}
			}
		}
		return true;
	}

	
	@Override
	public void merging(BasePermission permission) {
		if(this.equalsByName(permission)) {
			mergeParameterValue(permission, NOT_ALLOW_SAVE_REPORTS_PARAM_ID);
		}
	}

	
	/**
	 * Takes the parameter name as an argument, so the same steps can serve any String list
	 * parameter; merging passes only the save-reports one.
	 */
	private void mergeParameterValue(BasePermission permission, String parameterName) {
		String notAllowedNamesOfReports = (String)permission.getParameters().getParameterValue(parameterName);
		
		String notAllowedNamesOfReportsThis = (String)this.getParameters().getParameterValue(parameterName);
		// Both values must be non-null; otherwise this permission keeps its own value unchanged.
		if(notAllowedNamesOfReportsThis != null && notAllowedNamesOfReports != null) {				
			Object [] commonNotAllowedNames = (Object[])UtilityFunctions.findIntersectionOfArrays(
					UtilityFunctions.getTokens(notAllowedNamesOfReports, ",", true),
					UtilityFunctions.getTokens(notAllowedNamesOfReportsThis, ",", true));
			
			// The tokens returned by findIntersectionOfArrays replace this object's value, joined
			// with commas.
			this.parameters_.setParameterValue(parameterName, UtilityFunctions.arrayToString((String[])commonNotAllowedNames, ","));
		}
	}
	

	public static IParameterContainer createEmptyParameterContainer() {
		ParameterContainer parameters = new ParameterContainer();
		parameters.addParameter(NOT_ALLOW_SAVE_REPORTS_PARAM_ID, String.class);
		return parameters;
	}
}
