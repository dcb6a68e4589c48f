/*
 * Turns an expression tree back into text by double dispatch: each node's accept calls the
 * matching visit overload here, and every overload writes into one shared StringBuilder that
 * getValue returns. Math expressions, conditionals, boolean groups and comparisons, functions,
 * fields and operators each have their own layout, and nested nodes are written by recursing
 * through accept. SQL format and its two parameters are read while the text is produced, so they
 * must be set before visiting. With SQL on, field names and right-hand comparison values are
 * converted for SQL; without it, right-hand values may be swapped for field value descriptions.
 * The buffer is never cleared, so reusing an instance appends to the earlier text.
 */
package com.zalrizo.util.expr.visitor;

import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.StringConvertUtilityFunctions;
import com.zalrizo.util.data.SQL;
import com.zalrizo.util.data.SQLdb;
import com.zalrizo.util.expr.DefaultMacro;
import com.zalrizo.util.expr.ExprUtils;
import com.zalrizo.util.expr.IField;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.expr.bool.BoolExprElement;
import com.zalrizo.util.expr.bool.IEvaluatable;
import com.zalrizo.util.expr.bool.arguments.IArgumentsComparator;
import com.zalrizo.util.expr.bool.operations.IBooleanOperation;
import com.zalrizo.util.expr.math.DefaultMathExprElement;
import com.zalrizo.util.expr.math.IMathElement;
import com.zalrizo.util.expr.math.IMathEvaluatable;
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
import com.zalrizo.util.value.PackageFriend;
import com.zalrizo.util.value.Value;

import java.util.Date;
import java.util.List;

public class ExprToStringVisitor implements IExprVisitor {

    /**
     * Accumulates text across every visit and is never reset, so visiting a second expression
     * appends after the first.
     */
    private StringBuilder output = new StringBuilder();

    /**
     * Off by default; when on, field names go through SQL.adjustName and right-hand comparison
     * values get SQL conversions instead of value descriptions.
     */
    protected boolean sqlFormat_ = false;
    protected boolean sqlDateTime_;
    protected boolean sqlSimpleMode_;

    /** Field metadata taken from the first visited expression; used to translate field tags to field ids.
     */
    private IFieldsMetaData fieldsMetaData;

    /**
     * Returns everything written so far without clearing it; calling it mid-walk gives partial
     * text.
     */
    public String getValue() {
        return output.toString();
    }

    /**
     * The flag is read during visits, so it only affects expressions visited after the call.
     */
    public void setSqlFormat(boolean sqlFormat)
    {
        sqlFormat_ = sqlFormat;
    }
    
    /**
     * @param sqlDateTime applicable only if SQL format is on: 
     *                    if <code>true</code> then in SQL comparision date/time will be translated to date,
     *                    otherwise to number of nanoseconds since epoch
     * @param sqlSimpleMode applicable only if SQL format is on:
     *                      if <code>true</code> then in SQL comparision values are converted to their simple mode types
     */
    public void setSqlParams(boolean sqlDateTime, boolean sqlSimpleMode)
    {
        sqlDateTime_ = sqlDateTime;
        sqlSimpleMode_ = sqlSimpleMode;
    }

    public void visit(MathExpr element)
    {
        // Only the first MathExpr or BoolExpr visited supplies metadata; later expressions with
        // other metadata are still named through the first one's tag table.
        if (fieldsMetaData == null) {
            fieldsMetaData = element.getFieldsMetaData();
        }

        // Elements are written in stored order; a nested MathExpr is wrapped in parentheses so its
        // grouping is kept, e.g. elements 2, *, (1 + 3) print as "2.0 * (1.0 + 3.0)" rather than
        // text that would read as 2*1+3.
        for (IMathElement me : element.getElements()) {
            boolean writeParanthesis = me instanceof MathExpr;

            if (writeParanthesis)
                append("(");

            me.accept(this);

            if (writeParanthesis)
                append(")");
        }
    }

    public void visit(MathConditionalExpr expr)
    {
        // Always parenthesised so the ternary keeps its extent when embedded in a larger
        // expression, giving "(cond ? a : b)".
        append("(");
        expr.getCondition().accept(this);
        append(" ? ");
        expr.getIfTrueExpression().accept(this);
        append(" : ");
        expr.getIfFalseExpression().accept(this);
        append(")");
    }

