/*
 * Reads the FIXML extra-info XML and collects three lookups: group names mapped to their FIX tags,
 * multi-value string element names mapped to their FIX tags, and the set of internal field names.
 * The inner builder's start, attribute and end handlers share the current-element fields. A start
 * handler clears them, attribute handlers fill them, and an end handler stores the entry only if
 * it is complete. Parsing runs in the constructor, so the getters return filled collections as
 * soon as the object exists.
 */
package com.zalrizo.eltrader.engine.fix.fixml;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.util.FieldsMetaData;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.parser.IXMLDataBuilder;
import com.zalrizo.util.xml.parser.XMLDataBuilderAdapter;
import com.zalrizo.util.xml.parser.XMLParser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class FixmlGroupsDataParser extends XMLParser
{
	/**
	 * Internal field names are validated against the FIX.4.1 field metadata.
	 */
	private final FieldsMetaData fieldsMetaData =
		ELTSystem.protocol().getFieldsMetaData("FIX.4.1");
	private Map groupsData = new HashMap();
	private Map mvElementsData = new HashMap();
	private Set internalFieldNames = new HashSet();
	
	/**
	 * Per-element scratch state for the element now being read; the start, attribute and end
	 * handlers use it in that order for each element.
	 */
	private String currentGroupName = null;
	private Integer currentGroupTag = null;
	private String currentMvName = null;
	private Integer currentMvTag = null;
	private String currentInternalField = null;
	
	
	/**
	 * Constructs new parser based on given XMLData.
	 */
	public FixmlGroupsDataParser(XMLData data)
		throws XMLBadDataException
	{
		super();
		this.parseData(data);
	}
	
	
	/**
	 * Returns map with group names as keys and their tags as values.
	 */
	public Map getGroupsDataMap()
	{
		return groupsData;
	}
	
	/**
	 * Returns map with names of multi-value field elements as keys and
	 * their tags as values.
	 */
	public Map getMVElementsMap()
	{
		return mvElementsData;
	}
	
	public String[] getInternalFieldNames()
	{
		// Returns a new array whose order follows the HashSet, so it has no defined order.
		return (String[]) internalFieldNames.toArray(new String[0]);
	}


	@Override
    protected IXMLDataBuilder createXMLDataBuilder()
    {
		return new FixmlGroupsDataBuilder();
	}
	

	protected class FixmlGroupsDataBuilder extends XMLDataBuilderAdapter
	{
		@Override
        public void elementStartMet(String name)
		{
			if (name.equals("Group"))
			{
				// Cleared at the start of each Group so values from the previous Group cannot
				// carry over.
				currentGroupName = null;
				currentGroupTag = null;
			}
			else if (name.equals("MultiValueStringElement"))
			{
				currentMvName = null;
				currentMvTag = null;
			}
			else if(name.equals("InternalField"))
			{
				currentInternalField = null;
			}
		}

		@Override
        public void elementEndMet(String name)
		{
			// A Group without a name, or whose tag failed to parse, is dropped; a repeated name
			// overwrites the earlier tag.
			if (name.equals("Group") && currentGroupName != null && currentGroupTag != null)
			{
				groupsData.put(currentGroupName, currentGroupTag);
			}
			else if (name.equals("MultiValueStringElement") && currentMvName != null && currentMvTag != null)
			{
				mvElementsData.put(currentMvName, currentMvTag);
			}
			else if (name.equals("InternalField") && currentInternalField != null)
			{
				internalFieldNames.add(currentInternalField);
			}
		}

		@Override
        public void attributeMet(String elementName, String attrName, String attrValue)
		{
			if (elementName.equals("Group"))
			{
				if (attrName.equals("name"))
				{
					currentGroupName = attrValue;
				}
				else if (attrName.equals("fixTag"))
				{
					// The name is used only in the error message, so it shows null if fixTag is
					// read before name.
					currentGroupTag = parseTag(currentGroupName, attrValue);
				}
			}
			else if (elementName.equals("MultiValueStringElement"))
			{
				if (attrName.equals("name"))
				{
					currentMvName = attrValue;
				}
				else if (attrName.equals("fixTag"))
				{	
					currentMvTag = parseTag(currentMvName, attrValue);
				}
			}
			else if(elementName.equals("InternalField"))
			{
				if(attrName.equals("name"))
				{
					// Unknown names leave currentInternalField null, so the end handler adds
					// nothing.
					if(fieldsMetaData.fieldExists(attrValue))
					{
						currentInternalField = attrValue;
					}
					else
					{
						ELTSystem.getLogFacility().error().write(
							String.format("Unknown Internal field name '%s' --- ignoring", attrValue));
					}
				}
			}
		}


		/**
		 * Turns the attribute into an Integer, for example "35" becomes 35, and returns null after
		 * logging an error for text such as "abc".
		 */
		private Integer parseTag(String name, String fixTag)
		{
			Integer result = null;
			
			try
			{
				result = new Integer(fixTag);
			}
			catch (NumberFormatException e)
			{
				ELTSystem.getLogFacility().error().write("Invalid FIX tag \"" + fixTag + "\"" +
					" for element \"" + name + "\"" + " --- ignoring.");
			}
			
			return result;
		}
	}
}
