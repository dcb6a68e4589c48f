package com.zalrizo.eltrader.engine.fix.fixml;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTBadMessageFormatException;
import com.zalrizo.eltrader.message.ELTField;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDataUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class for converting fix message into valid fixml node.
 */
class FixmlDataBuilder
{
	/**
	 * Structure for main message field group, used for custom fields that have
	 * no structure of their own.
	 */
	protected IFieldStructure mainGroupCustomStructure_ = null;
	private FixmlFormatConverter converter = null;
	
	private FixmlStructuresTable messageTable;
	private FixmlStructuresTable headerTable;
	
	private int[] headerTags;
	private int[] trailerTags;
	
	private String messageType = null;
	
	public FixmlDataBuilder(FixmlFormatConverter converter)
	{
		this.converter = converter;
		this.headerTable = this.converter.getHeaderFixmlTable();
		this.headerTags = this.converter.getHeaderTags();
		this.trailerTags = this.converter.getTrailerTags();
	}
	
	public static ELTValue getTagValue(ELTFieldGroup group, int tag)
	{
		ELTValue result = null; 
		ELTFieldGroup currentGroup = group;
		
		// Walks up the super-group chain and returns the first set value for the tag, so a field
		// in a nested group shadows one with the same tag in an enclosing group. Returns null if
		// no group in the chain has it.
		while(currentGroup != null && result == null)
		{
			ELTField field = currentGroup.getFieldIfSet(tag);
			if(field != null)
			{
				result = field.getValue();
			}
			
			currentGroup = currentGroup.getSuperGroup();
		}
		
		return result;
	}
	
	public XMLData buildFixmlData(ELTFieldGroup group)
		throws ELTBadMessageFormatException
	{
		// Holds the repeat index at each nesting level; addNode pushes before each subgroup and
		// pops after, so the list always matches the current depth.
		LinkedList nodePath = new LinkedList();
		// We are starting message group, it itself has no MultiValueStructureElement
		// so we should workaround this: add 0 element to it.
		nodePath.addLast(new Integer(0));
		
		XMLData result = new XMLData(new XMLData().createNewElement("FIXML"));
		this.addNode(group, result.getDocumentRoot(), nodePath);
		
		return result;
	}
	
	public void resetMessageType(String newType)
	{
		// Throws NullPointerException on a null type. A repeated type keeps the cached tables and
		// structure.
		if(newType.equals(messageType))
		{
			return;
		}
		
		messageType = newType;
		messageTable = this.converter.getMessageFixmlTable(messageType);
		
		// Key of tag 0 selects the main-group structure that holds custom fields with no structure
		// of their own.
		Integer mainTag = ELT.getFieldTagKey(0);
		
		mainGroupCustomStructure_ = messageTable.getFixmlStructure(mainTag);
		ELTSystem.getLogFacility().debug().write(
			String.format("FIXML builder has been reset with message type'%s' (%s)",
				messageType,
				this.converter.getProtocolVersion()));
	}
	
	
	private void addNode(ELTFieldGroup group, Element rootNode, LinkedList nodePath)
		throws ELTBadMessageFormatException
	{
		Iterator content = group.getContent();
		int groupTag = group.getGroupTag();
		// Group structures are keyed by the negated group tag
		Integer groupTagKey = -groupTag;
		
		// An unknown group only logs a warning; its fields are still converted, and custom ones
		// fall back to the main group's structure.
		if (! messageTable.containsFixTag(groupTagKey))
		{
			ELTSystem.getLogFacility().warning().write(
				"Unknown field group " + groupTag + " in message \"" +
				messageTable.getMessageType() + "\" - treated as custom field");
		}
		
		// Acquire lock so field group will not change in converting process
		synchronized(group)
		{			
			while (content.hasNext())
			{
				Object entry = content.next();
				
				if (entry instanceof ELTField)
				{
					// This message field is single
					
					ELTField field = (ELTField) entry;
				
					// FIXML message should not contain details without values
					ELTValue val = field.getValue();
					if ((val == null) || val.isNull())
					{
						continue;
					}
				
					int fixTag = field.tag();
					Integer fixTagKey = ELT.getFieldTagKey(fixTag);
					IFieldStructure struct = this.findStructure(fixTagKey);
				
					// Header, trailer and internal tags are never treated as custom, so without a
					// structure they are dropped rather than written as custom fields.
					if (struct == null && this.isCustomTag(fixTag))
					{
						struct = this.findStructure(groupTagKey);
						// Custom tags use the group's structure, or the main group's
						// one if the group has none.
						if (struct == null)
						{
							struct = mainGroupCustomStructure_;
						}
						// This is required by addSimpleField - without fix tag it
						// can not identify this field.
						((BaseFieldStructure)struct).setFixTag(fixTagKey);
					}
				
					if (struct != null)
					{
						// Add field value
						this.addFieldValue(rootNode, struct, val, nodePath.toArray(), group);
					}
				}
				else if (entry instanceof Iterator)
				{
					// Field group / multi-value field
					
					Iterator e = (Iterator) entry;
					
					// First element in subgroup always has index 0
					int index = 0;

					while (e.hasNext())
					{
						// Sibling repeats get indexes 0, 1, 2..., which addSimpleField uses to
						// choose the matching repeated element.
						nodePath.addLast(new Integer(index++));
						
						// The cast assumes iterator entries are always field groups; anything else
						// throws ClassCastException.
						this.addNode((ELTFieldGroup) e.next(), rootNode, nodePath);
						nodePath.removeLast();
					}
				}
			}
		}
	}
	
