/*
 * Represents a compound node of the field-structure tree. It holds child structures in a map under
 * caller-chosen keys and hands lookups down to them. Adding children fills in this node's FIX tag
 * and message type from the first child that supplies each one, and later additions never
 * overwrite them. Equality is one-sided: a simple structure matches by membership among the
 * children, and an XML structure matches through the child stored under its value.
 */
package com.zalrizo.eltrader.engine.fix.fixml;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Class represents compound elements in configuration tree.
 */


abstract class CompoundFieldStructure extends BaseFieldStructure
{

	/**
	 * Raw map from key to IFieldStructure. Because it is a HashMap, iteration order is
	 * unspecified. getMap hands out this same map, so changes a caller makes to it change this
	 * node.
	 */
	private Map structures;
    
    CompoundFieldStructure()
    {
        structures = new HashMap();
    }

    /**
     * Method 'addStructure'. 
     * @param key - key used to index structure in map 
     * @param structure - added structure
     */
    public void addStructure(Object key, IFieldStructure structure)
    {
        // A null key or structure is silently ignored. A duplicate key replaces the earlier child,
        // but a tag or type already taken from that child stays.
        if (key != null && structure != null)
        {
        	structures.put(key, structure);
        	
            /**
             * Structure messageType and fixTag values must
             * be equal to compound structure values. 
             **/
        	if(structure instanceof SimpleFieldStructure)
        	{
            	SimpleFieldStructure simpleStructure = (SimpleFieldStructure) structure;
                // Only simple children pass on their tag and type, and only while this node's own
                // value is still null, so the first simple child to supply a value sets it.
                if (getFixTag() == null)
                {
                	setFixTag(simpleStructure.getFixTag());
                }
                if (getMessageType() == null)
                {
                    setMessageType(simpleStructure.getMessageType());
                }
        	}
        }
    }

    /**
     * Method 'addStructure'. Adds all substructures of the passed structure.
     * 
     * @param structure
     */
    public void addStructure(CompoundFieldStructure structure)
    {
    	// Copies the other compound's children, not the compound itself; a child with an equal key
    	// replaces the existing one.
    	structures.putAll(structure.getMap());
        
    	/** 
         * Structure messageType and fixTag values must
         * be equal to compound structure values. 
         */
        if (getFixTag() == null && structure.getFixTag() != null)
        {
            setFixTag(structure.getFixTag());
        }
        if (getMessageType() ==  null && structure.getMessageType() != null)
        {
            setMessageType(structure.getMessageType());
        }
    }

    /**
     * Method 'removeByKey'
     * 
     * @param key
     */
    public void removeByKey(Object key)
    {
        if (key != null)
        {
        	structures.remove(key);
        }
    }

    /**
     * Method 'getStructure'
     * 
     * @param key
     * @return
     */
    public IFieldStructure getStructure(Object key)
    {
        return (IFieldStructure) structures.get(key);
    }

    /**
     * @see com.zalrizo.eltrader.engine.fix.fixml.IFieldStructure#getEnclosingStructureFor(java.lang.String[])
     */
    public IFieldStructure getEnclosingStructureFor(String path[])
    {
        IFieldStructure substruct = null;
        IFieldStructure structure;
        Iterator iterator = structures.values().iterator();
        // Stops at the first child that returns a non-null result. If several children match,
        // which one wins depends on HashMap order.
        while (iterator.hasNext() && substruct == null)
        {
            structure = (IFieldStructure) iterator.next();
            substruct = structure.getEnclosingStructureFor(path);
        }
        return substruct;
    }

    public Map getMap()
    {
        return structures;
    }

    public boolean containsStructure(IFieldStructure structure)
    {
        return structures.containsValue(structure);
    }

    /**
     * Method 'hasValueAttribute' returns true if at least one
     * of children has Value attribute.
     * 
     * @return
     */
    public boolean hasValueAttribute()
    {
        IFieldStructure structure;
        boolean hasValue = false;
        Iterator iterator = structures.values().iterator();
        while (iterator.hasNext() && !hasValue)
        {
            structure = (IFieldStructure) iterator.next();
            // Compound children are skipped, so only direct simple children are checked, not
            // deeper levels.
            if (structure instanceof SimpleFieldStructure)
            {
                hasValue = structure.hasValueAttribute();
            }
        }
        return hasValue;
    }

    public boolean equals(Object object)
    {
        boolean result = false;
        if (object instanceof SimpleFieldStructure)
        {
            result = containsStructure((BaseFieldStructure) object);
        }
        else if (object instanceof XMLFieldStructure)
        {
            XMLFieldStructure xmlStructure = (XMLFieldStructure) object;
            // The XML structure's value is the map key. For example, if the value is "1" and no
            // child is stored under "1", the result stays false.
            IFieldStructure structure = getStructure(xmlStructure.getValue());
            if (structure != null)
            {
                result = structure.equals(xmlStructure);
            }
        }
        return result;
    }

    public Set getKeySet()
    {
        return structures.keySet();
    }

    public void clearMap()
    {
        structures.clear();
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        // Both the message type and the FIX tag must be set here, or calling toString on them
        // throws NullPointerException.
        buffer.append("\nMessage type = " + getMessageType().toString());
        buffer.append("; Own FIX Tag = " + getFixTag().toString());
        buffer.append("\n{");
        // Copying into a TreeMap prints entries sorted by key, which requires the keys to be
        // mutually Comparable.
        Map tmpMap = new TreeMap(structures);
        Map.Entry entry;
        for (Iterator iterator = tmpMap.entrySet().iterator(); iterator.hasNext();)
        {
            entry = (Map.Entry) iterator.next();
            buffer.append("\t" + entry.getKey().toString() + " = " + entry.getValue().toString() + ";\n");
        }
        buffer.append("}\n");
        return buffer.toString();
    }
}
