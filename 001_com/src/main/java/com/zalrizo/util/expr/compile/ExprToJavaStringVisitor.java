/*
 * Walks an expression tree and emits Java source for JEL, building on the SQL-style text of
 * ExprToStringVisitor. Comparisons, IN, BETWEEN, null tests and pattern matches become calls to
 * helpers such as equal, in, between and isNull, and AND/OR become && and ||. Numbers get a 'd'
 * suffix, and field names become Java-safe identifiers. Custom functions are emitted as calls only
 * when a compilable provider taken from the expression supplies a library class, and those classes
 * are gathered for getCustomLibraryClasses.
 */
package com.zalrizo.util.expr.compile;

import com.zalrizo.util.expr.ExprUtils;
import com.zalrizo.util.expr.IExpression;
import com.zalrizo.util.expr.IField;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.expr.bool.BoolExprElement;
import com.zalrizo.util.expr.bool.operations.AndBooleanOperation;
import com.zalrizo.util.expr.bool.operations.IBooleanOperation;
import com.zalrizo.util.expr.bool.operations.OrBooleanOperation;
import com.zalrizo.util.expr.math.IMathEvaluatable;
import com.zalrizo.util.expr.math.MathExpr;
import com.zalrizo.util.expr.math.functions.AbstractBinaryFunction;
import com.zalrizo.util.expr.math.functions.AbstractFunction;
import com.zalrizo.util.expr.math.functions.AbstractNoArgsFunction;
import com.zalrizo.util.expr.math.functions.TimeOffsetFunction;
import com.zalrizo.util.expr.math.operations.IUnaryOperation;
import com.zalrizo.util.expr.visitor.ExprToStringVisitor;
import com.zalrizo.util.expr.visitor.IExprVisitable;
import com.zalrizo.util.value.Value;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Converts an expression to Java code that can be compiled.
 * <p/>
 * Functions from the <code>Functions</code> class are collected as reserved function names; custom compilable
 * functions are only used for names not found there.
 */
public class ExprToJavaStringVisitor extends ExprToStringVisitor
{
    /**
     * Maximum number of list items per in(...) call; longer lists are split into several calls.
     */
    private static final int INLINE_LIST_LIMIT = 10;
    /**
     * Every public method name of Functions, including those inherited from Object; a function
     * with any of these names is never routed through the custom provider.
     */
    private static final Set<String> functionNames = new HashSet<String>();
    static {
        for (Method method : Functions.class.getMethods()) {
            functionNames.add(method.getName());
        }
    }

    /** indicates whether getValue method must return 1 or 0 in case of true or false */
    private final boolean boolExpr;
    /**
     * Last compilable provider met on a BoolExpr or MathExpr. It is overwritten, never restored,
     * so after a nested expression is visited its provider stays in effect for the nodes that
     * follow.
     */
    private ICustomCompilableFunctionProvider customFunctionProvider;
    /**
     * Set of library classes returned by the provider; the same class is recorded once.
     */
    private Set<Class> customLibraryClasses = new HashSet<Class>();

    /**
     * Visits nothing; the caller must pass this visitor to accept, as
     * ExpressionCompiler.getJavaExpression does.
     */
    public ExprToJavaStringVisitor(boolean boolExpr)
    {
        this.boolExpr = boolExpr;
    }

    /**
     * Derives the boolean flag from the expression type and visits the expression at once, so
     * getValue is ready straight away.
     */
    public ExprToJavaStringVisitor(IExpression expr)
    {
        this.boolExpr = (expr instanceof BoolExpr);
        expr.accept(this);
    }

    /**
     * For a boolean expression the body is wrapped as (body) ? YES : NO, with both constants
     * printed as doubles.
     */
    public String getValue()
    {
        // return resulting 1 or 0 in case of true and false so this expression
        // can be calculated by Java without any postprocessing
        if (boolExpr)
            return "(" + super.getValue() + ") ? " + (double)Value.YES + " : " + (double)Value.NO;
        else
            return super.getValue();
    }

    /**
     * Returns a new array of the classes gathered so far; its order follows HashSet iteration.
     */
    public Class[] getCustomLibraryClasses()
    {
        return customLibraryClasses.toArray(new Class[customLibraryClasses.size()]);
    }


