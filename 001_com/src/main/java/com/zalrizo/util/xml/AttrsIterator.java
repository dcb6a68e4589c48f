/*
 * Iterates an element's attributes in a fixed order. Attributes that carry an index in
 * XMLData.AttrIndexUserData come first, in ascending index order. All others follow, ordered by
 * namespace URI, then local name, then qualified name, with null values sorting first. The
 * constructor sorts the attributes into two priority queues once, next empties the indexed queue
 * before the named one, and size stays the count taken at construction.
 */
package com.zalrizo.util.xml;

import com.zalrizo.util.ISizedIterator;

import java.util.Comparator;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class AttrsIterator implements ISizedIterator<Attr> {

  private static class AttrsByIndexComparator implements Comparator<Attr> {
	public int compare(Attr a1, Attr a2) {
	  return XMLData.AttrIndexUserData.Instance_.get(a1).compareTo(XMLData.AttrIndexUserData.Instance_.get(a2));
	}
  }

  static class AttrsByNameComparator implements Comparator<Attr> {
	public int compare(Attr a1, Attr a2) {
	  //check namespace
	  String ns1 = a1.getNamespaceURI(), ns2 = a2.getNamespaceURI();
	  // A null value sorts before any non-null one; when both are null the comparison falls
	  // through to the next key.
	  if (ns1 == null && ns2 != null) {
		return -1;
	  } else if (ns1 != null && ns2 == null) {
		return 1;
	  } else if (ns1 != ns2) {
		return ns1.compareTo(ns2);
	  }

	  //namespaces are the same
	  String ln1 = a1.getLocalName(), ln2 = a2.getLocalName();
	  if (ln1 == null && ln2 != null) {
		return -1;
	  } else if (ln1 != null && ln2 == null) {
		return 1;
	  } else if (ln1 != ln2) {
		return ln1.compareTo(ln2);
	  }

	  //namespace and local names are the same
	  String n1 = a1.getName(), n2 = a2.getName();
	  if (n1 == null && n2 != null) {
		return -1;
	  } else if (n1 != null && n2 == null) {
		return 1;
	  } else if (n1 != n2) {
		return n1.compareTo(n2);
	  }

	  //namespace, local name and name are the same
	  return 0;
	}
  }

  public AttrsIterator(Element e) {
	final NamedNodeMap attrsMap = e.getAttributes();
	attributeCount = attrsMap.getLength();
	// With no attributes both queues stay null, so hasNext and next test attributeCount before
	// touching them.
	if (0 == attributeCount) {
	  indexedAttrs = namedAttrs = null;
	  return;
	}

	indexedAttrs = new PriorityQueue<Attr>(attributeCount, new AttrsByIndexComparator());
	namedAttrs = new PriorityQueue<Attr>(attributeCount, new AttrsByNameComparator());

	for (int i = 0; i < attributeCount; ++i) {
	  Attr a = (Attr) attrsMap.item(i);
	  if (null != XMLData.AttrIndexUserData.Instance_.get(a)) {
		indexedAttrs.add(a);
	  } else {
		namedAttrs.add(a);
	  }
	}
  }

  public boolean hasNext() {
	return (0 != attributeCount) && (!indexedAttrs.isEmpty() || !namedAttrs.isEmpty());
  }

  public Attr next() {
	if (0 == attributeCount) {
	  throw new NoSuchElementException("empty");
	}

	return !indexedAttrs.isEmpty()? indexedAttrs.poll(): namedAttrs.poll();
  }

  public void remove() {
	throw new UnsupportedOperationException();
  }

  /**
   * Reports the element's attribute count from construction, not how many attributes remain.
   */
  public int size() {
	return attributeCount;
  }

  private final int attributeCount;
  private final PriorityQueue<Attr> indexedAttrs, namedAttrs;
}
