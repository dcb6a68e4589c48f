package com.zalrizo.directory.impl.plugin.xml;

import com.zalrizo.util.IErrorHandler;
import com.zalrizo.util.xml.AttrsIterator;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XPathUtils;

import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class for applying elements with custom directives to the correspondent DOM tree.
 * Supports attributes to customize matching and applying process:<br>
 * 1) <code>key:</code> prefixed attributes, like <code>key:AGENCY</code>, <code>key:LOCATIONTYPE</code>.
 *
 * Those keys should be unique among the parent children, if for some reason there are more
 * elements with same matching keys, an error is reported.<br>
 * If there is no elements with the same key parameters and <b>insert</b> attribute is <b>true</b>
 * then new element which is effectively a copy of original element with the key prefixes stripped is created.
 * If insert attribute is <b>false</b> then matching target element should exist.
 * Insert attribute by default is <b>false</b> if there are keys present and <b>true</b>
 * if there are before or after attributes present.
 * For key attributes exact match format 'equals' is used.
 * Key attributes can be specified through xpath by using <b>key:XPATH="xxx"</b> attribute.
 * In this case exactly one element should match the XPATH for element to be matched.
 *
 * <br>
 * 2) <code>before:</code> prefixed attributes like before:AGENCY.<br>
 * Similar solution to keyed search for matching elements, except the new element is inserted
 * before the matched element in the destination tree.
 * Matching modes are same - exact '=' and XPATH specification being in <b>before:XPATH="xxx"</b>.
 * <code>after:</code> prefixed attributes work the same way, inserting after the matched element.
 *
 * <br>
 * Process of extending elements in the DOM tree is recursively applied to all
 * matching pair for element to apply and target. This continues until either
 * the same tag with same attributes are found and applied or last level nodes to apply
 * are simply copied to the destination tree.
 */
public class XMLPatcher {
    // prefix to signify that this attribute is treated as key and applied to match conditions
    private static final String KEY_PREFIX = "key:";
    // search nodes before/after this conditions and add there
    private static final String BEFORE_PREFIX = "before:";
    private static final String AFTER_PREFIX = "after:";
    private static final String XPATH_MARKER = "XPATH";
    // prefix for special meaning attributes which do not get into match conditions.
    // like insert=true/false or copy/replace
    private static final String PLUGIN_PREFIX = "plugin:";
    // attribute to indicate that this node should be inserted in the tree as long as matching node does not exist
    private static final String INSERT_VALUE = "insert";
    // remove this element
    private static final String REMOVE_VALUE = "remove";
    // comment element out
    private static final String COMMENT_VALUE = "comment";
    // suppress error report in case the element which should be removed is not found
    private static final String SILENT_VALUE = "silent";
    // prefix for attribute removing
    private static final String REMOVE_ATTR_PREFIX = "remove:";
    // prefix for attribute appending
    private static final String APPEND_ATTR_PREFIX = "append:";
    // in case attribute to inserted template should be added to changed object
    public static final String INSERT_ATTR = PLUGIN_PREFIX + INSERT_VALUE;

    /**
     * Override point for a different way of applying changes to the destination tree.
     */
    protected INodeChanger createNodeChanger(IErrorHandler<Exception> errorHandler) {
        return new DefaultNodeChanger(errorHandler);
    }

    public void extendElement(Element element, Element extendingTemplate, IErrorHandler<Exception> errorHandler) {
        // Run the match once against the element's siblings only so that key, XPATH and anchor
        // problems reach the error handler before any change is made; the result is not used.
        Criterion criterion = new Criterion(extendingTemplate, errorHandler);
        criterion.findChild(element.getParentNode());
        extendElementImpl(element, extendingTemplate, errorHandler, createNodeChanger(errorHandler));
    }