    public void visit(BoolExpr expr)
    {
        if (fieldsMetaData == null) {
            fieldsMetaData = expr.getFieldsMetaData();
        }

        // NOT is written before the opening parenthesis, so a negated nested group reads "NOT (x
        // op y)".
        if (expr.getHasNotOperation()) {
            append("NOT");
            append(" ");
        }

        List items = expr.getItems();
        List operations = expr.getOperations();

        // Only nested groups with two or more items get parentheses; a top-level group or a
        // single-item group is written bare.
        boolean needParanthesis = expr.getParent() != null && items.size() > 1;

        if (needParanthesis)
            append("(");

        // Operation i joins item i and item i+1, so the operations list must hold at least
        // items.size()-1 entries; no operator follows the last item.
        for (int i = 0; i < items.size(); i++) {
            ((IEvaluatable)items.get(i)).accept(this);

            if (i < items.size() - 1) {
                append(" ");
                ((IBooleanOperation)operations.get(i)).accept(this);
                append(" ");
            }
        }

        if (needParanthesis)
            append(")");
    }

    /**
     * Writes a comparison as left side, operation text and right side, separated by single spaces,
     * with an optional leading "NOT ".
     */
    public void visit(BoolExprElement element)
    {
        if (element.getHasNotOperation())
            append("NOT ");

        Object leftArg = element.getLeftArgument();
        processBoolExprElementLeftArgument(element, leftArg);

        append(" ");
        append(BoolExpr.getOperationString(element.getOperation()));

        append(" ");

        Object rightArg;

        switch (element.getOperation()) {
            // IN writes every list entry comma-separated, with no spaces, inside parentheses; an
            // empty list yields "()".
            case BoolExpr.IN_OP:
                List list = element.getRightArgAsList();
                int listSize = list.size();

                append("(");
                for (int i = 0; i < listSize; i++) {
                    rightArg = list.get(i);
                    processBoolExprElementRightArgument(element,rightArg);
                    if (i < listSize - 1)
                        append(",");
                }
                append(")");
                break;
            // BETWEEN reads only the first two range entries and joins them with " AND ".
            case BoolExpr.BETWEEN_OP:
                Object[] objs = element.getRightArgAsRange();
                processBoolExprElementRightArgument(element,objs[0]);
                append(" AND ");
                processBoolExprElementRightArgument(element,objs[1]);
                break;
            // IS NULL has no right side, so the element ends with the trailing space written after
            // the operator.
            case BoolExpr.IS_NULL_OP:
                // no need to do anything; we've written the operation already
                break;
            default:
                rightArg = element.getRightArg();
                processBoolExprElementRightArgument(element, rightArg);
                break;
        }
    }

    /**
     * Left side: a visitable expression is rendered recursively, a value the comparator treats as
     * non-numeric is single-quoted, a NaN Value is written "NaN", and anything else uses toString;
     * unlike the right side, no SQL or description conversion is applied.
     */
    protected void processBoolExprElementLeftArgument(BoolExprElement element, Object leftArg) {
        IArgumentsComparator comparator = element.getParent().getArgumentsBuilder().getComparator();

        if (leftArg instanceof IExprVisitable) {
            // expression can be something like [5]+10 where 5 is a field tag
            IExprVisitable expr = (IExprVisitable) leftArg;
            expr.accept(this);
        } else if (!comparator.isArgumentTypeNumeric(leftArg)) {
            append(getQuotedStringArg(leftArg.toString()));
        } else if (leftArg instanceof Value && Double.isNaN(((Value) leftArg).doubleValue())) {
            append("NaN");
        } else
            append(leftArg.toString());
    }

    /**
     * Right side: visitable expressions recurse; plain values first pass through at most one
     * conversion chosen by the mode, then the quoting and NaN rules apply to the converted value.
     */
    protected void processBoolExprElementRightArgument(BoolExprElement element, Object rightArg) {
        if (rightArg instanceof IExprVisitable)
        {
            IExprVisitable expr = (IExprVisitable)rightArg;
            expr.accept(this);
        }
        else
        {
            IArgumentsComparator comparator = element.getParent().getArgumentsBuilder().getComparator();
            boolean isOutputStringQuoted = false;

            IFieldMetaData fi = element.getLeftFieldMetaData();
            // Outside SQL format, a value with a non-blank description in the left field's
            // metadata is replaced by that description, which is then quoted if the comparator
            // treats it as non-numeric; blank or missing descriptions keep the raw value.
            if (sqlFormat_ == false && fi != null && rightArg != null) {
                Object descriptionValue = fi.getValueDescription(rightArg.toString());
                if (descriptionValue != null && descriptionValue.toString().trim().length() > 0)
                    rightArg = descriptionValue;
            } else if (sqlFormat_ && rightArg instanceof Value && Value.isCalendarRepresentation(((Value)rightArg).type())) {
                // Calendar values in SQL become either an ODBC date-time string built from
                // longValue read as milliseconds since epoch, flagged so the quoting step skips
                // it, or else a Long of nanoseconds since epoch.
                if (sqlDateTime_) {
                    rightArg = StringConvertUtilityFunctions.dateToOdbcDateTimeString(new Date(((Value)rightArg).longValue()));
                    isOutputStringQuoted = true;
                } else
                    rightArg = new Long(PackageFriend.Value_getNanosSinceEpoch((Value)rightArg));
            } else if (sqlFormat_ && sqlSimpleMode_ && rightArg instanceof Value) {
                // Simple mode in SQL: the value is rebuilt only when its type maps to a different
                // simple type, copying the string form for string-represented targets and the
                // double form otherwise.
                int type = ((Value)rightArg).type();
                int simpleType = SQLdb.getSimpleModeType(type);
                if (type != simpleType) {
                    Value v = new Value(simpleType);
                    if (Value.isTypeRepresentedAsString(simpleType))
                        v.setValue(((Value)rightArg).stringValue());
                    else
                        v.setValue(((Value)rightArg).doubleValue());
                    rightArg = v;
                }
            }

            // Quoting is decided on the converted value, so the conversion above determines quoted
            // versus bare output; a Value holding NaN is written as the bare word NaN.
            if (!comparator.isArgumentTypeNumeric(rightArg) && !isOutputStringQuoted) {
                rightArg = getQuotedStringArg(rightArg);
            } else if (rightArg instanceof Value && Double.isNaN(((Value)rightArg).doubleValue())) {
                rightArg = "NaN";
            }

            append(rightArg);
        }
    }    

