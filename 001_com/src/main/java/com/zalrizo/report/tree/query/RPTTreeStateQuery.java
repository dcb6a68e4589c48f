/*
 * Defines a tree state query that selects nodes with a boolean filter expression and can turn that
 * same expression into a tree filter element for the tree feeding a listener. The constructors
 * wrap a root iterator creator in a selective creator with an acceptor and pass it, with the
 * optional last level id, to the superclass. The top level id and expression are kept for
 * validation, display and deriving new queries. createEventFilter finds the tree element, checks
 * its first grouper id against the stored top level, expands system variables with the user
 * ticket, and compiles the expression against the tree's field metadata.
 */
package com.zalrizo.report.tree.query;

import com.zalrizo.report.IRPTExpressionStateQuery;
import com.zalrizo.report.IRPTQueryMetaData;
import com.zalrizo.report.IRPTStateExtractorHelper;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTEventFilterElement;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.RPTQueryMetaDataRegistry;
import com.zalrizo.report.chainreport.RPTChainReport;
import com.zalrizo.report.tree.IRPTTreeMetaData;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.report.tree.RPTTreeFilterElementSpec;
import com.zalrizo.report.tree.RPTTreeRootFilterElement;
import com.zalrizo.security.util.SecurityUtilities;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.expr.bool.ValueBoolExpr;

public class RPTTreeStateQuery extends RPTSubtreeSetStateQuery implements IRPTExpressionStateQuery{
    
    static final long serialVersionUID = -7841633908762743154L;

    /**
     * Display name handed to QueryMetaData, and so used where the registry reports this query
     * type.
     */
    private final static String QUERY_TYPE_NAME = "Non-permissioned multi-level filter";

    private String filterExpression;
    private Object topLevelId;
    
    public RPTTreeStateQuery(Object topLevelId, String filterExpression) {
        this(topLevelId, filterExpression, null);
    }
    
    /**
     * The default acceptor is built from the same filter expression, so node selection and the
     * event filter share one text; the two-argument constructor passes null for lastLevelId.
     */
    public RPTTreeStateQuery(Object topLevelId, String filterExpression, Object lastLevelId) {
        super(new RPTSelectiveNodeIteratorCreator(
                new RPTRootNodeIteratorCreator(new Object[1][0]), 
                new RPTExpressionNodeAcceptor(filterExpression)), 
                lastLevelId);
        this.topLevelId = topLevelId;
        this.filterExpression = filterExpression;
    }

    /**
     * Lets a subclass supply its own acceptor while keeping the same root iterator creator and
     * stored fields.
     */
    protected RPTTreeStateQuery(IRPTNodeAcceptor acceptor, Object topLevelId, String filterExpression, Object lastLevelId) {
        super(new RPTSelectiveNodeIteratorCreator(
                new RPTRootNodeIteratorCreator(new Object[1][0]), acceptor),
                lastLevelId);
        this.topLevelId = topLevelId;
        this.filterExpression = filterExpression;
    }
    

    public static IRPTQueryMetaData getMetaData() {
        return new QueryMetaData();
    }
    
    @Override
    public RPTEventFilterElement createEventFilter(IRPTStateExtractorHelper stateExtractorHelper) throws RPTIllegalListenerException {
        RPTTreeRootFilterElement filterRoot = null;
        RPTTreeElement treeElement = null;
        if(stateExtractorHelper.getEventSource() instanceof RPTChainReport) {
            RPTChainReport chainReport = (RPTChainReport)stateExtractorHelper.getEventSource();
            // The search runs from the last chain element backward, so the last tree element in
            // the chain is the one used.
            for(int i = chainReport.getReportElementCount() - 1; i >= 0 ; i--) {
                if(chainReport.getReportElementAt(i) instanceof RPTTreeElement) {
                    treeElement = (RPTTreeElement)chainReport.getReportElementAt(i);
                    break;
                }
            }
        }
        else {
            // Outside a chain report the event source itself must be a tree element, or this cast
            // throws ClassCastException.
            treeElement = (RPTTreeElement)stateExtractorHelper.getEventSource(); 
        }
        Object[] levelIds = treeElement.getGrouperIds();
        
        if(levelIds != null && levelIds.length > 0) {
            // A mismatch is only logged; the filter is still built from the expression.
            if (!((String)levelIds[0]).equals(topLevelId)) {
                GlobalSystem.getLogFacility().error().write("Invalid query, top level specified in the query does not match actual tree structure\n" +                    
                    "topLevel in query=" + topLevelId + " top level in tree element=" + levelIds[0]);
            }
            
            try {
                // Any exception from variable expansion, expression parsing or spec construction
                // is wrapped as a cannot-create-filter listener exception below.
                BoolExpr expr = createExpressionForFlowConverter(treeElement.getTreeSpec().getTreeMetaData(), SecurityUtilities.expandSystemVariables(getFilterExpression(), getUserTicket()));
                RPTTreeFilterElementSpec filterSpec = new RPTTreeFilterElementSpec(expr, treeElement.getTreeSpec().getTreeMetaDataIdentifier(), lastLevelId_);
                filterRoot = new RPTTreeRootFilterElement(filterSpec);
            }
            catch (Exception e) {
                throw RPTIllegalListenerException.createCannotCreateFilter(e);
            }
        }
        return filterRoot;
    }
    
    /**
     * With null tree metadata the expression is built with null field metadata.
     */
    protected BoolExpr createExpressionForFlowConverter(IRPTTreeMetaData treeMetaData, String expression) throws ExprException{
        IFieldsMetaData fieldsMetaData = (treeMetaData != null) ? treeMetaData.getFieldsMetaData() : null;
        return new ValueBoolExpr(fieldsMetaData, expression);
    }
    
    
    @Override
	public String toString() {
        // Uses the registry's type name when the registry is initialized, otherwise the class
        // name; the cast relies on both constructors installing a selective iterator creator.
        String queryType = RPTQueryMetaDataRegistry.isInitialized() ?RPTQueryMetaDataRegistry.getInstance().getQueryTypeByClass(getClass()) : getClass().getName(); 
	    return "Query [type = '" + queryType + "' acceptor=" + ((RPTSelectiveNodeIteratorCreator)iteratorCreator_).getNodeAcceptor() + "]";
    }
    
    public Object getTopLevelId() {
        return topLevelId;
    }
    
    public String getFilterExpression() {
        return filterExpression;
    }
    
    @Override
    public boolean equals(Object obj) {
        // Identity shortcut; every other comparison is left to the superclass, so topLevelId and
        // filterExpression are not compared here.
        if(obj == this) {
            return true;
        }
        else {
            return super.equals(obj);
        }
    }
        
    static class QueryMetaData extends RPTAbstractTreeQueryMetaData {
       
        public QueryMetaData() {
            super(RPTTreeStateQuery.class, QUERY_TYPE_NAME, null);
        }
        
        @Override
        public IRPTStateQuery createDefaultQuery(RPTTreeElementSpec treeSpec) {
            // The default query takes the first grouper id as its top level with an empty
            // expression; a null spec yields null.
            return (treeSpec != null) ? new RPTTreeStateQuery(treeSpec.getGrouperIds()[0], "") : null;
        }
    }

    @Override
    public String getExpression() {
        return getFilterExpression();
    }    
    
    @Override
    public IRPTExpressionStateQuery deriveQuery(String expression) {
        // Keeps the top level and last level and replaces only the expression.
        return new RPTTreeStateQuery(topLevelId, expression, lastLevelId_);
    }       
}