    protected void extendElementImpl(Element element, Element extendingTemplate, IErrorHandler<Exception> errorHandler, INodeChanger nodeChanger) {
        // just add, replace, remove or append attribute value
        AttrsIterator attrIt = new AttrsIterator(extendingTemplate);
        while (attrIt.hasNext()) {
            Attr attr = attrIt.next();
            String attrName = attr.getName();
            // Prefixed attributes are never copied; only remove: and append: act here, the rest
            // drive matching in Criterion.
            if (isSpecialAttribute(attrName)) {
                if(attrName.startsWith(REMOVE_ATTR_PREFIX)) {
                    nodeChanger.removeAttribute(element, attrName.substring(REMOVE_ATTR_PREFIX.length()));
                } else if(attrName.startsWith(APPEND_ATTR_PREFIX)) {
                    nodeChanger.appendAttributeValue(element, attrName.substring(APPEND_ATTR_PREFIX.length()), attr.getValue());
                }

            } else {
                // Plain attributes overwrite or add the value on the target.
                nodeChanger.setAttribute(element, attrName, attr.getValue());
            }
        }
        // now process in order of appearance other children
        // processing independently for same nodes from the extending template
        for (Node extChild = extendingTemplate.getFirstChild(); extChild != null; extChild = extChild.getNextSibling()) {
            if (extChild.getNodeType() == Node.ELEMENT_NODE) {
                processExtChild(element, (Element) extChild, errorHandler, nodeChanger);
            }
        }
    }

    protected void processExtChild(Element parent, Element extendingChild, IErrorHandler<Exception> errorHandler, INodeChanger nodeChanger) {
        Criterion criterion = new Criterion(extendingChild, errorHandler);
        Boolean insert = criterion.isInsert();
        Element originalChild;
        // Boolean.TRUE and Boolean.FALSE are compared by identity; this holds because isInsert
        // returns autoboxed canonical values, and null means match-only mode.
        if (insert == Boolean.TRUE) {
            // With keys and insert=true, an existing match is an error since the new element must
            // be unique.
            if (criterion.isCheckForUniqueInsert()) {
                // need to check for unique existence
                Element prev = criterion.findChild(parent);
                if (prev != null) {
                    errorHandler.onError(new Exception("Elements for " + criterion + " should be not present(insert=true)"));
                }
            }
            // Copy mode clones the attributes of the matched sibling, not the template's children,
            // and then extends the clone with the template.
            if (criterion.isCopy()) {
                Element prev = criterion.findChild(parent);
                Document ownerDocument = parent.getOwnerDocument();
                originalChild = ownerDocument.createElement(extendingChild.getTagName());
                // prev may be null when nothing matched; then no attributes are copied.
                if (prev != null) {
                    copyNode(prev, originalChild, false, errorHandler);
                }
                nodeChanger.addChild(parent, originalChild, criterion.getBeforeChild(parent));
            } else {
                originalChild = null;
            }
        } else if (insert == Boolean.FALSE) {
            // Existing target required unless the template asks for removal, where absence is
            // reported later by the remove branch.
            originalChild = criterion.findChild(parent);
            if (originalChild == null && !criterion.isRemove()) {
                errorHandler.onError(new Exception("Element for " + criterion + " should be present"));
            }
            // Replace mode empties the target first so the later extend rebuilds it from the
            // template alone; a missing target is skipped here.
            if (criterion.isReplace() && originalChild != null) {
                // remove all possible attributes
                NamedNodeMap attrs = originalChild.getAttributes();
                // Iterate backwards because removing from a live NamedNodeMap shifts later
                // indices.
                for (int i = attrs.getLength() - 1; i >= 0; i--) {
                    Attr attr = (Attr) attrs.item(i);
                    attrs.removeNamedItem(attr.getNodeName());
                }
                // remove all possible children if any
                Node nodeToRemove;
                // Take the first child each time because the child list shrinks while removing.
                while ((nodeToRemove = originalChild.getFirstChild()) != null) {
                    originalChild.removeChild(nodeToRemove);
                }
            }
        } else {
            // insert is unknown. this is a match only case.
            originalChild = criterion.findChild(parent);
        }
        // Remove and comment take priority over extending, whatever the insert mode resolved to.
        if(criterion.isRemove()) {
            if(originalChild != null) {
                nodeChanger.removeElement(originalChild);
            } else if(!criterion.isSilent()) {
                errorHandler.onError(new Exception(criterion + " is not found"));
            }
        } else if (criterion.isComment()) {
            if(originalChild != null) {
                nodeChanger.commentElementOut(originalChild, "#AUTO_COMMENTED#", "#AUTO_COMMENTED#");
            } else {
                errorHandler.onError(new Exception(criterion + " is not found"));
            }
        } else {
            // No target means the template itself is materialized; in forced insert mode its key:
            // prefixes are stripped so keys become real attributes.
            if (originalChild == null) {
                Document ownerDocument = parent.getOwnerDocument();
                originalChild = ownerDocument.createElement(extendingChild.getTagName());
                copyNode(extendingChild, originalChild, criterion.isForceInsert(), errorHandler);
                nodeChanger.addChild(parent, originalChild, criterion.getBeforeChild(parent));
            } else {
                // Existing target is extended recursively with the template's attributes and
                // children.
                extendElementImpl(originalChild, extendingChild, errorHandler, nodeChanger);
            }
        }
    }


