package com.zalrizo.eltrader.engine.fix.fixml;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTBadMessageFormatException;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.util.NoSuchPropertyException;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDataUtil;
import com.zalrizo.util.xml.XMLNoSuchAttributeException;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is helper class for FixmlFormatConverter class.
 * It parses XML document and builds corresponding FIX message. 
 */

class FixDataBuilder
{
    private FixmlFormatConverter converter = null;
    private FixmlStructuresTable messageTable = null;
    private FixmlStructuresTable headerTable = null;
    /** FIXTag for elements have how much repeat **/
    private Map groupTags = null;
    /** Map between FIXML name and FIXTag of Multi Value Elements **/
    private Map multiValueTags = null;
    /** List of fixml elements that can repeat in the message **/
    private Set<String> repeatableElements = new HashSet<String>();
    private String messageType = null;

    public FixDataBuilder(FixmlFormatConverter converter)
    {
        this.converter = converter;
        headerTable = this.converter.getHeaderFixmlTable();
        groupTags = this.converter.getGroupsTable();
        multiValueTags = this.converter.getMVElementsTable();
    }

    /**
     * Method 'getMessageType'
     * 
     * @param report
     * @param msgTypesMap - map of FIXML names and FIXTags.
     * @return
     */
    public static String getMessageType(XMLData report, Map msgTypesMap)
    {
        String result = null;
        XMLData msg = report.getDocumentPart(FixmlConverterDefs.APP_MESSAGE);
        if (msg != null)
        {
            List list = msg.getChildElementsAsArrayList();
            // Fails on an empty message element, since the first child is read without a size
            // check.
            XMLData msgPart = (XMLData) list.get(0);
            if (msgPart != null)
            {
                String key = msgPart.getName();
                // Throws if the first child's name is not in the map.
                result = msgTypesMap.get(key).toString();
            }
        }
        return result;
    }

    /**
     * Method 'buildFixData'
     * 
     * @return
     * @throws ELTBadMessageFormatException
     */
    public ELTFieldGroup buildFixData(XMLData xmlDocument) throws ELTBadMessageFormatException
    {
        ELTFieldGroup result = new ELTFieldGroup();
        
        // Create new FIX message. It consists of header, trailer and body fields
        result.setMsgType(messageType);
        // Build all fields
        addNode(result, xmlDocument.getDocumentRoot(), new LinkedList<String>());
        
        return result;
    }

    /**
     * This method resets messages type and corresponding components.
     * It is needed to be sure that FIX builder create message with current message type
     * and all components will be initialized properly before building message.
     * 
     * @param messageType
     */
    public void resetMessageType(String messageType)
    {
    	// Reset builder only if message type is really changed
        if (messageType.equals(this.messageType))
        {
        	return;
        }
        this.messageType = messageType;
        messageTable = converter.getMessageFixmlTable(messageType);
        ELTSystem.getLogFacility().debug().write("FIX builder has been reset with message type'" + messageType + "' (" + converter.getProtocolVersion() + ")");
    }

