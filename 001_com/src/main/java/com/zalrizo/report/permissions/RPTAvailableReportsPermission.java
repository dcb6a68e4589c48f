package com.zalrizo.report.permissions;

import com.zalrizo.security.SecurityService;
import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.security.permissions.IParameterContainer;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;

import java.security.Permission;
import java.util.Objects;

/**
 * Permission used to restrict list of available to view reports.
 * Permission consist of several parameters - first one that shows what to restrict (or grant) follows list of report names 
 * and second one that represents this list. Report names can be shown like "*" to represent name patterns diversity.
 */

public class RPTAvailableReportsPermission extends BasePermission {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * First parameter is boolean flag that shows whether list should contain only reports from list or reports that are not from list.
	 */
	public static final String AVAILABLE_REPORTS_MODE_PARAM_ID = "availableReportsInList";
	
	/**
	 * Second parameter is main list of reports or their pattern name.
	 */
	public static final String REPORTS_LIST_PARAM_ID = "reportList";
	
	/**
	 * Constructor
	 * @param name - id of this permission
	 * @param actions 
	 * @param parameters - see description of class and {@link RPTAvailableReportsPermission#AVAILABLE_REPORTS_MODE_PARAM_ID},
	 * {@link RPTAvailableReportsPermission#REPORTS_LIST_PARAM_ID} fields.
	 */
	public RPTAvailableReportsPermission(String name, String actions, IParameterContainer parameters) {
		super(name, actions, parameters);
	}

	
	/**
	 * Allows to check whether the current user is allowed to view concrete report from list.
	 * @param filename
	 */
	public static boolean isReportAvailable(String filename) {
		return isReportAvailable(GlobalSystem.getUserTicket(), filename);
	}
	
	
	/**
	 * This returns true when the granted permission has no parameters or no mode flag, so a
	 * missing configuration hides nothing.
	 */
	public static boolean isReportAvailable(UserTicket ticket, String filename) {
		// The lookup is by the literal name "AvailableReports", and the result is dereferenced
		// with no null check.
		IParameterContainer reportsPermissionParameters = SecurityService.getGrantedPermission(ticket, GlobalSystem.getProcessType(),
				"AvailableReports").getParameters();
		if(reportsPermissionParameters == null) {
			return true;
		}

		Boolean parameterValue = (Boolean)reportsPermissionParameters.getParameterValue(AVAILABLE_REPORTS_MODE_PARAM_ID);
		if(parameterValue == null) {
			return true;
		}
		
		// When the mode is true, the list is an allow-list. When it is false, the list is a
		// deny-list.
		boolean mode = parameterValue.booleanValue();

		String patterns = (String)reportsPermissionParameters.getParameterValue(REPORTS_LIST_PARAM_ID);
		
		// With no list, an allow-list permits nothing and a deny-list forbids nothing.
		if(patterns == null) {
			return !mode;
		}
			
		String[] tokens = UtilityFunctions.getTokens(patterns, ",", true);
		for (String pattern : tokens) {
			// The first matching pattern decides the result. The third argument selects a variant
			// of the match that is not used elsewhere in these classes.
			if(UtilityFunctions.isStringLike(filename, pattern, true)) {
				return mode;
			}
		}
		return !mode;
	}
	
	
	/**
	 * merge permissions in this object state
	 */
	@Override
	public void merging(BasePermission permission) {
		// Lists are merged only when both modes agree. The result joins the two lists with a
		// comma, so they are a union, not an intersection.
		if(this.equalsByName(permission)) {
			Boolean oneInList = (Boolean)this.getParameters().getParameterValue(AVAILABLE_REPORTS_MODE_PARAM_ID);
			Object otherInList = permission.getParameters().getParameterValue(AVAILABLE_REPORTS_MODE_PARAM_ID);
			// Two permissions with no mode value count as agreeing. A null list on either side is
			// joined as the text "null".
			if(Objects.equals(oneInList, otherInList)) {
				String rl1 = (String)this.getParameters().getParameterValue(REPORTS_LIST_PARAM_ID);
				String rl2 = (String)permission.getParameters().getParameterValue(REPORTS_LIST_PARAM_ID);
				this.getParameters().setParameterValue(REPORTS_LIST_PARAM_ID, rl1 + "," + rl2);
			} else {
				GlobalSystem.getLogFacility().error().write("Can't merge permissions AvailableReports" + 
						" because parameters " + AVAILABLE_REPORTS_MODE_PARAM_ID + " differ");
			}
		}
	}

	@Override
	public boolean implies(Permission other) {
		// Callers have to go through isReportAvailable, because this check is never supported
		// here.
		throw new UnsupportedOperationException("This permission doesn't support 'implies'.");
	}
}
