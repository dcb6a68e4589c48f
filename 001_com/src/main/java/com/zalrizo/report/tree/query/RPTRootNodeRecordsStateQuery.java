/*
 * Hands the base query a node iterator creator built from the paths: an RPTRootNodeIteratorCreator
 * alone, or one wrapped in an RPTSelectiveNodeIteratorCreator with an expression acceptor when a
 * filter expression is given. The paths and the expression are stored only for the getters, and
 * the filter stays null with the one-argument constructor. getMetaData returns a new QueryMetaData
 * on every call, which names the query type and builds its default query.
 */
package com.zalrizo.report.tree.query;

import com.zalrizo.report.IRPTQueryMetaData;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.tree.RPTTreeElementSpec;

/**
 * Node records state query over the children of the nodes identified by group value paths,
 * optionally only those satisfying a filter expression.
 */
public class RPTRootNodeRecordsStateQuery extends RPTNodeRecordsStateQuery
{
    static final long serialVersionUID = -4301906658216347730L;

    private static final String NAME = "Root node records state query";

    private Object[][] groupValuePaths;
    private String filterExpression;

    public RPTRootNodeRecordsStateQuery(Object[][] groupValuePaths)
    {
        super(new RPTRootNodeIteratorCreator(groupValuePaths));
        this.groupValuePaths = groupValuePaths;
    }

    public RPTRootNodeRecordsStateQuery(Object[][] groupValuePaths, String filterExpression)
    {
        super(new RPTSelectiveNodeIteratorCreator(new RPTRootNodeIteratorCreator(groupValuePaths), new RPTExpressionNodeAcceptor(filterExpression)));
        this.groupValuePaths = groupValuePaths;
        this.filterExpression = filterExpression;
    }

    public static IRPTQueryMetaData getMetaData()
    {
        return new QueryMetaData();
    }

    public Object[][] getGroupValuePaths()
    {
        return groupValuePaths;
    }

    public String getFilterExpression()
    {
        return filterExpression;
    }

    static class QueryMetaData extends RPTAbstractTreeQueryMetaData
    {
        public QueryMetaData()
        {
            super(RPTRootNodeRecordsStateQuery.class, NAME, null);
        }

        /**
         * The default query gives the records of the top level nodes.
         */
        public IRPTStateQuery createDefaultQuery(RPTTreeElementSpec spec)
        {
            // new Object[1][0] is a set holding one empty path, which the root iterator creator
            // resolves to the tree root, so the query covers the top level nodes; a null spec
            // gives no default query.
            return (spec != null) ? new RPTRootNodeRecordsStateQuery(new Object[1][0]) : null;
        }
    }
}
