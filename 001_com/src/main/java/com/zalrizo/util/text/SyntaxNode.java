package com.zalrizo.util.text;

import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.IStringPostProcessor;
import com.zalrizo.util.expr.bool.IEvaluatable;
import com.zalrizo.util.expr.math.IMathEvaluatable;
import com.zalrizo.util.value.Value;

import java.util.List;
import java.util.Objects;

/**
 * A parsed format template node that appends its output into a shared StringBuilder.
 */
public abstract class SyntaxNode {

    public abstract <T> T accept(ISyntaxNodeVisitor<T> v);

    /**
     * Formats using specified arguments.
     * 
     * @param filler object which provides filling values for expressions
     * @param data metadata of the formatting data, or null
     * @param processor string post-processor
     * @param resolver evaluation problem resolver
     */
    public String format(ICompoundValueFiller filler, IFieldsMetaData data, IStringPostProcessor processor, IEvaluationProblemResolver resolver) {
        // One context carries the filler, metadata, post-processor and resolver through the whole
        // tree.
        EvaluationContext context = new EvaluationContext(filler, data, processor, resolver);
        StringBuilder sb = new StringBuilder();
        formatInternal(context, sb);
        return sb.toString();
    }

    public SyntaxPosition getPosition() {
        return position;
    }

    abstract protected void formatInternal(EvaluationContext context, StringBuilder sb);

    SyntaxNode(SyntaxPosition pos) {
        position = pos;
    }

    private final SyntaxPosition position;

    /**
     * Groups the arguments needed while formatting so that recursive calls pass a single object.
     */
    private static class EvaluationContext {

        public EvaluationContext(ICompoundValueFiller filler, IFieldsMetaData data, IStringPostProcessor processor, IEvaluationProblemResolver resolver) {
            this.filler = filler;
            this.data = data;
            this.processor = processor;
            this.resolver = resolver;
        }

        private final ICompoundValueFiller filler;
        private final IFieldsMetaData data;
        private final IStringPostProcessor processor;
        private final IEvaluationProblemResolver resolver;

    }

    /**
     * The text node.
     */
    static public class TextNode extends SyntaxNode {

        @Override
        public <T> T accept(ISyntaxNodeVisitor<T> v) {
            return v.visitTextNode(this);
        }

        @Override
        protected void formatInternal(EvaluationContext context, StringBuilder sb) {
            sb.append(value_);
        }

        /**
         * Returns the value of this text item (no expressions included).
         * 
         * @return a text value.
         */
        public String getValue() {
            return value_;
        }

        @Override
        public int hashCode() {
            // Equality and hashing use only the text, not the position, so equal text at different
            // places compares equal.
            return value_.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof TextNode) {
                return this.value_.equals(((TextNode)obj).value_);
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            return "<" + value_ + ">";
        }

        /**
         * Creates a text node.
         * @param pos position in the source text
         * @param value text value
         */
        TextNode(SyntaxPosition pos, String value) {
            super(pos);
            value_ = value;
        }

        final String value_;

    }

    /**
     * The composite node represented by a text before a fencing
     * expression, before a comma or before right parenthesis. The text
     * may contain other expressions.
     */
    static public class CompositeNode extends SyntaxNode {

        @Override
        public <T> T accept(ISyntaxNodeVisitor<T> v) {
            return v.visitCompositeNode(this);
        }

        @Override
        protected void formatInternal(EvaluationContext context, StringBuilder sb) {
            // Children are formatted in list order into the same builder.
            for (SyntaxNode node: nodes_) {
                node.formatInternal(context, sb);
            }
        }

        public List<SyntaxNode> getNodes() {
            return nodes_;
        }

        @Override
        public int hashCode() {
            return nodes_.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof CompositeNode) {
                // Position is ignored; equality relies on List.equals over the children.
                return this.nodes_.equals(((CompositeNode)obj).nodes_);
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            return nodes_.toString();
        }

        /**
         * Creates a composite node from a list of nodes.
         * 
         * @param pos position in the source text.
         * @param nodes list of nodes.
         */
        CompositeNode(SyntaxPosition pos, List<SyntaxNode> nodes) {
            super(pos);
            nodes_ = nodes;
        }

        final List<SyntaxNode> nodes_;

    }

    /**
     * Returns the node corresponding to a single expression of type
     * {@code $(<expression>)} or {@code $(<expression>,<format>)} or
     * {@code $(expr(<expression>)} or {@code $(expr(<expression>),<format>)}.
     */
    static public class ExprNode extends SyntaxNode implements ICompoundValueFiller.Key {

        @Override
        public <T> T accept(ISyntaxNodeVisitor<T> v) {
            return v.visitExprNode(this);
        }

        @Override
        public String getIdentifier() {
            return expr_;
        }

        @Override
        public int getIndex() {
            return index_;
        }

        @Override
        protected void formatInternal(EvaluationContext context, StringBuilder sb) {
            try {
                IFieldMetaData metaData = null;
                Object value;
                // A complex expression is evaluated directly and has no field metadata, so its
                // formatter receives null.
                if (complex()) {
                    value = expression().evaluate(context.filler);
                } else {
                    Value v = new Value();
                    // When the filler does not know the key, the resolver supplies the text and
                    // the formatter is skipped.
                    if (!context.filler.fillValueWithCompoundKey(this, v)) {
                        sb.append(context.resolver.onAbsentKey(getPosition(), getIdentifier()));
                        return;
                    }
                    value = v;
                    metaData = lookupFieldMetaData(context.data, getIdentifier());
                }
                // The post-processor sees only formatter output, never resolver text.
                sb.append(context.processor.process(
                    formatter().format(value, metaData)));
            } catch (Exception e) {
                sb.append(context.resolver.onEvaluationError(getPosition(), getIdentifier(), e));
            }
        }

