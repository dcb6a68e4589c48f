/*
 * A defaulter helper backed by a caller-supplied map from field id to Value, with field types
 * taken from the given metadata.
 */
package com.zalrizo.util.defaulting;

import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.value.Value;

import java.util.Map;

public class MapDefaulterHelper implements IDefaulterHelper {

    private IFieldsMetaData fieldsMetaData;

    private Map<String, Value> values;

    public MapDefaulterHelper(IFieldsMetaData fieldsMetaData) {
        this.fieldsMetaData = fieldsMetaData;
    }

    /**
     * The map is stored as passed, not copied, so setValue writes straight into the caller's map.
     * Until this is called, getValue returns null and setValue does nothing. It returns this so
     * calls can be chained.
     */
    public MapDefaulterHelper setValues(Map<String, Value> values) {
        this.values = values;
        return this;
    }

    @Override
    public void setValue(Object propertyId, Object newValue) {
        if (values != null) {
            // Ids the metadata does not know are silently ignored.
            IFieldMetaData mmd = fieldsMetaData.getFieldMetaDataById(propertyId);
            if (mmd != null) {
                Value field = new Value(mmd.getType());
                field.setValue(newValue);
                // The key is cast to String, so a non-String property id throws ClassCastException
                // here.
                values.put((String)propertyId, field);
            }
        }
    }

    @Override
    public Object getValue(Object property) {
        // This returns the stored Value wrapper, not the raw value passed to setValue.
        return values != null ? values.get(property) : null;
    }

    @Override
    public IFieldsMetaData getFieldsMetaData() {
        return fieldsMetaData;
    }

}
