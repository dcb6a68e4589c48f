/*
 * Turns an expression tree into a CompiledExpression. It renders Java source with
 * ExprToJavaStringVisitor in SQL format and picks the cross-checking debug variant when
 * RunningProfile.isCodeChecked() is true. It then attaches the expression's field metadata for the
 * JEL resolver, while actual compilation waits for the first evaluation. It also maps field names
 * to Java-safe identifiers and back.
 */
package com.zalrizo.util.expr.compile;

import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.RunningProfile;
import com.zalrizo.util.expr.IExpression;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.expr.math.MathExpr;
import com.zalrizo.util.expr.visitor.ExprToStringVisitor;

import gnu.jel.CompilationException;

public class ExpressionCompiler
{
    public static final String NON_LETTER_FIELD_PREFIX = "$$$";
    public static final String SPACE_REPLACEMENT = "$x$";


    public static CompiledExpression create(IExpression expr) throws CompilationException
    {
        String javaCode = getJavaExpression(expr);
        IFieldsMetaData fieldsMetaData = resolveFieldsMetaData(expr);

        CompiledExpression compiled =
                RunningProfile.isCodeChecked() ? new CompiledDebugExpression(expr, javaCode) : new CompiledExpression(javaCode);

        compiled.setFieldsMetaData(fieldsMetaData);

        return compiled;
    }


    /**
     * Only BoolExpr and MathExpr carry metadata; any other expression yields null.
     */
    private static IFieldsMetaData resolveFieldsMetaData(IExpression expr) {

        if (expr instanceof BoolExpr) {
            return ((BoolExpr) expr).getFieldsMetaData();
        }

        if (expr instanceof MathExpr) {
            return ((MathExpr) expr).getFieldsMetaData();
        }

        return null;
    }


    public static String getJavaExpression(IExpression expr)
    {
        ExprToStringVisitor visitor = new ExprToJavaStringVisitor(expr instanceof BoolExpr);
        visitor.setSqlFormat(true);
        expr.accept(visitor);
        return visitor.getValue();
    }


    /**
     * A leading digit gets the prefix and spaces are replaced, so 2nd col becomes $$$2nd$x$col; an
     * empty name makes charAt(0) throw.
     */
    public static String translateFieldToJavaRepresentation(String fieldName)
    {
        if (Character.isDigit(fieldName.charAt(0))) {
            fieldName = NON_LETTER_FIELD_PREFIX + fieldName;
        }
        fieldName = fieldName.replace(" ", SPACE_REPLACEMENT);
        return fieldName;
    }


    /**
     * Reverses the mapping above: $$$2nd$x$col returns to 2nd col.
     */
    public static String translateFieldFromJavaRepresentation(String fieldName)
    {
        if (fieldName.startsWith(NON_LETTER_FIELD_PREFIX)) {
            fieldName = fieldName.substring(NON_LETTER_FIELD_PREFIX.length());
        }
        fieldName = fieldName.replace(SPACE_REPLACEMENT, " ");
        return fieldName;
    }

}
