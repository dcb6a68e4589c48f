package com.zalrizo.directory.impl.plugin.xml;

import org.w3c.dom.Element;

/**
 * Simple adapter to control how modifications in the destination tree are done.
 */
public interface INodeChanger {
    /**
     * A null siblingBefore means append at the end of the parent.
     */
    void addChild(Element parentElement, Element childToAppend, Element siblingBefore);

    void removeElement(Element element);

    void commentElementOut(Element element, String startComment, String endComment);

    void setAttribute(Element element, String key, String value);

    void appendAttributeValue(Element element, String key, String valueToAppend);

    /**
     * The parameter is the attribute name to remove, not a value.
     */
    void removeAttribute(Element element, String attrName);
}
