package com.zalrizo.util.text;

import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.expr.math.IMathEvaluatable;
import com.zalrizo.util.expr.math.MathExpr;

import java.util.List;

/**
 * Helps to validate and create the nodes.
 */
class SyntaxNodeFactory {

    /**
     * Combines a specified list of nodes into a single node.
     * 
     * @param nodes list of nodes.
     * @return reduced node.
     */
    SyntaxNode combine(SyntaxPosition pos, List<SyntaxNode> nodes) {
        // A single node is not wrapped; an empty list still produces an empty composite.
        return nodes.size() == 1
            ? nodes.get(0)
            : new SyntaxNode.CompositeNode(pos, nodes)
            ;
    }

    /**
     * Creates a text node.
     * 
     * @param value text value.
     * @return new text node.
     */
    SyntaxNode newTextNode(SyntaxPosition pos, String value) {
        return new SyntaxNode.TextNode(pos, value);
    }

    /**
     * Creates a expression node.
     * 
     * @param expr text of a mathematical expression or a key name.
     * @param format format type.
     * @param compound specifies that the expression is compound.
     * @return new expression node.
     */
    SyntaxNode newExprNode(SyntaxPosition pos, String expr, String format, boolean compound) {
        // A null format throws a NullPointerException here; callers pass "" when no format is
        // given.
        format = format.trim();
        try {
            // Arguments run left to right, so a bad expression or format throws before makeIndex
            // and the key counter is not used up.
            return new SyntaxNode.ExprNode(pos, expr, newMathExpr(expr, compound), format, newFormatter(format), makeIndex(compound));
        } catch (ExprException e) {
            throw new InternalSyntaxException(e);
        }
    }

    /**
     * Creates a new if node.
     * 
     * @param expr expression in a boolean expression syntax
     * @param then subnode which is formatted when the boolean expression is true
     * @param el subnode which is formatted when the boolean expression is false.
     * @return new if node.
     */
    SyntaxNode newIfNode(SyntaxPosition pos, String expr, SyntaxNode then, SyntaxNode el) {
        try {
            // Any ExprException is wrapped so that parsing reports it as a syntax error.
            return new SyntaxNode.IfNode(pos, expr, new BoolExpr(fieldsMetaData, expr), then, el);
        } catch (ExprException e) {
            throw new InternalSyntaxException(e);
        }
    }

    /**
     * Initializes an instance of this node factory.
     *
     * @param fieldsMetaData metadata of fields
     * @param formatterRepository repository of formatter objects
     */
    SyntaxNodeFactory(IFieldsMetaData fieldsMetaData, IFormatterRepository formatterRepository) {
        this.fieldsMetaData = fieldsMetaData;
        this.formatterRepository = formatterRepository;
        keyCount = 0;
    }

    /**
     * Creates a new mathematical expression object for a specified expression.
     * 
     * @param expr text of a mathematical expression or a key name.
     * @param compound specifies that the expression is complex.
     * @return new {@code IMathEvaluatable} object, or null if the expression is not compound.
     * @throws ExprException if the expression is invalid.
     */
    IMathEvaluatable newMathExpr(String expr, boolean compound) throws ExprException {
        return compound
                ? new MathExpr(fieldsMetaData, expr)
                : null;
    }

    /**
     * Returns {@code IFormatter} object for a specified format type. When the
     * formatter is not found, an {@code InternalSyntaxException} is thrown.
     * 
     * @param formatType type of format.
     * @return new formatter object.
     */
    IFormatter newFormatter(String formatType) {
        IFormatter formatter = null;
        try {
            formatter = formatterRepository.getFormatter(formatType);
        } catch (Exception e) {
            throw new InternalSyntaxException("Unknown format: " + formatType + ". " + e.getMessage(), e);
        }
        if (formatter != null) {
            return formatter;
        } else {
            throw new InternalSyntaxException("Unknown format: " + formatType);
        }
    }

    /**
     * Simple keys are numbered 0, 1, 2, and so on in creation order; complex expressions use -1
     * and do not advance the count.
     */
    int makeIndex(boolean compound) {
        return compound
            ? -1
            : keyCount++
            ;

    }

    /**
     * Equals the number of simple keys created, which is one past the highest index.
     */
    int getKeyCount() {
        return keyCount;
    }

    private final IFieldsMetaData fieldsMetaData;
    private final IFormatterRepository formatterRepository;
    private int keyCount;

}
