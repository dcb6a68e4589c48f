package com.zalrizo.util.defaulting;

/**
 *
 * Interface to be implemented by classes holding a reference to IDefaulterHelper instance that may be replaced after
 * hard reset operation performed on Rule Editor. Used by various UI components (like IDefaulterCustomActionEditor) to
 * dynamically access the valid IDefaulterHelper instance.
 *
 */
public interface IDefaulterHelperProvider<K, V> {

    /**
     * Call on each use rather than caching, since the helper may be replaced.
     */
    IDefaulterHelper<K, V> getDefaulterHelper();

}
