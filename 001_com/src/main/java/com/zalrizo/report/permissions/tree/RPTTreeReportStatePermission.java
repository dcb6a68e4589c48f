package com.zalrizo.report.permissions.tree;

import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.security.permissions.IParameterContainer;
import com.zalrizo.security.util.SecurityUtilities;
import com.zalrizo.util.expr.bool.BoolExpr;

import java.security.Permission;

/**
 * Provides filtering information for tree report entities.
 *
 */
public class RPTTreeReportStatePermission extends BasePermission {

    private static final long serialVersionUID = 1L;

    /** Identifier of the parameter containing filtering information for tables */
    public static final String FILTERING_INFO_PARAM_ID = "filteringInfo";


    /**
     * Creates a new instance of this Permission object.
     * @param application the application name associated with this permission.
     * @param permName Permission name
     * @param parameters the parameter values to be associated with this permission.
     */
    public RPTTreeReportStatePermission(String application, String permName, IParameterContainer parameters) {
        super(application, permName, parameters);
    }

    /**
     * Not supported: this permission only carries restriction information.
     * @param permission the Permission object to be compared to the current permission.
     * @throws UnsupportedOperationException always.
     */
    public boolean implies(Permission permission) {
        throw new UnsupportedOperationException("This permission provides only information about restrictions.");
    }

    /**
     * Returns the SQL form of the level's expression, falling back to the table's "*" entry when
     * the level has none or it is empty; returns null when the parameter is absent or neither
     * applies.
     */
    public String getExpressionForLevel(Object tableMetaDataId, String levelId) {
        String expressionStr = null;
        Object param = getParameters().getParameterValue(FILTERING_INFO_PARAM_ID);
        if (param instanceof RPTTreeStateFilteringInfo) {
            RPTTreeStateFilteringInfo info = (RPTTreeStateFilteringInfo)param;
            BoolExpr expr = info.getExpression(tableMetaDataId, levelId);
            if (expr == null || expr.isEmpty()) {
                expr = info.getDefaultLevelExpression(tableMetaDataId);
            }
            expressionStr = expr != null ? expr.toSQLString(): null;
        }
        return expressionStr;
    }

    /**
     * Merges two security objects with the same names.
     * @param _other the second security object.
     */
    public void merging(BasePermission _other) {
        // Only permissions with the same name are merged; if either side lacks filtering info,
        // this permission is left unchanged.
        if (equalsByName(_other)) {
            Object param = _other.getParameters().getParameterValue(FILTERING_INFO_PARAM_ID);
            RPTTreeStateFilteringInfo otherFiltering = param instanceof RPTTreeStateFilteringInfo ? (RPTTreeStateFilteringInfo)param: null;
            param = parameters_.getParameterValue(FILTERING_INFO_PARAM_ID);
            RPTTreeStateFilteringInfo filteringInfo = param instanceof RPTTreeStateFilteringInfo ? (RPTTreeStateFilteringInfo)param: null;
            if (filteringInfo != null && otherFiltering != null) {
                // Merges in place, so the filtering info object held by this permission's
                // parameters is modified.
                filteringInfo.merge(otherFiltering);
            }
        }
    }

    /**
     * @see com.zalrizo.security.permissions.BasePermission#copyToGroup(java.lang.String, java.lang.String)
     */
    public BasePermission copyToGroup(String fromGroup, String toGroup) {
        // Changes go to the clone's filtering info, so the original is untouched only if clone
        // copies the parameter value.
        RPTTreeReportStatePermission p = (RPTTreeReportStatePermission)clone();
        Object param = p.getParameters().getParameterValue(FILTERING_INFO_PARAM_ID);
        if (param instanceof RPTTreeStateFilteringInfo) {
            RPTTreeStateFilteringInfo info = (RPTTreeStateFilteringInfo)param;
            for (int i = 0; i < info.restrictionInfos_.length; i++) {
                RPTTreeStateFilteringInfo.RPTLevelRestrictionInfo rri = info.restrictionInfos_[i];
                String s = SecurityUtilities.changeGroupName(rri.exprString_, fromGroup, toGroup);
                rri.exprString_ = s;
                // The parsed expression still names the old group, so it is parsed again from the
                // new string when next asked for.
                rri.expression_ = null;
            }
        }
        return p;
    }
}
