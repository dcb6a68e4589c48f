/*
 * Holds tree-report row restrictions as entries keyed by table metadata id and level id. Each
 * entry keeps its expression as SQL text and parses it lazily against that table's fields metadata
 * from MetaDataRegistry. Lookups scan the entry array and take the first match, and the "*" level
 * acts as a table's default. merge rewrites this info into the OR of two infos and changes parsed
 * expressions in place, which is why clone copies every entry and expression. Serialization writes
 * only each entry's ids and text, so expressions are parsed again after reading.
 */
package com.zalrizo.report.permissions.tree;

import com.zalrizo.security.permissions.ParameterContainer;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.expr.bool.operations.OrBooleanOperation;
import com.zalrizo.util.metadata.IMetaData;
import com.zalrizo.util.metadata.MetaDataRegistry;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RPTTreeStateFilteringInfo implements Serializable, Cloneable {

    private static final long serialVersionUID = -6321090676861612391L;

    /**
     * The entry with this level id is a table's default expression: getDefaultLevelExpression
     * looks it up, and merge uses it for levels that one side lacks.
     */
    public static final String ANY_LEVEL = "*";

    /*package*/ RPTLevelRestrictionInfo[] restrictionInfos_;

    /**
     * The array is stored as passed, not copied; merge later replaces the field with a new array.
     */
    public RPTTreeStateFilteringInfo(RPTLevelRestrictionInfo[] restrictionInfos) {
        if (restrictionInfos == null) {
            throw new IllegalArgumentException("An array of level restriction info cannot be null");
        }
        restrictionInfos_ = restrictionInfos;
    }

    /**
     * Collects, in array order, the level ids of every entry whose metadata id equals the given
     * one, "*" included, and returns an empty array when there are none. Each entry's metadata id
     * must be non-null, since equals is called on it.
     */
    public String[] getRestrictedLevelIds(Object tableMetaDataId) {
        List restrictionInfos = new ArrayList();
        for (int i = 0; i < restrictionInfos_.length; i++) {
            if (restrictionInfos_[i].getMetaDataId().equals(tableMetaDataId)) {
                restrictionInfos.add(restrictionInfos_[i].getLevelId());
            }
        }
        String[] levelIds = new String[restrictionInfos.size()];
        restrictionInfos.toArray(levelIds);
        return levelIds;
    }

    /**
     * Returns the first entry matching both ids, or null when none matches or its text fails to
     * parse. Both ids of every entry scanned must be non-null.
     */
    public BoolExpr getExpression(Object tableMetaDataId, String levelId) {
        BoolExpr expr = null;
        for (int i = 0; i < restrictionInfos_.length; i++) {
            if (restrictionInfos_[i].getMetaDataId().equals(tableMetaDataId) && restrictionInfos_[i].getLevelId().equals(levelId)) {
                expr = restrictionInfos_[i].getExpression();
                break;
            }
        }
        return expr;
    }

    /**
     * There is no further fallback here: a table without a "*" entry gives null.
     */
    public BoolExpr getDefaultLevelExpression(Object tableMetaDataId) {
        return getExpression(tableMetaDataId, ANY_LEVEL);
    }

    /**
     * Merge the other filtering information with this one.
     *
     * @param otherFilterInfo the other {@link RPTTreeStateFilteringInfo} to be merged with this
     */
    public void merge(RPTTreeStateFilteringInfo otherFilterInfo) {
        // Only levels named in the other info can reach the result, and a level survives only when
        // both sides give it a non-empty expression, which are then joined with OR. Levels found
        // only on this side are dropped. For example, (metadata1, 111, a>0) merged with
        // (metadata1, 111, b<1) leaves one entry whose expression is a>0 OR b<1.
        List newRestrictions = new ArrayList();
        // Taken before the loop below extends this side's expressions in place.
        RPTTreeStateFilteringInfo thisFilterInfo = (RPTTreeStateFilteringInfo)clone();
        RPTLevelRestrictionInfo[] restrictions = otherFilterInfo.restrictionInfos_;
        for (int otherConditionIdx = 0; otherConditionIdx < restrictions.length; otherConditionIdx++) {
            // Holds the index of this side's entry with the same metadata and level ids, or -1
            // when there is none.
            int sameConditionIdx = -1;
            for (int conditionIdx = 0; conditionIdx < restrictionInfos_.length; conditionIdx++) {
                if (restrictionInfos_[conditionIdx].getMetaDataId().equals(restrictions[otherConditionIdx].getMetaDataId())
                        && restrictionInfos_[conditionIdx].getLevelId().equals(restrictions[otherConditionIdx].getLevelId())) {
                    sameConditionIdx = conditionIdx;
                    break;
                }
            }
            if (sameConditionIdx != -1) {
                 BoolExpr otherExpr = restrictions[otherConditionIdx].getExpression();
                 // A null expression means the other entry's text is absent or failed to parse,
                 // and the other side's "*" expression stands in for it.
                 if (otherExpr == null) {
                     otherExpr = otherFilterInfo.getDefaultLevelExpression(restrictions[otherConditionIdx].getMetaDataId());
                 }
                 BoolExpr expr = restrictionInfos_[sameConditionIdx].getExpression();

                 // If either side is null or empty at this level, nothing is added, so the level
                 // ends up unrestricted.
                 if (otherExpr != null && !otherExpr.isEmpty() && expr != null && !expr.isEmpty()) {
                     // expr = expr OR otherExpr
                     otherExpr = cloneExpression(otherExpr);
                     // The other side's expression is copied so that the append leaves the other
                     // info untouched. A null copy ends the whole loop, so the remaining other
                     // entries are left out of the result.
                     if (otherExpr == null) {
                         break;
                     }
                     // This appends to this side's cached expression object, changing it in place.
                     // The new entry records that object and regenerates its text via toSQLString.
                     expr.addOperation(OrBooleanOperation.VALUE);
                     expr.addElement(otherExpr);
                     newRestrictions.add(new RPTLevelRestrictionInfo(restrictions[otherConditionIdx].getMetaDataId(),
                            restrictions[otherConditionIdx].getLevelId(), expr));
                 }
             } else {
                 // This side has no entry for the level, so its "*" expression applies there; with
                 // none this side leaves the level unrestricted, and so does the union.
                 BoolExpr expr = cloneExpression(thisFilterInfo.getDefaultLevelExpression(restrictions[otherConditionIdx].getMetaDataId()));
                 // Both operands are copies. The default is copied again because the same default
                 // may serve several levels and must not pile up appended terms.
                 BoolExpr otherExpr = cloneExpression(restrictions[otherConditionIdx].getExpression());
                 if (otherExpr != null && !otherExpr.isEmpty() && expr != null && !expr.isEmpty()) {
                     expr.addOperation(OrBooleanOperation.VALUE);
                     expr.addElement(otherExpr);
                     newRestrictions.add(new RPTLevelRestrictionInfo(restrictions[otherConditionIdx].getMetaDataId(),
                            restrictions[otherConditionIdx].getLevelId(), expr));
                 }
             }
        }

        // The merged entries replace the array outright, so this info now holds only them.
        restrictionInfos_ = new RPTLevelRestrictionInfo[newRestrictions.size()];
        restrictionInfos_ = (RPTLevelRestrictionInfo[])newRestrictions.toArray(restrictionInfos_);
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Counts only entries whose expression parses to a non-empty one. The getExpression calls
        // here also parse and cache each entry.
        int cnt = 0;
        for (int i = 0; i < restrictionInfos_.length; i++) {
            if (restrictionInfos_[i].getExpression() != null && !restrictionInfos_[i].getExpression().isEmpty()) {
                cnt++;
            }
        }
        return cnt + " restriction(s)";
    }

    public String debugInfo() {
        StringBuilder sb = new StringBuilder();
        // Unlike toString, the count here includes every entry, and each line shows the stored
        // text rather than the parsed expression.
        sb.append("Restriction count:").append(restrictionInfos_.length).append('\n');
        for (int i = 0; i < restrictionInfos_.length; i++) {
            sb.append(restrictionInfos_[i].toDebugString()).append('\n');
        }
        return sb.toString();
    }

    /**
     * @see java.lang.Object#clone()
     */
    public Object clone() {
        // Each entry is cloned, so merge can change one copy's expressions without affecting the
        // other copy.
        RPTLevelRestrictionInfo[] cloneInfos = new RPTLevelRestrictionInfo[restrictionInfos_.length];
        for (int i = 0; i < restrictionInfos_.length; i++) {
            cloneInfos[i] = (RPTLevelRestrictionInfo)restrictionInfos_[i].clone();
        }
        return new RPTTreeStateFilteringInfo(cloneInfos);
    }

    /**
     * Returns null for null input. If cloning fails, the error is logged and the same instance is
     * returned, so later in-place appends would also reach the source.
     */
    private static BoolExpr cloneExpression(BoolExpr srcExpr) {
        Object o = null;
        try {
            o = srcExpr != null ? srcExpr.clone(): null;
        } catch (CloneNotSupportedException e) {
            GlobalSystem.getLogFacility().error().write("Cannot clone expression: " + e.getMessage());
            o = srcExpr;
        }
        return (BoolExpr)o;
    }

    /**
     * Stores restriction information for a particular level in a particular table.
     */
    public static class RPTLevelRestrictionInfo implements Serializable, Cloneable {

        private static final long serialVersionUID = 3698572575233426939L;

        /**
         * The metadata id is the MetaDataRegistry key used when parsing. Both ids are compared
         * with equals by the lookups.
         */
        Object metaDataId_;
        String levelId_;

        /** Retriction expression string for this table */
        String exprString_;

        /** Restriction expression for this table */
        BoolExpr expression_;

        /**
         * The text is kept unparsed, and getExpression parses it on demand.
         */
        public RPTLevelRestrictionInfo(Object tableMetaDataId, String levelId, String exprStr) {
            metaDataId_ = tableMetaDataId;
            levelId_ = levelId;
            exprString_ = exprStr;
        }

        /**
         * Both the expression and its SQL text are stored, so the text stays available for
         * serialization and debug output.
         */
        public RPTLevelRestrictionInfo(Object tableMetaDataId, String levelId, BoolExpr expr) {
            this(tableMetaDataId, levelId, expr != null ? expr.toSQLString(): null);
            expression_ = expr;
        }

        public Object getMetaDataId() {
            return metaDataId_;
        }

        public String getLevelId() {
            return levelId_;
        }

        public BoolExpr getExpression() {
            // The parse happens once and is cached. A failed parse leaves expression_ null, so
            // each later call parses again and again returns null.
            if (expression_ == null && exprString_ != null) {
                expression_ = createExpression(metaDataId_, exprString_);
            }
            return expression_;
        }

        public Object clone() {
            // A parsed entry is copied through a clone of its expression, with its text
            // regenerated by toSQLString; an unparsed entry shares the string.
            return expression_ != null ? new RPTLevelRestrictionInfo(metaDataId_, levelId_, cloneExpression(expression_)):
                    new RPTLevelRestrictionInfo(metaDataId_, levelId_, exprString_);
        }

        private BoolExpr createExpression(Object tableMetaDataId, String exprStr) {
            BoolExpr expr = null;
            try {
                // The fields metadata used here is null when the registry has no metadata for the
                // id.
                expr = new BoolExpr(findFieldsMetaData(tableMetaDataId), exprStr);
            } catch (ExprException e) {
                GlobalSystem.getLogFacility().error().write("Cannot create expression for level restriction: " + e.getMessage());
            }
            return expr;
        }

        /**
         * Only the ids and the text are written, so the parsed expression is rebuilt lazily after
         * reading.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.writeObject(metaDataId_);
            UtilityFunctions.writeString(out, levelId_);
            UtilityFunctions.writeString(out, exprString_);
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            // The fields are read back in the order writeObject wrote them.
            metaDataId_ = in.readObject();
            StringBuilder levelId = new StringBuilder();
            levelId_ = UtilityFunctions.readString(in, levelId);
            exprString_ = UtilityFunctions.readString(in, levelId);
        }

        private IFieldsMetaData findFieldsMetaData(Object tableMetaDataId) {
            IMetaData tableMD = MetaDataRegistry.getInstance().getMetaData(tableMetaDataId);
            return tableMD != null ? tableMD.getFieldsMetaData(): null;
        }

        private String toDebugString() {
            return "Metadata: " + metaDataId_ + "; Level:" + levelId_ + "; Expression:" + exprString_;
        }

    }

    /**
     * Builds two infos restricting the same table level and stores the first in a permission's
     * parameters under "info". It prints the expression hash codes seen through the permission and
     * its clone, then merges in both directions. info1Copy is taken before the first merge because
     * that merge changes info1's entries and expressions in place.
     */
    public static void main(String[] args) {
        RPTTreeStateFilteringInfo info1,info2;
        info1 = null;
        info2 = null;
        try {
            info1 = new RPTTreeStateFilteringInfo(new RPTLevelRestrictionInfo[] {new RPTLevelRestrictionInfo("metadata1", "111", new BoolExpr((IFieldsMetaData)null, "a>0"))});
            info2 = new RPTTreeStateFilteringInfo(new RPTLevelRestrictionInfo[] {new RPTLevelRestrictionInfo("metadata1", "111", new BoolExpr((IFieldsMetaData)null, "b<1"))});
        } catch(Throwable t) {
            t.printStackTrace();
        }

        ParameterContainer pc = new ParameterContainer();
        pc.setParameterValue("info", info1);

        RPTTreeReportStatePermission p1 = new RPTTreeReportStatePermission("", "", pc);
        RPTTreeReportStatePermission p2 = (RPTTreeReportStatePermission)p1.clone();
        System.out.println("hashcode1 = " + ((RPTTreeStateFilteringInfo)p1.getParameters().getParameterValue("info")).getExpression("metadata1", "111").hashCode());
        System.out.println("hashcode2 = " + ((RPTTreeStateFilteringInfo)p2.getParameters().getParameterValue("info")).getExpression("metadata1", "111").hashCode());

        RPTTreeStateFilteringInfo info1Copy = (RPTTreeStateFilteringInfo)info1.clone();
        System.out.println("info1:" + info1.debugInfo());
        System.out.println("info2:" + info2.debugInfo());
        info1.merge(info2);
        System.out.println("merge result 1 <<< 2:\n" + info1.debugInfo());
        info2.merge(info1Copy);
        System.out.println("merge result 2 >>> 1:\n" + info2.debugInfo());
    }
}