    @Override
    public void visit(BoolExpr expr)
    {
        if (expr.getCustomFunctionProvider() instanceof ICustomCompilableFunctionProvider) {
            customFunctionProvider = (ICustomCompilableFunctionProvider)expr.getCustomFunctionProvider();
        }
        // The NOT flag is changed on the tree itself during the visit and then put back, so the
        // expression is mutated while it is being visited.
        boolean bck = expr.getHasNotOperation();
        if (bck) {
            // logical NOT is performed outside brackets so
            // remove this flag for body of expression
            expr.setHasNotOperation(false);
            append("!");
        }
        super.visit(expr);
        // restore has NOT field !!!
        expr.setHasNotOperation(bck);
    }


    @Override
    public void visit(MathExpr me)
    {
        // Same provider capture as for BoolExpr, so functions inside math expressions can also be
        // emitted as custom calls.
        if (me.getCustomFunctionProvider() instanceof ICustomCompilableFunctionProvider) {
            customFunctionProvider = (ICustomCompilableFunctionProvider)me.getCustomFunctionProvider();
        }
        super.visit(me);
    }


    /**
     * The custom call is tried first; when appendCompilableFunction returns false, the base
     * visitor writes the function instead.
     */
    @Override
    public void visit(AbstractFunction function)
    {
        // first check  operation - a bit worse than AOP :)
        if (appendCompilableFunction(function.getStringPresentation(), function.getUnaryOperation(), function.getArgument())) {
            return;
        }
        super.visit(function);
    }


    @Override
    public void visit(AbstractBinaryFunction function)
    {
        // first check  operation - a bit worse than AOP :)
        if (appendCompilableFunction(function.getStringPresentation(), function.getUnaryOperation(),
            function.getArgument1(), function.getArgument2())) {
            return;
        }
        super.visit(function);
    }

    @Override
    public void visit(AbstractNoArgsFunction function)
    {
        // first check  operation - a bit worse than AOP :)
        if (appendCompilableFunction(function.getStringPresentation(), function.getUnaryOperation())) {
            return;
        }
        super.visit(function);
    }

    /**
     * Emits timeOffset(time, years, months, days, hours, minutes, seconds[, "zone"]), with the six
     * parts parsed from the offset string by TimeOffsetFunction.Offset. super.append skips this
     * class's 'd' suffixing, so the parts are printed as they are.
     */
    @Override
    public void visit(TimeOffsetFunction function)
    {
        try {
            append("timeOffset(");
            function.getTime().accept(this);
            TimeOffsetFunction.Offset offset = new TimeOffsetFunction.Offset(function.getOffsetString());
            append(",");
            super.append(offset.yearOffset_);
            append(",");
            super.append(offset.monthOffset_);
            append(",");
            super.append(offset.dayOfMonthOffset_);
            append(",");
            super.append(offset.hourOffset_);
            append(",");
            super.append(offset.minuteOffset_);
            append(",");
            super.append(offset.secondOffset_);
            final String timeZoneString = function.getTimeZoneString();
            if (timeZoneString != null) {
                append(",");
                append(getQuotedStringArg(timeZoneString));
            }
            append(")");
        }
        catch (Exception e) {
            // Any exception, such as a failure to parse the offset, is rethrown unchecked because
            // visit declares none.
            throw new RuntimeException(e);
        }
    }


    /**
     * Emits a custom call only if the name is not in Functions, a provider is set, the provider
     * returns a library class and the extra parameters are non-empty. The output is
     * [unaryOp]name(extra..., args...); for example name f, extras {X} and args a, b give f(X, a,
     * b). The class is recorded as soon as the provider returns it, even when the method then
     * returns false.
     */
    private boolean appendCompilableFunction(String stringPresentation, IUnaryOperation unaryOp, IMathEvaluatable... args)
    {
        if (!functionNames.contains(stringPresentation) && customFunctionProvider != null) {
            Class aClass = customFunctionProvider.getCompilableFunctionLibrary(stringPresentation);
            if (aClass != null) {
                customLibraryClasses.add(aClass);
                final String[] underlyingClassNames = customFunctionProvider.getCompilableFunctionExtraParams(stringPresentation);
                if (underlyingClassNames != null && underlyingClassNames.length > 0) {
                    boolean first = true;
                    // The unary operation is written before the function name.
                    if (unaryOp != null) {
                        unaryOp.accept(this);
                    }
                    append(stringPresentation);
                    append("(");
                    for (String underlyingClassName : underlyingClassNames) {
                        if (first) {
                            first = false;
                        } else
                            append(", ");
                        // Extra parameters are appended as raw Java text, without quoting.
                        append(underlyingClassName);
                    }
                    for (IMathEvaluatable arg : args) {
                        if (first) {
                            first = false;
                        } else
                            append(", ");
                        // A missing argument is written as the Java literal null.
                        if (arg == null)
                            append("null");
                        else
                            arg.accept(this);
                    }
                    append(")");
                    return true;
                }
            }
        }
        return false;
    }


