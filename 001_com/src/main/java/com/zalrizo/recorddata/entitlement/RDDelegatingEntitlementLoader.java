/*
 * Forwards the loader calls to an inner loader fixed at construction, with no way to swap it. The
 * static factory requires a configuration element with exactly one <Target> child and builds a
 * loader from that child through reflection-based construction.
 */
package com.zalrizo.recorddata.entitlement;

import com.zalrizo.util.BadConfigFileException;
import com.zalrizo.util.reflect.ConstructionUtilities;
import com.zalrizo.util.xml.XMLData;

import java.util.Collection;
import java.util.Map;

public class RDDelegatingEntitlementLoader implements IRDEntitlementLoader
{
	public RDDelegatingEntitlementLoader(IRDEntitlementLoader delegate)
	{
		this.delegate = delegate;
		
	}// new RDDelegatingEntitlementLoader
	
	public IRDEntitlementLoader delegate()
	{
		return this.delegate;
		
	}// delegate
	
	@Override
	public long getImprint()
	{
		return this.delegate.getImprint();
		
	}// getImprint
	
	@Override
	public <T extends Collection<String>> T loadEntities(String sourceId,String instance,T entities)
	{
		return this.delegate.loadEntities(sourceId,instance,entities);
		
	}// loadEntities
	
	@Override
	public <T extends Collection<String>,M extends Map<String,T>> M loadEntities(M mapOfEntities,String instance)
	{
		return this.delegate.loadEntities(mapOfEntities,instance);
		
	}// loadEntities
	
	public static IRDEntitlementLoader newTargetEntitlementLoader(XMLData xmld) throws BadConfigFileException
	{
		final XMLData[] targets = xmld.getChildrenByTagName("Target");
		// Zero or several <Target> children throw, with the element text appended to the message.
		if (targets.length==0)
			throw new BadConfigFileException("XML Element <Target> is missing\n" + xmld);
		else if (targets.length>1)
			throw new BadConfigFileException("There are more than one XML Element <Target>\n" + xmld);
		// The returned object is the loader described by <Target>, not one of these wrappers.
		return ConstructionUtilities.newInstance(IRDEntitlementLoader.class,targets[0]);
		
	}// newTargetEntitlementLoader
	
	private final IRDEntitlementLoader delegate;
	
}// RDDelegatingEntitlementLoader
