package com.zalrizo.util.xml;

import com.zalrizo.util.BadResourceException;
import com.zalrizo.util.ResourceLoaderException;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Static helpers for XML text and DOM nodes.
 */
public class XMLDataUtil {

  /**
   * After this call characters that XML 1.0 does not allow are written as character references
   * instead of being written as they are, which would make the text unreadable.
   */
  public static void adjustXMLValidCharacters() {
	ReferenceInvalidChars_ = true;
  }

  /**
   * Reads the named resource as XML data.
   */
  public static XMLData createXmlDataFromResource(String resourceName) throws BadResourceException, XMLBadDataException {
	try {
	  return new XMLData(resourceName, null, false);
	} catch (ResourceLoaderException e) {
	  throw new BadResourceException(resourceName, e);
	}
  }

  /**
   * Reads the attribute templates of a resource: each child element of the root maps its
   * {@code name} to its {@code value}. An empty resource name gives no templates.
   */
  public static Map<String, String> loadAttributeTemplateList(String resourceName) throws BadResourceException, XMLBadDataException {
	final Map<String, String> result = new HashMap<String, String>();
	if (null == resourceName || resourceName.length() == 0) {
	  return result;
	}
	for (XMLData template : createXmlDataFromResource(resourceName).getChildElementsAsArrayList()) {
	  final String name = template.getAttributeStringValue("name", null);
	  if (null != name) {
		result.put(name, template.getAttributeStringValue("value", ""));
	  }
	}
	return result;
  }

  /**
   * The attribute's value, or null when the node is not an element or lacks the attribute.
   */
  public static String getAttributeStringValue(Node node, String name) {
	if (Node.ELEMENT_NODE != node.getNodeType() || !((Element) node).hasAttribute(name)) {
	  return null;
	}
	return ((Element) node).getAttribute(name);
  }

  /**
   * The text the node holds (its own value for text nodes), or null when it holds none.
   */
  public static String getNodeValue(Node node) {
	if (Node.ELEMENT_NODE != node.getNodeType()) {
	  return node.getNodeValue();
	}
	final StringBuilder sb = new StringBuilder();
	boolean found = false;
	for (Node n = node.getFirstChild(); null != n; n = n.getNextSibling()) {
	  if (Node.TEXT_NODE == n.getNodeType() || Node.CDATA_SECTION_NODE == n.getNodeType()) {
		sb.append(n.getNodeValue());
		found = true;
	  }
	}
	return found ? sb.toString() : null;
  }

  /**
   * Replaces the text children of the element with one text node holding the value.
   */
  public static void setNodeValue(Element element, String value) {
	Node n = element.getFirstChild();
	while (null != n) {
	  final Node next = n.getNextSibling();
	  if (Node.TEXT_NODE == n.getNodeType() || Node.CDATA_SECTION_NODE == n.getNodeType()) {
		element.removeChild(n);
	  }
	  n = next;
	}
	if (null != value) {
	  element.appendChild(element.getOwnerDocument().createTextNode(value));
	}
  }

  /**
   * Whether the string is an XML name token (NMTOKEN): one or more name characters.
   */
  public static boolean isNameToken(String s) {
	if (null == s || s.length() == 0) {
	  return false;
	}
	for (int i = 0; i < s.length(); ++i) {
	  final char c = s.charAt(i);
	  if (!(Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_' || c == ':' || c == '\u00B7')) {
		return false;
	  }
	}
	return true;
  }

  /**
   * Replaces each '&amp;' that does not already start an entity or character reference with
   * "&amp;amp;".
   */
  public static String replaceAmpersandsWithoutRepeating(String s) {
	final StringBuilder sb = new StringBuilder(s.length() + 16);
	for (int i = 0; i < s.length(); ++i) {
	  final char c = s.charAt(i);
	  sb.append(c);
	  if (c == '&' && !startsReference(s, i)) {
		sb.append("amp;");
	  }
	}
	return sb.toString();
  }

  private static boolean startsReference(String s, int amp) {
	final int semi = s.indexOf(';', amp + 1);
	if (semi < 0 || semi == amp + 1) {
	  return false;
	}
	final String ref = s.substring(amp + 1, semi);
	if (ref.startsWith("#x")) {
	  return ref.length() > 2 && ref.substring(2).matches("[0-9a-fA-F]+");
	}
	if (ref.startsWith("#")) {
	  return ref.substring(1).matches("[0-9]+");
	}
	return ref.matches("[A-Za-z_][A-Za-z0-9._-]*");
  }

  /**
   * The text with '&lt;', '&gt;' and '&amp;' (and, after {@link #adjustXMLValidCharacters()},
   * the characters XML does not allow) replaced by references.
   */
  public static String replaceWithEscaping(String s) {
	return escape(s, false);
  }

  /**
   * As {@link #replaceWithEscaping(String)}, for an attribute value in double quotes.
   */
  public static String escapeAttribute(String s) {
	return escape(s, true);
  }

  public static void writeWithEscaping(String s, Writer out) throws IOException {
	out.write(replaceWithEscaping(s));
  }

  private static String escape(String s, boolean attribute) {
	if (null == s) {
	  return "";
	}
	StringBuilder sb = null;
	for (int i = 0; i < s.length(); ++i) {
	  final char c = s.charAt(i);
	  String rep = null;
	  switch (c) {
	  case '<':
		rep = "&lt;";
		break;
	  case '>':
		rep = "&gt;";
		break;
	  case '&':
		rep = "&amp;";
		break;
	  case '"':
		rep = attribute ? "&quot;" : null;
		break;
	  case '\n':
		rep = attribute ? "&#10;" : null;
		break;
	  case '\r':
		rep = "&#13;";
		break;
	  case '\t':
		rep = attribute ? "&#9;" : null;
		break;
	  default:
		if (ReferenceInvalidChars_ && c < 0x20) {
		  rep = "&#" + (int) c + ";";
		}
		break;
	  }
	  if (null != rep) {
		if (null == sb) {
		  sb = new StringBuilder(s.length() + 16).append(s, 0, i);
		}
		sb.append(rep);
	  } else if (null != sb) {
		sb.append(c);
	  }
	}
	return null == sb ? s : sb.toString();
  }

  private static volatile boolean ReferenceInvalidChars_ = false;
}