    // copies attributes and element, text, comment and CDATA children of sourceNode into destNode
    private static void copyNode(Node sourceNode, Node destNode, boolean deleteSystemAttributes, IErrorHandler<Exception> errorHandler) {
        // copy only attributes for elements
        Element dEl = (Element) destNode;
        if (sourceNode instanceof Element) {
            Element sEl = (Element)sourceNode;
            XMLData dataToModify = new XMLData(dEl);
            AttrsIterator attrIt = new AttrsIterator(sEl);
            while(attrIt.hasNext()) {
                Attr attr = attrIt.next();
                String attrName = attr.getNodeName();
                String attrValue = attr.getNodeValue();
                if(isKeyAttribute(attrName)) {
                    // Only the top inserted element may carry key: attributes; nested children are
                    // copied with the flag off, so keys there are reported and still copied with
                    // the prefix.
                    if(deleteSystemAttributes) {
                        // this is the value to be inserted and it should not have the 'key:' prefix anymore
                        attrName = attrName.substring(KEY_PREFIX.length());
                    } else {
                        // found system attribute in element to be inserted
                        errorHandler.onError(new Exception("System attribute '" + attrName + "' with value '" + attrValue + "' found for inserted node"));
                    }
                } else if(isSpecialAttribute(attrName)) {
                    // skip any other system attributes starting with special keys
                    continue;
                }
                // just use same name as is since there should be no prefixes
                dataToModify.setAttributeValue(attrName, attrValue);
            }
        }
        // Only element, text, comment and CDATA children are copied; processing instructions and
        // entity references are dropped.
        NodeList children = sourceNode.getChildNodes();
        for(int i=0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Element newDestChild = destNode.getOwnerDocument().createElement(child.getNodeName());
                // The child is attached before recursion so it already belongs to destNode when
                // its own subtree is filled.
                destNode.appendChild(newDestChild);
                copyNode(child, newDestChild, false, errorHandler);
            } else if (child.getNodeType() == Node.TEXT_NODE) {
                dEl.appendChild(dEl.getOwnerDocument().createTextNode(child.getNodeValue()));
            } else if (child.getNodeType() == Node.COMMENT_NODE) {
                dEl.appendChild(dEl.getOwnerDocument().createComment(child.getNodeValue()));
            } else if (child.getNodeType() == Node.CDATA_SECTION_NODE) {
                dEl.appendChild(dEl.getOwnerDocument().createCDATASection(child.getNodeValue()));
            }
        }
    }

    private static boolean isKeyAttribute(String attrName) {
        return attrName.startsWith(KEY_PREFIX);
    }

    /**
     * Anything with these prefixes is a directive and is kept out of copies and plain attribute
     * setting.
     */
    private static boolean isSpecialAttribute(String attrName) {
        return isKeyAttribute(attrName)
                || attrName.startsWith(BEFORE_PREFIX)
                || attrName.startsWith(AFTER_PREFIX)
                || attrName.startsWith(PLUGIN_PREFIX)
                || attrName.startsWith(REMOVE_ATTR_PREFIX)
                || attrName.startsWith(APPEND_ATTR_PREFIX);
    }

    /**
     * Parsed directives of one template element; findChild and the anchor lookups use it to locate
     * targets among a parent's direct children.
     */
    private static class Criterion {
        private String tagName_;
        private IErrorHandler<Exception> errorHandler;
        private Boolean insertMode;
        private boolean copyMode;
        private boolean replaceMode;
        private boolean removeMode;
        private boolean commentMode;
        private boolean hasPlainAttribute;
        private boolean silentMode;
        private String xpathKey;
        private Map<String, String> keyMap = new HashMap<String, String>();
        private String xpathBefore;
        // normal before nodes specification. when cannot be found then after nodes
        // are searched and if they exist, then element is added AFTER them
        private Map<String, String> beforeMap = new HashMap<String, String>();
        private String xpathAfter;
        private Map<String, String> afterMap = new HashMap<String, String>();

        public Criterion(Element extendingElement, IErrorHandler<Exception> errorHandler) {
            this.tagName_ = extendingElement.getTagName();
            this.errorHandler = errorHandler;
            NamedNodeMap attrs = extendingElement.getAttributes();
            for(int i=0; i < attrs.getLength(); i++) {
                Attr attr = (Attr)attrs.item(i);
                String attrName = attr.getName();
                String attrValue = attr.getValue();
                // key:XPATH selects by expression; every other key:NAME becomes an exact attribute
                // match.
                if(attrName.startsWith(KEY_PREFIX)) {
                    String key = attrName.substring(KEY_PREFIX.length());
                    if(key.equals(XPATH_MARKER)) {
                        this.xpathKey = attrValue;
                    } else {
                        keyMap.put(key, attrValue);
                    }
                } else if(attrName.startsWith(BEFORE_PREFIX)) {
                    String key = attrName.substring(BEFORE_PREFIX.length());
                    if(key.equals(XPATH_MARKER)) {
                        this.xpathBefore = attrValue;
                    } else {
                        beforeMap.put(key, attrValue);
                    }
                } else if(attrName.startsWith(AFTER_PREFIX)) {
                    String key = attrName.substring(AFTER_PREFIX.length());
                    if(key.equals(XPATH_MARKER)) {
                        this.xpathAfter = attrValue;
                    } else {
                        afterMap.put(key, attrValue);
                    }
                } else if(attrName.startsWith(PLUGIN_PREFIX)) {
                    String key = attrName.substring(PLUGIN_PREFIX.length());
                    switch (key) {
                        case INSERT_VALUE:
                            // replace implies an existing target and copy implies insert, so both
                            // fix insertMode as well as their own flag.
                            switch (attrValue) {
                                case "true":
                                    this.insertMode = true;
                                    break;
                                case "false":
                                    this.insertMode = false;
                                    break;
                                case "replace":
                                    this.replaceMode = true;
                                    this.insertMode = false;
                                    break;
                                case "copy":
                                    this.copyMode = true;
                                    this.insertMode = true;
                                    break;
                                default:
                                    errorHandler.onError(new Exception("Insert mode '" + attrValue + "' is not supported"));
                                    break;
                            }
                            break;
                        case REMOVE_VALUE:
                            this.removeMode = true;
                            break;
                        case COMMENT_VALUE:
                            this.commentMode = true;
                            break;
                        case SILENT_VALUE:
                            this.silentMode = true;
                            break;
                        default:
                            errorHandler.onError(new Exception("Extra attribute '" + key + "' with value '" +
                                    attr.getValue() + "' is not known"));
                            break;
                    }
                } else if(attrName.startsWith(REMOVE_ATTR_PREFIX) || attrName.startsWith(APPEND_ATTR_PREFIX)) {
                    // Attribute edits only make sense on an existing element, so they force
                    // insert=false.
                    this.insertMode = false;
                } else {
                    // Any plain attribute makes the default mode insert when no keys or anchors
                    // exist.
                    this.hasPlainAttribute = true;
                }
            }
            if(xpathBefore != null && !beforeMap.isEmpty()) {
                errorHandler.onError(new Exception("Criterion " + this.tagName_ +
                        " cannot have both XPATH=" + xpathBefore + " and match " + beforeMap + " attributes"));
            }
            if(xpathAfter != null && !afterMap.isEmpty()) {
                errorHandler.onError(new Exception("Criterion " + this.tagName_ +
                        " cannot have both XPATH=" + xpathAfter + " and match " + afterMap + " attributes"));
            }
            // An element may be anchored before or after something, not both.
            if((xpathBefore != null || !beforeMap.isEmpty()) && (xpathAfter != null || !afterMap.isEmpty())) {
                errorHandler.onError(new Exception("Criterion " + this.tagName_ +
                        " cannot have both before and after conditions"));
            }
        }

        /**
         * Find element among parent children which conforms to matching criteria constructed from this criterion
         * @return returns single child which matches all conditions or null if none found
         */
        public Element findChild(Node parent) {
            if(xpathKey != null) {
                try {
                    // The XPATH is evaluated relative to the parent; results must still match the
                    // tag and key: attributes.
                    NodeList nodes = XPathUtils.findNodes(parent, xpathKey);
                    int resultLength = nodes.getLength();
                    if(resultLength == 0) {
                        if(!isForceInsert()) {
                            errorHandler.onError(new Exception("Child for '" + this + "' is not found"));
                        }
                        return null;
                    }
                    Element resultElement = null;
                    for(int i=0; i < resultLength; i++) {
                        Node childNode = nodes.item(i);
                        if(childNode.getNodeType() == Node.ELEMENT_NODE && matchesKey((Element) childNode)) {
                            if(resultElement != null) {
                                errorHandler.onError(new Exception("More than one element was found for " + this));
                                return null;
                            } else {
                                resultElement = (Element) childNode;
                            }
                        }
                    }
                    // In insert mode zero matches is the expected case and is not reported.
                    if(!isForceInsert() && resultElement == null) {
                        errorHandler.onError(new Exception("No elements were found for " + this));
                    }
                    return resultElement;
                } catch (XPathExpressionException e) {
                    errorHandler.onError(e);
                }
                return null;
            } else {
                // do key search
                boolean doCheckExistence = !keyMap.isEmpty();
                Node child = parent.getFirstChild();
                Element originalChild = null;
                while (child != null) {
                    if (child.getNodeType() == Node.ELEMENT_NODE && matchesKey((Element) child)) {
                        if (originalChild != null) {
                            // Two matches give no result; child stays non-null after break, which
                            // keeps the no-match report below from firing as well.
                            originalChild = null;
                            if(doCheckExistence) {
                                // report duplicates only if keys are specified
                                errorHandler.onError(new Exception("More than one element was found for " + this));
                            }
                            break;
                        } else {
                            originalChild = (Element) child;
                        }
                    }
                    child = child.getNextSibling();
                }
                // no match cases
                if(doCheckExistence && originalChild == null && child == null && !this.isForceInsert() && !this.silentMode) {
                    errorHandler.onError(new Exception("No elements were found for " + this));
                }
                return originalChild;
            }
        }

        private boolean matchesKey(Element element) {
            // Tag must match exactly; a missing attribute reads as "" and so matches only an empty
            // key value.
            if(!element.getTagName().equals(this.tagName_)) return false;
            for(String key : keyMap.keySet()) {
                String value = keyMap.get(key);
                if(!element.getAttribute(key).equals(value)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * According to criteria it finds either before or after element in parent.
         * If given criteria there is no anchor elements defined then method returns <b>null</b>
         * @return element before which child should be inserted or null if none is found
         */
        public Element getBeforeChild(Element parent) {
            // if not null then this child is not null
            Element beforeChild = findBeforeChild(parent);
            if(beforeChild != null) return beforeChild;
            Element afterChild = findAfterChild(parent);
            if(afterChild != null) {
                // Inserting after an anchor is done by inserting before its next element sibling;
                // a null result appends at the end. Text between anchor and that sibling stays
                // before the new element.
                return nextElementSibling(afterChild);
            }
            return null;
        }

        /**
         * Searches the parent for equivalent before child.
         * @return found element or <b>null</b> if anchor element cannot be found
         *        because of real not found or it reached maximum count.<br>
         *        Note that arbitrary error handler can skip the checks and return null too.
         */
        private Element findBeforeChild(Element parent) {
            if(xpathBefore != null) {
                try {
                    // Unlike findChild, the XPATH result is not filtered by tag, and exactly one
                    // node is required.
                    NodeList nodes = XPathUtils.findNodes(parent, xpathBefore);
                    int resultLength = nodes.getLength();
                    if (resultLength == 0) {
                        errorHandler.onError(new Exception("Child for '" + this + "' is not found"));
                        return null;
                    } else if (resultLength > 1) {
                        // exactly 1 anchor is required
                        errorHandler.onError(new Exception(resultLength + " children for '" + this + "' were found"));
                        return null;
                    } else {
                        return (Element) nodes.item(0);
                    }
                } catch (XPathExpressionException e) {
                    errorHandler.onError(e);
                    return null;
                }
            } else if(!beforeMap.isEmpty()){
                Node child = parent.getFirstChild();
                Element beforeChild = null;
                while (child != null) {
                    if (child.getNodeType() == Node.ELEMENT_NODE && matchesBefore((Element) child)) {
                        if (beforeChild != null) {
                            // A duplicate anchor yields null, which lets getBeforeChild fall back
                            // to the after search or to appending.
                            beforeChild = null;
                            errorHandler.onError(new Exception("More than one element found for " + this));
                            break;
                        } else {
                            beforeChild = (Element) child;
                        }
                    }
                    child = child.getNextSibling();
                }
                if(beforeChild == null && child == null) {
                    // 0 elements found, report this error
                    errorHandler.onError(new Exception("0 elements found for " + this));
                    return null;
                }
                return beforeChild;
            }
            return null;
        }

        /**
         * Searches the parent for element after which new child should be inserted.
         * @return found element or <b>null</b> if anchor element cannot be found
         *        because of real not found or it reached maximum count.<br>
         *        Note that arbitrary error handler can skip the checks and return null too.
         */
        private Element findAfterChild(Element parent) {
            if(xpathAfter != null) {
                try {
                    NodeList nodes = XPathUtils.findNodes(parent, xpathAfter);
                    int resultLength = nodes.getLength();
                    if (resultLength == 0) {
                        errorHandler.onError(new Exception("Child for '" + this + "' is not found"));
                        return null;
                    } else if (resultLength > 1) {
                        // exactly 1 anchor is required
                        errorHandler.onError(new Exception(resultLength + " children for '" + this + "' were found"));
                        return null;
                    } else {
                        return (Element) nodes.item(0);
                    }
                } catch (XPathExpressionException e) {
                    errorHandler.onError(e);
                    return null;
                }
            } else if(!afterMap.isEmpty()){
                Node child = parent.getFirstChild();
                Element afterChild = null;
                while (child != null) {
                    if (child.getNodeType() == Node.ELEMENT_NODE && matchesAfter((Element) child)) {
                        if (afterChild != null) {
                            afterChild = null;
                            errorHandler.onError(new Exception("More than one element found for " + this));
                            break;
                        } else {
                            afterChild = (Element) child;
                        }
                    }
                    child = child.getNextSibling();
                }
                if(afterChild == null && child == null) {
                    // 0 elements found, report this error
                    errorHandler.onError(new Exception("0 elements found for " + this));
                    return null;
                }
                return afterChild;
            }
            return null;
        }

        private boolean matchesBefore(Element element) {
            if(!element.getTagName().equals(this.tagName_)) return false;
            for(String key : beforeMap.keySet()) {
                String value = beforeMap.get(key);
                if(!element.getAttribute(key).equals(value)) {
                    return false;
                }
            }
            return true;
        }

        private boolean matchesAfter(Element element) {
            if (!element.getTagName().equals(this.tagName_)) return false;
            for (String key : afterMap.keySet()) {
                String value = afterMap.get(key);
                if (!element.getAttribute(key).equals(value)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Skips text and comment nodes so whitespace between elements does not become the anchor.
         */
        private static Element nextElementSibling(Node node) {
            for (Node nodeToCheck = node.getNextSibling(); nodeToCheck != null; nodeToCheck = nodeToCheck.getNextSibling()) {
                if (nodeToCheck.getNodeType() == Node.ELEMENT_NODE) {
                    return (Element) nodeToCheck;
                }
            }
            return null;
        }

        public boolean isCheckForUniqueInsert() {
            // Uniqueness is checked only when keys identify the element; copy mode wants a match
            // to exist, so it is excluded.
            return insertMode != null && insertMode && !(keyMap.isEmpty() && xpathKey == null) && !copyMode;
        }

        public boolean isForceInsert() {
            return insertMode != null && insertMode;
        }

        /**
         * Returns null when nothing in the template shows intent, e.g. a bare tag; processExtChild
         * then extends a match if one exists or inserts a copy.
         */
        public Boolean isInsert() {
            if(insertMode != null) {
                return insertMode;
            } else if(removeMode || commentMode) {
                return false;
            } else {
                // default values
                // key or xpath-key mode
                if(!keyMap.isEmpty() || xpathKey != null) {
                    return false;
                } else if(!beforeMap.isEmpty() || xpathBefore != null || !afterMap.isEmpty() || xpathAfter != null) {
                    return true;
                } else if(hasPlainAttribute){
                    return true;
                } else {
                    // no clue
                    return null;
                }
            }
        }

        public boolean isCopy() {
            return copyMode;
        }

        public boolean isReplace() {
            return replaceMode;
        }

        public boolean isRemove() {
            return removeMode;
        }

        public boolean isComment() {
            return commentMode;
        }

        public boolean isSilent() {
            return this.silentMode;
        }

        @Override
        public String toString() {
            return "Criterion{" +
                    "tagName_='" + tagName_ + '\'' +
                    ", keyMap_=" + keyMap +
                    ", xpathKey_='" + xpathKey + '\'' +
                    ", beforeMap_=" + beforeMap +
                    ", xpathBefore_='" + xpathBefore + '\'' +
                    ", afterMap_=" + afterMap +
                    ", xpathAfter_='" + xpathAfter + '\'' +
                    '}';
        }
    }
}