    @Override
    public void visit(BoolExprElement expression)
    {
        // Each operator maps to a helper function in the generated Java; any other operation falls
        // back to the base visitor's text.
        switch (expression.getOperation()) {
            case BoolExpr.EQ_OP:
                appendComparison(expression, "equal", expression.getLeftArgument(), expression.getRightArg());
                break;
            case BoolExpr.NE_OP:
                // Not-equal reuses equal with the NOT handling reversed; see appendEquality.
                appendEquality(expression, expression.getLeftArgument(), expression.getRightArg());
                break;
            case BoolExpr.MATCHES_OP:
                appendComparison(expression, "matches", expression.getLeftArgument(), expression.getRightArg());
                break;
            case BoolExpr.LIKE_OP:
                appendComparison(expression, "like", expression.getLeftArgument(), expression.getRightArg());
                break;
            case BoolExpr.LIKE_IC_OP:
                appendComparison(expression, "likeIgnoringCase", expression.getLeftArgument(), expression.getRightArg());
                break;
            case BoolExpr.LT_OP:
                appendComparison(expression, "lt", expression.getLeftArgument(), expression.getRightArg());
                break;
            case BoolExpr.GT_OP:
                appendComparison(expression, "gt", expression.getLeftArgument(), expression.getRightArg());
                break;
            case BoolExpr.LT_EQ_OP:
                appendComparison(expression, "lte", expression.getLeftArgument(), expression.getRightArg());
                break;
            case BoolExpr.GT_EQ_OP:
                appendComparison(expression, "gte", expression.getLeftArgument(), expression.getRightArg());
                break;
            case BoolExpr.IN_OP:
                appendInList(expression, expression.getLeftArgument(), expression.getRightArgAsList());
                break;
            case BoolExpr.IN_CSS_OP:
                appendInCss(expression, expression.getLeftArgument(), expression.getRightArg());
                break;
            case BoolExpr.BETWEEN_OP:
                appendBetween(expression, expression.getLeftArgument(), expression.getRightArgAsRange());
                break;
            case BoolExpr.IS_NULL_OP:
                appendNullTest(expression, expression.getLeftArgument());
                break;
            case BoolExpr.EQ_IC_OP:
                appendComparison(expression, "equalIgnoringCase", expression.getLeftArgument(), expression.getRightArg());
                break;

            default:
                super.visit(expression);
        }
    }


    /**
     * Reversed NOT handling: a plain element yields !equal(a, b), while a NOT element yields
     * equal(a, b).
     */
    private void appendEquality(BoolExprElement expression, Object left, Object right)
    {
        if (!expression.getHasNotOperation())
            append("!");
        append("equal(");
        processBoolExprElementLeftArgument(expression, left);
        append(", ");
        processBoolExprElementRightArgument(expression, right);
        append(")");
    }

    /**
     * Writes funcName(left, right), prefixed by ! when the NOT flag is set; for example a NOT
     * less-than becomes !lt(a, b).
     */
    private void appendComparison(BoolExprElement expression, String funcName, Object left, Object right)
    {
        if (expression.getHasNotOperation())
            append("!");
        append(funcName);
        append("(");
        processBoolExprElementLeftArgument(expression, left);
        append(", ");
        processBoolExprElementRightArgument(expression, right);
        append(")");
    }


    /**
     * right holds the two bounds; each is visited when it is a sub-expression and otherwise
     * written as a literal through getQuotedStringArg, for example between(x, 1.0, 5.0).
     */
    private void appendBetween(BoolExprElement expression, Object left, Object[] right)
    {
        if (expression.getHasNotOperation())
            append("!");
        append("between(");
        processBoolExprElementLeftArgument(expression, left);
        append(", ");
        if (right[0] instanceof IExprVisitable) {
            ((IExprVisitable)right[0]).accept(this);
        } else
            append(getQuotedStringArg(right[0]));
        append(", ");
        if (right[1] instanceof IExprVisitable) {
            ((IExprVisitable)right[1]).accept(this);
        } else
            append(getQuotedStringArg(right[1]));
        append(")");
    }


