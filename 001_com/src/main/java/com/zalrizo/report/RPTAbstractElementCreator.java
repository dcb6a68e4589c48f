/*
 * Base element factory whose query check accepts the complete and empty state queries for any
 * spec. Custom-processing queries are accepted only when their registered metadata accepts the
 * class from getElementClass. The spec argument is not consulted here.
 */
package com.zalrizo.report;

import com.zalrizo.util.UtilityFunctions;

public abstract class RPTAbstractElementCreator < Element extends IRPTElement < Spec >, Spec extends IRPTElementSpec > implements
        IRPTElementCreator < Element, Spec > {

    protected static final Class[] DEFAULT_QUERY_SET = { RPTCompleteStateQuery.class, RPTEmptyStateQuery.class };

    protected abstract Class < Element > getElementClass();

    public boolean isQueryClassAcceptable(Class < ? extends IRPTStateQuery > queryClass, Spec spec) {
        boolean result = UtilityFunctions.indexOfInArray(queryClass, DEFAULT_QUERY_SET) >= 0;
        if (!result && IRPTCustomProcessingStateQuery.class.isAssignableFrom(queryClass)) {
            IRPTQueryMetaData qmd = RPTQueryMetaDataRegistry.getInstance().getQueryMetaData(queryClass);
            // A custom query class with no registered metadata stays rejected.
            if (qmd != null) {
                result = qmd.isSourceClassAcceptable(getElementClass());
            }
        }
        return result;
    }
}
