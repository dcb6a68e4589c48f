/*
 * Defines a permission on report sources whose single String parameter holds comma-separated name
 * patterns that must not be granted. implies first defers to the base class check of name and
 * actions, then refuses when any requested pattern is like any pattern held here. merging combines
 * two same-named permissions by keeping the tokens that findIntersectionOfArrays returns for both
 * lists. createEmptyParameterContainer builds the one-parameter shape that instances are
 * constructed with.
 */
package com.zalrizo.report.permissions;

import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.security.permissions.IParameterContainer;
import com.zalrizo.security.permissions.ParameterContainer;
import com.zalrizo.util.UtilityFunctions;

import java.security.Permission;

/**
 * Permission gives ability to user who have it to use/remove sources of reports.
 *
 */
public class RPTModifyReportSourcesPermission extends BasePermission {
	
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Permission name
	 */
	public static final String PERMISSION_ID = "ModifyReportSources";
	
	/**
	 * Parameter of permission that contain patterns of names of sources for which permission shouldn't be granted.
	 */
	public static final String NOT_ALLOW_ATTACH_REPORTS_PARAM_ID = "notAllowReportList";
	

	/**
	 * Constructor
	 * @param name
	 * @param actions
	 * @param parameters
	 */
	public RPTModifyReportSourcesPermission(String name, String actions, IParameterContainer parameters) {
		super(name, actions, parameters);
	}
	

	/**
	 * implements
	 */
	@Override
	public boolean implies(Permission permission) {
		if(!super.implies(permission)) { // name and actions
			return false;
		}
		if(!(permission instanceof RPTModifyReportSourcesPermission)) {
			return false;
		}
		RPTModifyReportSourcesPermission rptAllowSaveReports = (RPTModifyReportSourcesPermission) permission;
		
		String notAllowedIdentifiersReportsThis = (String)this.getParameters().getParameterValue(NOT_ALLOW_ATTACH_REPORTS_PARAM_ID);
		String notAllowedIdentifiersOfReportsOther = (String)rptAllowSaveReports.getParameters().getParameterValue(NOT_ALLOW_ATTACH_REPORTS_PARAM_ID);
		// Both lists must be present for the pattern check; when either value is null, no tokens
		// are compared and the permission is implied once name and actions match.
		if(notAllowedIdentifiersReportsThis != null && notAllowedIdentifiersOfReportsOther != null) {	
			String[] namesPatternsReportsThis = UtilityFunctions.getTokens(notAllowedIdentifiersReportsThis, ",", true);
			String[] namesPatternsReportsOther = UtilityFunctions.getTokens(notAllowedIdentifiersOfReportsOther, ",", true);
			// Each requested token is tested against each held token, so 2 held patterns and 3
			// requested ones cost up to 6 isStringLike calls; the first match returns false.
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
	

	/**
	 * implements
	 */
	@Override
	public void merging(BasePermission permission) {
		// Merging only applies to a permission with the same name; otherwise this object is left
		// as it is.
		if(this.equalsByName(permission)) {
			String notAllowedIdentifiersOfReports = (String)permission.getParameters().getParameterValue(NOT_ALLOW_ATTACH_REPORTS_PARAM_ID);
			
			String notAllowedIdentifiersReportsThis = (String)this.getParameters().getParameterValue(NOT_ALLOW_ATTACH_REPORTS_PARAM_ID);
			// If either side has no value, this object keeps its current value rather than having
			// it replaced.
			if(notAllowedIdentifiersReportsThis != null && notAllowedIdentifiersOfReports != null) {
				Object[] commonNotAllowedIdentifiers = (Object[])UtilityFunctions.findIntersectionOfArrays(
						UtilityFunctions.getTokens(notAllowedIdentifiersOfReports, ",", true),
						UtilityFunctions.getTokens(notAllowedIdentifiersReportsThis, ",", true));
				
				// The combined tokens are joined back with commas and written straight into the
				// inherited parameters_ container, changing this object in place.
				this.parameters_.setParameterValue(NOT_ALLOW_ATTACH_REPORTS_PARAM_ID,
						UtilityFunctions.arrayToString((String[])commonNotAllowedIdentifiers, ","));
			}
		}
	}


	/**
	 * implements
	 */
	public static IParameterContainer createEmptyParameterContainer() {
		ParameterContainer parameters = new ParameterContainer();
		// Only the parameter's name and String type are registered here; no value is set.
		parameters.addParameter(NOT_ALLOW_ATTACH_REPORTS_PARAM_ID, String.class); 
		return parameters;
	}
}