        private static IFieldMetaData lookupFieldMetaData(IFieldsMetaData data, Object id) {
            // Metadata is optional; null data gives null metadata.
            return data != null ? data.getFieldMetaDataById(id) : null;
        }

        public boolean hasPlainFormatter() {
            return formatter() instanceof PlainFormatter;
        }

        @Override
        public int hashCode() {
            // The index is left out, so the same key at two places hashes and compares equal.
            return expr_.hashCode()
                ^ Objects.hashCode(format_)
                ^ Boolean.valueOf(complex()).hashCode()
                ;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ExprNode) {
                ExprNode node = (ExprNode)obj;
                return expr_.equals(node.expr_)
                    && Objects.equals(format_, node.format_)
                    && complex() == node.complex()
                    ;
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            String complexness = complex() ? "expr(" + expr_ + ")" : expr_;
            return "$(" + complexness
                + (format_ != null && format_.length() > 0 ? ":" + format_ : "")
                + ")";
        }

        public String getFormat() {
            return format_;
        }

        /**
         * Returns true if expression is complex.
         * 
         * @return true if expression is compound.
         */
        public boolean complex() {
            // Simple keys get non-negative indices from the factory; -1 marks a complex
            // expression.
            return index_ == -1;
        }

        /**
         * Returns the {@code IMathEvaluatable} object corresponding to this
         * expression or null for a simple key.
         * 
         * @return the {@code IMathEvaluatable} object for this expression or
         * null.
         */
        public IMathEvaluatable expression() {
            return evaluatable_;
        }

        IFormatter formatter() {
            return formatter_;
        }

        /**
         * Creates a expression node.
         *
         * @param pos position in the source text
         * @param expr text of a mathematical expression or a key name
         * @param evaluatable object which evaluates the expression if it is an
         * expression
         * @param format format type. It can be null.
         * @param formatter object which makes formatting.
         * @param index key index, or -1 for a complex expression
         */
        ExprNode(SyntaxPosition pos, String expr, IMathEvaluatable evaluatable, String format, IFormatter formatter, int index) {
            super(pos);
            expr_ = expr;
            evaluatable_ = evaluatable;
            format_ = format;
            formatter_ = formatter;
            index_ = index;
        }

        final String expr_;
        final IMathEvaluatable evaluatable_;
        final String format_;
        final IFormatter formatter_;
        final int index_;

    }

    static public class IfNode extends SyntaxNode {

        @Override
        public <T> T accept(ISyntaxNodeVisitor<T> v) {
            return v.visitIfNode(this);
        }

        /**
         * Returns the text of the boolean expression which this node tests.
         * 
         * @return the expression text.
         */
        public String getExprString() {
            return expr_;
        }

        /**
         * Returns the subnode which is formatted when the boolean expression is
         * true.
         * 
         * @return the {@code then} subnode.
         */
        public SyntaxNode getThenNode() {
            return then_;
        }

        /**
         * Returns the subnode which is formatted when the boolean expression is
         * false.
         * 
         * @return the {@code else} subnode.
         */
        public SyntaxNode getElseNode() {
            return else_;
        }

        /**
         * Returns the object which evaluates this expression.
         * 
         * @return the expression.
         */
        public IEvaluatable getExpression() {
            return expression();
        }

        @Override
        protected void formatInternal(EvaluationContext context, StringBuilder sb) {
            try {
                // Only the chosen branch is formatted; the other branch is never evaluated.
                SyntaxNode subNode = expression().evaluate(context.filler) ? then_ : else_;
                subNode.formatInternal(context, sb);
            } catch (Exception e) {
                sb.append(context.resolver.onEvaluationError(getPosition(), expr_, e));
            }
        }

        @Override
        public int hashCode() {
            return expr_.hashCode()
                ^ then_.hashCode()
                ^ else_.hashCode()
                ;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof IfNode) {
                IfNode node = (IfNode)obj;
                return expr_.equals(node.expr_)
                    && then_.equals(node.then_)
                    && else_.equals(node.else_)
                    ;
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            return "$(if(" + expr_ + "," + then_ + "," + else_ + "))";
        }

        protected IEvaluatable expression() {
            return evaluatable_;
        }

        /**
         * Creates an if node.
         * 
         * @param pos position in the source text
         * @param expr expression in a boolean expression syntax
         * @param evaluatable object which evaluates the expression
         * @param then subnode which is formatted when the boolean expression is
         * true
         * @param el subnode which is formatted when the boolean expression is
         * false.
         */
        IfNode(SyntaxPosition pos, String expr, IEvaluatable evaluatable, SyntaxNode then, SyntaxNode el) {
            super(pos);
            expr_ = expr;
            evaluatable_ = evaluatable;
            then_ = then;
            else_ = el;
        }

        final String expr_;
        final IEvaluatable evaluatable_;
        final SyntaxNode then_;
        final SyntaxNode else_;

    }

}
