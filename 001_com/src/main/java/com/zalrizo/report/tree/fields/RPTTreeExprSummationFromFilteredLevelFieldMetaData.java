/*
 * Adds a boolean filter expression to level metadata. checkStructure verifies that the filter
 * parses against the field set by building a BoolExpr and discarding it, and turns any
 * ExprException into a metadata error for this field.
 */
package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTMetaDataException;
import com.zalrizo.report.tree.RPTTreeMetaDataException;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.bool.BoolExpr;

public class RPTTreeExprSummationFromFilteredLevelFieldMetaData extends RPTTreeExprFromLevelFieldMetaData {
    protected String levelNodeFilter_;

    public String getLevelNodeFilter() {
        return levelNodeFilter_;
    }

    public void setLevelNodeFilter(String levelNodeFilter) {
        levelNodeFilter_ = levelNodeFilter;
    }

    public void checkStructure() throws RPTMetaDataException {
        super.checkStructure();

        try {
            new BoolExpr(fieldsMetaData_, levelNodeFilter_);
        } catch (ExprException e) {
            throw RPTTreeMetaDataException.createErrorInFieldExpression(getIdentifier(), e);
        }
    }
}
