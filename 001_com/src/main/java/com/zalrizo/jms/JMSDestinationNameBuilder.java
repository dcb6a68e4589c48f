/*
 * Builds destination names by passing the work to a JMSDestinationNameFactory. By default that
 * factory comes from the provider JMSSystem resolves for the request parameters. The no-argument
 * constructor uses fresh default parameters, so it depends on JMSSystem resolving a provider and
 * throws JMSUnsupportedProviderException when it cannot.
 */
package com.zalrizo.jms;

import com.zalrizo.jms.exception.JMSUnsupportedProviderException;

import java.util.List;

public class JMSDestinationNameBuilder
{
	public JMSDestinationNameBuilder() throws JMSUnsupportedProviderException
	{
		this(new JMSRequestParameters());
	}

	public JMSDestinationNameBuilder(JMSRequestParameters xParameters) throws JMSUnsupportedProviderException
	{
		this(JMSSystem.getProvider(xParameters).getDestinationNameFactory());
	}

	public JMSDestinationNameBuilder(JMSDestinationNameFactory xDestinationNameFactory)
	{
		destinationNameFactory_ = xDestinationNameFactory;
	}

	/**
	 * Joins the parts with the factory's delimiter; a null or empty array yields null.
	 */
	public String buildDestinationName(Object[] xDestNameParts)
	{
		return getDestinationNameFactory().createDestinationName(xDestNameParts);
	}

	/**
	 * Returns the same array unchanged, without joining or copying it.
	 */
	public Object[] buildDestinationNameArray(Object[] xDestNameParts)
	{
		return xDestNameParts;
	}

	public String buildDestinationName(List xDestNameParts)
	{
		return getDestinationNameFactory().createDestinationName(xDestNameParts);
	}

	/**
	 * Returns the same list unchanged, without joining or copying it.
	 */
	public List buildDestinationNameList(List xDestNameParts)
	{
		return xDestNameParts;
	}

	public String getWildString()
	{
		return getDestinationNameFactory().getWildString();
	}

	public String getWildStringWithContinuation()
	{
		return getDestinationNameFactory().getWildStringWithContinuation();
	}

	public String getWildCharacter()
	{
		return getDestinationNameFactory().getWildCharacter();
	}

	public String replaceWildCharacters(String xDestinationNameWithSpecWildCharacters)
	{
		return getDestinationNameFactory().replaceWildCharacters(xDestinationNameWithSpecWildCharacters);
	}

	/**
	 * Every other method reaches the factory through this getter, so a subclass that overrides it
	 * changes the factory used throughout.
	 */
	protected JMSDestinationNameFactory getDestinationNameFactory()
	{
		return destinationNameFactory_;
	}

	protected JMSDestinationNameFactory destinationNameFactory_;
}
