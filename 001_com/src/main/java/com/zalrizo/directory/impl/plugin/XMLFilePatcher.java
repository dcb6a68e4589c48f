package com.zalrizo.directory.impl.plugin;

import com.zalrizo.directory.impl.FileDirectory;
import com.zalrizo.directory.impl.plugin.xml.INodeChanger;
import com.zalrizo.directory.impl.plugin.xml.XMLPatcher;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IErrorHandler;
import com.zalrizo.util.xml.XMLBeautify;
import com.zalrizo.util.xml.XMLData;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Objects;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Extends IPs XMLPatcher allowing plugins to affect configuration files.
 * IPs XMLPatcher can only insert or modify existing elements, which is enought for forward transformation
 *
 * Backward transformation cannot be done unless "previous" values of elements are remembered
 * this is performed by putting tag attributes around modified/inserted/deleted items.
 * <ul>
 * <li>When item is inserted "inserted" attribute is put</li>
 * <li>When attribute is set it's previous value is stored in "previous-{attributeName}" attribute.</li>
 * </ul>
 */
public class XMLFilePatcher extends XMLPatcher implements IFilePatcher
{
    /**
     * Set the system property Plugin.SIMPLE_XML_CHANGER=true to use the base node changer. Patches
     * then leave no markers, so revert cannot undo them.
     */
    private static final boolean useSimpleChanger = Boolean.getBoolean("Plugin.SIMPLE_XML_CHANGER");

    private static final String INSERTED_ATTR = "plugin:inserted";

    private static final String REMOVED_ATTR = "plugin:removed";

    private static final String PREVIOUS_ATTR_PREFIX = "plugin:previous-";

    private static final String NEW_VALUE_MARKER = "==NEW==";

    public byte[] patch(byte[] data, byte[] patchData, IErrorHandler<Exception> errorHandler)
    {
        try
        {
            Document doc = parseDocument(data);
            Element root = doc.getDocumentElement();
            Element patchRoot = parseDocument(patchData).getDocumentElement();

            // A root tag mismatch is reported, but patching continues unless the error handler
            // throws.
            if (!root.getTagName().equals(patchRoot.getTagName()))
                errorHandler.onError(new Exception("Tag name " + root.getTagName() + " is not equal to name " + patchRoot.getTagName()));

            extendElement(root, patchRoot, errorHandler);

            // Output keeps the plugin:* markers so that revert can work later; call format to
            // strip them. Bytes use the platform default charset.
            return new XMLData(doc.getDocumentElement()).stringValue(false).getBytes();
        }
        catch (Exception e)
        {
            // On any failure the input bytes are returned unchanged.
            errorHandler.onError(e);
        }

        // Only reached after an error was handled.
        return data;
    }

    /**
     * Final form for storage: all markers are removed and the XML is beautified, falling back to
     * the unbeautified input if beautifying returns null.
     */
    public byte[] format(byte[] patchedData) throws Exception
    {
        Document doc = parseDocument(patchedData);

        stripMarkers(doc.getDocumentElement());

        String beautifiedXML = XMLBeautify.XMLByDocBeautify(doc);
        if (beautifiedXML != null)
            return beautifiedXML.getBytes();
        else
            return patchedData;
    }

    /**
     * Undoes marked attribute changes and drops inserted elements. Removals cannot be undone and
     * are only logged.
     */
    public byte[] revert(byte[] formattedData) throws Exception
    {
        Document doc = parseDocument(formattedData);

        restoreElement(doc.getDocumentElement());

        String beautifiedXML = XMLBeautify.XMLByDocBeautify(doc);
        if (beautifiedXML != null)
            return beautifiedXML.getBytes();
        else
            return new XMLData(doc.getDocumentElement()).stringValue(false).getBytes();
    }

