/*
 * Compound structure whose branches are chosen by the values of another element, identified by
 * dependencyTag; the no-argument constructor leaves that tag at NOT_DEPENDS_ON_TAG until
 * setDependencyTag is called.
 */
package com.zalrizo.eltrader.engine.fix.fixml;

/**
 * Compound structure that depends on the value of the element with the given FIX tag.
 */
class OtherValueCompoundStructure extends CompoundFieldStructure
{
	private Integer dependencyTag;
	
	public OtherValueCompoundStructure()
	{
		this(FixmlConverterDefs.NOT_DEPENDS_ON_TAG);
	}
	
	public OtherValueCompoundStructure(Integer aDependencyTag)
	{
		dependencyTag = aDependencyTag;
	}

	public void setDependencyTag(Integer fixTag)
	{
		dependencyTag = fixTag;
	}
	
	public Integer getDependencyTag()
	{
		return dependencyTag;
	}

	/**
	 * Only simple or XML structures can match, through containsStructure; anything else, including
	 * another compound, gives false.
	 */
	public boolean equals(Object aStruct)
	{
		return (aStruct instanceof SimpleFieldStructure)
			|| (aStruct instanceof XMLFieldStructure)
			? containsStructure((BaseFieldStructure) aStruct) : false;
	}
	
	public String toString()
	{
		return "Structure depends on element with FIXTag " + dependencyTag + super.toString();
	}
}
