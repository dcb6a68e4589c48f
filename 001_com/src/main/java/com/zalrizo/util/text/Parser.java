/*
 * Turns template text into a SyntaxNode tree by recursive descent, and a SyntaxNodeFactory builds
 * the nodes. parse loops over the source, sending each expression start to parseExprNode or
 * parseIfNode and collecting literal runs as text nodes. The factory then combines them.
 * parseIfNode calls parse again for its branches, so templates can nest. One Scanner does all
 * tokenizing against the TextSource's moving position, so each call depends on where the previous
 * one stopped.
 */
package com.zalrizo.util.text;

import java.util.ArrayList;
import java.util.List;

class Parser {

  static final String IF = "if";
  static final String EXPR = "expr";
  private final Scanner scanner;

  public Parser() {
    this.scanner = new Scanner();
  }

  public SyntaxNode parse(String expression, SyntaxNodeFactory nodeFactory, boolean nullLinkedAndCaseInsensitive) {
    // At the top level neither a comma nor a closing parenthesis stops reading, so the whole text
    // is parsed.
    return parse(new TextSource(expression), nodeFactory, false, false, nullLinkedAndCaseInsensitive);
  }


  /**
   * Parses a sequence of text pieces, $(...) expressions and $(if(...)) nodes
   * until the end of the source or until the scanner finds no more text.
   * @param source String
   * @param factory SyntaxNodeFactory
   * @param untilComma boolean
   * @param untilCBR boolean --Closing Brace
   * @param expressionAndNullLinkedAndCaseInsensitive boolean
   * @return SyntaxNode
   */
  SyntaxNode parse(TextSource source, SyntaxNodeFactory factory,
                   boolean untilComma, boolean untilCBR, final boolean expressionAndNullLinkedAndCaseInsensitive)
  {
    List<SyntaxNode> nodesList = new ArrayList<SyntaxNode>();
    LOOP:while (!source.atEnd()) {
      if (scanner.consumeExpressionStart(source)) { //found the start of expression or if
        int startPosOfExpr = source.position();

        // No head means a plain key, expr means an expression and if means a conditional. Any
        // other head throws SyntaxException at the offset just after the expression start.
        String keyHead = scanner.scanKeyStart(source);
        if (keyHead == null) {
          nodesList.add(parseExprNode(source, factory, false, expressionAndNullLinkedAndCaseInsensitive));
        } else if (EXPR.equals(keyHead)) {
          nodesList.add(parseExprNode(source, factory, true, expressionAndNullLinkedAndCaseInsensitive));
        } else if (IF.equals(keyHead)) {
          nodesList.add(parseIfNode(source, factory, expressionAndNullLinkedAndCaseInsensitive));
        } else {
          throw new SyntaxException(startPosOfExpr,
                                    String.format("'" + IF + "' or '" + EXPR + "' or nothing is expected, got '%s'", keyHead));
        }
      } else {
        int startPosOfString = source.position();
        String string = scanner.scanQuotedText(source, untilComma, untilCBR, expressionAndNullLinkedAndCaseInsensitive);
        // A null from the scanner ends this sequence, and parseIfNode then expects the comma or
        // right parenthesis that follows a branch.
        if (string == null) {
          break LOOP;
        }
        nodesList.add(factory.newTextNode(positionAt(source, startPosOfString), string));
      }
    }
    // The combined node's position spans from the start of the text to where parsing stopped.
    return factory.combine(positionAt(source, 0), nodesList);
  }

  SyntaxNode parseExprNode(TextSource source, SyntaxNodeFactory factory, boolean expr, final boolean escaped) {
    String expression;
    SyntaxPosition position;
    int startPosOfKey = source.position();
    if (expr) {
      expression = scanner.scanExpression(source);
      // The position is taken before the closing parenthesis, so it covers only the expression
      // text. For expr, that parenthesis closes expr( itself.
      position = positionAt(source, startPosOfKey);
      scanner.expectRightParenthesis(source);
    } else {
      expression = scanner.scanQuotedText(source, true, true, escaped);
      position = positionAt(source, startPosOfKey);
    }

    String formatName = "";
    if (scanner.consumeComma(source)) {
      formatName = scanner.scanFormat(source);
    }

    //consume ')' of expression $(),  or $(expr()):
    scanner.expectRightParenthesis(source);
    try {
      // Factory errors carry no source text, so they are rewrapped at the key's start offset.
      return factory.newExprNode(position, expression, formatName, expr);
    } catch (InternalSyntaxException e) {
      throw toSyntaxException(startPosOfKey, expression, e);
    }
  }

  // $(if(key,then,else))
  SyntaxNode parseIfNode(TextSource source, SyntaxNodeFactory factory, boolean escaped) {
    int startPosOfIfKeyScan = source.position();
    // The order is fixed: condition, comma, a then-branch ending at a comma or parenthesis, comma,
    // an else-branch ending only at a parenthesis, then the parentheses of if( and $(.
    String ifKey = scanner.scanExpression(source);
    SyntaxPosition position = positionAt(source, startPosOfIfKeyScan);
    scanner.expectComma(source);
    SyntaxNode thenNode = parse(source, factory, true, true, escaped);
    scanner.expectComma(source);
    SyntaxNode elseNode = parse(source, factory, false, true, escaped);
    scanner.expectRightParenthesis(source);
    scanner.expectRightParenthesis(source);
    try {
      return factory.newIfNode(position, ifKey, thenNode, elseNode);
    } catch (InternalSyntaxException e) {
      throw toSyntaxException(startPosOfIfKeyScan, ifKey, e);
    }
  }

  private static SyntaxException toSyntaxException(int startPosOfKeyScan, String key, InternalSyntaxException e) {
    // Unwraps the cause when there is one, and the message becomes key:cause-message.
    Throwable causeException = e.getCause() != null ? e.getCause() : e;
    return new SyntaxException(startPosOfKeyScan, key + ":" + causeException.getMessage(), causeException);
  }

  private static SyntaxPosition positionAt(TextSource source, int startPosition) {
    return new SyntaxPosition(source.text(), startPosition, source.position());
  }

}