    private static void restoreElement(Element node)
    {
        NamedNodeMap attributes = node.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++)
        {
            Attr attr = (Attr) attributes.item(i);
            String attrName = attr.getName();
            if (attrName.equals(REMOVED_ATTR))
            {
                GlobalSystem.getLogFacility().error().write(
                        new Exception("Nodes " + attr.getValue() + " were removed to it's dangerous to save such document"));
                // NamedNodeMap is live, so removing an item shifts the later items down; i--
                // rechecks the same index.
                attributes.removeNamedItem(attrName);
                i--;
            }
            else if (attrName.startsWith(PREVIOUS_ATTR_PREFIX))
            {
                String realAttrName = attrName.substring(PREVIOUS_ATTR_PREFIX.length());
                String previousValue = attr.getValue();
                // The marker means the attribute did not exist before the patch, so it is removed
                // instead of restored.
                if (previousValue.equals(NEW_VALUE_MARKER))
                    node.removeAttribute(realAttrName);
                else
                    XMLData.setAttributeValueImpl(node, realAttrName, previousValue);
                attributes.removeNamedItem(attrName);
                // Adding or removing the restored attribute moves the others as well, so the scan
                // starts over; the markers handled so far are gone.
                i = -1;
            }
        }

        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node subnode = children.item(i);
            if (subnode.getNodeType() != Node.ELEMENT_NODE)
                continue;
            Element subelement = (Element) subnode;
            // Inserted elements are dropped whole and their children are not visited. The live
            // child list shifts, hence i--.
            if (Boolean.parseBoolean(subelement.getAttribute(INSERTED_ATTR)))
            {
                node.removeChild(subelement);
                i--;
            }
            else
                restoreElement(subelement);
        }
    }

    /**
     * Strip markers should be called when patched resource is to store as is.
     * Strip marker prevents it from being parsed as well as puts noise to file.
     */
    private static void stripMarkers(Element node)
    {
        NamedNodeMap attributes = node.getAttributes();
        int j = 0;
        // The same live-map adjustment as in restoreElement: each removal is followed by j--,
        // which cancels the j++ below.
        while (j < attributes.getLength())
        {
            String attrName = ((Attr) attributes.item(j)).getName();
            if (attrName.equals(REMOVED_ATTR))
            {
                attributes.removeNamedItem(attrName);
                j--;
            }
            else if (attrName.equals(INSERTED_ATTR))
            {
                attributes.removeNamedItem(attrName);
                j--;
            }
            else if (attrName.startsWith(PREVIOUS_ATTR_PREFIX))
            {
                attributes.removeNamedItem(attrName);
                j--;
            }
            j++;
        }
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node subnode = children.item(i);
            if (subnode.getNodeType() != Node.ELEMENT_NODE)
                continue;
            stripMarkers((Element) subnode);
        }
    }

    /**
     * Synchronized across all instances, so parsing is serialized.
     */
    private static synchronized Document parseDocument(byte[] data)
            throws Exception
    {
        return (new XMLData(new ByteArrayInputStream(data))).getDocumentRoot().getOwnerDocument();
    }

    @Override
    protected INodeChanger createNodeChanger(IErrorHandler<Exception> errorHandler)
    {
        INodeChanger changer = super.createNodeChanger(errorHandler);
        // The wrapper records a reversal marker before each delegated change.
        return useSimpleChanger ? changer : new PluginNodeChanger(changer);
    }

    private static class PluginNodeChanger implements INodeChanger
    {
        private final INodeChanger delegate;

        public PluginNodeChanger(INodeChanger delegate)
        {
            this.delegate = delegate;
        }

        public void addChild(Element parent, Element childToAppend, Element siblingBefore)
        {
            // for added elements we cannot use simple comment in/comment out since in file
            // there will be no such element (A -> plugin -> B -> dumped file).

            // so we add special INSERTED_ATTR to mark such element
            // when formatting process (actual plugin patching after publish or plugin's dumping) finished
            // attribute is removed
            // when reverting process performed elements are removed same way
            XMLData.setAttributeValueImpl(childToAppend, INSERTED_ATTR, "true");
            delegate.addChild(parent, childToAppend, siblingBefore);
        }

        public void removeElement(Element target)
        {
            // This operation cannot be reverted, so dangerous attr is marked on the parent.
            Element parentElement = (Element) target.getParentNode();
            String deletedElements = parentElement.getAttribute(REMOVED_ATTR);
            // Tag names build up as a comma list, e.g. "a" then "a,b". The list is informational
            // only; revert just logs it.
            XMLData.setAttributeValueImpl(parentElement, REMOVED_ATTR,
                    deletedElements.isEmpty() ? target.getTagName() : deletedElements + "," + target.getTagName());
            delegate.removeElement(target);
        }

        public void commentElementOut(Element target, String sectionBegin, String sectionEnd)
        {
            // This operation cannot be reverted, so dangerous attr is marked on the parent.
            Element parentElement = (Element) target.getParentNode();
            String deletedElements = parentElement.getAttribute(REMOVED_ATTR);
            XMLData.setAttributeValueImpl(parentElement, REMOVED_ATTR,
                    deletedElements.isEmpty() ? target.getTagName() : deletedElements + "," + target.getTagName());
            delegate.commentElementOut(target, sectionBegin, sectionEnd);
        }

        public void setAttribute(Element target, String attrName, String attrValue)
        {
            // for set we have to save actual previous value in case of reverse.
            // using "previous-" prefix.
            Attr existingAttrNode = target.getAttributeNode(attrName);
            // A missing attribute is recorded as NEW_VALUE_MARKER so that revert removes it
            // instead of setting an empty value.
            String oldValue = existingAttrNode != null ? existingAttrNode.getValue() : null;
            // do not store same values.
            if (!Objects.equals(oldValue, attrValue))
                XMLData.setAttributeValueImpl(target, PREVIOUS_ATTR_PREFIX + attrName, oldValue != null ? oldValue : NEW_VALUE_MARKER);
            delegate.setAttribute(target, attrName, attrValue);
        }

        public void appendAttributeValue(Element target, String attrName, String appValue)
        {
            // getAttribute returns "" for a missing attribute, so revert would restore it as empty
            // rather than removing it. A second patch also overwrites the earlier recorded
            // previous value.
            String oldValue = target.getAttribute(attrName);
            XMLData.setAttributeValueImpl(target, PREVIOUS_ATTR_PREFIX + attrName, oldValue);
            delegate.appendAttributeValue(target, attrName, appValue);
        }

        public void removeAttribute(Element target, String attrName)
        {
            String oldValue = target.getAttribute(attrName);
            XMLData.setAttributeValueImpl(target, PREVIOUS_ATTR_PREFIX + attrName, oldValue);
            delegate.removeAttribute(target, attrName);
        }
    }

    /**
     * Patches the first file with the second one and writes the formatted result back to the first file.
     */
    public static void main(String[] args) throws Exception
    {
        // Usage: <xml file> <patch file>. The first file is overwritten in place, and the error
        // handler rethrows, so any patch error aborts before anything is written.
        File formattedFileName = new File(args[0]);
        File patchName = new File(args[1]);

        byte[] formattedData = FileDirectory.readDataFromResource(formattedFileName);
        byte[] patchData = FileDirectory.readDataFromResource(patchName);

        XMLFilePatcher patcher = new XMLFilePatcher();
        formattedData = patcher.patch(formattedData, patchData, new IErrorHandler<Exception>()
        {
            public void onError(Exception e)
            {
                if (e instanceof RuntimeException)
                    throw (RuntimeException) e;
                throw new RuntimeException(e);
            }
        });
        formattedData = patcher.format(formattedData);
        FileDirectory.writeDataToResource(formattedFileName, formattedData, false);
    }
}
