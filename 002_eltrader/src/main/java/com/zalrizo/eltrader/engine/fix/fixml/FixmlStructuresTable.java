/*
 * Holds, for one message type, the bindings between FIX tags and FIXML structures that
 * FixmlTableFiller collects while walking the DTD. Structures are kept in a DualHashMap, so a
 * structure can be found from its tag and a tag from its structure. A second map caches element
 * name to tag for lookups that come in by structure. When a tag is added twice, the
 * StructuresProcessor given at construction merges the old and new structures into one entry.
 */
package com.zalrizo.eltrader.engine.fix.fixml;

import com.zalrizo.util.DualHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class FixmlStructuresTable
{
    private StructuresProcessor processor = null;
 
    private DualHashMap structures = new DualHashMap();
    
	/**
	 * Filled only by getFixTag(IFieldStructure) after a reverse lookup succeeds. It is keyed by
	 * element name alone, so once a name is cached, every later structure with that name gets the
	 * same tag without a reverse lookup.
	 */
	private Map elementFixTags = new HashMap();
	
    private Object messageType;

    public FixmlStructuresTable(StructuresProcessor proc)
    {
    	processor = proc;    
    }
    
    public void setMessageType(Object aMessageType)
	{
		messageType = aMessageType;
	}
    
    public Integer getFixTag(IFieldStructure aStruct)
    {
    	Integer fixTag = null;
    	
    	String elName = null;
    	if ((aStruct instanceof SimpleFieldStructure) || (aStruct instanceof XMLFieldStructure))
		{
    		// For an XML structure the name comes from a SimpleFieldStructure built on its path,
    		// so a trailing "Value" is skipped: the path [Order, Sym, Value] gives "Sym".
    		if (aStruct instanceof XMLFieldStructure)
    			elName = SimpleFieldStructure.valueOf((XMLFieldStructure) aStruct).getElementName();
    		else
    			elName = ((SimpleFieldStructure) aStruct).getElementName();
    		
    		fixTag = getFixTag(elName);
		}

    	// Other structure types, or a name not yet cached, fall back to a reverse lookup of the
    	// structure itself.
    	if (fixTag == null)
    	{
			fixTag = (Integer) structures.getKey(aStruct);
			if (fixTag != null && elName != null)
				elementFixTags.put(elName, fixTag);
    	}
		
		return fixTag;
    }

	public Integer getFixTag(String elName)
	{
		return (Integer) elementFixTags.get(elName);
	}

    public IFieldStructure getFixmlStructure(Integer fixTag)
    {
    	return (IFieldStructure) structures.getValue(fixTag);
    }
    
    public IFieldStructure getEnclosingStructureFor(String[] elPath)
    {
    	IFieldStructure fStruct = null;
    	for (Iterator iter = structures.valueIterator(); (fStruct == null) && (iter.hasNext());)
    		fStruct = ((IFieldStructure) iter.next()).getEnclosingStructureFor(elPath);
    	
    	return fStruct;
    }
    
    public Map getElementsTable()
    {
    	return elementFixTags;
    }
    
    public Iterator getFixTagIterator()
    {
    	return structures.keyIterator();
    }
    
    public Iterator getStructureIterator()
    {
    	return structures.valueIterator();
    }
    
    public Object getMessageType()
    {
    	return messageType;
    }
    
    /**
     * On a tag already present, mergeStructures either returns the existing multi or compound
     * structure extended in place or returns a new structure; in both cases the result replaces
     * the old entry.
     */
    public void addStructure(SimpleFieldStructure aStructure)
    {
        Integer fixTag = aStructure.getFixTag();
        IFieldStructure existStruct = getFixmlStructure(fixTag);
        if (existStruct == null)
        	addStructure(fixTag, aStructure);
        else
        {
        	removeFixTag(fixTag);
        	addStructure(fixTag, processor.mergeStructures(existStruct, aStructure));
        }
    }
    
    public void addStructure(Integer fixTag, IFieldStructure node)
    {
    	structures.put(fixTag, node);
    }
    
    public boolean containsFixTag(Integer fixTag)
    {
    	return structures.containsKey(fixTag);
    }
    
    public boolean containsFixmlStructure(IFieldStructure aStructure)
    {
    	return structures.containsValue(aStructure);
    }
    
    public void clearTable()
    {
    	structures.clear();
    }
    
    public void removeFixTag(Integer fixTag)
    {
    	structures.removeByKey(fixTag);
    }
    
    public void removeFixmlStructure(IFieldStructure aStructure)
    {
    	structures.removeByValue(aStructure);
    }
    
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append("\nFIXML structures table for message type \"" + getMessageType().toString());
		buff.append("\" :\n");
		
		ArrayList fixTags = new ArrayList();
		for (Iterator iter = structures.keyIterator(); iter.hasNext(); )
			fixTags.add(iter.next());
		
		// Keys are Integers, so they sort numerically: negative group keys from FixmlTableFiller
		// print first, then the 0 entry, then field tags.
		Collections.sort(fixTags);
		
		for (Iterator it = fixTags.iterator(); it.hasNext();)
		{
			Object fixTag = it.next();
			buff.append(fixTag.toString() + " = " + structures.getValue(fixTag).toString() + "\n");
		}
		return buff.toString();
	}
}
