package com.zalrizo.util.expr.math;

import com.zalrizo.util.expr.IField;

/**
 * Fields which can be evaluated.
 * Fields are exposed by fields metadata. 
 * They can have {@link IUnaryOperation unary operation} applied.
 */
public interface IMathExprField extends IField, IMathEvaluatable, IMathExprElement {

}
