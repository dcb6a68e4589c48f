package com.zalrizo.report.record;

import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;

import java.util.LinkedHashMap;

/**
 * This is a class used to construct RPTRecordContext objects.
 * Example usage:
 * <pre>
 * RPTRecordContextBuilder builder = new RPTRecordContextBuilder();
 * RPTRecordContext myContext = builder.addField("myField", type).finish();
 * </pre>
 */
public final class RPTRecordContextBuilder {
	
	/**
	 * A shared instance of the empty record context. 
	 * Empty context contains no fields.
	 */
	public static final IRPTRecordContext EMPTY_CONTEXT = new RPTRecordContextBuilder().finish(); // produces empty context
	
	/**
	 * Insertion order fixes field indexes in the built context, and re-adding a removed field puts
	 * it at the end.
	 */
	private final LinkedHashMap<Object,Integer> fields = new LinkedHashMap<Object,Integer>();	
	
	/**
	 * Adds a new field with the specified field identifier and type.
	 * @param id the field's identifier
	 * @param type the fields type according to constants provided by the Value class.
	 * @return modified version of the context builder to allow chaining of method calls.
	 */
	public RPTRecordContextBuilder addField(Object id, int type) {
		// Duplicates are rejected here because the context would otherwise index the same
		// identifier twice.
		if(fields.containsKey(id)) {
			throw new IllegalStateException("Duplicate field id '" + id + "'.");
		}
		fields.put(id, Integer.valueOf(type));
		return this;
	}
	
	/**
	 * Removes an existing field with the given identifier from the set of set fields.
	 * If such field does not exist, operation is ignored and no exception is thrown.
	 * @param id field identifier.
	 * @return the current version of the builder object with removed field indicated by its <code>id</code>.
	 */
	public RPTRecordContextBuilder removeField(Object id) {
		fields.remove(id);
		return this;
	}
	
	/**
	 * Checks if the specified field identifier was already added.
	 * @param id field identifier.
	 * @return <code>true</code> if the identifier has been associated to a field, <code>false</code> otherwise.
	 */
	public boolean containsField(Object id) {
		return fields.containsKey(id);
	}
	
	/**
	 * For each field present in the <code>context</code> perform a {@link #addField(Object, int)} operation 
	 * on this builder object. This method can thus be used as a convenience method for many field additions via
	 * a single call.
	 * @param context the context containing fields to be added. 
	 * @return the current builder object to allow chaining of calls 
	 */
	public RPTRecordContextBuilder addFieldsFromContext(IRPTRecordContext context) {
		// Throws on the first field already present, leaving earlier fields of the same call
		// added.
		for(int i=0, numFields=context.getFieldCount(); i<numFields; i++) {
			addField(context.getFieldIdentifierAt(i), context.getFieldTypeAt(i));
		}
		return this;
	}
	
	/**
	 * For each field (IFieldMetaData object) contained in the <code>fieldsMetaData</code> perform a {@link #addField(Object, int)} operation 
	 * on this builder object. This method can thus be used as a convenience method for many field additions via
	 * a single call.
	 * @param fieldsMetaData the fields meta data object to add. 
	 * @return the current builder object to allow chaining of calls 
	 */
	public RPTRecordContextBuilder addFieldsFromFieldsMetaData(IFieldsMetaData fieldsMetaData) {
		// Same duplicate rule applies; a partial addition stays in place if a later field
		// collides.
		for(IFieldMetaData field : fieldsMetaData.getAllFieldMetaDatas()) {
			addField(field.getIdentifier(), field.getType());
		}
		return this;
	}
	
	/**
	 * For each field (IFieldMetaData object) contained in the <code>fieldsMetaData</code> perform a {@link #removeField(Object)} operation 
	 * on this builder object. This method can thus be used as a convenience method for many field removals via
	 * a single call.
	 * @param fieldsMetaData the fields meta data object to remove. 
	 * @return the current builder object to allow chaining of calls 
	 */	
	public RPTRecordContextBuilder removeFieldsFromFieldsMetaData(IFieldsMetaData fieldsMetaData) {
		for(IFieldMetaData field : fieldsMetaData.getAllFieldMetaDatas()) {
			removeField(field.getIdentifier());
		}
		return this;
	}
	
	/**
	 * Finally computes and returns a new record context instance. 
	 * @return RPTRecordContext instance that was created according to the field information passed to the builder
	 */
	public RPTRecordContext finish() {
		// Each finish() builds a fresh context from the current fields; the builder stays usable
		// and can be changed further.
		int[] elementTypes = new int[fields.size()];
		int i = 0;
		for(int elementType : fields.values()) {
			elementTypes[i++] = elementType;
		}
		return new RPTRecordContext(fields.keySet().toArray(), elementTypes);
	}
}
