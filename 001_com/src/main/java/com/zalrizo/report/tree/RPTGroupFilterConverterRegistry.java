/*
 * Process-wide registry of group filter converters, each indexed both by the filter class it
 * handles and by its type string. Converting a filter to text looks up the filter's exact runtime
 * class. Parsing text first asks the type extractor for the type string, then uses the converter
 * registered under it. initialize must set the singleton once, and a second call throws until
 * uninitialize clears it. A new registry starts with the XML type extractor and the XML value-set
 * converter.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.tree.xml.RPTXmlValueSetGroupFilterConverter;
import com.zalrizo.report.util.IRPTTypeExtractor;
import com.zalrizo.report.util.xml.RPTXmlTypeExtractor;

import java.util.HashMap;

/**
 * Global registry which holds all group filter converters. Use this registry
 * to convert between GroupFilter and String representation.
 *
 */
public class RPTGroupFilterConverterRegistry
{
	private static RPTGroupFilterConverterRegistry instance;
	
	public static void initialize()
	{
		initialize(new RPTGroupFilterConverterRegistry());
	}
	
	public static synchronized void initialize(RPTGroupFilterConverterRegistry impl)
	{
		if(isInitialized())
			throw new IllegalStateException("Already initialized");
		instance = impl;
	}
	
	public static boolean isInitialized()
	{
		return getInstance() != null;
	}
	
	public static RPTGroupFilterConverterRegistry getInstance()
	{
		return instance;
	}
	
	public static synchronized void uninitialize()
	{
		instance = null;
	}
	
	public RPTGroupFilterConverterRegistry()
	{
		// Set default GroupFilter type extractor
		this.setGroupFilterTypeExtractor(new RPTXmlTypeExtractor());
		// ----------------------------------------------------------------------------
		// Register the group filter converter for the RPTXmlValueSetGroupFilter class
		// ----------------------------------------------------------------------------
		this.registerGroupFilterConverter(new RPTXmlValueSetGroupFilterConverter());
	}
	
	public IRPTTypeExtractor getGroupFilterTypeExtractor()
	{
		return groupFilterTypeExtractor;
	}
	
	public void setGroupFilterTypeExtractor(IRPTTypeExtractor extractor)
	{
		this.groupFilterTypeExtractor = extractor;
	}

	public int getRegisteredGroupFilterConverterCount()
	{
		return this.convertersByClass.size();
	}

	/**
	 * Both maps are filled from the same converter, and a later converter with the same class or
	 * type string replaces the earlier entry under that key.
	 */
	public void registerGroupFilterConverter(IRPTGroupFilterConverter converter)
	{
		this.convertersByClass.put(converter.getGroupFilterClass(), converter);
		this.convertersByTypeString.put(converter.getGroupFilterTypeString(), converter);
	}

	public void unregisterGroupFilterConverter(IRPTGroupFilterConverter converter)
	{
		this.unregisterGroupFilterConverter(converter.getGroupFilterClass());
	}

	public void unregisterGroupFilterConverter(Class cls)
	{
		// The type-string entry removed is the one belonging to the converter registered for the
		// class, and an unknown class changes nothing.
		final IRPTGroupFilterConverter converter = (IRPTGroupFilterConverter) this.convertersByClass.remove(cls);
		if(converter != null)
			this.convertersByTypeString.remove(converter.getGroupFilterTypeString());
	}

	public boolean isGroupFilterConverterRegistered(IRPTGroupFilterConverter converter)
	{
		return this.convertersByClass.containsKey(converter.getGroupFilterClass());
	}

	public Class[] getGroupFilterConverterClasses()
	{
		// The keys are copied into a new array, so callers can change it without touching the
		// registry.
		Class[] result = new Class[this.convertersByClass.size()];
		return (Class[]) this.convertersByClass.keySet().toArray(result);
	}

	public IRPTGroupFilterConverter getGroupFilterConverter(Class cls)
	{
		return (IRPTGroupFilterConverter) this.convertersByClass.get(cls);
	}
	
	public String[] getGroupFilterConverterTypeStrings()
	{
		String[] result = new String[this.convertersByTypeString.size()];
		return (String[]) this.convertersByTypeString.keySet().toArray(result);
	}

	public IRPTGroupFilterConverter getGroupFilterConverter(String type)
	{
		return (IRPTGroupFilterConverter) this.convertersByTypeString.get(type);
	}

	public String convertFilterToString(IRPTGroupFilter filter) throws RPTGroupFilterConversionException
	{
		// The lookup is by exact class, so a subclass of a registered filter class finds no
		// converter and gets IllegalStateException.
		IRPTGroupFilterConverter converter = this.getGroupFilterConverter(filter.getClass());
		if(converter == null)
			throw new IllegalStateException("Unsupported group filter type " + filter.getClass().getName());
		else
			return converter.convertFilterToString(filter);
	}

	public IRPTGroupFilter convertStringToFilter(String filterString) throws RPTGroupFilterConversionException
	{
		final IRPTTypeExtractor extractor = this.getGroupFilterTypeExtractor();
		if(extractor == null)
			throw new IllegalStateException("GroupFilter type extractor cannot be null in this case");
		// A null type string and a type with no registered converter both raise
		// IllegalArgumentException, while a missing extractor raises IllegalStateException.
		final String groupFilterType = extractor.extractTypeString(filterString);
		if(groupFilterType == null)
			throw new IllegalArgumentException("Unsupported GroupFilter type " + groupFilterType);
		
		IRPTGroupFilterConverter converter = this.getGroupFilterConverter(groupFilterType);
		if(converter == null)
			throw new IllegalArgumentException("Unsupported GroupFilter type " + groupFilterType);
		else
			return converter.convertStringToFilter(filterString);
	}
	
	public Class<? extends IRPTGroupFilter> getGroupFilterClass(String typeString)
	{
		final IRPTGroupFilterConverter result = this.getGroupFilterConverter(typeString);
		// Returns null when no converter is registered for the type string.
		return (Class<? extends IRPTGroupFilter>) (result != null ? result.getGroupFilterClass() : null);
	}
	
	private HashMap convertersByClass = new HashMap(11);
	private HashMap convertersByTypeString = new HashMap(11);
	private IRPTTypeExtractor groupFilterTypeExtractor = null;
}
