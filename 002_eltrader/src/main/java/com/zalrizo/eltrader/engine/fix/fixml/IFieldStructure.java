package com.zalrizo.eltrader.engine.fix.fixml;

/**
 * Represents structure of one field in the FIXML message.
 */
public interface IFieldStructure
{
	/**
	 * Gets field's path in the FIXML message.
	 *  
	 * @return	array of tags names that represents path for the field in the FIXML.  
	 */
	public String[] getElementPath();
	
	/**
	 * Determines whether field has attribute 'Value' or it is simple field.
	 * 
	 * @return	<code>true</code> if field has attribute 'Value', otherwise <code>false</code>
	 */
	public boolean hasValueAttribute();
	
	/**
	 * Finds the structure whose path starts with the given path.
	 */
	public IFieldStructure getEnclosingStructureFor(String[] elPath);
}
