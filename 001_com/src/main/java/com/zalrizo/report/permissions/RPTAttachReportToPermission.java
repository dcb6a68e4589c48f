package com.zalrizo.report.permissions;

import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.security.permissions.IParameterContainer;
import com.zalrizo.security.permissions.ParameterContainer;
import com.zalrizo.util.UtilityFunctions;

import java.security.Permission;

/**
 * Permission used to restrict the report attachments to some view.
 * Permission has only one parameter that contains list of views permission to which shouldn't be granted.
 */
public class RPTAttachReportToPermission extends BasePermission {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Permission name.
	 */
	public static final String PERMISSION_ID = "AttachReportTo";
	

	/**
	 * Parameter of permission that contain list of views permission to which should not be granted.
	 * This parameter can contain "*" as a part of permission name to represent patterns diversity.
	 */
	public static final String NOT_ALLOW_ATTACH_REPORTS_PARAM_ID = "notAllowAttachReports";
	

	/**
	 * Constructor
	 * @param name
	 * @param actions
	 * @param parameters
	 */
	public RPTAttachReportToPermission(String name, String actions, IParameterContainer parameters) {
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
		if(!(permission instanceof RPTAttachReportToPermission)) {
			return false;
		}
		RPTAttachReportToPermission rptAllowSaveReports = (RPTAttachReportToPermission) permission;
		
		// A null value on either side skips the pattern check, so the result rests on name and
		// actions alone.
		String notAllowedIdentifiersReportsThis = (String)this.getParameters().getParameterValue(NOT_ALLOW_ATTACH_REPORTS_PARAM_ID);
		String notAllowedIdentifiersOfReportsOther = (String)rptAllowSaveReports.getParameters().getParameterValue(NOT_ALLOW_ATTACH_REPORTS_PARAM_ID);
		if(notAllowedIdentifiersReportsThis != null && notAllowedIdentifiersOfReportsOther != null) {	
			String[] namesPatternsReportsThis = UtilityFunctions.getTokens(notAllowedIdentifiersReportsThis, ",", true);
			String[] namesPatternsReportsOther = UtilityFunctions.getTokens(notAllowedIdentifiersOfReportsOther, ",", true);
			// Each listed view of the other permission is matched against each pattern of this
			// one. One match means this permission does not cover the other, even though both
			// forbid it.
			for(int i = 0; i < namesPatternsReportsOther.length; i++) {
				for(int j = 0; j < namesPatternsReportsThis.length; j++) {
					// The other's entry is the string being tested and this entry is the pattern,
					// so a "*" in the other's list is taken as literal text here.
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
		// Merging keeps only the views forbidden by both lists, so the merged permission is never
		// stricter than either input. For example, "a,b" merged with "b,c" gives "b".
		if(this.equalsByName(permission)) {
			String notAllowedIdentifiersOfReports = (String)permission.getParameters().getParameterValue(NOT_ALLOW_ATTACH_REPORTS_PARAM_ID);
			
			String notAllowedIdentifiersReportsThis = (String)this.getParameters().getParameterValue(NOT_ALLOW_ATTACH_REPORTS_PARAM_ID);
			// If either side has no value, this permission's value is left unchanged.
			if(notAllowedIdentifiersReportsThis != null && notAllowedIdentifiersOfReports != null) {
				Object[] commonNotAllowedIdentifiers = (Object[])UtilityFunctions.findIntersectionOfArrays(
						UtilityFunctions.getTokens(notAllowedIdentifiersOfReports, ",", true),
						UtilityFunctions.getTokens(notAllowedIdentifiersReportsThis, ",", true));
		
				this.parameters_.setParameterValue(NOT_ALLOW_ATTACH_REPORTS_PARAM_ID,
						UtilityFunctions.arrayToString((String[])commonNotAllowedIdentifiers, ","));
			}
		}
	}


	/**
	 * implements
	 */
	public static IParameterContainer createEmptyParameterContainer() {
		// This declares only the parameter's name and String type. The value stays unset, and a
		// null value skips the pattern check in implies.
		ParameterContainer parameters = new ParameterContainer();
		parameters.addParameter(NOT_ALLOW_ATTACH_REPORTS_PARAM_ID, String.class);
		return parameters;
	}
}
