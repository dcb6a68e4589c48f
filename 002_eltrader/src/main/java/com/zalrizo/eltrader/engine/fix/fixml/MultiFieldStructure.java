package com.zalrizo.eltrader.engine.fix.fixml;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Represents the structure of the field when it has more than one
 * correspondence in the FIXML.
 */
class MultiFieldStructure extends SimpleFieldStructure
{
	private ArrayList structures = new ArrayList();
	
	public MultiFieldStructure(IFieldStructure aStructure)
	{
		addStructure(aStructure);
	}
	
	/**
	 * Adds another structure.
	 * 
	 * @param aStructure
	 */
	public void addStructure(IFieldStructure aStructure)
	{
		// Duplicates are skipped according to each stored structure's equals.
		if (!structures.contains(aStructure))
		{
			structures.add(aStructure);
			
			if (aStructure instanceof SimpleFieldStructure)
			{
				// The first simple structure added supplies the fix tag and message type. Later
				// ones never override them.
				if (getFixTag() == null)
					setFixTag(((SimpleFieldStructure) aStructure).getFixTag());
				
				if (getMessageType() == null)
					setMessageType(((SimpleFieldStructure) aStructure).getMessageType());
			}
		}
	}
	/**
	 * Replaces structure at the given position with another structure.
	 * 
	 * @param anIndex	index of the structure that should be replaced.
	 * @param aStructure the new structure.
	 */
	public void replaceStructure(int anIndex, IFieldStructure aStructure)
	{
		structures.set(anIndex, aStructure);
	}
	
	public Iterator getStructures()
	{
		return structures.iterator();
	}
	
	/* (non-Javadoc)
	 * @see com.zalrizo.eltrader.engine.fix.fixml.SimpleFieldStructure#equals(java.lang.Object)
	 */
	public boolean equals(Object aStructure)
	{
		// Matches only XML structures, and only when one member structure matches. Any other
		// argument, including another MultiFieldStructure, compares unequal.
		boolean recognised = false;
		
		if (aStructure instanceof XMLFieldStructure)
		{
			Iterator iter = getStructures();
			while (iter.hasNext() && !recognised)
				recognised = iter.next().equals(aStructure);
		}
		
		return recognised;
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.eltrader.engine.fix.fixml.SimpleFieldStructure#getEnclosingStructureFor(java.lang.String[])
	 */
	public IFieldStructure getEnclosingStructureFor(String[] aPath)
	{
    	IFieldStructure fStruct = null;
    	for (Iterator iter = getStructures(); (fStruct == null) && (iter.hasNext());)
    		fStruct = ((IFieldStructure) iter.next()).getEnclosingStructureFor(aPath);
    	
    	return fStruct;
	}
	
	/* (non-Javadoc)
	 * @see com.zalrizo.eltrader.engine.fix.fixml.SimpleFieldStructure#toString()
	 */
	public String toString()
	{
		StringBuffer prefixBuff = new StringBuffer("	MultiFieldStructure:\n");
		
		Iterator stIter = getStructures();

		while (stIter.hasNext())
		{
			Object struct = stIter.next();
			// Non-compound members get an extra tab so they line up under compound ones.
			if (!(struct instanceof CompoundFieldStructure))
				prefixBuff.append("	");
			prefixBuff.append(struct.toString() + "\n");
		}

		return prefixBuff.toString();
	}
}