    /**
     * Method 'addNode' processes fixml elements and formulates field groups of FIX message. 
     * 
     * @param group = field group to insert processed node into
     * @param node = F2X node
     * @param currentPath = list of parent names of the node. It is used to know if element is repeatable or not
     */
    private void addNode(ELTFieldGroup group, Node node, LinkedList<String> currentPath)
    {
        String elemName = node.getNodeName();
        // For 'Custom' we shall do special processing to get all child 'CustomFields' 
        if (elemName.equals(FixmlConverterDefs.CUSTOM_SECTION))
        {
            addCustomFields(group, node);
            return;
        }

        // Define name and complete path for the element
        currentPath.addLast(elemName);
        String[] elemPath = currentPath.toArray(new String[currentPath.size()]);
        
        // Get the node's value and determine FIX tag
        boolean isGroup = hasChildElements(node);
        String value = getNodeFieldValue(node);
        Integer fixTag = lookupFixTag(new XMLFieldStructure(elemPath, value));
        
        // Element can be ignored only if it contain neither FIX tag value nor subelements 
        if (fixTag == null && !isGroup)
        {
            ELTSystem.getLogFacility().error().write(buildUnrecognizedMessage(elemName, elemPath));
            currentPath.removeLast();
            return;
        }
        
        // Add a field or a group into the main field group
        Integer groupTag = (Integer) groupTags.get(elemName);
        // Repeatable elements with a group tag get their own sub-group; otherwise fields land flat
        // in the parent.
        if (groupTag != null && isRepeatable(elemName, elemPath))
        {
        	ELTFieldGroup subGroup = new ELTFieldGroup(groupTag.intValue());
        	// Process subelements into the new group
        	if (isGroup)
                {
                    addChildren(subGroup, node, currentPath);
                }
                else if (value != null)
                {
                    // Reached only when fixTag is non-null, since a non-group element with a null
                    // tag returned earlier.
                    subGroup.setFieldValue(fixTag.intValue(), value);
                }
                group.addFieldGroup(subGroup);
        }
        else
        {
        	if (fixTag != null && value != null)
            {
            	group.setFieldValue(fixTag.intValue(), value);
            }
             
        	// Process subelements into the main group
            if (isGroup)
            {
                addChildren(group, node, currentPath);
            }
        }
        currentPath.removeLast();
    }

