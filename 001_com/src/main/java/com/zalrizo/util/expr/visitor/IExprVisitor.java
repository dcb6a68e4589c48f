/*
 * Declares the callbacks for walking parsed expression trees, with one visit overload per node
 * kind: math and conditional expressions, boolean expressions with their elements and operations,
 * many function types, unary and binary math operations, fields, plain math elements and macros.
 * Nodes receive a visitor through accept, and RecursiveExprVisitor calls accept on child nodes to
 * descend. Java picks among these overloads by the argument's compile-time type. A node held as
 * IFunction therefore reaches visit(IFunction) even when its runtime class has a more specific
 * overload here, so an implementer must handle each overload it cares about.
 */
package com.zalrizo.util.expr.visitor;

import com.zalrizo.util.expr.DefaultMacro;
import com.zalrizo.util.expr.IField;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.expr.bool.BoolExprElement;
import com.zalrizo.util.expr.bool.operations.IBooleanOperation;
import com.zalrizo.util.expr.math.DefaultMathExprElement;
import com.zalrizo.util.expr.math.MathConditionalExpr;
import com.zalrizo.util.expr.math.MathExpr;
import com.zalrizo.util.expr.math.functions.AbstractBinaryFunction;
import com.zalrizo.util.expr.math.functions.AbstractFunction;
import com.zalrizo.util.expr.math.functions.AbstractNoArgsFunction;
import com.zalrizo.util.expr.math.functions.ConvertTimeOnlyFunction;
import com.zalrizo.util.expr.math.functions.ConvertToTypeFunction;
import com.zalrizo.util.expr.math.functions.CurrentDateFunction;
import com.zalrizo.util.expr.math.functions.CurrentDayOfWeekFunction;
import com.zalrizo.util.expr.math.functions.DateFunction;
import com.zalrizo.util.expr.math.functions.IFunction;
import com.zalrizo.util.expr.math.functions.StringArgFunction;
import com.zalrizo.util.expr.math.functions.SystemPropertyFunction;
import com.zalrizo.util.expr.math.functions.TimeFunction;
import com.zalrizo.util.expr.math.functions.TimeOffsetFunction;
import com.zalrizo.util.expr.math.operations.AbstractBinaryMathOperation;
import com.zalrizo.util.expr.math.operations.IUnaryOperation;

public interface IExprVisitor {
	void visit(MathExpr expr);

	void visit(MathConditionalExpr expr);

	void visit(BoolExpr expr);

	void visit(BoolExprElement element);

	void visit(IBooleanOperation operation);

	void visit(AbstractFunction function);

	void visit(AbstractBinaryFunction function);

	void visit(AbstractNoArgsFunction function);

	void visit(StringArgFunction function);

	void visit(TimeOffsetFunction function);

	void visit(TimeFunction function);

	void visit(ConvertTimeOnlyFunction function);
	
	void visit(ConvertToTypeFunction function);
	
	void visit(CurrentDateFunction function);
	
	void visit(DateFunction function);
	
	void visit(CurrentDayOfWeekFunction function);
	
	void visit(IUnaryOperation operation);

	void visit(IField field);

	void visit(AbstractBinaryMathOperation operation);

	void visit(DefaultMathExprElement element);

	void visit(DefaultMacro macro);
	
	void visit(SystemPropertyFunction function);
	
	/**
	 * This general function overload is chosen only when the argument's static type is IFunction
	 * or a subtype with no closer overload above.
	 */
	void visit(IFunction function);

}