    /**
     * Writes only the operation's own string form; the spaces around it come from visit(BoolExpr).
     */
    public void visit(IBooleanOperation expr)
    {
        append(expr.toString());
    }

    /**
     * Writes an optional unary prefix, then name(arg); a missing argument is written as the
     * literal text null, and a minus prefix sits directly before the function name.
     */
    public void visit(AbstractFunction expr) {
        IUnaryOperation unOp = expr.getUnaryOperation();
        if (unOp != null)
            unOp.accept(this);
        append(expr.getStringPresentation());
        append("(");
        IMathEvaluatable arg = expr.getArgument();
        if (arg == null)
            append("null");
        else
            arg.accept(this);
        append(")");
    }

    /**
     * Same layout as the one-argument form, with two arguments separated by ", "; each missing
     * argument prints as null independently.
     */
    public void visit(AbstractBinaryFunction expr) {
        IUnaryOperation unOp = expr.getUnaryOperation();
        if (unOp != null)
            unOp.accept(this);
        append(expr.getStringPresentation());
        append("(");
        IMathEvaluatable arg1 = expr.getArgument1();
        if (arg1 == null)
            append("null");
        else
            arg1.accept(this);
        append(", ");
        IMathEvaluatable arg2 = expr.getArgument2();
        if (arg2 == null)
            append("null");
        else
            arg2.accept(this);
        append(")");
    }

    /**
     * No-argument functions print their name followed by "()" after any unary prefix.
     */
    public void visit(AbstractNoArgsFunction expr) {
        IUnaryOperation unOp = expr.getUnaryOperation();
        if (unOp != null)
            unOp.accept(this);
        append(expr.getStringPresentation());
        append("()");
    }

    public void visit(StringArgFunction expr) {
        IUnaryOperation unOp = expr.getUnaryOperation();
        if (unOp != null)
            unOp.accept(this);
        append(expr.getStringPresentation());
        append("(");
        // A field argument goes through visit(IField), so it gets the same name lookup and quoting
        // as any field; other arguments are written with toString and no quotes.
        if (expr.getArg() instanceof IField)
            visit((IField) expr.getArg());
        else
            append(expr.getArg().toString());
        append(")");
    }

    /**
     * Writes a fixed "timeOffset(" name with no unary prefix: the time expression recursively,
     * then the quoted offset string, then the quoted time zone only when one is set; separators
     * are bare commas.
     */
    public void visit(TimeOffsetFunction expr) {
        append("timeOffset(");
        expr.getTime().accept(this);
        append(",");
        append(getQuotedStringArg(expr.getOffsetString()));
        String timeZone = expr.getTimeZoneString();
        if (timeZone != null) {
            append(",");
            append(getQuotedStringArg(timeZone));
        }
        append(")");
    }

    /**
     * Both the time text and its format are quoted; the time zone is appended as a third quoted
     * argument only when non-null.
     */
    public void visit(TimeFunction expr) {
        append("time(");
        append(getQuotedStringArg(expr.getTimeString()));
        append(",");
        append(getQuotedStringArg(expr.getTimeFormatString()));
        String timeZone = expr.getTimeZoneString();
        if (timeZone != null) {
            append(",");
            append(getQuotedStringArg(timeZone));
        }
        append(")");
    }

    /**
     * The argument is rendered recursively; the quoted time zone is added only when present.
     */
    public void visit(ConvertTimeOnlyFunction expr) {
        append("convertTimeOnly(");
        expr.getArgument().accept(this);
        String timeZone = expr.getTimeZoneString();
        if (timeZone != null) {
            append(",");
            append(getQuotedStringArg(timeZone));
        }
        append(")");
    }

