/*
 * Names a kind of object that entitlement checks are made on, holding its Java class and whether
 * results for it may be cached. Equality, hashing and the text form all use the name alone. On
 * deserialization the transient class and cache flag are dropped, and readResolve swaps in the
 * registered instance with the same name. The nested RecordSubstitute pairs a data source name
 * with a fixed map of field values.
 */
package com.zalrizo.recorddata.entitlement;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A type of object that entitlements are checked for.
 * 
 */
public class RDEntitledObjectType<T> implements Serializable
{
	private static final long serialVersionUID = -3048441584486302163L;

	public static final RDEntitledObjectType<String> INSTRUMENT =
		newRDEntitledObjectType(String.class,"INSTRUMENT");
	public static final RDEntitledObjectType<String> EXCHANGE =
		newRDEntitledObjectType(String.class,"EXCHANGE");
	/**
	 * A specific combination of field(s) from a specific record.
	 */
	public static final RDEntitledObjectType<RecordSubstitute> RECORD_UPDATE =
		newRDEntitledObjectType(RecordSubstitute.class,"RECORD_UPDATE");

	public static <T>RDEntitledObjectType<T> newRDEntitledObjectType(Class<T> type,String name)
	{
		// Caching is on unless the system property "<this class name>.<name>.cache" holds
		// something other than "true" in any case; setting it to "false" for EXCHANGE makes
		// EXCHANGE non-cacheable. The property is read once, when the type is created.
		return newRDEntitledObjectType(type,name,
				System.getProperty(RDEntitledObjectType.class.getName() + '.' + name + ".cache","true").equalsIgnoreCase("true"));
	}// newRDEntitledObjectType

	public static <T>RDEntitledObjectType<T> newRDEntitledObjectType(Class<T> type,String name,boolean cacheable)
	{
		return new RDEntitledObjectType<T>(type,name,cacheable);

	}//newRDEntitledObjectType

	public RDEntitledObjectType(Class<T> type,String name,boolean cacheable)
	{
		this.type = type;
		this.name = name;
		this.cacheable = cacheable;
		
	}// new RDEntitledObjectType

	/**
	 * Throws ClassCastException when the object is not of the held class.
	 */
	public T cast(Object o)
	{
		return this.type.cast(o);
		
	}// cast

	public Object getCacheableKey(T obj)
	{
		return obj;
		
	}// getCacheableKey
	
	public boolean isCacheable()
	{
		return this.cacheable;
		
	}// isCacheable

	public Serializable toSerializable(T obj)
	{
		// Throws ClassCastException when the object is not Serializable.
		return (Serializable)obj;
		
	}// toSerializable

	public T toObject(Serializable s)
	{
		return cast(s);
		
	}// toObject
	
	@Override
	public int hashCode()
	{
		return this.name.hashCode();
		
	}// hashCode
	
	@Override
	public boolean equals(Object that)
	{
		// Two instances with the same name are equal even if their classes or cache flags differ.
		if (that instanceof RDEntitledObjectType)
		{
			final RDEntitledObjectType<?> temp = (RDEntitledObjectType<?>)that;
			return this.name.equals(temp.name);
		}
		return false;
		
	}// equals
	
	protected Object readResolve() throws ObjectStreamException
	{
		// Only the three constants are registered, so deserializing any other name throws
		// InvalidObjectException.
		final RDEntitledObjectType<?> temp = registry.get(this.name);
		if (temp==null)
			throw new InvalidObjectException("RDEntitledObjectType." + this.name);

		return temp;

	}// readResolve
	
	@Override
	public String toString()
	{
		return this.name;
		
	}// toString

	private final transient Class<T> type;
	private final String name;
	private final transient boolean cacheable;
	/**
	 * Filled by the static block below, which has to stay after this declaration.
	 */
	private static final Map<String,RDEntitledObjectType<?>> registry = new HashMap<>();

	static
	{
		registry.put(INSTRUMENT.toString(),INSTRUMENT);
		registry.put(EXCHANGE.toString(),EXCHANGE);
		registry.put(RECORD_UPDATE.toString(),RECORD_UPDATE);
	}//static
	
	public static class RecordSubstitute implements Serializable
	{
		private static final long serialVersionUID = -3296967491965614065L;

		public RecordSubstitute(String dataSourceId,Map<? extends String,? extends Object> fields)
		{
			// The message says "name" although the checked argument is the data source id.
			if (dataSourceId==null)
				throw new NullPointerException("name");
			
			this.name = dataSourceId;

			// Copies the fields in their given order; a null map gives an empty one, and the
			// result cannot be modified.
			final Map<String,Object> temp = new LinkedHashMap<>();
			if (fields != null)
				temp.putAll(fields);
			
			this.fields = Collections.unmodifiableMap(temp);

		}// new RecordSubstitute
		
		public String getName()
		{
			return this.name;
		
		}// getName
		
		public Map<String,Object> getFields()
		{
			return this.fields;
			
		}// getFields
		
		public Object getField(String field)
		{
			return this.fields.get(field);
			
		}// getField
		
		@Override
		public int hashCode()
		{
			// Uses the same two parts as equals; map equality ignores entry order, so two
			// substitutes whose fields differ only in order are equal.
			return this.name.hashCode() ^ this.fields.hashCode();
			
		}// hashCode
		
		@Override
		public boolean equals(Object that)
		{
			if (that instanceof RecordSubstitute)
			{
				final RecordSubstitute temp = (RecordSubstitute)that;
				return this.name.equals(temp.name) && this.fields.equals(temp.fields);
			}//if
			
			return false;
			
		}// equals
		
		@Override
		public String toString()
		{
			// Source "SRC" with fields {BID=1} prints as "SRC#{BID=1}".
			return this.name + '#' + this.fields;
		
		}// toString
		
		private final String name;
		private final Map<String,Object> fields;
		
	}// class RecordSubstitute
	
}// RDEntitledObjectType
