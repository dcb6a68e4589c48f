/*
 * Builds one FixmlStructuresTable per FIXML message by walking the DTD depth-first from its root
 * element. fillElement keeps elementStack and repeatStack in step with the walk, so at any point
 * they hold the path from the root to the current element and a repeat flag for each step. Every
 * structure is built from a copy of these two stacks. An element that names a message type, or
 * Header or Trailer, opens a new table in the caller's map and becomes the target for the elements
 * below it. fillTable must run before getMessageNamesTable, which returns null until then.
 */
package com.zalrizo.eltrader.engine.fix.fixml;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.dtd.XMLDtd;
import com.zalrizo.util.xml.dtd.XMLDtdAttributeDecl;
import com.zalrizo.util.xml.dtd.XMLDtdData;
import com.zalrizo.util.xml.dtd.XMLDtdElementDecl;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

/**
 * Filling FIXML data with bindings between FIX and FIXML structure.
 * Parses the DTD and creates structure table.
 */
public class FixmlTableFiller
{
	protected Map structuresTable_;
	
	protected Map namesTable_;
	
	/**
	 * Maps element name to group FIX tag; it is consulted only for elements reached with a true
	 * repeat flag.
	 */
	protected Map groupNamesTable_;
	
	protected DTDDataProvider dataProvider_;
	
	protected StructuresProcessor processor_;
	
	/**
	 * Set when a message element, Header or Trailer is entered and not reset on leaving it, so
	 * later elements go to the most recently opened table until another such element is entered.
	 */
	protected Object currentMessageType_;

	private Stack elementStack = new Stack();
	
	private Stack repeatStack = new Stack();

	public FixmlTableFiller(XMLDtd aDtdModel, Map aGroupNamesTable)
	{
		dataProvider_ = new DTDDataProvider(aDtdModel);
		processor_ = new StructuresProcessor(dataProvider_);
		
		groupNamesTable_ = aGroupNamesTable;
	}
	
	public void fillTable(Map aStructuresTable)
	{
		if (aStructuresTable != null)
		{
			structuresTable_ = aStructuresTable;
	    	namesTable_ = new HashMap();
	    
			fillElement(dataProvider_.getRootName(), Boolean.FALSE);
		}

	}
	
	public Map getMessageNamesTable()
	{
		return namesTable_;
	}
		
	private void fillElement(String anElement, Boolean canRep)
	{
		if (dataProvider_.isElementDeclared(anElement))
		{
			// A recursive element is logged and not descended into again.
			if (elementStack.search(anElement) > -1)
			{
				logError("Element " + anElement + "is already in stack.");
				return;
			}
			// Pushed before the children are walked so that their paths include this element, and
			// popped at the end so that its siblings' paths do not.
			elementStack.push(anElement);
			repeatStack.push(canRep);
			
			String messageType = dataProvider_.getMessageTypeFor(anElement);
			if (anElement.equals("Header")
					|| anElement.equals("Trailer")
					|| (messageType != null))
			{
				currentMessageType_ = messageType != null ? messageType : anElement;
				
				FixmlStructuresTable table = new FixmlStructuresTable(processor_);
				table.setMessageType(currentMessageType_);
				
				// Every message table starts with an entry under tag 0 whose path is the message
				// element's path followed by the custom section path.
				Integer zeroFixTag = Integer.valueOf(0);
				table.addStructure(zeroFixTag, createGroupStructure(zeroFixTag));
				
				structuresTable_.put(currentMessageType_, table);

				namesTable_.put(anElement, currentMessageType_);
			}
			
			XMLDtdElementDecl elDecl = dataProvider_.getElementDeclaration(anElement);
			
			// Only elements whose content type is 3 have their children walked.
			// getTreeChildElementList returns nested lists of child names and fills repeaters with
			// a parallel nesting of Boolean flags, and fillElements walks the two together.
			if (elDecl.getElementContent().getContentType() == 3)
			{
				ArrayList repeaters = new ArrayList();
				List elList = elDecl.getTreeChildElementList(null, repeaters);
				
				fillElements(elList, repeaters);
			}
			
			// Children are processed first, so an element's own field and group structures are
			// added after those of its descendants.
			addFieldStructure(anElement);
			
			if (canRep.booleanValue())
				addGroupStructure(anElement);

			elementStack.pop();
			repeatStack.pop();
		}
		else
			logError("There is no declaration <ELEMENT " + anElement + "...> in parsed DTD file");
	}
	
	/**
	 * A String leaf is paired with its Boolean flag and filled; a List is walked index by index
	 * against the same index of the flag list. Shapes that do not match are skipped without
	 * logging.
	 */
	private void fillElements(Object eList, Object repList)
	{
		if (eList instanceof String)
			fillElement((String) eList, (Boolean) repList);
		else if (eList instanceof List && repList instanceof List)
		{
			List list = (List) eList;
			for (int i = 0, currSize = list.size(); i < currSize; i++)
			{
				fillElements(list.get(i), ((List) repList).get(i));
			}
		}
	}
	
