package com.zalrizo.report.tree.query;

import com.zalrizo.report.IRPTQueryMetaData;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTConvertedStateQuery;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.report.tree.RPTTreeFilterElementSpec;

/**
 * State query converted by a tree filter element: the state and the events pass through a
 * filter built from the tree filter spec.
 */
public class RPTTreeFilterStateQuery extends RPTConvertedStateQuery
{
    static final long serialVersionUID = 2181934519452780067L;

    private static final String NAME = "Tree filter state query";

    /**
     * The filter spec gives the metadata and the filter that the converted state and events go
     * through.
     */
    public RPTTreeFilterStateQuery(RPTTreeFilterElementSpec filterSpec)
    {
        super(filterSpec);
    }

    public static IRPTQueryMetaData getMetaData()
    {
        return new QueryMetaData();
    }

    static class QueryMetaData extends RPTAbstractTreeQueryMetaData
    {
        public QueryMetaData()
        {
            super(RPTTreeFilterStateQuery.class, NAME, null);
        }

        /**
         * The default query filters nothing, on the tree's metadata.
         */
        public IRPTStateQuery createDefaultQuery(RPTTreeElementSpec spec)
        {
            // Without a tree spec there is no metadata identifier to build the filter spec on, so
            // no default query is made and null is returned.
            return (spec != null) ? new RPTTreeFilterStateQuery(new RPTTreeFilterElementSpec(spec.getTreeMetaDataIdentifier())) : null;
        }
    }
}
