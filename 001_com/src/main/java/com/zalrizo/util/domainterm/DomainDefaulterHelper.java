/*
 * Wraps a defaulter helper so rules can read and write values by domain key: each key goes through
 * the converter to the wrapped helper's field name, and field metadata comes from the
 * DomainTermRegistry rather than from the wrapped helper.
 */
package com.zalrizo.util.domainterm;

import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.defaulting.IDefaulterHelper;

import javax.annotation.CheckForNull;

public class DomainDefaulterHelper<Original extends IDefaulterHelper> implements IDefaulterHelper {

    private Original wrapped;
    private IFieldsMetaData fieldsMetaData;
    private IDomainTermConverter converter;


    public DomainDefaulterHelper(Original originalHelper, IDomainTermConverter converter) {
        // Reads the registry singleton, which loads its configuration on first use; the metadata
        // is null if that load failed.
        fieldsMetaData = DomainTermRegistry.getInstance().getFieldsMetaData();
        this.wrapped = originalHelper;
        this.converter = converter;
    }

    @Override
    public IFieldsMetaData getFieldsMetaData() {
        return fieldsMetaData;
    }

    @Override
    public void setValue(Object key, Object value) {
        Object conversionResult = translateFieldName(key);
        // Keys with no matching field are dropped without a write.
        if (conversionResult != null) {
            wrapped.setValue(conversionResult, value);
        }
    }

    @Override
    public Object getValue(Object key) {
        // Only reads map Integer tags first: a tag with metadata becomes that field's identifier
        // before translation, while an unknown tag is passed on unchanged.
        Object conversionResult = translateFieldName(convertTagToFieldIdIfNeeded(key));
        return conversionResult != null ? wrapped.getValue(conversionResult) : null;
    }

    protected final Original getOriginalHelper() {
        return wrapped;
    }

    /**
     * Translates a domain key into the matching field name of the original helper.
     *
     * @param key domain key
     * @return matching field name, or null if there is none
     */
    @CheckForNull
    protected final Object translateFieldName(Object key) {
        Object fieldName = getMatchingFieldName(key);
        return fieldName != null ? fieldName : null;
    }

    private Object getMatchingFieldName(Object key) {
        // The key is matched by its string form.
        return converter.getMatchingFieldName(key.toString());
    }


    protected Object convertTagToFieldIdIfNeeded(Object key) {
        if (key instanceof Integer ) {
            IFieldMetaData metaData = fieldsMetaData.getFieldMetaDataByTag((Integer) key);
            if (metaData != null) {
                return metaData.getIdentifier();
            }
        }

        return key;
    }
}
