/*
 * Loads the same fixed set of entity ids for every source and instance. The ids come from an
 * array, an explicit set, or the eids attribute of a configuration element, and the imprint is
 * always 1.
 */
package com.zalrizo.recorddata.entitlement;

import com.zalrizo.util.xml.XMLData;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class RDDummyEntitlementLoader extends RDAbstractEntitlementLoader 
{
	/**
	 * A XML attribute to specify the entities.
	 */
	static final String ATTR_EIDS = "eids";

	@SuppressWarnings("deprecation")
	public RDDummyEntitlementLoader()
	{
		this(Collections.<String>emptySet());
		
	}// new RDDummyEntitlementLoader
	
	@SuppressWarnings("deprecation")
	public RDDummyEntitlementLoader(XMLData xmld)
	{
		// A missing eids attribute gives an empty array, so the loader adds nothing.
		this(xmld.getAttributeArrayValue(ATTR_EIDS,new String[0]));
		
	}// new RDDummyEntitlementLoader

	/**
	 * Keeps first-seen order and drops repeats, so ("a","b","a") gives [a, b].
	 */
	public static Set<String> toSet(String... entities)
	{
		final LinkedHashSet<String> temp = new LinkedHashSet<>();
		Collections.addAll(temp,entities);		
		return temp;
		
	}// toSet
	
	public RDDummyEntitlementLoader(String... entities)
	{
		this(toSet(entities));
		
	}// new RDDummyEntitlementLoader
	
	public RDDummyEntitlementLoader(Set<String> entities)
	{
		// The given set is kept as it is, not copied, so later changes to it show up in later
		// loads.
		this.entities = entities;
		
	}// new RDDummyEntitlementLoader
	
	@Override
	public long getImprint()
	{
		return 1L;
		
	}// getImprint
	
	@Override
	public <T extends Collection<String>> T loadEntities(String sourceId,String instance,T entities)
	{
		// sourceId and instance are ignored; a null collection is returned as null rather than
		// filled.
		if(entities != null)
		{
			entities.addAll(this.entities);
		}
		return entities;
		
	}// loadEntities
	
@Override
public <T extends Collection<String>,M extends Map<String,T>> M loadEntities(M mapOfEntities,String instance)
{
	if(mapOfEntities == null)
	{
		return null;
	}
	// Only non-null maps reach the superclass implementation.
	return super.loadEntities(mapOfEntities,instance);
	
}// loadEntities
	
	private final Set<String> entities; 
};