    /**
     * Example: 25 items give (in(x, i1..i10) || in(x, i11..i20) || in(x, i21..i25)). The outer
     * brackets appear only above 10 items, so that a leading ! negates the whole || chain. Exactly
     * 10 items give a single in(...) because no item follows the tenth. An empty list gives in(x).
     */
    private void appendInList(BoolExprElement expression, Object left, List list)
    {
        if (expression.getHasNotOperation())
            append("!");

        boolean brackets = list.size() > INLINE_LIST_LIMIT;
        if (brackets)
            append("(");

        int count = 0;
        append("in(");
        processBoolExprElementLeftArgument(expression, left);

        for (Iterator it = list.iterator(); it.hasNext();) {
            Object listItem = it.next();
            append(", ");
            if (listItem instanceof IExprVisitable) {
                ((IExprVisitable)listItem).accept(this);
            } else
                append(getQuotedStringArg(listItem));
            count++;
            // split long lists into several in(...) calls joined with ||,
            // repeating the left argument for each of them
            if ((count % INLINE_LIST_LIMIT) == 0 && it.hasNext()) {
                append(") || in(");
                // The left argument is written again for each chunk, so the generated code
                // evaluates it once per chunk.
                processBoolExprElementLeftArgument(expression, left);
            }
        }
        append(")");

        if (brackets)
            append(")");
    }


    /**
     * Same shape as appendComparison, with inCss as the helper.
     */
    private void appendInCss(BoolExprElement expression, Object left, Object right)
    {
        if (expression.getHasNotOperation())
            append("!");
        append("inCss(");
        processBoolExprElementLeftArgument(expression, left);
        append(", ");
        processBoolExprElementRightArgument(expression, right);
        append(")");
    }


    /**
     * NOT chooses a different helper here, isNotNull, instead of adding a ! prefix.
     */
    private void appendNullTest(BoolExprElement expression, Object left)
    {
        append((expression.getHasNotOperation()) ? "isNotNull(" : "isNull(");
        processBoolExprElementLeftArgument(expression, left);
        append(")");
    }


    /**
     * The unary operation comes first, then the field name in its Java-safe form; for example 1 st
     * becomes $$$1$x$st.
     */
    public void visit(IField field)
    {
        final IUnaryOperation uop = field.getUnaryOperation();
        if (uop != null)
            uop.accept(this);

        String fieldId = String.valueOf(field.getIdentifier());
        final String value = ExpressionCompiler.translateFieldToJavaRepresentation(fieldId);
        append(value);
    }


    /**
     * Operators other than AND and OR are written as their own toString text.
     */
    public void visit(IBooleanOperation operation)
    {
        String op = operation.toString();
        if (op.equals(AndBooleanOperation.STRING_PRESENTATION))
            op = "&&";
        else if (op.equals(OrBooleanOperation.STRING_PRESENTATION))
            op = "||";
        append(op);
    }


    /**
     * Values of a type with a numeric form are written as a double without a suffix, for example 3
     * becomes 3.0; anything else is escaped and put in double quotes.
     */
    public String getQuotedStringArg(Object x)
    {
        if (x instanceof Value && Value.canHaveNumericRepresentation(((Value)x).type())) {
            // dates, numbers and boolean values.
            return String.valueOf(((Value)x).doubleValue());
        } else {
            return '\"' + ExprUtils.escapeString(x.toString()) + '\"';
        }
    }


    /**
     * Numbers, and Values whose type is stored as a double, get a 'd' suffix (Integer 5 becomes
     * 5d) so JEL reads them as double literals; everything else, including the strings from
     * getQuotedStringArg, is passed on unchanged.
     */
    protected void append(Object object)
    {
        if (object instanceof Value) {
            Value xv = (Value)object;
            if (Value.isTypeRepresentedAsDouble(xv.type()))
                object = xv.toString() + 'd';
        } else if ((object instanceof Number))
             object = object.toString() + 'd';

        super.append(object);
    }
}