	private void addFieldStructure(String anElement)
	{
		// We should consider situation, when element has attribute in FIXML
		// 'Value', but it doesn't has attribute 'FIXTag'. This element
		// element shall be skipped, although it has attribute with name 'Value'.

		String fixTagStr = dataProvider_.getFixTag(anElement);
		
		if (fixTagStr != null)
		{
			// Stack.toArray lists the bottom element first, so the path runs from root to current:
			// the stack Root, Order, Sym gives [Root, Order, Sym], or [Root, Order, Sym, Value]
			// when Sym has valid values.
			String[] elPath = (String[]) elementStack.toArray(new String[elementStack.size()]);

			if (dataProvider_.hasValidValues(anElement))
				elPath = UtilityFunctions.uniteArrays(elPath, new String[] { "Value" });
			
			SimpleFieldStructure struct = new SimpleFieldStructure(elPath);
			struct.setMessageType(currentMessageType_);
			struct.setRepeatingList(repeatStack.toArray());

			// Passing a null message means a non-numeric tag is not logged here; the attribute
			// lookup below is tried instead.
			Integer fixTag = parseFixTag(fixTagStr, null);

			if (fixTag != null)
			{
				struct.setFixTag(fixTag);
				((FixmlStructuresTable) structuresTable_.get(currentMessageType_)).addStructure(struct);
			}
			else
				addAttributeStructure(anElement, struct);
		}
	}
	
	private void addGroupStructure(String anElement)
	{
		Integer groupTag = (Integer) groupNamesTable_.get(anElement);
		if (groupTag != null)
		{
			// Stored under the negated group tag so it cannot clash with a field of the same
			// number in the table: group tag 453 becomes key -453.
			Integer key = -groupTag.intValue();
			((FixmlStructuresTable) structuresTable_.get(currentMessageType_)).addStructure(createGroupStructure(key));
		}
	}

	private SimpleFieldStructure createGroupStructure(Integer aFixTag)
	{
		String[] path = UtilityFunctions.uniteArrays(
			(String[]) elementStack.toArray(new String[elementStack.size()]), FixmlConverterDefs.CUSTOM_SECTION_PATH);
		
        Object[] repList = UtilityFunctions.uniteArrays(repeatStack.toArray(), FixmlConverterDefs.CUSTOM_SECTION_REP_LIST);
		SimpleFieldStructure struct = new SimpleFieldStructure(path, repList, aFixTag);
		struct.setMessageType(currentMessageType_);
		
		return struct;
	}
	
	private void addAttributeStructure(String anElement, SimpleFieldStructure aStructure)
	{
		// The tag attribute is named after the parent: element Sym under Instrument looks for
		// InstrumentFIXTag, whose declared default value holds the number.
		String fixTagAttribute = peekParentElement() + "FIXTag";

		XMLDtdAttributeDecl attributeDecl =
			dataProvider_.getAttributeDeclaration(anElement, fixTagAttribute);

		if (attributeDecl != null)
		{
			Integer fixTag = parseFixTag(attributeDecl.getDefaultValue(),
				"FIXTag is invalid for " + fixTagAttribute + " in " + anElement + " element");

			if (fixTag != null)
			{
				aStructure.setFixTag(fixTag);
				((FixmlStructuresTable) structuresTable_.get(currentMessageType_)).addStructure(aStructure);
			}
		}
	}
	
	private Integer parseFixTag(String aStr, String anErrMessage)
	{
		Integer fixTag = null;
		try
		{
			fixTag = Integer.valueOf(aStr);
		}
		catch (NumberFormatException nfe)
		{
			logError(anErrMessage);
		}
		return fixTag;
	}
	
	private Object peekParentElement()
	{
		// Pops the current element, reads the one below it and pushes the current element back,
		// leaving the stack as it was.
		String poppedEl = (String) elementStack.pop();
		Object result = elementStack.peek();
		elementStack.push(poppedEl);

		return result;
	}
	
	private void logError(String aMessage)
	{
		// Null messages are dropped, which lets parseFixTag pass null to skip logging.
		if (aMessage != null)
			ELTSystem.getLogFacility().error().write(aMessage);
	}
	
	/**
	 * @param args	- command line arguments (not used).
	 */
	public static void main(String[] args)
	{
		XMLDtd dtd = new XMLDtdData("d:/temp/FIXML/FIXML.xml").getDtd();
		Map namesTable = new HashMap();
		FixmlTableFiller tbFiller = new FixmlTableFiller(dtd, namesTable);
		
		// A TreeMap keeps message types sorted; toString is overridden to print one table per
		// type.
		TreeMap t = new TreeMap()
			{
				
				private static final long serialVersionUID = 1L;
				
				public String toString()
				{
					String newLine = "\n";
					StringBuffer sb = new StringBuffer();
					Iterator it = this.entrySet().iterator();
					sb.append(newLine);
					while (it.hasNext())
						{
							Map.Entry el = (Map.Entry) it.next();
							sb.append("Message Type " + el.getKey() + newLine + el.getValue());
						}
					sb.append(newLine);
					return sb.toString();
				}
			};
		
		PrintStream ps = null;
		
		try
			{
				ps = new PrintStream(new FileOutputStream(
					"d:/temp/FIXML/FIXMLTable.txt"));
			}
		catch (Exception e)	{ }
		System.setOut(ps);
		System.setErr(ps);
		 
		long l = System.currentTimeMillis();
		tbFiller.fillTable(t);
		long m = System.currentTimeMillis();
		
		// The millisecond difference is divided by 1000 in long arithmetic, so 1999 ms prints as 1
		// sec.
		System.out.println("Filling took " + (m - l) / 1000 + " sec.");
		System.out.println("====== Table : =======\n" + t);
		l = System.currentTimeMillis();
		System.out.println("Printing took " + (l - m) / 1000 + " sec.");
		System.out.println("Names table = " + tbFiller.getMessageNamesTable());
	}
}
