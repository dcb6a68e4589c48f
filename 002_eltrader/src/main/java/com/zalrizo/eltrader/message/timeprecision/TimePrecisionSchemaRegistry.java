/*
 * Singleton that maps four fixed IDs to time precision schemas. Each schema returns the same
 * sub-second precision for every message and every tag, whatever is passed in. Because the map is
 * a TreeMap, the IDs are kept in sorted order. An unknown ID makes getTimePrecisionSchema return
 * null, and no schemas are added after construction.
 */
package com.zalrizo.eltrader.message.timeprecision;

import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.util.value.datetime.SubSecondPrecision;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nonnull;

/**
 * Registry of time precision schemas by ID.
 * 
 * Singleton.
 */
public final class TimePrecisionSchemaRegistry {
	
	private static final TimePrecisionSchemaRegistry INSTANCE = new TimePrecisionSchemaRegistry();

	public static TimePrecisionSchemaRegistry getInstance() {
		return INSTANCE;
	}
	
	private TimePrecisionSchemaRegistry() {
		schemasById.put("SECONDS", new UnconditionalTimePrecisionSchema(SubSecondPrecision.NONE));
		schemasById.put("MILLISECONDS", new UnconditionalTimePrecisionSchema(SubSecondPrecision.MILLISECONDS));
		schemasById.put("MICROSECONDS", new UnconditionalTimePrecisionSchema(SubSecondPrecision.MICROSECONDS));
		schemasById.put("NANOSECONDS", new UnconditionalTimePrecisionSchema(SubSecondPrecision.NANOSECONDS));
	}
	
	private final Map<String, ITimePrecisionSchema> schemasById = new TreeMap<String, ITimePrecisionSchema>();
 
	public ITimePrecisionSchema getTimePrecisionSchema(String id) {
		return schemasById.get(id);
	}
	
	/**
	 * @return view of the registered schema IDs.
	 */
	@Nonnull
	public Collection<String> getAllTimePrecisionSchemaIds() {
		// A live keySet view in sorted order; removing through it would also remove schemas from
		// the registry.
		return schemasById.keySet();
	}
	
	private static final class UnconditionalTimePrecisionSchema implements ITimePrecisionSchema {
		private final IFieldsTimePrecisionSchema fieldsSchema;
		
		UnconditionalTimePrecisionSchema(SubSecondPrecision precision) {
			// A single fields schema is built once and returned for every message.
			this.fieldsSchema = new UnconditionalFieldsTimePrecisionSchema(precision);
		}
		
		@Override
		public IFieldsTimePrecisionSchema getFieldsTimePrecisionSchema(ELTMessage forMessage) {
			return fieldsSchema;
		}
	}
	
	private static final class UnconditionalFieldsTimePrecisionSchema implements IFieldsTimePrecisionSchema {
		private final SubSecondPrecision precision;
		
		UnconditionalFieldsTimePrecisionSchema(SubSecondPrecision precision) {
			this.precision = precision;
		}

		@Override
		public SubSecondPrecision getTimePrecisionByTag(int tag) {
			return precision;
		}
	}
}
