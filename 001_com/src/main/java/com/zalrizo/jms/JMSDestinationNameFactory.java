package com.zalrizo.jms;

import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * JMSDestinationNameFactory creates JMS destinations names.
 * Concrete creation of destination names depends on provider.
 * </p>
 */
public abstract class JMSDestinationNameFactory
{
	/**
	 * Joins the parts with the provider delimiter; for example, {"a","b","c"} with "." gives
	 * "a.b.c". A null or empty array gives null, and a null first element raises
	 * NullPointerException.
	 */
	public String createDestinationName(Object[] xDestinationNameParts)
	{
		String destName = null;

		if (null != xDestinationNameParts && xDestinationNameParts.length > 0)
		{
			for (int i = 0; i < xDestinationNameParts.length; i++)
				if (null == destName)
					destName = xDestinationNameParts[i].toString();
				else
					destName += getDestinationNameDelimiter() + xDestinationNameParts[i];
		}

		return destName;
	}

	/**
	 * List form of the join above, with the same rules for null, empty and a null first element.
	 */
	public String createDestinationName(List xDestinationNameParts)
	{
		String destName = null;

		if (null != xDestinationNameParts && !xDestinationNameParts.isEmpty())
		{
			for (Iterator iter = xDestinationNameParts.iterator(); iter.hasNext();)
				if (null == destName)
					destName = iter.next().toString();
				else
					destName += getDestinationNameDelimiter() + iter.next();
		}

		return destName;
	}

	/**
	 * Returns single wild-character
	 */
	public abstract String getWildString();

	/**
	 * Returns continuation of all remaining fields or parts of name containing meta-character 
	 */
	public abstract String getWildStringWithContinuation();

	/**
	 * Returns meta-character as single-character string
	 */
	public abstract String getWildCharacter();

	public abstract String getDestinationNameDelimiter();

	/**
	 * All occurrences of generic wild-characters in passed string will be replaced with provider-specific ones
	 */
	public abstract String replaceWildCharacters(String xDestinationNameWithGenericWildCharacters);
}
