/*
 * Keeps table fields in a map keyed by the identifier each field reports when it is registered.
 * getField hands out a separate clone of any field that implements IRPTDataSharingCalculatable,
 * resetting the clone if it also caches indices, while getFieldInternal returns the registered
 * instance itself; the dependency extractor in RPTTableFieldUtil reads fields through
 * getFieldInternal.
 */
package com.zalrizo.report.table;

import com.zalrizo.report.fields.IRPTDataSharingCalculatable;
import com.zalrizo.report.fields.IRPTIndicesCachingField;

import java.util.HashMap;

/**
 * Holds the table fields of one table metadata under its non-null identifier.
 */
public class RPTTableFieldFactory {
    private Object identifier;
    private HashMap fields = new HashMap();

    public RPTTableFieldFactory(Object identifier) {
        if (identifier == null)
            throw new IllegalArgumentException("Identifier cannot be null");
        this.identifier = identifier;
    }

    public Object getIdentifier() {
        return identifier;
    }

    public boolean isFieldRegistered(Object identifier) {
        return fields.containsKey(identifier);
    }

    /**
     * Other fields come back as the registered instance, and an unknown identifier gives null,
     * which fails both instanceof tests.
     */
    public IRPTTableField getField(Object identifier) {
        IRPTTableField field = getFieldInternal(identifier);
        if (field instanceof IRPTDataSharingCalculatable) {
            field = (IRPTTableField) ((IRPTDataSharingCalculatable) field).clone();
            if (field instanceof IRPTIndicesCachingField) {
                ((IRPTIndicesCachingField)field).reset();
            }
        }
        return field;
    }

    protected IRPTTableField getFieldInternal(Object identifier) {
        return (IRPTTableField) fields.get(identifier);
    }

    public void removeField(Object identifier) {
        fields.remove(identifier);
    }

    /**
     * A field whose identifier is already registered replaces the earlier field.
     */
    public void registerField(IRPTTableField field) {
        fields.put(field.getIdentifier(), field);
    }

    public Object[] getRegisteredFieldIdentifiers() {
        return fields.keySet().toArray();
    }
}
