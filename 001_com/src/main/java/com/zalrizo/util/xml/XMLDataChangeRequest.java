package com.zalrizo.util.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Changes to make to XML data: each instruction puts new data in place of the part a path names.
 */
public class XMLDataChangeRequest implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * The part at the path gets the attributes and content of the data; an empty path names the
   * root. Missing parts along the path are created.
   */
  public void addReplaceInstruction(XMLDataPath path, XMLData data) {
	instructions.add(new Instruction(path, data));
  }

  /**
   * Applies the instructions in the order they were added.
   */
  void applyTo(XMLData target) {
	for (Instruction i : instructions) {
	  target.replaceContent(locate(target, i.path), i.data.getDocumentRoot());
	}
  }

  /**
   * Walks the path from the root; a first step naming the root itself is passed over.
   */
  private static Element locate(XMLData target, XMLDataPath path) {
	Element current = target.getDocumentRoot();
	for (int i = 0; i < path.length(); ++i) {
	  final XMLDataPathElement step = path.getElement(i);
	  if (i == 0 && step.matches(current) && step.getElements(current, false).isEmpty()) {
		continue;
	  }
	  final List<Element> found = step.getElements(current, false);
	  if (found.isEmpty()) {
		final Element created = current.getOwnerDocument().createElement(step.getTagName());
		if (null != step.getAttributeName()) {
		  XMLData.setAttributeValueImpl(created, step.getAttributeName(), step.getAttributeValue());
		}
		current.appendChild(created);
		current = created;
	  } else {
		current = found.get(0);
	  }
	}
	return current;
  }

  private static class Instruction implements Serializable {
	private static final long serialVersionUID = 1L;

	Instruction(XMLDataPath path, XMLData data) {
	  this.path = path;
	  this.data = data;
	}

	final XMLDataPath path;
	final XMLData data;
  }

  private final List<Instruction> instructions = new ArrayList<Instruction>();
}
