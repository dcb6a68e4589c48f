package com.zalrizo.util.defaulting;

/**
 *
 * Interface that indicates special mode for given
 * {@link IDefaulterHelper}. May be tested by for example {@link IFieldsListProvider}
 *
 */
public interface IDefaulterHelperWithSpecialMode<K> {

    /**
     * Uses a fresh SpecialModeInfo with no origin values for the field.
     */
    public default void setSpecialMode(K fieldId) {
        setSpecialMode(fieldId, new SpecialModeInfo(fieldId));
    }

    /**
     * No-op by default, so helpers without special mode silently ignore it.
     */
    public default void setSpecialMode(K key, SpecialModeInfo info) {}

    /**
     * Null means the key is not in special mode.
     */
    public default SpecialModeInfo checkForSpecialMode(K key)
    {
        return null;
    }

}
