/*
 * Multi-level tree query whose nodes pass through an RPTPermissionedNodeAcceptor for the top
 * level, built with the user ticket current in GlobalSystem. createExpressionForFlowConverter adds
 * the user's permission expression for the top level to the filter the base query builds.
 * deriveQuery makes a copy with a new filter, and QueryMetaData builds a default query over the
 * tree's first and last groupers.
 */
package com.zalrizo.report.tree.query;

import com.zalrizo.report.IRPTExpressionStateQuery;
import com.zalrizo.report.IRPTQueryMetaData;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTQueryMetaDataRegistry;
import com.zalrizo.report.tree.IRPTTreeMetaData;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.bool.BoolExpr;

public class RPTPermissionedTreeStateQuery extends RPTTreeStateQuery
{
    static final long serialVersionUID = 7865695876504576946L;
    
    private String filterExpression;
    Object metaDataId_;
    Object topLevelId_;
    
    private static final String multiLevelFilterType = "Multi-level filter";
    
    public RPTPermissionedTreeStateQuery(Object o_topLevelId_, String filterExpression, Object o_treeFieldsMetaDataId_)
    {
       // No last level is given.
       this(o_topLevelId_, filterExpression, o_treeFieldsMetaDataId_, null);
    }
    
    public RPTPermissionedTreeStateQuery(Object o_topLevelId_, String filterExpression_, Object o_treeFieldsMetaDataId_, Object o_lastLevelId_)
    {
        // The ticket is read at construction time, so each query, including each derived one,
        // filters for the user current when it is built.
        super(new RPTPermissionedNodeAcceptor(GlobalSystem.getUserTicket(), o_topLevelId_, filterExpression_, o_treeFieldsMetaDataId_), o_topLevelId_, filterExpression_, o_lastLevelId_);
        
        topLevelId_ = o_topLevelId_;
        filterExpression = filterExpression_;
        metaDataId_ = o_treeFieldsMetaDataId_;
        // lastLevelId_ is inherited and is set here to the same value already passed to super.
        lastLevelId_ = o_lastLevelId_;
    }
    
    public static IRPTQueryMetaData getMetaData()
    {
    	return new QueryMetaData();
    }
    
    protected BoolExpr createExpressionForFlowConverter(IRPTTreeMetaData o_treeMetaData_,String o_expression_) throws ExprException
    {
    	BoolExpr result = super.createExpressionForFlowConverter(o_treeMetaData_, o_expression_);
    	
    	// The permission expression is looked up for the top level only and compiled by the base
    	// method. It is appended to the plain filter with the default operation unless it is
    	// empty, and becomes the whole result when there is no plain filter.
    	BoolExpr userExpr = super.createExpressionForFlowConverter(o_treeMetaData_, RPTPermissionedNodeAcceptor.getUserExpressionForLevel(o_treeMetaData_.getIdentifier(), topLevelId_, getUserTicket()));
    	if (result != null) {
    		if (!userExpr.isEmpty())
    			result.addElementWithDefaultOperation(userExpr);
    	}
    	else
    		result = userExpr;
    	
    	return result;
    }
    
    public String toString()
    {
        // Until the registry is initialized, the class name is shown in place of the type name.
        String queryTypeName = RPTQueryMetaDataRegistry.isInitialized() ? RPTQueryMetaDataRegistry.getInstance().getQueryTypeByClass(this.getClass()) : this.getClass().getName();
        return "Query" +
                " [" + 
				"type = '" + queryTypeName + "'" +
                " acceptor=" + ((RPTSelectiveNodeIteratorCreator)iteratorCreator_).getNodeAcceptor() + 
                "]";
    }

    public Object getTopLevelId()
    {
        return topLevelId_;
    }

    public String getFilterExpression()
    {
        return filterExpression;
    }

    public Object getMetaDataId() 
    {
        return metaDataId_;
    }
    
    public boolean equals(Object o)
    {
    	if (o == this)
    		return true;
    	
    	return super.equals(o);
    }
    
    static class QueryMetaData extends RPTAbstractTreeQueryMetaData
    {
    	public QueryMetaData()
    	{
    		// No event classes are given for this type.
    		super(RPTPermissionedTreeStateQuery.class,multiLevelFilterType,null);
    	}
    	
		@Override
		public IRPTStateQuery createDefaultQuery(RPTTreeElementSpec treeSpec_)
		{
			if (treeSpec_ != null) {
				Object[] groupers = treeSpec_.getGrouperIds();
				// Default query: the first grouper as top level, an empty filter, and the last
				// grouper as last level; with a single grouper both are the same.
				return new RPTPermissionedTreeStateQuery(groupers[0],"",treeSpec_.getTreeMetaDataIdentifier(), groupers[groupers.length - 1]);
			}
			else
				return null;
		}    	
    }

	public IRPTExpressionStateQuery deriveQuery(String filterExpression_) 
	{
        // Only the filter changes; top level, metadata id and last level are kept.
        return new RPTPermissionedTreeStateQuery(topLevelId_, filterExpression_, metaDataId_, lastLevelId_);
	}
}
