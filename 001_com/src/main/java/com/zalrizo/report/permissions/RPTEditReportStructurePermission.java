package com.zalrizo.report.permissions;

import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.security.permissions.IParameterContainer;
import com.zalrizo.security.permissions.ParameterContainer;
import com.zalrizo.util.UtilityFunctions;

import java.security.Permission;

/**
 * Permission used to restrict the report modification structure.
 * Permission has only one parameter that contains list of reports permission for which shouldn't be granted.
 *
 */
public class RPTEditReportStructurePermission extends BasePermission {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Permission name.
	 */
	public static final String PERMISSION_ID = "EditReportStructure";
	
	
	/**
	 * Parameter of permission that contain list of reports permission for which shouldn't be granted. 
	 * This parameter can contain "*" as a part of permission name to represent patterns diversity.
	 */
	public static final String NOT_ALLOW_EDIT_REPORTS_PARAM_ID = "notAllowEditReports";
	

	/**
	 * Constructor
	 * @param name
	 * @param actions
	 * @param parameters
	 */
	public RPTEditReportStructurePermission(String name, String actions, IParameterContainer parameters) {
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
		if(!(permission instanceof RPTEditReportStructurePermission)) {
			return false;
		}
		RPTEditReportStructurePermission rptAllowSaveReports = (RPTEditReportStructurePermission) permission;
		
		// A null value on either side skips the pattern check, so the result rests on name and
		// actions alone.
		String notAllowedNamesOfReportsThis = (String)this.getParameters().getParameterValue(NOT_ALLOW_EDIT_REPORTS_PARAM_ID);
		String notAllowedNamesOfReportsOther = (String)rptAllowSaveReports.getParameters().getParameterValue(NOT_ALLOW_EDIT_REPORTS_PARAM_ID);
		if(notAllowedNamesOfReportsThis != null && notAllowedNamesOfReportsOther != null) {		
			String[] namesPatternsReportsThis = UtilityFunctions.getTokens(notAllowedNamesOfReportsThis, ",", true);
			String[] namesPatternsReportsOther = UtilityFunctions.getTokens(notAllowedNamesOfReportsOther, ",", true);
			// This returns false when any report the other forbids matches one of this
			// permission's patterns. Here the other's name is the tested string and this entry is
			// the pattern.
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
		// Merging keeps only the report names forbidden by both lists. For example, "r1,r2" merged
		// with "r2" gives "r2".
		if(this.equalsByName(permission)) {
			String notAllowedNamesOfReports = (String)permission.getParameters().getParameterValue(NOT_ALLOW_EDIT_REPORTS_PARAM_ID);
			
			String notAllowedNamesOfReportsThis = (String)this.getParameters().getParameterValue(NOT_ALLOW_EDIT_REPORTS_PARAM_ID);
			// If either side is null, this permission's value is kept unchanged.
			if(notAllowedNamesOfReportsThis != null && notAllowedNamesOfReports != null) {					
				Object [] commonNotAllowedNames = (Object[])UtilityFunctions.findIntersectionOfArrays(
						UtilityFunctions.getTokens(notAllowedNamesOfReports, ",", true),
						UtilityFunctions.getTokens(notAllowedNamesOfReportsThis, ",", true));
				
				this.parameters_.setParameterValue(NOT_ALLOW_EDIT_REPORTS_PARAM_ID,
						UtilityFunctions.arrayToString((String[])commonNotAllowedNames, ","));
			}
		}		
	}


	/**
	 * implements
	 */
	public static IParameterContainer createEmptyParameterContainer() {
		// The parameter's value is left unset, and an unset value means no report patterns are
		// compared in implies.
		ParameterContainer parameters = new ParameterContainer();
		parameters.addParameter(NOT_ALLOW_EDIT_REPORTS_PARAM_ID, String.class); 
		return parameters;
	}
}
