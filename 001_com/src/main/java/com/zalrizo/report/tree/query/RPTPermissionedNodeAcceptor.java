/*
 * Node acceptor that admits only nodes on one tree level and, within that level, only nodes
 * passing the user's level filter permission. The permission expression is resolved through
 * SecurityService for each metadata id, level and user, and cached per instance. It is compiled
 * into expression_ on the first updateForTreeElement. acceptNode then requires the base acceptor's
 * approval, the level match and that expression. equals compares these permission expressions and
 * the level, not the tickets themselves.
 */
package com.zalrizo.report.tree.query;

import com.zalrizo.report.permissions.tree.RPTTreeReportStatePermission;
import com.zalrizo.report.tree.IRPTTreeMetaData;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.security.SecurityService;
import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.security.permissions.NonGrantedPermission;
import com.zalrizo.security.util.SecurityUtilities;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.bool.BoolExpr;

import java.util.HashMap;
import java.util.Map;

public class RPTPermissionedNodeAcceptor extends RPTExpressionNodeAcceptor
{
    private static final long serialVersionUID = 1L;
    
    private Object levelId;
    private Object metaDataId;
    /**
     * Keyed by metadata id, level and user id joined as strings, e.g. "M" + "L1" + "u7" gives
     * "ML1u7"; null results are cached too.
     */
    private Map<String, String> expressionCache = new HashMap();

    /**
     * Boolean expression used for evaluation of node.
     */
    transient BoolExpr expression_;

    public RPTPermissionedNodeAcceptor(UserTicket o_user_, Object o_levelId_, String o_expression_, Object o_treeFieldsMetaDataId_)
    {
        // metaDataId may be null here; the first tree element passed to updateForTreeElement fills
        // it in.
        super(o_expression_);

        if (o_user_ == null)
            throw new IllegalArgumentException("User cannot be null");

        if (o_levelId_ == null)
            throw new IllegalArgumentException("Level cannot be null");

        user_ = o_user_;

        levelId = o_levelId_;

        this.metaDataId = o_treeFieldsMetaDataId_;
    }

    /**
     * Checks whether node acceptable based on user and node's level identifier
     * @param o_node_ node to check
     * @return <code>true</code> if node acceptable by given node acceptor, <code>false</code> - otherwise
     */
    public boolean acceptNode(RPTNode o_node_)
    {
        // The base acceptor must pass the node first.
        boolean accept = super.acceptNode(o_node_);

        if (!accept)
            return false;

        // The local levelId hides the field; the node's level must equal the configured one.
        Object levelId = o_node_.getLevelData().getLevelIdentifier();
        if (!levelId.equals(this.levelId))
            return false;
        else if (expression_ != null)
            try {
                // Evaluation errors are logged and the node is rejected.
                return expression_.evaluate(o_node_);
            } catch (ExprException e) {
                GlobalSystem.getLogFacility().error().write(e);
                return false;
            }

        // Reached when no expression has been built yet, so every node on the level is accepted.
        return true;
    }

    public void updateForTreeElement(RPTTreeElement o_element_)
    {
        super.updateForTreeElement(o_element_);

        // The expression is built only once; later calls with other elements keep it.
        if (expression_ == null) {
            IRPTTreeMetaData treeMetaData = o_element_.getTreeSpec().getTreeMetaData();

            boolean compatible = true;
            if (metaDataId == null)
                metaDataId = treeMetaData.getIdentifier();
            else if (!metaDataId.equals(treeMetaData.getIdentifier())) {
                // For a tree with different metadata the error is logged and no user expression is
                // compiled.
                compatible = false;
                GlobalSystem.getLogFacility().error().write("Metadata identifier \"" + treeMetaData.getIdentifier() + "\" of query's source doesn't correspond to query's metadata identifier \"" + metaDataId + "\". Source data cannot be accepted." );
            }
            
            if (compatible)
                expression_ = createExpression(metaDataId, getExpandedExpression());
            
            if (expression_ == null)
                expression_ = createExpression(metaDataId, "1>2");
        }
    }

    /**
     * Returns string representation of node acceptor
     * @return string representation of node acceptor
     */
    public String toString()
    {
        return getClass().getName() + "[user=" + user_ + ", level=" + levelId + ", expression=" + expressionString_ + "]";
    }

    /**
     * Returns hash code of acceptor
     * @return hash code of acceptor
     */
    public int hashCode()
    {
        // The user expressions are left out: equals compares them over all registered tree
        // metadata when either side has no metadata id, which updateForTreeElement sets later, so
        // a hash of them would differ between equal acceptors.
        return super.hashCode() ^ levelId.hashCode();
    }
    
    public boolean equals(Object o)
    {
        if (this == o)
            return true;

        if (!(o instanceof RPTPermissionedNodeAcceptor))
            return false;
            
        RPTPermissionedNodeAcceptor other = (RPTPermissionedNodeAcceptor)o;

        // When either side lacks a metadata id, the user expressions of both acceptors must match
        // for every registered tree metadata, since the id that will be used is not yet known.
        if (metaDataId == null || other.metaDataId == null) {
            IRPTTreeMetaData[] metaDatas = RPTTreeElementSpec.getAllTreeMetaDatas();
            for (int i=0; i < metaDatas.length; i++) {
                Object id = metaDatas[i].getIdentifier();
                
                if (!UtilityFunctions.eq(getCachedUserExpression(id, levelId, user_), other.getCachedUserExpression(id, other.levelId, other.user_)))
                    return false;
            }
        }
        else {
            String exp = getExpandedExpression();
            String otherExp = other.getExpandedExpression();
            
            // With both ids set, only the expressions for this acceptor's own metadata id are
            // compared.
            if (!UtilityFunctions.eq(exp, otherExp))
                return false;
        }
        
        return super.equals(o) && levelId.equals(other.levelId);
    }
    
    private String getExpandedExpression()
    {
        return getCachedUserExpression(metaDataId, levelId, user_);
    }
    
    private String getCachedUserExpression(Object metaDataId, Object levelId, UserTicket user)
    {
        String key = String.valueOf(metaDataId) + String.valueOf(levelId) + user.getUserId();
        
        String expression;
        // containsKey rather than a null check lets a cached null skip the security lookup.
        if (expressionCache.containsKey(key))
            expression = expressionCache.get(key);
        else
        {
            expression = getUserExpressionForLevel(metaDataId, levelId, user);
            expressionCache.put(key, expression);
        }
        
        return expression;
    }
    
    static public String getUserExpressionForLevel(Object metaDataId, Object levelId, UserTicket user)
    {
        BasePermission perm = SecurityService.getGrantedPermission(user, "*", "LevelFilter");
        String expression;
        // A tree permission gives its expression for the level, with the user's system variables
        // expanded. A non-granted permission gives "1>2", and any other permission gives null,
        // which createExpression in RPTPermissionedLevelNodeRecordsStateQuery treats as no extra
        // restriction.
        if (perm instanceof RPTTreeReportStatePermission)
        {
            RPTTreeReportStatePermission treePerm = (RPTTreeReportStatePermission)perm;
            // The level id is passed as its string form.
            expression = treePerm.getExpressionForLevel(metaDataId, levelId.toString());
            expression = expression != null ? SecurityUtilities.expandSystemVariables(expression, user) : null;
        }
        else if (perm instanceof NonGrantedPermission)
            expression = "1>2";
        else
            expression = null;
        
        return expression;
    }
}
