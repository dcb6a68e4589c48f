package com.zalrizo.eltrader.engine.fix.fixml;

import com.zalrizo.util.ArrayUtilityFunctions;

/**
 * Base class for elements in configuration tree.
 */
abstract class BaseFieldStructure implements IFieldStructure
{
    /** Path in element tree from root to this node**/
    protected String elementPath_[];
    /** Fix message type for this structure**/
    private Object messageType = null;
    /** Corresponding fix tag **/
    private Integer fixTag = null;

    /** @see Object#equals(Object) **/
    public abstract boolean equals(Object obj);

    public void setElementPath(String[] path)
    {
    	// The array is stored by reference, so later changes by the caller show through here.
    	elementPath_ = path;
    }

    /** A null message type leaves the current one unchanged. */
    public void setMessageType(Object message)
    {
        messageType = message != null ? message : messageType;
    }

    public void setFixTag(Integer tag)
    {
        fixTag = tag;
    }

    public String[] getElementPath()
    {
        return elementPath_;
    }

    public Object getMessageType()
    {
        return messageType;
    }

    public Integer getFixTag()
    {
        return fixTag;
    }

    /**
     * Every structure hashes to the same constant because equals is asymmetric across subclasses;
     * a varying hash would break hash lookups between a compound and its parts.
     */
    public int hashCode()
    {
        return FixmlConverterDefs.DEFAULT_HASH_CODE;
    }

    public String toString()
    {
        // A null path would fail here when building the list.
        return ArrayUtilityFunctions.asList(elementPath_).toString();
    }
}
