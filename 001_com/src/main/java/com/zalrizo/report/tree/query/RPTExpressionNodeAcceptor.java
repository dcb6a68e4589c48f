/*
 * Filters tree nodes by evaluating a boolean expression against each node. The expression string
 * is first expanded with system variables for a user ticket, then built in updateForTreeElement
 * against the fields metadata found for the tree's metadata identifier. acceptNode rejects every
 * node until such a build has succeeded, and the expression is rebuilt only when that identifier
 * changes. The built expression, expanded string and bound identifier are transient, so a
 * deserialized acceptor rejects all nodes until it is bound again.
 */
package com.zalrizo.report.tree.query;

import com.zalrizo.report.tree.IRPTTreeMetaData;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.security.util.SecurityUtilities;
import com.zalrizo.util.DefaultEqualComparator;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.expr.bool.ValueBoolExpr;

/**
 * Implements IRPTNodeAcceptor to ensure acceptance of a node if an expression is
 * evaluated positively.
 * 
 */
public class RPTExpressionNodeAcceptor implements IRPTNodeAcceptor {
    /**
     * Universal version identifier for a serializable class.
     */
    private static final long serialVersionUID = 1L;
    
    protected String expressionString_;

    transient private BoolExpr boolExpression;
    
    private transient String expandedExpression;
    
    /**
     * Defaults to the ticket GlobalSystem returns at construction time; the two-argument
     * constructor replaces it.
     */
    protected UserTicket user_ = GlobalSystem.getUserTicket();
    
    /**
     * Identifier of the tree metadata that boolExpression was built for; it stays null until a
     * build succeeds, and acceptNode only warns while it is null.
     */
    private transient Object boundIdentifier;
    
    /**
     * Creates an acceptor that evaluates the given expression on nodes.
     * 
     * @param expressionString
     *            Initialization string to create an expression instance
     */
    public RPTExpressionNodeAcceptor(String expressionString) {
        if (expressionString == null)
            throw new IllegalArgumentException("expression string cannot be null");
        
        this.expressionString_ = expressionString;
    }
    
    public RPTExpressionNodeAcceptor(String expressionString,UserTicket user) {
        this(expressionString);
        this.user_ = user;
    }
    

    public boolean acceptNode(RPTNode node) {       
    	// Evaluation errors are logged at debug level and count as rejection, so a failing
    	// expression filters out every node.
    	if (boolExpression != null) {
    		try {
    			return boolExpression.evaluate(node);
    		} catch (ExprException exp) {
    			GlobalSystem.getLogFacility().debug().write(exp);
    			return false;
    		}
    	}
    	else {
    		if (boundIdentifier == null) {
    			GlobalSystem.getLogFacility().warning().write("Node acceptor's expression (" + expressionString_ + ") is not created for lack of metadata.");
    		}
    		return false;
    	}
    }
    
    public void updateForTreeElement(RPTTreeElement elem) {
    	Object identifier = elem.getTreeSpec().getTreeMetaData().getIdentifier();
    	// A failed build sets boolExpression to null but leaves boundIdentifier as it was, so the
    	// next call tries again.
    	if (boundIdentifier == null || !(boundIdentifier.equals(identifier))) { // The related tree metadata has changed, or 1st binding
    		boolExpression = createExpression(identifier,getExpandedExpression());
			if (boolExpression != null) { // All binding has been successful
				boundIdentifier = identifier;
			}
    	}
    }

	protected BoolExpr createExpression(Object identifier, String expressionString) {
		ValueBoolExpr resultExpr = null;
		try {
			IRPTTreeMetaData treeMetaData = RPTTreeElementSpec.getTreeMetaData(identifier);
			// When no tree metadata is found, null fields metadata is passed on; a parse error
			// makes this method return null.
			IFieldsMetaData metaData = treeMetaData != null ? treeMetaData.getFieldsMetaData() : null;
			resultExpr = new ValueBoolExpr(metaData, expressionString);
		} catch (ExprException exp) {
			GlobalSystem.getLogFacility().debug().write(exp);
		}
		return resultExpr;
	}
    
    public String toString() {
        return this.getClass().getName() + "[expression=" + expressionString_ + "]";
    }
    
    public int hashCode() {
        return expressionString_.hashCode();
    }
    
    public boolean equals(Object obj) {
    	if (this==obj)
    		return true;
    	
    	if (!(obj instanceof RPTExpressionNodeAcceptor)) 
    		return false;
    	
    	RPTExpressionNodeAcceptor other = (RPTExpressionNodeAcceptor) obj;
    	
    	// Acceptors of different users are compared by their expanded expressions, and acceptors
    	// of equal users by their raw strings.
    	return (!user_.equals(other.user_)
    			? DefaultEqualComparator.getInstance().isEqual(other.getExpandedExpression(), getExpandedExpression())
    					: DefaultEqualComparator.getInstance().isEqual(other.expressionString_, expressionString_));
    }
    
    private String getExpandedExpression() {
    	// Expanded lazily so that the user set by the two-argument constructor, not the default
    	// ticket, is used.
    	if (expandedExpression==null) {
    		expandedExpression = SecurityUtilities.expandSystemVariables(expressionString_,user_);
    	}
    	return expandedExpression;
    }
}
