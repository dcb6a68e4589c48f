/*
 * Holds four String parameters, each a comma-separated list of report names or patterns, that
 * decide which kind of reference to a report's file is stored: cleared, by name, by absolute path
 * or by relative path. implies is not supported. merging combines a same-named permission
 * parameter by parameter. The four static getters each look up the permission granted for the
 * current user ticket and process type and split one parameter into tokens.
 */
package com.zalrizo.report.permissions;

import com.zalrizo.security.SecurityService;
import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.security.permissions.IParameterContainer;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;

import java.security.Permission;

/**
 * Отвечает за то, как нужно сохранять ссылки в базу на файл, в котором хранится отчет.
 */
public class RPTSaveReportReferencePermission extends BasePermission {

	private static final long serialVersionUID = 1L;

	
	public static final String PERMISSION_ID = "SaveReportReference";
	
	
	public static final String CLEAR_REFERENCE_TO_REPORTS_PARAM_ID = "clearReferenceToReports";
	
	
	public static final String SAVE_NAME_REFERENCE_TO_REPORTS_PARAM_ID = "saveNameReferenceToReports";

	
	public static final String SAVE_ABSOLUTE_FILE_REFERENCE_TO_REPORTS_PARAM_ID = "saveAbsoluteFileReferenceToReports";

	
	public static final String SAVE_RELATIVE_FILE_REFERENCE_TO_REPORTS_PARAM_ID = "saveRelativeFileReferenceToReports";

	
	
	public RPTSaveReportReferencePermission(String name, String actions, IParameterContainer parameters) {
		super(name, actions, parameters);
	}

	
	/**
	 * Callers read this permission through the static getters instead; any implies call throws.
	 */
	@Override
	public boolean implies(Permission permission) {
		throw new UnsupportedOperationException("This permission provides only information about restrictions.");
	}

	
	@Override
	public void merging(BasePermission permission) {
		if(this.equalsByName(permission)) {
			// The four parameters are merged independently, so a null value in one leaves only
			// that parameter untouched.
			mergeParameterValue(permission, CLEAR_REFERENCE_TO_REPORTS_PARAM_ID);
			mergeParameterValue(permission, SAVE_NAME_REFERENCE_TO_REPORTS_PARAM_ID);
			mergeParameterValue(permission, SAVE_ABSOLUTE_FILE_REFERENCE_TO_REPORTS_PARAM_ID);
			mergeParameterValue(permission, SAVE_RELATIVE_FILE_REFERENCE_TO_REPORTS_PARAM_ID);
		}
	}
	
	
	private void mergeParameterValue(BasePermission permission, String parameterName) {
		String notAllowedNamesOfReports = (String)permission.getParameters().getParameterValue(parameterName);
		
		String notAllowedNamesOfReportsThis = (String)this.getParameters().getParameterValue(parameterName);
		// Merging a parameter needs a value on both sides; otherwise this object's value stays as
		// it was.
		if(notAllowedNamesOfReportsThis != null && notAllowedNamesOfReports != null) {				
			Object [] commonNotAllowedNames = (Object[])UtilityFunctions.findIntersectionOfArrays(
					UtilityFunctions.getTokens(notAllowedNamesOfReports, ",", true),
					UtilityFunctions.getTokens(notAllowedNamesOfReportsThis, ",", true));
			
			// Writes into the inherited parameters_ container, so this permission object itself is
			// changed in place.
			this.parameters_.setParameterValue(parameterName, UtilityFunctions.arrayToString((String[])commonNotAllowedNames, ","));
		}
	}
	
	
	public static String[] getAbsolutePathReferencedOnlyReports() {
		return getReferencedReports(SAVE_ABSOLUTE_FILE_REFERENCE_TO_REPORTS_PARAM_ID);
	}


	public static String[] getRelativePathReferencedOnlyReports() {
		return getReferencedReports(SAVE_RELATIVE_FILE_REFERENCE_TO_REPORTS_PARAM_ID);
	}
	
	
	public static String[] getClearReferenceOnlyReports() {
		return getReferencedReports(CLEAR_REFERENCE_TO_REPORTS_PARAM_ID);
	}


	public static String[] getNameReferencedOnlyReports() {
		return getReferencedReports(SAVE_NAME_REFERENCE_TO_REPORTS_PARAM_ID);
	}


	/**
	 * Shared by the four public getters, which differ only in the parameter name they pass.
	 */
	private static String[] getReferencedReports(String parameterName) {
		// Reads the permission granted for the current user ticket and process type, so the result
		// depends on the current GlobalSystem state.
		BasePermission permission = 
			SecurityService.getGrantedPermission(GlobalSystem.getUserTicket(),
				GlobalSystem.getProcessType(), RPTSaveReportReferencePermission.PERMISSION_ID);
		
		String[] namesOfReports = null;
		// When the granted permission is not of this class, or is null, the method returns null
		// without reading any parameter.
		if(permission instanceof RPTSaveReportReferencePermission) {
			String reportsAndPatternsNames = (String)((RPTSaveReportReferencePermission)permission).getParameters().getParameterValue(parameterName);
			namesOfReports = UtilityFunctions.getTokens(reportsAndPatternsNames, ",", true);
		}
		
		return namesOfReports;
	}

}
