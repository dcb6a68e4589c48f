/*
 * Binds one FIX field to a single element path in FIXML, which ends in "Value" when the element's
 * value carries the data, plus one repeat flag per path element. Path prefix tests let tables find
 * the structure that encloses a given path. equals treats an XML structure as equal when its path
 * matches with or without the trailing "Value".
 */
package com.zalrizo.eltrader.engine.fix.fixml;

import com.zalrizo.util.ArrayUtilityFunctions;
import com.zalrizo.util.UtilityFunctions;

import java.util.Arrays;

/**
 * Represents the structure of the field when it has one-to-one
 * correspondence in the FIXML.
 */
class SimpleFieldStructure extends BaseFieldStructure
{
	private boolean[] repeatFlags;
	
	/**
	 * Class constructor.
	 */
	public SimpleFieldStructure()
	{
		
	}

	/**
	 * Class constructor.
	 * 
	 * @param elPath - element's path in the FIXML message.
	 */
    public SimpleFieldStructure(String[] elPath)
    {
    	setElementPath(elPath);
    }
    
	/**
	 * Class constructor.
	 * 
	 * @param elPath - element's path in the FIXML message.
	 */
    public SimpleFieldStructure(String[] elPath, Integer fixTag)
    {
    	this(elPath);
    	setFixTag(fixTag);
    }
    
    public SimpleFieldStructure(String[] elPath, Object[] repList, Integer fixTag)
    {
    	this(elPath, fixTag);
    	setRepeatingList(repList);
    }

    public SimpleFieldStructure(String[] elPath, boolean[] repFlags, Integer fixTag)
    {
    	this(elPath, fixTag);
    	setRepeatingList(repFlags);
    }

	/* (non-Javadoc)
	 * @see com.zalrizo.eltrader.engine.fix.fixml.IFieldStructure#hasValueAttribute()
	 */
	public boolean hasValueAttribute()
	{
        boolean hasValue = false;
        
        if (elementPath_ != null && elementPath_.length > 0)
		    hasValue = elementPath_[elementPath_.length - 1].equals("Value");
        
        return hasValue;
	}
    
    public String getElementName()
    {
    	int pLength = getPathLength();
    	
		return pLength > 0 ? elementPath_[pLength - 1] : null;
    }
    
    /**
     * Counts real elements only: [Order, Sym, Value] has length 2, so getElementName returns
     * "Sym".
     */
    public int getPathLength()
    {
    	int pathLength = elementPath_.length;
    	
    	if (hasValueAttribute())
			pathLength--;

		return pathLength;
    }
    
    public boolean[] getRepeatingList()
    {
    	return repeatFlags;
    }
    
    /**
     * Matches when elPath is a prefix of this path: [Order, Instrument] matches [Order,
     * Instrument, Sym]. An empty elPath, or one longer than this path, returns null.
     */
    public IFieldStructure getEnclosingStructureFor(String[] elPath)
    {
    	boolean recognised = false;
    	int pathLength = elPath.length;

    	if (elementPath_.length >= pathLength)
    	{
 	 		for (int i = 0; i < pathLength; i++)
 	 		{
 	 			recognised = elementPath_[i].equals(elPath[i]);
 	 			if (!recognised)
 	 				break;
 	 		}
    	}
      
    	return recognised ? this : null;
    }
    
    public boolean elementCanRepeat(String anElement)
    {
    	boolean result = false;
    	// Uses the element's position in the path as an index into the flags; an absent element,
    	// no flags, or a position past the end of the flags gives false.
    	int pos = UtilityFunctions.indexOfInArray(anElement, getElementPath());
    	
    	if ((pos > -1) && (repeatFlags != null) && (pos < repeatFlags.length))
    		result = repeatFlags[pos];
    	
    	return result;
    }
    
    public void setRepeatingList(Object[] repList)
    {
    	int currLength = repList.length;
    	repeatFlags = new boolean[currLength];
    	
    	// Entries that are not Boolean leave their flag false.
    	for (int i = 0; i < currLength; i++)
    		if (repList[i] instanceof Boolean)
    			repeatFlags[i] = ((Boolean) repList[i]).booleanValue();
    }

    public void setRepeatingList(boolean[] repFlags)
    {
    	repeatFlags = repFlags;
    }

	public static SimpleFieldStructure valueOf(XMLFieldStructure xmlStruct)
    {
		// Only the path is carried over; the fix tag, message type and flags stay unset.
		return new SimpleFieldStructure(xmlStruct.getElementPath());
    }
        
	public boolean equals(Object aStruct)
	{
		boolean result = false;
		
		if ((aStruct instanceof SimpleFieldStructure) || (aStruct instanceof XMLFieldStructure))
		{
			String[] anElPath = ((BaseFieldStructure) aStruct).getElementPath();
			
	        result = Arrays.equals(getElementPath(), anElPath);
	        
	        // An XML path [Order, Sym] also equals this path [Order, Sym, Value].
	        if ((aStruct instanceof XMLFieldStructure) && !result)
	        {
	        	Object[] temp = UtilityFunctions.uniteArrays(anElPath, new String [] { "Value" });
	        	result = Arrays.equals(getElementPath(), temp);
	        }
		}
		else if (aStruct != null)
			result = aStruct.equals(this);
		
		return result;
	}
	
	public String toString()
    {
    	return "SimpleFieldStructure:   Msg Type = " + getMessageType() + "; Fix Tag = " + getFixTag() + "\n"
    		+ super.toString() + "\n\t\t" + ArrayUtilityFunctions.asList(UtilityFunctions.toStringArray(repeatFlags)).toString();
    }
}
