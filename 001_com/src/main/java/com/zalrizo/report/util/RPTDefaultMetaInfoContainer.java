package com.zalrizo.report.util;

import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.map.OrderedMap;

/**
 * Metadata info.
 */
public class RPTDefaultMetaInfoContainer implements IRPTMetaInfoContainer {
    /**
     * Meta info map.
     */
    protected OrderedMap<String, Object> metaInfoMap_;

    public RPTDefaultMetaInfoContainer() {
    }

    /**
     * Copies entries in the source's key order, so the ordered map keeps that order; a null source
     * gives an empty container.
     */
    public RPTDefaultMetaInfoContainer(IRPTMetaInfoContainer source) {
        if (source != null) {
            for (String key : source.getMetaValueKeys()) {
                setMetaValue(key, source.getMetaValue(key));
            }
        }
    }

    //$docs-start: RPTDefaultMetaInfoContainer.getMetaValue

    /**
     * Gets metadata value
     *
     * @param name the meta information name
     * @return the meta value, null if the meta information with given name does not exist
     */
    @Override
    public Object getMetaValue(String name) {
        // The map is created lazily, so an absent map means no values were ever set.
        return metaInfoMap_ != null ? metaInfoMap_.get(name) : null;
    }

    //$docs-end: RPTDefaultMetaInfoContainer.getMetaValue

    //$docs-start: RPTDefaultMetaInfoContainer.getMetaValueKeys

    /**
     * Gets array of all meta info names
     *
     * @return the array of all meta info names
     */
    @Override
    public String[] getMetaValueKeys() {
        return metaInfoMap_ != null ? metaInfoMap_.keySet().toArray(EmptyArrays.STRING_ARRAY) : EmptyArrays.STRING_ARRAY;
    }

    //$docs-end: RPTDefaultMetaInfoContainer.getMetaValueKeys

    //$docs-start: RPTDefaultMetaInfoContainer.isPersistableMetaValue

    /**
     * Every meta value is persistable.
     */
    @Override
    public boolean isPersistableMetaValue(String name) {
        return true;
    }

    //$docs-end: RPTDefaultMetaInfoContainer.isPersistableMetaValue

    //$docs-start: RPTDefaultMetaInfoContainer.setMetaValue

    /**
     * Sets metadata info
     *
     * @param name  metadata name
     * @param value metadata value
     */
    @Override
    public void setMetaValue(String name, Object value) {
        if (metaInfoMap_ == null) {
            // Created on first set, so containers that never hold metadata allocate no map.
            metaInfoMap_ = new OrderedMap<String, Object>();
        }
        metaInfoMap_.put(name, value);
    }
    //$docs-end: RPTDefaultMetaInfoContainer.setMetaValue
}
