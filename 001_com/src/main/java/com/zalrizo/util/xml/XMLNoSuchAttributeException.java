package com.zalrizo.util.xml;

/**
 * Thrown when a required attribute is absent from an element. Unchecked, so configuration readers
 * may let it pass to their callers.
 */
public class XMLNoSuchAttributeException extends IllegalArgumentException {
  private static final long serialVersionUID = 1L;

  public XMLNoSuchAttributeException(String attributeName) {
	this(attributeName, null);
  }

  public XMLNoSuchAttributeException(String attributeName, String elementName) {
	super("Attribute '" + attributeName + "' not found" + (null != elementName ? " in element <" + elementName + ">" : ""));
	this.attributeName = attributeName;
	this.elementName = elementName;
  }

  public String getAttributeName() {
	return attributeName;
  }

  public String getElementName() {
	return elementName;
  }

  private final String attributeName;
  private final String elementName;
}