    /**
     * The field is rendered through its own accept, and the target type text is quoted.
     */
    public void visit(ConvertToTypeFunction expr) {
        append("convertToType(");
        expr.getField().accept(this);
        append(",");
        append(getQuotedStringArg(expr.getType()));
        append(")");
    }

    public void visit(CurrentDateFunction expr) {
        append("currentDate(");
        String timeZone = expr.getTimeZoneString();
        // The zone is the only possible argument, so there is no leading comma; without one the
        // output is "currentDate()".
        if (timeZone != null) {
            append(getQuotedStringArg(timeZone));
        }
        append(")");
    }

    /**
     * The time is rendered recursively, then an optional quoted time zone follows after a comma.
     */
    public void visit(DateFunction expr) {
        append("date(");
        expr.getTime().accept(this);
        String timeZone = expr.getTimeZoneString();
        if (timeZone != null) {
            append(",");
            append(getQuotedStringArg(timeZone));
        }
        append(")");
    }

    public void visit(CurrentDayOfWeekFunction expr) {
        append("currentDayOfWeek(");
        String timeZone = expr.getTimeZoneString();
        // As with currentDate, an optional quoted zone is the sole argument.
        if (timeZone != null) {
            append(getQuotedStringArg(timeZone));
        }
        append(")");
    }

    public void visit(IUnaryOperation unOp)
    {
        // Prefix operators print with no space before their operand, so MinusUnaryOperation yields
        // "-" immediately followed by the field, number or function.
        append(unOp.toString());
    }

    public void visit(IField expr)
    {
        IUnaryOperation unOp = expr.getUnaryOperation();
        if (unOp != null)
            unOp.accept(this);

        String fieldName;
        // The metadata field id is used only when metadata exists, the tag is non-null and
        // non-negative, and the tag maps to an id; any other case falls back to the identifier,
        // with a null identifier printed as "null".
        if (fieldsMetaData == null ||
                expr.getTag() == null ||
                expr.getTag().intValue() < 0 ||
                fieldsMetaData.getFieldIdByTag(expr.getTag().intValue()) == null)
            fieldName = String.valueOf(expr.getIdentifier());
        else
            fieldName = fieldsMetaData.getFieldIdByTag(expr.getTag().intValue()).toString();

        // Adjust the name for SQL, or put quotation marks around field names that need them
        if (sqlFormat_)
            fieldName = SQL.adjustName(fieldName);
        else if (BoolExpr.shouldFieldNameBeEnclosedInQuatation(fieldName))
            fieldName = '"' + fieldName + '"';

        append(fieldName);
    }

    public void visit(AbstractBinaryMathOperation op)
    {
        // Pads the operator with one space on each side, so '+' becomes " + " and '<<' becomes "
        // << ".
        append(" " + op.toString() + " ");
    }

    public void visit(DefaultMathExprElement expr)
    {
        IUnaryOperation unOp = expr.getUnaryOperation();
        if (unOp != null)
            unOp.accept(this);

        // String.valueOf on a double always shows a fractional part or an exponent: 10 prints as
        // "10.0" and 10000000 as "1.0E7".
        double value = expr.getNumber();
        append(String.valueOf(value));
    }

    public void visit(DefaultMacro macro)
    {
        append(macro.toString());
    }

    public void visit(SystemPropertyFunction function)
    {
        IUnaryOperation unOp = function.getUnaryOperation();
        if (unOp != null)
            unOp.accept(this);
        // Writes SYS_PROPERTY with the property name single-quoted, after any unary prefix.
        append("SYS_PROPERTY(");
        append(getQuotedStringArg(function.getSysPropertyName()));
        append(")");
    }

    public void visit(IFunction function)
    {
        // Functions that implement IToStringExprVisitable write their own text through this
        // visitor; any other function falls back to its toString.
        if (function instanceof IToStringExprVisitable) {
            ((IToStringExprVisitable) function).accept(this);
        } else
            append(function);
    }

    /**
     * Wraps the escaped text of arg in single quotes; arg must be non-null since toString is
     * called on it, and subclasses use this for filled values too.
     */
    public String getQuotedStringArg(Object arg)
    {
        return '\'' + ExprUtils.escapeString(arg.toString()) + '\'';
    }

    /**
     * Object overload used for converted values; a null o throws NullPointerException.
     */
    protected void append(Object o) {
        append(o.toString());
    }
    /**
     * Public so that functions rendering themselves via IToStringExprVisitable can write into the
     * same buffer.
     */
    public void append(String s) {
        output.append(s);
    }

    /**
     * Lets a function write its own string form through this visitor.
     */
    public interface IToStringExprVisitable {
        /**
         * Implementations call append and other visitor methods to emit their own text at the
         * current position.
         */
        public void accept(ExprToStringVisitor v);
    }
}
