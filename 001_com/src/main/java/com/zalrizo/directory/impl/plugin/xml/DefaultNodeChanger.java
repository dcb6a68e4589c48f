/*
 * Applies edits to a destination DOM tree: inserting, removing or commenting out elements, and
 * setting, appending or removing attributes. Appending to or removing an absent attribute is
 * reported to the error handler given at construction and leaves the element unchanged.
 */
package com.zalrizo.directory.impl.plugin.xml;

import com.zalrizo.util.IErrorHandler;
import com.zalrizo.util.xml.XMLData;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DefaultNodeChanger implements INodeChanger {
    private IErrorHandler<Exception> errorHandler;

    public DefaultNodeChanger(IErrorHandler<Exception> errorHandler) {
        this.errorHandler = errorHandler;
    }

    @Override
    public void addChild(Element parentElement, Element childToAppend, Element siblingBefore) {
        // A null sibling means the child goes after all existing children.
        if (siblingBefore != null) {
            parentElement.insertBefore(childToAppend, siblingBefore);
        } else {
            parentElement.appendChild(childToAppend);
        }
    }

    @Override
    public void removeElement(Element element) {
        // The element must be attached to a parent, since its parent node does the removal.
        element.getParentNode().removeChild(element);
    }

    @Override
    public void commentElementOut(Element element, String startComment, String endComment) {
        XMLData data = new XMLData(element);
        // The element's trimmed serialized form becomes the comment text between the two markers,
        // and the comment takes the element's place.
        String xml = data.stringValue(false, false).trim();

        Document ownerDocument = element.getOwnerDocument();
        Comment commentNode = ownerDocument.createComment(startComment + xml + endComment);
        element.getParentNode().replaceChild(commentNode, element);
    }

    @Override
    public void setAttribute(Element element, String attrName, String attrValue) {
        XMLData.setAttributeValueImpl(element, attrName, attrValue);
    }

    @Override
    public void appendAttributeValue(Element element, String attrName, String valueToAppend) {
        // Existence is checked on the attribute node because getAttribute returns an empty string
        // for both absent and empty attributes.
        if (element.getAttributeNode(attrName) == null) {
            errorHandler.onError(new Exception("Attribute '" + attrName + "' to append is not found"));
        } else {
            String value = element.getAttribute(attrName);
            // Plain concatenation: an existing "a" with "b" appended becomes "ab".
            XMLData.setAttributeValueImpl(element, attrName, value + valueToAppend);
        }
    }

    @Override
    public void removeAttribute(Element element, String attrName) {
        if (element.getAttributeNode(attrName) == null) {
            errorHandler.onError(new Exception("Attribute '" + attrName + "' to remove is not found"));
        } else {
            element.removeAttribute(attrName);
        }
    }
}
