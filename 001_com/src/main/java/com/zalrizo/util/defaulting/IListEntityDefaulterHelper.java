/*
 * A defaulter helper for list-valued data. It returns the entities currently in the list and finds
 * candidate entities by list and class identifiers. It also tests a candidate against a boolean
 * expression, a check that may throw ExprException.
 */
package com.zalrizo.util.defaulting;

import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.bool.BoolExpr;

import java.util.List;

public interface IListEntityDefaulterHelper extends IDefaulterHelper {
    public List<IListEntity> getCurrentEntities();

    public List<IListEntity> getAvailableEntities(
            String listEntityIdentifier,
            String classIdentifier);

    public boolean evaluateCandidateEntity(IListEntity listEntity,
            BoolExpr expression) throws ExprException;

}
