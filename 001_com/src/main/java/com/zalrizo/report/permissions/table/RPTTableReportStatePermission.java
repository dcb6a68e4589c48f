package com.zalrizo.report.permissions.table;

import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.security.permissions.IParameterContainer;
import com.zalrizo.security.util.SecurityUtilities;
import com.zalrizo.util.expr.bool.BoolExpr;

import java.security.Permission;

/**
 * Carries table filtering restrictions per meta-data; it is read for its parameters and never used
 * for access checks.
 */
public class RPTTableReportStatePermission extends BasePermission {

	private static final long serialVersionUID = 1L;

	/** Filtering info parameter ID **/
	public static final String FILTERING_INFO_PARAM_ID = "filteringInfo";

	/**
	 * Construct an instance
	 * 
	 * @param appId
	 *            String
	 * @param id
	 *            String
	 * @param container
	 *            IParameterContainer
	 */
	public RPTTableReportStatePermission(String appId, String id,
			IParameterContainer container) {
		super(appId, id, container);
	}

	/**
	 * This permission class provides only information about restrictions. It is
	 * not applicable for actual permission checking.
	 * 
	 * @param permission
	 *            Permission
	 * @return boolean
	 */
	public boolean implies(Permission permission) {
		// Any caller that checks access through implies gets this exception, so this permission
		// must not reach a standard permission check.
		throw new UnsupportedOperationException(
				"This permission provides only information about restrictions.");
	}

	/**
	 * Returns the filtering expression (String) for given meta data or null, if
	 * there is no such expression.
	 * 
	 * @param metaDataId
	 *            Object
	 * @return String
	 */
	public String getExpression(Object metaDataId) {
		Object filteringInfoVal = getParameters().getParameterValue(
				FILTERING_INFO_PARAM_ID);

		String exprStr = null;
		if (filteringInfoVal instanceof RPTTableStateFilteringInfo) {
			RPTTableStateFilteringInfo filteringInfo = (RPTTableStateFilteringInfo) filteringInfoVal;
			BoolExpr expression = filteringInfo.getExpression(metaDataId);

			// Null is returned both when there is no filtering info and when no restriction exists
			// for this meta-data ID.
			exprStr = (expression == null) ? null : expression.toSQLString();
		}

		return exprStr;
	}

	/**
	 * Merges current permission with the specified one.
	 * 
	 * @param permission
	 *            BasePermission
	 */
	public void merging(BasePermission permission) {
		// Only permissions with the same name are merged; any other permission is ignored.
		if (!equalsByName(permission)) {
			return;
		}

		/* Filtering info of the specified permission */
		Object filteringInfoVal = permission.getParameters().getParameterValue(
				FILTERING_INFO_PARAM_ID);

		RPTTableStateFilteringInfo filteringInfo = (filteringInfoVal instanceof RPTTableStateFilteringInfo) ? (RPTTableStateFilteringInfo) filteringInfoVal
				: null;

		/* Filtering info of the current permission */
		Object l3FilteringInfoVal = parameters_
				.getParameterValue(FILTERING_INFO_PARAM_ID);

		// It may be null if permission doesn't have restrictions.
		RPTTableStateFilteringInfo l3FilteringInfo = (l3FilteringInfoVal instanceof RPTTableStateFilteringInfo) ? (RPTTableStateFilteringInfo) l3FilteringInfoVal
				: null;

		// When either side has no filtering info, the current info is left unchanged.
		if (l3FilteringInfo != null && filteringInfo != null) {
			l3FilteringInfo.merge(filteringInfo);
		}
	}

	/**
	 * Creates a copy of current instance for specified group name replacement.
	 * 
	 * @param oldGroupName
	 *            String -- old group name to be replaced
	 * @param newGroupName
	 *            String -- new group name
	 * @return BasePermission
	 */
	public BasePermission copyToGroup(String oldGroupName, String newGroupName) {
		// Get the clone of the current permission
		RPTTableReportStatePermission txtFilePermission = (RPTTableReportStatePermission) clone();

		// Update available restriction if any
		Object filteringInfoObj = txtFilePermission.getParameters()
				.getParameterValue(FILTERING_INFO_PARAM_ID);

		// The clone's filtering info is edited in place, so clone must copy the restriction infos
		// for the original to stay untouched.
		if (filteringInfoObj instanceof RPTTableStateFilteringInfo) {
			RPTTableStateFilteringInfo.RPTRestrictionInfo[] restrictionInfos = ((RPTTableStateFilteringInfo) filteringInfoObj).restrictionInfos_;

			for (int i = 0; i < restrictionInfos.length; i++) {
				// The cached expression_ still names the old group, so it is dropped and parsed
				// again from the rewritten exprString_ when next asked for.
				restrictionInfos[i].exprString_ = SecurityUtilities
						.changeGroupName(restrictionInfos[i].exprString_,
								oldGroupName, newGroupName);
				restrictionInfos[i].expression_ = null;
			}
		}

		return txtFilePermission;
	}
}
