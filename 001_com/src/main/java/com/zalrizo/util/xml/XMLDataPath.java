package com.zalrizo.util.xml;

import com.zalrizo.util.ISizedIterator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * A path from the document root down to one part of XML data, written as steps joined by '/',
 * e.g. {@code EngineNetwork/ConnectionList/Connection[name=C1]}. The first step names the root.
 */
public class XMLDataPath implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * The empty path, which names the root.
   */
  public XMLDataPath() {
	this(new XMLDataPathElement[0]);
  }

  public XMLDataPath(XMLDataPathElement... elements) {
	this.elements = new ArrayList<XMLDataPathElement>(Arrays.asList(elements));
  }

  public XMLDataPath(String path) {
	elements = new ArrayList<XMLDataPathElement>();
	for (String step : path.split("/")) {
	  if (step.trim().length() > 0) {
		elements.add(XMLDataPathElement.valueOf(step));
	  }
	}
  }

  public ISizedIterator<XMLDataPathElement> elements() {
	final Iterator<XMLDataPathElement> it = elements.iterator();
	return new ISizedIterator<XMLDataPathElement>() {
	  public boolean hasNext() {
		return it.hasNext();
	  }

	  public XMLDataPathElement next() {
		return it.next();
	  }

	  public void remove() {
		throw new UnsupportedOperationException();
	  }

	  public int size() {
		return elements.size();
	  }
	};
  }

  public int length() {
	return elements.size();
  }

  public XMLDataPathElement getElement(int index) {
	return elements.get(index);
  }

  @Override
  public String toString() {
	final StringBuilder sb = new StringBuilder();
	for (XMLDataPathElement e : elements) {
	  if (sb.length() > 0) {
		sb.append('/');
	  }
	  sb.append(e);
	}
	return sb.toString();
  }

  private final List<XMLDataPathElement> elements;
}
