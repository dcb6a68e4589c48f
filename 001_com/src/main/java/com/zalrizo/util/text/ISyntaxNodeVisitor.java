/*
 * Visitor over text, expression, if and composite nodes, each returning a T.
 */
package com.zalrizo.util.text;

public interface ISyntaxNodeVisitor <T> {

    T visitTextNode(SyntaxNode.TextNode node);

    T visitExprNode(SyntaxNode.ExprNode expressionNode);

    T visitIfNode(SyntaxNode.IfNode ifNode);

    T visitCompositeNode(SyntaxNode.CompositeNode node);
}