	/**
	 * Adds field value to specified subtree of document.
	 */
	private void addFieldValue(Element rootNode, IFieldStructure struct, ELTValue value, Object[] childrenPath, ELTFieldGroup group)
		throws ELTBadMessageFormatException
	{
		// Structures of any other type are silently skipped.
		if (struct instanceof MultiFieldStructure)
		{
			this.addMultiField(rootNode, (MultiFieldStructure) struct, value, childrenPath, group);
		}
		else if (struct instanceof SimpleFieldStructure)
		{
			this.addSimpleField(rootNode, (SimpleFieldStructure) struct, value, childrenPath);
		}
		else if (struct instanceof OwnValueCompoundStructure)
		{
			this.addOwnValueCompound(rootNode, (OwnValueCompoundStructure) struct, value, childrenPath);
		}
		else if (struct instanceof OtherValueCompoundStructure)
		{
			this.addOtherValueCompound(rootNode, (OtherValueCompoundStructure) struct, value, childrenPath, group);
		}
	}
	
	/**
	 * Adds field value dependent on another that is a part of MultiValue structure to specified subtree of document.
	 */
	private void addMultiField(Element rootNode, MultiFieldStructure multiStruct, ELTValue value, Object[] childrenPath, ELTFieldGroup group)
		throws ELTBadMessageFormatException
	{
		Iterator structs = multiStruct.getStructures();
		
		while (structs.hasNext())
		{
			IFieldStructure struct = (IFieldStructure) structs.next();
			
			// The cast assumes every compound part of a multi-field depends on another field; an
			// own-value compound would throw ClassCastException here.
			if (struct instanceof CompoundFieldStructure)
			{
				this.addOtherValueCompound(rootNode, (OtherValueCompoundStructure) struct, value, childrenPath, group);
			}
			else
			{
				this.addSimpleField(rootNode, (SimpleFieldStructure) struct, value, childrenPath);
			}
		}
	}
	
	/**
	 * Adds field value based on a value-dependent structural element to specified subtree of document.
	 */
	private void addOwnValueCompound(Element rootNode, OwnValueCompoundStructure compoundStruct, ELTValue value, Object[] childrenPath)
	{
		// A null lookup for an unknown value is tolerated: addSimpleField returns without writing.
		SimpleFieldStructure struct = (SimpleFieldStructure) compoundStruct.getStructure(value.stringValue());
		this.addSimpleField(rootNode, struct, value, childrenPath);
	}
	
	/**
	 * Adds field value based on a structural element dependent on another FIX field to specified subtree of document.
	 */
	private void addOtherValueCompound(Element rootNode, OtherValueCompoundStructure compoundStruct, ELTValue value, Object[] childrenPath, ELTFieldGroup group)
	{
		int dependencyTag = compoundStruct.getDependencyTag();
		ELTValue dependencyValue = getTagValue(group, dependencyTag);
		
		// A missing dependency drops only this field; conversion of the message goes on.
		if (dependencyValue == null || dependencyValue.isNull())
		{
			ELTSystem.getLogFacility().error().write("Message should contain field with FIX tag \"" +
				dependencyTag + "\" for the field with FIX tag \"" + compoundStruct.getFixTag() +
				"\" --- ignoring");
			return;
		}
		
		SimpleFieldStructure struct = (SimpleFieldStructure) compoundStruct.getStructure(dependencyValue.stringValue());
		this.addSimpleField(rootNode, struct, value, childrenPath);
	}
	