    /**
     * This method processes group's subelements.  
     * 
     * @param group
     * @param node
     * @param list
     */
    private void addChildren(ELTFieldGroup group, Node node, LinkedList<String> list)
    {
        Node child;
        NodeList nodes = node.getChildNodes();
        // The first child decides the mode; if it is whitespace text, its name will not match and
        // the children are walked one by one.
        if (!multiValueTags.containsKey(nodes.item(0).getNodeName()))
        {
            int nodeCount = nodes.getLength();
            for (int i = 0; i < nodeCount; i++)
            {
                child = nodes.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE)
                {
                    addNode(group, child, list);
                }
            }
        }
        else
        {
            addMultiValueField(group, nodes);
        }
    }

    /**
     * This method processes 'Custom' element from FIXML message; user fields are added to FIX message 
     * 
     * @param group
     * @param node
     */
    private void addCustomFields(ELTFieldGroup group, Node node)
    {
    	Node current;
        int fixTag;
        NodeList nodes = node.getChildNodes();
        int nodeCount = nodes.getLength();
        for (int i = 0; i < nodeCount; i++)
        {
            current = nodes.item(i);
            if (current.getNodeName().equals(FixmlConverterDefs.CUSTOM_FIELD))
            {
                // Entries whose tag is not an integer are skipped; blank values are not set.
                String fixTagStr = XMLDataUtil.getAttributeStringValue(current, FixmlConverterDefs.FIXTAG_ATTRIBUTE);
                try
                {
                    fixTag = Integer.parseInt(fixTagStr);
                }
                catch (NumberFormatException e)
                {
                    ELTSystem.getLogFacility().error().write("Invalid FIX tag \"" + fixTagStr + "\" --- ignoring");
                    continue;
                }
                String value = XMLDataUtil.getAttributeStringValue(current, FixmlConverterDefs.VALUE_ATTRIBUTE);
                if (value.trim().length() > 0)
                {
                	group.setFieldValue(fixTag, value);
                }
            }
        }
    }

    /**
     * This method processes MultiValueElements: the values of all child elements
     * are joined into a single field.
     * 
     * @param group
     * @param nodes
     */
    private void addMultiValueField(ELTFieldGroup group, NodeList nodes)
    {
    	Node node;
        StringBuilder sb = new StringBuilder();
        int nodeCount = nodes.getLength();
        for (int i = 0; i < nodeCount; i++)
        {
            node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                sb.append(XMLDataUtil.getAttributeStringValue(node, FixmlConverterDefs.VALUE_ATTRIBUTE));
                // Uses the raw node index, so a trailing text node after the last element still
                // adds a delimiter, e.g. "A B " rather than "A B".
                if (i < nodeCount - 1)
                {
                	sb.append(FixmlConverterDefs.MV_STRING_DELIMETER);
                }
            }
        }
        // Takes the tag from the first child, which must be a configured multi-value element name.
        String tagName = nodes.item(0).getNodeName();
        group.setFieldValue(((Integer) multiValueTags.get(tagName)).intValue(), sb.toString());
    }

	/**
	 * Method 'lookupFixTag' searches the message table first, then the header table.
	 * 
	 * @param substr
	 * @return
	 */
    private Integer lookupFixTag(IFieldStructure substr)
    {
        // Message-specific mappings take priority over header mappings.
        Integer value = messageTable.getFixTag(substr);
        if (value == null)
        {
            value = headerTable.getFixTag(substr);
        }
        return value;
    }

    // Value attribute if present, otherwise the node's text; blank values give null
    private String getNodeFieldValue(Node node)
    {
        String nodeValue = null;
        try
        {
            nodeValue = XMLDataUtil.getAttributeStringValue(node, FixmlConverterDefs.VALUE_ATTRIBUTE);
        }
        catch (NoSuchPropertyException e)
        {
        }
        catch (XMLNoSuchAttributeException e)
        {
        }

        if (nodeValue == null)
        {
            nodeValue = XMLDataUtil.getNodeValue(node);
        }
        return nodeValue != null && nodeValue.trim().length() > 0 ? nodeValue : null;
    }

    private boolean isRepeatable(String elementName, String[] elementPath)
    {
    	boolean result = repeatableElements.contains(elementName);
    	boolean newRepeatable = false;
    	
    	// Only positive answers are cached, so non-repeatable elements are looked up again each
    	// time.
    	if (!result)
    	{
    		IFieldStructure enclosingStruct = messageTable.getEnclosingStructureFor(elementPath);
    		if (enclosingStruct == null)
    		{
    			enclosingStruct = headerTable.getEnclosingStructureFor(elementPath);
    		}
    		if (enclosingStruct != null)
    		{
    			// Assumes the enclosing structure is always a simple one; any other type throws
    			// ClassCastException.
    			SimpleFieldStructure fieldStruct = (SimpleFieldStructure)enclosingStruct;
    			result = fieldStruct.elementCanRepeat(elementName);
    			newRepeatable = result;
    		}
    	}
    	
    	// Cache results to improve the performance
    	if (newRepeatable)
    	{
    		repeatableElements.add(elementName);
    	}
    	return result;
    }
    

    /**
     * Method 'hasChildElements'
     * 
     * @param node
     * @return
     */
    private boolean hasChildElements(Node node)
    {
        NodeList nodes = node.getChildNodes();
        int nodeCount = nodes.getLength();
        boolean hasChild = false;
        int i = 0;
        while (i < nodeCount && !hasChild)
        {
        	hasChild = nodes.item(i++).getNodeType() == Node.ELEMENT_NODE;
        }
        return hasChild;
    }
    
    /**
     * Method buildUnrecognizedMessage constructs error message for unrecognized element.
     * 
     * @param elemName
     * @param path
     * @return error message containing unrecognized element name and its complete path
     */
    private String buildUnrecognizedMessage(String elemName, String path[])
    {
        // Sized as about 12 characters per path step plus 50 for fixed text, e.g. 3 steps reserve
        // 86.
        StringBuilder sb = new StringBuilder(path.length*12+50);
        sb.append("Unrecognized element \"").append(elemName).append("\" in path \"");
        for (int i = 0; i < path.length; i++)
        {
            sb.append(path[i]);
            if (i < path.length-1)
            {
            	sb.append(" -> ");
            }
        }
        sb.append("\" --- ignoring.");
        return sb.toString();
    }
}
