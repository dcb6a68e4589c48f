/*
 * Describes a tree-metadata error that carries a level id in addition to the inherited field id.
 * createFieldMetadataNotFound fills in the error code and both ids, and getValueProvider exposes
 * the level id under the key "level". All other keys go to the inherited KeyValueProvider.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.RPTMetaDataException;
import com.zalrizo.util.IValueProvider;

public class RPTTreeMetaDataException 
                extends RPTMetaDataException {

    private static final long serialVersionUID = 1L;
    protected  static final String FIELD_METADATA_NOT_FOUND = "FieldMetaDataNotFound";
    private static final String levelKey = "level";
    protected Object levelId_;
    
    public RPTTreeMetaDataException(Throwable nested) {
        super(nested);
    }

    public RPTTreeMetaDataException() {
        super();
    }

    
    public static RPTTreeMetaDataException createFieldMetadataNotFound(Object levelId, Object fieldId){
        RPTTreeMetaDataException e = new RPTTreeMetaDataException();
        e.setErrorCode(FIELD_METADATA_NOT_FOUND);
        e.levelId_ = levelId;
        e.fieldId_ = fieldId;
        return e;
    }
    
    public IValueProvider getValueProvider() {
        return new KeyValueProvider(){
            public Object getValue(Object key) {
                // A null key would throw a NullPointerException here rather than fall through to
                // the inherited lookup.
                if (key.equals(levelKey))
                    return getLevelId();
                else 
                    return super.getValue(key);
            }
        };
    }
    
    public Object getLevelId() {
        return levelId_;
    }
}
