/*
 * Stores templates as a character trie and tests a string by walking it from the root. A template
 * '*' accepts the rest, '?' consumes any one character, and every other character must be equal.
 * Running out of input anywhere on a template path counts as a match, so template abc matches ab.
 * Characters left over past a template's end make the match fail.
 */
package com.zalrizo.util.string;

import com.zalrizo.util.map.IntToObjectHashMap;

/**
 * Префиксное дерево для проверки строк с использованием распознавания «?» и «*».
 */
public class TemplatesTrie {

  private final NodeHavingChildren root = new NodeHavingChildren();

  public void add(String templateStr) {
    root.add(templateStr, 0);
  }

  public boolean matches(String actualStr) {
    return root.matches(actualStr, 0);
  }

  private static abstract class Node {
    public abstract boolean isLeaf();

    public abstract Node getNext(final char ch);

    public boolean matches(final String actualStr, final int actualIndex) {
      if (actualIndex == actualStr.length())
        return true;

      // Because this test comes before the end-of-input check fails, the empty string matches even
      // an empty trie, via the check above.
      if (null != getNext('*')) // «*» заменяет любой набор символов
        return true;

      // '?' is tried before the literal character, and the literal branch is still searched when
      // the '?' branch fails.
      final Node any = getNext('?'); // «?» заменяет любой единичный символ
      if (null != any && any.matches(actualStr, actualIndex + 1))
        return true;

      final Node node = getNext(actualStr.charAt(actualIndex));
      return null != node && node.matches(actualStr, actualIndex + 1);
    }
  }

  private static class NodeHavingChildren extends Node {
    protected IntToObjectHashMap<Node> children_;

    public boolean isLeaf() {
      return false;
    }

    public void add(String templateStr, int templateIndex) {
      // An empty template adds nothing.
      if (templateIndex == templateStr.length())
        return;

      final char currentChar = templateStr.charAt(templateIndex);
      Node child = getNext(currentChar);
      // The last template character gets the shared LeafNode, which holds no state; every other
      // character gets a new inner node.
      if (null == child)
        putChild(currentChar, child = (templateIndex == templateStr.length() - 1) ? LeafNode.Instance_ : new NodeHavingChildren());

      if (templateIndex + 1 < templateStr.length()) {
        // For example, after ab has been added, adding abc replaces the leaf under b with an inner
        // node that holds c.
        if (child.isLeaf()) // если путь продолжается, а вместо очередного узла уже листовой, то добавляем дочерний узел
          putChild(currentChar, child = new NodeHavingChildren());

        final NodeHavingChildren compositeChild = (NodeHavingChildren) child; // в составном узле идём дальше по шаблону
        compositeChild.add(templateStr, templateIndex + 1);
      }
    }

    @Override
    public Node getNext(char ch) {
      return null == children_ ? null : children_.get(ch);
    }

    private Node putChild(char ch, Node node) {
      if (null == children_)
        children_ = new IntToObjectHashMap<>();
      return children_.put(ch, node);
    }

    @Override
    public String toString() {
      return getClass().getSimpleName() + "[children = " + children_ + ']';
    }
  }

  private static class LeafNode extends Node {
    public static final LeafNode Instance_ = new LeafNode();

    @Override
    final public boolean isLeaf() {
      return true;
    }

    @Override
    public Node getNext(final char ch) {
      return null;
    }
  }
}
