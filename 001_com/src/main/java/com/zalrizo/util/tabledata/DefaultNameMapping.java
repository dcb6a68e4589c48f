package com.zalrizo.util.tabledata;

import com.zalrizo.util.BadConfigFileException;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.DualHashMap;

import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Default version of {@link INameMapping}. Implemented by a 1-to-1 mapping of
 * column names to field meaning info names. All column and field names that are
 * not in map are left the same (i.e. left untouched).
 */
public class DefaultNameMapping implements INameMapping
{
    /**
     * Column names are the keys and field names the values. Both directions are looked up: getKey
     * for field to column, getValue for column to field.
     */
    private DualHashMap<String, Object> mapping;

    public DefaultNameMapping()
    {
        mapping = new DualHashMap<String, Object>();
    }

    public DefaultNameMapping(Configurator<String, Object> configurator)
    {
        mapping = new DualHashMap<String, Object>();
        loadMappingFromConfigurator(configurator);
    }
    
    /**
     * Initialize the mapping form Configurator resource.
     *
     * @param resource Configurator resource name. 
     * @throws BadConfigFileException
     */
    public void loadMappingFromResource(String resource)
        throws BadConfigFileException
    {
        // A null or empty resource name leaves the mapping as it is instead of failing.
        if (resource != null && resource.length() > 0)
        {
            Configurator<String, Object> configurator = new Configurator<String, Object>();
            configurator.load(resource);
            loadMappingFromConfigurator(configurator);
        }
    }
    
    /**
     * Initialize the name mapping form Configurator with string keys.
     * 
     * @param configurator Map with string keys to be used for mapping. 
     */
    public void loadMappingFromConfigurator(Configurator<String, Object> configurator)
    {
        // Adds to the existing mapping without clearing it first, so several configurators can be
        // layered.
        for (Map.Entry<String, Object> entry : configurator.entrySet())
        {
            mapping.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Builds a fresh Configurator of column name to field name, the same shape
     * loadMappingFromConfigurator reads.
     */
    public Configurator<String, Object> configuratorValue()
    {
        Configurator<String, Object> result = new Configurator<String, Object>();
        for (Iterator<String> ix = mapping.keyIterator(); ix.hasNext();)
        {
            String columnName = ix.next();
            result.put(columnName, mapping.getValue(columnName));
        }
        return result;
    }

    @Override
    @Nonnull
    public String getColumnName(Object metaFieldValue)
    {
        // Unmapped fields fall back to their string form, e.g. an unmapped field "price" gives
        // column "price".
        String result = mapping.getKey(metaFieldValue);
        return result != null ? result : metaFieldValue.toString();
    }

    @Override
    @Nonnull
    public Object getFieldName(String columnName)
    {
        Object result = mapping.getValue(columnName);
        // An unmapped column name is used as the field name unchanged.
        return result != null ? result : columnName;
    }
}
