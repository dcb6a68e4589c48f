/*
 * Walks an expression tree depth-first by calling accept on each child with itself, so nested
 * nodes are reached in a fixed left-to-right order. Composite nodes (math, conditional and boolean
 * expressions, boolean elements, functions, fields and plain math elements) forward to their
 * parts. Leaf kinds such as boolean, unary and binary operations, macros and system-property
 * functions do nothing. Subclasses override single overloads to act on the nodes they care about,
 * and an override that should keep descending must call the superclass method.
 */
package com.zalrizo.util.expr.visitor;

import com.zalrizo.util.expr.DefaultMacro;
import com.zalrizo.util.expr.IField;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.expr.bool.BoolExprElement;
import com.zalrizo.util.expr.bool.IEvaluatable;
import com.zalrizo.util.expr.bool.operations.IBooleanOperation;
import com.zalrizo.util.expr.math.DefaultMathExprElement;
import com.zalrizo.util.expr.math.IMathElement;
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

import java.util.List;

/**
 * A visitor that recurses into all elements, except for the simplest leaf
 * elements like Boolean operations.
 */
public class RecursiveExprVisitor implements IExprVisitor {
	public void visit(MathExpr expr) {
		// Visits elements in list order; an empty list visits nothing.
		for (IMathElement element : expr.getElements()) {
			element.accept(this);
		}
	}

	public void visit(MathConditionalExpr expr) {
		// Visits the condition first, then the true branch, then the false branch. All three are
		// called directly, so none may be null.
		expr.getCondition().accept(this);
		expr.getIfTrueExpression().accept(this);
		expr.getIfFalseExpression().accept(this);
	}

	public void visit(BoolExpr expr) {
		List items = expr.getItems();
		List operations = expr.getOperations();
		// Interleaves items and operations: with 3 items and 2 operations the order is item0, op0,
		// item1, op1, item2. The index check skips an operation after the last item, so the
		// operations list needs one entry fewer than the items list.
		for (int i = 0; i < items.size(); i++) {
			((IEvaluatable)items.get(i)).accept(this);
			if (i < items.size() - 1) {
				((IBooleanOperation)operations.get(i)).accept(this);
			}
		}
	}

	public void visit(BoolExprElement element) {
		// Visits the left argument first. The right side is then walked as a range, as a list, or
		// as one value, checked in that order.
		accept(element.getLeftArgument());
		if (element.isRightArgRange()) {
			Object[] rightArgAsRange = element.getRightArgAsRange();
			for (int i = 0; i < rightArgAsRange.length; i++) {
				accept(rightArgAsRange[i]);
			}
		} else if (element.isRightArgList()) {
			List args = element.getRightArgAsList();
			for (Object arg : args) {
				accept(arg);
			}
		} else {
			accept(element.getRightArg());
		}
	}

	public void visit(IBooleanOperation operation) {
		// EMPTY
	}

	public void visit(AbstractFunction function) {
		// Visits the unary operation before the argument, as the other function overloads also do.
		accept(function.getUnaryOperation());
		accept(function.getArgument());
	}

	public void visit(AbstractBinaryFunction function) {
		accept(function.getUnaryOperation());
		accept(function.getArgument1());
		accept(function.getArgument2());
	}

	public void visit(AbstractNoArgsFunction function) {
		accept(function.getUnaryOperation());
	}

	public void visit(StringArgFunction function) {
		accept(function.getUnaryOperation());
	}

	public void visit(TimeOffsetFunction function) {
		accept(function.getUnaryOperation());
		// The time node is accepted directly, so a null time throws a NullPointerException here,
		// unlike the unary operation, which goes through the accept helper.
		function.getTime().accept(this);
	}

	public void visit(TimeFunction function) {
		accept(function.getUnaryOperation());
	}

	public void visit(ConvertTimeOnlyFunction function) {
		accept(function.getUnaryOperation());
		function.getArgument().accept(this);
	}
	
	public void visit(ConvertToTypeFunction function) {
		accept(function.getUnaryOperation());
		function.getField().accept(this);
	}
	
	public void visit(CurrentDateFunction function) {
		accept(function.getUnaryOperation());
	}
	
	public void visit(DateFunction function) {
		accept(function.getUnaryOperation());
		function.getTime().accept(this);
	}
	
	public void visit(CurrentDayOfWeekFunction function) {
		accept(function.getUnaryOperation());
	}
	
	public void visit(IUnaryOperation operation) {
		// EMPTY
	}

	public void visit(IField field) {
		accept(field.getUnaryOperation());
	}

	public void visit(AbstractBinaryMathOperation operation) {
		// EMPTY
	}

	public void visit(DefaultMathExprElement element) {
		accept(element.getUnaryOperation());
	}

	public void visit(DefaultMacro macro) {
		// EMPTY
	}

	public void visit(SystemPropertyFunction function) {
		// EMPTY
	}
	
	public void visit(IFunction function) {
		// EMPTY
	}

	/**
	 * Dispatches only objects that implement IExprVisitable; null and any other values are skipped
	 * silently.
	 */
	protected void accept(Object o) {
		if (o instanceof IExprVisitable) {
			((IExprVisitable)o).accept(this);
		}
	}
}