	/**
	 * Adds simple (that are already contained in Fix message) field values to specified subtree of document.
	 * 
	 * @param childrenPath what other MultiValueStructureElements should be traversed
	 */
	private void addSimpleField(Element rootNode, SimpleFieldStructure struct, ELTValue value, Object[] childrenPath)
	{
		if (struct == null)
		{
			return;
		}
		
		int elementsNumber = struct.getPathLength();
		int index = 0;
		Element parent = rootNode;
		String strValue = value.stringValue();
		int e;
		
		// Starts at 1 because path element 0 is the document root already passed in as rootNode.
		for (e = 1; e < elementsNumber; e++)
		{
			String name = struct.getElementPath()[e];
			
			// Only elements that can repeat consume the next index of the path,
			// other elements always use index 0
			if (struct.elementCanRepeat(name))
			{
				// When the path is shorter than the repeating elements, the element is not
				// descended into and the value lands on the current parent.
				if (index < childrenPath.length)
				{
					parent = (Element) findOrCreateChild(parent, name, ((Integer) childrenPath[index++]).intValue());
				}
			}
			else 
			{
				parent = (Element) findOrCreateChild(parent, name, 0);
			}
			
			// Custom fields are written as separate CustomField nodes
			if (name.equals("Custom"))
			{
				// The custom field is written under the Custom element and no deeper path elements
				// are visited.
				parent.appendChild(this.createCustomField(parent, struct.getFixTag().toString(), value));
				break;
			}
			
			if (e == elementsNumber - 1)
			{
				if (struct.hasValueAttribute())
				{
					// Type 23 values are split on whitespace and each token becomes its own child
					// element with a Value attribute.
					if (value.type() != Value.typeMultipleValueString)
					{
						XMLData.setAttributeValueImpl(parent, "Value", strValue);
					}
					else
					{
						this.appendValues(parent, strValue, name);
					}
				}
				else
				{
					XMLDataUtil.setNodeValue(parent, strValue);
				}
			}
		}
	}
	
	private IFieldStructure findStructure(Integer fixTag)
	{
		// Message-specific structures take precedence over header structures for the same tag.
		IFieldStructure res = messageTable.getFixmlStructure(fixTag);
		
		if(res == null)
		{
			res = headerTable.getFixmlStructure(fixTag);
		}
		
		return res;
	}
	
	private Node createCustomField(Element parent, String fixTag, ELTValue value)
	{
		Element customField = parent.getOwnerDocument().createElement("CustomField");
		
		XMLData.setAttributeValueImpl(customField, "FIXTag", fixTag);
		XMLData.setAttributeValueImpl(customField, "Value", value.stringValue());
		XMLData.setAttributeValueImpl(customField, "DataType",
			ELTValue.convertTypeToString(value.type()));
		
		return customField;
	}
	
	
	/**
	 * Finds specified child node under given parent node or adds it in the right position, if it does not exist yet.
	 * 
	 * @return Node with specified name and given index among other nodes with the same name.
	 */
	private static Node findOrCreateChild(Node parent, String nodeName, int index)
	{
		Node ret = null;
		boolean found = false;
		
		NodeList children = parent.getChildNodes();
		int count = 0;
		
		// Stops at the (index+1)-th child of that name. If there are fewer, ret is left on the
		// last match, but a new child is still created and returned.
		for (int i = 0, n = children.getLength(); i < n && ! found; i++)
		{
			Node node = children.item(i);
			
			if (node.getNodeName().equals(nodeName))
			{
				count++;
				
				ret = node;
				found = ((count - 1) == index);
			}
		}
		
		if (! found)
		{
		    Element child = parent.getOwnerDocument().createElement(nodeName);
		    
		    // Header is always placed first among the children so it comes before any body
		    // element.
		    if (nodeName.equals("Header"))
		    {
		    	// If we are creating message header
		    	ret = parent.insertBefore(child, parent.getFirstChild());
		    }
		    else
		    {
		    	Node lastNode = parent.getLastChild();
		    	// A trailing Custom element is kept last by inserting new elements before it.
		    	ret = isCustomNode(lastNode) ? parent.insertBefore(child, lastNode) : parent.appendChild(child);
		    }
		}
		
		return ret;
	}
	
	private static boolean isCustomNode(Node node)
	{
		return (node != null) && node.getNodeName().equals("Custom");
	}
	
	private void appendValues(Node parent, String values, String childName)
	{
		String[] tokens = splitTokens(values);
		
		for (int i = 0; i < tokens.length; i++)
		{
			Element node = parent.getOwnerDocument().createElement(childName);
			
			XMLData.setAttributeValueImpl(node, "Value", tokens[i]);
			parent.appendChild(node);
		}
	}
	
	private static String[] splitTokens(String s)
	{
		// Uses the default whitespace delimiters; an empty or blank string gives an empty array.
		StringTokenizer st = new StringTokenizer(s);
		String[] tokens = new String[st.countTokens()];
		int i = 0;
		
		while (st.hasMoreElements())
		{ 
			tokens[i++] = (String) st.nextElement();
		}
		
		return tokens;
	}
	
	private static boolean containsTag(int[] tags, int tag)
	{
		// Binary search needs the array sorted ascending; InternalTags_ is sorted on init, while
		// header and trailer arrays are used in the order the metadata returns them.
		return (Arrays.binarySearch(tags, tag) >= 0);
	}
	
	private boolean isCustomTag(int tag)
	{
		return !containsTag(headerTags, tag) &&
			!containsTag(trailerTags, tag) &&
			!containsTag(FixmlFormatConverter.InternalTags_, tag);
	}
}
